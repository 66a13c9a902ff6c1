/*
 * WorkManager task that asks Util to send a keep-connect request and reports the outcome. doWork
 * calls requestKeepConnect, which calls Util's sendRequestForKeepConnect(false) by reflection on a
 * fresh Util instance. A normal return maps to success, and any caught failure maps to failure.
 */
package com.telvezo.util;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvezo.ticket.BidAskTicketForQuoteFM;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.quote4.AppLogger;

public class PollingWorker extends Worker {
    private final String tag           = "PollingWorker";

    public PollingWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    private boolean requestKeepConnect() {
        // Stays as the log text when InstantiationException is caught, because that catch leaves
        // errMsg unchanged.
        String errMsg = "InstantiationException ";
        try {
            BidAskTicketForQuoteFM bidAskTicketForQuoteFM;
            bidAskTicketForQuoteFM = Util.bidAskTicket;

            // invoke the keep-connect request through reflection
            Class clazz = Class.forName("com.telvezo.util.Util");
            Object obj = Util.class.newInstance();
            Method method = clazz.getDeclaredMethod("sendRequestForKeepConnect", boolean.class);
            // setAccessible lets the call reach the method even if Util declares it private.
            method.setAccessible(true);
            method.invoke(obj, false);
            return true;

        } catch (ClassNotFoundException err) {
            errMsg = "ClassNotFoundException ";
        } catch (NoSuchMethodException err) {
            errMsg = "NoSuchMethodException sendRequestForKeepConnect";
        } catch (IllegalArgumentException err) {
            errMsg = "IllegalArgumentException ";
        } catch (IllegalAccessException err) {
            errMsg = "IllegalAccessException ";
        } catch (InvocationTargetException err) {
            // Any exception thrown inside sendRequestForKeepConnect arrives here wrapped;
            // unchecked exceptions other than IllegalArgumentException are not caught and escape
            // doWork.
            errMsg = "InvocationTargetException ";
        } catch (InstantiationException err) {
            // do nothing
        }
        AppLogger.log(tag, errMsg);
        return false;
    }

    @Override
    public ListenableWorker.Result doWork() {
        if (requestKeepConnect()) {
            AppLogger.log(tag, "PollingWorker success!");
            return ListenableWorker.Result.success();
        } else {
            AppLogger.log(tag, "PollingWorker failed!");
            return ListenableWorker.Result.failure();
        }
    }
}
