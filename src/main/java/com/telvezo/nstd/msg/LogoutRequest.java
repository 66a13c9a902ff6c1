/*
 * Request of type "logout" carrying only the session id, which is null until set.
 */
package com.telvezo.nstd.msg;

public class LogoutRequest extends MsgBase {
    private String sessionId;

    public LogoutRequest() {
        setMsgType("logout");
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
