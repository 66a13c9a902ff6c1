/*
 * Serializable holder of one account's balances and limits, filled and read through plain
 * accessors with no checks on the values. The constructor runs clear(), so a new instance starts
 * with accType "C", empty strings and zeroed amounts. getTotalBalance is the only derived value.
 * It sums five of the stored amounts.
 */
package com.telvezo.struct;

import java.io.Serializable;

public class AccountInfo implements Serializable {

	/**
	 * Returns the fixed serialVersionUID, which is always 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Changing this number makes instances serialized under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String accountId;
	private String accType;
	private double totalMarketValue;
	private double purchasePower;
	/**
	 * cashbalance and cashBal are separate fields with separate accessors; only cashbalance feeds
	 * getTotalBalance.
	 */
	private double cashbalance, cashBal;
	private double tvalue;
	private double t1value;
	private double t2value;
	private double overdue;
	private double unclearcheque;
	private String currency;
	private double openbalance;
	private double tradingbalance;
	private double cashInOut;
	private double ipoHoldFund;
	private double dailyCredit;
	private double creditLimit;
	private double withdrawalAmt;
	private double ledgerBal;
	private double holdFund;
	private double marginValue;

	/**
	 * These are kept apart from tvalue, t1value and t2value and are not part of getTotalBalance.
	 */
	private double cashT0Value;
	private double cashT1Value;
	private double cashT2Value;

	public AccountInfo() {
		clear();
	}

	/**
	 * Resets accountId, accType, currency and the cash and T amounts only. ipoHoldFund,
	 * creditLimit, withdrawalAmt, ledgerBal, cashBal, holdFund and marginValue are left as they
	 * are, so on a reused instance they keep their earlier values.
	 */
	public void clear() {
		accountId = "";
		accType = "C";
		totalMarketValue = 0.0;
		purchasePower = 0.0;
		cashbalance = 0.0;
		tvalue = 0.0;
		t1value = 0.0;
		t2value = 0.0;
		overdue = 0.0;
		unclearcheque = 0.0;
		currency = "";
		openbalance = 0.0;
		tradingbalance = 0.0;
		cashInOut = 0.0;
		dailyCredit = 0.0;
		cashT0Value = 0.0;
		cashT1Value = 0.0;
		cashT2Value = 0.0;
	}

	public double getPurchasePower() {
		return purchasePower;
	}

	public void setPurchasePower(double newPurchasePower) {
		purchasePower = newPurchasePower;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String newAccountId) {
		accountId = newAccountId;
	}

	public double getCashbalance() {
		return cashbalance;
	}

	public void setCashbalance(double newCashbalance) {
		cashbalance = newCashbalance;
	}

	public double getTradingbalance() {
		return tradingbalance;
	}

	public void setTradingbalance(double newTradingbalance) {
		tradingbalance = newTradingbalance;
	}

	public double getTvalue() {
		return tvalue;
	}

	public void setTvalue(double newTvalue) {
		tvalue = newTvalue;
	}

	public double getT1value() {
		return t1value;
	}

	public void setT1value(double newT1value) {
		t1value = newT1value;
	}

	public double getT2value() {
		return t2value;
	}

	public void setT2value(double newT2value) {
		t2value = newT2value;
	}

	public double getCashT0Value() {
		return cashT0Value;
	}

	public void setCashT0Value(double cashT0Value) {
		this.cashT0Value = cashT0Value;
	}

	public double getCashT1Value() {
		return cashT1Value;
	}

	public void setCashT1Value(double cashT1Value) {
		this.cashT1Value = cashT1Value;
	}

	public double getCashT2Value() {
		return cashT2Value;
	}

	public void setCashT2Value(double cashT2Value) {
		this.cashT2Value = cashT2Value;
	}

	public double getOverdue() {
		return overdue;
	}

	public void setOverdue(double newOverdue) {
		overdue = newOverdue;
	}

	public double getUnclearcheque() {
		return unclearcheque;
	}

	public void setUnclearcheque(double newUnclearcheque) {
		unclearcheque = newUnclearcheque;
	}

	public double getTotalMarketValue() {
		return totalMarketValue;
	}

	public void setTotalMarketValue(double newTotalMarketValue) {
		this.totalMarketValue = newTotalMarketValue;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String aCurrency) {
		currency = aCurrency;
	}

	public String getAccType() {
		return accType;
	}

	public void setAccType(String newAccType) {
		this.accType = newAccType;
	}

	public double getOpenbalance() {
		return openbalance;
	}

	public void setOpenbalance(double newOpenbalance) {
		this.openbalance = newOpenbalance;
	}

	/**
	 * Plain addition, so each sign comes from the stored values. For example, cashbalance 1000,
	 * tvalue 200, t1value -50, t2value 0 and overdue -30 give 1120. overdue is added, not
	 * subtracted.
	 */
	public double getTotalBalance() {
		return cashbalance + tvalue + t1value + t2value + overdue;
	}

	public double getCashInOut() {
		return cashInOut;
	}

	public void setCashInOut(double cashInOut) {
		this.cashInOut = cashInOut;
	}

	public double getIpoHoldFund() {
		return ipoHoldFund;
	}

	public void setIpoHoldFund(double ipoHoldFund) {
		this.ipoHoldFund = ipoHoldFund;
	}

	public double getDailyCredit() {
		return dailyCredit;
	}

	public void setDailyCredit(double dailyCredit) {
		this.dailyCredit = dailyCredit;
	}

	public double getCreditLimit() {
		return creditLimit;
	}

	public void setCreditLimit(double creditLimit) {
		this.creditLimit = creditLimit;
	}

	public double getWithdrawalAmt() {
		return withdrawalAmt;
	}

	public void setWithdrawalAmt(double withdrawalAmt) {
		this.withdrawalAmt = withdrawalAmt;
	}

	public double getLedgerBal() {
		return ledgerBal;
	}

	public void setLedgerBal(double ledgerBal) {
		this.ledgerBal = ledgerBal;
	}

	public double getCashBal() {
		return cashBal;
	}

	public void setCashBal(double cashBal) {
		this.cashBal = cashBal;
	}

	public double getHoldFund() {
		return holdFund;
	}

	public void setHoldFund(double holdFund) {
		this.holdFund = holdFund;
	}

	public double getMarginValue() {
		return marginValue;
	}

	public void setMarginValue(double marginValue) {
		this.marginValue = marginValue;
	}

}
