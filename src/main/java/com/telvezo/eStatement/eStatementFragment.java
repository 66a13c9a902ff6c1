/*
 * Shows a broker e-statement web page in a WebView inside a tab fragment and feeds it account and
 * session data from the app. onCreateView builds the WebView and bridge. updateBridgeData and
 * loadStatementPage put the language, client id, base URL, session id and client list into the
 * bridge and then load the statement URL. During loading, onProgressChanged injects the init-data
 * script and onPageFinished injects the client-info script. onJsPrompt answers their prompts from
 * the bridge, but only for https pages on the statement host. Account changes reload the page, and
 * visibility changes pause or resume the WebView. A statement download shows a loading overlay,
 * and pdfHandler then opens the saved file in an external PDF viewer.
 */
package com.telvezo.eStatement;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import androidx.core.content.FileProvider;

import com.talrotia.android.MenuFragment;
import com.telvezo.fundInOut.MyWebView;
import com.telvezo.nstd.msg.Client;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.net.StateListener;

import app.popup.AccountListPopup;

import quote.QuoteItem2;

import app.quote3.AShareQuoteFragment;

import app.server.AppSettings;
import app.server.ServerSession;

import app.trade.TradeStorage;

import app.quote4.AppLogger;

public class eStatementFragment extends AShareQuoteFragment implements StateListener {
  private FrameLayout rootLayout;
  private View loadingLayout;
  public MyWebView webView;
  /**
   * The host is built from ServerSession.brokerDomain when the fragment instance is created;
   * isStatementOrigin compares page hosts with this URL's host.
   */
  private String statementUrl = "https://[DOMAIN].broker.example/i/estmt/main".
      replace("[DOMAIN]", ServerSession.brokerDomain);
  public JSBridge jsBridge;
  /**
   * Makes the init-data script load once per page load; cleared whenever progress reports 25 or
   * less.
   */
  public boolean jsonInjected = false;
  /**
   * True from onCreateView until destroyWebView; setUserVisibleHint pauses or resumes the WebView
   * only while it is set.
   */
  public boolean webViewReady = false;
  public boolean visibleToUser = false;
  TextView accountView;
  List<Client> clients;
  AccountListPopup accountSelector;
  /**
   * Captured on click, before the popup shows, so the selection listener can tell whether the
   * account really changed.
   */
  String lastAccountId;
  private String sessionId;
  /**
   * Set when statementUrl itself starts loading and cleared at progress 100; refreshView does not
   * reload meanwhile.
   */
  private boolean mainPageLoading = false;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.initConfig();
    // A WebView from an earlier view creation is destroyed first; rootLayout is still the old root
    // here, so its views are removed.
    if (webView != null) {
      destroyWebView(webView, false);
    }
    View view = inflater.inflate(R.layout.estatement_main, null);
    rootLayout = (FrameLayout) view.findViewById(R.id.root);
    loadingLayout = view.findViewById(R.id.loading_layout);

    webView = new MyWebView(getContext());
    webView.setListener(this);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    lp.addRule(RelativeLayout.BELOW, R.id.account);
    webView.setLayoutParams(lp);
    // Index 0 draws the WebView beneath the layout's other children, so the loading overlay can
    // cover it.
    rootLayout.addView(webView, 0);

    accountView = (TextView) view.findViewById(R.id.sp_acc_id);
    Util.refreshCodeDisplay(accountView);
    Util.setViewEnabledIfHasCodes(accountView);
    // Read once per view creation; updateBridgeData copies it into the bridge.
    sessionId = ServerSession.sessionParams.get("sessionId");

