/*
 * Requests exchange rates, typed "exRate". Its sessionId starts empty rather than null.
 */
package com.telvezo.nstd.msg;

public class ExChangeRateRequest extends MsgBase {
	private String sessionId = "";

	public ExChangeRateRequest() {
		setMsgType("exRate");
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}
}
