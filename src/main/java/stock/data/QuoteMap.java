package stock.data;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class QuoteMap {
    private Map<String, QuoteItem> entries = Collections.synchronizedMap(
            new TreeMap());

    public void putQuote(String key, QuoteItem quoteItem) {
        entries.put(key, quoteItem);
    }

    public Map<String, QuoteItem> getEntries() {
        return entries;
    }

    public QuoteItem getQuote(String key) {
        return entries.get(key);
    }

    /**
     * Stores the item and returns true when the key is new. Otherwise it folds the incoming item
     * into the existing one: count and volume only rise, high only rises, close keeps the smallest
     * positive value, and open takes the incoming one when positive. Prices at or below 0.0000001
     * count as missing.
     */
    public boolean mergeQuote(String key, QuoteItem quoteItem) {
        QuoteItem existing = entries.get(key);
        if (existing == null) {
            putQuote(key, quoteItem);
            return true;
        }
        // Values of both items, read before merging
        Double oHigh = existing.getHigh();
        Double oLow = quoteItem.getHigh();
        Double oOpen = existing.getClose();
        Double oClosed = quoteItem.getClose();
        Long oVolume = existing.getVolume();
        Long oCount = quoteItem.getVolume();

        Double nHigh = existing.getLow();
        Double nLow = quoteItem.getLow();
        Double nOpen = existing.getOpen();
        Double nClosed = quoteItem.getOpen();
        Long nVolume = existing.getCount();
        Long nCount = quoteItem.getCount();

        // Merges the quote
        if (nCount > nVolume) {
            existing.setCount(nCount);
        }
        // An incoming volume of zero still lets the price fields merge.
        if (oCount > oVolume || oCount == 0) {
            if (oCount > oVolume) {
                existing.setVolume(oCount);
            }
            if (oHigh < oLow) {
                existing.setHigh(oLow);
            }
            if (oClosed > 0.0000001 && (oOpen == 0d || oOpen > oClosed)) {
                existing.setClose(oClosed);
            }
            if (nClosed > 0.0000001) {
                existing.setOpen(nClosed);
            }
            // Low is filled from the incoming item only while the existing low is still zero. A
            // complete incoming item replaces it with any positive low.
            if (nHigh == 0d && nLow > 0.0000001) {
                existing.setLow(nLow);
            }
        }
        if (quoteItem.isComplete()) {
            if (nLow > 0.0000001) {
                existing.setLow(nLow);
            }
        }

        // Determine whether the quote is updated
        boolean updated = false;
        if (nClosed.doubleValue() != nOpen.doubleValue()) {
            updated = true;
        }
        if (oLow.doubleValue() != oHigh.doubleValue()) {
            updated = true;
        }
        if (oClosed.doubleValue() != oOpen.doubleValue()) {
            updated = true;
        }
        if (oCount.longValue() != oVolume.longValue()) {
            updated = true;
        }
        return updated;
    }
}
