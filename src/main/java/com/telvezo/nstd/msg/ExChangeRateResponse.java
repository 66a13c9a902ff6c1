/*
 * Reply to an "exRate" request that holds the list of rates. The list is stored and returned by
 * reference and is null until set.
 */
package com.telvezo.nstd.msg;

import java.util.List;

public class ExChangeRateResponse extends ResponseMsg {
	private List<ExRates> exRates;

	public ExChangeRateResponse() {
		msgType = "exRate"; //$NON-NLS-1$
	}

	public List<ExRates> getExRates() {
		return exRates;
	}

	public void setExRates(List<ExRates> exRates) {
		this.exRates = exRates;
	}

}
