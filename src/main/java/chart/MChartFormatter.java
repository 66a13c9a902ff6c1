package chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.parser.ParserBase;

/**
 * The formatter FormatterRegistry registers as "M_ChartFormatter" (see formatter.properties) for the
 * intraday bar ids: a value is "#"-separated updates, each "close,volume,high,low,barDate|responseDate,endCount"
 * (dates yyyyMMddHHmm, GMT+8), kept as the list of chunks IndicatorUtils.mergeHistory reads, one under the item code each.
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
		List<HashMap<String, String[]>> chunks = new ArrayList<HashMap<String, String[]>>();
		for (String update : data.split("#")) {
			HashMap<String, String[]> chunk = new HashMap<String, String[]>();
			// -1 keeps an empty end count, which mergeHistory reads as none
			chunk.put(itemCode, update.split(",", -1));
			chunks.add(chunk);
		}
		return chunks;
	}
}
