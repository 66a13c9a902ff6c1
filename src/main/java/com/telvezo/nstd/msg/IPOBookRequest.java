/*
 * Asks for the IPO book, typed "ipoBook". Its sessionId starts empty rather than null.
 */
package com.telvezo.nstd.msg;

public class IPOBookRequest extends MsgBase {
	private String sessionId = "";

	public IPOBookRequest() {
		setMsgType("ipoBook"); //$NON-NLS-1$
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
