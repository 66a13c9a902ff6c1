/*
 * Shows the account's orders as a filterable list, with a right-hand drawer of filter tables and
 * two tabs (all orders, pending orders). Orders arrive through processMessage from TradeConnection
 * (full order book, single trade updates, cancel replies) or as queued ApiResponse objects that
 * tradeHandler drains on its Looper. Both paths fill allOrders or filteredOrders, and applyFilters
 * derives filteredOrders from allOrders using five filter strings, the account spinner and the tab
 * index. Missing stock names and currencies come from a one-shot quote subscription; its reply, in
 * updateQuotes, fills them in and reveals the list. Cancels pass through a confirmation dialog,
 * and modifies open a ticket fragment chosen by exchange.
 */
package com.telvezo.orderbook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.CancelOrderRequest;
import com.telvezo.nstd.msg.CancelOrderResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderBookResponse;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderStatusStruct;
import com.telvezo.struct.OrderStruct;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.util.Util;

import app.info.LogoutDialogs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.trade.RtnMessages;
import ui.trade.TradeMenuFragment;

import app.quote3.AShareQuoteFragment;

import app.quote4.AppLogger;

import app.server.ServerSession;

import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;

import app.net.AlertDialogHelper;

import app.request.ApiMessageThread;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;

import quote.QuoteItem2;

import orders.OrderStatusAdapter;

