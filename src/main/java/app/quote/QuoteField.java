/*
 * Pairs a code, fixed at construction, with a map of values keyed by field id.
 */
package app.quote;

import java.util.HashMap;
import java.util.Map;

/** One code's values from a quote update, by field id. */
public class QuoteField {

	private final String code;
	/**
	 * The map is never replaced, so all four getters return this same live map, and a value put
	 * through one shows through the others.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	public QuoteField(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public Map<String, Object> getFieldMap() {
		return values;
	}

	public Map<String, Object> getFields() {
		return values;
	}

	public Map<String, Object> getData() {
		return values;
	}
}
