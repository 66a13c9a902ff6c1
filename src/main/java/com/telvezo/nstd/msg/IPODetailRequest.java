/*
 * Asks for details of the IPOs named in the single string ipoIds, typed "ipoDetail". The string is
 * neither split nor checked here.
 */
package com.telvezo.nstd.msg;

public class IPODetailRequest extends MsgBase {
	private String ipoIds;
	private String sessionId;

	public IPODetailRequest() {
		setMsgType("ipoDetail"); //$NON-NLS-1$
	}

	public String getIpoIds() {
		return ipoIds;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setIpoIds(String ipoIds) {
		this.ipoIds = ipoIds;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
