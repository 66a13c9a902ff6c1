/*
 * Empty heartbeat reply. It sets its type through setMsgType rather than by assigning the msgType
 * field.
 */
package com.telvezo.nstd.msg;

public class HeartbeatResponse extends ResponseMsg {

	public HeartbeatResponse() {
		setMsgType("heartbeat");
	}

}
