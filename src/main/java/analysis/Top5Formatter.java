package analysis;

import java.util.List;

import app.parser.ParserBase;

/**
 * The formatter FormatterRegistry registers as "Top5Formatter" (see formatter.properties): a field's text
 * is kept as it comes.
 */
public class Top5Formatter extends ParserBase {
	private static Top5Formatter instance;

	public static Top5Formatter getInstance() {
		if (instance == null)
			instance = new Top5Formatter();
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
