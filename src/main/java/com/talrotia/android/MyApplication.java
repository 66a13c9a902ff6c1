package com.talrotia.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.talrotia.global.MQS;
import com.telvezo.util.Util;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import e4.d_2;
import l4.e_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every activity passed to addActivity stays listed until the process ends; nothing here removes
 * entries.
 */
public class MyApplication extends Application {

	public static MyApplication instance;
	private List<Activity> activities = new ArrayList<Activity>();

	private void bindAppStatusService() {
		Intent intent = new Intent(MyApplication.this, AppStatusService.class);
		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				((AppStatusService.LocalBinder) service).getService().startMonitoring();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// BIND_AUTO_CREATE starts the service if needed. Monitoring begins only once the
		// connection callback arrives, after onCreate returns.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static void initImageLoader(Context context) {
		File cacheDir = e_2.f(context, Util.cacheDirectory);

		Log.d("cacheDir", cacheDir.getPath().toString());
		e4.e_2 config = new e4.e_2.b_2(context).B(3).C(3).u()
				.w(new b4.c_2()).A(QueueProcessingType.LIFO)
				.v(new z3.b_2(cacheDir)).D().t();
		d_2.f().g(config);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		c0.a_2.l(this);
	}

	/**
	 * Finishes every activity ever added, in the order added.
	 */
	public void finishAllActivities() {
		for (Activity activity : activities) {
			activity.finish();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance returns null until this point.
		instance = this;
		bindAppStatusService();
		
		// Filled before other screens run; Reconnect reads appResources for its dialog strings.
		MQS.appContext = this;
		MQS.appResources = getResources();
		initImageLoader(getApplicationContext());
	}
	
	 @Override
	 public void onTerminate() {
		 super.onTerminate();
	 }
}
