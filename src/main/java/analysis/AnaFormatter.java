package analysis;

import java.util.List;

import app.parser.ParserBase;

/**
 * The formatter FormatterRegistry registers as "AnaFormatter" (see formatter.properties): a field's text
 * is kept as it comes.
 */
public class AnaFormatter extends ParserBase {
	private static AnaFormatter instance;

	public static AnaFormatter getInstance() {
		if (instance == null)
			instance = new AnaFormatter();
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
