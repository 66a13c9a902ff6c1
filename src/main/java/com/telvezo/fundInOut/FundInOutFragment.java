/*
 * Hosts a funding web page in a WebView for the account chosen in a header selector, and answers
 * that page's native calls. When the fragment becomes visible, setUserVisibleHint fills the
 * JSBridge with language, client id, base URL, session id and the client list, then loads fundUrl.
 * The page reads that data through the "AndroidFund" interface, through injected javascript: URLs,
 * and through prompt() messages that onJsPrompt answers. File uploads go from the page's chooser
 * request to a system chooser launched with request code 321, and onActivityResult sends the
 * picked or captured file back. Parent menus drive the fragment through setUserVisibleHint,
 * refreshView and pdfHandler.
 */
package com.telvezo.fundInOut;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.talrotia.android.MenuFragment;
import com.telvezo.nstd.msg.Client;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;
import com.google.gson.Gson;

import app.quote3.AShareQuoteFragment;
import app.net.PermissionHelper;
import app.net.StateListener;
import app.quote4.AppLogger;
import app.popup.AccountListPopup;
import quote.QuoteItem2;
import app.server.AppSettings;
import app.server.ServerSession;
import app.trade.TradeStorage;
import ui.trade.TradeMenuFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also a StateListener; onStateChanged shifts the whole layout vertically.
 */
public class FundInOutFragment extends AShareQuoteFragment implements StateListener {

    /**
     * Receives pop-up windows the page opens (see onCreateWindow); set through newInstance or
     * setHost before the page can open one.
     */
    private TradeMenuFragment fundHost;

    /**
     * Recreated on every onCreateView; pauseWebView and resumeWebView cast it to MyWebView, so it
     * must stay that type.
     */
    public MyWebView webView;

    /**
     * Exposed to page scripts as "AndroidFund" and also builds the javascript: snippets injected
     * on load; it is created in onCreateView before initWebSettings registers it.
     */
    public JSBridge jsBridge;

    /**
     * Shows the selected account id; the text "---" or "" means there is no account, and then the
     * funding page is not loaded.
     */
    TextView clientIdView;

    /**
     * Stays null until the first visible load, so loadClientsAndPage runs once per fragment
     * instance.
     */
    private List<Client> clients;

    /**
     * Set once the JSON snippet has been injected for the current load; onProgressChanged clears
     * it early in every load.
     */
    public boolean jsInjected = false;

    /**
     * True only between onCreateView and destroyWebView; visibility changes outside that window
     * must not touch the views.
     */
    boolean viewReady = false;//for checking pause/resume

    private FrameLayout rootLayout;
    AccountListPopup accountSelector;//popup window
    /**
     * Overlay shown while a pay slip downloads; the click listener set to null in onCreateView
     * keeps it in the clickable state, and it is hidden again by openPdf, onCreateWindow or a
     * visibility change.
     */
    private View loadingLayout;

    /**
     * The "[DOMAIN]" token is replaced with ServerSession.brokerDomain in onCreateView, before any
     * load; isFundPage compares other URLs against the resulting scheme and host.
     */
    public String fundUrl = "https://[DOMAIN].telvezo.com.hk/i/acctrans/main";

    /**
     * Account id captured when the selector opens, so that onAccountSelected reloads only on a
     * real change.
     */
    String lastSelectedClientId;

    private String sessionId;

    public int sdkVersion;

    /**
     * Stored even before the view exists, so that onCreateView can apply a visibility that arrived
     * earlier.
     */
    public boolean visibleToUser = false;

    /**
     * True from the start of an exact fundUrl load until progress reaches 100; refreshView does
     * not reload while it is set.
     */
    private boolean pageLoading = false;

    /**
     * Only one of these two callbacks is used per request: fileCallback for the older
     * openFileChooser hooks, filePathCallback for onShowFileChooser.
     */
    private ValueCallback<Uri> fileCallback; // upload file
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Camera target from the last chooser launch; when the camera returns no data intent,
     * onActivityResult falls back to cameraPhotoPath first, then cameraUri.
     */
    private String cameraPhotoPath;
    private Uri cameraUri = null;
    /**
     * Subfolder appended to Util.getStoragePath(1, ...) for captured photos.
     */
    private String uploadDir = "/core/image";

