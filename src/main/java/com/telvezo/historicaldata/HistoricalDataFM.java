/*
 * Shows a paged history of orders or of trades for a chosen date range and account, inside a
 * sliding panel whose upper part holds the search form. A search or a pull to load more goes
 * through loadHistory, which serves a page from TradeStorage's cache or requests it from
 * TradeConnection. Replies reach processMessage, and the two handle methods cache and append them;
 * a Handler message then redraws the matching list. currentPage, the order and trade lists and the
 * filter strings are shared by all these steps, so the page number is advanced before each request
 * and rolled back when a request fails. Stock names for list rows are fetched on demand through
 * fetchStockName and delivered to updateQuotes.
 */
package com.telvezo.historicaldata;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvezo.components.slidinguppanel.SlidingUpPanelLayout;
import com.telvezo.components.xlistview.XListView;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderHistResponse;
import com.telvezo.nstd.msg.Trade;
import com.telvezo.nstd.msg.ZalteFenResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.SysSettings;
import com.telvezo.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.quote4.AppLogger;

import app.trade.TradeStorage;

import quote.QuoteItem2;

import app.popup.AccountSelectPopup;
import app.popup.AccountListPopup;

import app.trade.TradeConnection;

import app.trade.ReturnCodeMessages;

import app.server.ServerSession;

import app.quote3.AShareQuoteFragment;

import app.net.AlertDialogHelper;

import app.request.ApiResponse;

import app.request.QuoteListener;

/**
 * Tab identifiers 898 (orders) and 899 (trades) are used in three places: as selectedTab values,
 * as loadHistory types and as Handler message codes. Changing one of them means changing all
 * three.
 */
public class HistoricalDataFM extends AShareQuoteFragment implements QuoteListener {

    /**
     * Both periods are read once, when the fragment is constructed; parseInt throws if a setting
     * is not an integer. retentionDays sets how many past days the pickers offer, and
     * searchableDays is the largest inclusive span from fromDate to toDate.
     */
    int retentionDays = Integer.parseInt(SysSettings.getSetting(SysSettings.SysSettingId.HISTORY_RETENTION_PERIOD));
    int searchableDays = Integer.parseInt(SysSettings.getSetting(SysSettings.SysSettingId.HISTORY_SEARCHABLE_PERIOD));
    /**
     * Starts at -1 so that the first selectTab(898) in initViews is not dropped by the same-tab
     * check.
     */
    int selectedTab = -1; // Neither tab selected initially.
    String selectedAccount = "";
    /**
     * fromDate and toDate hold yyyy-MM-dd strings; they are converted to yyyyMMdd only when
     * building requests and cache keys.
     */
    String fromDate;
    String toDate = "";
    /**
     * Number of the last page requested. It is reset to 0 by a new search, incremented in
     * loadHistory before each request, and decremented when a reply fails.
     */
    int currentPage = 0;

    public interface StockNameListener {
        void onStockName(String stockName, int pos);
    }

    /**
     * Static, so these flags are shared by every instance of this fragment. scrollBackPending
     * stops the idle-scroll handler from hiding the panel content again after the list has been
     * scrolled back.
     */
    static boolean scrollBackPending = false;
    static boolean contentShouldShow = true;

    Date tradeDate;

    SlidingUpPanelLayout slidingLayout;
    TextView orderButton;
    TextView fillButton;
    LinearLayout dateLayout;
    LinearLayout accountLayout;
    RelativeLayout historySearchLayout;
    Button historySearchButton;
    TextView fromDateText;
    TextView toDateText;
    TextView accountText;
    ArrayList<String> fromDateOptions;
    ArrayList<String> toDateOptions;
    ArrayList<String> accountNames;
    TableRow filterRow;
    TextView typeFilterButton;
    TextView dateFilterButton;
    TextView accountFilterButton;
    XListView historyList;
    View rootView;
    TextView errorMsgText;
    View loadingView;
    LinearLayout filterLayout;
    LinearLayout dataContainer;
    Button searchButton;
    TextView pageText;

    /**
     * Rows are appended page by page across loads; a refreshing load clears them before the first
     * page is fetched again.
     */
    ArrayList<Order> orders = null;
    OrderHistoryAdapter orderAdapter = null;
    ArrayList<Trade> trades = null;
    TradeHistoryAdapter tradeAdapter = null;

    /**
     * Codes and field ids of the current quote subscription; fetchStockName refills both before
     * subscribing, and updateQuotes unsubscribes them.
     */
    private List<String> stockCodes = new ArrayList<>();
    private List<String> stockInfoFields = new ArrayList<>();

