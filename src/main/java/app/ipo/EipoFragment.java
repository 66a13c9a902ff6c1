/*
 * Shows an IPO screen with two tabs: tab 1 lists current, upcoming and past IPOs, and tab 2 lists
 * the selected account's IPO applications, each of which can be cancelled. Requests go out through
 * TradeConnection, and replies come back through processMessage. processMessage dispatches on the
 * message type to handlers that fill subList or appRequests and then post a code to uiHandler: 1
 * for new stock, 2 for applications, 3 to re-query after a cancel. uiHandler toggles the list and
 * no-data views and hides the loading overlay. requestPending blocks tab switches and reloads
 * while a request is outstanding, and the static currentTab keeps the chosen tab across instances.
 */
package app.ipo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.android.ipo.IPOMainFM;
import com.telvezo.nstd.msg.CancelIPORequest;
import com.telvezo.nstd.msg.CancelIPOResponse;
import com.telvezo.nstd.msg.IPOBookRequest;
import com.telvezo.nstd.msg.IPOBookResponse;
import com.telvezo.nstd.msg.IPOHistoryRequest;
import com.telvezo.nstd.msg.IPOHistoryResponse;
import com.telvezo.nstd.msg.IPOReqBookRequest;
import com.telvezo.nstd.msg.IPORequestQueryRequest;
import com.telvezo.nstd.msg.IPORequestQueryResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.IPORequestQueryStruct;
import com.telvezo.struct.IPOStockStruct;
import com.telvezo.util.Util;

