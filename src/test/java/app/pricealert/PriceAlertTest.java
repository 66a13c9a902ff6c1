package app.pricealert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrotia.global.MQS;

import java.util.Locale;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.server.ServerSession;
import app.watchlist.PageHost;
import stubs.StandIn;
import stubs.WatchlistHandlers;

/** A price alert is added, listed, modified and deleted through menu 9's page and the alert server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PriceAlertTest {

    private static int alertsOf(String uid) {
        int n = 0;
        synchronized (WatchlistHandlers.current) { // the stand-in's handlers change the map under this lock
            for (WatchlistHandlers.Alert a : WatchlistHandlers.current.alerts.values()) {
                n += a.uid.equals(uid) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Looks up the most recent popup on every call, so once the modify popup replaces the
     * new-alert popup, later calls reach the new one.
     */
    private static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window.getContentView();
    }

    @Test
    public void addListModifyDelete() throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        String uid = "C_alert" + System.nanoTime(); // a user of its own, whom a failed earlier run left no alerts
        // The alert requests go out under this account id, which alertsOf then filters by.
        ServerSession.accountId = uid;
        MQS.priceAlertCount = 0;
        PageHost host = Robolectric.buildActivity(PageHost.class).setup().get();
        PriceAlertFragment page = host.show(new PriceAlertFragment());
        View root = page.getView();

        // Opens the new-alert popup that popup() returns.
        root.findViewById(R.id.new_alert).performClick();
        EditText code = (EditText) popup().findViewById(R.id.alert_code);
        code.requestFocus();
        code.setText("700");
        popup().findViewById(R.id.alert_bid).requestFocus();   // leaving the code field looks its name up
        PageHost.waitFor("the stock name was not looked up",
                () -> ((TextView) popup().findViewById(R.id.alert_name)).getText().length() > 0);
        ((EditText) popup().findViewById(R.id.alert_bid)).setText("1000");
        ((EditText) popup().findViewById(R.id.alert_volume)).setText("999999999");
        popup().findViewById(R.id.alert_save).performClick();
        PageHost.waitFor("two alerts were not added", () -> alertsOf(uid) == 2);

        // Switches the page to its monitoring list; the wait needs both alerts in the adapter.
        root.findViewById(R.id.monitoring_btn).performClick();
        ListView list = (ListView) root.findViewById(R.id.alert_listview);
        PageHost.waitFor("the monitoring list was not shown", () -> list.getAdapter().getCount() == 2);

        // The tap sits inside the condition, so each poll taps row 0 again until the modify popup
        // with its value field is shown.
        PageHost.waitFor("the modify popup did not open", () -> list.performItemClick(null, 0, 0)
                && popup().findViewById(R.id.alert_value) != null);   // it opens once the names have loaded
        String aid = (String) popup().findViewById(R.id.alert_code).getTag(R.id.alert_tag_id);
        ((EditText) popup().findViewById(R.id.alert_value)).setText("1200");
        popup().findViewById(R.id.alert_save).performClick();
        PageHost.waitFor("the alert was not modified", () -> "1200".equals(WatchlistHandlers.current.alerts.get(aid).value));
        // the page reloads its list after the modify; the user taps a row once it is shown again
        PageHost.waitFor("the modified alert was not listed", () -> list.isShown()
                && page.alerts.stream().anyMatch(a -> a.getSummary().matches("1200(\\.0+)?")));

        // Row 0 opens the popup again and its delete button removes that alert. The count falls
        // from 2 to 1, and the modified id is gone from the map.
        list.performItemClick(null, 0, 0);
        popup().findViewById(R.id.alert_del).performClick();
        PageHost.waitFor("the alert was not deleted", () -> alertsOf(uid) == 1);
        assertEquals(null, WatchlistHandlers.current.alerts.get(aid));
    }

    /** A device whose locale writes decimals with a comma still shows an alert's decimal value unchanged. */
    @Test
    public void modifyPopupKeepsDecimalValueInCommaLocale() throws Exception {
        StandIn.start();
        MQS.appContext = RuntimeEnvironment.getApplication();
        MQS.appResources = MQS.appContext.getResources();
        // A page is shown in a host before the popup is built.
        Robolectric.buildActivity(PageHost.class).setup().get().show(new PriceAlertFragment());
        // The default locale is saved so the finally block can restore it for the tests that
        // follow.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // The value passed is "10.500". Under the German locale a locale-formatted number
            // would use a comma, so "10.5" shows that trailing zeros are dropped and the dot is
            // kept.
            PopupWindow window = PriceAlertFragment.showPopup(null, 0, "1", "700", "TENCENT", "10.500", "53", 'M');
            assertEquals("10.5", ((EditText) window.getContentView().findViewById(R.id.alert_value)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
