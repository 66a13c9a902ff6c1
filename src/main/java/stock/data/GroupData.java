/*
 * Wraps one synchronized, key-sorted map from string to DoubleHolder. getItems returns that live
 * map.
 */
package stock.data;

import app.model2.DoubleHolder;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class GroupData {
    private Map<String, DoubleHolder> items = Collections.synchronizedMap(
            new TreeMap());

    public Map<String, DoubleHolder> getItems()
    {
        return items;
    }
}
