/*
 * Hosts one of three order-ticket child fragments (local/HK, A-share, global) under a row of
 * market tabs and an account picker. onCreateView inflates the layout and runs initConfig, which
 * wires the views and builds the tab list from the ServerSession flags. showTicketFragment then
 * adds the ticket for the static currentMarket, and later tab clicks in onClick hide the current
 * child and show or add the chosen one. Trade responses pass through onTradeResponse into the
 * static responseQueue and are drained by tradeResponseHandler, which clears the pending order or
 * cancel id whose code matches. Visibility changes are forwarded to the active ticket and start or
 * stop quote subscriptions.
 */
package com.telvezo.ticket;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.StockInfoStruct;
import com.telvezo.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import quote.QuoteItem;
import quote.QuoteItem2;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.quote3.AShareQuoteFragment;
import app.net.OrderKeyboard;
import app.popup.AccountListPopup;
import app.quote2.QuoteJsonParser;
import app.server.ServerSession;
import app.quote4.AppLogger;
import ui.trade.TradeMenuFragment;

public class BidAskTicketContainer extends AShareQuoteFragment implements QuoteListener,View.OnClickListener {

	/**
	 * Market index: 0 is local/HK, 1 is A-share and 2 is global. Because the field is static it
	 * outlives any one container, so a newly created container reopens on the market last chosen.
	 */
	public static int currentMarket=0;

	final int typeAshare=1;
	final int typeGlobal=2;
	
	int refreshState=0;

	protected LinearLayout marketLayout;

	
	@Override
	public void refreshView() {
		// pendingMessage is cleared before the refresh is passed to the active child. Nothing is
		// refreshed when no child has been shown yet.
		pendingMessage=null;
		if(currentFragment!=null)
			currentFragment.refreshView();
	}
	
	@Override
	public void updateQuotes(ArrayList<QuoteItem2> quotes) {
	}

	String lastBidPrice="",lastAskPrice="0",lastVolume="0";
	private String lastQuantity="0";

	protected LinearLayout bottomLayout;
	ImageView separatorView;
	RelativeLayout accountLayout;
	TextView accountIdView;
	AccountListPopup accountPicker;
	
	TradeMenuFragment tradeMenu;

	protected TableLayout ticketLayout;
	

	
	/**
	 * Read back from the displayed text, so the value is whatever initConfig, the picker or a
	 * visibility refresh last wrote there.
	 */
	public String getAccountId(){
		return this.accountIdView.getText().toString();
	}

	/**
	 * selected is a position in list, not a market number. With a single tab the whole market bar
	 * is hidden and no styling is done.
	 */
	public void highlightMarketTabs(List<TransTextView> list, int selected) {
		if(list.size()==1){
			//only one market is open
			marketLayout.setVisibility(View.GONE);
			return;
		}
		int greenColour = MQS.appResources.getColor(R.color.market_selected_title);
		int grayColour = MQS.appResources.getColor(R.color.market_unselected_title);
		// With two tabs the second is either A-share or global, and market 2 would fall outside
		// the list, so it is mapped to position 1. Example: local plus global with currentMarket 2
		// gives position 1, styled with selected_right.
		if(list.size()==2&&selected==2)
			selected=1;
		// End tabs get left or right drawables and inner tabs get middle ones, selected or normal.
		// For example, three tabs with selected 1 give normal_left, selected_middle and
		// normal_right, and only position 1 gets the selected title colour.
		for (int i = 0; i < list.size(); i++) {
			if (i == selected) {
				if (selected == 0) {
					list.get(i).setBackgroundResource(R.drawable.selected_left);
				}
				else if (selected == list.size() - 1) {
					list.get(i).setBackgroundResource(R.drawable.selected_right);
				}
				else {
					list.get(i).setBackgroundResource(R.drawable.selected_middle);
				}
				if(list.get(i)!=null)
					list.get(i).setTextColor(greenColour);
			}
			else {
				if (i == 0) {
					list.get(i).setBackgroundResource(R.drawable.normal_left);
				}
				else if (i == list.size() - 1) {
					list.get(i).setBackgroundResource(R.drawable.normal_right);
				}
				else {
					list.get(i).setBackgroundResource(R.drawable.normal_middle);
				}
				if(list.get(i)!=null)
					list.get(i).setTextColor(grayColour);
			}
		}
	}
	
