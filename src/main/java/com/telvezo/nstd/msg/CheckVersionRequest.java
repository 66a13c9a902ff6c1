/*
 * Asks whether client version ver is supported, typed "checkVersion". channel defaults to "MA" and
 * ver starts null.
 */
package com.telvezo.nstd.msg;

public class CheckVersionRequest extends MsgBase {
	private String channel = "MA", ver;
	
    public CheckVersionRequest() {
    	setMsgType("checkVersion"); //$NON-NLS-1$
    }

	public String getChannel() {
		return channel;
	}

	public String getVer() {
		return ver;
	}

	public void setChannel(final String chl) {
		channel = chl;
	}

	public void setVer(final String ver) {
		this.ver = ver;
	}
	
}