import app.request.ApiMessageThread;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.fragment.BaseFragment;
import app.info.LogoutDialogs;
import app.popup.AccountListPopup;
import quote.QuoteItem;
import app.server.AppSettings;
import app.server.ServerSession;
import app.quote4.AppLogger;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EipoFragment extends BaseFragment implements View.OnClickListener, QuoteListener {

    View rootView;
    /**
     * Both values are read from ServerSession.sessionParams in initViews; clientId is used only by
     * requestSubscribedBook, while the application query takes the account shown in accountText
     * instead.
     */
    String sessionId = null;
    String clientId = null;
    /**
     * These ids are only matched against ApiResponse codes in onResponse and reset to -1
     * afterwards; onResponse ignores any id that is not positive, so -1 means nothing is awaited.
     */
    int appRequestId = -1;//request non-renewable apps
    int subRequestId = -1;//request new-stock order book
    int masterRequestId = -1;
    /**
     * Null means there is nothing to show, after either an empty reply or a failed one; uiHandler
     * code 2 shows the no-data hint for null.
     */
    ArrayList<IPORequestQueryStruct> appRequests = null;//apps data
    /**
     * A raw list that mixes String section markers ("currentIPO", "futureIPO", "pastIPO") with
     * IPOStockStruct rows, each marker placed directly before its group; null or empty makes
     * uiHandler code 1 show the no-data hint.
     */
    List subList = null;//new-stock data
    List<IPOStockStruct> masterIpos;
    /**
     * Static, so a newly created page opens on the tab chosen last; uiHandler compares against it
     * and drops replies meant for the other tab.
     */
    static int currentTab = 1; //1: new stock, 2: non-renewable apps
    AppListAdapter appAdapter = null;
    IpoListAdapter subAdapter = null;

    TextView accountText = null;
    AccountListPopup accountSelector = null;
    String selectedAccount = null;

    //Control
    TextView subTabButton;
    TextView appTabButton;
    FrameLayout subFrame;
    FrameLayout appFrame;
    LinearLayout loadingView;
    ListView appListView;
    ListView subListView;
    TextView noAppDataView; //'no data' hint
    TextView noSubDataView;
    IPOMainFM ipoMainFm;

    //Status
    private int activeTab = -1; //current tab
    /**
     * Set to true right after switchTab sends a request; cleared by any reply in processMessage or
     * onResponse, or by cancelRequests. While it is true, switchTab and reload do nothing.
     */
    boolean requestPending = false;//is requesting data
    List<String> ipoKeys = new ArrayList<String>();
    long dayFuture;//day value of the book response
    long dayHist; //day value of the history response
    /**
     * handleCancelResponse sets cancelReturnMsg just before showing the dialog and nulls it
     * afterwards, so only cancel failures pass a server message to ReturnCodeMessages; other
     * failures pass null.
     */
    String cancelReturnCode;//cancel result
    String cancelReturnMsg;//cancel result
    boolean loaded = false;

    /**
     * The parent must be non-null; processMessage dereferences it without a check. A page the
     * system recreates (after a rotation) has none, and onDetach then has nothing to clear.
     */
    public static EipoFragment newInstance(IPOMainFM mainFragment) {
        EipoFragment fragment = new EipoFragment();
        fragment.ipoMainFm = mainFragment;
        // Marks the new page as the parent's current fragment, which processMessage checks before
        // it handles any reply.
        mainFragment.setCurrentFragment(fragment);
        return fragment;
    }

    private BroadcastReceiver ipoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "eipo_app_change" asks for the request book; "eipo_fresh" calls switchTab with
            // reload false, which refetches the active tab even though it is already selected.
            String action = intent.getAction();
            if ("eipo_app_change".equals(action)) {
                requestSubscribedBook();
            } else if ("eipo_fresh".equals(action)) {
                switchTab(activeTab, false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each of these four types is delivered to processMessage, which switches on the same
        // strings; onDetach removes the same four registrations.
        TradeConnection.register2("ipoBook", this);
        TradeConnection.register2("ipoHist", this);
        TradeConnection.register2("ipoReqQuery", this);
        TradeConnection.register2("cancelIPOReq", this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before switchTab, because switchTab touches the views and the
        // requests use sessionId read there; reload false makes the stored tab fetch its data at
        // once.
        rootView = inflater.inflate(R.layout.eipo_main, null);
        initViews();
        switchTab(currentTab, false);
        bindListeners();
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        clearState();
        // Calls release on every cached quote entry before clearing the map, so no entry is
        // dropped without being released; the Util maps are static and are emptied for every user
        // of Util.
        for (String key : Util.quoteDataMap.keySet()) {
            Util.quoteDataMap.get(key).release();
        }
        Util.quoteDataMap.clear();
        Util.ipoStocks.clear();
        Util.settingsMap.clear();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Restores the account label each time the page becomes visible, since another page may
        // have changed the selected account.
        if (isVisibleToUser) {
            Util.restoreSelectedCodeText(accountText, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        IPOMainFM fm = ipoMainFm;
        // Clears the reference only while this instance is still the current fragment.
        if (fm != null && fm.currentFragment == this) {
            fm.currentFragment = null;
        }
        TradeConnection.unregister("ipoBook", this);
        TradeConnection.unregister("ipoHist", this);
        TradeConnection.unregister("ipoReqQuery", this);
        TradeConnection.unregister("cancelIPOReq", this);
    }

    private void initViews() {
        // The session values are read again on each view creation, so a new view picks up the
        // current login.
        sessionId = ServerSession.sessionParams.get("sessionId");
        clientId = ServerSession.sessionParams.get("clientId");
        subTabButton = (TextView) rootView.findViewById(R.id.btn_eipo_tab_sub);
        appTabButton = (TextView) rootView.findViewById(R.id.btn_eipo_tab_app);
        subFrame = (FrameLayout) rootView.findViewById(R.id.frame_eipo_tab_sub);
        appFrame = (FrameLayout) rootView.findViewById(R.id.frame_eipo_tab_app);
        loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        appListView = (ListView) rootView.findViewById(R.id.app_list_view);
        subListView = (ListView) rootView.findViewById(R.id.sub_list_view);
        noAppDataView = (TextView) rootView.findViewById(R.id.no_data_eipo_tab_app);
        noSubDataView = (TextView) rootView.findViewById(R.id.no_data_eipo_tab_sub);
        this.accountText = (TextView) rootView.findViewById(R.id.sp_acc_id);
        Util.initAccountText(accountText);
        Util.styleAccountText(accountText);
        accountSelector = new AccountListPopup(getActivity());
        accountSelector.setListener(new AccountListPopup.OnAccountSelectListener() {

            @Override
            public void onAccountSelected(String result) {
                // Stores the choice globally, then compares it with the label captured when the
                // label was clicked; only a real change reloads, and reload(false) skips tab 1, so
                // an account change refreshes only the applications tab.
                ServerSession.selectedAccount = result;
                accountText.setText(result);
                if (!selectedAccount.equals(accountText.getText().toString())) {
                    reload(false);
                }
            }
        });
        accountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before the popup opens so onAccountSelected can tell whether the
                // account changed.
                selectedAccount = accountText.getText().toString();
                accountSelector.show(accountText, accountText.getText().toString(), ServerSession.accountIds);
            }
        });
    }

    /**
     * Bind listener
     */
    private void bindListeners() {
        subTabButton.setOnClickListener(this);
        appTabButton.setOnClickListener(this);
        appListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }


    /**
     * Switch tab
     */
    private void switchTab(int tab, boolean reload) {
        // Resets the static flag so the book reply this switch may trigger can chain into a
        // history request again.
        historyRequested = false;
        // A tab tap (reload true) on the tab already shown does nothing; calls with reload false,
        // from onCreateView and the "eipo_fresh" broadcast, always refetch. For example, tapping
        // tab 2 while on tab 1 goes on, and tapping tab 2 again stops here.
        if (currentTab == tab && reload) return;
        // Any outstanding request blocks the switch entirely, so the old tab stays selected.
        if (this.requestPending) return;
        // Both tabs are first drawn unselected and both frames hidden; uiHandler shows the chosen
        // frame again only when its data arrives.
        loadingView.setVisibility(View.VISIBLE);
        subTabButton.setBackgroundResource(R.drawable.tab_grey_normal_left);
        appTabButton.setBackgroundResource(R.drawable.tab_grey_normal_right);
        subTabButton.setTextColor(Color.BLACK);
        appTabButton.setTextColor(Color.BLACK);
        subFrame.setVisibility(View.GONE);
        appFrame.setVisibility(View.GONE);
        // Updated before the request is sent, so uiHandler drops any late reply for the tab being
        // left.
        currentTab = tab;
        switch (tab) {
            case 1: //New stock
                subTabButton.setBackgroundResource(R.drawable.tab_grey_selected_left);
                subTabButton.setTextColor(Color.WHITE);
                requestBook();
                requestPending = true;
                activeTab = 1;
                break;
            case 2: //Non-renewable apps
                appTabButton.setBackgroundResource(R.drawable.tab_grey_selected_right);
                appTabButton.setTextColor(Color.WHITE);
                // Without an account, no query is sent and requestPending stays false; the hint is
                // shown straight away and hasSelectedAccount raises a toast.
                if (hasSelectedAccount()) {
                    requestApplications();
                    requestPending = true;
                } else {
                    loadingView.setVisibility(View.GONE);
                    noAppDataView.setVisibility(View.VISIBLE);
                }
                activeTab = 2;
                break;
        }
    }

    /**
     * Refresh page
     */
    public void refresh() {
        // Marks this page as the parent's current fragment again so processMessage accepts
        // replies; only the applications tab is re-queried, and requestPending is left unchanged.
        ipoMainFm.setCurrentFragment(this);
        if (currentTab==2){
            requestApplications();
        }
    }

    /**
     * Request reloading data
     */
    public void reload(boolean isManual) {
        // Automatic reloads (isManual false) skip tab 1; manual reloads and reloads on tab 2 go
        // on, and neither branch sets requestPending.
        if (!isManual && currentTab == 1) return;
        if (currentTab == 1&&!this.requestPending) {
            if (subList != null && subList.size() > 0) {
                subList.clear();
            }
            loadingView.setVisibility(View.VISIBLE);
            noSubDataView.setVisibility(View.GONE);
            requestBook();
        }
        if (currentTab == 2&&!this.requestPending) {

            if (appRequests != null && appRequests.size() > 0) {
                appRequests.clear();
            }
            // With no account chosen, the list has been cleared but nothing is sent, and
            // hasSelectedAccount shows the toast.
            if (hasSelectedAccount()) {
                loadingView.setVisibility(View.VISIBLE);
                noAppDataView.setVisibility(View.GONE);

                requestApplications();
            }
        }
    }

    /**
     * Cancel requests
     */
    public void cancelRequests() {
        // Cancels only the ApiMessageThread requests tracked by id; messages already sent through
        // TradeConnection are unaffected. Clearing requestPending lets the next switchTab send
        // again.
        ApiMessageThread.cancelRequest(appRequestId);
        ApiMessageThread.cancelRequest(subRequestId);
        appRequestId = -1;
        subRequestId = -1;
        requestPending = false;
    }

    /**
     * Send request for the IPO request book
     */
    private void requestSubscribedBook() {
        // Uses the login clientId, not the account picked in the selector.
        IPOReqBookRequest request = new IPOReqBookRequest();
        request.setClientId(clientId);
        request.setSessionId(sessionId);
        TradeConnection.sendMessage(request);
        AppLogger.debug("IPO application", "YES");
    }

    /**
     * Flag of requesting new stock history
     */
    static boolean historyRequested;

    /**
     * Send request new stock history
     */
    private void requestHistory() {
        // If a history request is still outstanding, nothing is sent and no new code-1 message
        // follows from this call.
        if (historyRequested) return;
        IPOHistoryRequest request = new IPOHistoryRequest();
        request.setSessionId(sessionId);
        // dayFrom 0 passes no lower day limit in the request.
        request.setDayFrom(0L);
        TradeConnection.sendMessage(request);
        historyRequested = true;
    }

    /**
     * Request non-renewable apps
     */
    private void requestApplications() {
        IPORequestQueryRequest request = new IPORequestQueryRequest();
        // Takes the account shown in the label, where "---" becomes ""; refresh, uiHandler code 3
        // and the success path of showResultDialog call this without checking hasSelectedAccount.
        request.setClientId(getSelectedAccount());
        request.setSessionId(sessionId);
        TradeConnection.sendMessage(request);
    }

    /**
     * Send request new stock
     */
    private void requestBook() {
        IPOBookRequest request = new IPOBookRequest();
        request.setSessionId(sessionId);
        TradeConnection.sendMessage(request);
        AppLogger.debug("IPO enquiry", "YES");
    }

    /**
     * Process new stock response
     */
    private void handleBookResponse(IPOBookResponse response) {
        // On success the book reply draws nothing itself; the list is built here and shown only
        // after the history reply posts code 1. For example, 2 current and 1 future IPO give
        // ["currentIPO", c1, c2, "futureIPO", f1], and 3 past IPOs in the history then bring it to
        // 9 items.
        if (response.getReturnCode().equals("0")) {
            subList = mergeBookLists(response);
            dayFuture = response.getDayFuture();
            requestHistory();
        } else {
            subList = null;
            showResultDialog(response.getReturnCode());
        }
    }

    /**
     * Process new-stock history response
     */
    private void handleHistoryResponse(IPOHistoryResponse response) {
        // The flag is cleared first so a later book reply can request history again; on failure
        // the list keeps only what the book reply built, and code 1 is posted in both cases.
        historyRequested = false;
        if (response.getReturnCode().equals("0")) {
            dayHist = response.getDayHist();
            if (response.getPastIPOs() != null && response.getPastIPOs().size() > 0) {
                // Appends to the list that mergeBookLists built, so the past group always follows
                // the current and future groups.
                subList.add("pastIPO");
                subList.addAll(response.getPastIPOs());
            }
        } else {
            showResultDialog(response.getReturnCode());
        }
        uiHandler.sendEmptyMessage(1);
    }

    /**
     * Process non-renewable apps response
     */
    private void handleRequestQueryResponse(IPORequestQueryResponse response) {
        if (response.getReturnCode().equals("0")) {
        	// An empty success is stored as null so uiHandler shows the no-data hint; code 2 is
        	// posted on success and failure alike.
        	if(response.getIpoRequests().size() > 0){
        		appRequests = response.getIpoRequests();
        	}else{
        		appRequests = null;
        	}
        } else {
            appRequests = null;
            showResultDialog(response.getReturnCode());
        }
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * build a IPOStockStruct's list by key
     */
    private List<IPOStockStruct> buildStockList(String body, String key) {
        // Parses the JSON array under key into string maps and copies each known field only when
        // it is present, so absent fields keep IPOStockStruct defaults; an empty array gives an
        // empty list.
        List<IPOStockStruct> list = new ArrayList<IPOStockStruct>();
        ArrayList<HashMap<String, String>> response = Util.parseJsonArrayToMaps(body, key);
        int listSize = response.size();
        if (listSize > 0) {
            for (int i = 0; i < listSize; i++) {
                HashMap<String, String> map = response.get(i);
                AppLogger.debug("getIPOStockListByKey", "key:" + key + "||" + map.toString());
                IPOStockStruct data = new IPOStockStruct();
                if (map.containsKey("subStatus")) data.setSubStatus(map.get("subStatus"));
                if (map.containsKey("announceDate")) data.setAnnounceDate(map.get("announceDate"));
                if (map.containsKey("offerCloseTime")) data.setOfferCloseTime(map.get("offerCloseTime"));
                if (map.containsKey("lotSize")) {
                    // A value that cannot be parsed becomes 0.0 rather than failing the whole
                    // list: "1000" gives 1000.0, "abc" gives 0.0; lotSize, handlingFee,
                    // publicShare and totalShare follow this same rule.
                    try {
                        data.setLotSize(Double.valueOf(map.get("lotSize")));
                    } catch (Exception e) {
                        data.setLotSize(0.0);
                    }
                }
                if (map.containsKey("estRefundDate")) data.setEstRefundDate(map.get("estRefundDate"));
                if (map.containsKey("handlingFee")) {
                    try {
                        data.setHandlingFee(Double.valueOf(map.get("handlingFee")));
                    } catch (Exception e) {
                        data.setHandlingFee(0.0);
                    }
                }
                if (map.containsKey("handlingFeeCcy")) data.setHandlingFeeCcy(map.get("handlingFeeCcy"));
                if (map.containsKey("ipoId")) data.setIpoId(map.get("ipoId"));
                if (map.containsKey("marginStatus")) data.setMarginStatus(map.get("marginStatus"));
                if (map.containsKey("status")) data.setStatus(map.get("status"));
                if (map.containsKey("listingDate")) data.setListingDate(map.get("listingDate"));
                if (map.containsKey("offerPriceTo")) data.setOfferPriceTo(map.get("offerPriceTo"));
                if (map.containsKey("offerPriceFrom")) data.setOfferPriceFrom(map.get("offerPriceFrom"));
                if (map.containsKey("priceFixDate")) data.setPriceFixDate(map.get("priceFixDate"));
                if (map.containsKey("publicShare")) {
                    try {
                        data.setPublicShare(Double.valueOf(map.get("publicShare")));
                    } catch (Exception e) {
                        data.setPublicShare(0.0);
                    }
                }
                if (map.containsKey("offerStartTime")) data.setOfferStartTime(map.get("offerStartTime"));
                if (map.containsKey("ccy")) data.setCcy(map.get("ccy"));
                if (map.containsKey("exchangeId")) data.setExchangeId(map.get("exchangeId"));
                if (map.containsKey("secId")) data.setSecId(map.get("secId"));
                if (map.containsKey("tcName")) data.setTcName(map.get("tcName"));
                if (map.containsKey("name")) data.setName(map.get("name"));
                if (map.containsKey("scName")) data.setScName(map.get("scName"));
                if (map.containsKey("totalShare")) {
                    try {
                        data.setTotalShare(Double.valueOf(map.get("totalShare")));
                    } catch (Exception e) {
                        data.setTotalShare(0.0);
                    }
                }
                if (map.containsKey("clientIntDay")) {
                }
                // Language "0" takes propspectusURL and "1" takes tcPropspectusURL; any other
                // language leaves the prospectus URL unset.
                if (AppSettings.language.equals("0") && map.containsKey("propspectusURL")) {
                    data.setPropspectusURL(map.get("propspectusURL"));
                }
                if (AppSettings.language.equals("1") && map.containsKey("tcPropspectusURL")) {
                    data.setPropspectusURL(map.get("tcPropspectusURL"));
                }
                list.add(data);
            }
        }
        return list;
    }

    /**
     * Merge new-stock data
     */
    private List mergeBookLists(IPOBookResponse bookResponse) {
        // Builds a new local list that the caller assigns to the field; a group whose list is null
        // or empty is left out together with its marker, so a reply with neither group yields an
        // empty list.
        List subList = new ArrayList();
        List currentIpoList = bookResponse.getCurrentIPOs();
        if (currentIpoList != null && currentIpoList.size() > 0) {
            AppLogger.debug("EIPOActivity", "currentIPO :" + currentIpoList.size());
            subList.add("currentIPO");
            subList.addAll(currentIpoList);
        }
        List futureIpoList = bookResponse.getFutureIPOs();
        if (futureIpoList != null && futureIpoList.size() > 0) {
            AppLogger.debug("EIPOActivity", "futureIPO :" + futureIpoList.size());
            // Future entries are flagged in place on the reply's own objects before being added,
            // which is the only mark that separates them from current ones apart from the
            // preceding marker.
            for (int i = 0; i < futureIpoList.size(); i++) {
                ((IPOStockStruct) futureIpoList.get(i)).setFuture(true);// modify for future ipo
            }
            subList.add("futureIPO");
            subList.addAll(futureIpoList);
        }
        return subList;
    }

    /**
     * Show result dialog
     */
    private void showResultDialog(final String returnCode) {
        // The dialog cannot be dismissed by back or an outside tap; only its button closes it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setCancelable(false);
        // Only handleCancelResponse passes "0", so this branch means a successful cancel: it
        // re-queries the applications and reports the unsubscription.
        if ("0".equals(returnCode)) {
            requestApplications();
            dialogBuilder.setTitle(getResources().getString(R.string.eipoalert_title_unsubsuccess))
                    .setMessage(getResources().getString(R.string.eipoalert_message_unsubscribed))
                    .setPositiveButton(getResources().getString(R.string.eipoalert_ok), null);
        } else {
            dialogBuilder.setTitle(getResources().getString(R.string.eipoalert_title_fail))
                    .setMessage(ReturnCodeMessages.getNoTradeMessage(returnCode, getResources(), cancelReturnMsg));
            // Return code "-3" makes the OK button finish the logout and reset the trade
            // connection; other codes just close the dialog.
            if (returnCode.equals("-3")) {
                dialogBuilder.setPositiveButton(getResources().getString(R.string.eipoalert_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogoutDialogs.finishLogout();
                        TradeConnection.resetConnection();

                    }
                });
            } else {
                dialogBuilder.setPositiveButton(getResources().getString(R.string.eipoalert_ok), null);
            }
        }
        dialogBuilder.create().show();
    }

    /**
     * Process cancel response
     */
    private void handleCancelResponse(CancelIPOResponse response) {
        // On success the dialog is shown and code 3 triggers a fresh application query; the
        // loading overlay shown by confirmCancel is then hidden by uiHandler's common tail.
        cancelReturnCode = null;
        cancelReturnCode = response.getReturnCode();
        cancelReturnMsg = response.getReturnMsg();
        if ("0".equals(cancelReturnCode)) {
            showResultDialog(cancelReturnCode);
            uiHandler.sendEmptyMessage(3);
        } else {
            showResultDialog(cancelReturnCode);
            // On failure the frame and overlay are restored here, since no uiHandler message
            // follows.
            appFrame.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        // Cleared after the dialog text is built so a later non-cancel failure does not reuse this
        // server message.
        cancelReturnMsg = null;
    }

    @Override
    public void onResponse(ApiResponse result) {
        String response = result.getBody();
        AppLogger.debug("EIPOActivity", response);
        requestPending = false;
        // Matches the ApiMessageThread result code against the stored ids; a non-"0" returnCode
        // nulls that tab's list, an empty body leaves it unchanged, and the matching update code
        // is posted either way.
        if (subRequestId > 0 && subRequestId == result.getCode()) {
            if (response != null && !response.equals("")) {
                String returnCode = Util.parseJsonToMap(response).get("returnCode");
                if (!"0".equals(returnCode)) {
                    subList = null;
                }
            }
            uiHandler.sendEmptyMessage(1);
        } else if (appRequestId > 0 && appRequestId == result.getCode()) {
            if (response != null && !response.equals("")) {
                String returnCode = Util.parseJsonToMap(response).get("returnCode");
                if (!"0".equals(returnCode)) {
                    appRequests = null;
                }
            }
            uiHandler.sendEmptyMessage(2);
        } else if (this.masterRequestId > 0 && masterRequestId == result.getCode()) {
            if (response != null && !response.equals("")) {
                String returnCode = Util.parseJsonToMap(response).get("returnCode");
                // On success the "ipos" array becomes masterIpos; only a non-empty list asks for
                // the request book and clears the id, so an empty list keeps the id and a later
                // reply with that code is handled again.
                if ("0".equals(returnCode)) {
                    masterIpos = buildStockList(response, "ipos");
                    AppLogger.debug("EIPOActivity", "masterIPO :" + masterIpos.size());
                    if (masterIpos != null && masterIpos.size() > 0) {
                        requestSubscribedBook();
                        masterRequestId = -1;
                    }
                } else {
                    masterIpos = null;
                }
            }
        }
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
    }

    @Override
    protected void processMessage(MsgBase msgBase) {
        // Drops every message unless the parent's current fragment is an EipoFragment of any
        // instance, so replies wait on newInstance or refresh having marked a page as current.
        if (!(ipoMainFm.currentFragment instanceof EipoFragment)) return;
        String msgType = msgBase.getMsgType();
        AppLogger.info("EIPOFragment", msgType + " received");
        // Cleared for every message type, including types that match none of the branches below.
        requestPending = false;
        if (msgType.equals("ipoBook")) {
            handleBookResponse((IPOBookResponse) msgBase);
        } else if (msgType.equals("ipoHist")) {
            handleHistoryResponse((IPOHistoryResponse) msgBase);
        } else if (msgType.equals("ipoReqQuery")) {
            handleRequestQueryResponse((IPORequestQueryResponse) msgBase);
        } else if (msgType.equals("cancelIPOReq")) {
            handleCancelResponse((CancelIPOResponse) msgBase);
        }
    }

    private void clearState() {

    }

    /**
     * Clear lists
     */
    public void clearLists() {
        // Empties the lists in place rather than nulling them, so later handlers see empty lists
        // instead of null.
        if (this.subList != null) {
            subList.clear();
        }
        if (this.appRequests != null) {
            appRequests.clear();
        }
    }

    // "---" stands for no selected account
    public String getSelectedAccount() {
        // "---" is the label shown when no account is chosen; it is turned into "" so callers need
        // only check for an empty string.
        String account = accountText.getText().toString();
        if (account.equals("---")) {
            return "";
        }
        return account;
    }

    public boolean hasSelectedAccount() {
        if (getSelectedAccount()!= null && !getSelectedAccount().equals("")) {
            return true;
        }
        // Shows a short toast with a vertical margin of 0.2, then reports that no account is
        // chosen.
        Toast toast = Toast.makeText(getActivity().getBaseContext(), getResources()
                .getText(R.string.trade_alert_placeorder_noselectedaccount), Toast.LENGTH_SHORT);
        toast.setMargin(0, (float) 0.2);
        toast.show();
        return false;
    }

    public void confirmCancel(final String reqId) {
        // On OK the cancel request is sent and the applications frame is swapped for the loading
        // overlay until handleCancelResponse restores it; the cancel button only closes the
        // dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getResources().getString(R.string.eipoalert_title_confimation))
                .setMessage(getResources().getString(R.string.eipoalert_message_unsubscribeconfirm)).setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.eipoalert_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CancelIPORequest request = new CancelIPORequest();
                        request.setSessionId(sessionId);
                        request.setReqId(reqId);
                        TradeConnection.sendMessage(request);
                        appFrame.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }).setNegativeButton(getResources().getString(R.string.eipoalert_cancel), null);
        dialogBuilder.create().show();
    }

    /**
     * Click listener
     */
    @Override
    public void onClick(View v) {
        // Both tabs pass reload true, so tapping the tab already shown does nothing.
        switch (v.getId()) {
            case R.id.btn_eipo_tab_sub:
                switchTab(1, true);
                break;
            case R.id.btn_eipo_tab_app:
                switchTab(2, true);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the page cancels the tracked requests and clears requestPending, so the next
        // switchTab after a restart can send again.
        cancelRequests();
    }

    /**
     * UI handler
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Update non-renewable apps
                case 2:
                    // An early return here also skips the final hide, so the loading overlay stays
                    // until the reply for the active tab arrives.
                    if (currentTab != 2) return;
                    appFrame.setVisibility(View.VISIBLE);
                    if (appRequests == null) {
                        noAppDataView.setVisibility(View.VISIBLE);
                        appListView.setVisibility(View.GONE);
                    } else {
                        noAppDataView.setVisibility(View.GONE);
                        appListView.setVisibility(View.VISIBLE);
                        // The adapter is created once with the first list; later replies only swap
                        // its items and notify it.
                        if (appAdapter == null) {
                            appAdapter = new AppListAdapter(EipoFragment.this, appRequests, ipoMainFm);
                            appListView.setAdapter(appAdapter);
                        } else {
                            appAdapter.setItems(appRequests);
                            appAdapter.notifyDataSetChanged();
                        }
                    }
                    // Reset even on an empty or failed reply, so onResponse no longer matches the
                    // finished request.
                    appRequestId = -1;
                    break;
                // Update new-stock data
                case 1:
                    if (currentTab != 1) return;
                    subFrame.setVisibility(View.VISIBLE);
                    // The hint covers both a failed reply (null) and a reply with no groups (empty
                    // list).
                    if (subList == null || subList.size() == 0) {
                        noSubDataView.setVisibility(View.VISIBLE);
                        subListView.setVisibility(View.GONE);
                    } else {
                        noSubDataView.setVisibility(View.GONE);
                        subListView.setVisibility(View.VISIBLE);
                        if (subAdapter == null) {
                            subAdapter = new IpoListAdapter(EipoFragment.this, subList, subListView, ipoMainFm);
                            subListView.setAdapter(subAdapter);
                        } else {
                            subAdapter.setItems(subList);
                            subAdapter.notifyDataSetChanged();
                        }
                    }
                    subRequestId = -1;
                    break;
                case 3: // for return from cancelled request 
                    // Follows a successful cancel; the query reply later posts code 2, which
                    // redraws the list.
                    requestApplications();
                	break;
                default:
                    break;
            }
            // Runs for every code that did not return early, including 3 and any unknown code.
            loadingView.setVisibility(View.GONE);
        }
    };
}
