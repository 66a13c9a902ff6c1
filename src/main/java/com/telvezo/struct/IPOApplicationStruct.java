/*
 * Carries a flat record of amounts, rates, quantities, identifiers and text as private fields
 * behind getters and setters. It implements Serializable, so the whole record can be written and
 * read as one object. The only logic is getStockName, which reads the shared static
 * AppSettings.language on every call to pick one of three stored names, so the same object can
 * return a different name if that setting changes between calls. Unset numeric fields read as 0
 * and unset String fields as null, since no constructor fills defaults.
 */
package com.telvezo.struct;

import java.io.Serializable;

import app.server.AppSettings;

/**
 * Nothing is validated: each setter stores its argument as given and each getter other than
 * getStockName returns its field unchanged, so callers must keep any range or format rule
 * themselves.
 */
public class IPOApplicationStruct implements Serializable
{
	/**
	 * Fixed explicitly so Java serialization does not compute a UID from the class shape; with a
	 * computed UID, adding or removing a member would make earlier serialized objects fail to load
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * A double, unlike the long appQty, so a fractional quantity is kept exactly as passed.
	 */
	private double allottedQty;
	private String allowCancel;
	private double appAmt;
	private long appQty;
	private String clientIntDay;
	private double clientRebateRate;
	private String currency;
	private double depositAmt;
	private String exchangeId;
	/**
	 * Held as text, so no arithmetic or rounding is applied to the fee here; a caller needing a
	 * number must parse it.
	 */
	private String handlingFee;
	private String handlingFeeCcy;
	private double intAmt;
	private double intRate;
	private String ipoId;
	private double loanAmt;
	private double marginRate;
	/**
	 * Text, while marginRate above is a double; the two are set separately and neither is derived
	 * from the other.
	 */
	private String marginRatio;
	private double outstandingAmt;
	private double refundAmt;
	private String remark;
	/**
	 * One remark per language, each set on its own; unlike the stock names, no getter here chooses
	 * among them by AppSettings.language.
	 */
	private String remarkCn;
	private String remarkEn;
	private String remarkTw;
	private String reqId;
	private String reqTime;
	private String reqType;
	private String secId;
	private String status;
	private String stockCcy;
	private String stockCode;
	
	/**
	 * The three name variants that getStockName picks from; the plain getters further down return
	 * each one as stored.
	 */
	private String stockNameCn;
	private String stockNameEn;
	private String stockNameTw;
	
	private String totalAmountPayment;

	public double getAllottedQty()
	{
		return allottedQty;
	}

	public String getAllowCancel()
	{
		return allowCancel;
	}

	public double getAppAmt()
	{
		return appAmt;
	}

	public long getAppQty()
	{
		return appQty;
	}

	public String getClientIntDay()
	{
		return clientIntDay;
	}

	public double getClientRebateRate()
	{
		return clientRebateRate;
	}

	public String getCurrency()
	{
		return currency;
	}

	public double getDepositAmt()
	{
		return depositAmt;
	}

	public String getExchangeId()
	{
		return exchangeId;
	}

	public String getHandlingFee()
	{
		return handlingFee;
	}

	public String getHandlingFeeCcy()
	{
		return handlingFeeCcy;
	}

	public double getIntAmt()
	{
		return intAmt;
	}

	public double getIntRate()
	{
		return intRate;
	}

	public String getIpoId()
	{
		return ipoId;
	}

	public double getLoanAmt()
	{
		return loanAmt;
	}

	public double getMarginRate()
	{
		return marginRate;
	}

	public String getMarginRatio()
	{
		return marginRatio;
	}

	public double getOutstandingAmt()
	{
		return outstandingAmt;
	}

	public double getRefundAmt()
	{
		return refundAmt;
	}

	public String getRemark()
	{
		return remark;
	}

	public String getRemarkCn()
	{
		return remarkCn;
	}

	public String getRemarkEn()
	{
		return remarkEn;
	}

	public String getRemarkTw()
	{
		return remarkTw;
	}

	public String getReqId()
	{
		return reqId;
	}

	public String getReqTime()
	{
		return reqTime;
	}

	public String getReqType()
	{
		return reqType;
	}

	public String getSecId()
	{
		return secId;
	}

	public String getStatus()
	{
		return status;
	}

