/*
 * Heartbeat request, typed "heartbeat", that carries only a session id. The session id starts
 * empty rather than null.
 */
package com.telvezo.nstd.msg;

public class HeartbeatRequest extends MsgBase {
	private String sessionId = "";

	public HeartbeatRequest() {
		setMsgType("heartbeat");
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
