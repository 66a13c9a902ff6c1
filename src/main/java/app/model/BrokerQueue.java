package app.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The broker queue of one code: broker entries by position, and the deepest position filled on
 * each side. Clearing a side at a position leaves that side that deep.
 */
public class BrokerQueue {

	private final Map<Integer, BrokerEntry> entries = new HashMap<Integer, BrokerEntry>();
	private Integer maxBidPosition = 0, maxAskPosition = 0;

	public void putEntry(Integer position, BrokerEntry entry) { entries.put(position, entry); }
	public BrokerEntry getEntry(Integer position) { return entries.get(position); }
	public Map<Integer, BrokerEntry> getEntries() { return entries; }

	public Integer getMaxBidPosition() { return maxBidPosition; }
	public Integer getMaxAskPosition() { return maxAskPosition; }

	/** Keeps the deepest position seen. */
	public void setMaxBidPosition(Integer position) { maxBidPosition = Math.max(maxBidPosition, position); }
	public void setMaxAskPosition(Integer position) { maxAskPosition = Math.max(maxAskPosition, position); }

	public void clearBidPosition(int position) { maxBidPosition = position; }
	public void clearAskPosition(int position) { maxAskPosition = position; }

	public int getBidDepth() { return maxBidPosition; }
	public int getAskDepth() { return maxAskPosition; }
}
