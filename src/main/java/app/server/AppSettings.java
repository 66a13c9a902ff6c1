/*
 * Keeps the app's language, display, refresh, push and notification preferences in static string
 * fields and persists them as pipe-joined records in two SharedPreferences stores. loadDefaultData
 * resets the fields to defaults, then loadLanguageSettings overlays the stored "Settings" record
 * and applies its locale, then loadNotificationSettings overlays the five notification flags.
 * Language codes "0", "1" and "2" stand for traditional Chinese, simplified Chinese and English in
 * every method that maps them. The save methods update the fields at once and commit the joined
 * record on a background thread. clearRegistration wipes stored registration and login data and
 * sends the user to RegisterActivity.
 */
package app.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.talrotia.global.MQS;
import com.telvezo.register.RegisterActivity;
import com.telvezo.util.SysSettings;
import com.telvezo.util.Util;

import java.util.Locale;

import app.trade.TradeConnection;
import app.quote4.AppLogger;

public class AppSettings {
    /**
     * The "PrefAll" store (notification settings, the push token) and the "PrefLan" store (the
     * "Settings" line), each opened by the first loader that needs it.
     */
    private static SharedPreferences prefs, lanPrefs;
    /**
     * Language code as a string; getLocale and loadLanguageSettings parse it with
     * Integer.parseInt, so a non-numeric value makes them throw NumberFormatException.
     */
    public static String language = "0";
    public static String displayMode = "0";
    public static String pushMode = "0";
    public static String refreshSetting = "1";
    public static String refreshMode = "1";
    public static String landscapeChartMode = "1";
    public static int pageStyle = 4;
    /**
     * Each notify field holds one of the five fields of the "SettingNotification" record, in the
     * order price, volume, change, news, extra.
     */
    public static String notifyPrice = "0";
    public static String notifyVolume = "0";
    public static String notifyChange = "0";
    public static String notifyNews = "0";
    public static String notifyExtra = "0";
    public static boolean settingsLoaded;
    public static boolean notificationsLoaded;
    public static int[] refreshMinutes = new int[]{0, 5, 10, 15, 30};


