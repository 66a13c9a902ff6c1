/*
 * Reply to a cancel that shares the "cancelOrder" type with CancelOrderRequest. It echoes the
 * exchange and original order id, both of which start null.
 */
package com.telvezo.nstd.msg;

public class CancelOrderResponse extends ResponseMsg {
	private String exchangeId, origOrderId;

	public CancelOrderResponse() {
		msgType = "cancelOrder"; //$NON-NLS-1$
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public String getOrigOrderId() {
		return origOrderId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public void setOrigOrderId(String origOrderId) {
		this.origOrderId = origOrderId;
	}

}
