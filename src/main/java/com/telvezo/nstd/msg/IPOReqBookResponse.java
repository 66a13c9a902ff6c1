/*
 * Reply typed "ipoReqBook" holding IPO application records. Its field and accessors use the
 * concrete ArrayList, whereas IPOReqDetailResponse accepts any List.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.IPOApplicationStruct;

import java.util.ArrayList;

public class IPOReqBookResponse extends ResponseMsg {
	private ArrayList<IPOApplicationStruct> ipoRequests;

	public IPOReqBookResponse() {
		msgType = "ipoReqBook"; //$NON-NLS-1$
	}

	public ArrayList<IPOApplicationStruct> getIpoRequests() {
		return ipoRequests;
	}

	public void setIpoRequests(ArrayList<IPOApplicationStruct> ipoRequests) {
		this.ipoRequests = ipoRequests;
	}

}
