/*
 * Response of type "subscribeIPO", the same string its request uses. It adds request and
 * request-action ids to the inherited return code and message.
 */
package com.telvezo.nstd.msg;

public class SubscribeIPOResponse extends ResponseMsg {
    private String reqActionId;
    private String reqId;

    public SubscribeIPOResponse() {
        this.msgType = "subscribeIPO";
    }

    public String getReqActionId() {
        return this.reqActionId;
    }

    public String getReqId() {
        return this.reqId;
    }

    public void setReqActionId(String reqActionId) {
        this.reqActionId = reqActionId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }
}
