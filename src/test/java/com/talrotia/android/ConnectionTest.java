package com.talrotia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.talrotia.components.TransTextView;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import app.server.StreamingManager;
import stubs.StandIn;
import stubs.StreamServer;

/** A page's streamed quotes come back after a lost connection (the reconnect screen) and after the server closed the stream; a start without servers ends in the network error, a page without them offers the retry dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionTest {

    /** Logged in, on the market page (menu 6) as the user taps it, its indexes streamed. */
    private static ActivityController<MainActivity> marketPage() throws Exception {
        StartAndLoginTest.login(ShellRun.start("demo"), "demo", "demo1234");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, ShellRun.awaitStarted(MainActivity.class)).setup();
        MenuFragment.menuRadioGroup.findViewById(6).performClick();
        ShellRun.await(() -> screen(main).contains("%"));
        return main;
    }

    /** The page's quote texts (the rows draw them in TransTextViews). */
    private static String screen(ActivityController<MainActivity> main) {
        StringBuilder out = new StringBuilder();
        collect(main.get().findViewById(R.id.main_content), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TransTextView) out.append(((TransTextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** What the page shows changes: it gets streamed quotes. */
    private static void awaitStreaming(ActivityController<MainActivity> main) throws Exception {
        String before = screen(main);
        ShellRun.await(() -> !screen(main).equals(before));
    }

    /** The HTTPS socket factory of devices up to API 21 trusts the platform's authorities (here the stand-ins'), given the empty key store its callers pass. */
    @Test
    public void olderDevicesSocketFactoryCompletesTheHandshake() throws Exception {
        StandIn.start();
        java.security.KeyStore empty = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        empty.load(null, null);
        try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) new app.net.TlsSocketFactory(empty).createSocket()) {
            socket.connect(new java.net.InetSocketAddress("127.0.0.1", Integer.getInteger("standin.httpsPort", 443)), 10000);
            socket.startHandshake();
        }
    }

    @Test
    public void reconnectScreenBringsStreamingBack() throws Exception {
        ActivityController<MainActivity> main = marketPage();
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        Intent started = ShellRun.awaitStarted(Reconnect.class);
        main.pause().stop();
        Activity reconnect = Robolectric.buildActivity(Reconnect.class, started).setup().get();
        ShellRun.await(reconnect::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reconnect).getResultCode());
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, null);
        main.restart().start().resume();
        awaitStreaming(main);
    }

    /** With the servers down the start's retry screen fails and the start ends in the network error. */
    @Test
    public void startWithServersDownShowsNetworkError() throws Exception {
        StandIn.start();
        StandIn.stop();
        try {
            Welcome welcome = ShellRun.launch("demo");
            Intent started = ShellRun.awaitStarted(CheckReconnect.class);
            Activity retry = Robolectric.buildActivity(CheckReconnect.class, started).setup().get();
            ShellRun.await(retry::isFinishing);
            shadowOf(welcome).receiveResult(started, shadowOf(retry).getResultCode(), null);
            assertEquals(welcome.getString(R.string.network_error), shadowOf(ShellRun.awaitDialog()).getMessage().toString());
        } finally {
            StandIn.start();
        }
    }

    /** Logged out, a page's fetches with the servers down offer the retry dialog; Try, the servers up again, brings the quotes back. */
    @Test
    public void pageWithServersDownOffersRetry() throws Exception {
        StandIn.start();
        ShellRun.launch("demo");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, ShellRun.awaitStarted(MainActivity.class)).setup();
        StandIn.stop();
        MenuFragment.menuRadioGroup.findViewById(6).performClick();
        Intent started = ShellRun.awaitStarted(CheckReconnect.class);
        main.pause().stop();
        CheckReconnect retry = Robolectric.buildActivity(CheckReconnect.class, started).setup().get();
        ShellRun.await(() -> retry.dialog != null && retry.dialog.isShowing());
        StandIn.start();
        retry.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShellRun.await(retry::isFinishing);
        shadowOf(main.get()).receiveResult(started, shadowOf(retry).getResultCode(), null);
        main.restart().start().resume();
        ShellRun.await(() -> screen(main).contains("%"));
    }

    @Test
    public void streamClosedByTheServerIsReopened() throws Exception {
        ActivityController<MainActivity> main = marketPage();
        StreamServer stream = StandIn.start().stream;
        Set<Socket> old = new HashSet<>(stream.clients);
        stream.closeClients();
        ShellRun.await(() -> StreamingManager.isActive() && stream.clients.stream().anyMatch(s -> !old.contains(s)));
        awaitStreaming(main);
    }
}