    /**
     * Applies the language without logging or registering the push token.
     */
    public static void applyLanguage(Context ctx, int language) {
        // The code is stored before the locale is chosen; any value other than 1 or 2, including
        // 0, falls to the default branch and gives traditional Chinese.
        AppSettings.language = "" + language;
        Configuration config = ctx.getResources().getConfiguration();
        switch (language) {
            case 1: {
                config.setLocale(Locale.SIMPLIFIED_CHINESE);
                break;
            }
            case 2: {
                config.setLocale(Locale.ENGLISH);
                break;
            }
            default: {
                config.setLocale(Locale.TRADITIONAL_CHINESE);
                break;
            }
        }

        // Writes the edited configuration back into ctx's resources so later resource lookups
        // through ctx use the new locale.
        ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Uses the same code-to-locale mapping as applyLanguage, but sets the locale field directly,
     * logs the code, and afterwards re-registers MQS.pushToken through ServerSession.
     */
    public static void changeLanguage(Context ctx, int language) {
        AppSettings.language = "" + language;
        Log.e("changeLan", AppSettings.language);
        Configuration config = ctx.getResources().getConfiguration();
        switch (language) {
            case 0: {
                config.locale = Locale.TRADITIONAL_CHINESE;
                break;
            }
            case 1: {
                config.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            }
            case 2: {
                config.locale = Locale.ENGLISH;
                break;
            }
            default: {
                config.locale = Locale.TRADITIONAL_CHINESE;
                break;
            }
        }

        ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
        ServerSession.registerPushToken(ctx, MQS.pushToken);
    }

    /**
     * Accepts only "tc", "sc" or "en" and compares them with the current code; any other string
     * gives false, and a null lang throws NullPointerException because lang.equals is called on
     * it.
     */
    public static boolean isLanguage(String lang) {
        if (language == null) {
            return false;
        }
        if (lang.equals("tc")) {
            return language.equals("0");
        } else if (lang.equals("sc")) {
            return language.equals("1");
        } else if (lang.equals("en")) {
            return language.equals("2");
        }
        return false;
    }

    /**
     * context must be an Activity, because the registration branch casts it to finish it;
     * SysSettings.clearSettings runs on every call, whether or not either stored record exists.
     */
    public static void clearRegistration(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PrefsETradeEp", Context.MODE_PRIVATE);
        SharedPreferences tfaPrefs = context.getSharedPreferences("PrefsTFA", Context.MODE_PRIVATE);
        // Only with a stored "reg_data" entry: the entry and the saved login keys are removed, the
        // main-activity flag is cleared, RegisterActivity is started, and the trade connection and
        // server URLs are reset.
        if (prefs.contains("reg_data")) {
            prefs.getString("reg_data", "");
            prefs.edit().remove("reg_data").commit();
            context.getSharedPreferences("PrefsETrade", Context.MODE_PRIVATE).edit()
                    .remove("loginId").remove("loginPWD").remove("isCheckBoxChedked").commit();
            ServerSession.mainActivityStarted = false;
            Intent intent = new Intent(context, RegisterActivity.class);
            context.startActivity(intent);
            ((Activity) context).finish();
            TradeConnection.resetConnection();

            Util.resetServerUrls();
        }
        // The two-factor keys are removed only when the encrypted security key exists, each with
        // its own apply.
        if (tfaPrefs.contains("AfterEncryptMobileSecurityKey")) {
            tfaPrefs.edit().remove("userID").apply();
            tfaPrefs.edit().remove("userName").apply();
            tfaPrefs.edit().remove("lastLoginTime").apply();
            tfaPrefs.edit().remove("AfterEncryptMobileSecurityKey").apply();
            tfaPrefs.edit().remove("isOpenFingerprintKey").apply();
        }
        SysSettings.clearSettings();

    }

    public static Locale getLocale() {
        // Example: code "1" gives SIMPLIFIED_CHINESE, while an unknown code such as "7" falls back
        // to TRADITIONAL_CHINESE.
        switch (Integer.parseInt(language)) {
            case 0:
                return Locale.TRADITIONAL_CHINESE;
            case 1:
                return Locale.SIMPLIFIED_CHINESE;
            case 2:
                return Locale.ENGLISH;
            default:
                return Locale.TRADITIONAL_CHINESE;
        }
    }


    /**
     * English maps to "eng", not "en"; every code other than "1" or "2" gives "tc".
     */
    public static String getLanguageCode() {
        if (isLanguage("sc")) {
            return "sc";
        } else if (isLanguage("en")) {
            return "eng";
        } else {
            return "tc";
        }
    }

    private static void loadNotificationSettings(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("PrefAll", Context.MODE_PRIVATE);
        }
        // The flags are reset to "0" first, so a missing or malformed record leaves all
        // notifications off.
        notifyPrice = "0";
        notifyVolume = "0";
        notifyChange = "0";
        notifyNews = "0";
        notifyExtra = "0";

        String notification = prefs.getString("SettingNotification", null);
        // The record must contain a "|" after index 0 and split into exactly five fields;
        // "1|0|1|0|0" sets price and change to "1", while "1|0|0|0|" splits into four fields,
        // because trailing empties are dropped, and is ignored.
        if (notification != null && notification.indexOf("|") > 0) {
            String[] setting = notification.split("\\|");
            if (setting.length == 5) {
                notifyPrice = setting[0];
                notifyVolume = setting[1];
                notifyChange = setting[2];
                notifyNews = setting[3];
                notifyExtra = setting[4];
            }
        }
    }

    /**
     * lanPrefs is opened lazily here and shared with saveLanguageSettings.
     */
    private static void loadLanguageSettings(Context context) {
        if (lanPrefs == null) {
            lanPrefs = context.getSharedPreferences("PrefLan", Context.MODE_PRIVATE);
        }
        String setting = lanPrefs.getString("Settings", null);
        if (setting != null && setting.indexOf("|") > 0) {
            String[] settingArr = setting.split("\\|");
            try {
                // Fields are read in the order saveLanguageSettings writes them; a short record
                // such as "2|1|0" sets language, displayMode and refreshMode, then throws at index
                // 3, which the catch swallows, so the later fields keep their defaults.
                language = settingArr[0];
                displayMode = settingArr[1];
                refreshMode = settingArr[2];
                refreshSetting = settingArr[3];
                pageStyle = Integer.valueOf(settingArr[4]);
                pushMode = settingArr[5];
                landscapeChartMode = settingArr[6];
            } catch (Exception e) {
                Log.d("SettingHandler", "数组越界，setting array length =" + settingArr.length);
            }
        }
        // Runs outside the try, so a non-numeric stored language code throws from here.
        applyLanguage(context, Integer.parseInt(language));
    }

    /**
     * loadPushToken reloads all settings, so pushMode ends as the stored "Settings" value when one
     * exists, or "0" otherwise.
     */
    public static void resetPushSettings(Context context) {
        pushMode = "0";
        loadPushToken(context);
    }

