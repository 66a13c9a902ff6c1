/*
 * Reply to cancelling an IPO request, typed "cancelIPOReq", that echoes the request id.
 */
package com.telvezo.nstd.msg;

public class CancelIPOResponse extends ResponseMsg {
	private String reqId;

	public CancelIPOResponse() {
		msgType = "cancelIPOReq";
	}

	public String getReqId() {
		return reqId;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

}