    AccountListPopup accountPicker;
    AccountSelectPopup fromDatePicker;
    AccountSelectPopup toDatePicker;

    StockNameListener stockNameListener;

    int totalOrderPages, totalTradePages;
    /**
     * Row position and listener from the latest fetchStockName call; updateQuotes reports the name
     * back to that position.
     */
    int pendingListPosition = -1;
    String pageFormat = "";
    boolean pendingFlag = false;
    /**
     * Maps a security code to the Order or Trade waiting for its name. It is created in onCreate,
     * so it exists before any view callback uses it.
     */
    Map<String,Object> pendingStockMap = null;


    /**
     * Returns true when currentDate lies at least offset days after initDate, counted by day of
     * year. Offset 0 switches to a whole-date comparison instead. Example within one year: init
     * day 10, current day 40 and offset 30 give 30 >= 30, so the result is true.
     */
    private boolean isWithinPeriod(Date initDate, Date currentDate, int offset, boolean future)
    {
        // Two Calendars let the method compare by day of year and year instead of by milliseconds.
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(currentDate);
        Calendar initCal = Calendar.getInstance();
        initCal.setTime(initDate);
        
        // Offset 0 compares whole dates. Equal dates match; otherwise only the after/before test
        // against currentDate decides.
        if (offset == 0) // Compare by date
        {
            if (future)
                return initDate.equals(currentCal.getTime()) || initDate.after(currentCal.getTime());
            else
                return initDate.equals(currentCal.getTime()) || initDate.before(currentCal.getTime());
        }

        int initDay = initCal.get(Calendar.DAY_OF_YEAR);
        int currentDay = currentCal.get(Calendar.DAY_OF_YEAR);
        int initYear =initCal.get(Calendar.YEAR);
        int currentYear = currentCal.get(Calendar.YEAR);
        // When currentDate lies in an earlier year than initDate, or earlier in the same year, the
        // result is true without comparing offset.
        if (currentYear < initYear || (currentYear == initYear && currentDay < initDay))
        {
            return true;
        }

        // Across years, the full lengths of the years from initYear up to currentYear are added,
        // with leap years counting 366. Example: init on day 364 of a 365-day year and current on
        // day 2 of the next year gives 365 + 2 - 364 = 3 days.
        if (initYear != currentYear) {
            int day = 0;
            while (initYear < currentYear)
            {
                if (initYear % 4 == 0 && initYear % 100 != 0  || initYear % 400 == 0)
                    day += 366;
                else
                    day += 365;
                initYear ++;
            }
            day += currentDay;
            int days = day -initDay;
            if (days >= offset)
                return true;
            else
                return false;
        }
        else {
            if (currentDay - initDay >= offset)
                return true;
            else
                return false;
        }
    }


    @Override
    public void refreshView() {
    }

    @Override
    public void updateQuotes(ArrayList<QuoteItem2> updated)
    {
        // Only the first updated quote is used; an empty or null list skips straight to the
        // unsubscribe.
        if ((updated != null) && (updated.size() > 0))
        {
            QuoteItem2 quoteItem = updated.get(0);
            String code = quoteItem.getCode();
            // The code is matched against pendingStockMap keys, and the name is written into the
            // waiting Order or Trade, so a redrawn row keeps the name.
            if (pendingStockMap.containsKey(code) && (pendingStockMap.get(code) instanceof Order))
            {
                Order order = (Order)pendingStockMap.get(code);
                order.setStockName(quoteItem.getName());
            }
            else if (pendingStockMap.containsKey(code) && (pendingStockMap.get(code) instanceof Trade))
            {
                Trade trade = (Trade)pendingStockMap.get(code);
                trade.setStockName(quoteItem.getName());
            }
            if (stockNameListener != null) {
                stockNameListener.onStockName(quoteItem.getName(), pendingListPosition);
            }
            // Removing the entry means a later update for the same code no longer changes the row.
            pendingStockMap.remove(code);
        }
        // Unsubscribes the current codes after every update, including empty ones.
        unsubscribeQuotes(stockCodes, stockInfoFields);
    }