    private class FundWebViewClient extends WebViewClient {

        /**
         * Marks a load as in progress only when the URL equals fundUrl exactly; a redirect or a
         * URL with a query string leaves pageLoading unchanged.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (url.equals(fundUrl)) {
                pageLoading = true;
            }
            AppLogger.verbose("FundInOrOut", "onPageStarted Url = " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs before the fund-page check, so every finished page, fund page or not, gets its
            // scroll state pushed again.
            webView.resendScrollChanged();
            AppLogger.verbose("FundInOrOut", "onPageFinished process Url = " + url);
            if (!isFundPage(url)) {
                return;
            }
            // Once the page is loaded, client info is pushed to any page on the fund host, not
            // just fundUrl itself.
            view.loadUrl(jsBridge.createClientInfoFromMobile());

            // On API 19 only, the withdrawal page gets the readBase64ToFileFromMobile helper that
            // the KitKat branch of onActivityResult calls after a pick.
            if (isKitKat() && url.contains("/fundwithdrawal")) {
                view.loadUrl(jsBridge.createUploadFileMethodForKitkat());
            }
            AppLogger.verbose("FundInOrOut", "onPageFinished");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLogger.verbose("FundInOrOut", "shouldOverride___UrlLoading Url = " + url);
            //reload fund in page
            if (url.contains("mobile://refresh") || url.contains("/i/declaration")) {
                view.loadUrl(fundUrl);
                return true;
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

            // A pay slip request shows the overlay; pdfHandler hides it again when the PDF is
            // opened.
            if (url.contains("/dlPaySlip")) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private class FundChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AppLogger.debug("FundInOrOut", "onJsAlert url :" + url);
            AppLogger.debug("FundInOrOut", "onJsAlert message :" + message);
            // This known message is swallowed with no dialog.
            if (message.equals(getResources().getString(R.string.returncode_n3))) {
                result.confirm();
                return true;
            } else if (message.equals(getResources().getString(R.string.fundinout_msg))) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setMessage(getResources().getString(R.string.fundinout_msg));
                alertDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.setCancelable(false);
                AlertDialog dialogConfirm = alertDialog.create();
                dialogConfirm.show();
                result.confirm();
                return true;
            } else {
                // Any other message is shown under the session-expired title.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setMessage(message);
                alertDialog.setTitle(getString(R.string.session_expired_reminder));
                alertDialog.setPositiveButton(getString(R.string.confirm), null);
                alertDialog.setCancelable(false);
                AlertDialog dialogConfirm = alertDialog.create();
                dialogConfirm.show();
                result.confirm();
                return true;
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (!isFundPage(url)) {
                result.cancel();
                return true;
            }
            if (message.equals(jsBridge.dataPrompt)) {
                result.confirm(jsBridge.getInitData());
                AppLogger.debug("FundInOrOut", "initData");
            } else if (message.equals(jsBridge.clientInfoPrompt)) {
                result.confirm(jsBridge.getClientInfo());
                AppLogger.debug("FundInOrOut", "initClientInfo");
            } else {
                result.cancel();
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            AppLogger.verbose("FundInOrOut", "WebViewChromeClient onProgressChanged");

            // Progress at or below 25 counts as a new load and re-arms injection. Example: 10
            // clears jsInjected, 40 injects and sets it, 80 is skipped, and the next load's 10
            // clears it again.
            if (newProgress <= 25) {
                jsInjected = false;
            } else {
                if (!jsInjected && isFundPage(view.getUrl())) {
                    view.loadUrl(jsBridge.createJsonFromMobile());
                    jsInjected = true;
                }
            }

            // Ends the guard that onPageStarted set, so refreshView can reload again.
            if (newProgress == 100) {
                pageLoading = false;
            }

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            AppLogger.debug("FundInOrOut", "onCreateWindow");
            loadingLayout.setVisibility(View.GONE);
            fundHost.showFundInTicket(resultMsg);
            return true;
        }

        // for AOS 3.0 <=
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            AppLogger.debug("FundInOrOut", "AOS < 3.0 openFileChooser");
            fileCallback = uploadMsg;
            openFileChooserIntent();
        }

        // for AOS 3.0 - AOS 4.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            AppLogger.debug("FundInOrOut", "AOS 3.0 - 4.0 openFileChooser");
            fileCallback = uploadMsg;
            openFileChooserIntent();
        }

        // for AOS 4.1 - AOS 4.3
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            AppLogger.debug("FundInOrOut", "AOS 4.1 - 4.3 openFileChooser");
            fileCallback = uploadMsg;
            openFileChooserIntent();
        }

        // for AOS 5.0 >
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            AppLogger.debug("FundInOrOut", "AOS >= 5.0 onShowFileChooser");
            if (FundInOutFragment.this.filePathCallback != null) {
                FundInOutFragment.this.filePathCallback.onReceiveValue(null);
            }
            FundInOutFragment.this.filePathCallback = filePathCallback;
            checkStoragePermissionAndOpen();
            return true;
        }
    }

    /**
     * Callers send what 0 with a "filePath" string in the message data; any failure while opening,
     * such as having no PDF viewer, turns into a toast. Other what values are ignored.
     */
    public Handler pdfHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        openPdf(msg.getData().getString("filePath"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.debug("FundInOrOut", "no file Reader");
                        Util.showToast(getContext(), R.string.no_reader_found);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The host must be set before the page opens a window, because onCreateWindow calls fundHost
     * directly.
     */
    public static FundInOutFragment newInstance(TradeMenuFragment host) {
        FundInOutFragment frag = new FundInOutFragment();
        frag.setHost(host);
        return frag;
    }

    private boolean isFundPage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri fund = Uri.parse(fundUrl);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(fund.getHost())
                && page.getScheme() != null && page.getScheme().equalsIgnoreCase(fund.getScheme());
    }

    /**
     * Must run after jsBridge is created; this sets the only place that registers the bridge and
     * installs both clients on the current webView.
     */
    private void initWebSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); //Set JS
        settings.setDomStorageEnabled(true); //Set DomStorage
        settings.setJavaScriptCanOpenWindowsAutomatically(true); //Set JS open window
        settings.setSupportMultipleWindows(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Cached here; isKitKat reads this value, so it reports false until this method has run.
        sdkVersion = Build.VERSION.SDK_INT;

        AppLogger.verbose("FundInOrOut", "CurrentAPI = " + sdkVersion);
        webView.setLayerType(sdkVersion >= Build.VERSION_CODES.KITKAT ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);

        // On API levels below 17 these built-in interfaces are removed from the page's reach,
        // leaving only the bridge added next.
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        webView.addJavascriptInterface(jsBridge, "AndroidFund");

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        webView.setWebViewClient(new FundWebViewClient());
        webView.setWebChromeClient(new FundChromeClient());
    }

    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus ".jpg", so two captures in the
     * same second get the same file. The folder is created on demand; if mkdirs fails, the
     * returned File still points into the missing folder.
     */
    private File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        File storageDir = new File(Util.getStoragePath(1, getActivity()) + uploadDir);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return new File(storageDir, imageFileName + ".jpg");
    }

