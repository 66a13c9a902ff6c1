/*
 * Collects QuoteField entries in the order they are added, in one list. The three list getters
 * return that same live list, and the four count methods all give its size.
 */
package app.quote;

import java.util.ArrayList;
import java.util.List;

import quote.QuoteItem;

/** The quote updates of one pushed packet, one QuoteField per code. */
public class QuoteGroup extends QuoteItem {

	private final List<QuoteField> fields = new ArrayList<QuoteField>();

	public void add(QuoteField field) {
		fields.add(field);
	}

	public List<QuoteField> getFields() {
		return fields;
	}

	public List<QuoteField> getItems() {
		return fields;
	}

	public List<QuoteField> getQuotes() {
		return fields;
	}

	public int getCount() {
		return fields.size();
	}

	public int getFieldCount() {
		return fields.size();
	}

	public int getQuoteCount() {
		return fields.size();
	}

	public int size() {
		return fields.size();
	}

	/**
	 * Builds a new list on each call, so changing it leaves the group untouched; a code appears
	 * once per field, repeats included.
	 */
	public List<String> getCodes() {
		List<String> codes = new ArrayList<String>();
		for (QuoteField f : fields) {
			codes.add(f.getCode());
		}
		return codes;
	}
}
