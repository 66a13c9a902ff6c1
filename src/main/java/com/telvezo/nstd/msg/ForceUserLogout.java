/*
 * Message of type "forceLogout" that names a login id and a session id. Both fields start null.
 */
package com.telvezo.nstd.msg;

public class ForceUserLogout extends ResponseMsg {
	private String loginId, sessionId;

	public ForceUserLogout() {
		msgType = "forceLogout"; //$NON-NLS-1$
	}

	public String getLoginId() {
		return loginId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
