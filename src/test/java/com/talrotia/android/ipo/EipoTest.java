package com.talrotia.android.ipo;

import static com.talrotia.android.ipo.IpoPagesTest.count;
import static com.talrotia.android.ipo.IpoPagesTest.idle;
import static com.talrotia.android.ipo.IpoPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.talrotia.android.ShellRun;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.IPORequestQueryStruct;
import com.telvezo.struct.IPOStockStruct;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.quote2.QuotePagesTest;
import app.quote4.TradeConfig;
import app.server.ServerSession;
import app.trade.MessageRegistry;

/** eIPO on the IPO page (MainActivity menu 12) against the trading stand-in. */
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

    /** Logs client A001 in to the trading stand-in, as LoginFragment leaves the session. */
    private void tradingLogin() throws Exception {
        ShellRun.tradingSession();
        ServerSession.sessionParams.put("clientId", "A001");
        ServerSession.accountIds.clear();
        ServerSession.accountIds.add("A001");
        ServerSession.selectedAccount = null;
        ServerSession.enabledModules.add("10001");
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

    /** What the user does on the subscription page before subscribing (nothing by default). */
    private interface Step { void on(View subscription) throws Exception; }
    private Step beforeSubscribe = subscription -> { };

    /** The interest, margin ratio and interest rate the subscription page showed for the last application. */
    private String interestShown, ratioShown, rateShown;

    /** Opens eIPO's New IPOs and taps the row of the IPO with this id; gives the row. */
    private View openIpo(String ipoId) throws Exception {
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
            if (item instanceof IPOStockStruct && ipoId.equals(((IPOStockStruct) item).getIpoId())) row = i;
        }
        assertTrue(ipoId + " listed", row > 0);
        View item = ipos.getAdapter().getView(row, null, ipos);
        item.performClick();
        return item;
    }

    /** Opens DEMO TECH's disclaimer through eIPO; gives its view. */
    private View openDisclaimer() throws Exception {
        View item = openIpo("IPO1");
        assertEquals(View.VISIBLE, item.findViewById(R.id.eipo_subscribe_btn).getVisibility());
        // the server's dates as the list shows them, and its prospectus
        assertEquals("2099/12/31", ((TextView) item.findViewById(R.id.bottom_eipo_listingdate)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.eipo_reset_btn).getVisibility());
        item.findViewById(R.id.eipo_subscribe_btn).performClick();
        idle();
        return page.currentFragment.getView();
    }

    /** Opens DEMO TECH's subscription page through eIPO and its disclaimer; gives its view. */
    private View openSubscription() throws Exception {
        View disclaimer = openDisclaimer();
        ((CheckBox) disclaimer.findViewById(R.id.eipodisclaimer_agreement_checkBox_all)).setChecked(true);
        disclaimer.findViewById(R.id.eipodisclaimer_confirm).performClick();
        waitFor("subscription page", () -> page.currentFragment instanceof app.ipo.IpoSubscriptionFragment
                && page.currentFragment.getView() != null
                && page.currentFragment.getView().findViewById(R.id.eipo_subscribe_btn).getVisibility() == View.VISIBLE);
        return page.currentFragment.getView();
    }

    /** Subscribes one lot of DEMO TECH in cash (or on margin) through eIPO and opens My applications. */
    private ListView subscribeAndOpenApplications(boolean margin) throws Exception {
        View subscription = openSubscription();
        if (margin) { // the user slides the margin switch on
            View slide = subscription.findViewById(R.id.eipo_subscription_ismargin);
            slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        beforeSubscribe.on(subscription);
        interestShown = ((TextView) subscription.findViewById(R.id.eipo_subscription_margin_est_int_amt)).getText().toString();
        ratioShown = ((TextView) subscription.findViewById(R.id.eipo_subscription_margin_ratio)).getText().toString();
        rateShown = ((TextView) subscription.findViewById(R.id.eipo_subscription_margin_int_rate)).getText().toString();
        subscription.findViewById(R.id.eipo_subscribe_btn).performClick();
        press(dialogTitled(MQS.appResources.getString(R.string.eipoalert_title_confimation)));
        press(dialogTitled(MQS.appResources.getString(R.string.eipoalert_title_subsuccess)));

        eipo().findViewById(R.id.btn_eipo_tab_app).performClick();
        ListView apps = eipo().findViewById(R.id.app_list_view);
        waitFor("my applications", () -> count(apps) > 0 && apps.isShown());
        return apps;
    }

    /** Turns the phone: the host is saved and destroyed, and a new host is built from the saved state. */
    private QuotePagesTest.Host turn() {
        Bundle state = new Bundle();
        Instrumentation turn = InstrumentationRegistry.getInstrumentation();
        turn.callActivityOnPause(host);
        turn.callActivityOnStop(host);
        turn.callActivityOnSaveInstanceState(host, state);
        turn.callActivityOnDestroy(host);
        return Robolectric.buildActivity(QuotePagesTest.Host.class).setup(state).get();
    }

    private static IPORequestQueryStruct last(ListView apps) {
        return (IPORequestQueryStruct) apps.getAdapter().getItem(apps.getAdapter().getCount() - 1);
    }

    @Test
    public void subscriptionShowsUnderMyApplications() throws Exception {
        ListView apps = subscribeAndOpenApplications(false);
        IPORequestQueryStruct app = last(apps);
        assertEquals("09999", app.getSecId());
        assertEquals("P", app.getStatus());
        assertEquals(500, app.getAppQty());
    }

    @Test
    public void cancelledApplicationIsCancelled() throws Exception {
        ListView apps = subscribeAndOpenApplications(false);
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

    /** A quantity picked before the detail is refreshed gives way to the default the page shows again. */
    @Test
    public void refreshedDetailSubscribesTheQuantityShown() throws Exception {
        beforeSubscribe = subscription -> {
            TextView quantity = subscription.findViewById(R.id.eipo_subscription_quantity);
            quantity.performClick();
            View wheelPop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // the user turns the wheel to the second tier and presses OK
            java.lang.reflect.Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            turn.setAccessible(true);
            turn.invoke(wheelPop.findViewById(R.id.wheel_quantity), 1, true);
            wheelPop.findViewById(R.id.wheel_ok).performClick();
            waitFor("second tier", () -> "1,000".equals(quantity.getText().toString()));
            host.findViewById(R.id.refresh).performClick();
            waitFor("detail refreshed", () -> "500".equals(quantity.getText().toString())
                    && subscription.findViewById(R.id.eipo_subscription_content).isShown());
        };
        assertEquals(500, last(subscribeAndOpenApplications(false)).getAppQty());
    }

    /** A margin application's details show the financing handling fee, and the interest, ratio and rate the subscription page showed. */
    @Test
    public void marginApplicationShowsItsFeeAndInterest() throws Exception {
        ListView apps = subscribeAndOpenApplications(true);
        apps.getAdapter().getView(apps.getAdapter().getCount() - 1, null, apps).findViewById(R.id.eipo_detail_btn).performClick();
        waitFor("application details", () -> page.currentFragment instanceof app.ipo.AppDetailsFragment && page.currentFragment.getView() != null
                && interestShown.equals(((TextView) page.currentFragment.getView().findViewById(R.id.eipo_detail_client_int_amt)).getText().toString()));
        View details = page.currentFragment.getView();
        assertEquals("HKD 100.00", ((TextView) details.findViewById(R.id.eipo_detail_handling_fee)).getText().toString());
        assertEquals(ratioShown, ((TextView) details.findViewById(R.id.eipo_detail_margin_ratio)).getText().toString());
        assertEquals(rateShown, ((TextView) details.findViewById(R.id.eipo_detail_int_rate)).getText().toString());
    }

    /** Turning the phone with an application's details open: the IPO page lets the details go, and so do the recreated details. */
    @Test
    public void turningWithDetailsOpenDropsThem() throws Exception {
        ListView apps = subscribeAndOpenApplications(false);
        apps.getAdapter().getView(apps.getAdapter().getCount() - 1, null, apps).findViewById(R.id.eipo_detail_btn).performClick();
        waitFor("application details", () -> page.currentFragment instanceof app.ipo.AppDetailsFragment);
        QuotePagesTest.Host turned = turn();
        assertNull(page.currentFragment);
        leaves(turned, app.ipo.AppDetailsFragment.class);
    }

    /** A page the new host recreated leaves, without a crash, as the IPO page it sat over is opened afresh. */
    private static void leaves(QuotePagesTest.Host turned, Class<?> recreated) throws InterruptedException {
        waitFor(recreated.getSimpleName() + " left", () -> turned.getSupportFragmentManager().getFragments().stream().noneMatch(recreated::isInstance));
    }

    /** Turning the phone on the subscription page. */
    @Test
    public void turningOnTheSubscriptionPageDropsIt() throws Exception {
        openSubscription();
        leaves(turn(), app.ipo.IpoSubscriptionFragment.class);
    }

    /** Turning the phone on the disclaimer. */
    @Test
    public void turningOnTheDisclaimerDropsIt() throws Exception {
        openDisclaimer();
        leaves(turn(), app.ipo.IpoDisclaimerFragment.class);
    }

    /** Turning the phone on FUTURE BIO's prospectus (a web page). */
    @Test
    public void turningOnTheProspectusDropsIt() throws Exception {
        openIpo("IPO2").findViewById(R.id.eipo_reset_btn).performClick();
        waitFor("prospectus", () -> page.currentFragment instanceof app.ipo.ProspectusFragment);
        leaves(turn(), app.ipo.ProspectusFragment.class);
    }
}
