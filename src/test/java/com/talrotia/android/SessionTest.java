package com.talrotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import app.server.StreamingManager;
import app.trade.TradeStorage;
import com.telvezo.ssplus.android.huajin.R;
import stubs.ShellHandlers;

/** The logged-in session's end (idle timeout, logout) and a login after it, from the start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {

    private static MainActivity loggedIn() throws Exception {
        StartAndLoginTest.login(ShellRun.start("demo"), "demo", "demo1234");
        return ShellRun.follow(false);
    }

    /** The app comes back to the front after longer than the server's timeout (P-TS-81 = 0 minutes): Confirm on "session expired" logs out. */
    @Test
    public void sessionExpiredLogsOut() throws Exception {
        stubs.StandIn.start();
        ShellHandlers.current.setting("P-TS-81", "0");
        try {
            loggedIn();
            foreground(false);
            Thread.sleep(6000); // the watchdog looks every 5 s
            foreground(true);
            ShellRun.awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShellRun.follow(true);
            assertTrue(ShellRun.menuIds().contains(0));
        } finally {
            ShellHandlers.current.setting("P-TS-81", "30");
        }
    }

    /** Log in, log out and log in again in the same process: the second login reaches the streaming quotes again, and the trade ticket defaults to the client's account again. */
    @Test
    public void loginAgainAfterLogout() throws Exception {
        MainActivity main = loggedIn();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShellRun.awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartAndLoginTest.login(ShellRun.follow(true), "demo", "demo1234");
        MainActivity again = ShellRun.follow(false);
        assertTrue(StreamingManager.isActive());
        ShellRun.await(() -> MenuFragment.menuRadioGroup.findViewById(11) != null);
        MenuFragment.menuRadioGroup.findViewById(11).performClick();
        ShellRun.await(() -> again.findViewById(R.id.sp_acc_id) != null && !TradeStorage.getAccounts().isEmpty());
        assertEquals("A001", ((TextView) again.findViewById(R.id.sp_acc_id)).getText().toString());
    }

    private static void foreground(boolean front) {
        RunningAppProcessInfo p = new RunningAppProcessInfo();
        p.processName = RuntimeEnvironment.getApplication().getPackageName();
        p.importance = front ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }
}
