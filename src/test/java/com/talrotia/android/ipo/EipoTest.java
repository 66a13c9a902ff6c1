package com.talrotia.android.ipo;

import static com.talrotia.android.ipo.IpoPagesTest.count;
import static com.talrotia.android.ipo.IpoPagesTest.idle;
import static com.talrotia.android.ipo.IpoPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.talrotia.android.ShellRun;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.IPORequestQueryStruct;
import com.telvezo.struct.IPOStockStruct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.quote2.QuotePagesTest;
import app.quote4.TradeConfig;
import app.server.ServerSession;
import app.trade.MessageRegistry;

/** Jobs T21, T23, T24: eIPO on the IPO page (MainActivity menu 12) against the trading stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EipoTest {

    private final IpoPagesTest ipo = new IpoPagesTest();
    private QuotePagesTest.Host host;
    private IPOMainFM page;

    @Before
    public void setUp() throws Exception {
        ipo.setUp();
        host = ipo.host;
    }

    @After
    public void tearDown() throws Exception {
        ShellRun.closeTrading();
    }

    /** Logs client C001 in to the trading stand-in, as LoginFragment leaves the session. */
    private void tradingLogin() throws Exception {
        ShellRun.tradingSession();
        ServerSession.sessionParams.put("clientId", "C001");
        ServerSession.tradeDates.clear();
        ServerSession.tradeDates.add("C001");
        ServerSession.selectedLang = null;
        ServerSession.pendingCodes.add("10001");
        MQS.isShSymbol = true;
        TradeConfig.enabled = true;
        // The login's page registrations fill the message registry before the socket opens.
        MessageRegistry.isKnownMessage("resumeSession");
        ShellRun.connectTrading();
    }

    private View eipo() {
        return page.ipoFragment.getView();
    }

    private static AlertDialog dialogTitled(String title) throws InterruptedException {
        waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Subscribes one lot of DEMO TECH in cash through eIPO and opens My applications. */
    private ListView subscribeAndOpenApplications() throws Exception {
        tradingLogin();
        ipo.open();
        page = ipo.page;
        host.findViewById(R.id.ipo_eipo).performClick();
        idle();
        ListView ipos = eipo().findViewById(R.id.sub_list_view);
        // eIPO reopens the tab last used; the user taps "New IPOs" (taken once no request is pending).
        waitFor("eIPO list", () -> {
            eipo().findViewById(R.id.btn_eipo_tab_sub).performClick();
            return count(ipos) > 0 && ipos.isShown();
        });
        int row = -1;
        for (int i = 0; i < count(ipos); i++) {
            Object item = ipos.getAdapter().getItem(i);
            if (item instanceof IPOStockStruct && "IPO1".equals(((IPOStockStruct) item).getIpoId())) row = i;
        }
        assertTrue("current IPO listed", row > 0);
        View item = ipos.getAdapter().getView(row, null, ipos);
        item.performClick();
        assertEquals(View.VISIBLE, item.findViewById(R.id.eipo_subscribe_btn).getVisibility());
        item.findViewById(R.id.eipo_subscribe_btn).performClick();
        idle();

        View disclaimer = page.currentFragment.getView();
        ((CheckBox) disclaimer.findViewById(R.id.eipodisclaimer_agreement_checkBox_all)).setChecked(true);
        disclaimer.findViewById(R.id.eipodisclaimer_confirm).performClick();
        waitFor("subscription page", () -> page.currentFragment instanceof app.ipo.IpoSubscriptionFragment
                && page.currentFragment.getView() != null
                && page.currentFragment.getView().findViewById(R.id.eipo_subscribe_btn).getVisibility() == View.VISIBLE);
        page.currentFragment.getView().findViewById(R.id.eipo_subscribe_btn).performClick();
        press(dialogTitled(MQS.appResources.getString(R.string.eipoalert_title_confimation)));
        press(dialogTitled(MQS.appResources.getString(R.string.eipoalert_title_subsuccess)));

        eipo().findViewById(R.id.btn_eipo_tab_app).performClick();
        ListView apps = eipo().findViewById(R.id.app_list_view);
        waitFor("my applications", () -> count(apps) > 0 && apps.isShown());
        return apps;
    }

    private static IPORequestQueryStruct last(ListView apps) {
        return (IPORequestQueryStruct) apps.getAdapter().getItem(apps.getAdapter().getCount() - 1);
    }

    @Test
    public void subscriptionShowsUnderMyApplications() throws Exception {
        ListView apps = subscribeAndOpenApplications();
        IPORequestQueryStruct app = last(apps);
        assertEquals("09999", app.getSecId());
        assertEquals("P", app.getStatus());
        assertEquals(500, app.getAppQty());
    }

    @Test
    public void cancelledApplicationIsCancelled() throws Exception {
        ListView apps = subscribeAndOpenApplications();
        String reqId = last(apps).getReqId();
        View row = apps.getAdapter().getView(apps.getAdapter().getCount() - 1, null, apps);
        row.findViewById(R.id.btn_unsubscribe).performClick();
        press(dialogTitled(MQS.appResources.getString(R.string.eipoalert_title_confimation)));
        press(dialogTitled(MQS.appResources.getString(R.string.eipoalert_title_unsubsuccess)));
        waitFor("cancelled in my applications", () -> count(apps) > 0 && reqId.equals(last(apps).getReqId())
                && "C".equals(last(apps).getStatus()));
        View again = apps.getAdapter().getView(apps.getAdapter().getCount() - 1, null, apps);
        assertEquals(View.GONE, again.findViewById(R.id.btn_unsubscribe).getVisibility());
    }
}