    accountSelector = new AccountListPopup(getActivity());
    accountSelector.setListener(new AccountListPopup.OnAccountSelectListener() {
      @Override public void onAccountSelected(String id) {
        ServerSession.selectedAccount = id;
        accountView.setText(id);
        // Choosing the account that was already shown does not reload the page.
        if (!lastAccountId.equals(accountView.getText().toString())) {
          reloadForAccountChange();
        }
      }
    });
    accountView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        lastAccountId = accountView.getText().toString();
        accountSelector.show(accountView, accountView.getText().toString(), ServerSession.accountIds);
      }
    });

    jsBridge = new JSBridge(this);

    webViewReady = true;
    // setUserVisibleHint may have set visibleToUser before the view existed; that call skipped its
    // work because accountView was null, so the listener, bridge data and first load are done
    // here.
    if (visibleToUser) {
      webView.attachLayoutListener();
    }
    configureWebView();
    if (visibleToUser) {
      updateBridgeData();
      loadStatementPage();
    }
    return view;
  }

  private void configureWebView() {

    WebSettings mSettings = webView.getSettings();
    mSettings.setJavaScriptEnabled(true);
    mSettings.setDomStorageEnabled(true);
    mSettings.setAllowFileAccess(false);
    mSettings.setAllowFileAccessFromFileURLs(false);
    mSettings.setAllowUniversalAccessFromFileURLs(false);
    mSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    // Page script reaches the bridge as window.AndroidFund; only its JavascriptInterface-annotated
    // methods are callable.
    webView.addJavascriptInterface(jsBridge, "AndroidFund");
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setVerticalScrollBarEnabled(false);
    webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    webView.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Recomputed on each navigation so getSessionId follows the page now loading.
        jsBridge.setStatementPage(isStatementOrigin(url));
        // Exact string match: the same page with a query or fragment does not set mainPageLoading.
        if (url.equals(statementUrl)) {
          mainPageLoading = true;
        }
        AppLogger.verbose("eStatement", "onPageStarted process Url = " + url);
      }

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.resendScrollChanged();
        AppLogger.verbose("eStatement", "onPageFinished process Url = " + url);

        // Pages whose URL contains blob:file do not get the client-info script.
        if(!url.contains("blob:file")){
          view.loadUrl(jsBridge.createClientInfoFromMobile());
        }
        AppLogger.verbose("eStatement", "onPageFinished");
      }

      @Override public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        AppLogger.verbose("eStatement", "onLoadResource process Url = " + url);
        // A resource URL containing i/dlStmt is taken as a statement download; the overlay stays
        // until openPdfFile hides it or the tab becomes invisible.
        if (url.contains("i/dlStmt")) {
          loadingLayout.setVisibility(View.VISIBLE);
        }
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AppLogger.verbose("eStatement", "shouldOverride___UrlLoading Url = " + url);
        // Both URLs send the WebView back to the statement main page; returning true stops the
        // original URL from loading.
        if (url.contains("mobile://refresh") || url.contains("/i/declaration")) {
          view.loadUrl(statementUrl);
          return true;
        }
        return false;
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AppLogger.warn("eStatement", "onJsAlert url :" + url);
        AppLogger.warn("eStatement", "onJsAlert message :" + message);
        String msg = "";
        // An alert matching the returncode_n3 text is confirmed silently. Any other message is
        // shown in a non-cancelable dialog titled with the session-expired reminder, and
        // result.confirm runs at once, so page script does not wait for the dialog.
        if (message.equals(getResources().getString(R.string.returncode_n3))) {
          result.confirm();
          return true;
        } else {
          msg = message;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(msg);
        builder.setTitle(getString(R.string.session_expired_reminder));
        builder.setPositiveButton(getString(R.string.confirm), null);
        builder.setCancelable(false);
        builder.create().show();
        result.confirm();
        return true;
      }

      // The page asks for its data through JS prompts keyed by the bridge's keywords
      @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Prompts from pages that are not https on the statement host are cancelled and never
        // receive bridge data.
        if (!isStatementOrigin(url)) {
          result.cancel();
          return true;
        }
        if (message.equals(jsBridge.dataPrompt)) {
          result.confirm(jsBridge.getInitData());
          AppLogger.warn("eStatement", "initData");
        } else if (message.equals(jsBridge.clientInfoPrompt)) {
          result.confirm(jsBridge.getClientInfo());
          AppLogger.warn("eStatement", "initClientInfo");
        } else {
          // Other prompt messages go to the default WebChromeClient handling.
          return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        return true;
      }

      @Override public void onProgressChanged(WebView view, int newProgress) {
        AppLogger.verbose("eStatement", "WebViewChromeClient onProgressChanged");
        // Example: progress 10 clears the flag, 30 loads the script and sets the flag, 80 and 100
        // do nothing; a later navigation that reports low progress re-arms it.
        if (newProgress > 25) {
          if (!jsonInjected) {
            view.loadUrl(jsBridge.createJsonFromMobile());
            jsonInjected = true;
          }
        } else {
          jsonInjected = false;
        }
        if (newProgress == 100) {
          mainPageLoading = false;
        }
        super.onProgressChanged(view, newProgress);
      }
    });
  }

  private boolean isStatementOrigin(String url) {
    if (url == null) {
      return false;
    }
    Uri page = Uri.parse(url);
    String statementHost = Uri.parse(statementUrl).getHost();
    return "https".equalsIgnoreCase(page.getScheme())
        && statementHost != null
        && statementHost.equalsIgnoreCase(page.getHost());
  }

  private void loadStatementPage() {
    clients = TradeStorage.getClients();
    String clientIds = "";
    String clientInfo = "";
    // Example: clients A1 and B2 give clientIds "A1,B2" and clientInfo "[{...},{...}]"; an empty
    // list gives "" and "[]". The break skips the separator after the last client.
    for (int i = 0; i < clients.size(); i++) {
      Gson gson = new Gson();
      Client client = clients.get(i);
      String id = client.getClientId();
      String clientJson = gson.toJson(client);
      clientIds += id;
      clientInfo += clientJson;
      if (i == clients.size() - 1) break;
      clientIds += ",";
      clientInfo += ",";
    }
    jsBridge.setClientIds(clientIds);
    jsBridge.setClientInfo("[" + clientInfo + "]");

    // "---" or empty account text means no account is selected, so a blank page is loaded instead.
    if (accountView.getText().equals("---") || accountView.getText().equals("")) {
      webView.loadUrl("about:blank");
    } else {
      webView.loadUrl(statementUrl);
    }
    webView.requestFocus();
  }

  private void updateBridgeData() {
    // Setting "0" maps to zh-TW, "1" to zh-CN, and any other value to en.
    jsBridge.setLanguage(
        AppSettings.language.equals("0") ? "zh-TW" :
        (AppSettings.language.equals("1") ?  "zh-CN" : "en"));
    // When the account view shows "---", the session's clientId is sent instead.
    String id = accountView.getText().equals("---") ?
        ServerSession.sessionParams.get("clientId") : accountView.getText().toString();
    jsBridge.setClientId(id);
    jsBridge.setBaseURL("https://" + ServerSession.brokerDomain + ".broker.example");
    jsBridge.setSessionId(sessionId);
  }

  private void openPdfFile(String filePath) {
    loadingLayout.setVisibility(View.GONE);
    Uri data = null;
    File file = new File(filePath);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // On API 24 and later, exposing a file URI to another app throws FileUriExposedException, so a
    // FileProvider content URI with a read grant is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Use new FileProvider if on N+
      data = FileProvider.getUriForFile(
          getContext(),
          getContext().getPackageName() + ".fileprovider",
          file);

      // Let the viewer read the file through the content URI
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      data = Uri.fromFile(file); // use old way for older devices
    }

    intent.setDataAndType(data, "application/pdf");

    // Throws if no app can view PDFs; pdfHandler catches this and shows the no-reader toast.
    getContext().startActivity(intent);
  }

  /**
   * Handles only what 0, whose data bundle must carry filePath.
   */
  public Handler pdfHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          try {
            openPdfFile(msg.getData().getString("filePath"));
          } catch (Exception e) {
            e.printStackTrace();
            Util.showToast(getContext(), R.string.no_reader_found);
          }
          break;
      }
    }
  };

  public Handler getMessageHandler() {
    return pdfHandler;
  }

  /**
   * Marks the WebView not ready, detaches it, clears history and cache, optionally blanks it, then
   * pauses and destroys it; the instance must not be used afterwards.
   */
  public void destroyWebView(WebView webView, boolean loadNothing) {
    AppLogger.verbose("eStatement", "eStatementFM destroyWebView");
    webViewReady = false;
    rootLayout.removeAllViews();
    webView.clearHistory();
    webView.clearCache(true);
    if (loadNothing)
      webView.loadUrl("about:blank");
    webView.onPause();
    webView.destroyDrawingCache();
    // pauseTimers affects every WebView in the process, not only this one.
    webView.pauseTimers();
    webView.destroy();
  }

  /**
   * Also detaches the layout listener that resumeWebView and onCreateView attach.
   */
  public void pauseWebView(WebView webView) {
    AppLogger.warn("eStatement", "eStatementFM pauseWebView");
    webView.onPause();
    webView.pauseTimers();
    ((MyWebView) webView).detachLayoutListener();
  }

  public void resumeWebView(WebView webView) {
    AppLogger.warn("eStatement", "eStatementFM resumeWebView");
    webView.onResume();
    webView.resumeTimers();
    ((MyWebView) webView).attachLayoutListener();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    AppLogger.verbose("eStatement", "eStatementFM onDestroy");
    destroyWebView(webView, false);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    visibleToUser = isVisibleToUser;
    // Without a view only the flag is stored; onCreateView acts on it later.
    if (isVisibleToUser && accountView != null) {
      String before = accountView.getText().toString();
      // May change the shown account from the shared selection; if the text changes, the page
      // reloads for the new account.
      Util.restoreSelectedCodeText(accountView, null);
      updateBridgeData();
      // clients stays null until loadStatementPage first runs.
      if (clients == null) {
        loadStatementPage();
      }
      if (!before.equals(accountView.getText().toString())) {
        reloadForAccountChange();
      }
      if (webViewReady) {
        resumeWebView(webView);
      }
    } else {
      if (webViewReady) {
        // Hides a leftover download overlay when leaving the tab.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
          loadingLayout.setVisibility(View.GONE);
        }
        pauseWebView(webView);
      }
    }
  }

  public void reloadForAccountChange() {
    if (accountView.getText().equals("---") || accountView.getText().equals("")) {
      return;
    } else {
      pauseWebView(webView);
      // The new id reaches the page through getInitData when the reloaded page prompts for its
      // data.
      jsBridge.setClientId(accountView.getText().toString());
      resumeWebView(webView);
      webView.loadUrl(statementUrl);
    }
  }

  @Override
  public void onStateChanged(final boolean rjStarted, final boolean webViewSelected, final int tLimit) {
    float translationY;
    // Example: tLimit 300 with unitSize 50 shifts the root up to -250; when the web view is not
    // selected or tLimit is not positive, the shift is reset to 0.
    if (tLimit > 0 && webViewSelected) {
      translationY = -tLimit + MenuFragment.unitSize;
    } else {
      translationY = 0.0F;
    }
    rootLayout.setTranslationY(translationY);
  }

  @Override public void updateQuotes(ArrayList<QuoteItem2> quoteItems) {

  }

  @Override
  public void refreshView() {
    // No reload while the main page is still loading or when no account is selected.
    if (webView != null && !mainPageLoading) {
      String before = accountView.getText().toString();
      if (before.equals("---") || before.equals("")) {
        return;
      } else {
        webView.loadUrl(statementUrl);
      }
    }
  }
}
