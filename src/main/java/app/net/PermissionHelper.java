/*
 * Chooses a list of required runtime permissions once and checks which of them the app still
 * lacks. initRequiredPermissions must run before hasAllPermissions. hasAllPermissions walks that
 * list, records the ungranted permissions in the shared missingPermissions list and reports
 * whether that list stayed empty. getMissingPermissions then returns the result of the last check
 * as an array. showPermissionDialog asks the user to decide through button handlers supplied by
 * the caller.
 */
package app.net;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.tfa.TfaCommonUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    public static int LOCATION_REQUEST_CODE = 102;
    public static int STORAGE_REQUEST_CODE = 103;
    public static int CAMERA_REQUEST_CODE = 104;
    public static int NOTIFICATION_REQUEST_CODE = 105;
    public static String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static String STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    public static String NOTIFICATION_PERMISSION = Manifest.permission.POST_NOTIFICATIONS;
    /**
     * Null until initRequiredPermissions runs; hasAllPermissions iterates over it, so it needs
     * that call first.
     */
    private static String[] requiredPermissions;

    public static List<String> missingPermissions = new ArrayList<>();

    public static boolean hasAllPermissions(Context c) {
        // Cleared on each call, so the list holds only the result of the latest check.
        missingPermissions.clear();
        for (String requiredPermission : requiredPermissions) {
            if (!isGranted(c, requiredPermission)) {
                missingPermissions.add(requiredPermission);
            }
        }
        return missingPermissions.isEmpty();
    }

    public static void initRequiredPermissions() {
        // Only the first call chooses the list; later changes to pendingFlag are not picked up.
        if (requiredPermissions != null) return;

        //append more permission as needed here
        if (TfaCommonUtils.pendingFlag) {  //only require location and storage permission in this case
            requiredPermissions = new String[]{LOCATION_PERMISSION, STORAGE_PERMISSION};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8, unless pendingFlag is set, nothing is required, so hasAllPermissions
            // returns true.
            requiredPermissions = new String[]{};

        } else {
            requiredPermissions = new String[]{STORAGE_PERMISSION};
        }
    }

    public static String[] getMissingPermissions() {
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    public static boolean isGranted(Context context, String permission) {
        // Below Android 6 permissions are granted at install time, so every permission counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showPermissionDialog(Context context, String message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.permission_title));
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, ok)
                .setNegativeButton(R.string.cancel, cancel);
        AlertDialog alert = builder.create();
        alert.setMessage(message);
        alert.show();

    }
}