    /**
     * Inserts an empty image row into MediaStore, using external storage when it is mounted and
     * internal otherwise; the returned content Uri is the camera's target on API 29 and later, and
     * it can be null if the insert fails.
     */
    private Uri insertImageUri() {
        Uri contentUri = null;
        ContentValues contentValues = new ContentValues();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            contentUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            contentUri = getContext().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, contentValues);
        }
        return contentUri;
    }

    /**
     * Builds two strings from the stored clients in list order: ids joined with commas, and each
     * client's Gson JSON joined with commas inside brackets. Two clients A and B give "A,B" and
     * "[{...},{...}]"; an empty list gives "" and "[]".
     */
    private void loadClientsAndPage() {
        clients = TradeStorage.getClients();
        String clientIds = "";
        String clientInfos = "";
        for (int i = 0; i < clients.size(); i++) {
            Gson gson = new Gson();
            Client client = clients.get(i);
            String id = client.getClientId();
            String clientJson = gson.toJson(client);
            clientIds += id;
            clientInfos += clientJson;
            // Stopping before the separator on the last item avoids a trailing comma.
            if (i == clients.size() - 1)
                break;
            clientIds += ",";
            clientInfos += ",";
        }
        jsBridge.setClientIds(clientIds);
        clientInfos = "[" + clientInfos + "]";
        jsBridge.setClientInfo(clientInfos);
        // The funding page is loaded only for a real account; otherwise a blank page replaces
        // whatever was shown.
        if (!clientIdView.getText().equals("---") && !clientIdView.getText().equals("")) {
            webView.loadUrl(fundUrl);
        } else {
            webView.loadUrl("about:blank");
        }
        webView.requestFocus();
    }

    private void syncJsBridgeConfig() {
        //initial params
        String language;
        // Language code "0" maps to zh-TW, "1" to zh-CN, and anything else to en.
        if (AppSettings.language.equals("0"))
            language = "zh-TW";
        else if (AppSettings.language.equals("1"))
            language = "zh-CN";
        else
            language = "en";
        jsBridge.setLanguage(language);
        // With no account shown, the session's own clientId is sent instead.
        if (clientIdView.getText().equals("---"))
            jsBridge.setClientId(ServerSession.sessionParams.get("clientId"));
        else
            jsBridge.setClientId(clientIdView.getText().toString());
        jsBridge.setBaseURL("https://" + ServerSession.brokerDomain + ".telvezo.com.hk");
        jsBridge.setSessionId(sessionId);
    }


    /**
     * Matches by substring, ignoring case, so "A.JPG" and "photo.jpg.txt" both count as images.
     */
    public static boolean isImageFile(String path) {
        String image[] = {".jpg", ".jpeg", ".png", ".bmp", ".gif"};
        for (int i = 0; i < image.length; i++) {
            String img = image[i];
            if (path.toLowerCase().contains(img)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(21)
    private void handleMultiFileResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 321) {
            if (filePathCallback == null) {
                return;
            }
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
            // Null means cancelled or no data; the callback is finished in every case.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    /**
     * Builds a view intent for the file at path. From API 24 on, a FileProvider content Uri with
     * read permission is used, because raw file Uris can't be shared there; earlier levels use the
     * file Uri. startActivity throws if no viewer exists, which pdfHandler turns into a toast.
     */
    private void openPdf(String path) {
        loadingLayout.setVisibility(View.GONE);
        File file = new File(path);

        Uri uri = null;

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    file);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        viewIntent.setDataAndType(uri, "application/pdf");
        getContext().startActivity(viewIntent);
    }

    @Override
    public void refreshView() {
        // refresh web page
        if (webView != null && !pageLoading) {
            String clientId = clientIdView.getText().toString();
            if (!clientId.equals("---") && !clientId.equals("")) {
                webView.loadUrl(fundUrl);
            }
        }
    }

    @Override
    public void updateQuotes(ArrayList<QuoteItem2> quoteItems) {
        //This page cannot display any quotes
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle save) {
        AppLogger.debug("FundInOrOut", "FundInOrOut onCreateView ");
        super.initConfig();
        if (webView != null) {
            destroyWebView(webView, false);
        }

        View root = inflater.inflate(R.layout.fundin_main, null);
        rootLayout = (FrameLayout) root.findViewById(R.id.root);
        loadingLayout = root.findViewById(R.id.loading_layout);

        // After the first call the token is gone, so later calls leave fundUrl as it is.
        fundUrl = fundUrl.replace("[DOMAIN]", ServerSession.brokerDomain);

        webView = new MyWebView(getContext());
        webView.setListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.account);
        webView.setLayoutParams(params);
        // Inserted at index 0, so it draws beneath the other views in the root frame, including
        // the loading overlay.
        rootLayout.addView(webView, 0);

        clientIdView = (TextView) root.findViewById(R.id.sp_acc_id);
        Util.refreshCodeDisplay(clientIdView);
        Util.setViewEnabledIfHasCodes(clientIdView);
        // Read once per view; syncJsBridgeConfig passes it to the bridge.
        sessionId = ServerSession.sessionParams.get("sessionId");
        accountSelector = new AccountListPopup(getActivity());
        accountSelector.setListener(new AccountListPopup.OnAccountSelectListener() {

            @Override
            public void onAccountSelected(String clientID) {
                ServerSession.selectedAccount = clientID;
                clientIdView.setText(clientID);
                if (!lastSelectedClientId.equals(clientIdView.getText().toString())) {
                    refreshWebIfClientChanged();
                }
            }
        });
        clientIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before showing the popup, because onAccountSelected compares against this
                // value.
                lastSelectedClientId = clientIdView.getText().toString();
                accountSelector.show(clientIdView, clientIdView.getText().toString(), ServerSession.accountIds);
            }
        });

        // A null listener still makes the view clickable, so touches on the overlay do not reach
        // the page beneath it.
        loadingLayout.setOnClickListener(null);
        //initial jsBridge
        jsBridge = new JSBridge(this);
        viewReady = true;
        //initial webView
        initWebSettings();
        // Applies a visibility that arrived before the view existed, which triggers the first data
        // sync and page load.
        if (visibleToUser)
            setUserVisibleHint(true);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug("FundInOrOut", "FundInOutFM onDestroy");
        destroyWebView(webView, false);
    }

    /**
     * Clears viewReady first so visibility callbacks stop touching the view, then detaches the
     * WebView from the root before tearing it down. pauseTimers affects every WebView in the
     * process, not only this one.
     */
    public void destroyWebView(WebView webView, boolean clearTabIndex) {
        AppLogger.debug("FundInOrOut", "FundInOutFM destroyWebView");
        viewReady = false;
        rootLayout.removeAllViews(); //root removes the webView and then destroys
        webView.clearHistory();
        webView.clearCache(true);
        if (clearTabIndex) {
            webView.loadUrl("about:blank");
        }
        webView.onPause();
        webView.destroyDrawingCache();
        webView.pauseTimers();
        webView.destroy();
    }

    /**
     * Pauses, updates the bridge's client id, resumes and reloads fundUrl; nothing happens when no
     * real account is shown.
     */
    public void refreshWebIfClientChanged() {
        if (!clientIdView.getText().equals("---") && !clientIdView.getText().equals("")) {
            AppLogger.debug("FundInOrOut", "UpdateWeb");
            pauseWebView(webView);
            jsBridge.setClientId(clientIdView.getText().toString());
            resumeWebView(webView);
            webView.loadUrl(fundUrl);
        }
    }

    /**
     * The chooser opens only on devices that report a front camera. With camera permission, it
     * opens at once; otherwise onRequestPermissionsResult takes over after the request.
     */
    public void checkStoragePermissionAndOpen() {
        if (Util.hasFrontCamera()) {
            //check permission
            if (PermissionHelper.isGranted(getActivity(), PermissionHelper.CAMERA_PERMISSION)) {
                openFileChooserIntent();
            } else {
                requestPermissions(new String[]{PermissionHelper.CAMERA_PERMISSION}, PermissionHelper.LOCATION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allow = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                allow = false;
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    // Never ask again
                    String message = permissions[i] + getString(R.string.permission_msg);
                    PermissionHelper.showPermissionDialog(getActivity(), message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivityForResult(intent, PermissionHelper.LOCATION_REQUEST_CODE);
                        }
                    }, null);
                }
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
                break;
            }
        }
        if (allow) {
            openFileChooserIntent();
        }
    }

    /**
     * Images are decoded through ImageDownscaler and re-encoded as PNG, where the quality of 100
     * has no effect, so a JPEG pick comes out as PNG bytes. Other files are read as they are in
     * 1024-byte chunks. NO_WRAP keeps the result on one line, so it fits inside a javascript:
     * string literal. A read failure returns "".
     */
    public String encodeFileBase64(Uri uri) {
        String fileBase64 = "";
        FileInputStream fileInput = null;
        String uriPath = null;
        uriPath = FilePathResolver.getPath(getContext(), uri);
        if (isImageFile(uriPath)) {
            Bitmap bitmap = ImageDownscaler.decodeScaledBitmap(uriPath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            fileBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } else {
            ByteArrayOutputStream bos = null;
            try {
                fileInput = new FileInputStream(uriPath);
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int readNum; (readNum = fileInput.read(buffer)) != -1;) {
                    bos.write(buffer, 0, readNum);
                }
                fileBase64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
                fileBase64 = "";
            } finally {
                try {
                    fileInput.close();
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return fileBase64;
    }

    /**
     * A content Uri asks the ContentResolver; anything else goes by extension. For example,
     * "file:/x/a.pdf" gives "pdf" and then "application/pdf". The result can be null when the type
     * is unknown.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.toString().contains("content://")) {
            ContentResolver cr = getContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension =
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (fileExtension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            }
        }
        return mimeType;
    }

    /**
     * Returns the last path segment of the resolved path; for example, "/x/y/a.pdf" gives "a.pdf".
     */
    public String getFileName(Uri uri) {
        String fileName = FilePathResolver.getPath(getContext(), uri);
        File file = new File(fileName);
        return file.getName();
    }

    /**
     * Exactly API 19, where onShowFileChooser does not exist, so uploads there go through the
     * KitKat JS path instead.
     */
    public boolean isKitKat() {
        return sdkVersion == Build.VERSION_CODES.KITKAT;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri pickedUri = null;
        Uri[] results = null;
        AppLogger.debug("FundInOrOut", "openFileChooser - onActivityResult requestCode : " + requestCode + " resultCode : " + resultCode);
        if (requestCode == 321) {
            // Any result other than cancel is handled, and the camera Uri is used when the data
            // intent carries no Uri.
            if (isKitKat() && resultCode != Activity.RESULT_CANCELED) {
                Uri resultUri = null;
                if (data != null && data.getData() != null) {
                    resultUri = data.getData();
                } else {
                    resultUri = cameraUri;
                }
                // A uri that resolves to no file path uploads nothing.
                if (TextUtils.isEmpty(FilePathResolver.getPath(getContext(), resultUri))) {
                    return;
                }
                String fileType = getMimeType(resultUri);
                String fileBase64 = encodeFileBase64(resultUri);
                String fileName = getFileName(resultUri);
                AppLogger.debug("FundInOrOut", "fileType : " + fileType + " fileName : " + fileName);
                // escape the name so it stays inside the JS string literal
                String safeFileName = fileName.replace("\\", "\\\\").replace("'", "\\'");
                // The page's helper receives content, type and name as three single-quoted JS
                // arguments.
                webView.loadUrl("javascript:readBase64ToFileFromMobile('" + fileBase64 + "','" + fileType + "','" + safeFileName + "')");
            } else if (fileCallback != null || filePathCallback != null) {
                if (filePathCallback != null) {
                    // Cancel or failure answers the WebView with null, so the chooser request
                    // ends.
                    if (resultCode != Activity.RESULT_OK) {
                        filePathCallback.onReceiveValue(results);
                        filePathCallback = null;
                        return;
                    } else {
                        if (data != null && data.getData() != null) {
                            handleMultiFileResult(requestCode, resultCode, data);
                        } else {
                            if (cameraPhotoPath != null) {
                                results = new Uri[]{Uri.parse(cameraPhotoPath)};
                            } else if (cameraUri != null) {
                                results = new Uri[]{cameraUri};
                            }
                            filePathCallback.onReceiveValue(results);
                            filePathCallback = null;
                        }
                    }
                } else {
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        pickedUri = data.getData();
                    }
                    if (pickedUri != null) {
                        String uriPath = FilePathResolver.getPath(getContext(), pickedUri);
                        if (TextUtils.isEmpty(uriPath)) {
                            fileCallback.onReceiveValue(null);
                            fileCallback = null;
                            return;
                        }
                        // Below API 19 an image is downscaled, saved into MediaStore as a new
                        // image, and its path resolved again, so the page receives the smaller
                        // copy.
                        if (sdkVersion < 19) {
                            if (isImageFile(uriPath)) {
                                Bitmap bitmap = ImageDownscaler.decodeScaledBitmap(uriPath);
                                Uri insertUri = Uri.parse(MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, null, null));
                                uriPath = FilePathResolver.getPath(getContext(), insertUri);
                            }
                        }
                        // The callback receives the path parsed as a Uri rather than the original
                        // content Uri.
                        pickedUri = Uri.parse(uriPath);
                    }
                    fileCallback.onReceiveValue(pickedUri);
                    fileCallback = null;
                }
            }
        }
    }

    public void openFileChooserIntent() {
        if (Build.VERSION.SDK_INT >= 21) {
            Uri capturedUri = null;
            Intent fileIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (fileIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File image = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    capturedUri = insertImageUri();
                } else {
                    try {
                        image = createImageFile();
                        fileIntent.putExtra("PhotoPath", cameraPhotoPath);
                    } catch (Exception ex) {
                        //Error occurred while creating the File
                    }
                    if (image != null) {
                        // The "file:" prefix lets onActivityResult parse this path back into a
                        // Uri.
                        cameraPhotoPath = "file:" + image.getAbsolutePath();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            capturedUri = FileProvider.getUriForFile(getActivity(),
                                    getContext().getPackageName() + ".fileprovider",
                                    image);
                        } else {
                            capturedUri = Uri.fromFile(image);
                        }
                    } else {
                        capturedUri = null;
                    }
                }
            }
            cameraUri = capturedUri;
            if (cameraUri != null) {
                fileIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedUri);
                // Lets the camera app write into the target Uri.
                fileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                fileIntent = null;
            }

            Intent fileComp = new Intent(Intent.ACTION_GET_CONTENT);
            fileComp.addCategory(Intent.CATEGORY_OPENABLE);
            fileComp.setType("*/*"); //select others file
            Intent[] initialCaptureIntents = (fileIntent != null) ? new Intent[]{fileIntent} : new Intent[]{};
            Intent intent = new Intent(Intent.ACTION_CHOOSER);
            intent.putExtra(Intent.EXTRA_INTENT, fileComp);
            intent.putExtra(Intent.EXTRA_TITLE, "Upload File " + Build.VERSION.SDK_INT);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialCaptureIntents);
            startActivityForResult(intent, 321);
        } else {
            // On API levels below 21 the camera writes straight to a file Uri named "IMG_" plus
            // the current millis, and that Uri is kept in cameraUri for the result.
            File filePath = new File(Util.getStoragePath(1, getActivity()), uploadDir);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            cameraUri = Uri.fromFile(new File(filePath + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

            Intent camIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            camIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

            Intent fileComp = new Intent(Intent.ACTION_GET_CONTENT);
            fileComp.addCategory(Intent.CATEGORY_OPENABLE);
            fileComp.setType("*/*");

            Intent chooser = Intent.createChooser(fileComp, "Upload File " + Build.VERSION.SDK_INT);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camIntent});
            startActivityForResult(chooser, 321);

        }
    }

    public void setHost(TradeMenuFragment fundInTradeFragment) {
        fundHost = fundInTradeFragment;
    }

    public Handler getMessageHandler() {
        return pdfHandler;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if (visibleToUser && viewReady) {
            String lastClientId = clientIdView.getText().toString();
            Util.restoreSelectedCodeText(clientIdView, null);
            syncJsBridgeConfig();
            if (clients == null)
                loadClientsAndPage();
            if (!lastClientId.equals(clientIdView.getText().toString()))
                refreshWebIfClientChanged();
            // Repeats the outer viewReady check; here it always holds.
            if (viewReady)
                resumeWebView(webView);
        } else {
            if (viewReady) {
                if (loadingLayout.getVisibility() == View.VISIBLE)
                    loadingLayout.setVisibility(View.GONE);
                pauseWebView(webView);
            }
        }
    }

    /**
     * The cast requires a MyWebView.
     */
    public void pauseWebView(WebView webView) {
        AppLogger.debug("FundInOrOut", "FundInOutFM pauseWebView");
        webView.onPause();
        webView.pauseTimers();
        ((MyWebView) webView).detachLayoutListener();
    }

    public void resumeWebView(WebView webView) {
        AppLogger.debug("FundInOrOut", "FundInOutFM resumeWebView");
        webView.onResume();
        webView.resumeTimers();
        ((MyWebView) webView).attachLayoutListener();
    }

    //==================================StateListener================================//
    @Override
    public void onStateChanged(boolean animation, boolean largeFontSize, int distance) {
        if (distance > 0)
            rootLayout.setTranslationY(largeFontSize ? -distance + MenuFragment.unitSize : 0);
        else
            rootLayout.setTranslationY(0);
    }

}
