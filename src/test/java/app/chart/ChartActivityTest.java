/*
 * Tests the chart page under Robolectric: most tests open ChartActivity through MQS.showChart,
 * wait until the fragment's series has loaded and the chart controller holds as many bars as the
 * series, then check codes, bar ranges, menu actions and stored settings. Private ChartFragment
 * fields are read by reflection. Popup menus are driven by clicking the menu view, then the item
 * in the latest popup window. setUp resets the shared MQS and ServerSession statics before each
 * test, and tearDown releases the streaming manager.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import com.talrotia.android.ChartActivity;
import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.global.MQS;
import com.talrotia.global.MenuBuilder;
import com.talrotia.network.http.HTTPConnectController;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;

import app.chart.indicator.PriceSeries;
import app.server.QuoteLinkTest;
import app.server.ServerSession;
import app.server.StreamingManager;
import chart2.DefaultIndicators;
import stubs.Instruments;
import stubs.StandIn;

/** The technical chart opened by MQS.showChart, its bars from the chart servlet stand-in, its menus, and live bars from the stream stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    private ChartFragment fragment;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // The app context and resources are set before the chart IP is read from them below.
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        MQS.settingsPrefs = null;
        MQS.isReconnecting = false;
        ServerSession.userType = 0; // logged out: the bars come from the chart servlets only
        ServerSession.chartHsIp = MQS.appResources.getString(R.string.chart_hs_ip);
        HTTPConnectController.initServerUrls();
    }

    @After
    public void tearDown() {
        // Releases the streaming manager after every test, including failed ones.
        StreamingManager.release();
    }

    /** MQS.showChart starts ChartActivity with code and interval; it hosts the chart page. */
    private void open(String code, String interval) throws Exception {
        // A bare activity serves only as the caller of showChart.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MQS.showChart(host, code, interval);
        // Robolectric records the started intent instead of launching it, so the test builds
        // ChartActivity from it by hand.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        fragment = (ChartFragment) chart.getSupportFragmentManager().findFragmentByTag("TiChart");
        // the series may be set on the loader thread (quotes buffered during the fetch); the chart takes it on the main thread
        waitFor(() -> series() != null && series().size() > 0 && fragment.chartController.getDataSize() == series().size());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, draining the main looper and sleeping 50 ms each round, so it
        // waits about 10 seconds at most.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more, so a condition that never held fails the test here.
        assertTrue(condition.call());
    }

    private Object field(String name) throws Exception {
        Field f = ChartFragment.class.getDeclaredField(name);
        // The fields are private to ChartFragment, so access is opened by reflection; a renamed
        // field throws NoSuchFieldException.
        f.setAccessible(true);
        return f.get(fragment);
    }

    private IndicatorSettings settings() throws Exception {
        return (IndicatorSettings) field("chartParams");
    }

    private PriceSeries series() throws Exception {
        return settings().getSeries();
    }

    private android.view.View popupItem(int menuId, int itemId) {
        fragment.getView().findViewById(menuId).performClick();
        // The click shows the menu as a popup window, and its item is found in the latest one the
        // application opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(itemId);
    }

    @Test
    public void opensFromShowChartWithBarsOfTheCode() throws Exception {
        open("700", "I100");
        // The typed code "700" is shown padded to five digits.
        assertEquals("00700", fragment.codeView.getText().toString());
        assertEquals(fragment.chartController.getDataSize(), series().size());
        // the last bar is the code's day (the day's quote), within the day's range now: its low only falls, its high only rises
        Instruments.Instrument day = Instruments.table().find("700");
        int last = series().size() - 1;
        assertTrue(series().getLow().get(last) >= day.number("42") && series().getHigh().get(last) <= day.number("41"));
        assertNotEquals("", fragment.valueCView.getText().toString());
    }

    @Test
    public void intradayBarsOfTheDayLieInTheDaysRange() throws Exception {
        open("700", "I5");
        Instruments.Instrument day = Instruments.table().find("700");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        // Today is taken in GMT+08:00, so only bars whose date string begins with that yyyyMMdd
        // day are checked; earlier days are skipped.
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT+08:00"));
        String today = f.format(new java.util.Date());
        for (int i = 0; i < series().size(); i++) {
            if (series().getDates().get(i).startsWith(today)) {
                assertTrue(series().getDates().get(i), series().getLow().get(i) >= day.number("42") && series().getHigh().get(i) <= day.number("41"));
            }
        }
    }

    @Test
    public void intervalMenuRefetchesWeeklyBars() throws Exception {
        open("700", "I100");
        popupItem(R.id.intervalTv, R.id.optWeekly).performClick();
        // Waits for the index id to change to I101 and for at least three bars, since the check
        // below uses the first two.
        waitFor(() -> "I101".equals(settings().getIndexId()) && series() != null && series().size() > 2);
        assertEquals(MQS.appResources.getString(R.string.chart_optIntervalWeekly), fragment.intervalView.getText().toString());
        List<String> dates = series().getDates();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        // The milliseconds between the first two bar dates, divided by 86400000, give whole days;
        // two bars one week apart give 7.
        long days = (f.parse(dates.get(1)).getTime() - f.parse(dates.get(0)).getTime()) / 86400000L;
        assertEquals(7, days);
    }

    @Test
    public void shapeMenuSwitchesToLine() throws Exception {
        open("700", "I100");
        popupItem(R.id.mainShpaeTv, R.id.optLine).performClick();
        // The setting changes on the click itself, without waiting.
        assertEquals("Line", settings().getChartType());
        assertEquals(MQS.appResources.getString(R.string.chart_optMainShapeLine), fragment.mainShapeView.getText().toString());
    }

    @Test
    public void indicatorMenuAddsRsiPanelWithValues() throws Exception {
        open("700", "I100");
        popupItem(R.id.tisTv, R.id.tiTvRSI).performClick();
        // The RSI parameter is taken from the fragment's indicator set, field sri, so the check
        // looks for the fragment's own parameter.
        TiParameter rsi = ((DefaultIndicators.IndicatorSet) field("tiParams")).sri;
        assertTrue(settings().getSubParams().contains(rsi));
        List<Double>[] values = series().getCachedOutputs(rsi);
        assertNotNull(values);
        // The first output list holds one value per bar, and an RSI value lies between 0 and 100.
        assertEquals(series().size(), values[0].size());
        double last = values[0].get(series().size() - 1);
        assertTrue(last >= 0 && last <= 100);
    }

    @Test
    public void indicatorMenuRemovesRsiPanelFromTheStoredSettings() throws Exception {
        open("700", "I100");
        popupItem(R.id.tisTv, R.id.tiTvRSI).performClick();
        // A second click on the same item removes the RSI panel the first one added.
        popupItem(R.id.tisTv, R.id.tiTvRSI).performClick();
        // the next start reads the stored file: RSI is no longer among its lower panels
        File stored = new File(MQS.appContext.getDataDir(), "shared_prefs/chartParameterForPref.xml");
        // The stored preferences file must no longer contain MQS.sriIndicator as an element's
        // whole text.
        assertFalse(new String(Files.readAllBytes(stored.toPath())).contains(">" + MQS.sriIndicator + "<"));
    }

    @Test
    public void futureFlagStaysWhenTheSameFutureSymbolIsSetAgain() {
        // the next-month HSI contract, named "FHSI2" by the futures code list
        java.util.HashMap<String, java.util.ArrayList<String>> months = new java.util.HashMap<>();
        months.put("HSI", new java.util.ArrayList<>(java.util.Arrays.asList("2507", "2508")));
        MQS.futuresTradingMonths = months;
        ChartHelper.buildCodeList(new String[]{"FHSI"});
        IndicatorSettings params = new IndicatorSettings();
        params.setIndexId("I5");
        params.setSymbol("HSI.2508");
        assertTrue(params.isFuture());
        // Setting the same symbol a second time must leave isFuture true.
        params.setSymbol("HSI.2508");
        assertTrue(params.isFuture());
    }

    @Test
    public void streamingAppendsLiveBarsFromTheStream() throws Exception {
        // logged in with streaming, as QuoteStreamingTest does: CAMS token, SSIP host, stream login
        ServerSession.loadLoginUrls();
        ServerSession.userId = "TAB";
        MQS.chartSettings = new MenuBuilder(MQS.appContext);
        QuoteLinkTest.loginStreaming();
        // userType 3 is set only after the streaming login, replacing the 0 from setUp.
        ServerSession.userType = 3;
        open("700", "I5");
        // The size, last volume and last date are captured before waiting, so a later push can be
        // told apart.
        int size = series().size();
        long volume = series().getVolumes().get(size - 1);
        String date = series().getDates().get(size - 1);
        // the stand-in pushes the I5 bar when the price moves: a new last bar, or the last one with more volume, and the chart takes it
        waitFor(() -> (series().size() > size || series().getVolumes().get(size - 1) > volume)
                && fragment.chartController.getDataSize() == series().size());
        String last = series().getDates().get(series().size() - 1);
        // The new last date must be 12 characters long and not earlier than the old one; at equal
        // length, compareTo orders the strings character by character.
        assertTrue(last.length() == 12 && last.compareTo(date) >= 0);
    }
}