	public String getStockCcy()
	{
		return stockCcy;
	}

	public String getStockCode()
	{
		return stockCode;
	}

	/**
	 * Compares AppSettings.language with "1" and "2" on each call. "1" returns stockNameCn, "2"
	 * returns stockNameEn, and any other value, for example "3", returns stockNameTw. The setting
	 * must be non-null, because equals is called on it and a null would throw
	 * NullPointerException. A variant that was never set comes back as null.
	 */
	public String getStockName()
	{
		if (AppSettings.language.equals("1"))
			return stockNameCn;
		else if (AppSettings.language.equals("2"))
			return stockNameEn;
		else
			return stockNameTw;
	}
	
	public String getStockNameCn()
	{
		return stockNameCn;
	}

	public String getStockNameEn()
	{
		return stockNameEn;
	}

	public String getStockNameTw()
	{
		return stockNameTw;
	}
	
	public String getTotalAmountPayment()
	{
		return totalAmountPayment;
	}

	public void setAllottedQty(double allottedQty)
	{
		this.allottedQty = allottedQty;
	}

	public void setAllowCancel(String allowCancel)
	{
		this.allowCancel = allowCancel;
	}

	public void setAppAmt(double appAmt)
	{
		this.appAmt = appAmt;
	}

	/**
	 * Takes a whole number; a quantity held as a double must be cast first, which drops any
	 * fraction.
	 */
	public void setAppQty(long appQty)
	{
		this.appQty = appQty;
	}

	public void setClientIntDay(String clientIntDay)
	{
		this.clientIntDay = clientIntDay;
	}

	public void setClientRebateRate(double clientRebateRate)
	{
		this.clientRebateRate = clientRebateRate;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public void setDepositAmt(double depositAmt)
	{
		this.depositAmt = depositAmt;
	}

	public void setExchangeId(String exchangeId)
	{
		this.exchangeId = exchangeId;
	}

	public void setHandlingFee(String handlingFee)
	{
		this.handlingFee = handlingFee;
	}

	public void setHandlingFeeCcy(String handlingFeeCcy)
	{
		this.handlingFeeCcy = handlingFeeCcy;
	}

	public void setIntAmt(double intAmt)
	{
		this.intAmt = intAmt;
	}

	public void setIntRate(double intRate)
	{
		this.intRate = intRate;
	}

	public void setIpoId(String ipoId)
	{
		this.ipoId = ipoId;
	}

	public void setLoanAmt(double loanAmt)
	{
		this.loanAmt = loanAmt;
	}

	public void setMarginRate(double marginRate)
	{
		this.marginRate = marginRate;
	}

	public void setMarginRatio(String marginRatio)
	{
		this.marginRatio = marginRatio;
	}

	public void setOutstandingAmt(double outstandingAmt)
	{
		this.outstandingAmt = outstandingAmt;
	}

	public void setRefundAmt(double refundAmt)
	{
		this.refundAmt = refundAmt;
	}

	public void setRemarkCn(String remarkCn)
	{
		this.remarkCn = remarkCn;
	}

	public void setRemarkEn(String remarkEn)
	{
		this.remarkEn = remarkEn;
	}

	public void setRemarkTw(String remarkTw)
	{
		this.remarkTw = remarkTw;
	}

	public void setReqId(String reqId)
	{
		this.reqId = reqId;
	}

	public void setReqTime(String reqTime)
	{
		this.reqTime = reqTime;
	}

	public void setReqType(String reqType)
	{
		this.reqType = reqType;
	}

	public void setSecId(String secId)
	{
		this.secId = secId;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setStockCcy(String stockCcy)
	{
		this.stockCcy = stockCcy;
	}

	public void setStockCode(String stockCode)
	{
		this.stockCode = stockCode;
	}

	public void setStockNameCn(String stockNameCn)
	{
		this.stockNameCn = stockNameCn;
	}

	public void setStockNameEn(String stockNameEn)
	{
		this.stockNameEn = stockNameEn;
	}

	public void setStockNameTw(String stockNameTw)
	{
		this.stockNameTw = stockNameTw;
	}
	
	public void setTotalAmountPayment(String totalAmountPayment)
	{
		this.totalAmountPayment = totalAmountPayment;
	}
}
