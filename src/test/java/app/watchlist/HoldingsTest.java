/*
 * Checks the HK and A-share holdings paths of PortfolioFragment2 and PortfolioFragment against the
 * server that StandIn.start() brings up, using the add and sync request strings from app
 * resources. Each test adds holdings, then syncs them back into a static row list and checks codes
 * and share counts. The HK test also compares calcProfitLoss with a figure worked out from the
 * price the instrument table reports. setUp runs first so the static MQS fields hold the
 * application's context and resources before any page method is called.
 */
package app.watchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import stubs.StandIn;

/**
 * Holdings are added and synced back through the holdings server stand-in, and the
 * profit and loss rule runs on the stand-in's price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HoldingsTest {

    /**
     * The Robolectric application, set again in setUp for each test.
     */
    private Context app;
    /**
     * Query suffix appended to each request; its uid differs from the A-share test's, so each
     * test's holdings sit under their own user.
     */
    private final String auth = "&uid=C_hold&token=t";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Static fields, so each test points them at its own application instance rather than one
        // a previous test left.
        MQS.appContext = app;
        MQS.appResources = app.getResources();
    }

    @Test
    public void hkHoldingsAddSyncAndTotals() throws Exception {
        String add = app.getString(R.string.add_porfolio);
        // After auth the arguments are code, shares, average price, fee and a final string; 1000 x
        // 300 gives the 300000 cost used in the P/L check.
        assertTrue(PortfolioFragment2.addHoldingRemote(app, add, auth, "700", "1000", "300", "10", "20261201"));
        assertTrue(PortfolioFragment2.addHoldingRemote(app, add, auth, "5", "400", "60", "5", "20261202"));
        // A refused add returns false, so the sync below must bring back only the two accepted
        // rows.
        assertFalse(PortfolioFragment2.addHoldingRemote(app, add, auth, "99998", "1", "1", "0", "20261202"));

        // Fills the static portfolioRows, one map per holding keyed by field name; the first row
        // is 700, the first code added.
        PortfolioFragment2.loadPortfolio(app.getString(R.string.sync_porfolio), auth);
        assertEquals(2, PortfolioFragment2.portfolioRows.size());
        assertEquals("700", PortfolioFragment2.portfolioRows.get(0).get("code"));
        assertEquals("1000", PortfolioFragment2.portfolioRows.get(0).get("shrHld"));

        // P/L of 700 at the stand-in's price: 1000 shares costing 300000, fee 10
        String price = StandIn.start().instruments.value("700", "34");
        // Shares times price, less cost and fee: at a price of 400 this is 400000 - 300000 - 10 =
        // 99990.
        double expected = Double.parseDouble(price) * 1000 - 300000 - 10;
        assertEquals(expected, Double.parseDouble(new PortfolioFragment2().calcProfitLoss(price, "300000", "1000", "10")), 0.001);
    }

    @Test
    public void aShareHoldingsAddAndLoad() {
        String add = app.getString(R.string.add_porfolio);
        PortfolioFragment page = new PortfolioFragment();
        // run() is called directly, not started, so stockEntries is filled before the assertion
        // reads it; arguments give code SH.600000, 200 shares at 8.1 and fee 8.
        page.new AddOrUpdateTask(app, add, "&uid=C_hold_a&token=t", "SH.600000", "", "200", "8.1", "8", "20261203", page.NEW_POSITION).run();
        // the added holding's cost (200 x 8.1), which its P/L and the totals take
        assertEquals(1620.0, Double.parseDouble(PortfolioFragment.stockEntries.get("SH.600000").getCost()), 0.001);
        // Same uid as the add, so the sync returns only this user's single holding.
        PortfolioFragment.loadHoldings(app.getString(R.string.sync_porfolio), "&uid=C_hold_a&token=t");
        assertEquals(1, PortfolioFragment.holdingRows.size());
        assertEquals("200", PortfolioFragment.holdingRows.get(0).get("shrHld"));
    }
}
