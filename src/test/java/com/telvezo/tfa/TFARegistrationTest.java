/*
 * Walks device registration in TFARegistration opened with status NR: start activation, read the
 * masked email, send the activation code, reject a wrong PIN, then register with the PIN from the
 * mail. Afterwards it decrypts the login id and device key that the activity stored in
 * preferences, rebuilding the same decryption keys, and checks that a TOTP from that key passes
 * ShellHandlers' check for the device record the server now holds.
 */
package com.telvezo.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.server.ServerSession;
import app.totp.TotpGenerator;
import app.trade.AesCipher;

import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AccountHandlers;
import stubs.ShellHandlers;

/** Device registration (user info, activation code by email, register) stores the device key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TFARegistrationTest {

    @Test
    public void registrationWithTheEmailedCodeStoresAKeyWhoseCodesTheServerAccepts() throws Exception {
        Context app = TfaTestSupport.login();
        // tfaStatus NR opens the flow for a device that is not registered.
        TFARegistration a = Robolectric.buildActivity(TFARegistration.class, new Intent().putExtra("tfaStatus", "NR")).setup().get();

        a.findViewById(R.id.tfa_activateNow).performClick();
        TfaTestSupport.await(() -> a.emailFragment != null && a.emailFragment.getView() != null);
        View page = a.emailFragment.getView();
        assertEquals("tf****@mail.example", ((TextView) page.findViewById(R.id.tfa_reg_email)).getText().toString());

        page.findViewById(R.id.tfa_reg_email_sendNow).performClick();
        // Continues only when the code mail has reached AccountHandlers.mailbox under the login
        // and the page shows the code prefix.
        TfaTestSupport.await(() -> AccountHandlers.mailbox.containsKey(TfaTestSupport.LOGIN)
                && ((TextView) page.findViewById(R.id.tfa_otRegCodePrefix)).length() > 0);
        // Closes the alert shown after the code is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String mail = AccountHandlers.mailbox.get(TfaTestSupport.LOGIN);
        // The mail holds the shown prefix followed by "-", tying the mail to this page's request.
        assertTrue(mail.contains(((TextView) page.findViewById(R.id.tfa_otRegCodePrefix)).getText() + "-"));

        EditText pin = page.findViewById(R.id.tfa_email_pinEditText);
        pin.setText("abcdef");
        page.findViewById(R.id.tfa_reg_go_reg).performClick();
        // With null, waits for a showing dialog other than the one latest at the call, here the
        // error for the wrong PIN.
        AlertDialog error = waitForNewDialog(null);
        // A rejected PIN must leave nothing stored on the device.
        assertFalse(TfaCommonUtils.hasStoredCredentials(app));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The PIN is the mail's last six characters.
        pin.setText(mail.substring(mail.length() - 6));
        page.findViewById(R.id.tfa_reg_go_reg).performClick();
        TfaTestSupport.await(() -> TfaCommonUtils.hasStoredCredentials(app));

        // The server keys devices by hashToBase64 of the device's user id; each entry holds the
        // login and the key.
        String[] device = ShellHandlers.totpDevices.get(TfaCommonUtils.hashToBase64(ServerSession.userId));
        assertEquals(TfaTestSupport.LOGIN, device[0]);
        // userID was encrypted with "userId|brokerDomain", so the same string decrypts it back to
        // the login id the key's payload needs.
        String loginId = AesCipher.decrypt(ServerSession.userId + "|" + ServerSession.brokerDomain, TfaCommonUtils.getPref(app, "userID"));
        String key = AesCipher.decrypt(TfaCommonUtils.buildSecurityPayload(app, loginId), TfaCommonUtils.getPref(app, "AfterEncryptMobileSecurityKey"));
        // A code made from the phone's stored key passing the server's check shows both sides hold
        // the same secret.
        assertTrue(ShellHandlers.verifyTotp(device[1], TotpGenerator.generateTotp(key)));
    }

    /**
     * Waits until the latest AlertDialog differs from old, or for null from whichever dialog was
     * latest when called, and is showing, then returns it.
     */
    private static AlertDialog waitForNewDialog(AlertDialog old) throws InterruptedException {
        AlertDialog before = old == null ? ShadowAlertDialog.getLatestAlertDialog() : old;
        TfaTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
