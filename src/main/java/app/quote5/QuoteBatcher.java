/*
 * Turns one quote push into a group of records and hands it on to the current fragment. Field 1 of
 * the push lists the keys, and each later field is one line of values matched to those keys by
 * position. buildQuote turns a line into a QuoteField, storing each value under its own key and
 * under any field names subscribed for that key. The group is added to the static pendingBatches
 * list under MQS.lock. Depending on login, search and tab state, everything pending is either sent
 * at once as a what -1 message to MQS.currentFragment.messageHandler or kept for a later
 * flushPending.
 */
package app.quote5;

import android.os.Handler;
import android.os.Message;

import app.formatter.FormatterRegistry;
import app.fragment.RefreshContentFragment;
import app.handler.BaseLoginHandler;
import model.ItemEntry;
import model.ItemList;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import app.quote4.NumberParser;
import app.quote4.SubscriptionManager;
import com.talrotia.global.MQS;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class QuoteBatcher extends BaseLoginHandler {

    boolean paused = false;
    boolean enabled = true;
    public static List<Object> pendingBatches = new ArrayList<>();
    double lastTime = 0;
    int batchSize = 0;
    int counter = 0;
    /**
     * Supplied through setCache and used only by processPush's branch for key "108".
     */
    SubscriptionManager quoteCache;
    double maxInterval = 600.0D;

    DecimalFormat priceFormat = new DecimalFormat("####0.0##");

    /**
     * Sends a copy of the shared pendingBatches list as the message object and empties the shared
     * list, under MQS.lock. It does nothing when the list is empty.
     */
    public static void flushPending() {
        synchronized (MQS.lock) {
            if (pendingBatches.size() == 0)
                return;

            // A copy is sent because the shared list is cleared on the next line; sending the list
            // itself would leave the receiver with an empty list.
            ArrayList<Object> retval = new ArrayList<>(pendingBatches);
            pendingBatches.clear();
            Handler handler = MQS.currentFragment.messageHandler;
            Message msg = handler.obtainMessage(-1, retval);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void processPush(Vector<String> fields) {
        notifyPush(fields);

        // A push with one field or none has no key list, so processing stops after notifying.
        if (fields.size() <= 1) {
            return;
        }
        Vector<String> cacheKeys = splitFields(fields.get(1));
        QuoteGroup group = new QuoteGroup();

        // The index is advanced in finally, so both the continue below and a line that throws
        // still move on to the next line instead of looping forever.
        for (int i = 2; i < fields.size();) {
            String line = fields.get(i);
            try {
                String[] values = NumberParser.parseLine(line);
                String symbol = values[codeIndex];
                // When the second key is "108" and the symbol is not enabled in the cache, the
                // value at index 1 is dispatched to the cache. The line is then dropped if the
                // cache holds no entry for that symbol.
                if (cacheKeys.size() > 1 && cacheKeys.get(1).equals("108") && values.length > 1
                        && !this.quoteCache.isEnabled(symbol)) {
                    this.quoteCache.dispatch(symbol, values[1]);
                    if (!this.quoteCache.hasEntry(symbol)) {
                        continue;
                    }
                }
                // Values are marked prefixed whenever pushTag is non-null and non-empty.
                QuoteField record = buildQuote(symbol, cacheKeys, values, (pushTag != null && !pushTag.equals("")));
                FormatterRegistry.getInstance().formatRecord(symbol, record);
                group.add(record);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                i++;
            }
        }
        // The pending queue is shared by the loader threads and the stream, so it is only
        // changed under MQS.lock.
        synchronized (MQS.lock) {
            pendingBatches.add(group);
            // When logged out, or logged in while neither search nor a tab switch is active,
            // everything pending is sent now. Otherwise groups pile up for a later flushPending.
            if (!MQS.loginState || (MQS.loginState && !MQS.isSearchOpen && !MQS.isTabSwitching)) {
                // Sends the same copy-then-clear handoff as flushPending, under the lock already
                // held.
                ArrayList<Object> retval = new ArrayList<>(pendingBatches);
                pendingBatches.clear();
                Handler handler = MQS.currentFragment.messageHandler;
                Message msg = handler.obtainMessage(-1, retval);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Pairs each key with the value at the same position, so a line with fewer values than keys
     * throws, and processPush then skips that line. Synchronized on this batcher.
     */
    public synchronized QuoteField buildQuote(String symbol, Vector<String> cacheKeys, String[] values, boolean prefixed) {
        QuoteField record = new QuoteField(symbol);
        Map<String, Object> fields = record.getFieldMap();

        Map<String, List<String>> subscription = RefreshContentFragment.sharedSubscriptions.get(symbol);
        for (int i = 0; i < cacheKeys.size(); i++) {
            String key = cacheKeys.get(i);
            ItemEntry item = new ItemEntry(key);
            item.setValue(values[i]);
            item.setPrefixed(prefixed);

            // The subscription for this symbol maps a key to field names, and the same ItemEntry
            // is appended to each named field's list. For example, if keys "A" and "B" both map to
            // "x", then "x" ends up holding [itemA, itemB].
            if (subscription != null && subscription.containsKey(key)) {
                List<String> fieldList = subscription.get(key);
                if (fieldList != null && fieldList.size() != 0) {
                    for (int j = 0; j < fieldList.size(); j++) {
                        ItemList list = (ItemList) fields.get(fieldList.get(j));
                        if (list == null) {
                            list = new ItemList();
                        }
                        list.add(item);
                        try {
                            fields.put(fieldList.get(j), list);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.err.println("QuoteProcessor exception");
                        }
                    }
                }
            }
            // The key itself always gets a new one-item list, which replaces any list stored
            // earlier under that name.
            ItemList list = new ItemList();
            list.add(item);
            fields.put(cacheKeys.get(i), list);
        }

        return record;
    }

    public void setCache(SubscriptionManager cache) {
        quoteCache = cache;
    }

}
