/*
 * Asks for details of the IPO applications named by the single string reqIds, typed
 * "ipoReqDetail". sessionId starts null, and reqIds is neither split nor checked here.
 */
package com.telvezo.nstd.msg;

public class IPOReqDetailRequest extends MsgBase {
	private String reqIds;
	private String sessionId;

	public IPOReqDetailRequest() {
		setMsgType("ipoReqDetail"); //$NON-NLS-1$
	}

	public String getReqIds() {
		return reqIds;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setReqIds(final String reqIds) {
		this.reqIds = reqIds;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

}
