/*
 * Checks that a new FCM token reaches the StandIn push gateway and subscribes the app to the
 * topics of the chosen language. The test sets the static session values and settings the service
 * reads, calls onNewToken, then polls the shared preference flag that marks gateway confirmation.
 * It ends by inspecting the device record the gateway stored and the topic list Firebase holds.
 */
package com.telvezo.ssplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talrotia.global.MQS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import app.server.AppSettings;
import app.server.ServerSession;
import stubs.StandIn;
import stubs.WatchlistHandlers;

/** A new FCM token reaches the push gateway stand-in and subscribes the language's topics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushRegistrationTest {

    @Test
    public void newTokenRegistersDeviceAndTopics() throws Exception {
        StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        MQS.appContext = app;
        MQS.appResources = app.getResources();
        // The account id is sent as the device's uid, checked against the gateway's record below.
        ServerSession.accountId = "C_push";
        AppSettings.language = "0"; // Traditional Chinese: the topics end in _tc
        AppSettings.notifyChange = "0";

        // setupService creates the service and runs its onCreate before the token is handed over.
        TalrotiaFirebaseCloudMessagingService service = Robolectric.setupService(TalrotiaFirebaseCloudMessagingService.class);
        service.onNewToken("token-1");

        SharedPreferences prefs = app.getSharedPreferences("PrefAll", 0);
        // Registration completes off the test thread: polls up to 100 times with 50 ms sleeps,
        // about 5 seconds, and leaves failure to the assertion below so it carries a message.
        for (int i = 0; i < 100 && !prefs.getBoolean("onServer", false); i++) {
            Thread.sleep(50);
        }
        assertTrue("the gateway did not confirm the registration", prefs.getBoolean("onServer", false));
        Map<String, String> device = WatchlistHandlers.current.devices.get("token-1");
        assertNotNull("the gateway never got the registration", device);
        assertEquals(MQS.pushFcmKey, device.get("product"));
        assertEquals("C_push", device.get("uid"));
        assertEquals("on", device.get("type.101"));
        // The token is also kept locally under registrationId_fcm in the same preferences file.
        assertEquals("token-1", prefs.getString("registrationId_fcm", ""));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("001_tc"));
    }
}
