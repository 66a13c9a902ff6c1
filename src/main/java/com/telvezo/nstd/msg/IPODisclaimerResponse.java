/*
 * Empty reply that shares the "ipoDisclaimer" type with its request.
 */
package com.telvezo.nstd.msg;

public class IPODisclaimerResponse extends ResponseMsg {
	public IPODisclaimerResponse() {
		msgType = "ipoDisclaimer";
	}
}
