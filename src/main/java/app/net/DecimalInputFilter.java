package app.net;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {
	private final int decimalDigits;
	private final int integerDigits;
	
    /**
     * digitsBeforeZero limits the integer part, digitsAfterZero the fraction.
     */
    public DecimalInputFilter(int digitsBeforeZero, int digitsAfterZero) {
		integerDigits = digitsBeforeZero;
		decimalDigits = digitsAfterZero;
	}

	@Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int length = dest.length();

        // Position of the decimal point in the current text, -1 if there is none
        int dotPos = -1;
        for(int i = 0; i < length; i++){
        	if(dest.charAt(i) == '.'){
        		dotPos = i;
        		break;
        	}
        }

        // The limits are checked against the current text only. With 2 decimals, "1.23" gives 4 -
        // 1 = 3 > 2, so further fraction input is rejected.
        if(dotPos >= 0){
        	// Only one decimal point is allowed
        	if(".".contentEquals(source))
        		return "";
        	// Editing the integer part
        	if(dend <= dotPos){
        		// Input before the dot is rejected once the integer part already has integerDigits
        		// characters.
        		if(dotPos >= integerDigits)
        			return "";
        		return null;
        	}
        	// Editing the decimal part
        	if(length - dotPos > decimalDigits)
        		return "";
        }else if(length >= integerDigits || ".".contentEquals(source)){
        	// A decimal point may not leave more than decimalDigits characters after it; once the
        	// integer part is full, only a decimal point may follow
        	if(".".contentEquals(source))
        		return length - dend > decimalDigits ? "" : null;
        	return "";
        }

        return null;
    }
}
