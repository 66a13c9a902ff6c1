package analysis;

import java.util.List;

import app.parser.ParserBase;

/**
 * The formatter FormatterRegistry registers as "RegionFormatter" (see formatter.properties): a field's text
 * is kept as it comes.
 */
public class RegionFormatter extends ParserBase {
	private static RegionFormatter instance;

	public static RegionFormatter getInstance() {
		if (instance == null)
			instance = new RegionFormatter();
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
