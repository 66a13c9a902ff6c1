/*
 * Holds one trade fill: account and client, security, side, quantity, a price kept as text, and
 * fill times from two sources as strings with nanosecond values. It also holds a trade reference
 * and cancel, book-in and transfer-parent flags. getZalteFen turns it into a ZalteFenStruct,
 * formatting timestamps through Util.formatCompactTimestamp and using two flags to choose which
 * time to show. compareTo orders trades by tradeRef.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.ZalteFenStruct;
import com.telvezo.util.Util;

public class Trade implements Comparable<Trade> {
    private String accId;
    private String accType;
    private String bookInFlag;
    private String cancel;
    private String ccy;
    private String clientId;
    private int curPage;
    private String exchFillTime;
    private long exchFillTimeNanos;
    /**
     * Package-private with a default of "HKG", so a trade whose exchange is never set still
     * reports that exchange. stockName below likewise starts as "" rather than null.
     */
    String exchangeId = "HKG";
    private String fillPrice;
    private int fillQty;
    private String fillTime;
    private long fillTimeNanos;
    private String orderSide;
    private String origOrderId;
    private String secId;
    String stockName = "";
    private String tradeRef;
    private String transferParentFlag;

    /**
     * String order on tradeRef, so "T10" sorts before "T9". Both refs must be non-null.
     */
    public int compareTo(Trade other) {
        return this.tradeRef.compareTo(other.getTradeRef());
    }

    public String getAccId() {
        return this.accId;
    }

    public String getAccType() {
        return this.accType;
    }

    public String getBookInFlag() {
        return this.bookInFlag;
    }

    public String getCancel() {
        return this.cancel;
    }

    public String getCcy() {
        return this.ccy;
    }

    public String getClientId() {
        return this.clientId;
    }

    public int getCurPage() {
        return this.curPage;
    }

    public String getExchFillTime() {
        return this.exchFillTime;
    }

    public long getExchFillTimeNanos() {
        return this.exchFillTimeNanos;
    }

    public String getExchangeId() {
        return this.exchangeId;
    }

    public String getFillPrice() {
        return this.fillPrice;
    }

    public int getFillQty() {
        return this.fillQty;
    }

    public String getFillTime() {
        return this.fillTime;
    }

    public long getFillTimeNanos() {
        return this.fillTimeNanos;
    }

    public String getOrderSide() {
        return this.orderSide;
    }

    public String getOrigOrderId() {
        return this.origOrderId;
    }

    public String getSecId() {
        return this.secId;
    }

    public String getStockName() {
        return this.stockName;
    }

    /**
     * Builds a new struct at the given record index on each call. The cancel, book-in and
     * transfer-parent flags must all be non-null, because equals is called on each of them.
     */
    public ZalteFenStruct getZalteFen(int recordId) {
        ZalteFenStruct zalteFenStruct = new ZalteFenStruct();
        zalteFenStruct.setRecordIndex(recordId);
        zalteFenStruct.setOrderType(getOrderSide());
        zalteFenStruct.setStockCode(getSecId());
        zalteFenStruct.setExePrice(getFillPrice());
        // The int quantity becomes its decimal text, so 1500 gives "1500".
        zalteFenStruct.setTradeQty(String.valueOf(getFillQty()));
        // Without an exchange fill time the struct's exchange fill time is not set at all. A
        // missing fill time on the next line becomes "N/A" instead.
        if (getExchFillTime() != null) {
            zalteFenStruct.setExchFillTime(Util.formatCompactTimestamp(getExchFillTime()));
        }
        zalteFenStruct.setExeTime(getFillTime() == null ? "N/A" : Util.formatCompactTimestamp(getFillTime()));
        zalteFenStruct.setExeTimeNanos(getFillTimeNanos());
        zalteFenStruct.setExchFillTimeNanos(getExchFillTimeNanos());
        zalteFenStruct.setTradeRef(getTradeRef());
        // the page's account filter compares this with the account ids of the login's account list
        zalteFenStruct.setClientId(getAccId());
        zalteFenStruct.setRefNumber(getOrigOrderId());
        zalteFenStruct.setExchangeId(getExchangeId());
        zalteFenStruct.setStockCcy(getCcy());
        // Only the exact string "Y" gives true; "N", "y" or "" give false.
        zalteFenStruct.setCancel(getCancel().equals("Y"));
        zalteFenStruct.setBookInFlag(getBookInFlag());
        zalteFenStruct.setTransferParentFlag(getTransferParentFlag());
        // The exchange time is shown only when bookInFlag is not "Y" and transferParentFlag is not
        // "N"; otherwise the fill time is shown. For example, book-in "N" with transfer-parent "Y"
        // picks exchFillTime, while book-in "Y" picks fillTime whatever the other flag says. If
        // the chosen time is null, the struct gets "N/A".
        String timeStamp = !getBookInFlag().equals("Y") && !getTransferParentFlag().equals("N") ? getExchFillTime() : getFillTime();
        zalteFenStruct.setShouldShowExeTime(timeStamp == null ? "N/A" : Util.formatCompactTimestamp(timeStamp));
        return zalteFenStruct;
    }

    public String getTradeRef() {
        return this.tradeRef;
    }

    public String getTransferParentFlag() {
        return this.transferParentFlag;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public void setAccType(String accType) {
        this.accType = accType;
    }

    public void setBookInFlag(String bookInFlag) {
        this.bookInFlag = bookInFlag;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public void setCcy(String ccy) {
        this.ccy = ccy;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public void setExchFillTime(String exchFillTime) {
        this.exchFillTime = exchFillTime;
    }

    public void setExchFillTimeNanos(long exchFillTimeNanos) {
        this.exchFillTimeNanos = exchFillTimeNanos;
    }

    public void setExchangeId(String exchangeId) {
        this.exchangeId = exchangeId;
    }

    public void setFillPrice(String fillPrice) {
        this.fillPrice = fillPrice;
    }

    public void setFillQty(int fillQty) {
        this.fillQty = fillQty;
    }

    public void setFillTime(String fillTime) {
        this.fillTime = fillTime;
    }

    public void setFillTimeNanos(long fillTimeNanos) {
        this.fillTimeNanos = fillTimeNanos;
    }

    public void setOrderSide(String orderSide) {
        this.orderSide = orderSide;
    }

    public void setOrigOrderId(String origOrderId) {
        this.origOrderId = origOrderId;
    }

    public void setSecId(String secId) {
        this.secId = secId;
    }

    public void setStockName(String name) {
        this.stockName = name;
    }

    public void setTradeRef(String tradeRef) {
        this.tradeRef = tradeRef;
    }

    public void setTransferParentFlag(String transferParentFlag) {
        this.transferParentFlag = transferParentFlag;
    }
}
