/*
 * Keeps QuoteItems in a synchronized map sorted by key and folds new items into stored ones.
 * mergeQuote stores a first item as it is. Otherwise it updates the stored item field by field and
 * reports whether open, high, close or volume differ.
 */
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
     * Returns true for a key not yet present, after storing the given item itself.
     */
    public boolean mergeQuote(String key, QuoteItem quoteItem) {
        QuoteItem existing = entries.get(key);
        if (existing == null) {
            putQuote(key, quoteItem);
            return true;
        }
        // Values of both items, read before merging
        Double oldHigh = existing.getHigh();
        Double newHigh = quoteItem.getHigh();
        Double oldClose = existing.getClose();
        Double newClose = quoteItem.getClose();
        Long oldVolume = existing.getVolume();
        Long newVolume = quoteItem.getVolume();

        Double oldLow = existing.getLow();
        Double newLow = quoteItem.getLow();
        Double oldOpen = existing.getOpen();
        Double newOpen = quoteItem.getOpen();
        Long oldCount = existing.getCount();
        Long newCount = quoteItem.getCount();

        // Merges the quote
        if (newCount > oldCount) {
            existing.setCount(newCount);
        }
        // Prices merge only when volume grew or the new volume is zero. With old volume 100, a new
        // 150 sets volume to 150 and may raise high; a new 80 skips this block.
        if (newVolume > oldVolume || newVolume == 0) {
            if (newVolume > oldVolume) {
                existing.setVolume(newVolume);
            }
            if (oldHigh < newHigh) {
                existing.setHigh(newHigh);
            }
            // Close is taken when the new value is positive and the stored one is zero or higher.
            // A stored 10.5 and a new 10.2 give 10.2.
            if (newClose > 0.0000001 && (oldClose == 0d || oldClose > newClose)) {
                existing.setClose(newClose);
            }
            if (newOpen > 0.0000001) {
                existing.setOpen(newOpen);
            }
            // Low is filled here only when none is stored yet.
            if (oldLow == 0d && newLow > 0.0000001) {
                existing.setLow(newLow);
            }
        }
        // A complete item overwrites low with any positive value, even when the volume block above
        // was skipped.
        if (quoteItem.isComplete()) {
            if (newLow > 0.0000001) {
                existing.setLow(newLow);
            }
        }

        // Determine whether the quote is updated
        boolean updated = false;
        if (newOpen.doubleValue() != oldOpen.doubleValue()) {
            updated = true;
        }
        if (newHigh.doubleValue() != oldHigh.doubleValue()) {
            updated = true;
        }
        if (newClose.doubleValue() != oldClose.doubleValue()) {
            updated = true;
        }
        if (newVolume.longValue() != oldVolume.longValue()) {
            updated = true;
        }
        return updated;
    }
}
