package com.talrotia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

/**
 * Robolectric runs this in place of the manifest's MyApplication (its "Test" + name rule) and does two
 * things a device does that Robolectric leaves out: it creates the manifest's startup provider (WorkManager's
 * initializer) before the application's onCreate, and, as bindService with BIND_AUTO_CREATE does, creates
 * AppStatusService and hands its binder to the connection (Robolectric hands over only a binder set for the
 * intent before the bind).
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
        AppStatusService service = Robolectric.buildService(AppStatusService.class).get();
        service.onCreate(); // not the controller's create(): it idles the main looper
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, AppStatusService.class),
                new ComponentName(this, AppStatusService.class), service.onBind(null));
        super.onCreate();
    }
}
