/*
 * Request to cancel an earlier order identified by origOrderId. It is typed "cancelOrder" to match
 * CancelOrderResponse.
 */
package com.telvezo.nstd.msg;

public class CancelOrderRequest extends MsgBase {
	/**
	 * sessionId starts empty and exchangeId starts as "HKG", so both are non-null when never set.
	 * brokerComment and origOrderId start null.
	 */
	private String brokerComment, origOrderId, sessionId = "", exchangeId = "HKG"; // $NON-NLS-1$

	public CancelOrderRequest() {
		setMsgType("cancelOrder"); //$NON-NLS-1$
	}

	public String getBrokerComment() {
		return brokerComment;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public String getOrigOrderId() {
		return origOrderId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setBrokerComment(String brokerComment) {
		this.brokerComment = brokerComment;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public void setOrigOrderId(String origOrderId) {
		this.origOrderId = origOrderId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