/**
 * Registered in onCreate for the order book, trade update and cancel message types that
 * processMessage handles; quote replies land in updateQuotes and queued trade replies in
 * onTradeResponse.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class OrderBookFM extends AShareQuoteFragment implements QuoteListener {

    public static int heightOffset;
    /**
     * Static, so it is shared by every instance: the loading area's height minus the account row's
     * height, computed lazily while it is still zero.
     */
    public static int listHeight;
    /**
     * Static queue shared by all instances; onTradeResponse pushes replies into it and
     * tradeHandler drains it.
     */
    public static TaskQueue tradeQueue = new TaskQueue();

    private View rootView;
    View  footViewInner;
    View  footerView;

    private Button                       filterBtn;
    private ListView                     orderListView;
    private Spinner                      accountSpinner;
    private LinearLayout                 loadingLayout;
    private TextView                     accountTextView;
    private TextView                     messageTextView;
    AlertDialog                          confirmDialog;
    private Button                       ahShareFilterBtn;
    private Button                       statusFilterBtn;
    private Button                       stockCodeFilterBtn;
    private Button                       buySellFilterBtn;
    private Button                       accIdFilterBtn;
    public Button                        statusDrawerBtn;
    private Button                       stockCodeDrawerBtn;
    private Button                       buySellDrawerBtn;
    private Button                       accIdDrawerBtn;

    TradeMenuFragment tradeContext;

    View detailView = null;

    private int drawerIndex;

    private ArrayList<String>    statusFilterOptions = new ArrayList<>();
    private ArrayList<String>    sideFilterOptions = new ArrayList<>();
    /**
     * Set by the first order book message so the exchange, status and buy/sell tables are built
     * once; their contents depend on ServerSession and fixed lists, not on orders.
     */
    private boolean              tablesInitialized = false;

    /**
     * Each filter holds "ALL" to disable it; otherwise it holds the value that matchesFilters
     * compares with an order field.
     */
    private String ahShareFilter = "ALL";
    private String statusFilter  = "ALL";
    private String stockCodeFilter  = "ALL";
    private String buySellFilter  = "ALL";
    private String accountFilter  = "ALL";
    /**
     * Subset of allOrders that passed the current filters; it is the list handed to showOrders and
     * the one that quote data fills in.
     */
    private ArrayList<OrderStruct> filteredOrders = new ArrayList<OrderStruct>();
    /**
     * Every known order; handleOrderBookResponse replaces it wholesale and mergeUpdatedOrder edits
     * single entries.
     */
    private ArrayList<OrderStruct> allOrders = new ArrayList<OrderStruct>();
    ArrayList<OrderStruct> orderCache = new ArrayList<OrderStruct>();
    /**
     * Set by trade updates; refreshDrawers rebuilds the stock code and account tables only while
     * these flags are set, then clears them.
     */
    private AtomicBoolean stockTableDirty = new AtomicBoolean(false);
    private AtomicBoolean accountTableDirty = new AtomicBoolean(false);

    // Sub tab lists
    private TextView[] tabViews = new TextView[2];
    private int[] unselectedTabBgs = new int[2];
    private int[] selectedTabBgs = new int[2];
    /**
     * Value 0 keeps every filtered order and 1 keeps only status W or Q; matchesFilters rejects
     * every order for any other value.
     */
    private int tabIndex = 0; // default first tab
    private int previousTabIndex = -1;

    // Cancel order tracking
    private OrderStruct pendingCancelOrder = null;
    /**
     * Read from ServerSession.sessionParams in onCreateView and sent with each cancel request.
     */
    private String sessionId = null;
    /**
     * Text shown instead of the list; an empty string means the list itself should appear, which
     * showOrderBook, handleOrderBookResult and updateQuotes check before calling showOrders.
     */
    private String message = "";
    /**
     * Last parsed code of a cancel or query reply; it is a field so the cancel dialog's button
     * listener can still read it after showCancelResult returns.
     */
    private String returnCode = "";
    /**
     * When true, handleOrderBookResult, updateQuotes and refreshHandler return before touching the
     * list; onCreateView and resetTradeRequest set it to false.
     */
    private boolean isStopped = false;

    /**
     * Ids of outstanding ApiMessageThread requests; -1 means none, and tradeHandler sets an id
     * back to -1 before it dispatches the matching reply.
     */
    private int queryReqId = -1;
    private int cancelReqId = -1;
    private int modifyReqId = -1;

    /**
     * Mirrors setUserVisibleHint; trade updates that arrive while it is false only set
     * pendingRefresh, which becomes visible work again in setUserVisibleHint.
     */
    private AtomicBoolean isVisibleToUser = new AtomicBoolean(false);
    private AtomicBoolean pendingRefresh = new AtomicBoolean(false);

    /**
     * Codes and quote types of the current subscription, kept so the next subscribeStockInfo,
     * updateQuotes, hiding the page or destroying the view can unsubscribe exactly these.
     */
    private List<String> subscribeStockCodes = new ArrayList<>();
    private List<String> subscribeTypes = new ArrayList<>();

    public int selectedDrawerIndex = -1;

    // Fragment references for ticket handling
    BidAskTicketForQuoteFM ticketFm = null;
    TradeMenuFragment unusedContext;
    /**
     * Both ticket fragments are created lazily by openModifyTicket and then reused; tradeHandler
     * compares reply codes with their pending ids.
     */
    BidAskChinaTicketForQuoteFM chinaTicketFm;

    /**
     * One ProgressDialog, created by showLoadingDialog on first use and closed by
     * dismissLoadingDialog.
     */
    ProgressDialog loadingDialog = null;
    /**
     * Created by the first showOrders call and reused afterwards, with only its data swapped.
     */
    OrderStatusAdapter adapter;
    /**
     * Order from the last trade update that did not match the held one; the next matching update
     * is compared with it to decide whether the list scrolls to the top.
     */
    Order pendingModifyOrder = null;

    /**
     * Runs on the Looper of the thread that created the fragment. Messages carry no data: each one
     * drains tradeQueue and routes every reply by comparing its code with the stored request ids,
     * in a fixed order (order book query, cancel, HK ticket new order and charge, China ticket new
     * order and charge). The first match wins, and a reply that matches none is dropped.
     */
    public Handler tradeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // An empty queue means an earlier message has already drained every reply.
            if (tradeQueue.size() == 0) {
                return;
            }

            // Check modify before anything else
            if (modifyReqId == 1) {
                while (tradeQueue.size() > 0) {
                    ApiResponse response = tradeQueue.poll();

                    if (queryReqId == response.getCode()) {
                        modifyReqId = -1;
                    }
                }
            }

            // Keeps polling until the queue is empty, so replies pushed while this loop runs are
            // handled by this same message.
            while (tradeQueue.size() > 0) {
                ApiResponse response = tradeQueue.poll();

                // The id is cleared before the reply is handled, so a second reply with the same
                // code matches nothing.
                if (queryReqId == response.getCode()) {
                    queryReqId = -1;
                    handleOrderBookResult(response.getBody());

                } else if (cancelReqId == response.getCode()) {
                    cancelReqId = -1;
                    showCancelResult(response.getBody());

                }
                else if (ticketFm != null && ticketFm.getPendingBuyId() == response.getCode()) {
                    // The ticket's submit button is re-enabled before the result is handed over,
                    // whatever the result is.
                    ticketFm.setSubmitEnabled(true);
                    ticketFm.handleNewOrderResult(response.getBody());

                } else if (ticketFm != null && ticketFm.getLastTradeId() == response.getCode()) {
                    ticketFm.setSubmitEnabled(true);
                    ticketFm.showOrderConfirm(ticketFm.fetchOrderCharge(response.getBody()));

                }
                else if (chinaTicketFm != null && chinaTicketFm.getNewOrderPendingId() == response.getCode()) {
                    chinaTicketFm.setBidAskEnabled(true);
                    chinaTicketFm.handleOrderResult(response.getBody());
                }
                else if (chinaTicketFm != null && chinaTicketFm.getChargePendingId() == response.getCode()) {
                    chinaTicketFm.setBidAskEnabled(true);
                    chinaTicketFm.showOrderConfirm(chinaTicketFm.parseOrderCharge(response.getBody()));
                }
            }
        }
    };

    /**
     * refreshView posts here so the refilter runs later on this handler's Looper instead of inside
     * the caller; the message's what value is not read.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isStopped) {
                refreshOrders(false);
            }
        }
    };

    /**
     * Used by both tab views: it sets tabIndex to the clicked view's position, refilters, then
     * swaps the two tabs' backgrounds and text colours. It is an inner class because it writes the
     * fragment's tab fields, so each instance needs an enclosing OrderBookFM.
     */
    class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            previousTabIndex = tabIndex;

            // If v is neither tab view, tabIndex keeps its value and the early return below
            // applies.
            for (int i = 0; i < tabViews.length; i++) {
                if (v == tabViews[i]) {
                    tabIndex = i;
                    break;
                }
            }

            // Do not refresh if the tab has not been changed
            if (tabIndex == previousTabIndex) {
                return;
            }
            // The list is refiltered before the restyling, so the rows already match the newly
            // selected tab.
            refreshOrders(false);

            if (previousTabIndex >= 0) {
                tabViews[previousTabIndex].setBackgroundResource(unselectedTabBgs[previousTabIndex]);
                tabViews[previousTabIndex].setTextColor(getActivity().getResources().getColor(R.color.trdsts_tv_color));
            }

            tabViews[tabIndex].setBackgroundResource(selectedTabBgs[tabIndex]);
            tabViews[tabIndex].setTextColor(getActivity().getResources().getColor(R.color.trdsts_tv_selected_tab_color));

        }
    }

    /**
     * Stores the TradeMenuFragment that showOrders later passes to OrderStatusAdapter.
     */
    public static OrderBookFM newInstance(TradeMenuFragment context) {
        OrderBookFM fragment = new OrderBookFM();
        fragment.tradeContext = context;
        return fragment;
    }

    /**
     * Sets a fixed 28 size only when the isXlarge boolean resource is true; on other screens the
     * cell keeps the settings from createFilterCell.
     */
    private void applyFilterTextSize(TextView tv) {
        boolean isXlarge = getResources().getBoolean(R.bool.isXlarge);
        if (isXlarge) {
            tv.setTextSize(28.0f);
        }
    }

    /**
     * Width 0 with weight 1 splits each table row equally between its cells, so the blank cell
     * that pads an odd count keeps the last item at half width. Text auto-sizes between 8 and 24
     * sp on a single line.
     */
    @SuppressLint("RestrictedApi")
    private TextView createFilterCell() {
        Context context = getActivity().getBaseContext();
        AppCompatTextView tv = new AppCompatTextView(context);
        tv.setAutoSizeTextTypeUniformWithConfiguration(8, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        tv.setMaxLines(1);
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.height = TableRow.LayoutParams.WRAP_CONTENT;
        lp.width =  0;
        lp.setMargins(1,1,1,1);
        lp.weight = 1;
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 14, 0, 14);

        return tv;
    }

    /**
     * Fills the exchange, status and buy/sell drawer tables with tappable cells, two per row, each
     * tagged with its filter value. A tap that changes the filter updates the matching chip
     * button, clears message and refilters. Every tap closes the drawer. Called once, from
     * processMessage.
     */
    private void buildFilterTables() {
        Context context = getActivity().getBaseContext();
        //Map ah share table
        ArrayList<String> stockBelongExcList =  new ArrayList<>();
        ArrayList<String> stockStatusList =  new ArrayList<>();
        ArrayList<String> bidAskList =  new ArrayList<>();

        Configuration configuration = context.getResources().getConfiguration();
        Locale currentLocale = configuration.locale;

        View view01 = rootView.findViewById(R.id.separator01);

        // The exchange table is filled only when more than one exchange is supported; with a
        // single exchange the list stays empty, no rows are added and the separator is hidden.
        if (ServerSession.getSupportedExchanges().size() > 1) {
            stockBelongExcList = (ArrayList<String>) ServerSession.getSupportedExchanges().clone();
            // Moving the ASHG string to index 0 and then the HK string puts HK first and ASHG
            // second: [ASHG, US, HK] stays [ASHG, US, HK] after the first move and becomes [HK,
            // ASHG, US] after the second. The moves work on a clone, so ServerSession's list keeps
            // its order.
            if (stockBelongExcList.remove(getActivity().getString(R.string.ExchangeIdList_ASHG)))
                stockBelongExcList.add(0, getActivity().getString(R.string.ExchangeIdList_ASHG));
            if (stockBelongExcList.remove(getActivity().getString(R.string.ExchangeIdList_HK)))
                stockBelongExcList.add(0, getActivity().getString(R.string.ExchangeIdList_HK));
        } else {
            view01.setVisibility(View.GONE);
        }

        // Five status codes offered in the drawer; OrderStatusStruct supplies each one's label and
        // colours, and matchesFilters compares them with OrderStruct.getStatus.
        stockStatusList.add("Q");
        stockStatusList.add("CN");
        stockStatusList.add("F");
        stockStatusList.add("Rej");
        stockStatusList.add("W");

        bidAskList.add("BID");
        bidAskList.add("ASK");

        TableLayout ahShareTableLayout = (TableLayout) rootView.findViewById(R.id.trdsts_drawer_ah_share_table);

        // The index advances only inside the inner loop, so each outer pass takes up to two items.
        // With three exchanges, row one gets items 0 and 1, and row two gets item 2 plus a blank
        // cell; then i equals the size and the loop ends.
        for (int i = 0; i < stockBelongExcList.size();)
        {
            TableRow tblrow = new TableRow(context);
            TableRow.LayoutParams layoutParam = new TableRow.LayoutParams();
            layoutParam.height = TableRow.LayoutParams.WRAP_CONTENT;
            layoutParam.width = TableRow.LayoutParams.MATCH_PARENT;
            tblrow.setLayoutParams(layoutParam);

            for (int j = 0; j < 2; j++) {
                if (i == stockBelongExcList.size()) {
                    tblrow.addView(createFilterCell());
                    break;
                }

                final String filterId = stockBelongExcList.get(i);
                TextView cell = createFilterCell();
                cell.setTag(filterId);
                String filterStr = Util.getFilterString(filterId, getActivity());
                cell.setText(filterStr);
                applyFilterTextSize(cell);
                cell.setTextColor(getResources().getColor(R.color.orderdetail_tvbg_white));
                cell.setBackgroundColor(Util.getExchangeColor(filterId, getActivity()));
                tblrow.addView(cell);

                // The listener reads the value from the view's tag, so it depends only on the
                // tapped cell and not on loop variables.
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filterId = (String)v.getTag();
                        if (!ahShareFilter.equals(filterId)) {

                            ahShareFilter = filterId;
                            refreshAhShareFilterButton();

                            message = "";
                            refreshOrders(true);
                        }
                        closeDrawerFor(v);
                    }
                });

                i++;
            }
            ahShareTableLayout.addView(tblrow);
        }

        //Map stock status table
        TableLayout statusTableLayout = (TableLayout) rootView.findViewById(R.id.trdsts_drawer_sts_table);

        // The five statuses give the rows [Q, CN], [F, Rej] and [W, blank].
        for (int i = 0; i < stockStatusList.size(); )
        {
            TableRow tblrow = new TableRow(context);
            TableRow.LayoutParams layoutParam = new TableRow.LayoutParams();
            layoutParam.height = TableRow.LayoutParams.WRAP_CONTENT;
            layoutParam.width = TableRow.LayoutParams.MATCH_PARENT;
            tblrow.setLayoutParams(layoutParam);

            for (int j = 0; j < 2; j++) {
                if (i == stockStatusList.size()) {
                    tblrow.addView(createFilterCell());
                    break;
                }

                final String filterId = stockStatusList.get(i);
                TextView cell = createFilterCell();
                cell.setTag(filterId);
                OrderStatusStruct statusStruct = OrderStatusStruct.getOrderStatusStruct(context, filterId);
                cell.setText(statusStruct.getStatusStringId());
                applyFilterTextSize(cell);
                cell.setTextColor(statusStruct.getStatusColor());

                //for status column cell need to show a round rectangular background.
                GradientDrawable backImg = (GradientDrawable) context.getResources().getDrawable(R.drawable.ord_sts_tv);
                backImg.setColor(statusStruct.getStatusBackgroundColor());
                cell.setBackground(backImg);
                tblrow.addView(cell);

                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filterId = (String)v.getTag();  //"Q" ,..
                        if (!statusFilter.equals(filterId)) {
                            statusFilter = filterId;
                            refreshStatusFilterButton();
                            message = "";
                            refreshOrders(true);
                        }
                        closeDrawerFor(v);
                    }
                });

                i++;
            }
            statusTableLayout.addView(tblrow);

            if (i == stockStatusList.size())
                break;
        }

        //Map bid ask table
        TableLayout bidAskTableLayout = (TableLayout) rootView.findViewById(R.id.trdsts_drawer_buy_sell_table);

        for (int i = 0; i < bidAskList.size(); )
        {
            TableRow tblrow = new TableRow(context);
            TableRow.LayoutParams layoutParam = new TableRow.LayoutParams();
            layoutParam.height = TableRow.LayoutParams.WRAP_CONTENT;
            layoutParam.width = TableRow.LayoutParams.MATCH_PARENT;
            tblrow.setLayoutParams(layoutParam);

            for (int j = 0; j < 2; j++) {

                if (i == bidAskList.size()) {
                    tblrow.addView(createFilterCell());
                    break;
                }

                final String filterId = bidAskList.get(i);

                TextView cell = createFilterCell();
                cell.setTag(filterId);
                String bidAskStr = filterId;
                Resources resources = context.getResources();

                int textColor = resources.getColor(R.color.white);
                int backgroundColor = resources.getColor(R.color.white);
                // textColor ends up holding the bid or ask colour and is used only to fill the
                // rounded background; the label itself is set to white below.
                if (filterId.equals("BID")) {
                    bidAskStr = (String) resources.getText(R.string.bid_for_orderbook);
                    textColor = backgroundColor = resources.getColor(R.color.bid);
                } else if (filterId.equals("ASK")) {
                    bidAskStr = (String) resources.getText(R.string.ask_for_orderbook);
                    textColor = backgroundColor = resources.getColor(R.color.ask);
                }

                cell.setText(bidAskStr);
                applyFilterTextSize(cell);
                cell.setTextColor(backgroundColor = resources.getColor(R.color.white));
                //for status bidAsk cell need to show a round rectangular background.
                GradientDrawable backImg = (GradientDrawable)resources.getDrawable(R.drawable.ord_sts_tv);
                backImg.setColor(textColor);
                cell.setBackground(backImg);
                tblrow.addView(cell);

                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filterId = (String)v.getTag();  //BID ,..
                        if (!buySellFilter.equals(filterId)) {
                            buySellFilter = filterId;
                            refreshBuySellFilterButton();
                            message = "";
                            refreshOrders(true);
                        }
                        closeDrawerFor(v);
                    }
                });

                i++;
            }
            bidAskTableLayout.addView(tblrow);

            if (i == bidAskList.size())
                break;
        }
    }

    /**
     * Walks up the parents of a drawer cell until it reaches a DrawerLayout and closes its
     * end-side drawer; the cells sit inside rootView, which this class uses as a DrawerLayout.
     */
    private void closeDrawerFor(View v) {
        View parent = v;
        do {
            parent = (View) parent.getParent();
        } while (!(parent instanceof DrawerLayout));
        if (parent != null)
        {
            DrawerLayout drawerLayout = (DrawerLayout) parent;
            drawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * Rebuilds the account table from the distinct, sorted account ids in allOrders.
     * removeAllViews runs first, so calls after each order book or trade update do not stack rows.
     * A tap sets accountFilter, which matchesFilters checks in addition to the spinner selection.
     */
    private void buildAccountFilterTable() {
        Context context = getActivity().getBaseContext();
        //Map account table
        ArrayList<String> accountIdList = collectAccountIds();

        TableLayout accountTableLayout = (TableLayout) rootView.findViewById(R.id.trdsts_drawer_acc_table);
        accountTableLayout.removeAllViews();

        for (int i = 0; i < accountIdList.size(); )
        {
            TableRow tblrow = new TableRow(context);
            TableRow.LayoutParams layoutParam = new TableRow.LayoutParams();
            layoutParam.height = TableRow.LayoutParams.WRAP_CONTENT;
            layoutParam.width = TableRow.LayoutParams.MATCH_PARENT;
            tblrow.setLayoutParams(layoutParam);

            for (int j = 0; j < 2; j++) {

                if (i == accountIdList.size()) {
                    tblrow.addView(createFilterCell());
                    break;
                }

                final String filterId = accountIdList.get(i);

                TextView cell = createFilterCell();
                cell.setTag(filterId);
                String accountIdStr = filterId;
                Resources resources = context.getResources();

                int textColor = resources.getColor(R.color.black);

                cell.setText(accountIdStr);
                applyFilterTextSize(cell);
                cell.setTextColor(textColor);

                GradientDrawable backImg = (GradientDrawable)resources.getDrawable(R.drawable.ord_sts_tv);
                backImg.setColor(resources.getColor(R.color.white));
                cell.setBackground(backImg);
                tblrow.addView(cell);

                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filterId = (String)v.getTag();
                        if (!accountFilter.equals(filterId)) {
                            accountFilter = filterId;
                            refreshAccountFilterButton();
                            message = "";
                            refreshOrders(true);
                        }
                        closeDrawerFor(v);
                    }
                });

                i++;
            }
            accountTableLayout.addView(tblrow);

            if (i == accountIdList.size())
                break;
        }
    }

    /**
     * Laid out like the account table, but built from the distinct sorted stock codes in
     * allOrders; with no orders the table stays empty.
     */
    private void buildStockCodeFilterTable() {
        Context context = getActivity().getBaseContext();
        //Map stock code table
        ArrayList<String> stockCodeList = collectStockCodes();

        TableLayout stockCodeTableLayout = (TableLayout) rootView.findViewById(R.id.trdsts_drawer_stock_code_table);
        stockCodeTableLayout.removeAllViews(); //clean table

        for (int i = 0; i < stockCodeList.size(); )
        {
            TableRow tblrow = new TableRow(context);
            TableRow.LayoutParams layoutParam = new TableRow.LayoutParams();
            layoutParam.height = TableRow.LayoutParams.WRAP_CONTENT;
            layoutParam.width = TableRow.LayoutParams.MATCH_PARENT;
            tblrow.setLayoutParams(layoutParam);

            for (int j = 0; j < 2; j++) {

                if (i == stockCodeList.size()) { //if there are less than 2 item left for table, need to bypass codes below, because stockCodeList.get(i) will get error
                    tblrow.addView(createFilterCell());
                    break;
                }

                final String filterId = stockCodeList.get(i);

                TextView cell = createFilterCell();
                cell.setTag(filterId);
                String stockCodeStr = filterId;
                Resources resources = context.getResources();

                int textColor = resources.getColor(R.color.black);

                cell.setText(stockCodeStr);
                applyFilterTextSize(cell);
                cell.setTextColor(textColor);

                GradientDrawable backImg = (GradientDrawable)resources.getDrawable(R.drawable.ord_sts_tv);
                backImg.setColor(resources.getColor(R.color.white));
                cell.setBackground(backImg);
                tblrow.addView(cell);

                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filterId = (String)v.getTag();
                        if (!stockCodeFilter.equals(filterId)) {
                            stockCodeFilter = filterId;
                            refreshStockCodeFilterButton();
                            message = "";
                            refreshOrders(true);
                        }
                        closeDrawerFor(v);
                    }
                });

                i++;
            }
            stockCodeTableLayout.addView(tblrow);

            if (i == stockCodeList.size())
                break;
        }
    }

    /**
     * The chip button mirrors statusFilter. For a real status it takes that status's label and
     * colours and is shown. For "ALL" it fades out over 100 ms and is set to GONE. Tapping the
     * chip resets the filter through its listener in onCreateView.
     */
    private void refreshStatusFilterButton() {
        if (!statusFilter.equals("ALL")) {
            OrderStatusStruct orderStatusStruct = OrderStatusStruct.getOrderStatusStruct(rootView.getContext(), statusFilter);
            statusFilterBtn.setText(orderStatusStruct.getStatusStringId());

            statusFilterBtn.setTextColor(orderStatusStruct.getStatusColor());
            GradientDrawable backImg = (GradientDrawable) statusFilterBtn.getBackground();
            backImg.setColor(orderStatusStruct.getStatusBackgroundColor());
            statusFilterBtn.setVisibility(View.VISIBLE);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
                    R.anim.fade_out);
            animation.setDuration(100);
            statusFilterBtn.startAnimation(animation);

            statusFilterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Styles the status drawer button once with the neutral status colours by recolouring its
     * GradientDrawable background in place.
     */
    private void initStatusDrawerButton() {

        String str = getActivity().getResources().getString(R.string.orderbook_status);
        statusDrawerBtn.setText(str);

        statusDrawerBtn.setTextColor(getActivity().getResources().getColor(R.color.text_color_order_status_other));
        GradientDrawable backImg = (GradientDrawable) statusDrawerBtn.getBackground();

        int bgColor = getActivity().getResources().getColor(R.color.background_color_order_status_other);
        backImg.setColor(bgColor);

    }

    /**
     * The background is reset to the neutral colour on every call, because the chip's colour does
     * not depend on which stock code is chosen.
     */
    private void refreshStockCodeFilterButton() {

        GradientDrawable backImg = (GradientDrawable) stockCodeFilterBtn.getBackground();
        int backGroundColor = getActivity().getResources().getColor(R.color.background_color_order_status_other);
        backImg.setColor(backGroundColor);

        if (!stockCodeFilter.equals("ALL")) {

            stockCodeFilterBtn.setText(stockCodeFilter);
            stockCodeFilterBtn.setVisibility(View.VISIBLE);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
                    R.anim.fade_out);
            animation.setDuration(100);
            stockCodeFilterBtn.startAnimation(animation);

            stockCodeFilterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * BID and ASK each recolour the chip and set its label; the "ALL" branch fades the chip out
     * and hides it.
     */
    private void refreshBuySellFilterButton() {
        if (!buySellFilter.equals("ALL")) {
            GradientDrawable backImg = (GradientDrawable) buySellFilterBtn.getBackground();

            if (buySellFilter.equals("BID")) {
                backImg.setColor(getActivity().getResources().getColor(R.color.bid));
                buySellFilterBtn.setText(R.string.bid);
            } else if  (buySellFilter.equals("ASK")) {
                backImg.setColor(getActivity().getResources().getColor(R.color.ask));
                buySellFilterBtn.setText(R.string.ask);
            }
            buySellFilterBtn.setVisibility(View.VISIBLE);
        } else { // Show ALL
            Animation animation = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
                    R.anim.fade_out);
            animation.setDuration(100);
            buySellFilterBtn.startAnimation(animation);

            buySellFilterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as the stock code chip: neutral background, with the account id as the label
     * while a filter is active.
     */
    private void refreshAccountFilterButton() {
        GradientDrawable backImg = (GradientDrawable) accIdFilterBtn.getBackground();
        int backgroundColor = getActivity().getResources().getColor(R.color.background_color_order_status_other);
        backImg.setColor(backgroundColor);

        if (!accountFilter.equals("ALL")) {

            accIdFilterBtn.setText(accountFilter);
            accIdFilterBtn.setVisibility(View.VISIBLE);
        } else { // Show ALL
            Animation animation = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
                    R.anim.fade_out);
            animation.setDuration(100);
            accIdFilterBtn.startAnimation(animation);

            accIdFilterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Label and colour for the chosen exchange both come from Util, matching the drawer cell that
     * set the filter.
     */
    private void refreshAhShareFilterButton() {
        View v = ahShareFilterBtn;

        GradientDrawable backImg = (GradientDrawable) v.getBackground();
        String filterId = ahShareFilter;

        if (!ahShareFilter.equals("ALL")) {
            String filterStr = Util.getFilterString(filterId, getActivity());
            int backgroundColor = Util.getExchangeColor(filterId, getActivity());
            backImg.setColor(backgroundColor);
            ahShareFilterBtn.setText(filterStr);

            ahShareFilterBtn.setVisibility(View.VISIBLE);
        } else { // Show ALL
            Animation animation = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
                    R.anim.fade_out);
            animation.setDuration(100);
            ahShareFilterBtn.startAnimation(animation);

            ahShareFilterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Recolours filterBtn's shape with the neutral status background colour.
     */
    private void initAhShareFilterStyle() {
        int backgroundColor = getActivity().getResources().getColor(R.color.background_color_order_status_other);
        GradientDrawable backImg = (GradientDrawable) filterBtn.getBackground();
        backImg.setColor(backgroundColor);
    }

    // Subscribe information for display data
    protected void subscribeStockInfo() {

        // Replaces any earlier subscription: it unsubscribes the old codes first, then rebuilds
        // the code list from filteredOrders only. The set removes duplicates when several orders
        // share a security, and orders with an empty stock code are skipped.
        unsubscribe(subscribeStockCodes, subscribeTypes);
        subscribeStockCodes.clear();
        subscribeTypes.clear();
        Set<String> codeSet = new HashSet<>();

        for (int i = 0; i < filteredOrders.size(); i++) {
            OrderStruct os = filteredOrders.get(i);
            if (os.getStockCode().length() == 0) {
                continue;
            }

            String code = Util.buildSecurityCode(os.getExchangeId(), os.getStockCode());
            QuoteItem2 quoteItem = ServerSession.findQuote(code);

            // Blanked first, so an order waiting for its quote shows no stale name or currency.
            os.setStockName("");
            os.setStockCcy("");
            // When Util.ensureSecurityNameSet returns false, name and currency are copied now from
            // the cached quote; otherwise the code joins the subscription set.
            if (!Util.ensureSecurityNameSet(quoteItem)) {
                os.setStockName(quoteItem.getStockName());
                os.setStockCcy(quoteItem.getCurrency());
            } else {
                // For ASHG orders the subscribed code is the one without its "ASHG." prefix,
                // converted by Util.toExchangeCode.
                if (os.getExchangeId().equals("ASHG")) {
                    code = Util.toExchangeCode(code.replace("ASHG.", ""));
                }
                codeSet.add(code);
            }
        }

        // Nothing is requested when no code was collected; callers then see an empty
        // subscribeStockCodes and show the list at once instead of waiting for updateQuotes.
        if (codeSet.size() > 0) {
            subscribeStockCodes.addAll(codeSet);
            subscribeTypes.add("2");
            subscribeTypes.add("3");
            subscribeTypes.add("4");
            subscribeTypes.add("84");
            subscribeTypes.add("85");
            subscribeTypes.add("201");
            requestQuotes(subscribeStockCodes, subscribeTypes, false);
            AppLogger.info("TradeStatusActivity", "Send request to server for stockInfo");
        }
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" form in the default time zone into epoch milliseconds and
     * throws ParseException for any other form.
     */
    private Long parseOrderDateTime(String str) throws ParseException {

        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date date = format.parse(str);
        return date.getTime();
    }

    // Sorts orders with the newest order date first
    class OrderDateComparator implements Comparator<OrderStruct> {
        int result = -1;
        @Override
        public int compare(OrderStruct one, OrderStruct another) {
            try {
                Long oneTime = parseOrderDateTime(one.getOrderDatetime());
                Long anotherTime = parseOrderDateTime(another.getOrderDatetime());

                // The second timestamp's decimal string is compared with the first's, so the later
                // time sorts ahead: for 13 and 25, "25".compareTo("13") is positive and 25 comes
                // first.
                result = String.valueOf(anotherTime).compareTo(String.valueOf(oneTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * The menu is not used; this only sets the detail view's background, and detailView is
     * rootView once onCreateView has run.
     */
    @Override
    public void setupMenu(Menu menu) {
        Context context = getActivity().getBaseContext();
        Resources resources = context.getResources();
        Drawable bg = resources.getDrawable(R.drawable.background_trade_cell);
        getDetailView().setBackgroundDrawable(bg);
    }

    /**
     * Defers the refilter to refreshHandler instead of running it inside the caller.
     */
    @Override
    public void refreshView() {
        refreshHandler.sendEmptyMessage(201);
    }

    /**
     * Dispatches TradeConnection messages by type, ignoring case. An order book builds the fixed
     * drawer tables once and rebuilds the stock code and account tables on every response. A trade
     * update only marks those two tables dirty for refreshDrawers and hides any open ticket
     * progress. A cancel reply goes to handleCancelResponse.
     */
    @Override
    public void processMessage(MsgBase msg) {
        String messageType = msg.getMsgType();

        if (messageType.equalsIgnoreCase("orderBook")) {
            handleOrderBookResponse((OrderBookResponse) msg);
            // Checked again after handling, because building the tables needs an attached
            // activity.
            if (getActivity() == null) {
                return;
            }
            if (!tablesInitialized) {
                tablesInitialized = true;
                buildFilterTables();
            }
            buildStockCodeFilterTable();
            buildAccountFilterTable();
        } else if (messageType.equalsIgnoreCase("tradeUpdate")) {
            handleTradeUpdate((UpdateResponse) msg);
            stockTableDirty.set(true);
            accountTableDirty.set(true);
            if (ticketFm != null) {
                ticketFm.hideProgress();
            }
            if (chinaTicketFm != null) {
                chinaTicketFm.dismissProgress();
            }
        } else if (messageType.equalsIgnoreCase("cancelOrder")) {
            handleCancelResponse((CancelOrderResponse) msg);
        }
    }

    /**
     * On success allOrders is replaced by the converted orders; on failure it keeps its old
     * content, and message carries the text for the return code, which showOrderBook shows instead
     * of the list.
     */
    private void handleOrderBookResponse(OrderBookResponse response) {
        if (getActivity() == null) {
            return;
        }
        message = "";
        if (MessageRegistry.checkSuccess(response)) {
            allOrders = convertOrders(response);
        } else {
            Resources res = getActivity().getBaseContext().getResources();
            message = ReturnCodeMessages.getNoTradeMessage(response.getReturnCode(), res, response.getReturnMsg());
        }
        showOrderBook();
    }

    /**
     * Drops orders with an empty security id. Each kept order is converted with its position in
     * the response, so indexes skip dropped entries: if order 1 has no id, the kept ones use 0 and
     * 2.
     */
    private ArrayList<OrderStruct> convertOrders(OrderBookResponse response) {
        ArrayList<OrderStruct> list = new ArrayList<>();
        List<Order> orders = response.getOrders();
        for (int i = 0; i < orders.size(); i++) {
            Order order = orders.get(i);
            // skip orders without a security id
            if (!order.getSecId().equalsIgnoreCase("")) {
                list.add(order.getOrderDetails(i));
            }
        }
        return list;
    }

    /**
     * Hides the list behind the loading layout and refilters allOrders. It then either finishes
     * now, when no quote data is needed, or leaves the loading layout up until updateQuotes shows
     * the list or the message.
     */
    private void showOrderBook() {
        messageTextView.setText("");
        if (orderListView.getVisibility() != View.GONE) {
            orderListView.setVisibility(View.GONE);
        }
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        Resources res = getActivity().getBaseContext().getResources();
        filteredOrders.clear();
        applyFilters();
        // Computed only while it is zero; because the field is static, the first measured value is
        // shared by later instances.
        if (listHeight == 0) {
            listHeight = loadingLayout.getHeight() - rootView.findViewById(R.id.rl_acc).getHeight();
        }
        if (filteredOrders.size() == 0) {
            // An empty filtered list replaces any earlier message with the no-record text.
            message = res.getText(R.string.RTN00004).toString();
        }
        subscribeStockInfo();
        if (listHeight == 0) {
            listHeight = loadingLayout.getHeight() - rootView.findViewById(R.id.rl_acc).getHeight();
        }
        if (subscribeStockCodes.size() == 0) {
            if (message.equals("")) {
                showOrders(filteredOrders);
            } else {
                messageTextView.setText(message);
            }
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears message so an earlier empty-list text does not keep showing once the merged order
     * passes the filters.
     */
    private void handleTradeUpdate(UpdateResponse response) {
        if (getActivity() == null) {
            return;
        }
        message = "";
        mergeUpdatedOrder(response);
    }

    /**
     * Merges one updated order into allOrders: it replaces the entry with the same original order
     * id and exchange, or inserts a new one at the front. Only a replacement re-sorts by date, and
     * only a replacement can scroll the list to the top. Updates with no order or an empty
     * security id are ignored.
     */
    private void mergeUpdatedOrder(UpdateResponse response) {
        Order order = response.getOrder();
        if (order == null) {
            return;
        }
        if (order.getSecId().equalsIgnoreCase("")) {
            return;
        }

        // scroll to the top once a pending modify has been accepted with a new price or a larger quantity
        boolean scrollToTop;
        // Example: the held order has price 10.0 and a status other than Acpt. An update for the
        // same original id and exchange then arrives with request type A_MOD (the same as the held
        // one), status Acpt and price 10.5, so scrollToTop is true. With price 10.0 and a quantity
        // that is not larger, it stays false.
        if (pendingModifyOrder != null && order.getOrigOrderId().equals(pendingModifyOrder.getOrigOrderId())
                && order.getExchangeId().equals(pendingModifyOrder.getExchangeId())) {
            String requestType = order.getRequestType();
            String requestStatus = order.getRequestStatus();
            scrollToTop = requestType.equals(pendingModifyOrder.getRequestType())
                    && (requestType.equals("A_MOD") || requestType.equals("A_CC_MOD") || requestType.equals("A_OM_MOD"))
                    && requestStatus.equals("Acpt") && !pendingModifyOrder.getRequestStatus().equals("Acpt")
                    && (Double.parseDouble(order.getPrice()) != Double.parseDouble(pendingModifyOrder.getPrice())
                    || order.getQty() > pendingModifyOrder.getQty());
        } else {
            // An update that does not match becomes the held order, so the next update for that
            // order is compared with it.
            pendingModifyOrder = response.getOrder();
            scrollToTop = false;
        }

        boolean isNewOrder = true;
        for (int i = 0; i < allOrders.size(); i++) {
            OrderStruct os = allOrders.get(i);
            if (order.getOrigOrderId().equals(os.getRefNumber())
                    && order.getExchangeId().equals(os.getExchangeId())) {
                // The replacement is converted with the entry's current index i.
                allOrders.set(i, order.getOrderDetails(i));
                isNewOrder = false;
                break;
            }
        }

        if (isNewOrder) {
            // A new order goes to the front and is converted with the list's size before insertion
            // as its index.
            allOrders.add(0, order.getOrderDetails(allOrders.size()));
        } else {
            Collections.sort(allOrders, new OrderDateComparator());
            if (scrollToTop) {
                // The held order is cleared only when the scroll happens; otherwise it stays for
                // comparison with later updates.
                orderListView.smoothScrollToPosition(0);
                pendingModifyOrder = null;
            }
        }

        // While the page is hidden, refiltering and resubscribing wait for setUserVisibleHint,
        // which consumes pendingRefresh.
        if (isVisibleToUser.get()) {
            // filteredOrders is refilled in place and the wrapped adapter is notified instead of
            // calling showOrders. getAdapter returns a HeaderViewListAdapter because onCreateView
            // added a footer.
            applyFilters();
            subscribeStockInfo();
            ((BaseAdapter) ((HeaderViewListAdapter) orderListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        } else {
            pendingRefresh.set(true);
        }
    }

    /**
     * Refilters allOrders and redraws from local data. The empty-list message shows only while
     * nothing passes the filters.
     */
    public void refreshOrders(boolean refreshFromServer) {
        // Rebuild filtered list from allOrders using current filter state
        applyFilters();

        // Unlike showOrderBook, this path does not subscribe to quotes and always calls
        // showOrders; the stored message is also read later by updateQuotes.
        if (filteredOrders.size() == 0) {
            message = getActivity().getBaseContext().getResources().getText(R.string.RTN00004).toString();
            messageTextView.setText(message);
        } else {
            messageTextView.setText("");
        }

        // The list is made visible even when empty, with the no-record text shown in
        // messageTextView.
        showOrders(filteredOrders);
    }

    /**
     * Distinct account ids of allOrders, sorted alphabetically; the contains check skips
     * duplicates.
     */
    private ArrayList<String> collectAccountIds() {
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < allOrders.size(); i++) {
            OrderStruct os = allOrders.get(i);
            String accountId = os.getAccountId();
            if (!list.contains(accountId)) {
                list.add(accountId);
            }
        }

        Collections.sort(list);
        return list;
    }

    /**
     * Distinct stock codes of allOrders, sorted; an empty code, if present, sorts first and gets
     * its own cell.
     */
    private ArrayList<String> collectStockCodes() {
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < allOrders.size(); i++) {
            OrderStruct os = allOrders.get(i);
            String stockCode = os.getStockCode();
            if (!list.contains(stockCode)) {
                list.add(stockCode);
            }
        }

        Collections.sort(list);
        return list;
    }

    /**
     * Refills filteredOrders in place, in allOrders order, with every order that matchesFilters
     * accepts; when allOrders is null the result stays empty.
     */
    private void applyFilters() {
        filteredOrders.clear();
        if (allOrders == null) {
            return;
        }

        for (int i = 0; i < allOrders.size(); i++) {
            OrderStruct os = allOrders.get(i);
            if (matchesFilters(os)) {
                filteredOrders.add(os);
            }
        }
    }

    /**
     * Every check must pass. The spinner accepts an order when its selected text equals the
     * order's account id or the acc_all text, ignoring case. Stock code, exchange, status and
     * drawer account must equal their filter exactly unless it is "ALL". BID keeps only order type
     * B and ASK only S.
     */
    private boolean matchesFilters(OrderStruct os) {
        if (!((String)accountSpinner.getSelectedItem()).equalsIgnoreCase(os.getAccountId())) {
            if (!((String) accountSpinner.getSelectedItem()).equalsIgnoreCase(getResources().getText(R.string.acc_all).toString())) {
                return false;
            }
        }

        if (!os.getStockCode().equals(stockCodeFilter) && !stockCodeFilter.equals("ALL")) {
            return false;
        }

        if (!ahShareFilter.equals("ALL") && !ahShareFilter.equals(os.getExchangeId())) {
            return false;
        }

        if (!os.getStatus().equals(statusFilter) && !statusFilter.equals("ALL")) {
            return false;
        }

        if (!buySellFilter.equals("ALL")) {
            if (buySellFilter.equals("BID") && !os.getOrderType().equals("B")) {
                return false;
            }
            if (buySellFilter.equals("ASK") && !os.getOrderType().equals("S")) {
                return false;
            }
        }

        if (!accountFilter.equals("ALL") && !accountFilter.equals(os.getAccountId())) {
            return false;
        }

        // Tab filtering
        if (tabIndex == 0) { // All
            // Tab 0 keeps everything that passed; tab 1 keeps statuses W and Q in any case; any
            // other tab index keeps nothing.
            return true;
        }
        // Pending
        return tabIndex == 1 && (os.getStatus().equalsIgnoreCase("W")
                || os.getStatus().equalsIgnoreCase("Q"));
    }

    /**
     * Only queues the reply and posts an empty message, so all UI work happens in tradeHandler on
     * its Looper instead of in the caller's thread.
     */
    @Override
    public void onTradeResponse(ApiResponse response) {
        AppLogger.debug("TradeStatusActivity","handleTradeResponse is called");
        tradeQueue.push(response);
        Message msg = tradeHandler.obtainMessage();
        tradeHandler.sendMessage(msg);
    }

    /**
     * Turns a raw cancel reply into a dialog. The body is the literal RTN00001, a JSON object, or
     * a delimited string split by Util.splitDelimitedDecoded. RTN00000 gets the success title; any
     * other code gets the failure title plus the code's message, and a reference number is
     * appended when the reply has one.
     */
    private void showCancelResult(String body) {

        dismissLoadingDialog();

        Resources res = getResources();
        // RTN00001 is the default and is kept when the body is exactly that literal.
        returnCode = "RTN00001";
        String refNum = null;
        if (!body.equals("RTN00001")) {
            if (Util.isJsonObject(body)) {
                Map responseMap = Util.parseJsonToMap(body);
                // JSON with returnCode but no refNum, or with neither returnCode nor errorCode,
                // maps to RTN00002; errorCode alone becomes the code with no reference number.
                if (responseMap.containsKey("returnCode")) {
                    if (responseMap.containsKey("refNum")) {
                        returnCode = (String) responseMap.get("returnCode");
                        refNum = (String) responseMap.get("refNum");
                    } else {
                        returnCode = "RTN00002";
                    }
                } else if (responseMap.containsKey("errorCode")) {
                    returnCode = (String) responseMap.get("errorCode");
                } else {
                    returnCode = "RTN00002";
                }
            } else {
                String[] responseArray = Util.splitDelimitedDecoded(body);

                // In the delimited form the first field is the code and the second the reference
                // number. Fields [code, ref] give refNum ref, and [code] leaves refNum null.
                if (responseArray.length != 1) {
                    returnCode = responseArray[0];
                    refNum = responseArray[1];
                } else {
                    returnCode = responseArray[0];
                }
            }
        }

        message = "";
        String title;

        if (returnCode.equals("RTN00000")) {
            title = res.getText(R.string.trdsts_cancel_success).toString();
        } else {
            title = res.getText(R.string.trdsts_cancel_fail).toString();
            message = ReturnCodeMessages.getNoTradeMessage(returnCode, res, null);
            message = message + "\n";
        }

        if (refNum != null) {
            message = message + res.getText(R.string.trdsts_ref_no) + " : " + refNum;
        }

        Context context = rootView.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(res.getText(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the returnCode field when the button is pressed; a code of -3 ends
                        // the session through LogoutDialogs.
                        if (returnCode.equals("-3")) {
                            LogoutDialogs.finishLogout();
                        }
                    }
                });
        // The dialog is shown without waiting for the user; the list is then refiltered unless the
        // code is RTN00003.
        AlertDialog dialog = builder.create();
        dialog.show();

        // refresh everything
        if (!returnCode.equals("RTN00003"))
            refreshOrders(true);
    }

    /**
     * Reads count records of twelve fields each, after the return code at index 0 and the count at
     * index 1. Pre-increment makes record one use indexes 2 to 13 and record two 14 to 25.
     * Quantities are parsed as doubles and truncated to int. The amount is price times quantity
     * and modifyQty is the unexecuted rest: 1000 ordered and 400 executed give 600. A short array
     * or a non-numeric field throws.
     */
    private ArrayList<OrderStruct> parseOrdersFromArray(String[] data, int count) {
        ArrayList<OrderStruct> list = new ArrayList<>();
        if (count <= 0) {
            return list;
        }
        // records start after the return code and the record count
        int pos = 1;
        for (int i = 0; i < count; i++) {
            OrderStruct os = new OrderStruct();
            os.setRecordIndex(Integer.parseInt(data[++pos]));
            os.setOrderType(data[++pos]);
            os.setStockCode(data[++pos]);
            os.setStockName(data[++pos]);
            double orderPrice = Double.parseDouble(data[++pos]);
            os.setOrderPrice(orderPrice);
            double orderQty = Double.parseDouble(data[++pos]);
            os.setOrderQty((int) orderQty);
            os.setAvgExePrice(Double.parseDouble(data[++pos]));
            double exeQty = Double.parseDouble(data[++pos]);
            os.setExeQty((int) exeQty);
            os.setStatus(data[++pos]);
            os.setQueueType(data[++pos]);
            os.setOrderDatetime(Util.formatDateTime(data[++pos]));
            os.setRefNumber(data[++pos]);
            os.setAmount(orderPrice * orderQty);
            os.setModifyQty((int) (orderQty - exeQty));
            list.add(os);
        }
        return list;
    }

    /**
     * Reads the same fields as the array form from each map in orderBookList, plus currency and
     * good-till date. A missing key leaves the OrderStruct default, except that price, quantity
     * and executed quantity default to 0 for the derived amount and modifyQty.
     */
    private ArrayList<OrderStruct> parseOrdersFromJson(String body) {
        ArrayList<OrderStruct> list = new ArrayList<>();
        ArrayList<HashMap<String, String>> records = Util.parseJsonList(body, "orderBookList");
        for (int i = 0; i < records.size(); i++) {
            HashMap<String, String> map = records.get(i);
            OrderStruct os = new OrderStruct();
            if (map.containsKey("recordIndex")) {
                os.setRecordIndex(Integer.parseInt(map.get("recordIndex")));
            }
            if (map.containsKey("orderType")) {
                os.setOrderType(map.get("orderType"));
            }
            if (map.containsKey("stockCode")) {
                os.setStockCode(map.get("stockCode"));
            }
            if (map.containsKey("stockName")) {
                os.setStockName(map.get("stockName"));
            }
            double orderPrice = 0.0;
            if (map.containsKey("orderPrice")) {
                orderPrice = Double.parseDouble(map.get("orderPrice"));
            }
            os.setOrderPrice(orderPrice);
            double orderQty = 0.0;
            if (map.containsKey("orderQty")) {
                orderQty = Double.parseDouble(map.get("orderQty"));
            }
            os.setOrderQty((int) orderQty);
            if (map.containsKey("avgExePrice")) {
                os.setAvgExePrice(Double.parseDouble(map.get("avgExePrice")));
            }
            double exeQty = 0.0;
            if (map.containsKey("exeQty")) {
                exeQty = Double.parseDouble(map.get("exeQty"));
            }
            os.setExeQty((int) exeQty);
            if (map.containsKey("status")) {
                os.setStatus(map.get("status"));
            }
            if (map.containsKey("stockCcy")) {
                os.setStockCcy(map.get("stockCcy"));
            }
            if (map.containsKey("queueType")) {
                os.setQueueType(map.get("queueType"));
            }
            if (map.containsKey("orderDatetime")) {
                os.setOrderDatetime(Util.formatDateTime(map.get("orderDatetime")));
            }
            if (map.containsKey("goodTillDate")) {
                os.setGoodTillDate(Util.formatDateWithDashes(map.get("goodTillDate")));
            }
            if (map.containsKey("refNumber")) {
                os.setRefNumber(map.get("refNumber"));
            }
            os.setAmount(orderPrice * orderQty);
            os.setModifyQty((int) (orderQty - exeQty));
            list.add(os);
        }
        return list;
    }

    /**
     * Handles a queued order book reply. It parses the body into returnCode and a fresh
     * filteredOrders taken straight from the reply, without touching allOrders or applying the
     * filters. It then picks the message and subscribes for missing quote data. The list or
     * message appears now when no subscription was needed, otherwise in updateQuotes.
     */
    private void handleOrderBookResult(String body) {
        if (isStopped) return;
        if (getActivity() == null) {
            return;
        }

        messageTextView.setText("");
        if (orderListView.getVisibility() != View.GONE) {
            orderListView.setVisibility(View.GONE);
        }

        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        Context context = getActivity().getBaseContext();
        Resources res = context.getResources();

        filteredOrders.clear();
        String[] rtnData;
        int totalRecord = 0;

        if (isStopped) return;

        returnCode = "RTN00001";
        // Parsing follows the same three body forms as showCancelResult: the RTN00001 literal,
        // JSON, or delimited fields.
        if (!body.equals("RTN00001")) {
            if (Util.isJsonObject(body)) {
                Map responseMap = Util.parseJsonToMap(body);
                if (responseMap.containsKey("returnCode")) {
                    // totalRecord must come with returnCode; rows are parsed only when it is
                    // positive and orderBookList is present.
                    if (responseMap.containsKey("totalRecord")) {
                        returnCode = (String) responseMap.get("returnCode");
                        totalRecord = Integer.parseInt((String) responseMap.get("totalRecord"));
                        if (totalRecord > 0 && responseMap.containsKey("orderBookList")) {
                            filteredOrders = parseOrdersFromJson(body);
                        }
                    } else {
                        returnCode = "RTN00002";
                    }
                } else if (responseMap.containsKey("errorCode")) {
                    returnCode = (String) responseMap.get("errorCode");
                } else {
                    returnCode = "RTN00002";
                }
            } else {
                rtnData = Util.splitDelimitedDecoded(body);
                if (rtnData.length != 1) {
                    returnCode = rtnData[0];
                    totalRecord = Integer.parseInt(rtnData[1]);
                    if (totalRecord > 0) {
                        filteredOrders = parseOrdersFromArray(rtnData, totalRecord);
                    }
                } else {
                    returnCode = rtnData[0];
                }
            }
        }
        if (isStopped) return;
        else {

            // Success with no rows shows the no-record text; any other code is translated by
            // RtnMessages.
            if (returnCode.equals("RTN00000")) {
                if (filteredOrders.size() != 0) {
                    message = "";
                } else {
                    message = res.getText(R.string.RTN00004).toString();
                }
            } else {
                message  = RtnMessages.getMessage(returnCode, res);
            }
        }
        if (isStopped) return;
        else {
            if (listHeight == 0) {
                listHeight = loadingLayout.getHeight() - rootView.findViewById(R.id.rl_acc).getHeight();
            }
            subscribeStockInfo();
            // A non-empty subscription leaves the loading layout up; updateQuotes then hides it
            // and shows the list or the message.
            if (subscribeStockCodes.size() == 0) {
                if (message.equals("")) {
                    showOrders(filteredOrders);
                } else {
                    messageTextView.setText(message);
                }
                loadingLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Shows one confirmation dialog for cancelling os; a call while it is already showing does
     * nothing. The order is held in pendingCancelOrder until a button is pressed: confirm sends
     * the cancel, and both buttons clear the held order.
     */
    public void showCancelConfirmDialog(OrderStruct os) {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }
        Context context = rootView.getContext();
        Resources res = getResources();
        pendingCancelOrder = os;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.modify_order_confirm, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        confirmDialog = builder.create();

        int layoutBackgroundImg = 0;
        // Order type B gets the buy title and bid background; any other type is treated as a sell.
        if ("B".equals(os.getOrderType())) {
            confirmDialog.setTitle(res.getText(R.string.dialog_cancel_buy_title));
            layoutBackgroundImg = R.drawable.bidconfirmbg;
        } else {
            confirmDialog.setTitle(res.getText(R.string.dialog_cancel_sell_title));
            layoutBackgroundImg = R.drawable.askconfirmbg;
        }

        view.setBackgroundResource(layoutBackgroundImg);

        ((TextView) (view.findViewById(R.id.confirm_msg)))
                .setText(getResources().getText(R.string.order_cancelConfirm));

        ((TextView) (view.findViewById(R.id.Ref_num)))
                .setText(os.getRefNumber());

        ((TextView) (view.findViewById(R.id.exchange_code)))
                .setText(Util.getLocalizedString(os.getExchangeId(), rootView.getContext()));

        TextView Action_Val = ((TextView) (view.findViewById(R.id.Action_Val)));
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(os.getOrigOrderType(), rootView.getContext());
        // Falls back to the raw order type code when the struct has no string resource for it.
        if (orderTypeStruct.getOrderTypeStringId() > 0) {
            Action_Val.setText(orderTypeStruct.getOrderTypeStringId());
        } else {
            Action_Val.setText(orderTypeStruct.getOrderTypeCode());
        }

        ((TextView) (view.findViewById(R.id.StockCode_Val)))
                .setTextColor(res.getColor(R.color.black));
        ((TextView) (view.findViewById(R.id.StockCode_Val)))
                .setText(os.getStockCode());

        TextView StockName_Val = ((TextView) (view.findViewById(R.id.StockName_Val)));
        StockName_Val.setTextColor(res.getColor(R.color.black));
        // Half of MQS.screenWidth, in pixels.
        TableRow.LayoutParams param = new TableRow.LayoutParams(MQS.screenWidth * 1 / 2, TableRow.LayoutParams.WRAP_CONTENT); //this is absolute value, not relative value
        StockName_Val.setLayoutParams(param);
        StockName_Val.setText(os.getStockName());

        TextView Price_Val = ((TextView) (view.findViewById(R.id.Price_Val)));
        Price_Val.setTextColor(res.getColor(R.color.black));
        if (orderTypeStruct.getOrderTypeCode().equals("A") || orderTypeStruct.getOrderTypeCode().equals("M")) { //display "-" when order type is "Auction"  or "Leave to Market" final confirmation
            Price_Val.setText(os.getStockCcy() + "-");
        } else {
            Price_Val.setText(os.getStockCcy() + " " + Util.formatDoubleMinText(os.getOrderPrice()));
        }

        TextView Qty_Val = ((TextView) (view.findViewById(R.id.Qty_Val)));
        Qty_Val.setTextColor(res.getColor(R.color.black));
        Qty_Val.setText(Util.formatIntText(os.getOrderQty()));

        // The good-till date row appears only for HKG orders; an empty date shows the
        // goodTillDate_today text.
        if (os.getExchangeId().equals("HKG")) {
            view.findViewById(R.id.goodTillDate_row).setVisibility(View.VISIBLE);
            ((TextView) (view.findViewById(R.id.goodTillDate_Val)))
                    .setText(os.getGoodTillDate().equals("") ?
                            res.getString(R.string.goodTillDate_today):
                            Util.formatDateWithDashes(os.getGoodTillDate()));
        } else {
            view.findViewById(R.id.goodTillDate_row).setVisibility(View.GONE);
        }

        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                res.getText(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the held order rather than os, then clears it so a later dialog
                        // starts empty.
                        sendCancelRequest(pendingCancelOrder);
                        pendingCancelOrder = null;
                    }
                });

        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                res.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingCancelOrder = null;
                    }
                });

        confirmDialog.show();
    }

    /**
     * Shows the non-cancelable loading dialog before sending; handleCancelResponse dismisses it
     * when the cancelOrder reply comes back through processMessage.
     */
    private void sendCancelRequest(OrderStruct os) {

        showLoadingDialog(getActivity()); // keep the user waiting until the cancel is answered

        CancelOrderRequest request = new CancelOrderRequest();
        request.setSessionId(sessionId);
        request.setOrigOrderId(os.getRefNumber());
        request.setExchangeId(os.getExchangeId());
        TradeConnection.sendMessage(request);
    }

    /**
     * Success shows a long toast; failure shows a dialog through AlertDialogHelper with the
     * message resolved from the reply's type, code and text. Without an attached activity the
     * reply is ignored and the loading dialog stays up.
     */
    private void handleCancelResponse(CancelOrderResponse response) {
        if (getActivity() == null) {
            return;
        }

        dismissLoadingDialog();

        Resources res = getActivity().getBaseContext().getResources();

        if (MessageRegistry.checkSuccess(response)) {
            showToast(res.getText(R.string.trdsts_cancel_success).toString());
        } else {
            String title = res.getText(R.string.trdsts_cancel_fail).toString();

            // A local variable; the returnCode field read by showCancelResult's dialog is left as
            // it is.
            String returnCode = response.getReturnCode();
            message = ReturnCodeMessages.resolveMessage(
                    response.getMsgType(), returnCode, res, response.getReturnMsg());

            AlertDialogHelper.showMessage(
                    rootView.getContext(), title, res.getText(R.string.confirm), returnCode, message);
        }
    }

    /**
     * Uses MQS.appContext rather than the activity; the vertical margin 0.3 is a fraction of the
     * container's height.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(MQS.appContext, message, Toast.LENGTH_LONG);
        toast.setMargin(0, 0.3f);
        toast.show();
    }

    /**
     * Reply to the subscription made by subscribeStockInfo. The quotes argument is not read: each
     * order's name and currency are looked up again in ServerSession's cache, in both allOrders
     * and filteredOrders, since after handleOrderBookResult they hold different objects. The
     * subscription is then dropped, the loading layout hidden, and the list or the message shown.
     */
    @Override
    public void updateQuotes(ArrayList<QuoteItem2> quotes) {

        for (int i = 0; i < allOrders.size(); i++) {
            OrderStruct os = allOrders.get(i);
            if (os.getStockCode().length() == 0) {
                continue;
            }

            String code = Util.buildSecurityCode(os.getExchangeId(), os.getStockCode());
            QuoteItem2 quoteItem = ServerSession.findQuote(code);
            if (quoteItem != null) {
                os.setStockName(quoteItem.getStockName());
                if (quoteItem.getCurrency() != null) {
                    os.setStockCcy(quoteItem.getCurrency().trim());
                }
            }
        }

        for (int i = 0; i < filteredOrders.size(); i++) {
            OrderStruct os = filteredOrders.get(i);
            if (os.getStockCode().length() == 0) {
                continue;
            }

            String code = Util.buildSecurityCode(os.getExchangeId(), os.getStockCode());
            QuoteItem2 quoteItem = ServerSession.findQuote(code);
            if (quoteItem != null) {
                os.setStockName(quoteItem.getStockName());
                if (quoteItem.getCurrency() != null) {
                    os.setStockCcy(quoteItem.getCurrency().trim());
                }
            }
        }

        // Hidden before the isStopped check, so the loading layout goes away even when the rest is
        // skipped.
        loadingLayout.setVisibility(View.GONE);
        if (isStopped) return;
        else {
            // The subscription exists only to fetch this data, so it is cancelled as soon as any
            // reply arrives.
            if (subscribeStockCodes.size() > 0) {
                unsubscribe(subscribeStockCodes, subscribeTypes);
            }

            // A hidden list means this is the first reply after a load; a visible list is only
            // refreshed in place through the wrapped adapter.
            if (orderListView.getVisibility() != View.VISIBLE) {
                if (message.equals("")) {
                    showOrders(filteredOrders);
                } else {
                    messageTextView.setText(message);
                }
            } else if (orderListView.getAdapter() != null) {
                ((BaseAdapter) ((HeaderViewListAdapter) orderListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter once and afterwards swaps its data; the list is made visible either way.
     */
    void showOrders(ArrayList<OrderStruct> orders) {
        if (adapter == null) {
            adapter = new OrderStatusAdapter(this, orders, orderListView, tradeContext);
            orderListView.setDividerHeight(0);
            orderListView.setAdapter(adapter);
        }
        else {
            adapter.setOrders(orders);
            adapter.notifyDataSetChanged();
        }
        // Setting the adapter again resets the scroll position before setSelection(0).
        if(orderListView.getFirstVisiblePosition() != 0){ // move back to the top of the list

            orderListView.setAdapter(adapter);
            orderListView.setSelection(0);
        }
        orderListView.setVisibility(View.VISIBLE);
    }

    /**
     * Reset all pending request
     */
    public void resetTradeRequest() {
        isStopped = false;
        // Cancels the outstanding order book query and forgets its id, so a late reply no longer
        // matches in tradeHandler.
        ApiMessageThread.cancelRequest(queryReqId);
        queryReqId = -1;

    }

    /*
     * Set to "true" when the layout is visible to user. Otherwise, the outcome
     * will be "false".
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser.set(isVisibleToUser);
        // Becoming visible requests a refilter and replays a trade update that was merged while
        // hidden. Becoming hidden drops the quote subscription, the held modify order and the
        // pending query, and closes an open drawer.
        if (isVisibleToUser) {
            refreshView();
            if (pendingRefresh.getAndSet(false)) {
                applyFilters();
                subscribeStockInfo();
                // Before the first showOrders the list has no adapter, so the adapter is created
                // instead of notified.
                if (orderListView.getAdapter() != null) {
                    ((BaseAdapter) ((HeaderViewListAdapter) orderListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                } else {
                    showOrders(filteredOrders);
                }
            }
        } else {
            // Unsubscribing here means updateQuotes no longer runs for this page while it is
            // hidden.
            unsubscribe(subscribeStockCodes, subscribeTypes);
            pendingModifyOrder = null;
            resetTradeRequest();
            if (rootView != null && ((DrawerLayout) rootView).isDrawerOpen(Gravity.END)) {
                ((DrawerLayout) rootView).closeDrawer(Gravity.END);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getItemId();
        return super.onContextItemSelected(item);
    }

    /**
     * Registers for the three message types processMessage handles, once per fragment instance
     * rather than once per view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TradeConnection.register2("orderBook", this);
        TradeConnection.register2("tradeUpdate", this);
        TradeConnection.register2("cancelOrder", this);
    }


    /**
     * Inflates the drawer layout and wires the account spinner, list footer, tabs, filter chips
     * and drawer buttons, then returns rootView. The session id and account id are read from
     * ServerSession.sessionParams.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.initConfig();

        // The root of trade_status is cast to DrawerLayout throughout this class; swiping is
        // locked, so the drawer opens only from the buttons.
        rootView = inflater.inflate(R.layout.trade_status, null);
        detailView = rootView;

        // Capture session id for cancel requests on this screen
        sessionId = ServerSession.sessionParams.get("sessionId");
        ((DrawerLayout) rootView).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); //Disable swipe drawer.
        isStopped = false;

        accountTextView = ((TextView) rootView.findViewById(R.id.tv_acc_no));
        accountTextView.setText(ServerSession.sessionParams.get("accountId"));
        accountSpinner = (Spinner) rootView.findViewById(R.id.sp_acc_id);

        ArrayList<String> accountIds = new ArrayList<String>();
        accountIds.addAll(ServerSession.accountIds);
        // The acc_all text at index 0 is the default selection, which matchesFilters treats as no
        // account restriction.
        accountIds.add(0, getResources().getText(R.string.acc_all).toString());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, accountIds);
        adapter.setDropDownViewResource(R.layout.myspinner_item);

        accountSpinner.setAdapter(adapter);
        // Every selection change clears message and refilters, so the spinner filter applies
        // immediately.
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                message = "";
                refreshOrders(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing selected
            }

        });

        messageTextView = ((TextView) rootView.findViewById(R.id.tv_msg));
        orderListView = (ListView) rootView.findViewById(R.id.lv_trade_sts);

        footerView = inflater.inflate(R.layout.listview_footer, null);
        footViewInner = footerView.findViewById(R.id.list_footView);
        // The footer is the screen height divided by 1.75, which leaves room below the last order.
        // Its touch listener consumes every event, so dragging on the footer does not move the
        // list.
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(MQS.screenHeight/1.75));
        footViewInner.setLayoutParams(footerParams);
        //handle the footViewInner so it cant be scroll from the bottom
        footViewInner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        orderListView.addFooterView(footerView);
        loadingLayout = ((LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style));

        orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the first visible row at or past the second-to-last
                // position, the list snaps to that row, so the footer never fills the view alone.
                // For example, 10 orders plus the footer give a count of 11 and a position of 9.
                if(scrollState == SCROLL_STATE_IDLE)
                {
                    int size = orderListView.getCount();
                    final int position = size-1-1;
                    int currentPlace = orderListView.getFirstVisiblePosition();
                    if(currentPlace >= position){
                        orderListView.setSelection(position);
                    }
                }
            }
        });

        tabViews[0] = (TextView) rootView.findViewById(R.id.tv_tab_0);
        tabViews[1] = (TextView) rootView.findViewById(R.id.tv_tab_1);
        unselectedTabBgs[0] = unselectedTabBgs[1] = R.drawable.trdsts_tab_unsel;
        selectedTabBgs[0] = selectedTabBgs[1] = R.drawable.trdsts_tab_sel;
        // TabClickListenerSub supplies the enclosing instance that the inner TabClickListener
        // needs.
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setOnClickListener(new TabClickListenerSub(this));
        }

        filterBtn = ((Button) rootView.findViewById(R.id.filter_btn));
        ahShareFilterBtn = ((Button) rootView.findViewById(R.id.filter_ah_share_btn));
        statusFilterBtn = ((Button) rootView.findViewById(R.id.filter_status_btn));
        stockCodeFilterBtn = ((Button) rootView.findViewById(R.id.filter_stock_code_btn));
        buySellFilterBtn = ((Button) rootView.findViewById(R.id.filter_buy_sell_btn));
        accIdFilterBtn = ((Button) rootView.findViewById(R.id.filter_acc_id_btn));

        Animation animation = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
                R.anim.button_blink);
        filterBtn.startAnimation(animation);

        filterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the chip panel between VISIBLE and GONE; any other visibility is left
                // unchanged.
                View filterPanel = rootView.findViewById(R.id.filter_options);
                if (filterPanel.getVisibility() == View.GONE) {
                    filterPanel.setVisibility(View.VISIBLE);
                } else if (filterPanel.getVisibility() == View.VISIBLE) {
                    filterPanel.setVisibility(View.GONE);
                }
            }
        });
        initAhShareFilterStyle();


        // Each chip button resets its own filter to "ALL", hides itself and refilters.
        ahShareFilterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ahShareFilter = "ALL";
                refreshAhShareFilterButton();

                message = "";
                refreshOrders(true);
            }
        });

        statusFilterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                statusFilter = "ALL";
                refreshStatusFilterButton();

                message = "";
                refreshOrders(true);
            }
        });

        stockCodeFilterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stockCodeFilter = "ALL";
                refreshStockCodeFilterButton();

                message = "";
                refreshOrders(true);
            }
        });

        buySellFilterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buySellFilter = "ALL";
                refreshBuySellFilterButton();

                message = "";
                refreshOrders(true);
            }
        });

        accIdFilterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                accountFilter = "ALL";
                refreshAccountFilterButton();

                message = "";
                refreshOrders(true);
            }
        });

        statusDrawerBtn = (Button) rootView.findViewById(R.id.status_drawer_btn);
        statusDrawerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerIndex = 0;
                ((DrawerLayout) rootView).openDrawer(Gravity.END);

            }
        });
        initStatusDrawerButton();

        stockCodeDrawerBtn = (Button) rootView.findViewById(R.id.stock_code_drawer_btn);
        stockCodeDrawerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerIndex = 1;
                collectStockCodes();
                ((DrawerLayout) rootView).openDrawer(Gravity.END);
            }
        });

        buySellDrawerBtn = (Button) rootView.findViewById(R.id.buy_sell_drawer_btn);
        buySellDrawerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerIndex = 2;
                ((DrawerLayout) rootView).openDrawer(Gravity.END);
            }
        });

        accIdDrawerBtn = (Button) rootView.findViewById(R.id.acc_id_drawer_btn);
        accIdDrawerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerIndex = 3;
                ArrayList<String> accountIds = new ArrayList<String>();
                accountIds.addAll(ServerSession.accountIds);
                accountIds.add(0, getResources().getText(R.string.acc_all).toString());
                ((DrawerLayout) rootView).openDrawer(Gravity.END);
            }
        });

        android.content.Context baseContext = getActivity().getBaseContext();
        android.content.res.Resources baseResources = baseContext.getResources();
        // The three drawer buttons share one colour; initStatusDrawerButton has already styled the
        // status button.
        GradientDrawable backImg = (GradientDrawable) stockCodeDrawerBtn.getBackground();
        int backGroundColor = baseResources.getColor(R.color.trdsts_drawer_btn_bg_color);
        backImg.setColor(backGroundColor);
        backImg = (GradientDrawable) buySellDrawerBtn.getBackground();
        backImg.setColor(backGroundColor);
        backImg = (GradientDrawable) accIdDrawerBtn.getBackground();
        backImg.setColor(backGroundColor);


        // Adds only the entries not yet present, so recreating the view keeps one of each.
        if (statusFilterOptions.size() != 5) {
            if (!statusFilterOptions.contains("ALL"))
                statusFilterOptions.add("ALL");
            if (!statusFilterOptions.contains("Q"))
                statusFilterOptions.add("Q");
            if (!statusFilterOptions.contains("CN"))
                statusFilterOptions.add("CN");
            if (!statusFilterOptions.contains("F"))
                statusFilterOptions.add("F");
            if (!statusFilterOptions.contains("Rej"))
                statusFilterOptions.add("Rej");
        }

        if (sideFilterOptions.size() != 3) {
            if (!sideFilterOptions.contains("ALL"))
                sideFilterOptions.add("ALL");
            if (!sideFilterOptions.contains("BID"))
                sideFilterOptions.add("BID");
            if (!sideFilterOptions.contains("ASK"))
                sideFilterOptions.add("ASK");
        }

        // Returns false, so the long click is not consumed; its only effect here is setting
        // MQS.currentFragment to this fragment.
        orderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                MQS.currentFragment = OrderBookFM.this;
                return false;
            }
        });


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancels the pending query and drops the quote subscription when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        resetTradeRequest();
        unsubscribe(subscribeStockCodes, subscribeTypes);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // MQS.currentFragment is claimed only while this page is the one shown.
        if (isVisibleToUser.get())
            MQS.currentFragment = this;

    }

    /**
     * Does nothing when no dialog exists or it is not showing.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Closes the drawer when it is open; otherwise rebuilds any dirty tables and opens it.
     */
    public void toggleDrawer() {
        if (((DrawerLayout) rootView).isDrawerOpen(Gravity.END)) {
            ((DrawerLayout) rootView).closeDrawer(Gravity.END);
        } else {
            refreshDrawers();
        }
    }

    public View getDetailView() {
        return detailView;
    }

    /**
     * getAndSet(false) reads and clears each flag in one step, so a table is rebuilt once for any
     * number of trade updates since the last opening.
     */
    public void refreshDrawers() {
        if (stockTableDirty.getAndSet(false)) {
            buildStockCodeFilterTable();
        }
        if (accountTableDirty.getAndSet(false)) {
            buildAccountFilterTable();
        }
        ((DrawerLayout) rootView).openDrawer(Gravity.END);
    }

    // Opens a modify ticket prefilled with the order's details
    public void openModifyTicket(OrderStruct order) {
        // Builds the ticket extras: side B for buy orders and A otherwise, action M, and the
        // order's price, quantity, queue type and reference number, with GTD only for HKG. HKG
        // orders go to the HK ticket and all others to the China ticket. Each ticket is created
        // once and reused, and tradeHandler routes its replies by its pending ids.
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("STOCK_CODE", order.getStockCode());
        extras.putString("BID_ASK", order.getOrderType().equals("B") ? "B" : "A");
        extras.putBoolean("SET_NOMINAL_PRICE", false);
        extras.putString("ALLOW_ACTION", "C");
        extras.putDouble("PRICE", order.getOrderPrice());
        extras.putLong("QTY", order.getOrderQty());
        extras.putString("QUEUE_TYPE", order.getOrigOrderType());
        extras.putBoolean("FLOAT_WIN", true);
        extras.putBoolean("RT_QUOTE", true);
        extras.putString("ORDER_ACTION", "M");
        extras.putString("REF_NO", order.getRefNumber());
        extras.putString("STOCK_NAME", order.getStockName());
        extras.putString("SRC", BidAskTicketForQuoteFM.srcConfirm);
        if (order.getExchangeId().equals("HKG")) {
            extras.putString("GTD", order.getGoodTillDate());
        }
        extras.putBoolean("ISFOCUS", true);
        extras.putString("EXCHANGE_CODE", order.getExchangeId());
        extras.putString("CURRENCY", order.getStockCcy());
        extras.putString("ACCOUNT", order.getClientId());
        intent.putExtras(extras);

        if (order.getExchangeId() != null && order.getExchangeId().equals("HKG")) {
            if (ticketFm == null) {
                ticketFm = BidAskTicketForQuoteFM.newInstance(this);
            }
            ticketFm.initFromIntent(intent, getActivity());
        } else {
            if (chinaTicketFm == null) {
                chinaTicketFm = BidAskChinaTicketForQuoteFM.newInstance(this);
            }
            chinaTicketFm.openTicket(intent, getActivity());
        }
    }

    /**
     * Reuses one ProgressDialog, created with the first context passed in; it is non-cancelable,
     * so only dismissLoadingDialog closes it.
     */
    public void showLoadingDialog(Context context) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
        }

        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(
                getActivity().getResources().getString(R.string.loading));
        loadingDialog.show();
    }

}
