/*
 * Request of type "cancelIPOReq" carrying a session id and a reqId; both are plain fields that
 * stay null until set.
 */
package com.telvezo.nstd.msg;

public class CancelIPORequest extends MsgBase {
    private String sessionId;
    private String reqId;

    public CancelIPORequest() {
        setMsgType("cancelIPOReq");
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }
}
