package app.quote4;

/** The short number formats, and the decimal and amount formats of the dual quote page. */
public class NumberFormatter extends ShortNumberFormatter {

	public static String formatDecimal(Double value, int decimals, boolean trimZeros, long threshold) {
		return value == null ? "" : NumberParser.formatScaled(value, decimals, trimZeros, threshold);
	}

	public static String formatAmount(Long value) {
		return NumberParser.formatLargeNumber(value);
	}
}
