/*
 * Request to change a password, typed "changePwd". Its setters pass each password through
 * DesCipher.encrypt with a key literal before storing it.
 */
package com.telvezo.nstd.msg;

import java.io.IOException;

import app.trade.DesCipher;

public class ChangePasswordRequest extends MsgBase {
	private String newPwd; // encrypted unless encryption failed

	private String oldPwd; // encrypted unless encryption failed

	private String sessionId = "";

	public ChangePasswordRequest() {
		setMsgType("changePwd");
	}

	public String getNewPwd() {
		return newPwd;
	}

	public String getOldPwd() {
		return oldPwd;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setNewPwd(String newPwd) {
		// Every Exception from encrypt is caught and its stack trace printed, so no checked or
		// runtime exception escapes this setter.
		try {
			this.newPwd = DesCipher.encrypt(newPwd, "PLACEHOLDER_CIPHER_KEY");
		} catch (final IOException e) {
			e.printStackTrace();
			this.newPwd = newPwd;
		} catch (Exception e) {
			e.printStackTrace();
			this.newPwd = newPwd;
		}
	}

	public void setOldPwd(String oldPwd) {
		// Handled the same way as setNewPwd. The getters return the stored value without
		// decrypting it.
		try {
			this.oldPwd = DesCipher.encrypt(oldPwd, "PLACEHOLDER_CIPHER_KEY");
		} catch (final IOException e) {
			e.printStackTrace();
			this.oldPwd = oldPwd;
		} catch (Exception e) {
			e.printStackTrace();
			this.oldPwd = oldPwd;
		}
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
