/*
 * Request of type "resumeSession" carrying session, login and device ids.
 */
package com.telvezo.nstd.msg;

public class ResumeSessionRequest extends MsgBase {
    private String deviceId;
    private String loginId;
    private String sessionId;

    /**
     * Presets all three ids to empty strings rather than null, so a request sent without any
     * setter call still holds a value in each field.
     */
    public ResumeSessionRequest() {
        this.sessionId = "";
        this.loginId = "";
        this.deviceId = "";
        this.setMsgType("resumeSession");
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getLoginId() {
        return this.loginId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
