/*
 * Opens TfaUnregisterFragment for a logged-in, registered device, taps the unregister row and
 * confirms. The test then waits for the next dialog, checks it shows the completion message and
 * that StandIn holds no device for the login any more.
 */
package com.telvezo.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.fragment.RefreshContentFragment;

import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Unregistering the device revokes it at the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TfaUnregisterFragmentTest {

    /** Hosts the page as MainActivity does (a RefreshContentFragment needs a back handler). */
    public static class Host extends FragmentActivity implements RefreshContentFragment.BackHandlerInterface {
        /**
         * Empty body: no test here presses back, so the fragment passed in is not kept.
         */
        @Override
        public void setBackHandlerFragment(RefreshContentFragment fragment) {
        }
    }

    @Test
    public void unregisterRevokesTheDevice() throws Exception {
        Context app = TfaTestSupport.login();
        TfaTestSupport.registerDevice(app);
        FragmentActivity activity = Robolectric.buildActivity(Host.class).setup().get();
        TfaUnregisterFragment page = new TfaUnregisterFragment();
        // commitNow attaches the fragment synchronously, so its view exists for the click below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        page.getView().findViewById(R.id.tfa_unreg_ll).performClick();
        // The click shows the confirmation at once, so it is the latest dialog here.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A different latest dialog is the result of the server's reply.
        TfaTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(activity.getString(R.string.tfa_unreg_alert_complete),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(TfaTestSupport.deviceRegistered());
    }
}
