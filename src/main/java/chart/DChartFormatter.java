package chart;

import java.util.List;

import app.parser.ParserBase;

/**
 * The formatter FormatterRegistry registers as "DChartFormatter" (see formatter.properties): a field's text
 * is kept as it comes.
 */
public class DChartFormatter extends ParserBase {
	private static DChartFormatter instance;

	public static DChartFormatter getInstance() {
		if (instance == null)
			instance = new DChartFormatter();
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
