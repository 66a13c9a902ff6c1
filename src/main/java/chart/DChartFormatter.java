package chart;

import java.util.List;

import app.parser.ParserBase;
import stock.data.QuoteItem;

/**
 * The formatter FormatterRegistry registers as "D_ChartFormatter" (see formatter.properties) for the
 * daily, weekly and monthly bar ids: a value "open,high,low,close,volume,count" (the day's bar so far,
 * cumulative volume and trade count) becomes the QuoteItem IndicatorUtils.appendLatest reads.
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
		String[] values = data.split(",");
		QuoteItem item = new QuoteItem();
		// QuoteItem's slots as appendLatest and QuoteMap.mergeQuote read them: low holds the open,
		// close the low and open the close
		item.setLow(Double.valueOf(values[0]));
		item.setHigh(Double.valueOf(values[1]));
		item.setClose(Double.valueOf(values[2]));
		item.setOpen(Double.valueOf(values[3]));
		item.setVolume(Long.valueOf(values[4]));
		item.setCount(Long.valueOf(values[5]));
		return item;
	}
}
