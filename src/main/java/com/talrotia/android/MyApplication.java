/*
 * Sets up process-wide state when the app starts and offers a place to close every tracked screen
 * at once. attachBaseContext installs MultiDex before onCreate runs. onCreate then stores the
 * instance for static lookup and binds AppStatusService, which starts monitoring once connected.
 * It also fills the MQS context and resource fields and configures the global ImageLoader.
 * Activities passed to addActivity are kept in a list so that finishAllActivities can finish them
 * together.
 */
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

import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	/**
	 * Stays null until onCreate runs, so getInstance returns null if it is called earlier.
	 */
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
		// BIND_AUTO_CREATE creates the service if it is not running; startMonitoring runs later in
		// onServiceConnected, not during this call.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static void initImageLoader(Context context) {
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, Util.cacheDirectory);

		Log.d("cacheDir", cacheDir.getPath().toString());
		// Three worker threads; LIFO loads the most recently requested image first; only one
		// decoded size per image is kept in memory; the disk cache has no size limit and names
		// files by the MD5 of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3).threadPriority(3).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCache(new UnlimitedDiskCache(cacheDir)).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must follow super.attachBaseContext and come before any class from a secondary dex file
		// is loaded, which is why it is not in onCreate.
		MultiDex.install(this);
	}

	public void finishAllActivities() {
		for (Activity activity : activities) {
			activity.finish();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		bindAppStatusService();
		
		MQS.appContext = this;
		MQS.context = this;
		MQS.appResources = getResources();
		MQS.resources = MQS.appResources;
		initImageLoader(getApplicationContext());
	}
	
	 @Override
	 public void onTerminate() {
		 super.onTerminate();
	 }
}
