/*
 * Request of type "clientInfo" for a session and client id. Its reply, ClientInfoResponse, sets
 * the same type string in its constructor.
 */
package com.telvezo.nstd.msg;

public class ClientInfoRequest extends MsgBase {
    private String sessionId;
    private String clientId;

    public ClientInfoRequest() {
        setMsgType("clientInfo");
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
