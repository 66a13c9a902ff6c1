/*
 * Request message for portfolio data, tagged with type "portfolio" through the inherited
 * setMsgType in its constructor. The client, exchange, security and session fields are plain
 * values. Each stays null until its setter runs, and nothing here checks them.
 */
package com.telvezo.nstd.msg;

public class PortfolioRequest extends MsgBase {
    private String clientId;
    private String exchangeId;
    private String secId;
    private String sessionId;

    public PortfolioRequest() {
        this.setMsgType("portfolio");
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getExchangeId() {
        return this.exchangeId;
    }

    public String getSecId() {
        return this.secId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setExchangeId(String exchangeId) {
        this.exchangeId = exchangeId;
    }

    public void setSecId(String secId) {
        this.secId = secId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
