package com.talrotia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.talrotia.global.MQS;
import com.telvezo.register.RegisterActivity;
import com.telvezo.ssplus.android.TalrotiaFirebaseCloudMessagingService;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.tfa.TfaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.market.MarketMainFragment;
import app.server.ServerSession;
import stubs.StandIn;
import stubs.WatchlistHandlers;

/** Push messages and the push token, from the start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

    /** A push as Firebase hands it to the app's messaging service. */
    private static void push(String typeId, String message) {
        // Every push carries the same three keys; only `typeId` and `message` differ between
        // calls, and `refId` is always "1".
        Map<String, String> data = new HashMap<>();
        data.put("typeId", typeId);
        data.put("refId", "1");
        data.put("message", message);
        // `setupService` creates and starts a new service instance on each call, so no state
        // carries from one push to the next within the service object.
        Robolectric.setupService(TalrotiaFirebaseCloudMessagingService.class).onMessageReceived(new RemoteMessage(data, null));
    }

    @Test
    public void tappedPushOpensItsPage() throws Exception {
        ShellRun.start("demo");
        // The `typeId` "001" push is the one this test expects to lead to the market page once
        // tapped.
        push("001", "The market is open.");
        List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last notification is the one this push posted; any shown earlier in the start come
        // before it in the list.
        Notification tapped = shown.get(shown.size() - 1);
        // The tap is replayed by running `RegisterActivity` with the intent wrapped by the
        // notification's `PendingIntent`, so the push's extras reach the app's entry screen.
        Robolectric.buildActivity(RegisterActivity.class, shadowOf(tapped.contentIntent).getSavedIntent()).setup();
        // Robolectric only records started activities, so Welcome's intent is picked up from the
        // start queue and run by hand.
        Robolectric.buildActivity(Welcome.class, ShellRun.awaitStarted(Welcome.class)).setup();
        // `follow(true)` fails unless MainActivity was started logged out.
        MainActivity main = ShellRun.follow(true);
        ShellRun.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MarketMainFragment);
    }

    /** The token Firebase hands the app goes with the login to the push gateway, in this process and after a new start. */
    @Test
    public void loginSendsTheDevicesToken() throws Exception {
        StandIn.start();
        // The token is read once, so both rounds look for the same key in the gateway's device
        // map.
        String token = FirebaseMessaging.getInstance().getToken();
        // Round 0 hands the token in through `onNewToken`. Round 1 runs a fresh start, whose
        // `newProcess` clears `MQS.pushToken`, so the login must find the token kept from the
        // first start.
        for (int start = 0; start < 2; start++) {
            MainActivity main = ShellRun.start("demo");
            if (start == 0) Robolectric.setupService(TalrotiaFirebaseCloudMessagingService.class).onNewToken(token);
            // Dropping the entry first makes the await below see only this round's registration;
            // otherwise round 1 would pass on round 0's entry.
            WatchlistHandlers.current.devices.remove(token);
            StartAndLoginTest.login(main, "demo", "demo1234");
            ShellRun.follow(false);
            ShellRun.await(() -> WatchlistHandlers.current.devices.containsKey(token)
                    && ServerSession.accountId.equals(WatchlistHandlers.current.devices.get(token).get("uid")));
        }
    }

    /** A browser login waits for this phone's approval: its OTPReq push brings up the approval popup. */
    @Test
    public void webLoginPushBringsUpTheApproval() throws Exception {
        MainActivity main = ShellRun.start("demo");
        TfaTestSupport.registerDevice(main);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.start().httpServer.getAddress().getPort() + "/i/webLogin").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("loginId=" + TfaTestSupport.LOGIN + "&os=Windows&browser=Chrome").getBytes("UTF-8"));
        }
        assertTrue(c.getResponseCode() == 200);
        // The push stands in for what the gateway would send for that pending login.
        push("OTPReq", "A login waits for your approval.");
        ShellRun.await(() -> main.tfaManager.isShowing());
    }
}
