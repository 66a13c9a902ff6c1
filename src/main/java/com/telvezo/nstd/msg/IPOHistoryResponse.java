/*
 * Reply to "ipoHist" that carries past IPO records along with two long values, dayFrom and
 * dayHist, which are both 0 until set. dayFrom shares its name with the field in
 * IPOHistoryRequest, but nothing here copies it across.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.IPOStockStruct;

import java.util.List;

public class IPOHistoryResponse extends ResponseMsg {
	private long dayFrom, dayHist;

	private List<IPOStockStruct> pastIPOs;

	public IPOHistoryResponse() {
		msgType = "ipoHist"; //$NON-NLS-1$
	}

	public long getDayFrom() {
		return dayFrom;
	}

	public long getDayHist() {
		return dayHist;
	}

	public List<IPOStockStruct> getPastIPOs() {
		return pastIPOs;
	}

	public void setDayFrom(long dayFrom) {
		this.dayFrom = dayFrom;
	}

	public void setDayHist(long dayHist) {
		this.dayHist = dayHist;
	}

	public void setPastIPOs(List<IPOStockStruct> pastIPOs) {
		this.pastIPOs = pastIPOs;
	}

}
