/*
 * Enqueues PollingWorker through WorkManager as periodic work every 15 minutes, only on Android
 * 8.0 and later. The work carries a tag so that cancelPolling can remove every request with that
 * tag.
 */
package app.net;

import android.content.Context;
import android.os.Build;

import com.telvezo.util.PollingWorker;

import java.util.concurrent.TimeUnit;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class PollingScheduler {

    private static String workTag = "PollingWorker";
    /**
     * Fifteen minutes is the shortest interval WorkManager allows for periodic work.
     */
    private static long intervalMinutes = 15;

    public static void schedulePolling(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0+
            WorkRequest work = new PeriodicWorkRequest.Builder(PollingWorker.class, intervalMinutes,
                    TimeUnit.MINUTES).addTag(workTag).build();
            WorkManager.getInstance(context).enqueue(work);
        }
    }

    public static void cancelPolling(Context context) {
        // Cancels all work under the tag, including any requests enqueued by earlier calls.
        WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
    }
}
