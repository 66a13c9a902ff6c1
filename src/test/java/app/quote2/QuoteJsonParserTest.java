/*
 * Tests QuoteJsonParser on a reply that is a one-element JSON array. parseQuote puts the scalar
 * fields under "hs". It turns each broker-queue array into a map keyed by index with an "s"
 * suffix, and keeps the trade-price array as a list. parseStringMap flattens the object into
 * string pairs. An empty array gives an empty flat map and no "hs" entry.
 */
package app.quote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The snapshot quote reply (quote_url) as the quote pages read it. */
public class QuoteJsonParserTest {

    private static final String REPLY = "[{\"name\":\"Tencent\",\"nominal\":\"380.2\",\"bid\":\"380.0\","
            + "\"brkQue_bid\":[[\"1\",\"8000\"],[\"2\",\"6998\"]],\"brkQue_ask\":[[\"1\",\"4100\"]],"
            + "\"lastTxn_price\":[\"380.2\",\"380.0\"]}]";

    @Test
    public void snapshotSplitsScalarsQueuesAndTrades() {
        HashMap<String, Object> quote = new QuoteJsonParser().parseQuote(REPLY);
        Map<?, ?> hs = (Map<?, ?>) quote.get("hs");
        assertEquals("380.2", hs.get("nominal"));
        assertEquals("Tencent", hs.get("name"));
        Map<?, ?> bids = (Map<?, ?>) quote.get("brkQue_bid");
        // The keys come back in array order: pair 0 under "0s" and pair 1, ["2","6998"], under
        // "1s". The assertion compares key order, not just the set of keys.
        assertEquals(Arrays.asList("0s", "1s"), Arrays.asList(bids.keySet().toArray()));
        assertEquals(Arrays.asList("2", "6998"), bids.get("1s"));
        assertEquals(2, ((List<?>) quote.get("lastTxn_price")).size());
    }

    @Test
    public void flatMapAndEmptyReply() {
        HashMap<String, String> flat = new QuoteJsonParser().parseStringMap("[{\"bid\":\"380.0\",\"currency\":\"HKD\"}]");
        assertEquals("380.0", flat.get("bid"));
        assertTrue(new QuoteJsonParser().parseStringMap("[]").isEmpty());
        assertTrue(new QuoteJsonParser().parseQuote("[]").get("hs") == null);
    }
}
