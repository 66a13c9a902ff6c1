package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.talrotia.global.MQS;
import com.talrotia.global.MenuBuilder;
import com.telvezo.ssplus.android.huajin.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.fragment.BaseFragment;
import app.quote.ListUpdate;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import app.quote3.AShareQuoteFragment;
import quote.QuoteItem2;
import stubs.StandIn;

/** Quote entitlement, streaming quotes and the content host, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class QuoteLinkTest {

    /** Stands where a page sits as MQS.currentFragment: it keeps what the stream hands it. */
    public static class Page extends BaseFragment {
        final List<Object> items = new CopyOnWriteArrayList<Object>();

        @Override
        public void onDataReceived(List list) {
            items.addAll(list);
        }

        @Override
        public void onMessage(Message message) {
        }
    }

    /** Stands where a trade page (an AShareQuoteFragment: order book, ticket) sits as MQS.currentFragment. */
    public static class TradePage extends AShareQuoteFragment {
        final List<QuoteItem2> quotes = new CopyOnWriteArrayList<QuoteItem2>();

        @Override
        public void refreshView() {
        }

        @Override
        public void updateQuotes(ArrayList<QuoteItem2> result) {
            quotes.addAll(result);
        }
    }

    private Page page;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        ServerSession.loadLoginUrls();
        ServerSession.userId = "TAB"; // as Welcome does at the start
        MQS.chartSettings = new MenuBuilder(MQS.appContext);
        page = new Page();
        MQS.currentFragment = page;
    }

    @After
    public void tearDown() {
        StreamingManager.release();
    }

    /** CAMS gives the token, SSIP the stream's host:port; initialize logs in and loads the static data. */
    /** Logs in to the streaming quotes as the login does: the CAMS token, the SSIP token, then the session's start. */
    public static void loginStreaming() throws Exception {
        ServerSession.loadLoginUrls();
        // CAMS as LoginFragment.loginQuoteServer asks it for the stand-in user demo (a streaming product)
        String cams = ServerSession.httpGetString(ServerSession.camsUrl + "?Company=" + ServerSession.companyCode + "&Userid=demo&Digest="
                + app.quote4.Digest.hash("demo" + ServerSession.companyCode) + "&Lang=chi&StockCode=1&feed=true").toString();
        ServerSession.accessToken = new JSONArray(cams).getJSONObject(0).getString("token");
        ServerSession.accountId = "C_user";
        assertEquals(ServerSession.statusOk, ServerSession.refreshSsipToken());
        ServerSession.initialize(MQS.appContext);
        assertTrue(StreamingManager.isActive());
        assertTrue(MQS.isChartLoaded);
    }

    /** Runs the main looper until the page holds n items of the type that match, for up to 10 s. */
    private <T> List<T> await(Class<T> type, String code, int n) throws InterruptedException {
        List<T> found = new ArrayList<T>();
        for (int i = 0; i < 100 && found.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (Object item : page.items) {
                if (type == QuoteField.class && item instanceof QuoteGroup) {
                    for (QuoteField f : ((QuoteGroup) item).getFields()) {
                        if (f.getCode().equals(code)) {
                            found.add(type.cast(f));
                        }
                    }
                } else if (type.isInstance(item)) {
                    found.add(type.cast(item));
                }
            }
            Thread.sleep(100);
        }
        assertTrue("expected " + n + " " + type.getSimpleName() + " for " + code + ", got " + found.size(), found.size() >= n);
        return found;
    }

    @Test
    public void subscriptionGetsTheAskedFieldsAndLaterUpdates() throws Exception {
        loginStreaming();
        StreamingManager.client.getCommandSender().requestQuotes("1", new ArrayList<String>(Arrays.asList("700")), new ArrayList<String>(Arrays.asList("34", "40")), "2");
        List<QuoteField> quotes = await(QuoteField.class, "700", 2);
        for (QuoteField q : quotes) {
            assertTrue(q.getFieldMap().keySet().containsAll(Arrays.asList("34", "40")));
        }
    }

    /** A quote update carries only the fields it was sent; the cache the trade pages read (findQuote) keeps the rest. */
    @Test
    public void updateWithSomeFieldsKeepsTheCachedCurrencyAndName() throws Exception {
        loginStreaming();
        TradePage trade = new TradePage();
        MQS.currentFragment = trade;
        StreamingManager.client.getCommandSender().requestQuotes("1", new ArrayList<String>(Arrays.asList("700")), new ArrayList<String>(Arrays.asList("2", "84", "85")), "1");
        StreamingManager.client.getCommandSender().requestQuotes("1", new ArrayList<String>(Arrays.asList("700")), new ArrayList<String>(Arrays.asList("34")), "1");
        // the second update carries field 34 alone
        QuoteItem2 named = null, priced = null;
        for (int i = 0; i < 100 && (named == null || priced == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            for (QuoteItem2 q : trade.quotes) {
                if ("700".equals(q.getCode()) && q.getNameTc() != null) named = q;
                if ("700".equals(q.getCode()) && q.getNominal() != null) priced = q;
            }
        }
        assertEquals(null, priced.getCurrency());
        assertEquals("HKD", ServerSession.findQuote("700").getCurrency());
        assertEquals(named.getName(), ServerSession.findQuote("700").getStockName());
    }

    @Test
    public void sortRequestGivesTheCodesOrderedByTheField() throws Exception {
        loginStreaming();
        // Hong Kong stocks by previous close (field 49), highest first, the first three
        StreamingManager.client.getCommandSender().sendSortRequest("6", 1, "hk", "HK", "49", "D", 0, 3, null, null);
        ListUpdate list = await(ListUpdate.class, null, 1).get(0);
        assertEquals(Arrays.asList("00700", "00388", "00941"), list.getCodes());
    }

    /** A snapshot login's quote status (ServerSession.refreshQuoteStatus): the real-time quotes it has left, and the flag for them. */
    @Test
    public void quoteStatusGivesTheQuotesLeftAndTheirFlag() throws Exception {
        ServerSession.loginTimestamp = "status-" + System.nanoTime(); // a new login
        ServerSession.setQuoteCount("0");
        ServerSession.setSnapshotFlag("");
        ServerSession.refreshQuoteStatus();
        for (int i = 0; i < 100 && ServerSession.getSnapshotFlag().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(Integer.parseInt(ServerSession.getQuoteCount()) > 0);
        assertEquals("R", ServerSession.getSnapshotFlag());
    }

    @Test
    public void ssipRefusesATokenItDidNotIssue() {
        ServerSession.loadLoginUrls();
        ServerSession.accessToken = "not-issued";
        ServerSession.ssipHost = null;
        assertEquals(ServerSession.statusUnknown, ServerSession.refreshSsipToken());
        assertEquals(null, ServerSession.ssipHost);
    }

    /** Loader threads (SubscriptionManager.resubscribe starts one a table) share the queue of pushed quotes. */
    @Test
    public void parallelFetchesReachThePageOnceEach() throws Exception {
        for (int round = 0; round < 20; round++) {
            page.items.clear();
            List<Thread> loaders = new ArrayList<Thread>();
            for (int i = 0; i < 6; i++) {
                loaders.add(new Thread(() -> ServerSession.fetchAllMarketTimes(MQS.appResources.getString(R.string.ashare_quote_name), "00700")));
            }
            for (Thread t : loaders) t.start();
            for (Thread t : loaders) t.join();
            assertEquals(6, await(QuoteField.class, "00700", 6).size());
        }
    }

    @Test
    public void allMarketTimeFetchReachesThePage() throws Exception {
        String[] head = ServerSession.fetchAllMarketTimes(MQS.appResources.getString(R.string.ashare_quote_name), "00700");
        assertNotNull(head[0]);
        assertFalse(head[1].isEmpty());
        QuoteField q = await(QuoteField.class, "00700", 1).get(0);
        assertTrue(q.getFieldMap().keySet().containsAll(Arrays.asList("2", "4", "34", "36")));
    }

    @Test
    public void nameLookupOfAnUnknownCodeGivesNoName() {
        // the add-holding popup's name lookup: the reply has the field ids but no value row
        assertEquals(null, ServerSession.fetchLocalizedName("99998"));
    }
}
