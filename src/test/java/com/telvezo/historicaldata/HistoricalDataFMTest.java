/*
 * Drives the order-history page (HistoricalDataFM) under Robolectric against the StandIn trading
 * server. Each test calls open, which starts the servers, sets today as the session's trade date,
 * attaches a fresh page to a Host activity, and only then brings the trading session up so the
 * page is already listening for replies. Tests click the page's tab and search buttons, then poll
 * with ShellRun.await until replies from worker threads fill the page's fields. The @After hook
 * closes trading so the static session does not carry into the next test.
 */
package com.telvezo.historicaldata;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.AbsListView;

import androidx.fragment.app.FragmentActivity;

import app.fragment.BaseFragment;
import app.server.ServerSession;
import app.trade.TradeConnection;
import app.trade.TradeStorage;

import com.talrotia.android.ShellRun;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StandIn;

/** Order history by date, from the stand-in trading server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoricalDataFMTest {

    /** Hosts the page as MainActivity does (a BaseFragment needs a back handler). */
    public static class Host extends FragmentActivity implements BaseFragment.BackHandlerInterface {
        /**
         * Empty body: no test here presses back, so the fragment passed in is not kept.
         */
        @Override
        public void setBackHandlerFragment(BaseFragment fragment) {
        }
    }

    @After
    public void close() throws Exception {
        // Closes the trading connection that open brought up, so the next test starts from a
        // closed session.
        ShellRun.closeTrading();
    }

    @Test
    public void searchShowsTheOrdersOfTheChosenDay() throws Exception {
        java.time.LocalDate today = java.time.LocalDate.now();
        // open leaves toDate at yesterday, so this first search covers the day before the trade
        // date.
        HistoricalDataFM page = open(today);

        page.rootView.findViewById(R.id.history_search).performClick();
        // Passes once the adapter exists and holds exactly one row, the order StandIn reports for
        // yesterday (00700).
        ShellRun.await(() -> page.orderAdapter != null && page.orderAdapter.getCount() == 1);
        assertEquals("00700", page.orders.get(0).getSecId());

        // The chained assignment gives both ends the same ISO yyyy-MM-dd string, narrowing the
        // search to that single day.
        page.fromDate = page.toDate = today.minusDays(6).toString(); // the stand-in's history: 00005 six days ago
        page.rootView.findViewById(R.id.history_search).performClick();
        // Passes only after the previous day's row has been replaced by the single order of the
        // new day.
        ShellRun.await(() -> page.orders.size() == 1 && page.orders.get(0).getSecId().equals("00005"));
    }

    @Test
    public void tradeTabScrolledOverTheOrderRowsKeepsRunning() throws Exception {
        HistoricalDataFM page = open(java.time.LocalDate.now());
        // The trade (fill) tab is chosen first, so this search loads trades, of which yesterday
        // has none.
        page.rootView.findViewById(R.id.fill_btn).performClick();
        page.rootView.findViewById(R.id.history_search).performClick(); // yesterday: no trades
        // trades becomes non-null when the reply arrives, even when it is empty, which is the
        // signal to go on.
        ShellRun.await(() -> page.trades != null);
        page.rootView.findViewById(R.id.order_btn).performClick();
        page.rootView.findViewById(R.id.history_search).performClick(); // yesterday: one order
        ShellRun.await(() -> page.orderAdapter != null && page.orderAdapter.getCount() == 1);
        // Switching tabs without a new search leaves the order rows in the list while the trade
        // tab is active, the state the scroll calls below run in.
        page.rootView.findViewById(R.id.fill_btn).performClick(); // the list still shows the order
        page.historyList.onScrollStateChanged(page.historyList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // No assertion follows: the test passes if these scroll callbacks, with first visible item
        // 1, one visible and 3 in total, do not throw.
        page.historyList.onScroll(page.historyList, 1, 1, 3);
    }

    /**
     * Starts the servers, points MQS at the Robolectric application, opens a trading session with
     * today as trade date and attaches a new page to a Host, returning only after the session's
     * accounts have loaded.
     */
    private static HistoricalDataFM open(java.time.LocalDate today) throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        ShellRun.tradingSession();
        // the session's trade date (today): the history search offers the days before it
        ServerSession.sessionParams.put("tradeDate", today.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + "000000");
        FragmentActivity activity = Robolectric.buildActivity(Host.class).setup().get();
        HistoricalDataFM page = new HistoricalDataFM();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The page's default search end is the day before the trade date set above.
        assertEquals(today.minusDays(1).toString(), page.toDate);
        // the page is open (registered for its replies) when the trading session comes up
        ShellRun.connectTrading();
        TradeConnection.startSession();
        // A non-empty account list shows the session is fully up, so searches made after this have
        // an account to query.
        ShellRun.await(() -> !TradeStorage.getAccounts().isEmpty());
        return page;
    }
}
