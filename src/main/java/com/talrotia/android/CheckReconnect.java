/*
 * Reconnect screen. On create it starts, off the main thread, a 500 ms timer task that fetches the
 * trade-date list about once a second and decides the result. ReconnectTask runs when a chart is
 * already loaded and also compares the fetched list with MQS.tradeDays; ConnectTask runs otherwise
 * and only needs a list. Both tasks read and write shared static state in MQS and
 * reconnectAttempts from the timer thread, and they route the retry dialog to the main thread
 * through retryHandler. The Try button starts a whole new round with a new timer.
 */
package com.talrotia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import app.net.HttpHelper;

import app.quote4.ListParser;

import app.server.AppSettings;
import app.server.ServerSession;

/**
 * Waits about 5 seconds for the trade-date list, then finishes with RESULT_OK or offers a retry dialog.
 * Back returns -100; "Try later", and at the start (Welcome's) three fetches without a list, return
 * RESULT_CANCELED.
 */
public class CheckReconnect extends Activity {
    /**
     * The launching intent, handed back as the result data on every finish.
     */
    Intent resultIntent;
    /**
     * Static, so it counts across instances. It is reset on a successful finish and when three
     * fetches without a list fail the screen (giveUp).
     */
    private static int reconnectAttempts;
    /**
     * sameData decides what finishOrRetry does: true finishes with RESULT_OK, false shows the
     * retry dialog. cancelled is set by Back, so a message already queued cannot open the dialog
     * afterwards.
     */
    public boolean sameData = true, cancelled = false;
    /**
     * Replaced by each startReconnect; a round stops through cancel, called from the tasks, from
     * giveUp or from Back.
     */
    Timer timer;
    TimerTask timerTask;
    public AlertDialog dialog;
    Thread connectThread, initThread;
    /**
     * Start of the current round; the tasks measure elapsed milliseconds from it.
     */
    Long startTime;
    /**
     * Created on the main thread along with the activity, so showReconnectDialog runs there even
     * though finishOrRetry posts from the timer thread.
     */
    Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!cancelled)
                showReconnectDialog();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapContext(newBase, AppSettings.getLocale()));
    }

    public void finishOrRetry() {
        if (!sameData) {
            retryHandler.sendEmptyMessage(0);

        } else {

            // Success path: clears the reconnecting state, shows the indicator again and resets
            // the shared counter, so the next round starts from zero.
            MQS.isReconnecting = false;
            MQS.isIndicatorVisible = true;
            reconnectAttempts = 0;
            this.setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /** Called from the Timer thread: the screen fails with RESULT_CANCELED. */
    private void giveUp() {
        timer.cancel();
        reconnectAttempts = 0;
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    public void compareTradeDays() {
        // A size difference marks a change without replacing tradeDays, while equal sizes with a
        // differing entry mark a change and adopt the fetched list. Example: [a] against [b] sets
        // sameData false and tradeDays becomes [b]; [a] against [a, b] only sets sameData false.
        // If either list is null, sameData is left as it is.
        if (MQS.fetchedTradeDays == null || MQS.tradeDays == null)
            return;
        if (MQS.fetchedTradeDays.size() == MQS.tradeDays.size())
            for (int i = 0; i < MQS.tradeDays.size(); i++) {
                if (!MQS.tradeDays.get(i).equals(MQS.fetchedTradeDays.get(i))) {
                    sameData = false;
                    MQS.tradeDays = MQS.fetchedTradeDays;

                }
            }
        else
            sameData = false;
    }

    /**
     * Every call counts as an attempt. Only a parse result with exactly one entry is kept;
     * anything else leaves fetchedTradeDays null.
     */
    public void fetchTradeDays() {

        String uid = "demoAccount";
        String token = ServerSession.fetchUserToken();
        // The uid is fixed, the token comes from the session, and both are sent in the query
        // string.
        String url = ServerSession.tradeDateUrl + "?uid=" + uid
                + "&token=" + token;
        String response = HttpHelper.getLines(url).toString();
        // Counted after the request returns, whatever the response holds.
        reconnectAttempts++;
        Vector<String> codes = null;
        // getLines answers "posterror" when the fetch fails
        if (response != null && !response.equals("") && !response.equals("posterror")) {
            codes = new ListParser().parse(response);
            if (codes != null && codes.size() == 1) {

                if (MQS.fetchedTradeDays == null) {
                    MQS.fetchedTradeDays = new Vector<String>();
                }
                MQS.fetchedTradeDays.clear();
                MQS.fetchedTradeDays.addAll(codes);
                return;
            }
        }
        MQS.fetchedTradeDays = null;

    }

    public void startReconnect() {
        // Both branches leave sameData false, so a round that reaches the time limit without a
        // good fetch shows the retry dialog.
        MQS.isChartEnabled = true;
        sameData = true;
        // Chart already loaded: the existing list is emptied in place so that stale dates are not
        // taken as fresh, and ReconnectTask does the polling.
        if (MQS.isChartLoaded) {
            sameData = false;
            startTime = Long.valueOf(System.currentTimeMillis());

            Vector<String> dateList = MQS.fetchedTradeDays;
            if (dateList != null)
                dateList.clear();
            timer = new Timer();
            // The first tick runs at once, then one runs every 500 ms.
            timer.schedule((timerTask = new ReconnectTask()), 0, 500);
        } else {
            // No chart yet: fetchedTradeDays ends up null, which ConnectTask treats as still
            // waiting.
            MQS.fetchedTradeDays = new Vector<String>();
            MQS.fetchedTradeDays = null;
            sameData = false;
            startTime = Long.valueOf(System.currentTimeMillis());
            timer = new Timer();
            timer.schedule((timerTask = new ConnectTask()), 0, 500);

        }
    }

    public void showReconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Fail to Connect Network")
                .setMessage("Try to connect again?")
                .setCancelable(false)
                .setNegativeButton("Try",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                dialog.hide();
                                // A new thread runs startReconnect, so the click returns at once.
                                // reconnectAttempts is not reset here, so after three failed
                                // fetches a ConnectTask round gives up on its first tick.
                                connectThread = new Thread() {
                                    public void run() {
                                        startReconnect();
                                    }
                                };
                                connectThread.start();
                            }
                        });
        // Try later is offered only when a chart was loaded; it turns chart mode off and ends the
        // screen with RESULT_CANCELED.
        if (MQS.isChartLoaded) {
            builder.setNeutralButton("Try later",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            MQS.isChartEnabled = false;
                            MQS.isHorizontal = false;
                            MQS.isReconnecting = false;
                            MQS.isIndicatorVisible = false;
                            CheckReconnect.this.setResult(RESULT_CANCELED,
                                    resultIntent);
                            finish();
                        }
                    });
        }
        dialog = builder.create();
        dialog.show();

    }

    public void onBackPressed() {
        cancelled = true;
        // Drops any queued dialog request and stops the timer; if no round has created a timer
        // yet, only the message is removed.
        retryHandler.removeMessages(0);
        if (timer != null)
            timer.cancel();
        this.setResult(-100, resultIntent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the saved language through the app context on each configuration change that
        // this activity handles itself.
        AppSettings.applyLanguage(MQS.appContext, Integer.valueOf(AppSettings.language));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reconnect);
        resultIntent = getIntent();
        MQS.currentPeriod = 0;

        // The outer thread only starts another thread that runs startReconnect, so onCreate
        // returns before any network work begins.
        initThread = new Thread() {
            public void run() {
                connectThread = new Thread() {
                    public void run() {
                        startReconnect();
                    }
                };
                connectThread.start();
            }
        };
        initThread.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private class ReconnectTask extends TimerTask {

        @Override
        public void run() {
            // get the trade-date list
            long time = System.currentTimeMillis() - startTime;
            // A null list, left by a failed fetch, becomes empty here so that the checks below can
            // use isEmpty.
            if (MQS.fetchedTradeDays == null)
                MQS.fetchedTradeDays = new Vector<String>();
            // Gives up only while the main activity is Welcome; anywhere else, failed fetches wait
            // out the 4900 ms limit.
            if (reconnectAttempts >= 3 && MQS.fetchedTradeDays.isEmpty() && MQS.mainActivity instanceof Welcome) {
                giveUp();
                return;
            }
            // Ticks whose elapsed time has a remainder over 400 ms fetch, and the others check.
            // Example: ticks near 0, 500 and 1000 give a check at 0 (empty list, so wait), a fetch
            // at 500 and a check at 1000, so up to five fetches run before 4900 ms ends the round.
            if (time > 4900) {
                compareTradeDays();
                finishOrRetry();
                timer.cancel();
            } else if (time % 1000 > 400) {
                fetchTradeDays();
            } else if (MQS.fetchedTradeDays.isEmpty()) {
            } else {
                // sameData starts true here; compareTradeDays clears it on a mismatch.
                sameData = true;
                compareTradeDays();
                finishOrRetry();
                timer.cancel();
            }

        }
    }

    private class ConnectTask extends TimerTask {

        @Override
        public void run() {
            long time = System.currentTimeMillis() - startTime;
            // Here a null list means no good fetch yet, so three failed fetches give up whatever
            // the main activity is.
            if (reconnectAttempts >= 3 && MQS.fetchedTradeDays == null) {
                giveUp();
                return;
            }
            if (time > 4900) {
                // Unless an earlier tick finished the round, sameData is still false from
                // startReconnect here, so this shows the retry dialog.
                finishOrRetry();
                timer.cancel();
            } else if (time % 1000 > 400) {
                fetchTradeDays();
            } else if (MQS.fetchedTradeDays == null) {

            } else {
                // Any kept list counts as success; nothing is compared when no chart was loaded.
                sameData = true;
                finishOrRetry();
                timer.cancel();
            }

        }
    }

}
