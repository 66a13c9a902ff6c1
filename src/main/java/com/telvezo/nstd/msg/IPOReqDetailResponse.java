/*
 * Reply typed "ipoReqDetail" that holds a List of IPO application records. The list is stored
 * without copying and stays null until setIpoRequests runs.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.IPOApplicationStruct;

import java.util.List;

public class IPOReqDetailResponse extends ResponseMsg {
	private List<IPOApplicationStruct> ipoRequests;

	public IPOReqDetailResponse() {
		msgType = "ipoReqDetail"; //$NON-NLS-1$
	}

	public List<IPOApplicationStruct> getIpoRequests() {
		return ipoRequests;
	}

	public void setIpoRequests(List<IPOApplicationStruct> ipoRequests) {
		this.ipoRequests = ipoRequests;
	}

}
