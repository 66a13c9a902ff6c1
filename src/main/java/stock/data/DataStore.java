/*
 * Holds shared quote state: a QuoteMap of items, a synchronized map of ChartData, a set of codes
 * and a few settings. The getters return the live collections, so callers change the store
 * directly.
 */
package stock.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class DataStore {
    private QuoteMap quotes = new QuoteMap();
    private Map<String, ChartData> charts = Collections.synchronizedMap(new HashMap());
    private boolean active = true;
    private Set<String> codes = new HashSet();
    private String filter = "";
    private long updatedAt = 0;
    private String search = "";
    private String sortKey = "";

    /**
     * Returns the last two keys in the quote map's sorted order, second-to-last first. For
     * example, keys A, B, C give [B, C]. Fewer than two keys give null.
     */
    public String[] lastPair() {
        Vector<String> copy = new Vector(getQuotes().getEntries().keySet());
        int n = copy.size();
        String[] out = new String[2];
        if (n >= 2) {
            out[1] = copy.get(n - 1);
            out[0] = copy.get(n - 2);
            return out;
        }
        return null;
    }

    public QuoteMap getQuotes() {
        return quotes;
    }

    public Set<String> getCodes() {
        return codes;
    }

    public Map<String, ChartData> getCharts() {
        return charts;
    }

    public void removeQuote(String paramString) {
        quotes.getEntries().remove(paramString);
    }

    public void setActive(boolean paramBoolean) {
        active = paramBoolean;
    }

    public void setSortKey(String paramSortKey) {
        sortKey = paramSortKey;
    }

    public void setFilter(String paramFilter) {
        filter = paramFilter;
    }
}
