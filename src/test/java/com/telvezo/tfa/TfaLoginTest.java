/*
 * Logs in from the app's start with StartAndLoginTest.login against the StandIn servers and checks
 * two-factor behaviour. For user "secure" a TfaAuthDialog PIN challenge appears whose prefix and
 * PIN match the mailed code; a wrong PIN shows the failure status and starts no activity, while
 * the mailed PIN shows success and continuing reaches the menu. The same challenge must still be
 * open 200 seconds in, and user "register" is sent to TFARegistration with status NR. The helpers
 * pin and status read the mail and the result dialog.
 */
package com.telvezo.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talrotia.android.MainActivity;
import com.talrotia.android.MenuFragment;
import com.talrotia.android.ShellRun;
import com.talrotia.android.StartAndLoginTest;
import com.telvezo.components.PinEditText;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.AccountHandlers;

/**
 * From the app's start, a password login of a user with 2FA on meets the emailed PIN
 * challenge; a wrong PIN fails and keeps the user out, the PIN the server sent logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu's GradientTextDrawable draws real bitmaps
public class TfaLoginTest {

    @Test
    public void loginNeedsTheEmailedPin() throws Exception {
        MainActivity main = StartAndLoginTest.login(ShellRun.start("demo"), "secure", "secure1234");
        TfaTestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof TfaAuthDialog && ShadowDialog.getLatestDialog().isShowing());
        TfaAuthDialog challenge = (TfaAuthDialog) ShadowDialog.getLatestDialog();
        String mail = AccountHandlers.mailbox.get("secure");
        // The mail ends with the shown prefix, "-" and the six-character PIN, so prefix "AB" and
        // PIN 123456 give a mail ending "AB-123456"; the mail is the failure message.
        assertTrue(mail, mail.endsWith(((TextView) challenge.findViewById(R.id.tfa_email_auth_totpPrefix)).getText() + "-" + pin(mail)));

        PinEditText pin = challenge.findViewById(R.id.tfa_email_auth_pinCode);
        // Picks a PIN sure to differ from the mailed one: 111111 if that is 000000, otherwise
        // 000000; no button is pressed, entering the text is what the await below waits on.
        pin.setText("000000".equals(pin(mail)) ? "111111" : "000000");
        TfaTestSupport.await(() -> status().equals(main.getString(R.string.tfa_auth_wait_hud_fail)));
        // The failed PIN must not have started any activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Retry returns to the challenge so the same field can take the right PIN.
        ShadowDialog.getLatestDialog().findViewById(R.id.tfa_mobile_auth_result_retry).performClick();

        pin.setText(pin(mail));
        TfaTestSupport.await(() -> status().equals(main.getString(R.string.tfa_auth_wait_hud_success)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tfa_mobile_auth_result_continue).performClick();
        ShellRun.follow(false);
        // Finding the menu item with id 11 is the sign the login went through.
        assertNotNull(MenuFragment.menuRadioGroup.findViewById(11));
    }

    /** The PIN challenge stays open for the server's authTimeoutDuration, in seconds (secure: 300). */
    @Test
    public void pinChallengeLastsTheServersTimeout() throws Exception {
        StartAndLoginTest.login(ShellRun.start("demo"), "secure", "secure1234");
        TfaTestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof TfaAuthDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog challenge = ShadowDialog.getLatestDialog();
        // idleFor advances Robolectric's paused clock by 200 s, below the 300 s timeout, running
        // tasks due in that span without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertTrue(challenge.isShowing());
    }

    /** A user whose device is not registered yet (status NR, stand-in user register) is sent to device registration. */
    @Test
    public void loginOfAUserWithoutDeviceOpensRegistration() throws Exception {
        StartAndLoginTest.login(ShellRun.start("demo"), "register", "register1234");
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so repeated calls skip earlier
        // activities until TFARegistration is started; the array lets the lambda keep the match.
        TfaTestSupport.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null && TFARegistration.class.getName().equals(started[0].getComponent().getClassName()));
        assertEquals("NR", started[0].getStringExtra("tfaStatus"));
    }

    /**
     * The PIN is the mail's last six characters, e.g. a mail ending "AB-123456" gives "123456".
     */
    private static String pin(String mail) {
        return mail.substring(mail.length() - 6);
    }

    /**
     * Gives the result dialog's status text, or "" when there is no dialog, no status view or the
     * dialog is not showing, so await conditions compare strings without null checks.
     */
    private static String status() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(R.id.tfa_mobile_auth_result_status_message);
        return t == null || !d.isShowing() ? "" : t.getText().toString();
    }
}
