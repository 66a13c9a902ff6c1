/*
 * Shows TotpGeneratorPopup for a registered device and checks that the code on its countdown watch
 * passes ShellHandlers' check against KEY.
 */
package com.telvezo.tfa;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.telvezo.components.Stopwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShellHandlers;

/** The one-time password popup shows a code of the device's key that the server accepts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TotpGeneratorPopupTest {

    @Test
    public void shownCodeIsAcceptedByTheServer() throws Exception {
        Context app = TfaTestSupport.login();
        TfaTestSupport.registerDevice(app);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TotpGeneratorPopup popup = new TotpGeneratorPopup(activity);
        popup.showAtAnchor(activity.getWindow().getDecorView());
        // countdownWatch is private in the popup, so it is read by reflection.
        Stopwatch watch = ReflectionHelpers.getField(popup, "countdownWatch");
        // The code is the first line of the watch's text.
        String code = watch.getText().toString().split("\n")[0];
        assertTrue(code, ShellHandlers.verifyTotp(TfaTestSupport.KEY, code));
    }
}
