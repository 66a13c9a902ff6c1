/*
 * Reply to a userSettings request. msgType is fixed to "userSettings", and settings maps each key
 * to its text value, null until set.
 */
package com.telvezo.nstd.msg;

import java.util.Map;

public class UserSettingsResponse extends ResponseMsg {
    private Map<String, String> settings;

    public UserSettingsResponse() {
        setMsgType("userSettings");
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }
}
