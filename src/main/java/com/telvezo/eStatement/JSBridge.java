/*
 * Holds the values the statement web page needs and delivers them two ways: as small scripts that
 * the fragment loads into the WebView, which call prompt with a keyword, and as methods exposed to
 * page script through the JavaScript interface. The fragment fills the values through the setters
 * before loading the page. Its prompt handler answers the two keywords with getInitData and
 * getClientInfo. On every page start it sets the statementPage flag, which gates getSessionId.
 */
package com.telvezo.eStatement;

import android.webkit.JavascriptInterface;

import com.telvezo.fundInOut.SavePdfTask;

import app.quote4.AppLogger;

class JSBridge {
  private String JSON = "{\"language\":\"zh-TW\", \"clientId\":\"DEMO01\", \"clientIds\":\"DEMO02,DEMO01\", \"baseURL\":\"https://test.broker.example\"}";
  private String language;
  private String clientId;
  private String clientIds;
  private String clientInfo;
  private String baseURL;
  private String params;
  private String sessionId;
  /**
   * Written on the UI thread at each page start and read by getSessionId, which runs on a WebView
   * background thread like any JavascriptInterface method, hence volatile.
   */
  private volatile boolean statementPage = false;

  /**
   * Keyword carried by the page's prompt call; the fragment's onJsPrompt compares the message with
   * this field and the next one to choose the reply.
   */
  public String dataPrompt = "initData";
  public String clientInfoPrompt = "initClientInfo";

  private eStatementFragment view;

  JSBridge(eStatementFragment view) {
    this.view = view;
  }

  // Script that asks the app for the init data through a JS prompt, once per page
  String createJsonFromMobile() {
    // The typeof guard stops a page that already has window.jsonFromMobile from prompting again.
    String script = "javascript:" +
            "(function initJsonFromMobile(){" +
            "if(typeof(jsonFromMobile) == \"undefined\"){" +
            "window.jsonFromMobile = prompt(\"" + dataPrompt + "\");" +
            "}" +
            "})()";
    return script;
  }

  // Script that stores the client info from the app in the page's session storage
  String createClientInfoFromMobile() {
    // Does nothing when the page's getSessionStorage() already holds a clientInfo entry, so the
    // first stored value stays for that storage.
    String script = "javascript:" +
            "(function initClientInfoFromMobile(){" +
            "if(getSessionStorage().getItem('clientInfo') == null){" +
            "getSessionStorage().setItem('clientInfo',prompt(\"" + clientInfoPrompt + "\"));" +
            "}" +
            "})()";
    return script;
  }

  String getInitData() {
    // Plain concatenation: a field never set appears as the text null inside quotes, e.g.
    // "sessionId":"null".
    String data = "{\"language\":\"" +
        language +
        "\", \"clientId\":\"" +
        clientId +
        "\", \"clientIds\":\"" +
        clientIds +
        "\", \"baseURL\":\"" +
        baseURL +
        "\", \"sessionId\":\"" +
        sessionId +
        "\"}";
    return data;
  }

  String getClientInfo() {
    return clientInfo;
  }

  @JavascriptInterface
  public String getSessionId() {
    // Returns the id only while the last page to start loading is https on the statement host;
    // otherwise null.
    return statementPage ? sessionId : null;
  }

  void setStatementPage(boolean statementPage) {
    this.statementPage = statementPage;
  }

  @JavascriptInterface
  public void mobileDisplayFile(byte[] bytes, String suggestedFilename, String mimeType) {
    AppLogger.warn("eStatement", "mobileDisplayFile");
    SavePdfTask task = new SavePdfTask(view.getMessageHandler(), view.getContext());
    task.execute(bytes, mimeType);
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

  void setClientInfo(String clientInfo) {
    this.clientInfo = clientInfo;
  }

  void setBaseURL(String baseURL) {
    this.baseURL = baseURL;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  @JavascriptInterface
  public void feedbackJSParams(String params) {
    this.params = params;
  }

  public String getParams() {
    return params;
  }
}
