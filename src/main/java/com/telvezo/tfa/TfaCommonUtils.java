/*
 * Static helpers for the two-factor login flow, most of them reading or writing the private
 * "PrefsTFA" shared preferences. A stored security key is kept AES-encrypted under a payload built
 * from the user id, the session fields and a number derived from the saved last-login time. For
 * that reason saveLastLoginTime, buildSecurityPayload and updateTfaLoginData must stay in step.
 * Public static flags hold fingerprint readiness, the fingerprint preference and app visibility,
 * which other classes read after the update methods run. The rest are hashing, time-format,
 * view-sizing, keyboard and dialog helpers.
 */
package com.telvezo.tfa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import app.server.ServerSession;
import app.trade.AesCipher;
import app.quote4.AppLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TfaCommonUtils {

    public static boolean secureModeEnabled = true;
    public static boolean fingerprintReady;
    public static boolean fingerprintEnabled;
    public static boolean appForeground = true;
    public static boolean pendingFlag = false;
    /**
     * emailCode and smsCode are the type values getRegMessage compares against; decryptFailedValue
     * is the sentinel decryptUserId returns instead of throwing.
     */
    public static String emailCode = "E", smsCode = "S", decryptFailedValue = "DECRYPT_FAILED";

    public static void savePrefString(Context context, String preKey, String data) {
        context.getSharedPreferences("PrefsTFA", Context.MODE_PRIVATE).edit().putString(preKey, data).apply();
    }

    public static void saveLastLoginTime(Context context) {
        Date date = new Date();
        // The zone suffix makes the string longer than 19 characters, which is how timestampModulo
        // tells it apart from a plain yyyy-MM-dd HH:mm:ss value.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zz", Locale.ENGLISH);
        savePrefString(context, "lastLoginTime", format.format(date));
    }

    public static void putBooleanPref(Context context, String preKey, boolean data) {
        context.getSharedPreferences("PrefsTFA", Context.MODE_PRIVATE).edit().putBoolean(preKey, data).apply();
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] sha256(String data) {

        // getBytes uses the platform default charset; if no SHA-256 provider exists the method
        // returns null.
        byte[] bytes = data.getBytes();

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes, 0, bytes.length);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reduces a login time to the remainder of its epoch milliseconds divided by 1000 plus the
     * hour and minute digits joined without padding.
     */
    private static double timestampModulo(String timestamp) {
        long lastLoginTime = 0;
        long loginTimeModulus = 0;

        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat localLastLoginTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zz", Locale.ENGLISH);

        try {
            // Nineteen is the length of yyyy-MM-dd HH:mm:ss, so a longer string is read with the
            // zoned pattern that saveLastLoginTime writes.
            if (timestamp.length() > 19) { // value carries a time zone suffix
                Date zonedDate = localLastLoginTimeFormat.parse(timestamp);
                Timestamp zonedStamp = new Timestamp(zonedDate.getTime());
                lastLoginTime = zonedStamp.getTime();


                // Hour and minute are taken in the Asia/Shanghai zone whatever the device zone is,
                // so the same instant gives the same modulus on any device.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
                calendar.setTimeInMillis(lastLoginTime);

                // Example: 9:05 gives "95" and a modulus of 1095; 14:30 gives "1430" and 2430.
                String hourMinuteText = "" + calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE);
                loginTimeModulus = Long.parseLong(hourMinuteText) + 1000;

            } else {
                Timestamp loginStamp;
                Date parsedDate = timestampFormat.parse(timestamp);
                loginStamp = new Timestamp(parsedDate.getTime());
                lastLoginTime = loginStamp.getTime();

                // An unzoned value is both parsed and split into hour and minute in the device's
                // default time zone.
                loginTimeModulus = Long.parseLong("" + loginStamp.getHours() + loginStamp.getMinutes()) + 1000;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The long remainder is widened to double, so it appears in the payload with a trailing
        // .0, for example 742.0.
        return lastLoginTime % loginTimeModulus; //time mod last login time(hr,mins)
    }

    /**
     * tokenTime is added as seconds to the parsed yyyyMMddHHmmss value. For example, with
     * seconds 45 and tokenTime 30, the server time is the next minute plus 15 seconds, so the
     * result is 30000 ms.
     * Returns -1 on any number or parse failure.
     */
    public static long timeDifference(long timestamp, String tokenTime) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TRADITIONAL_CHINESE);
            // Both dates come from the same parse, so on success the result is just tokenTime
            // times 1000; timestamp only matters in that an unparsable value yields -1.
            final Date dateServer = new Date(format.parse(String.valueOf(timestamp)).getTime() + Long.parseLong(tokenTime) * 1000L);
            final Date dateLocal = format.parse(String.valueOf(timestamp));
            return dateServer.getTime() - dateLocal.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static void initFingerprintState(Context context) {
        // Below API 23 neither flag is touched, so both keep their earlier values, which start as
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

            SharedPreferences prefs = context.getSharedPreferences("PrefsTFA", Context.MODE_PRIVATE);

            try {
                // Ready needs all three: fingerprint hardware, at least one enrolled finger and a
                // secure lock screen.
                if ((fingerprintManager.isHardwareDetected()) && (fingerprintManager.hasEnrolledFingerprints())) {
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (keyguardManager.isDeviceSecure()) {
                        fingerprintReady = true;
                    } else {
                        fingerprintReady = false;
                    }
                } else {
                    fingerprintReady = false;
                }
            } catch (SecurityException e) {
                AppLogger.log("TFACommonUtils", "Fingerprint init exception : " + e);
                fingerprintReady = false;
            } catch (NullPointerException e) {
                AppLogger.log("TFACommonUtils", "FingerprintManager init exception : " + e);
                fingerprintReady = false;
            }

            // The stored preference is read even when the sensor is not ready, so
            // fingerprintEnabled can be true while fingerprintReady is false.
            fingerprintEnabled = prefs.getBoolean("isOpenFingerprintKey", false);
        }
    }

    public static boolean hasStoredCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PrefsTFA", Context.MODE_PRIVATE);

        String encryptedKey = prefs.getString("AfterEncryptMobileSecurityKey", "");
        String storedUserId = prefs.getString("userID", "");

        // Missing keys default to the empty string, so credentials count as present only when both
        // the encrypted key and the user id were saved.
        if (encryptedKey.equals("") || storedUserId.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    public static void clearTfaData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PrefsTFA", Context.MODE_PRIVATE);

        // Removes the identity, login time, encrypted key and fingerprint switch entries.
        prefs.edit().remove("userID").apply();
        prefs.edit().remove("userName").apply();
        prefs.edit().remove("lastLoginTime").apply();
        prefs.edit().remove("AfterEncryptMobileSecurityKey").apply();
        prefs.edit().remove("isOpenFingerprintKey").apply();

        AppLogger.log("TFACommonUtils", "Clean TFA SP Data");
    }

    public static void checkAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        if (!taskInfo.isEmpty() && !taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
            appForeground = true;
        } else {
            appForeground = false;
        }
    }

    //User ID Encryption and Decryption Utils
    public static String decryptUserId(Context context) {
        try {
            // The AES key string is the session user id and broker domain joined by a pipe, so the
            // stored value must have been encrypted under that same pair.
            return AesCipher.decrypt(ServerSession.userId + "|" + ServerSession.brokerDomain, getPref(context, "userID"));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return decryptFailedValue;
        }
    }

    public static String getRegMessage(Context ctx, String type, String code, String subscribedEmail, String subscribedMobile) {
        String reformatType;
        String params;

        // Any type other than smsCode falls back to the email message and address.
        if (type.equals(smsCode)) {
            reformatType = "sms_";
            params = subscribedMobile;
        } else {
            reformatType = "email_";
            params = subscribedEmail;
        }

        // The resource name is built from parts: for example, type "S" with code "01" looks up
        // tfa_reg_sms_01. A name that is not found gives an empty string.
        final int resId = Util.getResourceId(ctx, "string", "tfa_reg_" + reformatType + code);
        if (resId > 0) {
            // A non-null address is passed as the format argument of the string resource.
            if (params != null) {
                return ctx.getString(resId, params);
            } else {
                return ctx.getString(resId);
            }
        }
        return "";
    }

	//Secure Mode Utils
	public static String buildSecurityPayload(Context context, String rawSecurityData) {
        // Builds rawSecurityData|userId|brokerDomain|modulo, the string updateTfaLoginData uses as
        // the AES key, so any change to the saved lastLoginTime changes the key.
        String payload = "";
        String lastLoginTime = getPref(context, "lastLoginTime");
        // getPref returns null when no login time is saved, and timestampModulo then throws a
        // NullPointerException, which updateTfaLoginData catches.
        double hashHealthCheckTime = timestampModulo(lastLoginTime);

        payload += rawSecurityData + "|" + ServerSession.userId + "|" + ServerSession.brokerDomain + "|" + hashHealthCheckTime;

        return payload;
    }

    //Secure Mode Utils
	public static long currentTimestamp() {
        // Yields a 14-digit number in yyyyMMddHHmmss order, the same pattern timeDifference parses
        // back.
        Date time = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TRADITIONAL_CHINESE);
        return Long.parseLong(format.format(time));
    }

    //Get User Data String
    public static String getPref(Context context, String preKey) {
        SharedPreferences prefs = context.getSharedPreferences("PrefsTFA", Context.MODE_PRIVATE);

        // Returns null, not an empty string, when the key is absent.
        return prefs.getString(preKey, null);
    }

    public static String getDeviceId() {
        String encodeDeviceId;
        try {
            encodeDeviceId = URLEncoder.encode(MQS.deviceId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodeDeviceId = MQS.deviceId;
        } catch (Throwable e) {
            // the android id is still read before the failure is passed on
            Settings.System.getString(MQS.mainActivity.getContentResolver(), Settings.System.ANDROID_ID);
            throw e;
        }
        // An empty encoded id falls back to the ANDROID_ID read through MQS.mainActivity's content
        // resolver.
        return encodeDeviceId.equals("") ? Settings.System.getString(MQS.mainActivity.getContentResolver(), Settings.System.ANDROID_ID) : encodeDeviceId;
    }

    public static String hashToUrlSafe(String data) {

        try {
            // Base64 of the 32-byte digest is 44 characters and may contain +, / and =, which URL
            // encoding escapes.
            return URLEncoder.encode(base64Encode(sha256(data)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String hashToBase64(String data) {
        return base64Encode(sha256(data));
    }

    private static float pxToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static void setViewSize(View view, int width, int height) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only positive sizes are scaled: for example, 100 with a textScale of 1.5 becomes 150.
        // Negative layout constants such as MATCH_PARENT pass through unscaled.
        if (width > 0) {
            width *= MQS.textScale;
        }
        if (height > 0) {
            height *= MQS.textScale;
        }
        // Zero leaves the existing layout dimension unchanged.
        if (width != 0) {
            params.width = width;
        }
        if (height != 0) {
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    public static void removePref(Context context, String preKey) {
        SharedPreferences prefs = context.getSharedPreferences("PrefsTFA", Context.MODE_PRIVATE);
        prefs.edit().remove(preKey).apply();
    }

    public static void setTextSizeScaled(View view, float size) {
        if (view instanceof TextView) {
            // The dp value becomes pixels and then sp, and setTextSize multiplies sp by
            // scaledDensity again, so the text ends up size dp tall regardless of the user's font
            // scale.
            Context appContext = MQS.appContext;
            ((TextView) view).setTextSize(pxToSp(appContext, Util.dpToPx(appContext, size)));
        }
    }

    public static void setDrawableColor(Context context, Drawable drawable, int color) {
        // The drawable must be a GradientDrawable, or the cast throws ClassCastException.
        GradientDrawable gradient = (GradientDrawable) drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and later take a theme argument; null applies no theme.
            gradient.setColor(context.getResources().getColor(color, null));
        } else {
            gradient.setColor(context.getResources().getColor(color));
        }
    }

    public static void showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener confirmListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Not cancelable, so back and outside taps are ignored and only the confirm button closes
        // the dialog.
        builder.setCancelable(false)
                .setPositiveButton(R.string.confirm, confirmListener);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(message);
        alertDialog.show();
    }

    static void hideSoftKeyboard(Context context, final View view, Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                // Without a view, the activity's decor view supplies the window token; with
                // neither, nothing happens.
                if ((view == null) && (activity != null)) {
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                } else if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            AppLogger.log("TFACommonUtils", "HideSoftKeyboard cast exception");
        }
    }

    static void showSoftKeyboard(Context context, View view, Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT is a request the input method may decline; a null view does nothing.
            if (imm.isActive() && (view != null)) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            AppLogger.log("TFACommonUtils", "ShowSoftKeyboard cast exception");
        }

    }

    public static void showDecryptFailedDialog(Context context, DialogInterface.OnClickListener confirmListener) {
        String msg = context.getString(R.string.tfa_login_decrypt_data_failed);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setPositiveButton(R.string.tfa_unreg_touchid_disable_alert_confirm, confirmListener);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(msg);
        alertDialog.show();
    }

    public static void updateForegroundState(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as not foreground.
        if (runningProcesses == null) {
            appForeground = false;
            return;
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.processName.equals(packageName)) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    appForeground = true;
                    return;
                }
            }
        }
        appForeground = false;
    }

    public static void updateTfaLoginData(Context context) {
        try {
            // Uses the same key derivation as decryptUserId, but here failures are logged or
            // printed instead of returning the sentinel.
            String userId = AesCipher.decrypt(ServerSession.userId + "|" + ServerSession.brokerDomain, getPref(context, "userID"));
            String rawSecurityData = buildSecurityPayload(context, userId);
			// The stored key must be decrypted with the payload built from the old login time,
			// before saveLastLoginTime overwrites it.
			String securityKey = AesCipher.decrypt(rawSecurityData, getPref(context, "AfterEncryptMobileSecurityKey"));
			saveLastLoginTime(context);
			// Rebuilding after the new time is saved gives a new modulus, so the key is
			// re-encrypted under the payload the next call will reproduce.
			rawSecurityData = buildSecurityPayload(context, userId);
            savePrefString(context, "AfterEncryptMobileSecurityKey",
					AesCipher.encrypt(rawSecurityData, securityKey));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            AppLogger.log("TFACommonUtils", "Store Data Error");
        }
    }
}
