/*
 * Reply to an "ipoBook" request. It splits IPO stock records into a current list and a future list
 * and also carries a long dayFuture value. Both lists are stored by reference and stay null until
 * set.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.IPOStockStruct;

import java.util.List;

public class IPOBookResponse extends ResponseMsg {
	private List<IPOStockStruct> currentIPOs;
	/**
	 * Defaults to 0 when never set, and no unit or range is enforced here.
	 */
	private long dayFuture;

	private List<IPOStockStruct> futureIPOs;

	public IPOBookResponse() {
		msgType = "ipoBook"; //$NON-NLS-1$
	}

	public List<IPOStockStruct> getCurrentIPOs() {
		return currentIPOs;
	}

	public long getDayFuture() {
		return dayFuture;
	}

	public List<IPOStockStruct> getFutureIPOs() {
		return futureIPOs;
	}

	public void setCurrentIPOs(List<IPOStockStruct> currentIPOs) {
		this.currentIPOs = currentIPOs;
	}

	public void setDayFuture(long dayFuture) {
		this.dayFuture = dayFuture;
	}

	public void setFutureIPOs(List<IPOStockStruct> futureIPOs) {
		this.futureIPOs = futureIPOs;
	}

}
