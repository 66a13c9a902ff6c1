/*
 * Maps short alert codes to constants in both directions. Each constant keeps its own code, and
 * getType looks a code up in a table filled once when the enum loads.
 */
package com.telvezo.nstd.msg;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AlertType {
	Undefined(""), Queued("Q"), Cancelled("C"), Filled("FF"), PartiallyFilled(
			"PF"), Rejected("X"), OBOCancelled("OBOCancel");
	/**
	 * Returns null for any unlisted code, including null. For example, "PF" gives PartiallyFilled.
	 */
	public static AlertType getType(final String s) {
		return lookup.get(s);
	}

	String code;

	AlertType(final String s) {
		code = s;
	}

	String getCode() {
		return this.code;
	}

	private static final Map<String, AlertType> lookup = new HashMap<>();
	
	static {
		for (final AlertType at : EnumSet.allOf(AlertType.class))
			lookup.put(at.getCode(), at);
	}
}