	/**
	 * Shared by every container instance because it is static.
	 */
	public static TaskQueue responseQueue=new TaskQueue();
	
	@Override
	public void onTradeResponse(ApiResponse responseBean) {
		AppLogger.info("BidAskTicket2", "handleTradeResponse is called");
		// The response is queued before the message is sent, so the handler always finds it.
		responseQueue.push(responseBean);
		tradeResponseHandler.sendMessage(tradeResponseHandler.obtainMessage());
	}
	
	public Handler tradeResponseHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// One message drains every queued response, so later messages for responses already
			// handled find the queue empty and return here.
			if(responseQueue.size()==0) return;
	
			while (responseQueue.size() > 0) {
				ApiResponse responseBean = responseQueue.poll();
				// A code matching pendingOrderId clears only that id. Otherwise a match with
				// pendingCancelId or lastTradeId clears pendingCancelId, and -1 means nothing is
				// pending.
				if (pendingOrderId == responseBean.getCode()) {
					pendingOrderId = -1;
				}
				else if (pendingCancelId == responseBean
						.getCode() || lastTradeId==responseBean.getCode()) {
					pendingCancelId = -1;
				}
			}
		}
	};
	
	
	

	BidAskTicketFMForHK hkTicket=null;
	BidAskGlobalTicketFM globalTicket=null;
	BidAskChinaTicketFM chinaTicket=null;
	ArrayList<String> itemList=new ArrayList<String>();
	protected View rootView;
	protected TransTextView marketLocal;
	protected TransTextView marketAshg;
	protected TransTextView marketGlobal;
	protected List<TransTextView> marketTabs=new java.util.ArrayList<TransTextView>();
	
	public Handler refreshHandler = new Handler() {
	      @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            // Any message sent to this handler sets refreshState to 2.
	            refreshState=2;
	            return;
	        }
	 };
	
	/**
	 * Holds the sorted raw yyyyMMdd strings at the same indexes as the formatted array built from
	 * them, or a single "" when the session supplies none.
	 */
	private String[] goodTillDates = null;

	// sorts the yyyyMMdd dates and returns them as dd/MM/yyyy
	private String [] formatGoodTillDates(String dates) {
		// A null value, or one shorter than a single 8-character date, returns null and leaves
		// goodTillDates as it was. initConfig then substitutes {""}.
		if (dates == null || dates.length() < 8) return null;
		try{
			// The list may arrive URL-encoded. If decoding fails, the raw string is split instead.
			dates = URLDecoder.decode(dates, "UTF-8");
		}
		catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		String [] goodTillDatesTmp = dates.split(",");
		// Plain string order is chronological here because each date is a fixed-width yyyyMMdd
		// digit string.
		Arrays.sort(goodTillDatesTmp, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});
		// The clone keeps the sorted raw dates before the array is rewritten in place below.
		goodTillDates = goodTillDatesTmp.clone();
		for(int i=0;i<goodTillDatesTmp.length;i++){
			String tmpStr = goodTillDatesTmp[i];
			// Characters 6 onward give the day, 4 to 5 the month and 0 to 3 the year. A date
			// shorter than 8 characters would throw here.
			goodTillDatesTmp[i] = new String(tmpStr.substring(6) +"/"+ tmpStr.substring(4, 6)+"/"+tmpStr.substring(0, 4)); 	
		}		
		return goodTillDatesTmp;
	}	
	
	/**
	 * tradeMenu is set only here; a container made any other way has none to pass to its
	 * tickets.
	 */
	public static BidAskTicketContainer newInstance(TradeMenuFragment tradeMenuFragment) {
		BidAskTicketContainer fragment = new BidAskTicketContainer();
		
		fragment.tradeMenu = tradeMenuFragment;
		
		return fragment;
	}
	
	AShareQuoteFragment currentFragment;
	
	private void showTicketFragment(int market){
		// Returns early once a child is attached, so a recreated view does not stack a second
		// ticket in ticket_home.
		if (currentFragment != null && currentFragment.isAdded())
			return;
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		
		
		// Market 0 adds the HK ticket and 1 the A-share ticket, and any other value adds the
		// global ticket. Each is tagged and becomes currentFragment.
		if (market==0) {
			hkTicket=BidAskTicketFMForHK.newInstance(tradeMenu,BidAskTicketContainer.this);
			fragmentTransaction.add(R.id.ticket_home,hkTicket,"HK").commit();
			currentFragment=hkTicket;
		}
		else if(market==1){
			chinaTicket=BidAskChinaTicketFM.newInstance(tradeMenu,BidAskTicketContainer.this);
			fragmentTransaction.add(R.id.ticket_home,chinaTicket,"AShare").commit();
			currentFragment=chinaTicket;
		}
		else{
			globalTicket=BidAskGlobalTicketFM.newInstance(tradeMenu,BidAskTicketContainer.this);
			fragmentTransaction.add(R.id.ticket_home,globalTicket,"Global").commit();
			currentFragment=globalTicket;
		}
	}
	
	
	
	ProgressDialog progressDialog=null;
	OrderKeyboard orderKeyboard=null;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void initConfig() {
		DisplayMetrics dm = new DisplayMetrics();
		 getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm); 
		 
		// Makes the ticket table at least as wide as the screen in pixels.
		this.rootView.findViewById(R.id.TicketLayout).setMinimumWidth(dm.widthPixels);
		this.sessionId = ServerSession.sessionParams.get("sessionId");
		this.ticketLayout = (TableLayout) this.rootView.findViewById(R.id.TicketLayout);
		this.separatorView = (ImageView) this.rootView.findViewById(R.id.separator);
		this.accountLayout = (RelativeLayout) this.rootView.findViewById(R.id.rl_acc);
		
		this.marketLayout = (LinearLayout) this.rootView.findViewById(R.id.layout_market);
		this.bottomLayout = (LinearLayout) this.rootView.findViewById(R.id.LinearLayout02);	

		this.marketLocal = (TransTextView) this.rootView.findViewById(R.id.market_local);
		this.marketAshg = (TransTextView) this.rootView.findViewById(R.id.market_ashg);
		this.marketGlobal = (TransTextView) this.rootView.findViewById(R.id.market_global);
		this.marketLocal.setOnClickListener(this);
		this.marketAshg.setOnClickListener(this);
		this.marketGlobal.setOnClickListener(this);
		// The local tab is always first; A-share follows only if ServerSession.aShareMarketEnabled, global
		// only if ServerSession.globalMarketEnabled, so tab positions shift with these flags.
		marketTabs.clear();
		marketTabs.add(marketLocal);
		
		if(ServerSession.aShareMarketEnabled){
			marketAshg.setVisibility(View.VISIBLE);
			marketTabs.add(marketAshg);
		}
		if(ServerSession.globalMarketEnabled){
			marketGlobal.setVisibility(View.VISIBLE);
			marketTabs.add(marketGlobal);
		}
		
		// currentMarket is used directly as a tab position, which holds for three tabs. For two
		// tabs the remap in highlightMarketTabs covers market 2.
		highlightMarketTabs(marketTabs, currentMarket);
		
		TextView accTextView = (TextView) this.rootView.findViewById(R.id.tv_acc_no);
		this.accountIdView = (TextView) this.rootView.findViewById(R.id.sp_acc_id);
		Util.initAccountView(this.accountIdView);
		Util.fillAccountText(this.accountIdView);

		this.accountPicker = new AccountListPopup(getActivity());

		this.accountPicker.setListener(new AccountListPopup.OnAccountSelectListener() {
			
			@Override
			public void onAccountSelected(String accountId) {
				// A picked account is stored in ServerSession.selectedAccount and the global ticket
				// is reset.
				ServerSession.selectedAccount=accountId;
				BidAskTicketContainer.this.accountIdView.setText(accountId);
				if(globalTicket!=null){
					globalTicket.refreshSettlementCcy("");
				}
			}
		});
		
		this.accountIdView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BidAskTicketContainer.this.accountPicker.show(BidAskTicketContainer.this.accountIdView, BidAskTicketContainer.this.accountIdView.getText().toString(),ServerSession.accountIds);
			}
		});
		
		// Created once and kept across view recreations. isBackHandled checks whether it is
		// showing.
		if(orderKeyboard==null){
			orderKeyboard = new OrderKeyboard(getActivity(),false);
		}
		
		// The formatted dates feed an ArrayAdapter that uses the spinner text and drop-down
		// layouts.
		String [] tmpGoodTillDates = formatGoodTillDates(ServerSession.sessionParams.get("goodTillDates"));

		if (tmpGoodTillDates == null) {
			tmpGoodTillDates = new String[] { "" };
			goodTillDates = tmpGoodTillDates;
		}
		
		ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.my_spinner_text, tmpGoodTillDates);
		dayAdapter.setDropDownViewResource(R.layout.myspinner_item);
		
		String modifyConfirmation=getActivity().getResources().getText(
				R.string.modify_comfirmation).toString();
		// The modify_comfirmation string resource turns confirmation off when it is "N" or "n",
		// and on for any other value.
		if (modifyConfirmation.equals("N")||modifyConfirmation.equals("n")) {
			confirmOrder=false;
		} else {
			confirmOrder = true;
		}
	}

	protected String sessionId = null;

	protected String priceText = "";
	protected String buySellSide = "B";
	protected int sideIndex = 0;

	protected int selectedIndex = -1;
	protected double lastPrice = 0;


	protected String stockCode = "";
	protected String routeCode = "R";
	protected String marginFlag = "N";
	protected String remark = "";

	protected boolean quoteRefreshing = false;
	protected boolean autoFillEnabled = true;
	protected boolean showDialog = false;
	protected boolean confirmPending = false;
	protected boolean priceSubscribed = false;

	protected boolean validating = false;
	protected boolean buyOnly = false;
	protected boolean sellOnly = false;
	protected boolean lotMode = false;

	protected String pendingMessage = "";

	protected boolean confirmOrder=false;

	protected StockInfoStruct stockInfo = new StockInfoStruct();

	protected Handler uiHandler = new Handler();
	/**
	 * -1 means no order, cancel or trade id is awaited. tradeResponseHandler resets these when a
	 * matching response arrives.
	 */
	protected int pendingOrderId = -1;
	protected int pendingCancelId = -1;
	protected int lastTradeId = -1;
	
	protected List<String> subscribedCodes=new ArrayList<String>();
	protected List<String> subscribedKeys=new ArrayList<String>();
	
	private int quantityLimit = 50;
	private int priceLimit = 50;
	private boolean locked = false;
	
	/**
	 * Groups thousands with no decimals, so 1234567 formats as "1,234,567".
	 */
	protected NumberFormat quantityFormat = new DecimalFormat("#,###,###");
	
	private String orderCode = null;
	private String orderType = null;
	
	protected QuoteJsonParser quoteSubscriber=new QuoteJsonParser();

	private Object syncLock = new Object();
	private HashMap<String, MsgBase> messageMap = new HashMap<String, MsgBase>();

	@Override
	public void onDataReceived(List<QuoteItem> quotes) {
		super.onDataReceived(quotes);
	}
	
	@Override
	public boolean isBackHandled() {
		// Back is consumed while orderKeyboard is showing, before the parent class is asked.
		if(orderKeyboard!=null){
			if(orderKeyboard.isShowing()){
				return true;
			}
		}
		return super.isBackHandled();
	}

	@Override
	public void onClick(View view) {
		// Each tab sets currentMarket and creates its ticket on first use. One transaction then
		// hides currentFragment and either shows the ticket, if it is already added, or adds it to
		// ticket_home.
		switch(view.getId()){
			case R.id.market_local:
				currentMarket=0;
				if(hkTicket==null)
					hkTicket=BidAskTicketFMForHK.newInstance(tradeMenu,BidAskTicketContainer.this);
				if(hkTicket.isAdded()){
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					ft.hide(currentFragment);
					ft.show(hkTicket);
					ft.commit();
					
				}else{
					getChildFragmentManager().beginTransaction().hide(currentFragment).add(R.id.ticket_home,hkTicket).commit();
				}
				// On HK the refresh control shows only for productId "1" or "3"; A-share always
				// shows it, global never.
				if(ServerSession.productId.equals("1")||ServerSession.productId.equals("3"))
					tradeMenu.setRefreshVisible(true);
				else
					tradeMenu.setRefreshVisible(false);
				// Leaving for the local market resets the global ticket's settlement currency, as
				// account changes also do.
				if(globalTicket!=null){
					globalTicket.refreshSettlementCcy("");
				}
				currentFragment=hkTicket;
				break;
			case R.id.market_ashg:
				currentMarket=1;
				if(chinaTicket==null)
					chinaTicket=BidAskChinaTicketFM.newInstance(tradeMenu,BidAskTicketContainer.this);
				if(chinaTicket.isAdded()){
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					ft.hide(currentFragment);
					ft.show(chinaTicket);
					ft.commit();
					
				}else{
					getChildFragmentManager().beginTransaction().hide(currentFragment).add(R.id.ticket_home,chinaTicket).commit();
				}
				tradeMenu.setRefreshVisible(true);
				if(globalTicket!=null){
					globalTicket.refreshSettlementCcy("");
				}
				currentFragment=chinaTicket;
				
				//with only two tabs the selected one is the second
				if(marketTabs.size()<=2){
					highlightMarketTabs(marketTabs, 1);
					return;
				}

				
				break;
			case R.id.market_global:
				currentMarket=2;
				if(globalTicket==null)
					globalTicket=BidAskGlobalTicketFM.newInstance(tradeMenu,BidAskTicketContainer.this);
				if(globalTicket.isAdded()){
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					ft.hide(currentFragment);
					ft.show(globalTicket);
					ft.commit();
					
				}else{
					getChildFragmentManager().beginTransaction().hide(currentFragment).add(R.id.ticket_home,globalTicket).commit();
				}
				tradeMenu.setRefreshVisible(false);
				currentFragment=globalTicket;
				// As for A-share, a two-tab bar puts the selected global tab at position 1, and
				// returning skips the currentMarket-based highlight below.
				if(marketTabs.size()<=2){
					highlightMarketTabs(marketTabs, 1);
					return;
				}
				
				break;
			default:
				return;

		}
		
		// Reached with three tabs or for the local tab, where currentMarket is also the tab's
		// position.
		highlightMarketTabs(marketTabs, currentMarket);
		
	}

	
	



	
	//--------------------------------------------------------------------------------------------------
	// Lifecycle management code

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Gates setUserVisibleHint forwarding, because before onCreateView there is no child ticket to
	 * forward to.
	 */
	boolean viewCreated=false;
	private boolean visible=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.visible=true;
		// The root must be inflated before initConfig looks up views in it, and showTicketFragment
		// needs ticket_home from it, so these steps must stay in this order.
		this.rootView = inflater.inflate(R.layout.order_ticket, container, false);
		initConfig();
		viewCreated=true;
		showTicketFragment(currentMarket);
		return rootView;
	}
	@Override
	public void onDestroy() {
		AppLogger.debug("!!!!", "---- onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		visible=false;
		// Quote subscriptions are dropped on pause only when the ASHG market is enabled.
		if(Util.isMarketEnabled("ASHG"))
			unsubscribe(subscribedCodes, subscribedKeys);
	}

	@Override
	public void onResume() {
		visible=true;
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		visible=false;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.visible = isVisibleToUser;
		// Forwarding happens only after the view exists and a child is shown. The hint goes to the
		// ticket field for currentMarket.
		if(viewCreated&&currentFragment!=null){
			if(currentMarket==0){
				hkTicket.setUserVisibleHint(isVisibleToUser);
			}else if(currentMarket==1){
				chinaTicket.setUserVisibleHint(isVisibleToUser);
			}else if(currentMarket==2){
				globalTicket.setUserVisibleHint(isVisibleToUser);
			}
			// On becoming visible, the current child is resumed and quotes are re-requested if
			// streaming is on. On becoming hidden, the same codes are unsubscribed.
			if(this.visible){
				currentFragment.onResume();
				if(this.streamEnabled)
					requestQuotes(subscribedCodes, subscribedKeys, true);
				// The old account text is captured before the refresh, so the global settlement
				// currency is reset only when the shown account actually changed.
				String previousAccount=this.accountIdView.getText().toString();
				Util.refreshAccountText(this.accountIdView, null);
				if(globalTicket != null && !previousAccount.equals(this.accountIdView.getText().toString()))
					globalTicket.refreshSettlementCcy("");
			}else{
				unsubscribe(subscribedCodes, subscribedKeys);
			}
			
		}
		
		
	}


}
