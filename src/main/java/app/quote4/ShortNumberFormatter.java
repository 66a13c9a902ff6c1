/*
 * Turns counts and amounts into short display strings and pads codes with leading zeros. The parse
 * methods check raw text with isIntegerString, convert it to a long and pass it to the matching
 * format method. Empty, non-integer or out-of-range input gives "".
 */
package app.quote4;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShortNumberFormatter {
	
	/**
	 * "123" gives "00123"; input of five or more characters is returned as is.
	 */
	public static String padToFiveDigits(String value){
		int inputLength = value.length();
		if (5 > inputLength) {
		   int paddingSize = 5 - inputLength;  
		   for (int i = 0; i < paddingSize; i++)
		   { 
			   value = "0" + value;
		   }
	   }
		return value;
	}
	
	/** A six-digit (A-share) code: "1" gives "000001". */
	public static String padZero(String value) {
		return StockFormatter.padToSixDigits(value);
	}

	/** Format Volume in terms of (Max 3 digits) 555, 12H, 88K, >9K **/
	public static String formatVolumeShort(long intVolume){
		String result = "";
		// The limits 9949 and 99499 keep rounded values at two digits. 1250 has remainder 50, so
		// it rounds up to 13H; 9949 gives 99H; 9950 falls into the K tier as 10K. Zero and
		// negatives give "".
		if(intVolume <= 999 && intVolume > 0){
			result = String.format("%3d", intVolume);				//555
		}else if(intVolume <= 9949 && intVolume > 999){
			long rem = intVolume % 100;
			if(rem > 49){
				result = String.format("%2dH", intVolume/100 + 1);	//12H
			}else
				result = String.format("%2dH", intVolume/100);
		}else if(intVolume <= 99499 && intVolume > 9949){
			long rem = intVolume % 1000;
			if(rem > 499){
				result = String.format("%2dK", intVolume/1000 +1);	//88K
			}else
				result = String.format("%2dK", intVolume/1000);
		}else if(intVolume > 99499){
			result = ">9K";
		}
		return result;
	}
	
	public static String parseVolumeShort(String value){	//Input is unformated
		String trimmed = value.trim();
		String result = "";
  	  	// The emptiness test uses the trimmed text, but the pattern and parse use the original, so
  	  	// " 12" gives "". A digit string too long for a long passes the pattern and is caught
  	  	// below.
  	  	if (!"".equals(trimmed) && isIntegerString(value)) {
  	  		try {
  	  			long input = Long.parseLong(value);
  	  			result = formatVolumeShort(input);
  	  			
  	  		} catch (NumberFormatException e) {
  	  			result = "";
  	  		}
  	  	}
		return result;
	}
	
	/** Format amount in short form, e.g. 555, 88K, 5.4M, 12M, 9.0B, 12B **/
	public static String formatAmountShort(long intAmount){
		String result = "";
		// In each tier, rem is the value in the display unit and mod is the same value with one
		// more digit. mod - rem*10 is that next digit, and 5 or more rounds up: 12,500,000,000
		// gives rem 12, mod 125, digit 5, so "13B".
		if(intAmount > 9949999999L){
			long rem = intAmount / 1000000000;
			long mod = intAmount / 100000000;
			if((mod - rem*10 >= 5)){
				result = String.format("%1dB", rem + 1);
			}else
				result = String.format("%1dB", rem);
		}else if(intAmount > 999499999L){
			// The decimal is printed from rem/10 and rem%10: 5,460,000,000 gives rem 54, digit 6,
			// so 55 and "5.5B". The lower limit means 999,500,000 rounds to "1.0B".
			long rem = intAmount / 100000000;	
			long mod = intAmount / 10000000;
			if((mod - rem*10 >= 5)){
				result = String.format("%1d.%01dB", (rem + 1) / 10, (rem + 1 ) % 10);
			}else
				result = String.format("%1d.%01dB", rem / 10, rem % 10);
		}else if(intAmount > 9949999L){
			long rem = intAmount / 1000000;
			long mod = intAmount / 100000;
			if((mod - rem*10 >= 5)){
				result = String.format("%3dM", rem + 1);
			}else
				result = String.format("%3dM", rem);
		}else if(intAmount > 999499L){
			long rem = intAmount / 100000;	
			long mod = intAmount / 10000;
			if((mod - rem*10 >= 5 )){	
				result = String.format("%1d.%01dM", (rem +1) / 10, (rem +1 ) % 10);
			}else		
				result = String.format("%1d.%01dM", rem / 10, rem % 10);
		}else if(intAmount > 9999L){
			long rem = intAmount / 1000;
			long mod = intAmount / 100;
			if((mod - rem*10 >= 5)){
				result = String.format("%1dK", rem + 1);
			}else
				result = String.format("%1dK", rem);
		}else if(intAmount > 0){
			result = String.format("%1d", (short)intAmount);
		}
		return result;
	}
	
	public static String parseAmountShort(String value){	//Input is unformated
		String trimmed = value.trim();
		String result = "";
  	  	if (!"".equals(trimmed) && isIntegerString(value)) {
  	  		try {
  	  			long input = Long.parseLong(value);
  	  			result = formatAmountShort(input);
  	  		} catch (NumberFormatException e) {
  	  			result = "";
  	  		}
  	  	}
		return result;
	}
	
	public static boolean isIntegerString(String s) {
		boolean isValidInteger = false;
		
		Pattern intPattern =  Pattern.compile("[-]?[0-9]+");
		
		Matcher matcher = intPattern.matcher(s);
		if (matcher.matches()) {
		   // String has the form of an integer.
			isValidInteger = true;
		}
	
		return isValidInteger;	
	}
}
