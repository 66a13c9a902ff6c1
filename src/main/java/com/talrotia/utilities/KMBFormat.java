package com.talrotia.utilities;

import java.text.DecimalFormat;
import java.text.FieldPosition;

/**
 * KMB format;<br>
 * always returns an empty StringBuffer.
 */
public class KMBFormat extends DecimalFormat {
	/**
	 * The number and the passed buffer are ignored; callers always get a new, empty buffer.
	 */
	@Override
	public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
		return new StringBuffer();
	}
}
