package analysis;

import java.util.List;

import app.parser.ParserBase;

/**
 * The formatter FormatterRegistry registers as "SpeFlowFormatter" (see formatter.properties): a field's text
 * is kept as it comes.
 */
public class SpeFlowFormatter extends ParserBase {
	private static SpeFlowFormatter instance;

	public static SpeFlowFormatter getInstance() {
		if (instance == null)
			instance = new SpeFlowFormatter();
		return instance;
	}

	@Override
	public Object parseList(List<String> data) {
		return null;
	}

	@Override
	public Object parseItem(String data) {
		return data;
	}
}
