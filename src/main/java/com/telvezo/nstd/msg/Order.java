/*
 * Carries one order's fields as received and turns them into an OrderStruct display row. Setters
 * store values with no checks. All conversion happens in getOrderDetails: price text becomes a
 * number, nulls become "" or "N", and remaining quantity, amount and the good-till flag are
 * derived there. compareTo sorts orders by the text of origOrderId.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.OrderStruct;
import com.telvezo.util.Util;

/**
 * One order as the trading server sends it (order book, order history, tradeUpdate). price is text; quantities are whole shares.
 */
public class Order implements Comparable<Order> {
    private String exchangeId;
    private String origOrderId;
    private String secId;
    /**
     * Starts as "" rather than null, so a row built before setStockName is called shows an empty
     * name.
     */
    private String stockName = "";
    private String orderSide;
    private String orderType;
    private int qty;
    /**
     * Kept as text and parsed only in getOrderDetails, where null or "" counts as 0.
     */
    private String price;
    private int fillQty;
    /**
     * getOrderDetails does not read osQty; it derives the remaining quantity from qty minus
     * fillQty instead.
     */
    private int osQty;
    private String ccy;
    private String status;
    private String requestType;
    private String requestStatus;
    /**
     * The "" default makes gtdFlag come out "N" when no good-till date is ever set.
     */
    private String goodtillDate = "";
    private String settleCcy;
    private String accId;
    private String clientId;
    private String orderTime;
    private int curPage;
    /**
     * A null here becomes "N" in the display row.
     */
    private String systemCancelFlag;

    public String getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(String exchangeId) {
        this.exchangeId = exchangeId;
    }

    public String getOrigOrderId() {
        return origOrderId;
    }

    public void setOrigOrderId(String origOrderId) {
        this.origOrderId = origOrderId;
    }

    public String getSecId() {
        return secId;
    }

    public void setSecId(String secId) {
        this.secId = secId;
    }

    public String getStockName() {
        return stockName;
    }

    public void setStockName(String stockName) {
        this.stockName = stockName;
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

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getFillQty() {
        return fillQty;
    }

    public void setFillQty(int fillQty) {
        this.fillQty = fillQty;
    }

    public int getOsQty() {
        return osQty;
    }

    public void setOsQty(int osQty) {
        this.osQty = osQty;
    }

    public String getCcy() {
        return ccy;
    }

    public void setCcy(String ccy) {
        this.ccy = ccy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(String requestStatus) {
        this.requestStatus = requestStatus;
    }

    public String getGoodtillDate() {
        return goodtillDate;
    }

    public void setGoodtillDate(String goodtillDate) {
        this.goodtillDate = goodtillDate;
    }

    public String getSettleCcy() {
        return settleCcy;
    }

    public void setSettleCcy(String settleCcy) {
        this.settleCcy = settleCcy;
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

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public int getCurPage() {
        return curPage;
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public String getSystemCancelFlag() {
        return systemCancelFlag;
    }

    public void setSystemCancelFlag(String systemCancelFlag) {
        this.systemCancelFlag = systemCancelFlag;
    }

    /**
     * Orders by origOrderId alone, like Trade by tradeRef.
     */
    public int compareTo(Order other) {
        // String comparison, so "100" sorts before "99". A null origOrderId on either side throws
        // NullPointerException.
        return this.origOrderId.compareTo(other.getOrigOrderId());
    }

    /**
     * Builds the display row for this order, with index as the row index. orderType in the row is
     * the side ("B"/"S"); origOrderType and queueType hold the order type. gtdFlag is "Y" when a
     * good-till date is set.
     */
    public OrderStruct getOrderDetails(int index) {
        OrderStruct struct = new OrderStruct();
        struct.setRecordIndex(index);
        struct.setRefNumber(getOrigOrderId());
        struct.setExchangeId(getExchangeId());
        struct.setStockCode(getSecId());
        struct.setStockName(getStockName());
        struct.setOrderType(getOrderSide());
        struct.setOrigOrderType(getOrderType());
        struct.setQueueType(getOrderType());
        // Null or "" gives 0. "12.5" gives 12.5. Any other text that is not a number throws
        // NumberFormatException out of this method.
        double orderPrice = getPrice() == null || getPrice().equals("") ? 0 : Double.parseDouble(getPrice());
        struct.setOrderPrice(orderPrice);
        struct.setOrderQty(getQty());
        struct.setExeQty(getFillQty());
        // Quantity still open: qty 1000 with fillQty 300 gives 700.
        struct.setModifyQty(getQty() - getFillQty());
        // Uses the full ordered quantity, not the open part: price 12.5 times qty 1000 gives
        // 12500.0.
        struct.setAmount(orderPrice * getQty());
        struct.setStatus(getStatus());
        struct.setStockCcy(getCcy());
        // A null time is shown as "" without calling the formatter.
        struct.setOrderDatetime(getOrderTime() == null ? "" : Util.formatCompactTimestamp(getOrderTime()));
        struct.setAccountId(getAccId());
        struct.setClientId(getClientId());
        // A null date is turned into "" first, so both null and "" lead to gtdFlag "N".
        String gtd = getGoodtillDate() == null ? "" : getGoodtillDate();
        struct.setGoodTillDate(gtd);
        struct.setGtdFlag(gtd.equals("") ? "N" : "Y");
        struct.setSettleCcy(getSettleCcy());
        struct.setSystemCancelFlag(getSystemCancelFlag() == null ? "N" : getSystemCancelFlag());
        return struct;
    }
}
