/*
 * Shared setup for the tfa tests. login starts StandIn, fills the MQS and ServerSession statics
 * with a fixed device and a new session id known to AccountHandlers, and stores the matching
 * session cookie; registerDevice then records KEY for this device at ShellHandlers and stores the
 * encrypted login id and key in preferences. await drives the main looper until a condition holds,
 * failing after 60 seconds.
 */
package com.telvezo.tfa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.server.ServerSession;
import app.trade.AesCipher;

import com.talrotia.global.MQS;
import com.telvezo.util.Util;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubs.AccountHandlers;
import stubs.ShellHandlers;
import stubs.StandIn;

/** A logged-in session of user "tfa" on this device, as LoginFragment leaves it, against the stand-ins. */
public final class TfaTestSupport {
    public static final String LOGIN = "tfa";
    /**
     * Secret used on both sides by registerDevice: in the server's device record and, encrypted,
     * in the phone's preferences.
     */
    static final String KEY = "JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP";

    static Context login() throws Exception {
        StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        MQS.appContext = app;
        MQS.appResources = app.getResources();
        MQS.screenWidth = 1080;
        MQS.screenHeight = 1920;
        MQS.deviceId = "push-token-1";
        ServerSession.useSsl = true;
        ServerSession.userId = "android-id-1";
        Util.setDomain("demo");
        ServerSession.sessionParams = new HashMap<>();
        ServerSession.sessionParams.put("loginId", LOGIN);
        // nanoTime gives each call a new session id, so sessions from earlier tests do not clash
        // in the static map.
        String sessionId = "S" + System.nanoTime();
        ServerSession.sessionParams.put("sessionId", sessionId);
        AccountHandlers.sessions.put(sessionId, LOGIN);
        // The stored cookie carries the same session id the server now maps to LOGIN.
        TfaCommonUtils.savePrefString(app, "Set-Cookie", "SESSION=" + sessionId + "; Path=/; Secure");
        return app;
    }

    /** This device registered with KEY, its key stored as TFARegistration stores it. */
    public static void registerDevice(Context app) throws Exception {
        ShellHandlers.totpDevices.put(TfaCommonUtils.hashToBase64(ServerSession.userId), new String[]{LOGIN, KEY});
        // Encrypted with "userId|brokerDomain", the string TFARegistrationTest decrypts it with.
        TfaCommonUtils.savePrefString(app, "userID", AesCipher.encrypt(ServerSession.userId + "|" + ServerSession.brokerDomain, LOGIN));
        TfaCommonUtils.saveLastLoginTime(app);
        // Whoever reads the key must rebuild the same payload from buildSecurityPayload with LOGIN
        // to decrypt it.
        TfaCommonUtils.savePrefString(app, "AfterEncryptMobileSecurityKey", AesCipher.encrypt(TfaCommonUtils.buildSecurityPayload(app, LOGIN), KEY));
    }

    static boolean deviceRegistered() {
        // True while any device record still belongs to LOGIN; unregistering is expected to remove
        // it.
        return ShellHandlers.totpDevices.values().stream().anyMatch(d -> d[0].equals(LOGIN));
    }

    /** Runs the main looper until the condition holds (replies arrive from worker threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling first runs main-thread posts before each check, and the condition is tested
            // at least once even if the deadline has passed.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The 20 ms sleep gives worker threads time to deliver their replies.
            Thread.sleep(20);
        }
    }
}
