package app.quote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.talrotia.global.MenuBuilder;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.server.AppSettings;
import app.server.QuoteLinkTest;
import app.server.ServerSession;
import app.server.StreamingManager;

/** The streaming quote page (QuoteMainFragment3) and its queue page, against the stream stand-in; the A-share pages without streaming. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QuoteStreamingTest {

    private QuotePagesTest.Host host;

    @Before
    public void setUp() throws Exception {
        host = QuotePagesTest.Host.start();
        MQS.screenWidth = 480;
        AppSettings.refreshMode = "1";
        ServerSession.loadLoginUrls();
        ServerSession.userId = "TAB"; // as Welcome does at the start
        MQS.chartSettings = new MenuBuilder(MQS.appContext);
        QuoteLinkTest.loginStreaming();
        ServerSession.userType = 3;
        MQS.loginState = true; // logged in, as MainActivity takes it from its intent
        MQS.currentStockCode = "00700";
        host.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new QuoteMainFragment3()).commitNow();
    }

    @After
    public void tearDown() {
        StreamingManager.release();
        MQS.isAShareSupported = MQS.isStreaming = MQS.isShMarket = false;
    }

    private void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void streamedQuoteAndDepthFillThePages() throws Exception {
        idleUntil(() -> !((TransTextView) host.findViewById(R.id.nominal)).getText().isEmpty());
        TransTextView nominal = host.findViewById(R.id.nominal);
        assertEquals(380.2, Double.parseDouble(nominal.getText().replace(",", "")), 38);

        ((ViewPager) host.findViewById(R.id.viewpager)).setCurrentItem(1);
        idleUntil(() -> QuoteQueueFragment2Holder.firstBid(QuoteQueueFragment2Holder.list(host, QuoteQueueFragment2.class)).length() > 0);
        ListView depth = QuoteQueueFragment2Holder.list(host, QuoteQueueFragment2.class);
        // the first level's bid volume, from the streamed depth value (field 241)
        assertTrue(Long.parseLong(QuoteQueueFragment2Holder.firstBid(depth).trim().replace(",", "")) > 0);
        assertTrue(depth.getAdapter().getCount() >= 5);
    }

    /** An A-share code opens the streaming A-share pages (QuoteFragment2, QuoteQueueFragment), else the BMP ones (QuoteFragment, QuoteDepthFragment); waits for the first. */
    private void openAShare(boolean streaming) throws InterruptedException {
        MQS.isAShareSupported = true;
        MQS.isStreaming = streaming;
        MQS.isShMarket = true;
        MQS.currentStockCode = "SH.600000";
        host.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new QuoteMainFragment3()).commitNow();
        idleUntil(() -> host.findViewById(R.id.turnover_rate) != null && !((TransTextView) host.findViewById(R.id.turnover_rate)).getText().isEmpty());
    }

    @Test
    public void aShareQuoteShowsTurnoverRate() throws Exception {
        // an A-share code opens the streaming A-share page (QuoteFragment2)
        openAShare(true);
        // the group 324S1, turnover rate: the volume (38) over the shares in issue (324), in percent
        String rate = ((TransTextView) host.findViewById(R.id.turnover_rate)).getText();
        assertTrue(rate, rate.matches("[0-9]+\\.[0-9]{3}%"));
        // the limit up from the previous close (8.12, the main board's 10%); the order ratio from both sides' levels
        assertEquals("8.93", ((TransTextView) host.findViewById(R.id.limit_up)).getText());
        String order = ((TransTextView) host.findViewById(R.id.order)).getText();
        assertTrue(order, order.matches("[+-]?0\\.[0-9]{3}"));
        // the 52-week high of the daily bars the chart gets (the last 260)
        double high = 0;
        for (String bar : new String(new java.net.URL("http://127.0.0.1/HttpServer/TransServer/servlet/SecServlet?minType=100&limit=260&isToday=1&code=SH.600000").openStream().readAllBytes()).split("\n")) {
            high = Math.max(high, Double.parseDouble(bar.split(",")[2]));
        }
        assertEquals(high, Double.parseDouble(((TransTextView) host.findViewById(R.id.q52whigh)).getText()), 0.0005);
    }

    @Test
    public void aShareQueueShowsLevels() throws Exception {
        // the A-share queue page (QuoteQueueFragment) lists the streamed levels (field 318)
        openAShare(true);
        ((ViewPager) host.findViewById(R.id.viewpager)).setCurrentItem(1);
        java.util.function.Supplier<String> bid = () -> QuoteQueueFragment2Holder.firstBid(QuoteQueueFragment2Holder.list(host, QuoteQueueFragment.class));
        idleUntil(() -> bid.get().length() > 0);
        // the first level's bid volume (the fifth part of a 318 row), shortened
        assertTrue(bid.get(), bid.get().trim().matches("[0-9]+(\\.[0-9])?K?"));
    }

    @Test
    public void bmpAShareQuoteAndDepthFillThePages() throws Exception {
        // without streaming: QuoteFragment (AMT /ashare/quote) shows the turnover rate, QuoteDepthFragment (/ashare/depthTrans) the levels and trades
        openAShare(false);
        String rate = ((TransTextView) host.findViewById(R.id.turnover_rate)).getText();
        assertTrue(rate, rate.matches("[0-9]+\\.[0-9]{3}%"));
        // as the streamed page (QuoteFragment2): the limit up (this page shows three decimals), the order ratio, the 250-day average of the daily bars
        assertEquals("8.930", ((TransTextView) host.findViewById(R.id.limit_up)).getText());
        String order = ((TransTextView) host.findViewById(R.id.order)).getText();
        assertTrue(order, order.matches("[+-]?0\\.[0-9]{3}"));
        assertTrue(((TransTextView) host.findViewById(R.id.s250d_sma)).getText().matches("[0-9]+\\.[0-9]{3}"));
        idleUntil(() -> !stubs.Instruments.table().find("SH.600000").lastTrades().isEmpty()); // a trade to list
        ((ViewPager) host.findViewById(R.id.viewpager)).setCurrentItem(1);
        ListView depth = QuoteQueueFragment2Holder.list(host, QuoteDepthFragment.class), trades = host.findViewById(R.id.lasttrans_list);
        idleUntil(() -> QuoteQueueFragment2Holder.firstBid(depth).length() > 0 && trades.getAdapter().getCount() > 0);
        assertTrue(QuoteQueueFragment2Holder.firstBid(depth).trim().matches("[0-9]+(\\.[0-9])?K?"));
        assertTrue(trades.getAdapter().getCount() > 0 && depth.getAdapter().getItem(4) != null); // the fifth level too
    }

    /** The queue page's depth list and its first row's bid volume. */
    static class QuoteQueueFragment2Holder {
        static ListView list(FragmentActivity host, Class<?> pageClass) {
            View page = null;
            for (androidx.fragment.app.Fragment f : host.getSupportFragmentManager().getFragments()) {
                for (androidx.fragment.app.Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (pageClass.isInstance(child)) page = child.getView();
                }
            }
            return page == null ? null : (ListView) page.findViewById(R.id.askbid_list);
        }

        static String firstBid(ListView list) {
            if (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0) return "";
            View row = list.getAdapter().getView(0, null, list);
            return ((TransTextView) row.findViewById(R.id.bid)).getText();
        }
    }
}
