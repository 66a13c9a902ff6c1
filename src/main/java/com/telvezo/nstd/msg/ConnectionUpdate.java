/*
 * Connection status message typed "connection". It defines the codes "0" for connected, "-1" for
 * failure and "-2" for a lost connection.
 */
package com.telvezo.nstd.msg;

public class ConnectionUpdate extends ResponseMsg {

	public ConnectionUpdate() {
		msgType = "connection";
	}

	public static final String CONNECTED = "0";
	public static final String CONNECTION_FAIL = "-1";
	public static final String CONNECTION_LOST = "-2";

}
