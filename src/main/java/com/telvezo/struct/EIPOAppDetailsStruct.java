/*
 * Serializable holder of one application's details. The numeric fields are doubles and the text
 * fields are strings. Nothing is derived: every value, totalAmountPayment included, is whatever
 * the last setter stored. No field has an initializer, so strings read as null and numbers as 0.0
 * until set.
 */
package com.telvezo.struct;

import java.io.Serializable;

public class EIPOAppDetailsStruct implements Serializable {

	/**
	 * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The quantities are doubles, so fractional values are accepted and no rounding happens here.
	 */
	private double allottedQty;
	/**
	 * Kept as a raw string; this class does no parsing of it into a boolean.
	 */
	private String allowCancel;
	private double appAmt;
	private double appQty;
	private String clientIntDay;
	private String currency;
	private double depositAmt;
	private String exchangeId;
	private double handlingFee;
	private String handlingFeeCcy;
	/**
	 * intAmt, intRate and loanAmt are stored independently; no getter derives one from the others.
	 */
	private double intAmt;
	private double intRate;
	private double loanAmt;
	private double marginRate;
	private double refundAmt;
	/**
	 * remark and its Cn, En and Tw variants are separate fields. A getter for one variant never
	 * falls back to another, so an unset variant returns null.
	 */
	private String remark;
	private String remarkCn;
	private String remarkEn;
	private String remarkTw;
	private String reqType;
	private String secId;
	private String status;
	private String stockCode;
	/**
	 * Same scheme as the remarks: each name variant must be set on its own.
	 */
	private String stockNameCn;
	private String stockNameEn;
	private String stockNameTw;
	/**
	 * Not computed from appAmt, handlingFee or intAmt.
	 */
	private double totalAmountPayment;

	public double getAllottedQty() {
		return allottedQty;
	}

	public String getAllowCancel() {
		return allowCancel;
	}

	public double getAppAmt() {
		return appAmt;
	}

	public double getAppQty() {
		return appQty;
	}

	public String getClientIntDay() {
		return clientIntDay;
	}

	public String getCurrency() {
		return currency;
	}

	public double getDepositAmt() {
		return depositAmt;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public double getHandlingFee() {
		return handlingFee;
	}

	public String getHandlingFeeCcy() {
		return handlingFeeCcy;
	}

	public double getIntAmt() {
		return intAmt;
	}

	public double getIntRate() {
		return intRate;
	}

	public double getLoanAmt() {
		return loanAmt;
	}

	public double getMarginRate() {
		return marginRate;
	}

	public double getRefundAmt() {
		return refundAmt;
	}

	public String getRemark() {
		return remark;
	}

	public String getRemarkCn() {
		return remarkCn;
	}

	public String getRemarkEn() {
		return remarkEn;
	}

	public String getRemarkTw() {
		return remarkTw;
	}

	public String getReqType() {
		return reqType;
	}

	public String getSecId() {
		return secId;
	}

	public String getStatus() {
		return status;
	}

	public String getStockCode() {
		return stockCode;
	}

	public String getStockNameCn() {
		return stockNameCn;
	}

	public String getStockNameEn() {
		return stockNameEn;
	}

	public String getStockNameTw() {
		return stockNameTw;
	}

	public double getTotalAmountPayment() {
		return totalAmountPayment;
	}

	public void setAllottedQty(double allottedQty) {
		this.allottedQty = allottedQty;
	}

	public void setAllowCancel(String allowCancel) {
		this.allowCancel = allowCancel;
	}

	public void setAppAmt(double appAmt) {
		this.appAmt = appAmt;
	}

	public void setAppQty(double appQty) {
		this.appQty = appQty;
	}

	public void setClientIntDay(String clientIntDay) {
		this.clientIntDay = clientIntDay;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setDepositAmt(double depositAmt) {
		this.depositAmt = depositAmt;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public void setHandlingFee(double handlingFee) {
		this.handlingFee = handlingFee;
	}

	/**
	 * Stored apart from currency, so the fee may carry its own currency code.
	 */
	public void setHandlingFeeCcy(String handlingFeeCcy) {
		this.handlingFeeCcy = handlingFeeCcy;
	}

	public void setIntAmt(double intAmt) {
		this.intAmt = intAmt;
	}

	public void setIntRate(double intRate) {
		this.intRate = intRate;
	}

	public void setLoanAmt(double loanAmt) {
		this.loanAmt = loanAmt;
	}

	public void setMarginRate(double marginRate) {
		this.marginRate = marginRate;
	}

	public void setRefundAmt(double refundAmt) {
		this.refundAmt = refundAmt;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setRemarkCn(String remarkCn) {
		this.remarkCn = remarkCn;
	}

	public void setRemarkEn(String remarkEn) {
		this.remarkEn = remarkEn;
	}

	public void setRemarkTw(String remarkTw) {
		this.remarkTw = remarkTw;
	}

	public void setReqType(String reqType) {
		this.reqType = reqType;
	}

	public void setSecId(String secId) {
		this.secId = secId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public void setStockNameCn(String stockNameCn) {
		this.stockNameCn = stockNameCn;
	}

	public void setStockNameEn(String stockNameEn) {
		this.stockNameEn = stockNameEn;
	}

	public void setStockNameTw(String stockNameTw) {
		this.stockNameTw = stockNameTw;
	}

	public void setTotalAmountPayment(double totalAmountPayment) {
		this.totalAmountPayment = totalAmountPayment;
	}

}
