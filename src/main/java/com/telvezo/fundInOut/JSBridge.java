package com.telvezo.fundInOut;

import android.webkit.JavascriptInterface;

/**
 * The fund in/out page's bridge ("AndroidFund"): the data the page asks for through
 * prompt("initData") and prompt("initClientInfo"), the scripts that ask for it, and the calls the
 * page makes (session id, its parameters, and on KitKat the file chooser).
 */
public class JSBridge {
	private final FundInOutFragment fragment;
	private String language;
	private String clientId;
	private String clientIds;
	private String baseURL;
	private String clientInfo;
	private String sessionId;
	private String params;
	public String dataPrompt = "initData";
	public String clientInfoPrompt = "initClientInfo";

	JSBridge(FundInOutFragment fragment) {
		this.fragment = fragment;
	}

	@JavascriptInterface
	public void feedbackJSParams(String params) {
		this.params = params;
	}

	public String getParams() {
		return params;
	}

	@JavascriptInterface
	public String getSessionId() {
		return sessionId;
	}

	/** Opens the chooser for an upload; the file comes back through readBase64ToFileFromMobile. */
	@JavascriptInterface
	public void openFileChooser() {
		fragment.webView.post(new Runnable() {
			@Override
			public void run() {
				fragment.openFileChooserIntent();
			}
		});
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	void setClientIds(String clientIds) {
		this.clientIds = clientIds;
	}

	void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	void setClientInfo(String clientInfo) {
		this.clientInfo = clientInfo;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	String getClientInfo() {
		return clientInfo;
	}

	String getInitData() {
		return "{\"language\":\"" + language + "\", \"clientId\":\"" + clientId + "\", \"clientIds\":\"" + clientIds + "\", \"baseURL\":\"" + baseURL + "\", \"sessionId\":\"" + sessionId + "\"}";
	}

	String createJsonFromMobile() {
		return "javascript:(function initJsonFromMobile(){if(typeof(jsonFromMobile) == \"undefined\"){window.jsonFromMobile = prompt(\"" + dataPrompt + "\");}})()";
	}

	String createClientInfoFromMobile() {
		return "javascript:(function initClientInfoFromMobile(){if(getSessionStorage().getItem('clientInfo') == null){getSessionStorage().setItem('clientInfo',prompt(\"" + clientInfoPrompt + "\"));}})()";
	}

	/** KitKat's WebView opens no file chooser: the page's upload goes through the bridge instead. */
	String createUploadFileMethodForKitkat() {
		return "javascript:(function initUploadFromMobile(){window.uploadFileFromMobile = function(){AndroidFund.openFileChooser();};})()";
	}
}
