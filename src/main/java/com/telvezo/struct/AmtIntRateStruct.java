/*
 * Serializable holder of loanAmt and intRate as plain doubles, with unchecked accessors; a field
 * reads as 0.0 until it is set.
 */
package com.telvezo.struct;

import java.io.Serializable;

public class AmtIntRateStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private double intRate;
	private double loanAmt;

	public double getIntRate() {
		return intRate;
	}

	public double getLoanAmt() {
		return loanAmt;
	}

	public void setIntRate(double intRate) {
		this.intRate = intRate;
	}

	public void setLoanAmt(double loanAmt) {
		this.loanAmt = loanAmt;
	}

}
