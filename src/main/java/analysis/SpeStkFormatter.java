package analysis;

import java.util.List;

import app.parser.ParserBase;

/**
 * The formatter FormatterRegistry registers as "SpeStkFormatter" (see formatter.properties): a field's text
 * is kept as it comes.
 */
public class SpeStkFormatter extends ParserBase {
	private static SpeStkFormatter instance;

	public static SpeStkFormatter getInstance() {
		if (instance == null)
			instance = new SpeStkFormatter();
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
