/*
 * Request for a client's account information, tagged with message type "accountInfo" at
 * construction. clientId, consolidateCcy and sessionId are passed through unchanged and stay null
 * until set.
 */
package com.telvezo.nstd.msg;

public class AccountRequest extends MsgBase {
	private String clientId;
	private String consolidateCcy;
	private String sessionId;

	public AccountRequest() {
		setMsgType("accountInfo");
	}

	public String getClientId() {
		return clientId;
	}

	public String getConsolidateCcy() {
		return consolidateCcy;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setConsolidateCcy(String consolidateCcy) {
		this.consolidateCcy = consolidateCcy;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
