/*
 * Request of type "ipoReqQuery" for a session and client id. IPORequestQueryResponse sets the same
 * type string for its reply.
 */
package com.telvezo.nstd.msg;

public class IPORequestQueryRequest extends MsgBase {
    private String sessionId;
    private String clientId;

    public IPORequestQueryRequest() {
        setMsgType("ipoReqQuery");
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
