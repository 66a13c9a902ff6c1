/*
 * Drives a periodic poll with one-shot AlarmManager alarms: startAlarm registers an in-process
 * receiver and fires the first alarm at once, the receiver starts PollingService on each
 * broadcast, and scheduleAlarm books the next alarm fifteen minutes (900000 ms) later. The
 * AlarmManager and PendingIntent sit in static fields set by startAlarm, so scheduleAlarm needs
 * startAlarm to have run first; active records whether cancelAlarm has anything to undo.
 */
package app.net;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telvezo.util.PollingService;

public class AlarmScheduler {
	private static AlarmManager am;
	private static PendingIntent pi;
	public static boolean active = false;
	
	private static PollingReceiver receiver = new PollingReceiver();
	
	@SuppressLint("NewApi")
	public static void cancelAlarm(Context context) {
		if(!active)
			return;
		
		context.unregisterReceiver(receiver);
		
		Intent intent = new Intent("MyPollingReceiver");
		// A PendingIntent rebuilt with the same action and request code matches the scheduled one,
		// which is what cancel needs to find it.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0xf6c6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		active = false;
		alarmManager.cancel(sender);
	    
	}
	
	private static class PollingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent service = new Intent(context,PollingService.class);
			context.startService(service);
		}
	};

    @SuppressLint("NewApi")
	public static void scheduleAlarm() {
    	// From API 23 the while-idle variant is used so the alarm still fires while the device is
    	// idle.
    	if(Build.VERSION.SDK_INT>=23)
    		am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15*60*1000, pi);
    	else
    		am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15*60*1000, pi);
    }
	
	@SuppressLint("NewApi")
	public static void startAlarm(Context context) {
		Intent intent = new Intent("MyPollingReceiver");
		
		IntentFilter filter = new IntentFilter("MyPollingReceiver");
		context.registerReceiver(receiver, filter);
				
		pi = PendingIntent.getBroadcast(context, 0xf6c6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long now = System.currentTimeMillis();
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		active = true;
		if(Build.VERSION.SDK_INT>=23)
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now, pi);
		else
			am.setExact(AlarmManager.RTC_WAKEUP, now, pi);
	}

}
