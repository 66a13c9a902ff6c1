/*
 * Mutable holder for one order's detail record: reference and type codes, stock code, name and
 * currency, order and execution prices and quantities, status, timestamps, remark, and a list of
 * trade rows kept as string maps. Every field is read and written only through its plain accessor,
 * with no checks or derived values, so whatever a caller stores comes back unchanged. String
 * fields start as empty strings and numeric fields as zero, while the trade list starts as null
 * until setTradeList is called.
 */
package com.telvezo.struct;

import java.util.HashMap;
import java.util.List;

public class OrderDetailStruct {
	
	/**
	 * errorCode and returnCode default to "" rather than null, so reading either before any set
	 * gives an empty string and calling string methods on it does not throw.
	 */
	private String errorCode = "";
	private String returnCode = "";
	private String refNumber = "";
	private String orderType = "";
	private String stockCode = "";
	private String stockName = "";	
	/**
	 * orderPrice, avgExePrice, exePrice and amount are doubles, so decimal prices are held in
	 * binary floating point and may not keep their exact decimal value.
	 */
	private double orderPrice = 0;	
	private int orderQty = 0;
	/**
	 * avgExePrice and exeQty are stored as given; nothing here derives them from tradeList,
	 * tradeQty or exePrice.
	 */
	private double avgExePrice = 0;
	private int exeQty = 0;
	private String status = "";
	private String queueType = "";
	private String orderDatetime = "";
	private String stockCcy = "";
	/**
	 * totalRecord and recordIndex are independent ints; no code here keeps recordIndex below
	 * totalRecord or checks either for a negative value.
	 */
	private int totalRecord = 0;
	private int recordIndex = 0;
	private double exePrice = 0;
	private int tradeQty = 0;
	private String exeTime = "";
	private String tradeRef = "";
	private double amount = 0;
	private int modifyQty = 0;
	/**
	 * The only field without an initializer, so getTradeList returns null until setTradeList runs.
	 * Each row maps string keys to string values.
	 */
	private List<HashMap<String, String>> tradeList;
	private String holdReleaseCondition = "";
	
	private String remark = "";
	private String exchangeId = "";

	public double getAmount() {
		return amount;
	}
	public double getAvgExePrice() {
		return avgExePrice;
	}
	public String getErrorCode() {
		return errorCode;
	}
	
	public String getExchangeId() {
		return exchangeId;
	}
	public double getExePrice() {
		return exePrice;
	}
	public int getExeQty() {
		return exeQty;
	}
	public String getExeTime() {
		return exeTime;
	}

	public String getHoldReleaseCondition() {
		return holdReleaseCondition;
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
	public String getQueueType() {
		return queueType;
	}
	public int getRecordIndex() {
		return recordIndex;
	}
	public String getRefNumber() {
		return refNumber;
	}
	public String getRemark() {
		return remark;
	}
	public String getReturnCode() {
		return returnCode;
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
	public int getTotalRecord() {
		return totalRecord;
	}
	/**
	 * Returns the very list object held in the field, so changes made through it by a caller are
	 * visible to every other holder of this struct.
	 */
	public List<HashMap<String, String>> getTradeList() {
		return tradeList;
	}
	public int getTradeQty() {
		return tradeQty;
	}
	public String getTradeRef() {
		return tradeRef;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setAvgExePrice(double avgExePrice) {
		this.avgExePrice = avgExePrice;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}
	public void setExePrice(double exePrice) {
		this.exePrice = exePrice;
	}
	public void setExeQty(int exeQty) {
		this.exeQty = exeQty;
	}
	public void setExeTime(String exeTime) {
		this.exeTime = exeTime;
	}

	public void setHoldReleaseCondition(String holdReleaseCondition) {
		this.holdReleaseCondition = holdReleaseCondition;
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
	public void setQueueType(String queueType) {
		this.queueType = queueType;
	}
	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}
	public void setRefNumber(String refNumber) {
		this.refNumber = refNumber;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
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
	public void setTotalRecord(int totalRecord) {
		this.totalRecord = totalRecord;
	}
	/**
	 * Keeps the caller's list reference rather than copying it; passing null returns the field to
	 * its initial unset state.
	 */
	public void setTradeList(List<HashMap<String, String>> tradeList) {
		this.tradeList = tradeList;
	}
	public void setTradeQty(int tradeQty) {
		this.tradeQty = tradeQty;
	}
	public void setTradeRef(String tradeRef) {
		this.tradeRef = tradeRef;
	}
}
