/*
 * Request of type "tradeBook" holding only a session id, which the constructor presets to an empty
 * string instead of null.
 */
package com.telvezo.nstd.msg;

public class TradeBookRequest extends MsgBase {
    private String sessionId;

    public TradeBookRequest() {
        this.sessionId = "";
        this.setMsgType("tradeBook");
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
