/*
 * Request of type "subscribeIPO" naming an IPO id, the account and client, an application quantity
 * and a margin rate, plus session, request-type and version strings. It only holds values: nothing
 * is checked or derived here.
 */
package com.telvezo.nstd.msg;

public class SubscribeIPORequest extends MsgBase {
    private String accId;
    private String accType;
    /**
     * An unset appQty stays 0, as does marginRate at 0.0, because primitive fields have no null.
     */
    private int appQty;
    private String clientId;
    private String ipoId;
    private double marginRate;
    private String reqType;
    private String sessionId;
    private String version;

    /**
     * Sets only the message type. Every other field stays null or zero until its setter runs.
     */
    public SubscribeIPORequest() {
        setMsgType("subscribeIPO");
    }

    public String getAccId() {
        return this.accId;
    }

    public String getAccType() {
        return this.accType;
    }

    public int getAppQty() {
        return this.appQty;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getIpoId() {
        return this.ipoId;
    }

    public double getMarginRate() {
        return this.marginRate;
    }

    public String getReqType() {
        return this.reqType;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getVersion() {
        return this.version;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public void setAccType(String accType) {
        this.accType = accType;
    }

    public void setAppQty(int appQty) {
        this.appQty = appQty;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setIpoId(String ipoId) {
        this.ipoId = ipoId;
    }

    public void setMarginRate(double marginRate) {
        this.marginRate = marginRate;
    }

    public void setReqType(String reqType) {
        this.reqType = reqType;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
