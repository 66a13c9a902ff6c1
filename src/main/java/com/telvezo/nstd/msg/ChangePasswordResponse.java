/*
 * Empty reply to a password change, typed "changePwd" like its request.
 */
package com.telvezo.nstd.msg;

public class ChangePasswordResponse extends ResponseMsg {
	public ChangePasswordResponse() {
		msgType = "changePwd"; //$NON-NLS-1$
	}
}
