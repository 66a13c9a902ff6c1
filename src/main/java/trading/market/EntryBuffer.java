/*
 * Holds an untyped item list, and MarketData creates one empty per instance.
 */
package trading.market;

import java.util.ArrayList;
import java.util.List;

public class EntryBuffer {

    List<Object> items = new ArrayList<>();

    public EntryBuffer() {

    }
}
