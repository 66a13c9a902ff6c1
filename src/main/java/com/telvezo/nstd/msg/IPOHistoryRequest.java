/*
 * Asks for IPO history, typed "ipoHist", starting from a long dayFrom that is 0 unless set.
 * sessionId starts null.
 */
package com.telvezo.nstd.msg;

public class IPOHistoryRequest extends MsgBase {
	private long dayFrom;
	private String sessionId;

	public IPOHistoryRequest() {
		setMsgType("ipoHist"); //$NON-NLS-1$
	}

	public long getDayFrom() {
		return dayFrom;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setDayFrom(long dayFrom) {
		this.dayFrom = dayFrom;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
