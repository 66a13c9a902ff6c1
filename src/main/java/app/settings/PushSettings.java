package app.settings;

import android.content.Context;

/**
 * Whether the push gateway holds this device's registration, kept in PrefAll beside the FCM token.
 */
public final class PushSettings {

    public static void setServerRegistered(Context context, boolean registered) {
        context.getSharedPreferences("PrefAll", Context.MODE_PRIVATE).edit()
                .putBoolean("onServer", registered).apply();
    }
}
