/*
 * Rounds a fraction to two decimals for display. Only exact 0 and 1 keep those values, so 0.004
 * gives 0.01 and 0.996 gives 0.99.
 */
package app.quote4;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DisplayRounder {
	
	/**
	 * US symbols keep the decimal separator a dot, so parseDouble can read the text back.
	 */
	static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	static DecimalFormat fiveDigitFormat = new DecimalFormat("00000");
	

	public static double roundPercent(double original) {
		if (0.0 == original) {
			return 0.0;
		}
		
		if (1.0 == original) {
			return 1.0;
		}
		
		String val = twoDecimalFormat.format(original);
		
		if (val.equals("0.00")) {
			return 0.01;
		}
		
		if (val.equals("1.00")) {
			return 0.99;
		}
		
		return Double.parseDouble(val);
	}

}
