package com.telvezo.util;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import app.net.AlarmScheduler;
import com.telvezo.ticket.BidAskTicketForQuoteFM;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.quote4.AppLogger;

/**
 * Runs one keep-connect request per intent on the worker thread, then schedules the next alarm.
 */
@SuppressLint("NewApi")
public class PollingService extends IntentService {

    // Must create a default constructor
    public PollingService() {
        // Used to name the worker thread, important only for debugging.
        super("PollingService");
    }

    private final String tag               = "PollingService";
    private final String notificationSuffix= ".PollingNotification";
    private final String channelId         = "PollingChannel";
 
    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLogger.log(tag, "PollingService onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLogger.log(tag, "PollingService running");

        // Left as is when InstantiationException is caught, since that branch does not set it.
        String errMsg = "InstantiationException ";
        try {
            BidAskTicketForQuoteFM bidAskTicketForQuoteFM;
            bidAskTicketForQuoteFM = Util.bidAskTicket;

            // invoke the keep-connect request through reflection
            Class clazz = Class.forName("com.telvezo.util.Util");
            // Util is created through its no-arg constructor; setAccessible lets a non-public
            // sendRequestForKeepConnect be invoked.
            Object obj = Util.class.newInstance();
            Method method = clazz.getDeclaredMethod("sendRequestForKeepConnect", boolean.class);
            method.setAccessible(true);
            method.invoke(obj, false);

            // Reached only when the request returned normally; a request that throws schedules the
            // next alarm in its catch, and the other caught exceptions schedule none.
            AlarmScheduler.scheduleAlarm();
            return;

        } catch (ClassNotFoundException err) {
            errMsg = "ClassNotFoundException ";
        } catch (NoSuchMethodException err) {
            errMsg = "NoSuchMethodException sendRequestForKeepConnect";
        } catch (IllegalArgumentException err) {
            errMsg = "IllegalArgumentException ";
        } catch (IllegalAccessException err) {
            errMsg = "IllegalAccessException ";
        } catch (InvocationTargetException err) {
            errMsg = "InvocationTargetException ";
            AlarmScheduler.scheduleAlarm();
        } catch (InstantiationException err) {
            // do nothing
        }
        AppLogger.log(tag, errMsg);

    }
}
