/*
 * Carries one order alert: the account, stock, side, price, quantity, status change and reject
 * reason, plus an optional Trade. Every value except the trade is kept as a String, so price and
 * quantity are neither parsed nor range-checked here. All fields are package-private and default
 * to null.
 */
package com.telvezo.nstd.msg;

public class Alert {
	String accountId;
	/**
	 * Kept as raw text rather than as an AlertType. AlertType.getType can turn such a code into a
	 * constant, and it yields null for a code it does not know.
	 */
	String alertType;
	String ccy;
	String newStatus;
	String origOrderId;
	String price;
	String qty;
	String rejectReason;
	String side;
	String stockCode;
	Trade trade;

	/**
	 * Free-form text; no format is enforced.
	 */
	String time;

	public String getAccountId() {
		return accountId;
	}

	public String getAlertType() {
		return alertType;
	}

	public String getCcy() {
		return ccy;
	}

	public String getNewStatus() {
		return newStatus;
	}

	public String getOrigOrderId() {
		return origOrderId;
	}

	public String getPrice() {
		return price;
	}

	public String getQty() {
		return qty;
	}

	public String getRejectReason() {
		return rejectReason;
	}

	public String getSide() {
		return side;
	}

	public String getStockCode() {
		return stockCode;
	}

	public String getTime() {
		return time;
	}

	public Trade getTrade() {
		return trade;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}

	public void setCcy(String ccy) {
		this.ccy = ccy;
	}

	public void setNewStatus(String newStatus) {
		this.newStatus = newStatus;
	}

	public void setOrigOrderId(String origOrderId) {
		this.origOrderId = origOrderId;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTrade(Trade trade) {
		this.trade = trade;
	}

}
