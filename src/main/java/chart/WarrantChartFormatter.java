package chart;

import java.util.List;

import app.parser.ParserBase;

/**
 * The formatter FormatterRegistry registers as "WarrantChartFormatter" (see formatter.properties): a field's text
 * is kept as it comes.
 */
public class WarrantChartFormatter extends ParserBase {
	private static WarrantChartFormatter instance;

	public static WarrantChartFormatter getInstance() {
		if (instance == null)
			instance = new WarrantChartFormatter();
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
