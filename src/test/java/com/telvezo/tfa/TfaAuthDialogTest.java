package com.telvezo.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.Message;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telvezo.components.PinEditText;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BiConsumer;

import stubs.AccountHandlers;

/**
 * J23: the 2FA challenge after a login (the email PIN view, built as LoginFragment.startTfaAuth
 * builds it): a wrong PIN shows the failure, the right one is accepted and the trading link's
 * totpAuth result (relayed to the builder's handler as LoginFragment.handleTotpAuth does) shows
 * success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TfaAuthDialogTest {
    private final BiConsumer<String, String> tradingPush = AccountHandlers.totpAuthPush;

    @After
    public void restore() {
        AccountHandlers.totpAuthPush = tradingPush;
    }

    @Test
    public void wrongPinFailsAndTheEmailedPinPasses() throws Exception {
        TfaTestSupport.login();
        String prefix = AccountHandlers.issueLoginPin(TfaTestSupport.LOGIN);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TfaAuthDialog.AuthBuilder builder = new TfaAuthDialog.AuthBuilder(activity);
        TfaAuthDialog dialog = builder.createEmailView(prefix, TfaCommonUtils.emailCode);
        dialog.setTimeoutMillis(60000);
        boolean[] finished = new boolean[1];
        dialog.setListener(new TfaAuthDialog.AuthCallback() {
            public void onAuthFinished(boolean timedOut) {
                finished[0] = true;
            }

            public void onContinueRequested() {
            }

            public void onRegisterRequested() {
            }
        });
        dialog.show();
        dialog.startTimer();
        assertEquals(prefix, ((TextView) dialog.findViewById(R.id.tfa_email_auth_totpPrefix)).getText().toString());
        // the trading link delivers the server's totpAuth push to the challenge
        AccountHandlers.totpAuthPush = (loginId, code) -> builder.getHandler().sendMessage(Message.obtain(null, 651, code));

        PinEditText pin = dialog.findViewById(R.id.tfa_email_auth_pinCode);
        pin.setText("000000".equals(pinOf()) ? "111111" : "000000");
        TfaTestSupport.await(() -> status().equals(activity.getString(R.string.tfa_auth_wait_hud_fail)));
        assertEquals(0, pin.length());
        ShadowDialog.getLatestDialog().findViewById(R.id.tfa_mobile_auth_result_retry).performClick();

        pin.setText(pinOf());
        TfaTestSupport.await(() -> status().equals(activity.getString(R.string.tfa_auth_wait_hud_success)));
        assertFalse(finished[0]);
        assertTrue(dialog.isShowing());
    }

    private static String pinOf() {
        String mail = AccountHandlers.mailbox.get(TfaTestSupport.LOGIN);
        return mail.substring(mail.length() - 6);
    }

    private static String status() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(R.id.tfa_mobile_auth_result_status_message);
        return t == null || !d.isShowing() ? "" : t.getText().toString();
    }
}
