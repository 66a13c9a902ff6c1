/*
 * Pushes exchange-rate changes under the type "exRateUpdate". It carries a list of rates and a
 * remove field kept as raw text, and neither value is interpreted here.
 */
package com.telvezo.nstd.msg;

import java.util.List;

public class ExRateUpdateResponse extends ResponseMsg {
	private List<ExRates> exRates;
	private String remove;

	public ExRateUpdateResponse() {
		msgType = "exRateUpdate"; //$NON-NLS-1$
	}

	public List<ExRates> getExRates() {
		return exRates;
	}

	public String getRemove() {
		return remove;
	}

	public void setExRates(List<ExRates> exRates) {
		this.exRates = exRates;
	}

	public void setRemove(String remove) {
		this.remove = remove;
	}

}
