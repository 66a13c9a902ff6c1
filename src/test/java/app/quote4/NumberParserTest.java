/*
 * Checks NumberParser's text helpers and one PriceColorHelper case. It covers splitting a stream
 * row at commas with quoted fields, scaled and grouped number formats, stripping signs, commas and
 * percent signs, numeric checks, and the colour chosen when the change is null.
 */
package app.quote4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberParserTest {

	@Test
	public void streamRowsSplitAtCommasOutsideQuotes() {
		// The trailing newline is dropped, and two adjacent commas give an empty field in place.
		assertArrayEquals(new String[] {"700", "388.2", "", "T"}, NumberParser.parseLine("700,388.2,,T\n"));
		// A quoted field keeps its inner commas and its pipe, and a doubled quote inside quotes
		// becomes one quote character.
		assertArrayEquals(new String[] {"60", "x.00700,A,Tencent|", "say \"hi\""},
				NumberParser.parseLine("60,\"x.00700,A,Tencent|\",\"say \"\"hi\"\"\""));
	}

	@Test
	public void scaledFormatsUseUnitsFromTheThreshold() {
		assertEquals("1.23M", NumberParser.formatLargeNumber(1234567));
		assertEquals("999", NumberParser.formatLargeNumber(999));
		assertEquals("-2.50B", NumberParser.formatLargeNumber(-2500000000L));
		assertEquals("12.500", NumberParser.formatScaled(12.5, 3, false, 1000));
		// 12345 is below the 1000000 threshold, so it stays unscaled, and zero decimals still
		// print one.
		assertEquals("12345.0", NumberParser.formatScaled(12345, 0, false, 1000000));
		// 2500000 reaches the threshold, giving 2.5 millions, which rounds to 3 with zero
		// decimals.
		assertEquals("3M", NumberParser.formatScaled(2500000, 0, false, 1000000));
		assertEquals("766400.000", NumberParser.formatScaled(766400, 3, false, 1000)); // the broker flows cut at the '.'
	}

	@Test
	public void groupedAndNumericForms() {
		assertEquals("1,234,567", NumberParser.formatLong(1234567));
		assertEquals("-1,234.50", NumberParser.formatAmount(-1234.5));
		assertEquals("-1,234,567.5", NumberParser.formatAmount("-1234567.5"));
		assertEquals("1234.5", NumberParser.normalize("+1,234.5%"));
		assertTrue(NumberParser.isNumeric("-12.5"));
		assertFalse(NumberParser.isNumeric("1.2.3"));
	}

	@Test
	public void nullChangeGetsTheCallersColour() {
		// getColor returns the id it was given, so the result shows which id the helper passed
		// through.
		final android.content.res.Resources res = new android.content.res.Resources((ClassLoader) null) {
			@Override
			public int getColor(int id) {
				return id;
			}
		};
		android.content.Context context = new android.content.ContextWrapper(null) {
			@Override
			public android.content.res.Resources getResources() {
				return res;
			}
		};
		com.talrotia.global.MQS.appResources = res;   // the colours PriceColorHelper reads when it loads
		// A null change gives back the caller's id 7 unchanged.
		assertEquals(7, PriceColorHelper.getColorForValue(context, null, 7));
	}
}
