/*
 * Request of type "modSettings" carrying a session id and a map of setting names to values. The
 * setter keeps the caller's map itself, so later changes to it show in the request.
 */
package com.telvezo.nstd.msg;

import java.util.Map;

public class ModSettingsRequest extends MsgBase {
    private String sessionId;
    private Map<String, String> settings;

    public ModSettingsRequest() {
        setMsgType("modSettings");
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }
}
