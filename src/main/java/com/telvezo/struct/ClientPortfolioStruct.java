/*
 * Serializable holder for one row of a client's stock holdings. Most amounts, prices and
 * quantities are kept as strings, so callers parse and format them. Only the order quantities,
 * cost and the isPrevClose flag are typed. No setter validates its input, and any setter accepts
 * null over the default.
 */
package com.telvezo.struct;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape. Any change to its
 * fields or methods makes earlier serialized instances fail to deserialize.
 */
public class ClientPortfolioStruct implements Serializable {

	/**
	 * Starts at 0 until set by the caller; nothing here checks that it is unique or in range.
	 */
	private int recordIndex = 0;
	private String stockCode = "";
	private String stockName = "";
	/**
	 * Numeric strings default to "0", so they can be parsed straight away on a fresh instance.
	 */
	private String stockOnHand = "0";
	private String sellableQty = "0";
	private String currency = "";
	private String lastCloseAvgPrice = "0";
	private String avgPrice = "0";
	private String t1Qty = "0";
	private String lastClosingPrice = "0";
	private String mktValue = "0";
	private String profitLoss = "0";
	private String profitLossPct = "0";
	private String marginValue = "0";
	private String marginRatio = "0";
	private String queuedQty = "0";
	private String qodChange = "0";
	private String nominal = "0";
	/**
	 * Unlike the numeric strings above, these default to "", so parsing dtdcStockOnHand on an
	 * unfilled row fails unless empty input is handled.
	 */
	private String dtdcStockCode = "";
	private String dtdcStockOnHand = "";

	private String stockCurrency = "";
	private String exchangeId = "";
	/**
	 * These Java defaults give 0 for the quantities, 0.0 for cost and false for isPrevClose until
	 * they are set.
	 */
	private long osBuyExchangeQty;
	private long osSellExchangeQty;
	private double cost;
	private boolean isPrevClose;

	public String getAvgPrice() {
		return avgPrice;
	}

	public double getCost() {
		return cost;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDtdcStockCode() {
		return dtdcStockCode;
	}

	public String getDtdcStockOnHand() {
		return dtdcStockOnHand;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public String getLastCloseAvgPrice() {
		return lastCloseAvgPrice;
	}

	public String getLastClosingPrice() {
		return lastClosingPrice;
	}

	public String getMarginRatio() {
		return marginRatio;
	}

	public String getMarginValue() {
		return marginValue;
	}

	public String getMktValue() {
		return mktValue;
	}

	public String getNominal() {
		return nominal;
	}

	public long getOsBuyExchangeQty() {
		return osBuyExchangeQty;
	}

	public long getOsSellExchangeQty() {
		return osSellExchangeQty;
	}

	public String getProfitLoss() {
		return profitLoss;
	}

	public String getQodChange() {
		return qodChange;
	}

	public String getQueuedQty() {
		return queuedQty;
	}

	public int getRecordIndex() {
		return recordIndex;
	}

	public String getSellableQty() {
		return sellableQty;
	}

	public String getStockCode() {
		return stockCode;
	}

	public String getStockCurrency() {
		return stockCurrency;
	}

	public String getStockName() {
		return stockName;
	}

	public String getStockOnHand() {
		return stockOnHand;
	}

	public String getT1Qty() {
		return t1Qty;
	}

	/**
	 * Spelled with a lowercase p, and paired with setprofitLossPct below, so callers must use this
	 * exact spelling.
	 */
	public String getprofitLossPct() {
		return profitLossPct;
	}

	public boolean isPrevClose() {
		return isPrevClose;
	}

	public void setAvgPrice(String avgPrice) {
		this.avgPrice = avgPrice;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setDtdcStockCode(String dtdcStockCode) {
		this.dtdcStockCode = dtdcStockCode;
	}

	public void setDtdcStockOnHand(String dtdcStockOnHand) {
		this.dtdcStockOnHand = dtdcStockOnHand;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public void setLastCloseAvgPrice(String lastCloseAvgPrice) {
		this.lastCloseAvgPrice = lastCloseAvgPrice;
	}

	public void setLastClosingPrice(String lastClosingPrice) {
		this.lastClosingPrice = lastClosingPrice;
	}

	public void setMarginRatio(String marginRatio) {
		this.marginRatio = marginRatio;
	}

	public void setMarginValue(String marginValue) {
		this.marginValue = marginValue;
	}

	public void setMktValue(String mktValue) {
		this.mktValue = mktValue;
	}

	public void setNominal(String nominal) {
		this.nominal = nominal;
	}

	public void setOsBuyExchangeQty(long osBuyExchangeQty) {
		this.osBuyExchangeQty = osBuyExchangeQty;
	}

	public void setOsSellExchangeQty(long osSellExchangeQty) {
		this.osSellExchangeQty = osSellExchangeQty;
	}

	/**
	 * Pairs with isPrevClose(), so bean-style tools see the property as prevClose.
	 */
	public void setPrevClose(boolean isPrevClose) {
		this.isPrevClose = isPrevClose;
	}

	public void setProfitLoss(String profitLoss) {
		this.profitLoss = profitLoss;
	}

	public void setQodChange(String qodChange) {
		this.qodChange = qodChange;
	}

	public void setQueuedQty(String queuedQty) {
		this.queuedQty = queuedQty;
	}

	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}

	public void setSellableQty(String sellableQty) {
		this.sellableQty = sellableQty;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public void setStockCurrency(String stockCurrency) {
		this.stockCurrency = stockCurrency;
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public void setStockOnHand(String stockOnHand) {
		this.stockOnHand = stockOnHand;
	}

	public void setT1Qty(String t1Qty) {
		this.t1Qty = t1Qty;
	}

	public void setprofitLossPct(String profitLossPct) {
		this.profitLossPct = profitLossPct;
	}

}
