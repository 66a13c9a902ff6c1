/*
 * Holds the values the embedded page asks for and builds the javascript: URLs that make it ask.
 * The fragment sets language, client ids, base URL, client info and session id, and its chrome
 * client answers the page's prompt calls with getInitData or getClientInfo, matching the message
 * against dataPrompt or clientInfoPrompt. From page script only getSessionId and feedbackJSParams
 * can be called.
 */
package com.telvezo.corporate;

import android.webkit.JavascriptInterface;

public class JSBridge {

	private CorporateFragment view;
	private String language;
	private String clientId;
	private String clientIds;
	private String baseURL;
	private String clientInfo;
	private String sessionId;
	private String JSON = "{" +
			"\"language\":\"zh-TW\", " +
			"\"clientId\":\"CLIENT01\", " +
			"\"clientIds\":\"CLIENT02,CLIENT01\", " +
			"\"baseURL\":\"https://test.broker.example\"" +
			"}";
	public String dataPrompt = "initData";
	public String clientInfoPrompt = "initClientInfo";
	private String params;

	JSBridge(CorporateFragment view) {
		this.view = view;
	}
	
	@JavascriptInterface
	public void feedbackJSParams(String params){
		this.params = params;
	}

	public String getParams(){
		return this.params;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	void setClientIds(String values) {
		this.clientIds = values;
	}

	void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	void setClientInfo(String clientInfo) {
		this.clientInfo = clientInfo;
	}

	@JavascriptInterface
	public String getSessionId() {
		return this.sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	String getClientInfo(){
		return clientInfo;
	}
	
	String getInitData(){
		// Unset fields are concatenated as the text null, so with no session exposed the result
		// contains "sessionId":"null".
		return "{\"language\":\"" + language + "\", \"clientId\":\"" + clientId + "\", \"clientIds\":\"" + clientIds + "\", \"baseURL\":\"" + baseURL + "\"" + ", \"sessionId\":\"" + sessionId + "\"}";
	}
	
	// return JSON object that connected by mobile client to web client; 
	String createJsonFromMobile(){
		//used to inject js into page which has not completely loaded
		return "javascript:(function initJsonFromMobile(){if(typeof(jsonFromMobile) == \"undefined\"){window.jsonFromMobile = prompt(\"" + dataPrompt + "\");}})()";
	}
	
	String createClientInfoFromMobile(){
		// stores the client info in session storage if it is not there yet
		return "javascript:(function initClientInfoFromMobile(){if(getSessionStorage().getItem('clientInfo') == null){getSessionStorage().setItem('clientInfo',prompt(\"" + clientInfoPrompt + "\"));}})()";
	}
}
