/*
 * Request of type "userSettings" carrying a session id, an action string and a map of setting
 * names to values.
 */
package com.telvezo.nstd.msg;

import java.util.Map;

public class UserSettingsRequest extends MsgBase {
    private String action;
    private String sessionId;
    private Map<String, String> settings;

    public UserSettingsRequest() {
        this.setMsgType("userSettings");
    }

    public String getAction() {
        return this.action;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public Map<String, String> getSettings() {
        return this.settings;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show up in this request.
     */
    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }
}
