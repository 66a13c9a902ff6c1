package app.quote4;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splits the quote stream's lines and formats the numbers the pages show. Large numbers get
 * the units K (thousand), M (million) and B (billion).
 */
public class NumberParser {

	/**
	 * Splits a row of a quote push at its commas. A value in double quotes may hold commas
	 * (static data such as a list of codes); "" inside it stands for one quote.
	 * Example: 700,"a,b",3 gives [700, a,b, 3].
	 */
	public static String[] parseLine(String line) {
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					value.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				values.add(value.toString());
				value.setLength(0);
			} else if (c != '\n' && c != '\r') {
				value.append(c);
			}
		}
		values.add(value.toString());
		return values.toArray(new String[0]);
	}

	/** "a,b,,c" gives [a, b, "", c]. */
	public static String[] splitFields(String line) {
		return line.split(",", -1);
	}

	/** Records of a static data block are separated by "|". */
	public static String[] splitRecords(String text) {
		return text.split("\\|");
	}

	/** An optional minus, digits, and an optional decimal part. */
	public static boolean isNumeric(String text) {
		return text != null && text.trim().matches("-?\\d+(\\.\\d+)?");
	}

	/** A number as shown ("+1,234.5", "12%") back to plain form ("1234.5", "12"); null gives "". */
	public static String normalize(String text) {
		return text == null ? "" : text.replace(",", "").replace("+", "").replace("%", "").trim();
	}

	/** 1234567 gives "1,234,567". */
	public static String formatLong(long value) {
		return new DecimalFormat("#,##0").format(value);
	}

	public static String formatLongValue(Long value) {
		return formatLong(value);
	}

	public static String formatShares(long value) {
		return formatLong(value);
	}

	public static String formatPlain(Long value) {
		return formatLong(value);
	}

	/** 1234.5 gives "1,234.50". */
	public static String formatAmount(double value) {
		return new DecimalFormat("#,##0.00").format(value);
	}

	/** Groups the whole part of a number given as text: "-1234567.5" gives "-1,234,567.5". */
	public static String formatAmount(String value) {
		String sign = value.startsWith("-") ? "-" : "";
		String digits = sign.isEmpty() ? value : value.substring(1);
		int dot = digits.indexOf('.');
		String whole = dot < 0 ? digits : digits.substring(0, dot);
		String fraction = dot < 0 ? "" : digits.substring(dot);
		return sign + formatLong(Long.parseLong(whole)) + fraction;
	}

	/**
	 * From the threshold up, a million or more is scaled to M or B with the given decimals; any
	 * other value is shown with the given decimals (at least one). With trimZeros, trailing zeros of the
	 * decimals are dropped. Examples: (1234567, 2, false, 1000) gives "1.23M"; (12.5, 3, false,
	 * 1000) gives "12.500"; (12345, 0, false, 1000000) gives "12345.0".
	 */
	public static String formatScaled(double value, int decimals, boolean trimZeros, long threshold) {
		double abs = Math.abs(value);
		String unit = "";
		if (abs >= threshold) {
			if (abs >= 1e9) {
				value /= 1e9;
				unit = "B";
			} else if (abs >= 1e6) {
				value /= 1e6;
				unit = "M";
			}
		}
		String text = String.format(Locale.US, "%." + (unit.isEmpty() ? Math.max(decimals, 1) : decimals) + "f", value);
		if (trimZeros && text.indexOf('.') >= 0) {
			text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
		}
		return text + unit;
	}

	public static String formatNumber(double value, int decimals, boolean trimZeros, long threshold) {
		return formatScaled(value, decimals, trimZeros, threshold);
	}

	/** Below 1,000 the plain number, else K, M or B with two decimals: 1234567 gives "1.23M". */
	public static String formatLargeNumber(long value) {
		if (Math.abs(value) < 1000) {
			return String.valueOf(value);
		}
		if (Math.abs(value) < 1000000) {
			return String.format(Locale.US, "%.2f", value / 1e3) + "K";
		}
		return formatScaled(value, 2, false, 1000);
	}

	public static String formatNumber(long value) {
		return formatLargeNumber(value);
	}

	public static String formatCompactLong(long value) {
		return formatLargeNumber(value);
	}

	/** The app's text is English, so every language gets the same units. */
	public static String formatWithUnit(long value, Context context) {
		return formatLargeNumber(value);
	}

	public static String formatLocalized(long value, Context context) {
		return formatLargeNumber(value);
	}

	public static String formatLocalizedLong(long value, Context context) {
		return formatLargeNumber(value);
	}
}
