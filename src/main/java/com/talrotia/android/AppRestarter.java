/*
 * Restarts the app by finishing all activities and exiting the process, with a relaunch counter in
 * the PrefAll preferences that caps back-to-back restarts.
 */
package com.talrotia.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.talrotia.global.MQS;
import com.telvezo.register.RegisterActivity;

public class AppRestarter {

    public static void restartApp() {
        // Reopen the register screen through AlarmManager, unless it was already relaunched twice in a row
        Context context = MQS.appContext;
        SharedPreferences prefs = context.getSharedPreferences("PrefAll", Context.MODE_PRIVATE);
        // Counter of back-to-back relaunches: a stored 0 becomes 1 and 1 becomes 2, and both
        // schedule a relaunch, while a stored 2 is reset to 0 and the app only exits.
        int relaunchCount = prefs.getInt("relaunchCount", 0);
        Log.e("AppStatusController", "AppRestartProcessor relaunch count=" + relaunchCount);
        if (relaunchCount > 1) {
            // commit() writes synchronously, so the counter is stored before System.exit below.
            prefs.edit().putInt("relaunchCount", 0).commit();
            MyApplication.getInstance().finishAllActivities();

        } else {
            prefs.edit().putInt("relaunchCount", ++relaunchCount).commit();
            MyApplication.getInstance().finishAllActivities();
            Intent intent = new Intent(context, RegisterActivity.class);
            // Request code is in the range 0 to 1000; with FLAG_CANCEL_CURRENT, a pending intent
            // already using the same code and intent is replaced.
            int requestCode = (int)Math.round(Math.random()*1000);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC alarm 100 ms ahead; RTC does not wake a sleeping device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        }
        // Both branches end here, so this method never returns normally.
        System.exit(0);
    }
}
