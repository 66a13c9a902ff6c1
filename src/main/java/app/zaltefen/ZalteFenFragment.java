/*
 * Shows a trade history list for the current session's accounts, filtered by the account chosen in
 * a popup, with stock names filled in from quotes. Trade data arrives two ways. tradeBook and
 * tradeUpdate messages reach processMessage and replace or update allTrades, while queued
 * ApiResponse bodies drained by responseHandler are parsed by handleZalteFenResponse as JSON or
 * delimited text. Both paths put a filtered list into trades, then requestStockInfo subscribes to
 * quotes for codes whose names must be fetched. If nothing needs fetching, the list or an error is
 * shown at once; otherwise updateQuotes completes the display. The refreshing flag and
 * lastRefreshTime throttle timed refreshes, and visibility decides whether an update redraws now
 * or sets needsRefresh for the next show.
 */
package app.zaltefen;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Trade;
import com.telvezo.nstd.msg.TradeBookResponse;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.ZalteFenStruct;
import com.telvezo.util.Util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

import androidx.fragment.app.FragmentActivity;
import app.popup.AccountListPopup;
import quote.QuoteItem2;
import app.quote3.AShareQuoteFragment;
import app.request.ApiMessageThread;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.server.ServerSession;
import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.quote4.AppLogger;
import ui.trade.RtnMessages;

@SuppressWarnings("deprecation")
public class ZalteFenFragment extends AShareQuoteFragment implements QuoteListener{

	/**
	 * Height of the list area, shared by all instances. It is measured only while still 0, the
	 * first time a display path runs, as the loading layout's height minus the account row's
	 * height.
	 */
	public static int listAreaHeight = 0;
	public static int defaultHeight = 0;
	private TableLayout msgTable;
	private ListView tradeListView;
	private TextView msgText;
	private LinearLayout loadingLayout;
	private TextView accountNoText;
	private Spinner dateSpinner;
	private TextView accountText;
    AccountListPopup accountPicker;
	private View rootView;
	View contentView = null;
	ZalteFenAdapter adapter;
	/**
	 * Trades currently shown, after account filtering. showTradeHistory and handleZalteFenResponse
	 * replace it, and requestStockInfo and updateQuotes read it.
	 */
	private ArrayList<ZalteFenStruct> trades = new ArrayList<ZalteFenStruct>();;
	/**
	 * Full trade book built from tradeBook and tradeUpdate messages. It stays null until the first
	 * one arrives, and filterByAccount treats null as no trades.
	 */
	private ArrayList<ZalteFenStruct> allTrades = null;
	private AtomicBoolean isVisible = new AtomicBoolean(false);
	/**
	 * Set when data changed while the fragment was hidden, or by initAccountSelection, so
	 * setUserVisibleHint redraws once on the next show; getAndSet reads and clears it in one step.
	 */
	private AtomicBoolean needsRefresh = new AtomicBoolean(false);

	private String sessionId = null;
	private String errorMessage = "";
	private String[] tradeDates = null;
	private String selectedDate = null;    
	/**
	 * True from the start of a refresh until a display path finishes or cancelPendingRequest runs;
	 * a timed refresh is skipped while it is set.
	 */
	private boolean refreshing = false;
	private boolean cancelled = false;
	/**
	 * Minimum milliseconds between timed refreshes, read from resources in onCreateView; a value
	 * of 0 turns the throttle off.
	 */
	private int refreshInterval = 5000;

	View footerLayout, footView;

	/**
	 * Id of the outstanding request, with -1 meaning none. responseHandler handles only a response
	 * whose code equals this id.
	 */
	private int pendingRequestId = -1;
	/**
	 * Static, so responses queued by onTradeResponse are shared by every instance of this fragment
	 * until some responseHandler drains them.
	 */
	public static TaskQueue tradeResponseQueue = new TaskQueue();

	private java.sql.Timestamp lastRefreshTime = new java.sql.Timestamp(System.currentTimeMillis());
	/**
	 * Codes and field types of the current quote subscription, kept so the same pair can be passed
	 * to unsubscribe before a new request and when the view is hidden or destroyed.
	 */
	private List<String> stockCodes = new ArrayList<String>();  // stock code list
	private List<String> stockInfoTypes = new ArrayList<String>();

