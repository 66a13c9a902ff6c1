/*
 * Serializable holder of appQty as a long and appAmt as a double, with plain accessors; both read
 * as zero until set.
 */
package com.telvezo.struct;

import java.io.Serializable;

public class AppQtyAmtStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private long appQty;
	private double appAmt;

	public double getAppAmt() {
		return appAmt;
	}

	public long getAppQty() {
		return appQty;
	}

	public void setAppAmt(double appAmt) {
		this.appAmt = appAmt;
	}

	public void setAppQty(long appQty) {
		this.appQty = appQty;
	}

}
