/*
 * Reply to a version check that reads the return code from ResponseMsg and carries a url.
 */
package com.telvezo.nstd.msg;

public class CheckVersionResponse extends ResponseMsg {
	private String url;
	public static final String VER_UNSUPP = "7";
	public static final String VER_UPG_AVAIL = "6";
	
    public CheckVersionResponse() {
    	msgType = "checkVersion"; //$NON-NLS-1$
    }

	public String getUrl() {
		return url;
	}

	/**
	 * Uses an exact string match: "7" means unsupported and "6" means an upgrade is available, so
	 * "07" matches neither. A null return code throws NullPointerException.
	 */
	public boolean isUnsupported() {
		return getReturnCode().equals(VER_UNSUPP);
	}

	public boolean isUpgradeAvailable() {
		return getReturnCode().equals(VER_UPG_AVAIL);
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
