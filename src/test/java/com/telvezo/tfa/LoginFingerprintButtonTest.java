/*
 * Sets up a Robolectric device that reports fingerprint hardware, one enrolled fingerprint and a
 * secure lock screen, with the app's fingerprint preference switched on. It then starts the app,
 * registers the device for two-factor login and opens the login page, which must show the
 * fingerprint group as a visible, clickable button.
 */
package com.telvezo.tfa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import com.talrotia.android.MainActivity;
import com.talrotia.android.ShellRun;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** J: on a registered device with a fingerprint set up, the login page offers the fingerprint login button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu's GradientTextDrawable draws real bitmaps
public class LoginFingerprintButtonTest {

    @Test
    public void registeredDeviceShowsTheFingerprintButton() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Shadow.extract reaches Robolectric's shadow of the system FingerprintManager so the test
        // can set what it reports.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // commit writes synchronously, unlike apply, so the flag is stored before the app starts
        // and reads it.
        app.getSharedPreferences("PrefsTFA", Context.MODE_PRIVATE).edit().putBoolean("isOpenFingerprintKey", true).commit();

        MainActivity main = ShellRun.start("demo");
        TfaTestSupport.registerDevice(TfaTestSupport.login()); // as the device's two-factor registration left it
        main.findViewById(R.id.home_login).performClick();
        // The login page appears asynchronously; await runs the main looper until the group
        // exists.
        TfaTestSupport.await(() -> main.findViewById(R.id.tfa_setup_fingerprintGroup) != null);
        View button = main.findViewById(R.id.tfa_setup_fingerprintGroup);
        // findViewById also finds views that are hidden, so visibility and a click listener are
        // checked as well.
        assertTrue("the fingerprint login button is not shown", button.isShown() && button.hasOnClickListeners());
    }
}
