package app.model;

import java.util.Vector;

/** The trade record of one code, in arrival order; the latest trade is the last. */
public class AskBidData {

	private final Vector<AskBidEntry> entries = new Vector<AskBidEntry>();

	public void addEntry(AskBidEntry entry) {
		entries.add(entry);
	}

	public Vector<AskBidEntry> getEntries() {
		return entries;
	}

	public AskBidEntry getLatest() {
		return entries.isEmpty() ? null : entries.lastElement();
	}
}
