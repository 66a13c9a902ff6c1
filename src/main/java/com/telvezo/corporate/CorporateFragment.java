/*
 * Hosts a broker web page under an account picker inside a quote fragment. onCreateView builds a
 * fresh web view, registers the JSBridge and installs clients that log loads, inject scripts and
 * answer prompts. Once progress passes 25% a script asks for init data through prompt, and each
 * finished page gets one asking for client info; onJsPrompt answers only https pages on the entry
 * page's host. setUserVisibleHint drives the lifecycle: when shown it pushes bridge values, loads
 * clients once, switches account if needed and resumes the view; when hidden it pauses it.
 */
package com.telvezo.corporate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.StateListener;
import app.popup.AccountListPopup;
import app.quote3.AShareQuoteFragment;
import app.server.AppSettings;
import app.server.ServerSession;
import app.trade.TradeStorage;

import com.talrotia.android.MenuFragment;
import com.telvezo.fundInOut.MyWebView;
import com.telvezo.nstd.msg.Client;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;
import com.google.gson.Gson;

import quote.QuoteItem2;
import app.quote4.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class CorporateFragment extends AShareQuoteFragment implements StateListener {

  private String sessionId;
  public JSBridge jsBridge;
  String previousAccountId;
  TextView accountIdView;
  AccountListPopup accountPicker;
  private FrameLayout rootLayout;
  private View loadingLayout;
  public MyWebView webView;

  /**
   * Entry page; its host is the only one isBrokerPage accepts, and starting this exact URL is what
   * sets loadingUrl.
   */
  private String url = "https://[DOMAIN].broker.example/i/corpaction/main".replace("[DOMAIN]", ServerSession.brokerDomain);
  /**
   * Reset whenever progress is at or below 25%, so each load injects the init-data script once.
   */
  public boolean jsonInjected = false;
  /**
   * viewCreated and visibleToUser let a visibility hint that comes before onCreateView be replayed
   * once the views exist.
   */
  public boolean viewCreated = false;
  public boolean visibleToUser = false;
  /**
   * True from the start of the entry page until progress reaches 100; refreshView does not reload
   * meanwhile.
   */
  private boolean loadingUrl = false;
  /**
   * Null until the first visible hint after view creation; refreshClients fills it, so clients are
   * read once per fragment instance.
   */
  List<Client> clients;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // When the view is rebuilt, the previous web view is torn down before a new one replaces it.
    if (webView != null) {
      destroyWebView(webView, false);
    }
    View rootView = inflater.inflate(R.layout.corporate_main, null);
    rootLayout = (FrameLayout) rootView.findViewById(R.id.root);
    loadingLayout = rootView.findViewById(R.id.loading_layout);

    // 建立WebView
    webView = new MyWebView(getContext());
    webView.setListener(this);
    RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    wlp.addRule(RelativeLayout.BELOW, R.id.account);
    webView.setLayoutParams(wlp);
    // Index 0 places the web view beneath the root's existing children.
    rootLayout.addView(webView, 0);

    // Account
    accountIdView = (TextView) rootView.findViewById(R.id.sp_acc_id);
    Util.initAccountView(accountIdView);
    Util.styleAccountView(accountIdView);
    sessionId = ServerSession.sessionParams.get("sessionId");
    accountPicker = new AccountListPopup(getActivity());
    accountPicker.setListener(new AccountListPopup.OnAccountSelectListener() {
      @Override
      public void onAccountSelected(String accountId) {
        ServerSession.selectedAccount = accountId;
        accountIdView.setText(accountId);
        // previousAccountId is captured when the picker opens, so the page reloads only when the
        // chosen account differs.
        if (!previousAccountId.equals(accountIdView.getText().toString())) {
          // refresh page;
          switchAccount();
        }
      }
    });
    accountIdView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        previousAccountId = accountIdView.getText().toString();
        accountPicker.show(accountIdView, accountIdView.getText().toString(), ServerSession.accountIds);
      }
    });

    // JS
    jsBridge = new JSBridge(this);

    // Must come after the bridge is created, since setupWebView registers jsBridge with the page.
    setupWebView();

    // Replays a visibility hint that arrived before accountIdView and webView existed.
    viewCreated = true;
    if (visibleToUser) {
      setUserVisibleHint(true);
    }

    return rootView;
  }

  private void setupWebView() {
    WebSettings settings = webView.getSettings();
    // The page and the injected scripts need JavaScript and DOM storage, and the client-info
    // script reads a session storage through the page; local file access is switched off.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    // Page script reaches the bridge as window.AndroidFund; only its @JavascriptInterface methods
    // are callable from there.
    webView.addJavascriptInterface(jsBridge, "AndroidFund");
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setVerticalScrollBarEnabled(false);
    webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    webView.setWebViewClient(new CorporateWebViewClient());
    webView.setWebChromeClient(new CorporateChromeClient());
  }

  /**
   * True only for https URLs whose host equals the entry page's host, ignoring case; null or any
   * other URL gives false. It decides whether the session id and prompt answers are exposed.
   */
  private boolean isBrokerPage(String pageUrl) {
    if (pageUrl == null) {
      return false;
    }
    Uri page = Uri.parse(pageUrl);
    String baseHost = Uri.parse(url).getHost();
    return "https".equalsIgnoreCase(page.getScheme()) && page.getHost() != null
        && page.getHost().equalsIgnoreCase(baseHost);
  }

  private class CorporateWebViewClient extends WebViewClient {

    @Override
    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);
      AppLogger.info("Corporate", "onLoadResource process Url = " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      webView.resendScrollChanged();
      AppLogger.info("Corporate", "onPageFinished process Url = " + url);
      // Inject the clientInfo JSON unless a blob file is shown
      if (!url.contains("blob:file")) {
        // Runs on every finished page other than blob files, but the script prompts only when
        // session storage lacks clientInfo.
        view.loadUrl(jsBridge.createClientInfoFromMobile());
      }
      AppLogger.info("Corporate", "onPageFinished");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // The session id is set or cleared before each page starts, so script on another host
      // calling getSessionId gets null.
      jsBridge.setSessionId(isBrokerPage(url) ? sessionId : null);
      // Exact string match: a redirect or an added query string does not set loadingUrl.
      if (url.equals(CorporateFragment.this.url)) {
        loadingUrl = true;
      }
      AppLogger.info("Corporate", "onPageStarted process Url = " + url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      AppLogger.info("Corporate", "shouldOverride___UrlLoading Url = " + url);

      // These URLs load the entry page instead; returning true cancels the original navigation.
      if (url.contains("mobile://refresh") || url.contains("/i/declaration") || url.equals("file:///i/corpaction/index.html")) {
        view.loadUrl(CorporateFragment.this.url);
        return true;
      }
      return false;
    }

  }

  ;

  private class CorporateChromeClient extends WebChromeClient {

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
      AppLogger.debug("Corporate", "onJsAlert" + " url :" + url);
      AppLogger.debug("Corporate", "onJsAlert" + " message :" + message);

      AlertDialog.Builder builder;
      // One message is confirmed silently, one is shown as is with an empty confirm handler, and
      // any other is shown under a session-expired title. The JS result is confirmed at once, so
      // the page does not wait for the dialog.
      if (message.equals(getResources().getString(R.string.returncode_n3))) {
        result.confirm();
        return true;
      } else if (message.equals(getResources().getString(R.string.corporate_msg))) {
        builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.corporate_msg));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            ;
          }
        });
      } else {
        builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setTitle(getString(R.string.session_expired_reminder));
        builder.setPositiveButton(getString(R.string.confirm), null);
      }
      // Not cancelable, so the dialog closes only through its button.
      builder.setCancelable(false);
      AlertDialog dialog = builder.create();
      dialog.show();
      result.confirm();
      return true;
    }

    /**
     * Answers the prompts injected through JSBridge with the init data
     * or the client info JSON.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
      // Prompts from other origins are cancelled, so the page receives null and init data and
      // client info reach only the broker host.
      if (!isBrokerPage(url)) {
        result.cancel();
        return true;
      }
      // The bridge's prompt strings serve as request keys; an unknown message is cancelled.
      if (message.equals(jsBridge.dataPrompt)) {
        result.confirm(jsBridge.getInitData());
        AppLogger.debug("Corporate", "initData");
      } else if (message.equals(jsBridge.clientInfoPrompt)) {
        result.confirm(jsBridge.getClientInfo());
        AppLogger.debug("Corporate", "initClientInfo");
      } else {
        result.cancel();
      }
      return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      AppLogger.info("Corporate", "WebViewChromeClient onProgressChanged");
      /*
       * Make sure that WebView cannot inject any JS when loading page at
       * below 25% first inject JSON from client to index.html after loading
       * index.html within 25% webloading
       */
      if (newProgress <= 25) {
        jsonInjected = false;
      } else if (!jsonInjected) {
        // The script also skips the prompt when jsonFromMobile already exists on the page.
        view.loadUrl(jsBridge.createJsonFromMobile());
        jsonInjected = true;
      }

      // Ends the window in which refreshView will not reload.
      if (newProgress == 100) {
        loadingUrl = false;
      }
      super.onProgressChanged(view, newProgress);
    }
  }

  @Override
  public void updateQuotes(ArrayList<QuoteItem2> quotelist) {
  }

  @Override
  public void refreshView() {
    if (webView != null) {
      if (!loadingUrl) {
        String currentAccountId = accountIdView.getText().toString();
        // "---" and an empty text mean no account is selected, so nothing loads.
        if (!currentAccountId.equals("---") && !currentAccountId.equals("")) {
          webView.loadUrl(url);
        }
      }
    }
  }

  public void destroyWebView(WebView view, boolean clearTemplate) {
    AppLogger.info("Corporate", "CorporateFM destroyWebView");
    viewCreated = false;
    // Removes every child of the root layout, not only the web view.
    rootLayout.removeAllViews();
    view.clearHistory();
    view.clearCache(true);
    if (clearTemplate) {
      view.loadUrl("about:blank");
    }
    view.onPause();
    view.destroyDrawingCache();
    view.pauseTimers();
    view.destroy();
  }

  /**
   * Pairs with resumeWebView; MyWebView's layout listener is detached while paused and attached
   * again on resume.
   */
  public void pauseWebView(WebView view) {
    AppLogger.debug("Corporate", "CorporateFM pauseWebView");
    view.onPause();
    view.pauseTimers();
    ((MyWebView) view).detachLayoutListener();
  }

  public void resumeWebView(WebView view) {
    AppLogger.debug("Corporate", "CorporateFM resumeWebView");
    view.onResume();
    view.resumeTimers();
    ((MyWebView) view).attachLayoutListener();
  }

  public void switchAccount() {
    // Pausing and resuming around setClientId, then reloading the entry page, makes the page start
    // over and fetch init data carrying the new client id.
    if (!accountIdView.getText().equals("---") && !accountIdView.getText().equals("")) {
      pauseWebView(webView);
      jsBridge.setClientId(accountIdView.getText().toString());
      resumeWebView(webView);
      webView.loadUrl(url);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    AppLogger.info("Corporate", "CorporateFM onDestroy");
    destroyWebView(webView, false);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    visibleToUser = isVisibleToUser;
    // The shown account is read before Util.updateAccountView may change it; if the text differs
    // afterwards, the page reloads under the new account.
    if (isVisibleToUser && viewCreated) {
      String lastUsedAcc = accountIdView.getText().toString();
      Util.updateAccountView(accountIdView, null);
      updateBridgeParams();
      if (clients == null) {
        refreshClients();
      }
      if (!lastUsedAcc.equals(accountIdView.getText().toString())) {
        switchAccount();
      }
      if (viewCreated) {
        resumeWebView(webView);
      }
    } else {
      if (viewCreated) {
        // On hide the loading overlay is dismissed and the page paused; before view creation
        // nothing happens.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
          loadingLayout.setVisibility(View.GONE);
        }
        pauseWebView(webView);
      }
    }
  }

  /**
   * Joins client ids with commas and Gson-serialised clients into a JSON array: clients A and B
   * give "A,B" and "[{...},{...}]". The break before the last separator avoids a trailing comma;
   * an empty list gives "" and "[]". The entry page loads only when an account is shown, else a
   * blank page.
   */
  private void refreshClients() {
    clients = TradeStorage.getClients();
    String clientIds = "";
    String clientInfos = "";
    for (int i = 0; i < clients.size(); i++) {
      Gson gson = new Gson();
      Client client = clients.get(i);
      String accountId = client.getClientId();
      String clientInfo = gson.toJson(client);
      clientIds += accountId;
      clientInfos += clientInfo;
      if (i == clients.size() - 1) break;
      clientIds += ",";
      clientInfos += ",";
    }
    jsBridge.setClientIds(clientIds);
    jsBridge.setClientInfo("[" + clientInfos + "]");
    if (accountIdView.getText().equals("---") || accountIdView.getText().equals("")) {
        webView.loadUrl("about:blank");
    } else {
      webView.loadUrl(url);
    }
    webView.requestFocus();
  }

  private void updateBridgeParams() {
    String language;
    // Language setting "0" maps to zh-TW, "1" to zh-CN, anything else to en.
    if (AppSettings.language.equals("0")) {
      language = "zh-TW";
    } else if (AppSettings.language.equals("1")) {
      language = "zh-CN";
    } else {
      language = "en";
    }
    jsBridge.setLanguage(language);
    String accountID;
    // With no account shown, the session's clientId is sent instead.
    if (accountIdView.getText().equals("---")) {
      accountID = ServerSession.sessionParams.get("clientId");
    } else {
      accountID = accountIdView.getText().toString();
    }
    jsBridge.setClientId(accountID);
    jsBridge.setBaseURL("https://" + ServerSession.brokerDomain + ".broker.example");
    // The page currently loaded decides whether the bridge exposes the session id.
    jsBridge.setSessionId(isBrokerPage(webView.getUrl()) ? sessionId : null);
  }

  @Override
  public void onStateChanged(boolean isroot, boolean isMoving, int state) {
    // While moving with a positive state the root shifts by unitSize minus state: state 100 and
    // unitSize 40 give -60; otherwise it returns to 0.
    if (state > 0 && isMoving) {//正在移動
      rootLayout.setTranslationY(-state + MenuFragment.unitSize);
    } else {
      rootLayout.setTranslationY(0);
    }
  }

}
