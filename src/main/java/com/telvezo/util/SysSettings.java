/*
 * Keeps server-provided app settings in a static cache backed by a private SharedPreferences file,
 * and falls back to each constant's built-in default when a setting is missing or empty.
 * fetchSettings posts every known key to the server, and applySettingsJson merges a successful
 * reply and persists it. Whatever the reply, applySettingsJson then refreshes
 * ServerSession.timeoutMinutes. loadCachedSettings restores persisted values through the same
 * merge.
 */
package com.telvezo.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.net.HttpHelper;
import app.server.ServerSession;
import com.talrotia.global.MQS;

import json.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.quote4.AppLogger;

public class SysSettings {

    /**
     * Keyed by enum constant; mergeSettings may swap in the map it is given, so this reference can
     * change.
     */
    private static Map<SysSettingId, String> cache = new HashMap<>();


    public static void clearSettings(){
        if (cache.size() > 0) {
            cache.clear();
        }
        SharedPreferences sharedPreferences = MQS.appContext.getSharedPreferences("SysSettings", Context.MODE_PRIVATE);
        // Only storage and cache are cleared; ServerSession.timeoutMinutes keeps its value until
        // applyTimeout runs again.
        sharedPreferences.edit().clear().apply();
    }


    public static String getSetting(SysSettingId settingId){
        // A missing entry and an empty string both yield the default, e.g. APP_TIMEOUT with
        // nothing cached returns "30".
        if (cache.get(settingId) == null){
            return settingId.getValue();
        }else if (cache.get(settingId) != null && cache.get(settingId).equals("")){
            return settingId.getValue();
        } else {
            return cache.get(settingId);
        }
    }

    public enum SysSettingId{
        ShowCost("P-TS-80", "N"),
        APP_TIMEOUT("P-TS-81", "30"),
        GOOD_TILL_DATE("C-TS-1083","1"),
        HISTORY_RETENTION_PERIOD("P-TS-83","14"),
        HISTORY_SEARCHABLE_PERIOD("P-TS-84","1"),
        Undefined("Undefined", "N");


        /**
         * Reverse lookup from server key to constant. Undefined is removed after the loop, so it
         * is never requested and only serves as the fallback for unknown keys.
         */
        private static final Map<String, SysSettingId> idsByKey = new HashMap<>();
        static {
            for (SysSettingId settingId : EnumSet.allOf(SysSettingId.class)) {
                idsByKey.put(settingId.getKey(), settingId);
            }
            idsByKey.remove("Undefined");
        }

        private String key;
        private String value;

        SysSettingId(String key, String value){
            this.key = key;
            this.value = value;
        }

        public static List<String> getNeedRequestSettingId(){
            return new ArrayList<>(idsByKey.keySet());
        }

        public static SysSettingId getTargetSettingId(String key){
            if (!idsByKey.containsKey(key)){
                return Undefined;
            }
           return idsByKey.get(key);
        }


        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }


    private static void applySettingsJson(String json){
        try {
            JsonObject returnJson = new JsonObject(json);
            Map<SysSettingId, String> newSettings = new HashMap<SysSettingId, String>();
            // Only a returnCode of "0" updates cache and storage. Unknown keys all map to
            // Undefined, so when several arrive the last one iterated wins.
            if (returnJson.getString("returnCode").equals("0")){
                JsonObject settingList = returnJson.getJsonObject("settingList");
                Iterator<String> iterator = settingList.keys();
                while (iterator.hasNext()){
                    String setting = iterator.next();
                    newSettings.put(SysSettingId.getTargetSettingId(setting),settingList.get(setting).toString());
                }
                mergeSettings(newSettings);
                saveSettings();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every outcome, including a parse failure, so timeoutMinutes is reset from
            // the cache or the default.
            applyTimeout();
        }

    }

    public static void mergeSettings(Map<SysSettingId, String> newSettings) {
        if (cache.size() == 0) {
            // Adopts the given map itself rather than a copy, so later merges write into that map.
            cache = newSettings;
        } else {
            for (Map.Entry<SysSettingId, String> newSetting : newSettings.entrySet()) {
                // A null new value is stored as "", which getSetting treats as unset; entries
                // absent from newSettings keep their old values.
                String newValue = newSetting.getValue() == null ? "" : newSetting.getValue();
                String oldValue = cache.get(newSetting.getKey()) == null ? "" : cache.get(newSetting.getKey());
                if (!newValue.equals(oldValue)) {
                    cache.put(newSetting.getKey(), newValue);
                }
            }
        }
    }

    public static void loadCachedSettings(){
        SharedPreferences sharedPreferences = MQS.appContext.getSharedPreferences("SysSettings", Context.MODE_PRIVATE);
        if (sharedPreferences.getAll().size() > 0){
            Map<SysSettingId, String> newSettings = new HashMap<SysSettingId, String>();
            for(Map.Entry<String,?> entry : sharedPreferences.getAll().entrySet() ){
                newSettings.put(SysSettingId.getTargetSettingId(entry.getKey()),(String)entry.getValue());
            }
            mergeSettings(newSettings);
        }
    }


    public static void fetchSettings(){
        // ServerSession.brokerDomain fills the [DOMAIN] host label.
        String url = "https://[DOMAIN].trading.example/i/sysSettings".replace("[DOMAIN]", ServerSession.brokerDomain);

        List<Map<String, String>> settingList = new ArrayList<>();
        Map<String, String> eachSetting = new HashMap<>();
        // With two keys the list prints as [{"P-TS-80"="", "P-TS-81"=""}], and the replaces below
        // turn it into {"P-TS-80":"", "P-TS-81":""}.
        for (String setting : SysSettingId.getNeedRequestSettingId()){
            QuotedPair pair = new QuotedPair(setting,"");
            eachSetting.put(pair.getKey(), pair.getValue());
        }
        settingList.add(eachSetting);
        String param = "action=GET&settingList=" + settingList.toString().replace("=", ":").replace("[","").replace("]","");
        AppLogger.log("SysSettings", "sendSysSettings: " + url + "|" + param);
        // The raw response goes straight to applySettingsJson, which catches parse failures and
        // still refreshes the timeout.
        String response = HttpHelper.postForm(url, param.equals("") ? null : param, false);
        AppLogger.log("SysSettings","receiveSysSettings: " + response);
        applySettingsJson(response);
    }

    // save current setting to SharedPreference
    private static void saveSettings() {

        SharedPreferences sharedPreferences = MQS.appContext.getSharedPreferences("SysSettings", Context.MODE_PRIVATE);
        // Each entry is written under its server key string, including "Undefined" after an
        // unknown key arrives, and each write is applied separately.
        List<SysSettingId> keys = new ArrayList<>(cache.keySet());

        for (int i=0; i<keys.size(); i++) {
            sharedPreferences
                    .edit()
                    .putString(keys.get(i).getKey(), cache.get(keys.get(i)))
                    .apply();
        }
    }

    private static void applyTimeout(){
        // Reads through getSetting, so an empty or cleared value gives the default of 30 minutes;
        // a value that is not a whole number makes parseInt throw NumberFormatException out of
        // this method.
        ServerSession.timeoutMinutes = Integer.parseInt(SysSettings.getSetting(SysSettings.SysSettingId.APP_TIMEOUT));
    }


}