	// drains queued trade responses and handles the one matching the pending request
	public Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (tradeResponseQueue.size() == 0) return;
			while (tradeResponseQueue.size() > 0) {
				ApiResponse response = tradeResponseQueue.pop();
				// The id is reset before handling, so a second response with the same code is
				// dropped; non-matching responses are popped and discarded.
				if (pendingRequestId == response.getCode()) {
					pendingRequestId = -1;
					handleZalteFenResponse(response.getBody());
				}
			}
		}
	};

	/**
	 * Runs timed refreshes posted by refreshView on this handler's thread. The message's what
	 * value is ignored, and nothing happens once cancelled is set or while the fragment is hidden.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!cancelled && isVisible.get()) {
				refresh(false);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this fragment with TradeConnection under the tradeBook type; processMessage
		// then receives both tradeBook and tradeUpdate messages.
		TradeConnection.register2("tradeBook", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.initConfig();
		rootView = inflater.inflate(R.layout.trade_hist, null);
		contentView = rootView;
		sessionId = ServerSession.sessionParams.get("sessionId");
		try {
			// A non-numeric resource value falls back to 0, which disables throttling in refresh.
			refreshInterval = Integer.parseInt(getResources().getText(R.string.refresh_interval).toString()) ;
		} catch (NumberFormatException e) {
			refreshInterval = 0;
		}
		cancelled = false;
		
		accountNoText = (TextView)rootView.findViewById(R.id.tv_acc_no);
		accountNoText.setText(ServerSession.sessionParams.get("accountId"));

		dateSpinner = (Spinner) rootView.findViewById(R.id.sp_trade_date);
		// tradeDate is read as yyyyMMdd, and tradeDates[0] is that same day, so the newest date
		// starts selected.
		buildTradeDates(ServerSession.sessionParams.get("tradeDate"));
		selectedDate = tradeDates[0];
		
		accountText = (TextView)rootView.findViewById(R.id.sp_acc_id);

		// Final because the picker and click listeners below capture it. Whenever any account
		// exists, index 0 holds the all-accounts label.
		final ArrayList<String> accountItems = new ArrayList<>();
		// With a client code and any accounts, the all-accounts label is shown first. Without a
		// client code, several accounts show the saved selection or ---, and exactly one account
		// shows that account (index 1, after the label) unless a selection was saved. With no
		// accounts the text is --- and the list stays empty.
		if(ServerSession.accountIds != null && !Util.isEmptyOrPlaceholder(ServerSession.clientCode) && ServerSession.accountIds.size() > 0) {
			accountItems.addAll(ServerSession.accountIds);
			accountItems.add(0, getResources().getText(R.string.acc_all).toString());
			accountText.setText(accountItems.get(0));
		}
		else if(ServerSession.accountIds != null && ServerSession.accountIds.size() > 1 && Util.isEmptyOrPlaceholder(ServerSession.clientCode)) {
			accountItems.addAll(ServerSession.accountIds);
			accountItems.add(0, getResources().getText(R.string.acc_all).toString());
			if(Util.isEmptyOrPlaceholder(ServerSession.selectedAccount)) {
				accountText.setText("---");
			} else {
				accountText.setText(ServerSession.selectedAccount);
			}
		}
	    else if (ServerSession.accountIds != null && ServerSession.accountIds.size() == 1 && Util.isEmptyOrPlaceholder(ServerSession.clientCode)) {
			accountItems.addAll(ServerSession.accountIds);
			accountItems.add(0, getResources().getText(R.string.acc_all).toString());
	    	if(Util.isEmptyOrPlaceholder(ServerSession.selectedAccount)) {
	    		accountText.setText(accountItems.get(1));
	    	} else {
	    		accountText.setText(ServerSession.selectedAccount);
	    	}
	    } else {
	    	accountText.setText("---");
	    }

		if(accountPicker == null){
			FragmentActivity activity = getActivity();
			accountPicker = new AccountListPopup(activity);
		}
		accountPicker.setListener(new AccountListPopup.OnAccountSelectListener() {

			@Override
			public void onAccountSelected(String account) {

				// selectedAccount changes only when the choice is a real account id. Picking the
				// all-accounts label keeps the previous saved account while the text shows the
				// label, and a forced refresh follows either way.
				final int accountCount = ServerSession.accountIds.size();

				if (accountCount > 0 && accountItems.size() > 0) {
					for (int i = 0; i < accountCount; ++i) {
						if (account.equals(ServerSession.accountIds.get(i))) {
							ServerSession.selectedAccount = account;
							break;
						}
					}
				}
				accountText.setText(account);
				refresh(true);

			}
		});

		accountText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountPicker.show(accountText, accountText.getText().toString(), accountItems);
			}
		});
		Util.setViewEnabledIfHasCodes(accountText);
		
		msgTable = (TableLayout)rootView.findViewById(R.id.tl_msg);
		msgText = (TextView)rootView.findViewById(R.id.tv_msg);
		tradeListView = (ListView)rootView.findViewById(R.id.lv_trade_hist);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        footerLayout = inflater.inflate(R.layout.listview_footer, null);
		footView = footerLayout.findViewById(R.id.list_footView);
		// The footer is sized at screen height / 1.75, e.g. 1920 / 1.75 = 1097 px, so the last
		// rows can scroll up to the top. Its touch listener consumes every touch, so the blank
		// area does nothing.
		footView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) (MQS.screenHeight / 1.75)));
		footView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				return true;
            }
        });
		tradeListView.addFooterView(footerLayout);
		// Changing the date clears the previous error and forces a refresh, which bypasses the
		// interval throttle.
		dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				errorMessage = "";
				refresh(true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		tradeListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					int itemsLastIndex = tradeListView.getCount() -1;//数据集最后一项的索引
					// getCount includes the footer, so lastIndex is the last trade row. If
					// scrolling stops with that row or the footer at the top, the list snaps so
					// the last row sits at the top. For example, 10 trades plus the footer give
					// count 11 and lastIndex 9, and a stop at position 10 selects 9.
					int lastIndex = itemsLastIndex -1;
	                if(tradeListView.getFirstVisiblePosition() >= lastIndex){
	                	tradeListView.setSelection(lastIndex);
	                }
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){

			}
		});
		tradeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Records this fragment as MQS.currentFragment. Returning false leaves the long
				// click unconsumed, so normal handling still runs.
				MQS.currentFragment = ZalteFenFragment.this;

				return false;
			}

		}); 
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the quote subscription and any pending request together with the view.
		unsubscribe(stockCodes, stockInfoTypes);
		cancelPendingRequest();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void cancelPendingRequest() {
		// Resets cancelled to false, asks ApiMessageThread to cancel the current id, and clears
		// both the id and the refreshing flag, so the next timed refresh is not blocked by the
		// refreshing check.
		cancelled = false;
		ApiMessageThread.cancelRequest(pendingRequestId);		
		pendingRequestId = -1;
		refreshing = false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		isVisible.set(isVisibleToUser);
		if(isVisibleToUser){
			
			// initAccountSelection sets needsRefresh whenever accounts exist, so in that case the
			// redraw below runs on every show.
			initAccountSelection();

			// If the list lost its adapter, the existing one is put back; createResetAdapter
			// returns that same adapter.
			if(tradeListView.getAdapter() == null){
				if(adapter != null){
					tradeListView.setAdapter(createResetAdapter());
				}else{
					AppLogger.debug("ZaltefenActivity","ListViewAdapter is null");
				}
			}

			if(needsRefresh.getAndSet(false)) {
					showTradeHistory();
			}
            
		}else{
			// While hidden, quote updates and the pending request are stopped, and refresh and
			// refreshHandler do nothing because isVisible is false.
			unsubscribe(stockCodes, stockInfoTypes);
			cancelPendingRequest();
		}
	}
	
	private void showTradeHistory() {
		msgText.setText("");
        msgTable.setVisibility(View.GONE);
		tradeListView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		
        Resources rsc = ZalteFenFragment.this.getActivity().getBaseContext().getResources();
        trades.clear();
        // Rebuilds the visible list from allTrades for the account label currently shown. An empty
        // result sets the no-records text, and either branch replaces any errorMessage set before
        // this call.
        trades = filterByAccount(accountText.getText().toString());
        if (trades.size() == 0) 
        	errorMessage = rsc.getText(R.string.RTN00004).toString();
        else
        	errorMessage = "";
		if (listAreaHeight == 0) {
			listAreaHeight = loadingLayout.getHeight() - rootView.findViewById(R.id.rl_acc).getHeight();
		}
        // requestStockInfo fills stockCodes only with codes whose names must be fetched. When
        // stockCodes is empty, the list or message is shown now and the refresh ends; otherwise
        // the display waits for updateQuotes.
        requestStockInfo();
        if (stockCodes.size() == 0) {
	   		if (errorMessage.equals(""))
	   			showTradeList(trades);
	   		else {
	   			msgText.setText(errorMessage);
	   			msgTable.setVisibility(View.VISIBLE);
	   		}
	   		loadingLayout.setVisibility(View.GONE);
	   		lastRefreshTime = new Timestamp(System.currentTimeMillis());
	   		refreshing = false;
        }
	}

	/**
	 * Matches the account text case-insensitively against each trade's client id, and the
	 * all-accounts label keeps every trade. Returns a new list, which is empty when allTrades is
	 * null.
	 */
	private ArrayList<ZalteFenStruct> filterByAccount(String account) {
		ArrayList<ZalteFenStruct> filterList = new ArrayList<ZalteFenStruct>();
		if (allTrades == null)
			return filterList;
        AppLogger.verbose("ZaltefenActivity","allZalteFenList.size() ="+allTrades.size());

		for(int i=0; i < allTrades.size(); i++) {
			ZalteFenStruct zalteFen = allTrades.get(i);
            AppLogger.verbose("ZaltefenActivity","zalteFen.getClientId() ="+zalteFen.getClientId());
			if (account.equalsIgnoreCase(zalteFen.getClientId()) || account.equalsIgnoreCase(getResources().getText(R.string.acc_all).toString()))
				filterList.add(zalteFen);
		}
		
		return filterList;
	}
	
	private View getContentView(){
		return contentView;
	}

	@Override
	public void setupMenu(Menu menu) {
		// Only sets the trade-cell background on the content view; the menu argument is not read.
		Resources rsc = this.getActivity().getBaseContext().getResources();
		Drawable bg = rsc.getDrawable(R.drawable.background_trade_cell);

		getContentView().setBackgroundDrawable(bg);
	}
	
	/**
	 * Each Trade is converted with its position in the response as its index, so record i of the
	 * book gets index i.
	 */
	private ArrayList<ZalteFenStruct> convertTradeBook(TradeBookResponse trdBookRsp) {
		ArrayList<ZalteFenStruct> zalteFenList = new ArrayList<ZalteFenStruct>();
		List<Trade> trades = trdBookRsp.getTrades();
		for(int i = 0; i < trades.size(); i++){
			zalteFenList.add(trades.get(i).getZalteFen(i));	
		}
		return zalteFenList;
	}

	private void handleTradeBook(TradeBookResponse trdBookRsp) {
		// Returns early when detached, because resources and views are read below.
		if (ZalteFenFragment.this.getActivity() == null) return;
       	errorMessage = "";
       	// On success the whole trade book is replaced. On failure, errorMessage takes the return
       	// message, or a mapped one when isSuccessful is false, and allTrades keeps its previous
       	// content. showTradeHistory then recomputes errorMessage from the filtered list.
       	if(MessageRegistry.checkSuccess(trdBookRsp)) {
       		allTrades = convertTradeBook(trdBookRsp);
       	}
		else {
			Resources rsc = ZalteFenFragment.this.getActivity().getBaseContext().getResources();
			String returnCode = trdBookRsp.getReturnCode();
			errorMessage = trdBookRsp.getReturnMsg();
			if(!trdBookRsp.isSuccessful())
				errorMessage = ReturnCodeMessages.getNoTradeMessage(returnCode, rsc, trdBookRsp.getReturnMsg());
			
		}
       	showTradeHistory();
	}

	private void handleTradeUpdate(UpdateResponse tradeUpdateResp) {
		Trade trade = tradeUpdateResp.getTrade();
		if (trade == null) return;
		// Updates or adds by trade reference. A match is replaced in place with the same index;
		// otherwise the trade is appended with an index equal to the old size, so a fourth trade
		// after three gets index 3. tail is true only when no element matched.
		boolean tail = true;
		errorMessage = "";
		if (allTrades == null) allTrades = new ArrayList<ZalteFenStruct>();
		for (int i = 0; i < allTrades.size(); i++) {
			if (allTrades.get(i).getTradeRef().equals(trade.getTradeRef())) {
				ZalteFenStruct zalteFen = trade.getZalteFen(i);
				allTrades.set(i, zalteFen);
				tail = false;
				break;
			}
			else
				tail = true;
		}
		if (tail) {
			ZalteFenStruct zalteFen = trade.getZalteFen(allTrades.size());
			allTrades.add(zalteFen);
		}
		// When the fragment is hidden, the redraw is deferred until setUserVisibleHint next shows
		// it.
		if (isVisible.get()) {
			showTradeHistory();
        }
		else {
			needsRefresh.set(true);
		}
	}
	
	private void buildTradeDates(String maxDate) {
		// Builds tradePeriod dates, counting back one day at a time from maxDate and formatted
		// dd-MM-yyyy, with index 0 being maxDate itself. A non-numeric period resource leaves the
		// initial value in place.
		int tradePeriod = 7;  // default trade period
		try {
			tradePeriod = Integer.valueOf(getResources().getText(R.string.trdhist_period).toString());
		} catch (NumberFormatException e) {
		}
		// maxDate must hold at least eight digits in yyyyMMdd form. Calendar months start at 0,
		// hence the -1. Calendar.add crosses month and year boundaries, so the first of a month is
		// followed by the last day of the previous month.
		int year = Integer.parseInt(maxDate.substring(0, 4));
		int month = Integer.parseInt(maxDate.substring(4, 6)) - 1;
		int day = Integer.parseInt(maxDate.substring(6, 8));
		tradeDates = new String[tradePeriod];
		Calendar calendar =  Calendar.getInstance();
		calendar.set(year, month, day);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		
		for (int i = 0; i < tradePeriod; i++) {
			tradeDates[i] = dateFormat.format(calendar.getTime());		
			calendar.add(Calendar.DATE, -1);
		}
	}
	
	/**
	 * Forced refreshes (account or date change) skip the throttle. A timed refresh returns while
	 * refreshing is set, or when less than refreshInterval ms have passed since lastRefreshTime;
	 * with 5000 ms, a call 3 seconds after the last display returns. A hidden fragment never
	 * refreshes.
	 */
	private void refresh(boolean forced) {
		if (!isVisible.get()) return;
		cancelled = false;		
		if (!forced && refreshInterval > 0) {
			if (refreshing) return;
			java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
			if (now.getTime() - lastRefreshTime.getTime() < refreshInterval) return;
		}
		refreshing = true;
		msgText.setText("");
        msgTable.setVisibility(View.GONE);
		tradeListView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		// With no trade book yet, only the loading view is shown, and refreshing stays set until a
		// later display path or cancelPendingRequest clears it.
		if(allTrades != null) showTradeHistory();
	}

	private ListAdapter createResetAdapter() {
		AppLogger.debug("ZaltefenActivity","reset ListAdapter operation");
		// A HeaderViewListAdapter with no headers or footers only wraps adapter, and
		// getWrappedAdapter returns adapter itself.
		return new HeaderViewListAdapter(null, null, adapter).getWrappedAdapter();
	}
	
	private void requestStockInfo() {
		// The old subscription is cancelled before the lists are cleared, because unsubscribe
		// needs the previous codes.
		unsubscribe(stockCodes, stockInfoTypes);
		stockCodes.clear();
		stockInfoTypes.clear();
		// A set, so several trades in the same stock lead to one requested code.
		Set<String> stockSet = new HashSet<String>();
		for (int i = 0; i < trades.size(); i++) {
			ZalteFenStruct stock = trades.get(i);
			if(stock.getStockCode().length()==0) continue;
			String fullCode = Util.buildSecurityCode(stock.getExchangeId(), stock.getStockCode());

			QuoteItem2 quote = ServerSession.findQuote(fullCode);
			// When Util.ensureSecurityNameSet returns true, the code is queued for a quote
			// request; otherwise the cached quote's name is copied into the trade at once. Codes
			// on the ASHG exchange lose their ASHG. prefix and pass through Util.toExchangeCode
			// before being queued.
			if(Util.ensureSecurityNameSet(quote))
			{
				if(stock.getExchangeId().equals("ASHG"))
				{
					fullCode = fullCode.replace("ASHG.", "");
					fullCode = Util.toExchangeCode(fullCode);
				}
				stockSet.add(fullCode);
			}else {
				stock.setStockName(quote.getName());
			}
		}
		if(stockSet.size() > 0) {
			stockCodes.addAll(stockSet);
			// Field types requested for every queued code, passed unchanged with the codes to
			// requestQuotes; the same lists later drive unsubscribe.
			stockInfoTypes.add("2");
			stockInfoTypes.add("3");
			stockInfoTypes.add("4");
			stockInfoTypes.add("84");
			stockInfoTypes.add("85");
			stockInfoTypes.add("201");
			requestQuotes(stockCodes, stockInfoTypes, false);
			AppLogger.info("ZalteFenActivity", "Send request to server for stockInfo");
		}
	}
	
	/**
	 * Parses yyyy-MM-dd HH:mm:ss in the default time zone into epoch milliseconds. Any other
	 * format throws ParseException, which the comparator treats as a tie.
	 */
	private Long parseFillTime(String fillTime) throws ParseException{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = format.parse(fillTime);
		return date.getTime();
	}
	
	private void handleZalteFenResponse(String responseBody) {
		// Each cancelled check stops the update at that stage, so once cancelled is set, views and
		// trades change no further.
		if (cancelled) return;
		Resources rsc = null;
		if (this.getActivity() == null) return;
		rsc = this.getActivity().getBaseContext().getResources();
		msgText.setText("");
       	if (msgTable.getVisibility() != View.GONE)
       		msgTable.setVisibility(View.GONE);
       	if (tradeListView.getVisibility() != View.GONE)
       		tradeListView.setVisibility(View.GONE);
       	if (loadingLayout.getVisibility() != View.VISIBLE)
       		loadingLayout.setVisibility(View.VISIBLE);

		// trades is cleared before parsing, so a body with no records leaves the list empty.
		trades.clear();
        if (cancelled) return;
        // RTN00001 is the default and stays when the body is exactly that code.
        String returnCode = "RTN00001";
        if (!responseBody.equals("RTN00001")) {
	        // JSON bodies: returnCode together with totalRecord gives the code and the count, and
	        // tradeHistoryList is parsed only when the count is positive. returnCode without
	        // totalRecord becomes RTN00002. Otherwise errorCode is used as the code, or RTN00002
	        // when it is absent.
	        if (Util.isJsonObject(responseBody)) {
				Map result = Util.parseJsonToMap(responseBody);

				if(result.containsKey("returnCode")) {
					if(result.containsKey("totalRecord")) {
						returnCode = (String) result.get("returnCode");
						int recordCount = Integer.parseInt((String) result.get("totalRecord"));
						if(recordCount > 0 && result.containsKey("tradeHistoryList")) {
							trades = parseTradeHistoryJson(responseBody);
						}
					} else
						returnCode = "RTN00002";
				} else {
					if(result.containsKey("errorCode")) {
						returnCode = (String) result.get("errorCode");
					} else
						returnCode = "RTN00002";
				}
	        } else {
		    	// Delimited text: a single token is just a return code. Otherwise tokens[0] is the
		    	// code and tokens[1] the record count that parseTradeRecords uses to read the
		    	// rest.
		    	String[] tokens = Util.splitDelimitedDecoded(responseBody);
		    	if (tokens.length == 1)
		    		returnCode = tokens[0];
		    	else {
		    		returnCode = tokens[0];
			        int recordCount = Integer.parseInt(tokens[1]);
			        if (recordCount > 0)
			        	trades = parseTradeRecords(tokens, recordCount);
		    	}
	        }
        }
        if (cancelled) return;
        // RTN00000 means success, and an empty list then shows the no-records text; any other code
        // is mapped through RtnMessages.
        if (returnCode.equals("RTN00000")) {
        	if (trades.size() != 0)
        		errorMessage = "";
        	else
        		errorMessage = rsc.getText(R.string.RTN00004).toString();
        }
        else
        	errorMessage = RtnMessages.getMessage(returnCode, rsc);

        if (cancelled) return;
        // Same completion as showTradeHistory: the list area is measured once, missing names are
        // requested, and the list or message is shown now only when no quote request was sent.
        if (listAreaHeight == 0) {
			listAreaHeight = loadingLayout.getHeight() - rootView.findViewById(R.id.rl_acc).getHeight();
        }
        requestStockInfo();
        if (stockCodes.size() == 0) {
	   		if (errorMessage.equals(""))
	   			showTradeList(trades);
	   		else {
	   			msgText.setText(errorMessage);
	   			msgTable.setVisibility(View.VISIBLE);
	   		}
	   		loadingLayout.setVisibility(View.GONE);
	   		lastRefreshTime = new Timestamp(System.currentTimeMillis());
	   		refreshing = false;
        }
	}
	
	/**
	 * Parses recordCount trade records from the delimited response tokens.
	 * tokens[0] holds the return code and tokens[1] the record count.
	 * 
	 * @param tokens the response tokens
	 * @param recordCount the number of records to parse
	 * @return the parsed trade records
	 */
	private ArrayList<ZalteFenStruct> parseTradeRecords(String[] tokens, int recordCount) {
		ArrayList<ZalteFenStruct> zalteFenList = new ArrayList<ZalteFenStruct>();
		if (recordCount <= 0) return zalteFenList ;
		// k starts at 1 so that the first ++k reads tokens[2], just past the return code and the
		// count. Each record takes ten tokens: record i spans tokens[2 + 10i] to tokens[11 + 10i], so two
		// records need 22 tokens. Fewer tokens throw ArrayIndexOutOfBoundsException.
		int k = 1;
		for (int i = 0; i < recordCount; i++) {
			ZalteFenStruct zalteFen = new ZalteFenStruct();
			zalteFen.setRecordIndex(Integer.parseInt(tokens[++k]));
			zalteFen.setOrderType(tokens[++k]);
			zalteFen.setStockCode(tokens[++k]);
			zalteFen.setStockName(tokens[++k]);
			// The price is reformatted to three decimals. The quantity is parsed as a double and
			// cast, so a fractional part is dropped before formatting, e.g. 1500.9 becomes 1500.
			zalteFen.setExePrice(Util.formatPlainThreeDecimals(Double.parseDouble(tokens[++k])));
			zalteFen.setTradeQty(Util.formatIntText((int)Double.parseDouble(tokens[++k])));
			zalteFen.setOrderDatetime(tokens[++k]);
			zalteFen.setExeTime(tokens[++k]);
			zalteFen.setRefNumber(tokens[++k]);
			zalteFen.setTradeRef(tokens[++k]);
			zalteFenList.add(zalteFen);
		}
		return zalteFenList;
	}

	private ArrayList<ZalteFenStruct> parseTradeHistoryJson(String data) {
		ArrayList<ZalteFenStruct> result = new ArrayList<>();
		// Each object in tradeHistoryList becomes one trade, and absent keys leave the struct's
		// defaults. Stock names are not read here; they come from quotes later.
		ArrayList<HashMap<String, String>> zalteFenList = Util.parseJsonArrayToMaps(data, "tradeHistoryList");
		AppLogger.verbose("ZaltefenActivity", "responseMsg  " + data);
		for (int i = 0; i < zalteFenList.size(); i++) {
			HashMap<String, String> record = zalteFenList.get(i);
			ZalteFenStruct zalteFen= new ZalteFenStruct();
			if(record.containsKey("recordIndex"))
				zalteFen.setRecordIndex(Integer.parseInt(record.get("recordIndex")));
			if(record.containsKey("orderType"))
				zalteFen.setOrderType(record.get("orderType"));
			if(record.containsKey("stockCode"))
				zalteFen.setStockCode(record.get("stockCode"));
			if(record.containsKey("exePrice")){
				zalteFen.setExePrice(Util.formatPlainThreeDecimals(Double.parseDouble(record.get("exePrice"))));
			}
			if(record.containsKey("tradeQty"))
				zalteFen.setTradeQty(Util.formatIntText((int)Double.parseDouble(record.get("tradeQty"))));
			if(record.containsKey("orderDatetime")){
				zalteFen.setOrderDatetime(Util.formatDateTime(record.get("orderDatetime")));
			}
			if(record.containsKey("exeTime"))
				zalteFen.setExeTime(Util.formatDateTime(record.get("exeTime")));
			if(record.containsKey("refNumber"))
				zalteFen.setRefNumber(record.get("refNumber"));
			if(record.containsKey("tradeRef"))
				zalteFen.setTradeRef(record.get("tradeRef"));
			// A missing or empty exchangeCode defaults to HKG, which requestStockInfo uses when
			// building the quote code.
			zalteFen.setExchangeId(record.containsKey("exchangeCode") && !record.get("exchangeCode").equals("") ? record.get("exchangeCode") : "HKG");
			result.add(zalteFen);
		}
		return result;
	}

	@Override
	public void refreshView() {
		// Posts to refreshHandler so the timed refresh runs on that handler's thread rather than
		// the caller's.
		refreshHandler.sendEmptyMessage(201);
	}

	/**
	 * Fills in stock names from the cached quotes and shows the list.
	 *
	 * @param quotes the refreshed quote items
	 */
	@Override
	public void updateQuotes(ArrayList<QuoteItem2> quotes) {
		// The quotes argument is not read. Names are looked up in ServerSession's quote cache by
		// the code built from exchange and stock code, and trades without a cached quote keep
		// their current name. This is the completion path after requestStockInfo sent a request:
		// it shows the list or errorMessage, hides the loading view and ends the refresh.
		for (int i = 0; i < trades.size(); i++) {
			ZalteFenStruct stock = trades.get(i);
			if(stock.getStockCode().length()==0) continue;
			String fullCode = Util.buildSecurityCode(stock.getExchangeId(), stock.getStockCode());
			QuoteItem2 quote = ServerSession.findQuote(fullCode);
			if(quote != null)
				stock.setStockName(quote.getName());
		}
   		if (errorMessage.equals(""))
   			showTradeList(trades);
   		else {
   			msgText.setText(errorMessage);
   			msgTable.setVisibility(View.VISIBLE);
   		}
   		loadingLayout.setVisibility(View.GONE);
   		lastRefreshTime = new Timestamp(System.currentTimeMillis());
   		refreshing = false;  
	}

	@Override
	public void onTradeResponse(ApiResponse response) {
		AppLogger.debug("ZaltefenActivity", "handleTradeResponse is called");
		// Queues the response and wakes responseHandler, which drains the whole queue on the
		// thread whose looper it uses, so one message may handle several responses.
		tradeResponseQueue.push(response);
		responseHandler.sendMessage(responseHandler.obtainMessage());
	}
	
	public boolean isAllAccountSelected() {
		// Case-insensitive comparison with the all-accounts label, the same test filterByAccount
		// uses.
		return accountText.getText().toString().equalsIgnoreCase(getResources().getText(R.string.acc_all).toString()); 
	}
	
	void initAccountSelection(){
        // Runs only when accounts exist, and then always sets needsRefresh. Display priority is
        // the saved selectedAccount, then the all-accounts label when a client code exists, then
        // --- for several accounts, and otherwise the single account at index 1.
        if(ServerSession.accountIds != null && ServerSession.accountIds.size() > 0) {
            ArrayList<String> accountList = new ArrayList<>();
            accountList.addAll(ServerSession.accountIds);
			accountList.add(0, getResources().getText(R.string.acc_all).toString());
			needsRefresh.set(true);

            String accountDisplay;
            if(!Util.isEmptyOrPlaceholder(ServerSession.selectedAccount)) {
                accountDisplay = accountList.get(accountList.indexOf(ServerSession.selectedAccount));
            } else if (!Util.isEmptyOrPlaceholder(ServerSession.clientCode) && ServerSession.accountIds.size() > 0) {
                accountDisplay = accountList.get(0);
            } else if (ServerSession.accountIds.size() != 1) {
                accountDisplay = "---";
            } else {
                accountDisplay = accountList.get(1);
            }

            accountText.setText(accountDisplay);
        }
    }

	@Override
	public void processMessage(MsgBase msg) {
		// Only tradeBook and tradeUpdate are handled, with the cast chosen by the type string;
		// other types are only logged.
		String msgType = msg.getMsgType();
        AppLogger.verbose("ZaltefenActivity",msgType + " received");
        if(msgType.equals("tradeBook")) {
        	handleTradeBook((TradeBookResponse) msg);
        }else if(msgType.equals("tradeUpdate")) {
        	handleTradeUpdate((UpdateResponse) msg);
        }
	}

	void showTradeList(ArrayList<ZalteFenStruct> trades) {
		// Sorts in place, newest first. The adapter is created once with this list; later calls
		// hand it the new list and notify it.
		if(trades != null && trades.size() > 0) {
			Collections.sort(trades, new ZalteFenComparator()); 
		}
		if (adapter == null) {
			adapter = new ZalteFenAdapter(this, trades);
			tradeListView.setDividerHeight(0);
			tradeListView.setAdapter(adapter);
		}
		else {
			adapter.setData(trades);
			adapter.notifyDataSetChanged();
		}
		tradeListView.setVisibility(View.VISIBLE);		
	}

	/**
	 * Orders trades by fill time, newest first. compareResult is a field, but each call overwrites
	 * it before returning.
	 */
	class ZalteFenComparator implements Comparator<ZalteFenStruct> {

		int compareResult = -1;

		@Override
		public int compare(ZalteFenStruct first, ZalteFenStruct second) {
			try {
				long firstTime = 0;
				long secondTime= 0;
				String firstTimeText = "";
				String secondTimeText = "";

				// Trades booked in (Y) or not transfer parents (N) are timed by exeTime, and
				// others by the exchange fill time. The nanosecond part is added as milliseconds.
				// The chosen text is stored through setShouldShowExeTime, so the last comparison
				// an item takes part in decides its shown time.
				if (first.getBookInFlag().equals("Y") || first.getTransferParentFlag().equals("N")) {
					firstTime = parseFillTime(first.getExeTime()) + first.getExeTimeNanos() / 1000000;
					firstTimeText = first.getExeTime();
				} else {
					firstTime = parseFillTime(first.getExchFillTime()) + first.getExchFillTimeNanos() / 1000000;
					firstTimeText = first.getExchFillTime();
				}

				first.setShouldShowExeTime(firstTimeText);

				if (second.getBookInFlag().equals("Y") || second.getTransferParentFlag().equals("N")) {
					secondTime = parseFillTime(second.getExeTime()) + second.getExeTimeNanos() / 1000000;
					secondTimeText = second.getExeTime();
				} else {
					secondTime = parseFillTime(second.getExchFillTime()) + second.getExchFillTimeNanos() / 1000000;
					secondTimeText = second.getExchFillTime();
				}

				second.setShouldShowExeTime(secondTimeText);
				// Compares decimal strings with second before first, which gives descending order.
				// This matches numeric order when both values have the same number of digits; for
				// 2000 and 1000, the 2000 one sorts first.
				compareResult = String.valueOf(secondTime).compareTo(String.valueOf(firstTime));
				// On a tie, items timed by exchange fill time fall back to exeTime, show that
				// time, and are compared again.
				if (compareResult == 0) {
					if (first.getBookInFlag().equals("N") && first.getTransferParentFlag().equals("Y")) {
						firstTime = parseFillTime(first.getExeTime());
						firstTime = firstTime + first.getExeTimeNanos() / 1000000;
						first.setShouldShowExeTime(first.getExeTime());
					}
					if (second.getBookInFlag().equals("N") && second.getTransferParentFlag().equals("Y")) {
						secondTime = parseFillTime(second.getExeTime());
						secondTime = secondTime + second.getExeTimeNanos() / 1000000;
						second.setShouldShowExeTime(second.getExeTime());
					}
					compareResult = String.valueOf(secondTime).compareTo(String.valueOf(firstTime));
				}
			} catch (ParseException e) {
				compareResult = 0;
				e.printStackTrace();
			}
			return compareResult;
		}
	}


}
