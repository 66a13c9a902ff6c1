package app.quote;

import java.util.List;
import java.util.Vector;

import quote.QuoteItem;

/** A sorted list's codes, in order, from position start of a list of size entries. */
public class ListUpdate extends QuoteItem {

	private Vector<String> rows;
	private int start;
	private int size;

	public void setRows(Vector rows) {
		this.rows = rows;
	}

	public List<String> getCodes() {
		return rows;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getStart() {
		return start;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}
}
