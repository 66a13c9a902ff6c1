/*
 * Holds the IPO stock records for an "ipoDetail" reply. The list is stored and returned as-is and
 * stays null until set.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.IPOStockStruct;

import java.util.List;

public class IPODetailResponse extends ResponseMsg {
	// msg type: ipoDetail
	private List<IPOStockStruct> ipos;

	public IPODetailResponse() {
		msgType = "ipoDetail"; //$NON-NLS-1$
	}

	public List<IPOStockStruct> getIpos() {
		return ipos;
	}

	public void setIpos(List<IPOStockStruct> ipos) {
		this.ipos = ipos;
	}

}