    /**
     * Toggles the search panel. Hidden or collapsed opens it and hides the page indicator. Any
     * other state collapses it and shows the indicator only when the list is scrolled past its top
     * row.
     */
    public void resetPanelState() {
        if (slidingLayout != null) {
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN ||
                    slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED)
            {
                slidingLayout.setContentShouldShow(true);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                pageText.setVisibility(View.INVISIBLE);
            }else
            {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                if (historyList.getFirstVisiblePosition() != 0)
                    pageText.setVisibility(View.VISIBLE);
            }
        }
    }


    void selectTab(int tab)
    {
        // Repeated taps on the active tab change nothing. Otherwise both tabs are reset to normal
        // first, so only the chosen one ends up highlighted; a value other than 898 or 899 leaves
        // both normal.
        if (selectedTab == tab)
            return;
        selectedTab = tab;
        fillButton.setBackgroundResource(R.drawable.tab_normal);
        orderButton.setBackgroundResource(R.drawable.tab_normal);
        switch(tab)
        {
            case 898: // order history
                orderButton.setBackgroundResource(R.drawable.tab_selected);
                break;

            case 899: // trade history
                fillButton.setBackgroundResource(R.drawable.tab_selected);
                break;
        }
    }

    public String formatDate(Date date)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(date);
    }

    /**
     * Turns a yyyy-MM-dd string into yyyyMMdd for requests and cache keys. An unparsable string
     * yields an empty string, which then becomes part of the key.
     */
    public String toCompactDate(String dateStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String newDate = "";
        try
        {
            Date newDateObj = format.parse(dateStr);
            format = new SimpleDateFormat("yyyyMMdd");
            newDate = format.format(newDateObj);
        }catch (ParseException e)
        {
            e.printStackTrace();
        }

        return newDate;
    }

    void handleOrderHistResponse(OrderHistResponse response) {
        if (response.isSuccessful())
        {
            // The total page count from the server later caps paging: refreshOrderList turns off
            // load-more when currentPage reaches it.
            totalOrderPages = response.getTotalPage();

            List<Order> receivedOrders = response.getOrders();
            int receivedCount = receivedOrders.size();
            if (receivedCount > 0)
            {
                // The first entry of accountNames is the "all accounts" label; selecting it sends
                // an empty account filter.
                String accountFilter = "";
                if (!accountNames.get(0).equals(selectedAccount))
                    accountFilter = selectedAccount;

                // The cache key is built the same way as the key loadHistory looks up: type,
                // compact from date, compact to date, account filter and page number. A later
                // request for the same page is then answered from the cache.
                TradeStorage.cacheMessage(response.getMsgType() + toCompactDate(fromDate) + toCompactDate(toDate) + accountFilter + currentPage, response);

                // Each order is tagged with its page so that the scroll listener can show which
                // page the top visible row came from.
                for(int i = 0 ;i < receivedCount;i++)
                    receivedOrders.get(i).setCurPage(currentPage);
                if (orders == null)
                    orders = new ArrayList<Order>();

                orders.addAll(receivedOrders);
            }
        }else {
            // Rolling back the page counter makes the next load-more ask for the same page again
            // instead of skipping it.
            currentPage--;
            String errorCode = response.getReturnCode();
            Resources resources = getActivity().getBaseContext().getResources();
            String problemTitle = resources.getText(R.string.histoty_get_fail).toString();
            String problemMsg = ReturnCodeMessages.getNoTradeMessage(errorCode, resources, response.getReturnMsg());

            AlertDialogHelper.showMessage(rootView.getContext(), problemTitle, resources.getText(R.string.confirm), errorCode,problemMsg);
        }
        // The list is redrawn through the Handler on both success and failure, so the loading view
        // is cleared either way.
        handler.sendEmptyMessage(898);
    }
    void handleZalteFenResponse(ZalteFenResponse response) {
        if (response.isSuccessful())
        {
            totalTradePages = response.getTotalPage();

            List<Trade> receivedTrades = response.getTrades();
            int receivedCount = receivedTrades.size();

            // Unlike the order path, the trade list is created and appended even when the page
            // holds no rows; an empty list still makes refreshTradeList show the no-data message.
            if (receivedCount > 0)
            {
                String accountFilter = "";
                if (!accountNames.get(0).equals(selectedAccount))
                    accountFilter = selectedAccount;
                TradeStorage.cacheMessage(response.getMsgType() + toCompactDate(fromDate) + toCompactDate(toDate) + accountFilter + currentPage, response);
                for(int i = 0 ;i < receivedCount;i++)
                    receivedTrades.get(i).setCurPage(currentPage);
            }

            if (trades == null)
                trades = new ArrayList<Trade>();

            trades.addAll(receivedTrades);
        }
        else {
            currentPage--;
            String errorCode = response.getReturnCode();
            Resources resources = getActivity().getBaseContext().getResources();
            String problemTitle = resources.getText(R.string.histoty_get_fail).toString();
            String problemMsg = ReturnCodeMessages.getNoTradeMessage(errorCode, resources, response.getReturnMsg());

            AlertDialogHelper.showMessage(rootView.getContext(), problemTitle, resources.getText(R.string.confirm), errorCode,problemMsg);
        }
        handler.sendEmptyMessage(899);
    }

    void initAccountFilter()
    {
        // A fresh copy of the session accounts, with the "all" label inserted at index 0;
        // loadHistory and the response handlers rely on that position.
        accountNames = new ArrayList<String>();
        accountNames.addAll(ServerSession.accounts);
        accountNames.add(0,getResources().getText(R.string.acc_all).toString());

        selectedAccount = getResources().getText(R.string.acc_all).toString();
        accountText.setText(selectedAccount);
    }

    void initDateRange()
    {
        // The session trade date is expected as yyyyMMddHHmmss. If it cannot be parsed, the
        // current time is used, so the date options still build.
        String tradeDate = ServerSession.sessionParams.get("tradeDate");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        try {
            this.tradeDate = formatter.parse(tradeDate);

        } catch (ParseException e) {
            AppLogger.log("HistoricalDataFM", "Unable to parse trade date [" + tradeDate + "] " + e);
            this.tradeDate = new Date(System.currentTimeMillis());
        }

        // Option lists run backwards from the day before the trade date: index 0 is trade date
        // minus 1 and the last entry is trade date minus retentionDays. retentionDays must be at
        // least 1, or get(0) throws.
        toDateOptions = new ArrayList<String>();
        int day = retentionDays;
        for(int i = 0; i < day; i++)
        {
            toDateOptions.add(formatDate(Util.addDays(this.tradeDate, (i+1)*-1)));
        }
        toDate = toDateOptions.get(0);
        toDateText.setText(toDate);
        fromDateOptions = new ArrayList<String>();
        for(int i = 0; i < day; i++)
        {
            fromDateOptions.add(formatDate(Util.addDays(this.tradeDate, (i+1)*-1)));
        }
        // The initial range ends at the newest option and spans searchableDays inclusive days. For
        // example, with searchableDays 7, fromDate is 6 days before toDate.
        fromDate = formatDate(Util.addDays(parseDate(toDate), (searchableDays-1)*-1));
        fromDateText.setText(fromDate);

        // With a one-day range only the to date is meaningful, so the from field and its separator
        // are hidden.
        if (searchableDays==1)
        {
            fromDateText.setVisibility(View.GONE);
            rootView.findViewById(R.id.history_to).setVisibility(View.GONE);
        }
    }

    /**
     * Copies the current tab, date range and account into the summary row above the list, then
     * toggles the panel through resetPanelState.
     */
    void showFilterSummary()
    {

        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        // Any tab other than 899, including -1, is labelled as order search.
        typeFilterButton.setText(selectedTab == 899 ? R.string.history_fill_search_title : R.string.history_order_search_title);
        if (searchableDays==1)
            dateFilterButton.setText(toDateText.getText());
        else
            dateFilterButton.setText(fromDateText.getText() + " "+getString(R.string.to)+" " + toDateText.getText());
        accountFilterButton.setText(selectedAccount);
        typeFilterButton.setVisibility(View.VISIBLE);
        dateFilterButton.setVisibility(View.VISIBLE);
        accountFilterButton.setVisibility(View.VISIBLE);
        filterRow.startAnimation(fadeInAnimation);
        filterRow.setVisibility(View.VISIBLE);
        pageText.setVisibility(View.INVISIBLE);
        resetPanelState();
    }

    void setupListeners() {

        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }
            @Override
            public void onPanelCollapsed(View panel) {
            }
            @Override
            public void onPanelExpanded(View panel) {
            }
            @Override
            public void onPanelAnchored(View panel) {
            }
            @Override
            public void onPanelHidden(View panel) {
            }
        });
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(898);
            }
        });
        fillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(899);
            }
        });

        // The pickers only report a selection. Each listener updates its field and text when the
        // value actually changes, and a date change also runs adjustDateRange to keep the span
        // within searchableDays.
        accountPicker.setListener(new AccountListPopup.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(String accountName) {
                if (!selectedAccount.equals(accountName))
                {
                    selectedAccount = accountName;
                    accountText.setText(selectedAccount);
                }
            }
        });

        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountPicker.show(rootView, selectedAccount, accountNames);

            }
        });

        fromDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromDatePicker.show(rootView, fromDate, fromDateOptions);
            }
        });

        fromDatePicker.setListener(new AccountSelectPopup.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(String fromDateSelected) {
                // fromDate is assigned before adjustDateRange because that method reads the field;
                // adjustDateRange may move toDate to keep the span legal.
                if (!fromDate.equals(fromDateSelected))
                {
                    fromDate = fromDateSelected;
                    adjustDateRange(true);
                    fromDateText.setText(fromDate);
                }
            }
        });

        toDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toDatePicker.show(rootView, toDate, toDateOptions);
            }
        });

        toDatePicker.setListener(new AccountSelectPopup.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(String toDateSelected) {
                if (!toDate.equals(toDateSelected))
                {
                    toDate = toDateSelected;
                    adjustDateRange(false);
                    toDateText.setText(toDate);
                }
            }
        });

        typeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dateFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        accountFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A null click listener still makes the view clickable, so touches on the search form are
        // consumed and do not reach the list underneath.
        historySearchLayout.setOnClickListener(null); // filter out all touch events from below

        historySearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterSummary();
                // Resetting to 0 makes loadHistory's increment request page 1, and isRefresh
                // clears rows left from the previous search.
                currentPage = 0;
                loadHistory(selectedTab, true);
                pageText.setVisibility(View.INVISIBLE);
            }
        });


        historyList.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Load the next page
                loadHistory(selectedTab, false);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPanelState();
            }
        });

        historyList.setOnScrollListener(new XListView.HeaderScrollListener() {
            @Override
            public void onContentScrolled(View view) {
                // A scroll-back signal from the list header forces the panel content visible and
                // marks it pending, so the next idle state does not hide it again.
                if (historyList.getScrollBack() == 1)
                {
                    scrollBackPending = true;
                    slidingLayout.setContentShouldShow(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The page indicator is handled only while the panel content is allowed to hide;
                // the fade animations run only when visibility actually flips and the panel is not
                // expanded.
                contentShouldShow = slidingLayout.getContentShouldShow();

                if (!contentShouldShow)
                {
                    if (firstVisibleItem > 0 && pageText.getVisibility() != View.VISIBLE && slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
                    {
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        pageText.startAnimation(fadeInAnimation);
                        pageText.setVisibility(View.VISIBLE);
                    }else if (firstVisibleItem == 0 && pageText.getVisibility() == View.VISIBLE && slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
                    {
                        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                        pageText.startAnimation(fadeOutAnimation);
                        pageText.setVisibility(View.INVISIBLE);
                    }

                    switch (selectedTab) {
                        case 898:
                            // Guards against scroll events that arrive before the rows exist or
                            // after they have been cleared, so the position is never read outside
                            // the list.
                            if (orders == null || firstVisibleItem >= orders.size() || orders.get(firstVisibleItem) == null)
                                return;
                            // Fills the "%@" placeholder with page/total, where the page comes
                            // from the tag set when the row arrived. Example: a top row tagged 2
                            // with totalOrderPages 5 gives "2/5".
                            pageText.setText(pageFormat.replace("%@", orders.get(firstVisibleItem).getCurPage() + "/" + totalOrderPages));
                            break;
                        case 899:
                            if (trades == null || firstVisibleItem >= trades.size() || trades.get(firstVisibleItem) == null)
                                return;
                            pageText.setText(pageFormat.replace("%@", trades.get(firstVisibleItem).getCurPage() + "/" + totalTradePages));
                            break;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Any new touch scroll or fling cancels a pending scroll-back, so the content can
                // hide once scrolling stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                    scrollBackPending = false;

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  // The scroll has ended; hide the content again unless a scroll back is pending
                    // The content is not hidden while the panel is being dragged, which would
                    // otherwise fight the user's drag.
                    if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING)
                        return;
                    if (!scrollBackPending)
                        slidingLayout.setContentShouldShow(false);
                }

            }
        });
    }

    /**
     * Shows the order rows, or the no-data message when there are none. The adapter is created
     * once and refilled on later pages.
     */
    void refreshOrderList()
    {
        historyList.stopLoadMore();
        if(orders != null && orders.size()>0)
        {
            errorMsgText.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            if(orderAdapter == null)
            {
                orderAdapter = new OrderHistoryAdapter(this, orders, totalOrderPages);
                historyList.setAdapter(orderAdapter);
            }
            else
            {
                orderAdapter.setOrders(orders);
                orderAdapter.setPageCount(totalOrderPages);
                historyList.setAdapter(orderAdapter);
                // Jumps toward the newly appended page by treating each earlier page as 16 rows
                // plus one leading position. Example: currentPage 3 selects position 33.
                historyList.setSelection((currentPage - 1)*16 + 1);
            }
            if (historyList.isLoading())
                historyList.stopLoadMore();
            // Once the last page has been loaded, pulling for more is turned off; a new search
            // turns it back on in loadHistory.
            if (totalOrderPages == currentPage)
                historyList.setPullLoadEnable(false);
        }
        else
        {
            errorMsgText.setText(getResources().getString(R.string.RTN00004));
            errorMsgText.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResponse(ApiResponse msg) {

    }

    /**
     * Mirrors refreshOrderList for trades, using totalTradePages and the trade adapter.
     */
    void refreshTradeList()
    {
        historyList.stopLoadMore();
        if(trades != null && trades.size()>0)
        {
            errorMsgText.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            if(tradeAdapter == null)
            {
                tradeAdapter = new TradeHistoryAdapter(this, trades, totalTradePages);
                historyList.setAdapter(tradeAdapter);
            }
            else
            {
                historyList.setAdapter(tradeAdapter);
                tradeAdapter.setTrades(trades);
                tradeAdapter.setPageCount(totalTradePages);
                // Same position rule as for orders: currentPage 2 selects position 17.
                historyList.setSelection((currentPage - 1)*16 + 1);
            }
            if (historyList.isLoading())
                historyList.stopLoadMore();
            if (totalTradePages == currentPage)
                historyList.setPullLoadEnable(false);
        }
        else
        {
            errorMsgText.setText(getResources().getString(R.string.RTN00004));
            errorMsgText.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run before setupListeners: it finds every view and creates the three pickers that
     * setupListeners attaches to. The account and date setup also need the text views found here.
     */
    void initViews()
    {
        slidingLayout =  (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        // The panel starts expanded so that the search form is visible on first display.
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        orderButton = (TextView)rootView.findViewById(R.id.order_btn);
        fillButton = (TextView)rootView.findViewById(R.id.fill_btn);

        dateLayout = (LinearLayout)rootView.findViewById(R.id.date_lin);
        accountLayout = (LinearLayout)rootView.findViewById(R.id.acc_lin);

        historySearchLayout = (RelativeLayout)rootView.findViewById(R.id.history_search_rl);

        historySearchButton = (Button)rootView.findViewById(R.id.history_search);
        fromDateText = (TextView)rootView.findViewById(R.id.history_fromDate_text);
        toDateText = (TextView)rootView.findViewById(R.id.history_toDate_text);
        accountText = (TextView)rootView.findViewById(R.id.history_acc_text);
        filterRow = (TableRow)rootView.findViewById(R.id.histoy_filter_options);

        typeFilterButton = (TextView)rootView.findViewById(R.id.type_filter_btn);
        dateFilterButton = (TextView)rootView.findViewById(R.id.date_filter_btn);
        accountFilterButton = (TextView)rootView.findViewById(R.id.account_filter_btn);
        typeFilterButton.setVisibility(View.GONE);
        dateFilterButton.setVisibility(View.GONE);
        accountFilterButton.setVisibility(View.GONE);

        dataContainer = (LinearLayout)rootView.findViewById(R.id.data_contain);
        historyList = (XListView)rootView.findViewById(R.id.history_list);
        errorMsgText = (TextView)rootView.findViewById(R.id.error_msg_tv);
        loadingView = rootView.findViewById(R.id.loading_view);

        historyList.setPullLoadEnable(true);
        historyList.setPullRefreshEnable(false);

        searchButton = (Button)rootView.findViewById(R.id.search_btn);

        filterLayout = (LinearLayout)rootView.findViewById(R.id.filter_lin);
        // INVISIBLE rather than GONE keeps the summary row's space in the layout until
        // showFilterSummary fades it in.
        filterRow.setVisibility(View.INVISIBLE);

        pageText = (TextView)rootView.findViewById(R.id.page_text);

        historyList.stopLoadMore();
        pageFormat = getResources().getString(R.string.page_text);

        // Pickers are created only once, so they survive a rebuilt view for this fragment
        // instance.
        if (accountPicker == null)
            accountPicker = new AccountListPopup(getActivity());
        if (fromDatePicker == null)
            fromDatePicker = new AccountSelectPopup(getActivity());
        if (toDatePicker == null)
            toDatePicker = new AccountSelectPopup(getActivity());
        initAccountFilter();
        initDateRange();
        selectTab(898);
    }

    /**
     * Parses yyyy-MM-dd and returns null when parsing fails; the callers here pass strings
     * produced by formatDate or taken from the option lists.
     */
    public Date parseDate(String dateStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date newDateObj = null;
        try
        {
            newDateObj = format.parse(dateStr);
        }catch (ParseException e)
        {
            e.printStackTrace();
        }

        return newDateObj;
    }

    /**
     * orderType selects which list and request are used, independently of the highlighted tab. The
     * page counter is shared by both types, so switching type needs a refreshing search to start
     * again from page 1.
     */
    public void loadHistory(int orderType, boolean isRefresh){
        // A refreshing load hides the old list and error text behind the loading view and turns
        // paging back on after a previous last page.
        if(isRefresh)
        {
            errorMsgText.setVisibility(View.GONE);
            historyList.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            historyList.setPullLoadEnable(true);
        }
        currentPage++;
        String accountFilter = "";
        if (!accountNames.get(0).equals(selectedAccount))
            accountFilter = selectedAccount;
        switch(orderType)
        {
            case 898:
                // Clearing also drops the adapter's selection and any pending name lookups,
                // because positions from the old rows would no longer match.
                if(orders != null && orders.size()>0 && isRefresh)
                {
                    orders.clear();
                    if (orderAdapter != null) {
                        orderAdapter.setSelectedPosition(-1);
                    }
                    if (pendingStockMap != null)
                        pendingStockMap.clear();
                    pageText.setVisibility(View.INVISIBLE);
                }

                // Use the cached page if there is one
                MsgBase orderMsg = TradeStorage.getMessage("orderHist" + toCompactDate(fromDate) + toCompactDate(toDate) + accountFilter + currentPage);
                // A cache hit is handled right away through processMessage, which appends the rows
                // and posts the redraw; a miss sends a request whose reply arrives later through
                // the registration made in onCreate.
                if(orderMsg == null)
                    TradeConnection.requestOrderHistory(toCompactDate(fromDate), toCompactDate(toDate), accountFilter,currentPage);
                else
                    processMessage(orderMsg);
                break;
            case 899:

                if(trades != null && trades.size()>0 && isRefresh)
                {
                    trades.clear();
                    if (tradeAdapter != null) {
                        tradeAdapter.setSelectedPosition(-1);
                    }
                    if (pendingStockMap != null)
                        pendingStockMap.clear();
                    pageText.setVisibility(View.INVISIBLE);
                }
                MsgBase tradeMsg = TradeStorage.getMessage("zalteFen" + toCompactDate(fromDate) + toCompactDate(toDate) + accountFilter + currentPage);
                if(tradeMsg == null)
                    TradeConnection.requestTradeHistory(toCompactDate(fromDate), toCompactDate(toDate), accountFilter,currentPage);
                else
                    processMessage(tradeMsg);
                break;
        }
    }

    /**
     * Synchronized because it resets the shared subscription lists and the pending position. Any
     * earlier subscription is dropped first, so only the latest row waits for a name.
     */
    public synchronized void fetchStockName(Order order, Trade trade, int pos, StockNameListener listener)
    {
        unsubscribe(stockCodes, stockInfoFields);
        pendingListPosition = pos;
        stockNameListener = listener;
        stockCodes.clear();
        stockInfoFields.clear();

        Set<String> codesToSubscribe = new HashSet<String>();
        // When both an order and a trade are given, only the order is used.
        if (order != null)
        {
            String code = Util.buildSecurityCode(order.getExchangeId(), order.getSecId());
            QuoteItem2 quoteItem = ServerSession.findQuote(code);
            // The row is recorded under its code before the name check, so updateQuotes can find
            // it when the quote arrives.
            pendingStockMap.put(code, order);
            // When ensureSecurityNameSet returns false, the name from the locally found quote is
            // applied to the row and reported to the listener at once, and no quote request is
            // sent.
            if (!Util.ensureSecurityNameSet(quoteItem))
            {
                if (listener != null)
                {
                    if (pendingStockMap.containsKey(code) && (pendingStockMap.get(code) instanceof Order))
                    {
                        Order cacheOrder = (Order)pendingStockMap.get(code);
                        cacheOrder.setStockName(quoteItem.getName());
                    }
                    listener.onStockName(quoteItem.getName(), pendingListPosition);
                }
                return;
            }
            // For exchange id "ASHG" the subscribed code is Util.toExchangeCode of the code
            // without its "ASHG." prefix. Other codes are subscribed unchanged, matching the key
            // kept in pendingStockMap.
            codesToSubscribe.add(order.getExchangeId().equals("ASHG") ? Util.toExchangeCode(code.replace("ASHG.","")) : code);
        }
        else if (trade != null) {
            String code = Util.buildSecurityCode(trade.getExchangeId(), trade.getSecId());
            QuoteItem2 quoteItem = ServerSession.findQuote(code);
            pendingStockMap.put(code, trade);
            if (!Util.ensureSecurityNameSet(quoteItem))
            {
                if (listener != null)
                {
                    if (pendingStockMap.containsKey(code) && (pendingStockMap.get(code) instanceof Trade))
                    {
                        Trade cacheTrade = (Trade)pendingStockMap.get(code);
                        cacheTrade.setStockName(quoteItem.getName());
                    }
                    listener.onStockName(quoteItem.getName(), pendingListPosition);
                }
                return;
            }
            codesToSubscribe.add(trade.getExchangeId().equals("ASHG") ? Util.toExchangeCode(code.replace("ASHG.","")) : code);
        }

        if (codesToSubscribe.size() > 0)
        {
            stockCodes.addAll(codesToSubscribe);
            // Requests the fixed set of quote field ids used by this lookup along with the codes;
            // updateQuotes reads only the code and name from the reply.
            stockInfoFields.add("2");
            stockInfoFields.add("3");
            stockInfoFields.add("4");
            stockInfoFields.add("84");
            stockInfoFields.add("85");
            stockInfoFields.add("201");
            requestQuotes(stockCodes, stockInfoFields, false);
            AppLogger.log("TradeStatusActivity", "Send request to server for stockInfo");
        }
    }


    /**
     * Keeps the range within searchableDays after one end changes by moving the other end.
     * Example: with searchableDays 7, a from date 10 days before toDate gives 10 >= 7, so toDate
     * becomes fromDate plus 6 days; a 6-day gap is left as it is.
     */
    void adjustDateRange(boolean fromDateChanged)
    {
        Date from = parseDate(fromDate);
        Date to = parseDate(toDate);
        // isWithinPeriod also returns true when toDate lies before fromDate, so an inverted range
        // is repaired here as well.
        if(isWithinPeriod(from, to, searchableDays, false))
        {
            if (fromDateChanged)
            {
                // The moved end is also scrolled into view in its picker, so reopening the picker
                // shows the current value.
                toDate = formatDate(Util.addDays(parseDate(fromDate), searchableDays-1));
                // Clamps to the newest option when the shifted date is after it or the same date,
                // following isWithinPeriod's offset-0 rule.
                if (isWithinPeriod(parseDate(toDate), parseDate(toDateOptions.get(0)), 0, true)) // Day has reached the end?
                    toDate = toDateOptions.get(0);
                toDateText.setText(toDate);
                toDatePicker.scrollToItem(toDate);
            }
            else
            {
                // The from date is clamped to the oldest option when it falls on or before it, so
                // the range never starts outside the retention list.
                fromDate = formatDate(Util.addDays(parseDate(toDate), -(searchableDays-1)));
                if (isWithinPeriod(parseDate(fromDate), parseDate(fromDateOptions.get(fromDateOptions.size()-1)), 0, false)) // Day has reached the start?
                    fromDate = fromDateOptions.get(fromDateOptions.size()-1);
                fromDateText.setText(fromDate);
                fromDatePicker.scrollToItem(fromDate);
            }
        }
    }

    @Override
    protected void processMessage(MsgBase msg) {
        // The base class sees every message first; only the two history types are routed here,
        // matched ignoring case, and the cast relies on the type name matching the class.
        super.processMessage(msg);
        String msgType = msg.getMsgType();
        if(msgType.equalsIgnoreCase("orderHist"))
            handleOrderHistResponse((OrderHistResponse)msg);
        else if(msgType.equalsIgnoreCase("zalteFen"))
            handleZalteFenResponse((ZalteFenResponse)msg);
    }

    /**
     * Redraws the list on the handler's thread; messages that arrive while the fragment is not
     * visible are dropped, so rows loaded meanwhile appear only after the next redraw.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (!isVisible()) {
                return;
            }
            switch (msg.what)
            {
                case 898:
                    refreshOrderList();
                    break;
                case 899:
                    refreshTradeList();
                    break;
                default:
            }
    }
    };

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Registering here, before any view exists, lets replies to requests sent from loadHistory
        // reach processMessage; onDestroy removes both registrations.
        TradeConnection.register2("orderHist", this);
        TradeConnection.register2("zalteFen", this);
        // Created before onCreateView, so loadHistory, fetchStockName and updateQuotes can always
        // use it.
        pendingStockMap = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.initConfig();
        rootView = inflater.inflate(R.layout.history_main_view, null);


        // The view is built first and the listeners are attached afterwards, since setupListeners
        // dereferences the views and pickers that initViews creates.
        initViews();
        setupListeners();

        return rootView;
    }





    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters both message types so that replies arriving after destruction are no longer
        // delivered to this fragment.
        TradeConnection.unregister("orderHist", this);
        TradeConnection.unregister("zalteFen", this);
    }


}
