package app.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.adapters.MarketIndexAdapter;
import app.broker.BrokerSearchFragment;
import app.dividend.DividendMainFragment;
import app.forex.ForexRatesFragment;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.quote.ListUpdate;
import app.ranking.AShareMainFragment;
import app.ranking.MenuPage;
import app.server.AppSettings;
import app.server.QuoteLinkTest;
import app.server.ServerSession;
import app.server.StreamingManager;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.talrotia.global.MenuBuilder;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quote.QuoteItem;
import stubs.Instruments;
import stubs.StandIn;

/** The market pages in their host, logged out (HTTP pages), against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MarketPagesTest {

    /** The part of MainActivity the pages need: a fragment host that takes the back handlers. */
    public static class Host extends FragmentActivity implements BaseFragment.BackHandlerInterface, RefreshContentFragment.BackHandlerInterface {
        public void setBackHandlerFragment(BaseFragment fragment) {
        }

        public void setBackHandlerFragment(RefreshContentFragment fragment) {
        }
    }

    private Host host;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        MQS.textScale = 1f;
        MQS.screenWidth = 480;
        ServerSession.initialize(MQS.appContext); // as Welcome does before MenuBuilder
        ServerSession.userId = "TAB";
        MQS.chartSettings = new MenuBuilder(MQS.appContext); // as Welcome builds it: the static data loaders too
        AppSettings.language = "2";
        host = Robolectric.buildActivity(Host.class).setup().get();
        MQS.mainActivity = host;
    }

    @After
    public void tearDown() {
        AppSettings.refreshMode = "1";
        StreamingManager.release();
    }

    private void show(Fragment page) {
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
    }

    /** Runs the main looper until the list holds at least n rows (footers not counted), for up to 10 s. */
    private ListView awaitRows(int listId, int n) throws InterruptedException {
        ListView list = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = host.findViewById(listId);
            if (list != null && rows(list) != null && rows(list).getCount() >= n) { // Top20Fragment sets its adapter when the data comes
                return list;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("list " + host.getResources().getResourceEntryName(listId) + " has fewer than " + n + " rows");
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The codes of a streamed list's rows (NominalChgAdapter: the code in R.id.code). */
    private static Set<String> codes(ListView list) {
        Set<String> codes = new HashSet<String>();
        for (int i = 0; i < rows(list).getCount(); i++) {
            codes.add(text(list, i, R.id.code));
        }
        return codes;
    }

    private static String text(ListView list, int row, int viewId) {
        View v = rows(list).getView(row, null, list);
        return ((TransTextView) v.findViewById(viewId)).getText();
    }

    @Test
    public void indexesTabListsTheChinaIndexesWithTheirValues() throws Exception {
        show(new MarketMainFragment());
        // logged out, the indexes tab opens on the China indexes (all-market-time post, pushed rows)
        ListView list = awaitRows(R.id.market_indexes_listview, 1);
        // the first row is CSI 300 (not a turnover in billions, as the Hong Kong list's first row)
        double last = Double.parseDouble(text(list, 0, R.id.market_indexes_list_newest).replace(",", ""));
        assertEquals(Instruments.table().find("CSI.000300").number("49"), last, 100);
    }

    @Test
    public void indexRowWithoutAChangeYetShowsItBlank() {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("index", "HSI");
        row.put("indexname", "Hang Seng Index");
        row.put("nominal", "20000.00");
        MarketIndexAdapter adapter = new MarketIndexAdapter(host, new ArrayList<HashMap<String, Object>>(), 1);
        adapter.setRows(new ArrayList<HashMap<String, Object>>(Collections.singletonList(row)));
        View v = adapter.getView(0, null, new ListView(host));
        assertEquals("", ((TransTextView) v.findViewById(R.id.market_indexes_list_changeper)).getText());
    }

    @Test
    public void top20StocksTabIsOrderedByTurnover() throws Exception {
        show(new MarketMainFragment());
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.scrollmenu_Market_top20stock).performClick();
        ListView list = awaitRows(R.id.market_top_listview, 3);
        List<Double> turnovers = new ArrayList<Double>();
        for (int i = 0; i < rows(list).getCount(); i++) {
            turnovers.add(Double.parseDouble(text(list, i, R.id.market_top_list_turnover).replace(",", "")));
        }
        for (int i = 1; i < turnovers.size(); i++) {
            assertTrue("turnover not descending: " + turnovers, turnovers.get(i - 1) >= turnovers.get(i));
        }
    }

    @Test
    public void top20LateReplyOfTheLeftTabIsNotShownUnderTheNewTab() throws Exception {
        show(new MarketMainFragment());
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.scrollmenu_Market_top20stock).performClick();
        ListView list = awaitRows(R.id.market_top_listview, 3);
        Top20Fragment top = androidx.fragment.app.FragmentManager.findFragment(list);
        // the gainers' reply is held back until the losers tab shows its list
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        String gainers = ServerSession.fetchUrlWithBrace(top.gainersUrl);
        String slowPath = "/market/top20slow" + System.nanoTime();
        StandIn.start().http(slowPath, ex -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            StandIn.reply(ex, gainers);
        });
        top.gainersUrl = top.gainersUrl.replace("/market/top20", slowPath);
        host.findViewById(R.id.market_top_gainers).performClick();
        host.findViewById(R.id.market_top_losers).performClick();
        for (int i = 0; i < 100 && list.getVisibility() != View.VISIBLE; i++) { // shown again with the losers
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        String first = text(list, 0, R.id.market_top_list_code);
        hold.countDown();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(first, text(host.findViewById(R.id.market_top_listview), 0, R.id.market_top_list_code));
    }

    @Test
    public void aShareRankingTabListsTheAShares() throws Exception {
        AShareMainFragment.currentTab = 0;
        show(new AShareMainFragment());
        ListView list = awaitRows(R.id.industry_top20_list, 1);
        assertEquals(Instruments.table().ofKind("ashare").size(), rows(list).getCount());
    }

    @Test
    public void forexListsTheNineRates() throws Exception {
        show(new ForexRatesFragment());
        assertEquals(9, rows(awaitRows(R.id.forex_listview, 9)).getCount());
    }

    @Test
    public void brokerFlowsOfAStockListTheBrokers() throws Exception {
        BrokerSearchFragment search = new BrokerSearchFragment();
        show(search);
        shadowOf(Looper.getMainLooper()).idle();
        search.onCodeEntered("700");
        // the stand-in's five brokers of market.csv, at most five rows
        assertEquals(5, rows(awaitRows(R.id.broker_list, 5)).getCount());
    }

    @Test
    public void brokerModeListsTheBrokersAndABrokersStocks() throws Exception {
        QuoteLinkTest.loginStreaming(); // the broker list (static data 5) comes with the stream
        show(new BrokerSearchFragment());
        host.findViewById(R.id.broker_search).performClick();
        ((Spinner) host.findViewById(R.id.popup_spinner)).setSelection(1); // brokers
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) { // the list opens once sorted by name
            shadowOf(Looper.getMainLooper()).idle();
            host.findViewById(R.id.popup_edit).performClick();
            Thread.sleep(100);
        }
        ListView brokers = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        assertTrue(brokers.getCount() > 1);
        String broker = brokers.getAdapter().getItem(1).toString();
        brokers.performItemClick(null, 1, 1);
        // the broker's flows: the stocks it traded, under its name
        awaitRows(R.id.broker_list, 1);
        assertEquals(broker, ((TransTextView) host.findViewById(R.id.title_name)).getText());
    }

    /** Taps a toggle of the page the A-share page shows and gives the codes its list settles on. */
    private Set<String> settledCodes(MenuPage menu, int toggle) throws Exception {
        awaitRows(R.id.industry_top20_list, 0);
        menu.getChildFragmentManager().getFragments().get(0).getView().findViewById(toggle).performClick();
        Set<String> shown = null, before;
        do {
            before = shown;
            Thread.sleep(500);
            shown = codes(awaitRows(R.id.industry_top20_list, 1));
        } while (!shown.equals(before));
        return shown;
    }

    @Test
    public void streamedRiskAlertListKeepsItsFilter() throws Exception {
        QuoteLinkTest.loginStreaming();
        MenuPage.selectedTab = MenuPage.lastTab = 6; // the risk alert tab of the A-share page (menu 1111 with streaming)
        MenuPage menu = new MenuPage();
        show(menu);
        Set<String> riskAlert = settledCodes(menu, R.id.northbound), excluded = settledCodes(menu, R.id.ex_northbound);
        // not northbound (319=E) keeps some of the risk-alert stocks (315 ST, *ST, ...), which are not all A shares
        assertTrue(excluded + " within " + riskAlert, riskAlert.containsAll(excluded) && excluded.size() < riskAlert.size());
        assertTrue(riskAlert.size() < Instruments.table().ofKind("ashare").size());
    }

    /** The A-share page, noting the batches the stream brought it and the last list order among them. */
    public static class StreamedMenuPage extends MenuPage {
        final List<String> sent = new ArrayList<String>();
        int batches;

        @Override
        public void onDataReceived(List<QuoteItem> list) {
            batches++;
            for (QuoteItem item : list) {
                if (item instanceof ListUpdate) {
                    sent.clear();
                    sent.addAll(((ListUpdate) item).getCodes());
                }
            }
            super.onDataReceived(list);
        }
    }

    @Test
    public void streamedRankingFollowsTheLastOrderSent() throws Exception {
        QuoteLinkTest.loginStreaming();
        MenuPage.selectedTab = MenuPage.lastTab = 0; // the ranking tab of the A-share page (menu 1111 with streaming)
        StreamedMenuPage menu = new StreamedMenuPage();
        show(menu);
        ((Spinner) awaitRows(R.id.industry_top20_list, 1).getRootView().findViewById(R.id.industrytop20_spinner)).setSelection(1); // gainers
        awaitRows(R.id.industry_top20_list, 1);
        for (int i = 0; i < 8; i++) {
            Thread.sleep(1500); // the stream's batches wait for the main thread: a new order with quotes after it
            int seen;
            do { // until the page has applied all that came
                seen = menu.batches;
                MQS.threadPool1.submit(() -> { }).get();
                shadowOf(Looper.getMainLooper()).idle();
            } while (seen != menu.batches);
            ListView list = host.findViewById(R.id.industry_top20_list);
            List<String> shown = new ArrayList<String>();
            for (int row = 0; row < rows(list).getCount(); row++) {
                shown.add(text(list, row, R.id.code));
            }
            assertEquals(menu.sent.stream().map(c -> c.substring(c.indexOf('.') + 1)).collect(java.util.stream.Collectors.toList()), shown);
        }
    }

    /** With manual refresh, a refresh brings the HSI constituents again: still one row a stock. */
    @Test
    public void refreshedIndexListKeepsOneRowAStock() throws Exception {
        QuoteLinkTest.loginStreaming();
        AppSettings.refreshMode = "0"; // manual refresh
        MarketMainFragment2 market = new MarketMainFragment2();
        show(market);
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.scrollmenu_Market_hsi).performClick();
        ListView list = awaitRows(R.id.market_hsicci_listview, 1);
        int stocks = rows(list).getCount();
        market.onClick(host.findViewById(R.id.refresh)); // the market page's refresh reloads the current tab
        for (int i = 0; i < 30 && rows(list).getCount() == stocks; i++) { // the list comes again, or 3 s pass
            Thread.sleep(100);
            MQS.threadPool1.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(stocks, rows(list).getCount());
    }

    @Test
    public void dividendListLoadsTheNextPageFromItsFooter() throws Exception {
        show(new DividendMainFragment());
        ListView list = awaitRows(R.id.dividend_list, 5);
        assertEquals(5, rows(list).getCount()); // a page
        host.findViewById(R.id.foot_tv).performClick();
        assertTrue(rows(awaitRows(R.id.dividend_list, 6)).getCount() > 5);
    }
}
