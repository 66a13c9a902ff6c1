package com.talrotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.info.HomeFragment;
import app.info.LoginFragment;
import app.popup.TradeMultiMsgDialog;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShellHandlers;

/** The start, the menus, password login, expiry prompt and logout, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu's GradientTextDrawable draws real bitmaps
public class StartAndLoginTest {

    @Test
    public void startReachesHomePageLoggedOut() throws Exception {
        MainActivity main = ShellRun.start("demo");
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(page instanceof HomeFragment);
        // The home page's menu id 0 comes first in the bar while logged out.
        assertEquals(0, (int) ShellRun.menuIds().get(0));
        assertFalse(ShellRun.menuIds().contains(11));
    }

    /** The start loads the server's spread tables (the tickets' price steps) and keeps them for the next start. */
    @Test
    public void startLoadsTheSpreadTables() throws Exception {
        ShellRun.start("demo");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrefAll", Context.MODE_PRIVATE);
        // The tables arrive asynchronously, so the test waits until they are stored before reading
        // a tick.
        ShellRun.await(() -> prefs.getString("spreadTableData", null) != null);
        assertEquals(15.02, Util.getHigherTickPrice(1, 15.0), 1e-9);
    }

    @Test
    public void loginWithStandInUserReachesLoggedInMenu() throws Exception {
        MainActivity main = login(ShellRun.start("demo"), "demo", "demo1234");
        // `login` returns the logged-out instance; `main` is reassigned to the new logged-in
        // MainActivity, so the back key below reaches it.
        main = ShellRun.follow(false);
        assertTrue(ShellRun.menuIds().contains(11));
        assertFalse(ShellRun.menuIds().contains(0));

        // Back on the logged-in page asks for confirmation. Its positive button logs out, and
        // MainActivity starts again logged out.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShellRun.awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellRun.follow(true);
        assertTrue(ShellRun.menuIds().contains(0));
        assertFalse(ShellRun.menuIds().contains(11));
    }

    /** The quote product the entitlement server gives each user: A-share streaming (41) opens menu 1111, futures (11) menu 4. */
    @Test
    public void loginOpensThePagesOfTheUsersProduct() throws Exception {
        login(ShellRun.start("demo"), "ashare", "ashare1234");
        ShellRun.follow(false);
        assertTrue(ShellRun.menuIds().contains(1111));
        // A second `ShellRun.start` resets process state, so the first user's product does not
        // carry into the futures login.
        login(ShellRun.start("demo"), "futures", "futures1234");
        ShellRun.follow(false);
        assertTrue(ShellRun.menuIds().contains(4));
        assertEquals(MQS.AShare_Type.ASHARE_BMP, MQS.getAShareType()); // its 1111 is the A-share pages without streaming
    }

    /** A password holding characters a form reserves (& and +) logs in. */
    @Test
    public void passwordWithFormCharactersLogsIn() throws Exception {
        MainActivity main = ShellRun.start("demo");
        ShellHandlers.user("demo").addProperty("password", "de&mo+1234"); // as after a change of password
        try {
            login(main, "demo", "de&mo+1234");
            ShellRun.follow(false);
            assertTrue(ShellRun.menuIds().contains(11));
        } finally {
            ShellHandlers.user("demo").addProperty("password", "demo1234");
        }
    }

    @Test
    public void wrongPasswordShowsServersMessage() throws Exception {
        login(ShellRun.start("demo"), "demo", "wrong");
        AlertDialog alert = ShellRun.awaitDialog();
        // The alert shows the server's message text unchanged.
        assertEquals("Invalid login ID or password.", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void expiringPasswordPromptsWithDaysLeft() throws Exception {
        MainActivity main = login(ShellRun.start("demo"), "expiring", "expire1234");
        ShellRun.await(() -> ShadowDialog.getLatestDialog() instanceof TradeMultiMsgDialog && ShadowDialog.getLatestDialog().isShowing());
        // `texts` gathers every visible text in the dialog; the expected line is the app's expiry
        // string formatted with 5 days left.
        assertTrue(ShellRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.login_pwd_extension_msg, "5")));
    }

    /**
     * Requires `main` to be logged out on the home page. It waits for LoginFragment and its
     * username field before typing, then submits and returns the same instance without waiting for
     * the result.
     */
    public static MainActivity login(MainActivity main, String loginId, String password) throws Exception {
        main.findViewById(R.id.home_login).performClick();
        ShellRun.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof LoginFragment
                && main.findViewById(R.id.et_username) != null);
        ((EditText) main.findViewById(R.id.et_username)).setText(loginId);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.btn_confirm).performClick();
        return main;
    }
}
