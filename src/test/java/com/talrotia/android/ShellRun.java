package com.talrotia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvezo.register.RegisterActivity;
import com.telvezo.ssplus.android.huajin.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandIn;

/** Runs the app's start as Android does (launcher, then the activities it starts) against the stand-ins. */
public final class ShellRun {

    private static final long TIMEOUT_MS = 90000;

    private ShellRun() {
    }

    /**
     * A new device: starts the stand-ins, launches the register screen (the app's entry), enters
     * the broker's code as the user would and follows Welcome into MainActivity.
     */
    static MainActivity startNewDevice(String brokerCode) throws Exception {
        StandIn.start();
        newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.register_code)).setText(brokerCode);
        register.findViewById(R.id.register_confirm).performClick();
        Robolectric.buildActivity(Welcome.class, awaitStarted(Welcome.class)).setup();
        return follow(true);
    }

    /**
     * Starts the stand-ins, launches Welcome and follows it into MainActivity. A registered device
     * holds its registration (the broker's domain) as the registration screen stores it; the user
     * allows notifications when Welcome asks.
     */
    public static MainActivity start(String registeredDomain) throws Exception {
        StandIn.start();
        launch(registeredDomain);
        return follow(true);
    }

    /** Launches Welcome on a registered device, whatever the servers do. */
    static Welcome launch(String registeredDomain) throws Exception {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (registeredDomain != null) {
            app.getSharedPreferences("PrefsETradeEp", Context.MODE_PRIVATE).edit().putString("reg_data", registeredDomain).commit();
        }
        return Robolectric.buildActivity(Welcome.class).setup().get();
    }

    /**
     * A new process holds no settings store yet; an earlier test's (of another Application, whose
     * files Robolectric has dropped) would otherwise take the settings this run saves.
     */
    private static void newProcess() throws Exception {
        for (String store : new String[]{"prefs", "lanPrefs"}) {
            java.lang.reflect.Field prefs = app.server.AppSettings.class.getDeclaredField(store);
            prefs.setAccessible(true);
            prefs.set(null, null);
        }
        app.server.AppSettings.language = "0"; // nor an earlier test's language: the default until the store says otherwise
        com.talrotia.global.MQS.loginState = false; // nor a login
        app.server.ServerSession.accountId = null;
        com.talrotia.global.MQS.pushToken = ""; // nor the push token in memory
        com.talrotia.global.MQS.currentPeriod = 0; // nor a connection error counted
        app.server.StreamingManager.release(); // nor a stream, nor its host (Welcome would connect to it)
        app.server.ServerSession.ssipHost = null;
        closeTrading(); // nor a trading connection (an earlier test's login)
    }

    /** The session a trading login leaves for client demo, as LoginFragment stores it (the tests' config says use_ssl=Y). */
    public static void tradingSession() {
        app.server.ServerSession.sessionParams = new java.util.HashMap<>();
        app.server.ServerSession.sessionParams.put("sessionId", "S-" + System.nanoTime());
        app.server.ServerSession.sessionParams.put("loginId", "demo");
        stubs.AccountHandlers.sessions.put(app.server.ServerSession.sessionParams.get("sessionId"), "demo"); // as the login issued it
        app.server.ServerSession.tradeSessionId.set(app.server.ServerSession.sessionParams.get("sessionId"));
        app.server.ServerSession.userId = "test-device";
        com.telvezo.util.Util.setDomain("demo");
        app.server.ServerSession.useSsl = true;
    }

    /** Connects the trading link of that session, its pages registered first as at a login, and waits until it is ready. */
    public static void connectTrading() throws Exception {
        app.trade.TradeConnection.sessionReady.set(false);
        app.trade.TradeConnection.initialResume.set(true);
        app.trade.TradeConnection.connect();
        await(() -> app.trade.TradeConnection.sessionReady.get());
    }

    /** Closes the trading connection and waits for its close callback, which a next connect would otherwise race. */
    public static void closeTrading() throws InterruptedException {
        app.trade.TradeConnection.resetConnection();
        for (int i = 0; i < 100 && app.trade.TradeConnection.isConnected(); i++) {
            Thread.sleep(50);
        }
    }

    /** Waits until MainActivity is started (logged out or in, as asked) and runs it. */
    public static MainActivity follow(boolean loggedOut) throws Exception {
        Intent intent = awaitStarted(MainActivity.class);
        if (intent.getBooleanExtra("loginState", false) == loggedOut) {
            throw new AssertionError("MainActivity started with loginState=" + !loggedOut);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static Intent awaitStarted(Class<?> activity) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                return i;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    public static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(50);
        }
    }

    /** The next alert shown (not a loading dialog). */
    static AlertDialog awaitDialog() throws Exception {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The bottom menu's page ids, in order. */
    static List<Integer> menuIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < MenuFragment.menuRadioGroup.getChildCount(); i++) {
            ids.add(MenuFragment.menuRadioGroup.getChildAt(i).getId());
        }
        return ids;
    }

    /** The texts the screen shows, top to bottom. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
