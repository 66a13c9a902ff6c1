/*
 * Adds to DataStore a map of QuoteRecords kept in key order. putRecord replaces any record already
 * stored under the same key.
 */
package stock.data;

import java.util.TreeMap;

public class SortedDataStore extends DataStore {
    private TreeMap<String, QuoteRecord> records = new TreeMap();

    public void putRecord(String paramString, QuoteRecord paramQuoteRecord) {
        records.put(paramString, paramQuoteRecord);
    }

}
