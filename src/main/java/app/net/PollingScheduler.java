package app.net;

import android.content.Context;
import android.os.Build;

import com.telvezo.util.PollingWorker;

import java.util.concurrent.TimeUnit;

import l0.k_2;
import l0.p_2;
import l0.q_2;

public class PollingScheduler {

    private static String workTag = "PollingWorker";
    private static long intervalMinutes = 15;

    public static void schedulePolling(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0+
            q_2 work = new k_2.a_2(PollingWorker.class, intervalMinutes,
                    TimeUnit.MINUTES).a(workTag).b();
            p_2.d(context).c(work);
        }
    }

    public static void cancelPolling(Context context) {
        p_2.d(context).a(workTag);
    }
}
