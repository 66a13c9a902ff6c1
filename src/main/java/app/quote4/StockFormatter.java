/*
 * Formats quote fields held as strings: fixed-decimal rounding through BigDecimal, zero-padded
 * codes, sign prefixes, and comparisons that ignore thousands separators. Nearly every method
 * catches its own parse errors and returns "" or the input unchanged rather than throwing. The
 * one-line alias methods map page-level names onto these helpers. The only shared state is
 * decimalFormat, whose pattern formatFixedDecimals resets on each call.
 */
package app.quote4;

import android.util.Log;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class StockFormatter {
	
	static DecimalFormat decimalFormat = new DecimalFormat();
	
	public static String formatFixedDecimals(int fixedDecimals, double value) { 
		String decimalPattern = "0.0";

	    if (String.valueOf(value).equals("") || String.valueOf(value) == null) {
	    	for (int i = 1; i < fixedDecimals; i++) {
	    		decimalPattern = decimalPattern + "0";
	    	}

	    	return decimalPattern;
	    } else 
	    {
		    // Builds "0.0" plus fixedDecimals - 1 more zeros, so 3 gives "0.000"; 0 or 1 keeps
		    // "0.0".
		    for (int i = 1; i < fixedDecimals; i++) {
		    	decimalPattern = decimalPattern + "0";
		    }
	
		    decimalFormat.applyPattern(decimalPattern);
		    
		    // new BigDecimal(double) holds the exact binary value, and half-up rounding acts on
		    // that. 1.23456 to 3 places gives 1.235, while 2.675, stored just below, gives 2.67.
		    BigDecimal bigDecimal = new BigDecimal(value);
		    bigDecimal = bigDecimal.setScale(fixedDecimals, BigDecimal.ROUND_HALF_UP);
		    double sv = bigDecimal.doubleValue();
	
	    	// decimalFormat uses the default locale's symbols, so the decimal separator follows
	    	// the device locale.
	    	return decimalFormat.format(sv);
	    }
	}

	public static String padToSixDigits(String input) {
		String result = "";
		// null, "" and "-" give "". Text that Integer.valueOf rejects (letters, spaces, values
		// beyond int range) comes back unchanged. Otherwise zeros are prepended up to six
		// characters, so "1" gives "000001", and longer text is kept.
		if(null != input && !"".equals(input) && !"-".equals(input)) { // input should be integer
			
			try{
				Integer.valueOf(input);
			}catch (NumberFormatException e) {
				return input;
			}
			int inputLength = input.length();
			if (inputLength != 0) {
			   int paddingSize = 6 - inputLength;  
			   for (int i = 0; i < paddingSize; i++)
			   { input = "0" + input; }
			   result = input;
		   }
	   }
	   return result;
	}
	
	public static boolean isGreater(String input, String next) {
		try {
			// An empty first value is never greater. Commas are stripped, so "1,200.5" against
			// "1,199" compares 1200.5 with 1199 and gives true. A null or unparseable value ends
			// in the catch and gives false.
			if (input.equals("") && next.equals("")) {
				return false;
			}else if(input.equals("") && !next.equals("")){
				return false;
			}
			
			input = input.replaceAll(",", "");
			next = next.replaceAll(",", "");
			
			double inputPrice = Double.parseDouble(input);
			double nextPrice = Double.parseDouble(next);
			return inputPrice > nextPrice;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}
	
	public static boolean isLess(String input, String next) {
		try {
			if (input.equals("") && next.equals("")) {
				return false;
			}else if(input.equals("") && !next.equals("")){
				return false;
			}
			
			input = input.replaceAll(",", "");
			next = next.replaceAll(",", "");
			
			double inputPrice = Double.parseDouble(input);
			double nextPrice = Double.parseDouble(next);
			
			return inputPrice < nextPrice;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static String formatCompactLong(String input){
		String result = "";
		// null and "" give "". Text that isn't a long is printed and returned unchanged; otherwise
		// the long goes to NumberParser.formatNumber.
		if(!emptyIfNull(input).equals("") && input!=null){
			try{
				long l = Long.parseLong(input);
				result = NumberParser.formatNumber(l);
			}catch(NumberFormatException e){
				e.printStackTrace();
				result = input;
			}
		}
		return result;
	}
	
	public static String formatWithSign(String source){
		String result="";
		NumberFormat nf2 = new DecimalFormat("#0.000"); 
		// A positive value gets "+" before the original text, so "1.5" gives "+1.5". Zero is
		// reformatted with three decimals, so "0" gives "0.000". Negatives and unparseable text
		// come back as given.
		if(null!=source && !"".equals(source) && !"-".equals(source)){
			try{
				double val = Double.parseDouble(source);
				if(val>0)
					result="+"+source;
				else if(val==0)
					result= nf2.format(val);
				else
					result=source;
			}catch(NumberFormatException e){
				e.printStackTrace();
				result = source;
			}
		}
		return result;
	}
	
	public static String padToFiveDigitsStr(String input) {
		String result = "";
		// Same rules as padToSixDigits, but to five characters: "700" gives "00700".
		if(null != input && !"".equals(input) && !"-".equals(input)) { // input should be integer
			
			try{
				Integer.valueOf(input);
			}catch (NumberFormatException e) {
				return input;
			}
			int inputLength = input.length();
			if (inputLength != 0) {
			   int paddingSize = 5 - inputLength;  
			   for (int i = 0; i < paddingSize; i++)
			   { input = "0" + input; }
			   result = input;
		   }
	   }
	   return result;
	}
	
	/**
	 * The second argument is the divisor. The result is rounded half up to scale, e.g. ("1,000", "3", 2)
	 * gives "333.33". A zero divisor or unparseable input gives "".
	 */
	public static String divideToScale(String dividend, String divisor, int scale) {
		String result = "";
		try {
			dividend = dividend.replace(",", "");  
			divisor = divisor.replace(",", "");
			BigDecimal firstVal = new BigDecimal(dividend);
			BigDecimal secondVal = new BigDecimal(divisor);
			// With a scale given, divide rounds instead of failing on endless quotients. Only a
			// zero divisor throws ArithmeticException, which the catch turns into "".
			firstVal = firstVal.divide(secondVal, scale, BigDecimal.ROUND_HALF_UP);
			result = firstVal.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String signPercentChange(String input){
		if(null != input && !"".equals(input) && !"-".equals(input)){
			try{
				// The percent sign is removed only for the check, so "1.25%" gives "+1.25%", and
				// zero or negative text is kept.
				double normalized_price_change_per = Double.parseDouble(input.replaceAll("%",""));
				if(normalized_price_change_per > 0){
					input = "+" + input;
				}
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}else
			input = ""; //If empty or '-' display blank
		return input;
	}
	
	public static String roundToInteger(String input){
		String result = "";
		try{
			// The text goes straight to BigDecimal, so commas make it fail and return "". Half up
			// rounds ties away from zero: "2.5" gives "3" and "-2.5" gives "-3".
			if(input != null && !input.equals("") && !input.equals("-")){
				BigDecimal firstVal = new BigDecimal(input);
				firstVal = firstVal.setScale(0, BigDecimal.ROUND_HALF_UP);
				result = firstVal.toString();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public static String roundToWholeNumber(String input) {
		String result = "";
		
		try {
			// Same steps and results as roundToInteger.
			if (input != null && !input.equals("") && !input.equals("-")) {
				BigDecimal bd = new BigDecimal(input);
				bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
				result = bd.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/** Format 1 DB **/
	public static String roundToOneDecimal(String input) {
		String result = "";

		try {
			if (input != null && !input.equals("") && !input.equals("-")) {
				BigDecimal bd = new BigDecimal(input);
				// setScale also pads, so "2" gives "2.0" and "2.25" gives "2.3".
				bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
				result = bd.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("StockFormatter-->formatRoundNumber 1DB", "Exception:"+e);
		}
		return result;
	}
	
	/** Format 2 DB **/
	public static String roundToTwoDecimals(String input) {

		String result = "";

		try {
			if (input != null && !input.equals("") && !input.equals("-")) {
				BigDecimal bd = new BigDecimal(input);
				// Rounding the decimal text avoids binary error: "1.005" gives "1.01".
				bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
				result = bd.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("StockFormatter-->formatRoundNumber 2DB", "Exception:"+e);
		}

		return result;
	}
	
	
	/** Round down to an integer **/
	public static String roundDownToInteger(String input) {
		String result = "";

		try {
			if (input != null && !input.equals("") && !input.equals("-")) {
				BigDecimal bd = new BigDecimal(input);
				// ROUND_DOWN cuts toward zero, so "2.7" gives "2" and "-2.7" gives "-2".
				bd = bd.setScale(0, BigDecimal.ROUND_DOWN);
				result = bd.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("StockFormatter-->formatRoundNumber2Down 2Down", "Exception:"+e);
		}
		return result;
	}
	
	
	/** Format 3DB **/	
	public static String roundToThreeDecimals(String input) {
		
		String result = "";
		
		try{
			if(input != null && !input.equals("") && !input.equals("-")){
				BigDecimal bd = new BigDecimal(input);
				// "1.2" gives "1.200" and "1.2345" gives "1.235".
				bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);
				result = bd.toString();
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.e("StockFormatter-->formatRoundNumber 3DB", "Exception:"+e);
		}
		return result;
	}
	
	
	
	/** Format 4 DB **/
	public static String roundToFourDecimals(String input) {
		String result = "";

		try {
			if (input != null && !input.equals("") && !input.equals("-")) {
				BigDecimal bd = new BigDecimal(input);
				bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
				result = bd.toString();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("StockFormatter-->formatRoundNumber 4DB", "Exception:"+e);
		}

		return result;
	}
	
	public static String emptyIfNull(String input){
		// Maps null to "", so callers can call equals on the result.
		if(input != null && !input.equals(""))
			return input;
		else
			return "";
	}
	
	/** Pad the decimal part with zeros to three places; blank if empty or containing '-' **/
	public static String padToThreeDecimals(String input) {
		try {
			// Any "-" blanks the text, negatives included; a null input throws, is printed, and
			// null is returned. Otherwise "12" and "12." both give "12.000", "12.5" gives
			// "12.500", and three or more decimals are kept.
			if(!input.equals("") && !input.contains("-")) {
				if(input.indexOf(".") < 0) {
					input = input + ".000";					
				} else {
					if((input.indexOf(".") + 1) == input.length()){
						input = input + "000";
					} else if(input.split("\\.")[1].length() == 1) {
						input = input + "00";
					} else if(input.split("\\.")[1].length() == 2) {
						input = input + "0";
					} 
				}
			} else {
				input = "";
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return input;
	}

	// The pages call these formats by the names below.
	public static String formatDecimal(int fixedDecimals, double value) { return formatFixedDecimals(fixedDecimals, value); }
	public static String formatDecimal(String input) { return roundToThreeDecimals(input); }
	public static String formatPrice(String input) { return roundToThreeDecimals(input); }
	public static String formatChange(String input) { return roundToThreeDecimals(input); }
	public static String formatNumber(String input) { return roundToThreeDecimals(input); }
	public static String formatAmount(String input) { return formatCompactLong(input); }
	public static String formatCode(String input) { return padToFiveDigitsStr(input); }
	public static String formatStockCode(String input) { return padToFiveDigitsStr(input); }
	public static String normalizeCode(String input) { return padToFiveDigitsStr(input); }
	public static String formatShCode(String input) { return padToSixDigits(input); }
	public static String formatTimestamp(String input) { return emptyIfNull(input); }

	/** Like isGreater, but equal values count too. */
	public static boolean isAtOrAbove(String input, String next) {
		// The isNumber checks matter because isLess also returns false for bad input. With them,
		// "10" against "10" gives true and "abc" against "10" gives false.
		return isGreater(input, next) || (isNumber(input) && isNumber(next) && !isLess(input, next));
	}

	/** Like isLess, but equal values count too. */
	public static boolean isAtOrBelow(String input, String next) {
		// Mirrors isAtOrAbove: equal numbers count, and unparseable input gives false.
		return isLess(input, next) || (isNumber(input) && isNumber(next) && !isGreater(input, next));
	}

	/** A day high at or above the 52-week high. */
	public static boolean isNewHigh(String high, String high52) { return isAtOrAbove(high, high52); }

	/** A day low at or below the 52-week low. */
	public static boolean isNewLow(String low, String low52) { return isAtOrBelow(low, low52); }

	private static boolean isNumber(String s) {
		try {
			// Commas are stripped as in isGreater; null or empty text throws and gives false.
			Double.parseDouble(s.replaceAll(",", ""));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
