/*
 * Carries a list of IPO stock records that is stored and returned without copying. The list is
 * null until setIpos runs.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.IPOStockStruct;

import java.util.List;

public class ExpIPOResponse extends ResponseMsg {
	// msg type: expIPO
	private List<IPOStockStruct> ipos;

	public ExpIPOResponse() {
		msgType = "expIPO"; //$NON-NLS-1$
	}

	public List<IPOStockStruct> getIpos() {
		return ipos;
	}

	public void setIpos(List<IPOStockStruct> ipos) {
		this.ipos = ipos;
	}

}
