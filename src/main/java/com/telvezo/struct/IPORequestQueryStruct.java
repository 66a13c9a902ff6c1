/*
 * Carries a flat record of identifiers, amounts, rates, dates and text as private fields, each
 * instance field having one getter and one setter, and implements Serializable so it can travel as
 * a single object. Values pass through unchanged: nothing is checked, converted or derived. The
 * one exception is getStockName, which reads the static AppSettings.language on every call to
 * choose among three stored names. Unset numbers read as 0 and unset Strings as null, since no
 * constructor sets defaults.
 */
package com.telvezo.struct;

import java.io.Serializable;

import app.server.AppSettings;

/**
 * Some fields share a name with IPOApplicationStruct but not a type. Here allottedQty and
 * clientIntDay are long and handlingFee is double, where that class uses double, String and
 * String. Copying between the two therefore needs an explicit cast or parse.
 */
public class IPORequestQueryStruct implements Serializable {
    /**
     * Kept fixed so serialized instances still load after members are added or removed; a computed
     * UID would change and loading would fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
	/**
	 * Whole units only; a fractional quantity cannot be stored in this field.
	 */
	private long allottedQty;
	private String allowCancel;
	private double appAmt;
    private long appQty;
	private String clientId;
	private String accId;
    /**
     * A long here, not text, so it can be used in arithmetic without parsing.
     */
    private long clientIntDay;
    private double clientRebateRate;
    private String currency;
    private double depositAmt;
    private String exchangeId;
	private String finPoolId;
    /**
     * Numeric here, with its currency kept apart in handlingFeeCcy; nothing joins the two in this
     * class.
     */
    private double handlingFee;
    private String handlingFeeCcy;
	private double holdFundAmt;
    private double intAmt;
    private double intRate;
	private String ipoId;
	private String lastActionId;
	private String listingDate;
    private double loanAmt;
    private double marginRate;
	/**
	 * name, scName and tcName are the variants getStockName chooses from; each also has its own
	 * getter and setter.
	 */
	private String name;
    private double outstandingAmt;
    private double refundAmt;
	private String rejectReason;
    private String remark;
    /**
     * Stored as passed; nothing in this class applies it to appAmt or any other amount.
     */
    private double reqExRate;
	/**
	 * A text value held independently of the numeric holdFundAmt; neither is computed from the
	 * other.
	 */
	private String reqHoldFund;
    private String reqId;
    private String reqTime;
    private String reqType;
	private String scName;
    private String secId;
    private String status;
	private String tcName;
	private String userId;
	private String accType;

	public String getAccType() {
		return accType;
	}

	public void setAccType(String accType) {
		this.accType = accType;
	}

	public String getAccId() {
		return accId;
	}

	public void setAccId(String accId) {
		this.accId = accId;
	}

	public String getAllowCancel() {
		return allowCancel;
	}

	public void setAllowCancel(String allowCancel) {
		this.allowCancel = allowCancel;
	}

	public long getAllottedQty() {
		return allottedQty;
	}

	public double getAppAmt() {
		return appAmt;
	}

    public long getAppQty()
    {
        return appQty;
    }

	public String getClientId() {
		return clientId;
	}

	public long getClientIntDay()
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

	public String getFinPoolId() {
		return finPoolId;
	}

	public double getHandlingFee() {
		return handlingFee;
	}

	public String getHandlingFeeCcy() {
		return handlingFeeCcy;
	}

	public double getHoldFundAmt() {
		return holdFundAmt;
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

	public String getLastActionId()
    {
        return lastActionId;
    }
    
    public String getListingDate()
    {
        return listingDate;
    }

    public double getLoanAmt()
    {
        return loanAmt;
    }
    
    public double getMarginRate()
    {
        return marginRate;
    }
    
    public String getName() {
		return name;
	}
    
    public double getOutstandingAmt()
    {
        return outstandingAmt;
    }
    
    public double getRefundAmt()
    {
        return refundAmt;
    }

	public String getRejectReason() {
		return rejectReason;
	}

	public String getRemark()
    {
        return remark;
    }

	public double getReqExRate() {
		return reqExRate;
	}

	public String getReqHoldFund() {
		return reqHoldFund;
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
    
	public String getScName() {
		return scName;
	}

	public String getSecId()
    {
        return secId;
    }
    
    public String getStatus()
    {
        return status;
    }
    
	/**
	 * Same selection rule as the other structs, but over scName, name and tcName. "1" returns
	 * scName, "2" returns name, and any other value, such as "3", returns tcName.
	 * AppSettings.language is read fresh on each call and must not be null, or equals throws
	 * NullPointerException. An unset variant is returned as null.
	 */
	public String getStockName() {
		if (AppSettings.language.equals("1"))
			return scName;
		else if (AppSettings.language.equals("2"))
			return name;
		else
			return tcName;
	}

	public String getTcName() {
		return tcName;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Takes a long, so a caller holding a double quantity must cast it. The cast truncates toward
	 * zero, for example 150.7 becomes 150.
	 */
	public void setAllottedQty(long allottedQty) {
		this.allottedQty = allottedQty;
	}

	public void setAppAmt(double appAmt) {
		this.appAmt = appAmt;
	}

    public void setAppQty(long appQty)
    {
        this.appQty = appQty;
    }

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * A caller holding the String form used in IPOApplicationStruct must parse it first, for
	 * example with Long.parseLong, which throws NumberFormatException on non-numeric text.
	 */
	public void setClientIntDay(long clientIntDay)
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

	public void setFinPoolId(String finPoolId) {
		this.finPoolId = finPoolId;
	}

	/**
	 * Takes a double; a fee held as text, as in IPOApplicationStruct, must be parsed before it can
	 * be stored here.
	 */
	public void setHandlingFee(double handlingFee) {
		this.handlingFee = handlingFee;
	}

	public void setHandlingFeeCcy(String handlingFeeCcy) {
		this.handlingFeeCcy = handlingFeeCcy;
	}

	public void setHoldFundAmt(double holdFundAmt) {
		this.holdFundAmt = holdFundAmt;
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

	public void setLastActionId(String lastActionId)
    {
        this.lastActionId = lastActionId;
    }
    
    public void setListingDate(String listingDate)
    {
        this.listingDate = listingDate;
    }

	public void setLoanAmt(double loanAmt) {
        this.loanAmt = loanAmt;
    }
    
    public void setMarginRate(double marginRate)
    {
        this.marginRate = marginRate;
    }
    
    public void setName(String name) {
		this.name = name;
	}

	public void setOutstandingAmt(double outstandingAmt)
    {
        this.outstandingAmt = outstandingAmt;
    }
    
    public void setRefundAmt(double refundAmt)
    {
        this.refundAmt = refundAmt;
    }

	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

	public void setReqExRate(double reqExRate) {
		this.reqExRate = reqExRate;
	}

	public void setReqHoldFund(String reqHoldFund) {
		this.reqHoldFund = reqHoldFund;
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

	public void setScName(String scName) {
		this.scName = scName;
	}

	public void setSecId(String secId)
    {
        this.secId = secId;
    }
    
    public void setStatus(String status)
    {
        this.status = status;
    }

	public void setTcName(String tcName) {
		this.tcName = tcName;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
}
