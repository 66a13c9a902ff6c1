package analysis;

import java.util.List;

import app.parser.ParserBase;

/**
 * The formatter FormatterRegistry registers as "SpeBroFormatter" (see formatter.properties): a field's text
 * is kept as it comes.
 */
public class SpeBroFormatter extends ParserBase {
	private static SpeBroFormatter instance;

	public static SpeBroFormatter getInstance() {
		if (instance == null)
			instance = new SpeBroFormatter();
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
