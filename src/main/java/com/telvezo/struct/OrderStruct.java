/*
 * Mutable record for one order in a list, with account, order and stock fields, and a natural
 * ordering that puts orders newest first by their datetime string. compareTo compares
 * orderDatetime as plain strings and negates the result, so the order is chronological only when
 * all values share a fixed-width format that sorts lexically. getOrigOrderType falls back to
 * queueType when origOrderType has been set to null. All other accessors store and return values
 * unchanged.
 */
package com.telvezo.struct;

public class OrderStruct implements Comparable<OrderStruct> {
	
	private String accountId = "";
	private double amount = 0.0;
	private double avgExePrice = 0.0;
	/**
	 * exchangeId, clientId, gtdFlag, rejectReason, settleCcy and systemCancelFlag have no
	 * initializer and read as null until set, unlike the other string fields, which start as "".
	 */
	private String exchangeId;
	private int exeQty = 0;
	private int modifyQty = 0;
	private int orderQty = 0;
	private int recordIndex = 0;
	private String clientId;
	private String goodTillDate="";
	private String gtdFlag;
	private String orderDatetime = "";
	private double orderPrice = 0.0;
	private String orderType = "";
	/**
	 * Starts as "" rather than null, so the fallback in getOrigOrderType applies only after
	 * setOrigOrderType(null); an empty value is returned as it is.
	 */
	private String origOrderType = "";
	private String queueType = "";
	private String refNumber = "";
	private String rejectReason;
	private String settleCcy;
	private String status = "";
	private String stockCcy = "";
	private String stockCode = "";
	private String stockName = "";
	private String systemCancelFlag;

	@Override
	public int compareTo(OrderStruct another) {
		int compare;
		// Negating String.compareTo reverses the order: "B".compareTo("A") is 1, times -1 gives
		// -1, so "B" sorts before "A". Equal datetimes give 0, which a stable sort such as
		// Collections.sort leaves in input order. A null orderDatetime on either side throws
		// NullPointerException; both start as "", so that can happen only after
		// setOrderDatetime(null).
		compare = orderDatetime.compareTo(another.getOrderDatetime()) * -1;

		return compare;
	}

	public String getAccountId() {
		return accountId;
	}

	public double getAmount() {
		return amount;
	}

	public double getAvgExePrice() {
		return avgExePrice;
	}

	public String getClientId() {
		return clientId;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public int getExeQty() {
		return exeQty;
	}

	public String getGoodTillDate() {
		return goodTillDate;
	}

	public String getGtdFlag() {
		return gtdFlag;
	}

	public int getModifyQty() {
		return modifyQty;
	}

	public String getOrderDatetime() {
		return orderDatetime;
	}

	public double getOrderPrice() {
		return orderPrice;
	}

	public int getOrderQty() {
		return orderQty;
	}

	public String getOrderType() {
		return orderType;
	}

	public String getOrigOrderType() {
		// Only null triggers the fallback, and the queueType returned may itself be "".
		if (origOrderType == null) {
			return getQueueType();
		}
		return origOrderType;
	}

	public String getQueueType() {
		return queueType;
	}

	public int getRecordIndex() {
		return recordIndex;
	}

	public String getRefNumber() {
		return refNumber;
	}

	public String getRejectReason() {
		return rejectReason;
	}

	public String getSettleCcy() {
		return settleCcy;
	}

	public String getStatus() {
		return status;
	}

	public String getStockCcy() {
		return stockCcy;
	}

	public String getStockCode() {
		return stockCode;
	}

	public String getStockName() {
		return stockName;
	}

	public String getSystemCancelFlag() {
		return systemCancelFlag;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setAvgExePrice(double avgExePrice) {
		this.avgExePrice = avgExePrice;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public void setExeQty(int exeQty) {
		this.exeQty = exeQty;
	}

	public void setGoodTillDate(String goodTillDate) {
		this.goodTillDate = goodTillDate;
	}

	public void setGtdFlag(String gtdFlag) {
		this.gtdFlag = gtdFlag;
	}

	public void setModifyQty(int modifyQty) {
		this.modifyQty = modifyQty;
	}

	public void setOrderDatetime(String orderDatetime) {
		this.orderDatetime = orderDatetime;
	}

	public void setOrderPrice(double orderPrice) {
		this.orderPrice = orderPrice;
	}

	public void setOrderQty(int orderQty) {
		this.orderQty = orderQty;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public void setOrigOrderType(String origOrderType) {
		this.origOrderType = origOrderType;
	}

	public void setQueueType(String queueType) {
		this.queueType = queueType;
	}

	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}

	public void setRefNumber(String refNumber) {
		this.refNumber = refNumber;
	}

	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}

	public void setSettleCcy(String settleCcy) {
		this.settleCcy = settleCcy;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStockCcy(String stockCcy) {
		this.stockCcy = stockCcy;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public void setSystemCancelFlag(String systemCancelFlag) {
		this.systemCancelFlag = systemCancelFlag;
	}
}
