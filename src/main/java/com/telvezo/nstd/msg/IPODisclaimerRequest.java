/*
 * Request typed "ipoDisclaimer" for one client and one IPO id, with a session id. All three fields
 * start null, whereas several other requests start their sessionId empty.
 */
package com.telvezo.nstd.msg;

public class IPODisclaimerRequest extends MsgBase {
	private String clientId, ipoId;
	private String sessionId;

	public IPODisclaimerRequest() {
		setMsgType("ipoDisclaimer");
	}

	public String getClientId() {
		return clientId;
	}

	public String getIpoId() {
		return ipoId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setClientId(final String clientId) {
		this.clientId = clientId;
	}

	public void setIpoId(final String ipoId) {
		this.ipoId = ipoId;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

}
