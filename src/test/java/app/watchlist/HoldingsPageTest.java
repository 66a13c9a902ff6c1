package app.watchlist;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.talrotia.global.MenuBuilder;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import app.model.StockQuote;
import app.quote.MarketCodes;
import app.server.AppSettings;
import app.server.QuoteLinkTest;
import app.server.ServerSession;
import app.server.StreamingManager;
import stubs.StandIn;
import stubs.WatchlistHandlers;

/** The HK holdings tab (menu 1, tab 1, holdings sync on) lists the server's holdings with
 * profit and loss at the streamed price, and deletes one on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HoldingsPageTest {

    /** The user holds 700 and 5 on the stand-in; the watch list opens its holdings tab, synced, with the quote stream on. */
    private static WatchlistStreamingFragment syncedHoldings(String uid) throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        ServerSession.accountId = uid;
        AppSettings.pushMode = "1";
        String add = MQS.appResources.getString(R.string.add_porfolio);
        PortfolioFragment2.addHoldingRemote(MQS.appContext, add, "&uid=" + uid + "&token=" + ServerSession.accessToken, "700", "1000", "300", "10", "20261201");
        PortfolioFragment2.addHoldingRemote(MQS.appContext, add, "&uid=" + uid + "&token=" + ServerSession.accessToken, "5", "400", "60", "5", "20261202");

        // the watch list is open (it takes the stream's pushes) when the user logs in
        PageHost host = Robolectric.buildActivity(PageHost.class).setup().get();
        WatchlistStreamingFragment page = host.show(new WatchlistStreamingFragment());
        // the quote stream, as the login starts it: the holdings' prices come from it
        new MarketCodes().registerLoaders();
        StreamingManager.release(); // a new process holds no stream of an earlier test's
        QuoteLinkTest.loginStreaming();
        ServerSession.userId = "TAB"; // the start (Welcome) then builds the menus and formatters
        MenuBuilder.init(MQS.appContext);
        AppSettings.refreshMode = "1";
        AppSettings.pushMode = "1"; // initialize loads the defaults (push mode 0)
        ServerSession.accountId = uid;

        page.onIndexChanged(1);
        PageHost.waitFor("the holdings tab did not open", () -> page.getChildFragmentManager().findFragmentById(R.id.watchlist_content) instanceof PortfolioFragment2);
        ListView rows = (ListView) holdings(page).getView().findViewById(R.id.listView);
        PageHost.waitFor("the synced holdings were not listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        return page;
    }

    private static PortfolioFragment2 holdings(WatchlistStreamingFragment page) {
        return (PortfolioFragment2) page.getChildFragmentManager().findFragmentById(R.id.watchlist_content);
    }

    @Test
    public void syncedHoldingsAreListedAndDeleted() throws Exception {
        WatchlistStreamingFragment page = syncedHoldings("C_page");
        PortfolioFragment2 holdings = holdings(page);
        ListView rows = (ListView) holdings.getView().findViewById(R.id.listView);

        StockQuote tencent = PortfolioFragment2.stockEntries.get("700");
        PageHost.waitFor("no streamed price for 700", () -> tencent.getNominal() != null && !tencent.getNominal().isEmpty());
        double expected = Double.parseDouble(tencent.getNominal()) * 1000 - 300000 - 10;
        assertEquals(expected, Double.parseDouble(tencent.getProfitLoss()), 0.001);
        // the totals' gain takes the rows' rise colour
        TransTextView total = holdings.getView().findViewById(R.id.total_pl_per);
        PageHost.waitFor("no totals", () -> total.getText().startsWith("+"));
        assertEquals(MQS.appResources.getColor(R.color.up), total.getmPaint().getColor());

        holdings.onClick(page.getView().findViewById(R.id.edit_mywatch));
        rows.setVisibility(View.VISIBLE);
        PageHost.waitFor("no rows", () -> { rows.layout(0, 0, 480, 2000); return rows.getChildCount() == 2; });
        rows.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        holdings.onClick(page.getView().findViewById(R.id.edit_finish));
        PageHost.waitFor("the holding was not deleted on the server",
                () -> WatchlistHandlers.current.holdings.get("C_page/1").size() == 1);
        assertEquals("5", WatchlistHandlers.current.holdings.get("C_page/1").get(0).code);
        StreamingManager.release();
    }

    /** A deletion the server refuses (another device of the user deleted the holding first)
     * brings the row back whole, and a tap on it opens or closes its figures. */
    @Test
    public void refusedDeletionKeepsTheRow() throws Exception {
        WatchlistStreamingFragment page = syncedHoldings("C_refuse");
        PortfolioFragment2 holdings = holdings(page);
        ListView rows = (ListView) holdings.getView().findViewById(R.id.listView);
        String auth = "&uid=C_refuse&token=" + ServerSession.accessToken;
        ServerSession.fetchList(MQS.appResources.getString(R.string.delete_porfolio) + "?cpcode=1&ccode=5" + auth); // the other device
        holdings.onClick(page.getView().findViewById(R.id.edit_mywatch));
        rows.setVisibility(View.VISIBLE);
        PageHost.waitFor("no rows", () -> { rows.layout(0, 0, 480, 2000); return rows.getChildCount() == 2; });
        rows.getChildAt(1).findViewById(R.id.delete_icon).performClick();
        holdings.onClick(page.getView().findViewById(R.id.edit_finish));
        PageHost.waitFor("the deletion was not refused", () -> MQS.appResources.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
        PageHost.waitFor("the refused deletion did not bring the row back", () -> rows.getAdapter().getCount() == 2);
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("00005", ((TransTextView) row.findViewById(R.id.code)).getText());
        rows.performItemClick(row, 1, 1); // opens or closes the row's figures
        StreamingManager.release();
    }

    /** With timed refresh (setting "2") the HK recent-search tab shows the streamed prices. */
    @Test
    public void timedRefreshFillsTheRecentSearches() throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        PageHost host = Robolectric.buildActivity(PageHost.class).setup().get();
        WatchlistStreamingFragment page = host.show(new WatchlistStreamingFragment());
        new MarketCodes().registerLoaders();
        StreamingManager.release();
        QuoteLinkTest.loginStreaming();
        ServerSession.userId = "TAB";
        MenuBuilder.init(MQS.appContext);
        AppSettings.refreshMode = "2";
        MQS.searchHistory = new ArrayList<String>(Arrays.asList("700"));

        page.onIndexChanged(0);
        PageHost.waitFor("the recent-search tab did not open", () -> page.getChildFragmentManager().findFragmentById(R.id.watchlist_content) instanceof WatchListFragment3);
        WatchListFragment3 recent = (WatchListFragment3) page.getChildFragmentManager().findFragmentById(R.id.watchlist_content);
        PageHost.waitFor("no streamed price for 700", () -> !recent.quotes.get("700").getNominal().isEmpty());
        AppSettings.refreshMode = "1";
        StreamingManager.release();
    }
}
