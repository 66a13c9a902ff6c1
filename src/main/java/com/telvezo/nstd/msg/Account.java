/*
 * Holds one account's balances, limits and per-settlement-day cash as plain fields, and copies
 * them into an AccountInfo struct through getAccountInfo. Accounts are ordered by a key made of
 * the account id followed by the currency, so the same id in two currencies gives two distinct
 * keys. Only accId, accType and ccy start as non-null strings. The numeric fields start at zero
 * until a setter runs.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.AccountInfo;

public class Account implements Comparable<Account> {
	/**
	 * Starts empty rather than null so that getKey and compareTo work before setAccId is called. A
	 * null set later is concatenated into the key as the text "null".
	 */
	String accId = "";
	String clientId;
	String accType = "", ccy = "";
	/**
	 * Package-private, so other classes in this package can fill these fields directly without
	 * going through the setters.
	 */
	double cashT0, cashT1, cashT2, tradingLimit, holdFund, ipoHoldFund,
			creditLimit, depositAmt;
	double purchasePower;
	double marginValue;
    /**
     * withdrawalAmt, cashBal and ledgerBal are private, unlike the other numeric fields, so they
     * can only be reached through their accessors.
     */
    private double withdrawalAmt;
    private double cashBal;
    double total_mk_value;
    double currentBal;
    double currentBalAdj;
    private double ledgerBal;
    
	public static String getAccTypeCash() {
		return ACC_TYPE_CASH;
	}

	@Override
	public int compareTo(Account arg){
		return getKey().compareTo(arg.getKey());
	}
	
	public String getAccId() {
		return accId;
	}

	public String getAccType() {
		return accType;
	}

	/**
	 * Builds a new AccountInfo on each call, so later changes to that struct never flow back into
	 * this account. currentBal fills both the cash balance and the open balance, currentBalAdj
	 * fills the trading balance, depositAmt the cash in/out and tradingLimit the daily credit. The
	 * other values map across by matching name.
	 */
	public AccountInfo getAccountInfo() {
	    AccountInfo accInfo = new AccountInfo();
	    accInfo.setAccountId(getAccId());
	    accInfo.setCurrency(getCcy());
	    accInfo.setCashbalance(getCurrentBal());
	    accInfo.setOpenbalance(getCurrentBal());
	    accInfo.setTradingbalance(getCurrentBalAdj());
	    accInfo.setCashInOut(getDepositAmt());
	    accInfo.setDailyCredit(getTradingLimit());
	    accInfo.setPurchasePower(getPurchasePower());
	    accInfo.setCashT0Value(getCashT0());
	    accInfo.setCashT1Value(getCashT1());
	    accInfo.setCashT2Value(getCashT2());
	    accInfo.setHoldFund(getHoldFund());
	    accInfo.setIpoHoldFund(getIpoHoldFund());
	    accInfo.setMarginValue(getMarginValue());
	    accInfo.setCreditLimit(getCreditLimit());
	    accInfo.setLedgerBal(getLedgerBal());
        accInfo.setWithdrawalAmt(getWithdrawalAmt());
        accInfo.setCashBal(getCashBal());
        accInfo.setTotalMarketValue(getTotal_mk_value());
        accInfo.setCurrency(getCcy());
        accInfo.setAccType(getAccType());
	    return accInfo;
	}

	public String getCanSettle() {
		return canSettle;
	}

	public double getCashBal() {
		return cashBal;
	}

	public double getCashT0() {
		return cashT0;
	}

	public double getCashT1() {
		return cashT1;
	}

	public double getCashT2() {
		return cashT2;
	}

	public String getCcy() {
		return ccy;
	}

	public String getClientId() {
		return clientId;
	}

	public double getCreditLimit() {
		return creditLimit;
	}

	public double getCurrentBal() {
		return currentBal;
	}

	public double getCurrentBalAdj() {
		return currentBalAdj;
	}

	public double getDepositAmt() {
		return depositAmt;
	}

	public double getHoldFund() {
		return holdFund;
	}

	public double getIpoHoldFund() {
		return ipoHoldFund;
	}

	/**
	 * Plain concatenation with no separator: accId "A1" and ccy "HKD" give "A1HKD". This class
	 * defines no equals or hashCode, so two accounts with equal keys still compare unequal under
	 * equals.
	 */
	public String getKey() {
		return getAccId() + getCcy();
	}

	public double getLedgerBal() {
		return ledgerBal;
	}

	public double getMarginValue() {
		return marginValue;
	}

	public double getPurchasePower() {
		return purchasePower;
	}

	public double getTotal_mk_value() {
		return total_mk_value;
	}

	public double getTradingLimit() {
		return tradingLimit;
	}

	public double getWithdrawalAmt() {
		return withdrawalAmt;
	}

	public void setAccId(String accId) {
		this.accId = accId;
	}

	public void setAccType(String accType) {
		this.accType = accType;
	}

	public void setCanSettle(String canSettle) {
		this.canSettle = canSettle;
	}

	public void setCashBal(double cashBal) {
		this.cashBal = cashBal;
	}

	public void setCashT0(double cashT0) {
		this.cashT0 = cashT0;
	}

	public void setCashT1(double cashT1) {
		this.cashT1 = cashT1;
	}

	public void setCashT2(double cashT2) {
		this.cashT2 = cashT2;
	}

	public void setCcy(String ccy) {
		this.ccy = ccy;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setCreditLimit(double creditLimit) {
		this.creditLimit = creditLimit;
	}

	public void setCurrentBal(double currentBal) {
		this.currentBal = currentBal;
	}

	public void setCurrentBalAdj(double currentBalAdj) {
		this.currentBalAdj = currentBalAdj;
	}

	public void setDepositAmt(double depositAmt) {
		this.depositAmt = depositAmt;
	}

	public void setHoldFund(double holdFund) {
		this.holdFund = holdFund;
	}

	public void setIpoHoldFund(double ipoHoldFund) {
		this.ipoHoldFund = ipoHoldFund;
	}

	public void setLedgerBal(double ledgerBal) {
		this.ledgerBal = ledgerBal;
	}

	public void setMarginValue(double marginValue) {
		this.marginValue = marginValue;
	}

	public void setPurchasePower(double purchasePower) {
		this.purchasePower = purchasePower;
	}

	public void setTotal_mk_value(double total_mk_value) {
		this.total_mk_value = total_mk_value;
	}

	public void setTradingLimit(double tradingLimit) {
		this.tradingLimit = tradingLimit;
	}

	public void setWithdrawalAmt(double withdrawalAmt) {
		this.withdrawalAmt = withdrawalAmt;
	}

	/**
	 * Account-type code named for cash accounts. getAccTypeCash returns this same value.
	 */
	public static final String ACC_TYPE_CASH = "C";
	/**
	 * Declared after the methods but still a field. It has no default, so getCanSettle returns
	 * null until setCanSettle runs.
	 */
	private String canSettle;
}