    public static void loadPushToken(Context context) {
        // Settings are reloaded from MQS.appContext, not from the context argument.
        loadDefaultData(MQS.appContext);
        if (prefs == null) {
            prefs = context.getSharedPreferences("PrefAll", Context.MODE_PRIVATE);
        }
        MQS.storedPushToken = prefs.getString("registrationId_fcm", "");
        AppLogger.error("FCM", MQS.storedPushToken + "");
        // Only a non-empty stored token replaces MQS.pushToken; otherwise the token already in
        // memory is kept.
        if (MQS.storedPushToken != null && !MQS.storedPushToken.equals("")) {
            MQS.pushToken = MQS.storedPushToken;
        }
    }


    public static void loadDefaultData(Context context) {
        // The device locale sets the language only when the code is empty: zh_TW or zh_HK gives
        // "0", zh_CN gives "1", and anything else, such as fr_FR, gives "2".
        if (TextUtils.isEmpty(language)){
            if (Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("zh_HK")) {
                language = "0";
            } else if (Locale.getDefault().toString().equals("zh_CN")) {
                language = "1";
            } else {
                language = "2";
            }
        }

        // The remaining fields are reset every time, so a value missing from the stored records
        // reverts to its default.
        displayMode = "0";
        refreshMode = "1";
        refreshSetting = "1";
        pushMode = "0";
        pageStyle = 4;
        landscapeChartMode = "1";

        notifyPrice = "0";
        notifyVolume = "0";
        notifyChange = "0";
        notifyNews = "0";
        notifyExtra = "0";
        // Language settings load before notification settings; each loader overlays the defaults
        // set above.
        loadLanguageSettings(context);
        loadNotificationSettings(context);
    }

    /**
     * Method for save notification settings.
     *
     * @param setNotifyPrice  price
     * @param setNotifyVolume volume
     * @param setNotifyChange up or down
     * @param setNotifyNews   news
     * @param setNotifyExtra  extreme case
     */
    public static void saveNotificationSettings(int setNotifyPrice, int setNotifyVolume, int setNotifyChange, int setNotifyNews, int setNotifyExtra) {
        notifyPrice = String.valueOf(setNotifyPrice);
        notifyVolume = String.valueOf(setNotifyVolume);
        notifyChange = String.valueOf(setNotifyChange);
        notifyNews = String.valueOf(setNotifyNews);
        notifyExtra = String.valueOf(setNotifyExtra);
        // The fields change in memory at once, but the record is written only if prefs was already
        // opened by loadNotificationSettings or loadPushToken.
        if (prefs != null) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The thread reads the static fields when it runs, so it writes whatever
                    // values they hold at that moment.
                    prefs.edit().putString("SettingNotification", new StringBuilder()
                            .append(notifyPrice).append("|")
                            .append(notifyVolume).append("|")
                            .append(notifyChange).append("|")
                            .append(notifyNews).append("|")
                            .append(notifyExtra).toString()).commit();
                }
            }.start();
        }
    }


    /**
     * Method for save language settings
     *
     * @param setLanguage      language
     * @param setDisplayMode   display mode
     * @param setRefreshMode   refresh mode
     * @param setRefreshTime   refresh time
     * @param setPageStyle     page style
     * @param isPushCheck      is push message
     * @param setLandscapeChartMode landscape chart mode
     */
    public static void saveLanguageSettings(int setLanguage, int setDisplayMode, int setRefreshMode, int setRefreshTime, int setPageStyle, int isPushCheck, int setLandscapeChartMode) {
        if (lanPrefs == null) {
            lanPrefs = MQS.appContext.getSharedPreferences("PrefLan", Context.MODE_PRIVATE);
        }

        language = String.valueOf(setLanguage);
        displayMode = String.valueOf(setDisplayMode);
        landscapeChartMode = String.valueOf(setLandscapeChartMode);
        // refreshSetting, refreshMode, pushMode and pageStyle change only when logged in;
        // refreshSetting also needs MQS.isShSymbol, and refreshMode and pushMode need a streaming
        // user; otherwise those arguments are ignored and the current values are saved.
        if (MQS.loginState) {
            if (MQS.isShSymbol) {
                refreshSetting = String.valueOf(setRefreshTime);
            }
            if (MQS.isStreamingUser()) {
                refreshMode = String.valueOf(setRefreshMode);
                pushMode = String.valueOf(isPushCheck);
            }
            pageStyle = setPageStyle;
        }
        if (lanPrefs != null) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Seven fields in the order loadLanguageSettings reads them, committed off the
                    // calling thread.
                    lanPrefs.edit().putString("Settings", new StringBuilder().append(language).append("|").append(displayMode).append("|").append(refreshMode).append("|")
                            .append(refreshSetting).append("|").append(pageStyle).append("|").append(pushMode).append("|").append(landscapeChartMode).toString()).commit();
                }
            }.start();
        }
    }


}
