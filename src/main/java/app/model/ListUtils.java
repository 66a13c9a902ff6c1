package app.model;

import app.depth.OrderRatioValue;
import app.quote4.NumberParser;
import fieldvalues.RatioValue;

/**
 * Depth levels that build up across updates. finish() takes the first levels (all when no
 * count is given) as the result, and the order ratio of their volumes:
 * (bid - ask) / (bid + ask).
 */
public class ListUtils implements OrderRatioValue, RatioValue {

	private final int levels;
	private DepthArray depth;
	private DepthArray result;
	private double value;

	public ListUtils() {
		this(0);
	}

	public ListUtils(int levels) {
		this.levels = levels;
	}

	public DepthArray getDepth() { return depth; }
	public void setDepth(DepthArray depth) { this.depth = depth; }
	public DepthArray getResult() { return result; }
	public double getValue() { return value; }

	public void finish() {
		result = new DepthArray();
		double bid = 0, ask = 0;
		for (Integer level : depth.keySet()) {
			if (levels > 0 && level > levels) {
				continue;
			}
			PriceLevel l = depth.get(level);
			result.put(level, l);
			bid += toDouble(l.getBidVolume());
			ask += toDouble(l.getAskVolume());
		}
		value = bid + ask == 0 ? 0 : (bid - ask) / (bid + ask);
	}

	private static double toDouble(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String formatLargeNumber(long value) {
		return NumberParser.formatLargeNumber(value);
	}
}
