/*
 * Watches, from a background thread that polls every five seconds, whether this app's process is
 * in the foreground, and reacts when the user comes back after time away. Callers bind to get the
 * service object through LocalBinder and must then call startMonitoring, because creating the
 * service starts nothing. The thread stamps when the app left the foreground. On return, it
 * compares the time away with the session timeout and with a fixed 25-minute limit. It passes work
 * to the handler by message code: 0 asks the user to log out, 1 sends a keep-connect request and 2
 * starts a trade reconnect.
 */
package com.talrotia.android;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Keep;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.util.Util;

import app.info.LogoutDialogs;

import java.lang.reflect.Method;
import java.util.List;

import app.quote4.AppLogger;

import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.server.ServerSession;
import app.net.AlertDialogHelper;

public class AppStatusService extends Service {
    /**
     * stopRequested is written by onDestroy and read by the polling thread, hence volatile;
     * inBackground records that the previous poll saw the app away, so backgroundSince is stamped
     * only once per absence.
     */
    private volatile boolean stopRequested = false, inBackground;
    private long backgroundSince; // now + len of standby exceeded will logout
    private ActivityManager activityManager;
    private String packageName;
    /**
     * Built without a Looper argument, so it uses the Looper of the thread that creates the
     * service; messages sent from the polling thread are handled there, which is what lets the
     * branches below show dialogs.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Code 0: the message for return code -3 and the tag -3 go with the dialog; on
                // confirm the helper calls onAlertConfirm on this handler by name, passing that
                // tag.
                final String errorMsg = ReturnCodeMessages.getNoTradeMessage("-3", MQS.appResources, null);
                AlertDialogHelper.showMessageWithCallback(MQS.mainActivity,
                        MQS.appResources.getString(R.string.session_expired_reminder),
                        MQS.appResources.getString(R.string.confirm), "-3", errorMsg, this, "onAlertConfirm");
            } else if (msg.what == 1) {
                try {
                    BidAskTicketForQuoteFM ticket = Util.bidAskTicket;
                    Class<?> c = Util.class;
                    // Code 1: a fresh Util instance is made by reflection, and its declared method
                    // sendRequestForKeepConnect(boolean) is made accessible and called with true;
                    // any failure, such as the method being absent, is only logged.
                    Object newInstance = c.newInstance();
                    Class[] paramtype = new Class[1];
                    paramtype[0] = Boolean.TYPE;
                    Method m = c.getDeclaredMethod("sendRequestForKeepConnect", paramtype);
                    m.setAccessible(true);
                    m.invoke(newInstance, true);
                } catch (Exception e) {
                    AppLogger.error("PollingService", "AppStatusService reflection error : " + e.toString());
                }

            } else if (msg.what == 2) {

                // Code 2: when tfaRegistrationOpen is set, initialResume is raised before connect
                // is called; the reconnecting spinner is shown after connect is called.
                if (ServerSession.tfaRegistrationOpen)
                    TradeConnection.initialResume.set(true);

                TradeConnection.connect();
                LogoutDialogs.showLoading(R.string.connection_reconnecting);
            }
        }

        // Kept through code shrinking because the dialog helper reaches it only through its name
        // string; only the tag -3 ends the session and resets the trade connection.
        @Keep
        public void onAlertConfirm(String tag) {
            if (tag.equals("-3")) {
                LogoutDialogs.finishLogout();
                TradeConnection.resetConnection();
            }
        }
    };

    /**
     * A client in the same process gets this service object itself and can then call
     * startMonitoring on it.
     */
    public class LocalBinder extends Binder {

        public AppStatusService getService() {
            return AppStatusService.this;
        }
    }

    /**
     * Caches the ActivityManager and package name that isAppInForeground needs, then starts the
     * polling thread; the loop ends when stopRequested is set, when a timeout logout is sent, or
     * when the sleep or a check throws.
     */
    public void startMonitoring() {
        activityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        packageName = this.getPackageName();
        new Thread() {
            public void run() {
                try {
                    while (!stopRequested) {
                        if (isAppInForeground()) {
                            // not log-off yet
                            if (inBackground) {
                                inBackground = false;
                                // timeoutMinutes is scaled by 60 000 ms, so 15 gives 900 000 ms
                                // (15 minutes).
                                boolean criticalCommunicationOverTime = System.currentTimeMillis() - backgroundSince > ServerSession.timeoutMinutes * 60 * 1000;
                                // Example: an absence of 1 800 000 ms (30 min) with timeoutMinutes
                                // 15 exceeds 900 000, so code 0 is sent; with timeoutMinutes 60
                                // that check fails, and because 1 800 000 is over 1 500 000, code
                                // 1 is sent for product 1 or 3.
                                boolean periodComminicationOverTime = System.currentTimeMillis() - backgroundSince > 25 * 60 * 1000;

                                if (MQS.loginState && criticalCommunicationOverTime) {
                                    // log-off
                                    handler.sendEmptyMessage(0);
                                    // Leaves run, so once a timeout logout is sent this service
                                    // watches no further transitions.
                                    return;
                                } else if (MQS.loginState && periodComminicationOverTime &&
                                        (ServerSession.productId.equals("1") || ServerSession.productId.equals("3"))) {
                                    // reset client connection
                                    handler.sendEmptyMessage(1);
                                }

                                // Checked only when the app returns to the foreground, after the
                                // timeout checks; the flag is cleared before sending, so one lost
                                // connection yields one reconnect message.
                                if (MQS.loginState && TradeConnection.connectionLost.get()) {
                                    TradeConnection.connectionLost.set(false);
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        } else {
                            if (!inBackground) {
                                // Only the first background poll stamps the time, so the measured
                                // absence starts at the poll that first saw the app away, up to 5
                                // s after it left.
                                backgroundSince = System.currentTimeMillis();
                                inBackground = true;
                                TradeConnection.reconnecting.set(false);
                            }
                        }

                        // With a five-second poll, a stop request from onDestroy is noticed within
                        // one sleep.
                        Thread.sleep(5000);
                    }

                } catch (Exception e) {
                    // An interrupt or any runtime error ends the polling thread after the trace is
                    // printed.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public boolean isAppInForeground() {
        // A null process list counts as not foreground, and a process whose importance is anything
        // other than IMPORTANCE_FOREGROUND (for example, only visible) counts as background too.
        List<RunningAppProcessInfo> appProcessInfoList = activityManager
                .getRunningAppProcesses();

        if (appProcessInfoList == null) {
            return false;
        }

        for (RunningAppProcessInfo appProcess : appProcessInfoList) {
            // only the first entry of this package is checked
            if (appProcess.processName.equals(packageName)) {
                return appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }

        return false;

    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    /**
     * Created along with the service, so onBind has a binder to return from the first bind.
     */
    private LocalBinder binder = new LocalBinder();

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The polling thread reads this flag on its next loop check.
        stopRequested = true;
    }

    @Override
    public boolean onUnbind(Intent arg0) {
        return super.onUnbind(arg0);
    }

}
