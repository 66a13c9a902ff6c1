package chart;

import java.util.List;

import app.parser.ParserBase;

/**
 * The formatter FormatterRegistry registers as "MChartFormatter" (see formatter.properties): a field's text
 * is kept as it comes.
 */
public class MChartFormatter extends ParserBase {
	private static MChartFormatter instance;

	public static MChartFormatter getInstance() {
		if (instance == null)
			instance = new MChartFormatter();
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
