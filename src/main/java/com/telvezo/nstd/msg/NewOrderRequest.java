/*
 * Request of type "newOrder" carrying everything for one order: session, account and client ids,
 * account type, side, order type, price, quantity, exchange and security ids, settlement currency,
 * and the warning, good-till date and toCC strings. Every field is a plain getter and setter pair
 * with no checks.
 */
package com.telvezo.nstd.msg;

/**
 * New order ("newOrder"). goodtillDate starts as "", and an empty one is left out of the JSON by NewOrderExclusionStrategy.
 */
public class NewOrderRequest extends MsgBase {
    private String sessionId;
    private String accId;
    private String clientId;
    private String accType;
    private String orderSide;
    private String orderType;
    /**
     * price and qty are primitives that read 0 until set.
     */
    private double price;
    private int qty;
    private String exchangeId;
    private String secId;
    private String considerationWarning;
    /**
     * The only field with a non-null start; the other strings begin as null.
     */
    private String goodtillDate = "";
    private String settleCcy;
    private String toCC;

    public NewOrderRequest() {
        setMsgType("newOrder");
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAccId() {
        return accId;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAccType() {
        return accType;
    }

    public void setAccType(String accType) {
        this.accType = accType;
    }

    public String getOrderSide() {
        return orderSide;
    }

    public void setOrderSide(String orderSide) {
        this.orderSide = orderSide;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(String exchangeId) {
        this.exchangeId = exchangeId;
    }

    public String getSecId() {
        return secId;
    }

    public void setSecId(String secId) {
        this.secId = secId;
    }

    public String getConsiderationWarning() {
        return considerationWarning;
    }

    public void setConsiderationWarning(String considerationWarning) {
        this.considerationWarning = considerationWarning;
    }

    public String getGoodtillDate() {
        return goodtillDate;
    }

    /**
     * NewOrderExclusionStrategy matches this field by class and name only, never by value. Whether
     * a set date is sent therefore depends on whether the caller registers that strategy.
     */
    public void setGoodtillDate(String goodtillDate) {
        this.goodtillDate = goodtillDate;
    }

    public String getSettleCcy() {
        return settleCcy;
    }

    public void setSettleCcy(String settleCcy) {
        this.settleCcy = settleCcy;
    }

    public String getToCC() {
        return toCC;
    }

    public void setToCC(String toCC) {
        this.toCC = toCC;
    }
}
