package app.quote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.talrotia.android.ChartActivity;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.talrotia.global.MenuBuilder;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.info.LoginFragment;
import app.server.AppSettings;
import app.server.ServerSession;
import stubs.StandIn;

/** The logged-out quote page in its host, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QuotePagesTest {

    /** The part of MainActivity the page needs: the content frame, the bottom bar and the back handlers. */
    public static class Host extends FragmentActivity implements BaseFragment.BackHandlerInterface, RefreshContentFragment.BackHandlerInterface {
        /**
         * Both ids exist so the page's lookups of main_content and bottomBar resolve in this host.
         * The bar is a child of the content frame.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.main_content);
            View bottomBar = new View(this);
            bottomBar.setId(R.id.bottomBar);
            content.addView(bottomBar);
            setContentView(content);
        }

        /**
         * Back-handler registration is accepted and ignored here.
         */
        public void setBackHandlerFragment(BaseFragment fragment) {
        }

        public void setBackHandlerFragment(RefreshContentFragment fragment) {
        }

        /** Starts the stand-ins, sets what the pages read of the app (context, scales, language "2") and shows the host as MainActivity. */
        public static Host start() throws Exception {
            // The statics are set before the activity is built. mainActivity and currentActivity
            // can only be set once the built host exists.
            StandIn.start();
            MQS.appContext = RuntimeEnvironment.getApplication();
            MQS.appResources = MQS.appContext.getResources();
            MQS.textScale = 1f;
            MQS.defaultScale = 1f;
            AppSettings.language = "2";
            Host host = Robolectric.buildActivity(Host.class).setup().get();
            MQS.mainActivity = host;
            MQS.currentActivity = host;
            return host;
        }
    }

    /**
     * Both are rebuilt by setUp for each test.
     */
    private Host host;
    private QuoteMainFragment page;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        MQS.screenWidth = 480;
        ServerSession.loadLoginUrls();
        ServerSession.userId = "TAB"; // as Welcome does at the start
        LoginFragment.loginType = null; // logged out, as the start leaves it
        MQS.isShSymbol = false;
        MQS.chartSettings = new MenuBuilder(MQS.appContext);
        // Every test starts from an empty watch list, which the add-dialog tests rely on.
        MQS.watchListHistory.clear();
        page = new QuoteMainFragment();
        // commitNow makes the page's view exist before setUp returns.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, page).commitNow();
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 50 ms between checks, about 10 s
     * in all. The final check fails with the given message.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Returns "" when the view is not there yet, so conditions can be polled before the page
     * inflates it.
     */
    private String text(int id) {
        View v = host.findViewById(id);
        return v == null ? "" : ((TransTextView) v).getText();
    }

    /** Enters the code as the keypad does and waits for its quote. */
    private void enter(String code) throws InterruptedException {
        // Waits for both the name and the nominal price, since they can arrive separately.
        page.onCodeEntered(code);
        waitFor("quote of " + code, () -> text(R.id.codename).contains("Tencent") && !text(R.id.nominal).isEmpty());
    }

    /**
     * Idles the looper after the click so the dialog is shown before the latest dialog is read.
     * The dialog must exist.
     */
    private String addAndReadDialog() {
        host.findViewById(R.id.add_protfolio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void codeEnteredShowsItsQuote() throws Exception {
        enter("700");
        // Thousands separators are stripped. The delta of 38 is about 10% of 380.2, so any nominal
        // from 342.2 to 418.2 passes.
        double nominal = Double.parseDouble(text(R.id.nominal).replace(",", ""));
        assertEquals(380.2, nominal, 38);
        assertTrue(text(R.id.bid).matches("[0-9.]+"));
        // the mini chart's enlarge icon opens the full chart of the code
        waitFor("enlarge icon", () -> host.findViewById(R.id.enlargeImage).getVisibility() == View.VISIBLE);
        // The started activity must be ChartActivity with interval "I5" and the entered code.
        host.findViewById(R.id.enlargeImage).performClick();
        Intent chart = shadowOf(host).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals("I5", chart.getStringExtra("interval"));
        assertEquals("700", chart.getStringExtra("code"));
    }

    @Test
    public void addToWatchListConfirmsAndStopsAtTwenty() throws Exception {
        enter("700");
        // The first add asks for confirmation. The positive button adds 700, and a second add
        // reports the code as already present.
        assertEquals(MQS.appResources.getString(R.string.add_confirm), addAndReadDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MQS.watchListHistory.contains("700"));
        assertEquals(MQS.appResources.getString(R.string.code_exist), addAndReadDialog());

        // With 20 codes already in the history, adding reports the limit and leaves the size at
        // 20.
        MQS.watchListHistory.clear();
        for (int i = 1; i <= 20; i++) {
            MQS.watchListHistory.add(String.valueOf(i));
        }
        assertEquals(MQS.appResources.getString(R.string.max_code_reach), addAndReadDialog());
        assertEquals(20, MQS.watchListHistory.size());
    }

    @Test
    public void unknownCodeCannotBeAdded() throws Exception {
        // An unknown code brings no quote to wait for, so the looper is idled a fixed 40 × 50 ms,
        // about 2 s.
        page.onCodeEntered("99998");
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(MQS.appResources.getString(R.string.invalid_cannot_add), addAndReadDialog());
        assertTrue(MQS.watchListHistory.isEmpty());
    }

    @Test
    public void codeOfTheOtherMarketFromBeforeResumeShowsItsPages() throws Exception {
        enter("700");
        // a voice search result, delivered while the page is paused, switches to the A-share market
        host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(page, Lifecycle.State.STARTED).commitNow();
        page.onCodeEntered("SH.600000");
        host.getSupportFragmentManager().beginTransaction().setMaxLifecycle(page, Lifecycle.State.RESUMED).commitNow();
        try {
            waitFor("the A-share pages", () -> page.pageFragments.get(0) instanceof QuoteFragment);
        } finally {
            // The stock code and market statics go back to the Hong Kong values for the tests that
            // follow.
            MQS.currentStockCode = "700";
            MQS.isShMarket = false;
        }
    }

    @Test
    public void bidTapOpensTheTicketAtThatPrice() throws Exception {
        // the bid and ask buttons take orders only after a trading login, whose menu holds the trade entry
        LoginFragment.loginType = "1";
        // The session and trade menu are set before a new page is committed, so the page is built
        // in the logged-in state.
        ServerSession.sessionParams = new HashMap<String, String>(); // the login reply's session, as LoginFragment keeps it
        ServerSession.sessionParams.put("sessionId", "S1");
        MenuBuilder.buildMenu(1);
        page = new QuoteMainFragment();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.main_content, page).commitNow();
        enter("700");
        String bid = text(R.id.bid);
        host.findViewById(R.id.image_bid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow ticket = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(ticket);
        EditText price = ticket.getContentView().findViewById(R.id.EditTextPrice);
        // The ticket's price must equal the shown bid to within 0.0005.
        assertEquals(Double.parseDouble(bid), Double.parseDouble(price.getText().toString()), 0.0005);
    }

    /** Two A-share quote searches in flight at once (a quick refresh after changing the codes) each reach the page with their own code. */
    @Test
    public void aShareSearchesInFlightTogetherEachShowTheirCode() throws Exception {
        // The session, broker domain, search host and a Base64 token of "demo:S123" are set as a
        // demo login would leave them.
        stubs.AccountHandlers.sessions.put("S123", "demo"); // what a login of demo leaves: its session, broker domain and search host
        ServerSession.brokerDomain = "demo";
        ServerSession.sessionParams = new HashMap<String, String>();
        ServerSession.sessionParams.put("ccds", "mcontent.example");
        ServerSession.sessionParams.put("authToken", java.util.Base64.getEncoder().encodeToString("demo:S123".getBytes("UTF-8")));
        final java.util.List<String> shown = new java.util.ArrayList<String>();
        // refreshView does nothing here, and updateQuotes records each delivered code in shown.
        app.quote3.AShareQuoteFragment quotes = new app.quote3.AShareQuoteFragment() {
            @Override
            public void refreshView() {
            }

            @Override
            public void updateQuotes(java.util.ArrayList<quote.QuoteItem2> result) {
                for (quote.QuoteItem2 q : result) shown.add(q.getCode());
            }
        };
        // The two requests go out back to back with the same group "34" and different codes.
        quotes.requestQuotes(new java.util.ArrayList<String>(java.util.Arrays.asList("SH.600000")), new java.util.ArrayList<String>(java.util.Arrays.asList("34")), false);
        quotes.requestQuotes(new java.util.ArrayList<String>(java.util.Arrays.asList("SZ.000001")), new java.util.ArrayList<String>(java.util.Arrays.asList("34")), false);
        // Waits up to 5 s until message 2 is queued on the page's handler.
        for (int i = 0; i < 100 && !quotes.handler.hasMessages(2); i++) Thread.sleep(50);
        Thread.sleep(2000); // both replies are in before the page's thread handles the first
        // Idling now handles both queued replies.
        shadowOf(Looper.getMainLooper()).idle();
        // Both codes must be shown, so the set of shown codes has 2 members. The message lists
        // them.
        assertEquals(shown.toString(), 2, new java.util.HashSet<String>(shown).size());
    }
}
