package com.telvezo.nstd.msg;

import java.util.Map;

/**
 * Order book request. fromOrderId maps an exchange to the last order id known; osOrderId maps an exchange to the active order ids joined by ", ".
 */
public class OrderBookRequest extends MsgBase {
    private String sessionId;
    private Map<String, String> fromOrderId;
    private Map<String, String> osOrderId;

    public OrderBookRequest() {
        setMsgType("orderBook");
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Map<String, String> getFromOrderId() {
        return fromOrderId;
    }

    public void setFromOrderId(Map<String, String> fromOrderId) {
        this.fromOrderId = fromOrderId;
    }

    public Map<String, String> getOsOrderId() {
        return osOrderId;
    }

    public void setOsOrderId(Map<String, String> osOrderId) {
        this.osOrderId = osOrderId;
    }
}
