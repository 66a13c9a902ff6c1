/*
 * Hosts the trade section: a ViewPager of child pages under a horizontally scrolling tab strip,
 * plus an overlay container for detail screens. initViews builds the pages list and the tabViews
 * list in step, so a tab's index in tabViews is its pager position. It adds three pages only when
 * the server enables matching feature codes. Tab clicks and swipes both end in showPage, which
 * stores the static currentPage, moves the pager and, through updateTabHighlight, sets the
 * highlight and the refresh and filter buttons. showOrderDetail and showFundInTicket hide the
 * pager and load a fragment into detailContainer once a slide animation ends, marking currentPage
 * as 88 or 89. The back button calls hideOrderDetail to restore the pager.
 */
package ui.trade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.fragment.BaseFragment;
import app.orderdetail.OrderDetailsFragment;
import app.quote3.AShareQuoteFragment;
import app.server.ServerSession;
import app.zaltefen.ZalteFenFragment;
import client.portfolio.ClientPortfolioFragment;
import com.talrotia.android.MainActivity;
import com.talrotia.global.MQS;
import com.telvezo.corporate.CorporateFragment;
import com.telvezo.eStatement.eStatementFragment;
import com.telvezo.fundInOut.FundDetailFragment;
import com.telvezo.fundInOut.FundInOutFragment;
import com.telvezo.historicaldata.HistoricalDataFM;
import com.telvezo.orderbook.OrderBookFM;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskTicketContainer;
import com.telvezo.tradeland.TradeLandscapeActivityForFM;
import quote.QuoteItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the container for Trade Option
 */
public class TradeMenuFragment extends BaseFragment implements BaseFragment.BackHandlerInterface {
	/**
	 * Set in onCreateView before initViews runs. Every view lookup in initViews goes through it.
	 */
	View rootView = null;

	/**
	 * Kept parallel to tabViews: pages.get(i) is the fragment at pager position i, and the refresh
	 * button reads it by currentPage.
	 */
	ArrayList<AShareQuoteFragment> pages = null;
	ArrayList<TextView> tabViews = new ArrayList<TextView>();

	/**
	 * Static, so the value is shared by every instance and survives view recreation. -1 means
	 * nothing selected yet, and 0 and up are pager positions. 88 marks the order detail overlay
	 * and 89 the fund-in ticket overlay. The orderSummaryTab and tradeSummaryTab handlers use 8
	 * and 9, and those tabs are never added to pages or tabViews.
	 */
	private static int currentPage = -1;

	private TextView titleText;
	private HorizontalScrollView menuScroll;
	private ImageView scrollLeftButton;
	private ImageView scrollRightButton;
	private TextView tradeOrderTab;
	private TextView tradeStatusTab;
	private TextView orderSummaryTab;
	private TextView portfolioTab;
	private TextView tradeHistoryTab;
	private TextView tradeSummaryTab;
	private TextView historyTab;
	private TextView fundInTab;
	private TextView eStatementTab;
	private TextView corporateTab;
	private Button backButton;
	private Button filterButton;
	private ImageView refreshButton;
	private ImageButton landscapeButton;
	private RelativeLayout orderItemsLayout;

	ViewPager viewPager;

	// These fields are used for child fragments 
	OrderDetailsFragment orderDetailFM = null;
	/**
	 * Kept so the filter button can toggle the order book drawer while position 1 is shown.
	 */
	OrderBookFM orderBookFM = null;
	/**
	 * Kept so the filter button can reset the panel while position 4, where initViews always
	 * places this page, is shown.
	 */
	HistoricalDataFM historicalDataFM = null;


	/**
	 * Overlay area (R.id.order_detail_main) that receives orderDetailFM or fundInTicketFM through
	 * fragment replace transactions.
	 */
	FrameLayout detailContainer;
	/**
	 * Written by hideOrderDetail and read again when its slide-out animation ends, to choose which
	 * overlay field to clear.
	 */
	boolean orderDetailClosed;
	
	RelativeLayout titleBar;

	/**
	 * fundInDetailFM is a pager page. fundInTicketFM is the overlay shown in detailContainer by
	 * showFundInTicket.
	 */
	FundInOutFragment fundInDetailFM = null;
	FundDetailFragment fundInTicketFM = null;
	eStatementFragment eStatementFM = null;
	CorporateFragment corporateFM = null;

	/**
	 * Clears all ten tabs, hidden ones included, so updateTabHighlight can then mark exactly one.
	 */
	private void clearTabHighlights() {
		tradeOrderTab.setBackgroundResource(R.color.transparent);
		tradeStatusTab.setBackgroundResource(R.color.transparent);
		orderSummaryTab.setBackgroundResource(R.color.transparent);
		portfolioTab.setBackgroundResource(R.color.transparent);
		tradeHistoryTab.setBackgroundResource(R.color.transparent);
		tradeSummaryTab.setBackgroundResource(R.color.transparent);
		historyTab.setBackgroundResource(R.color.transparent);

		fundInTab.setBackgroundResource(R.color.transparent);
		eStatementTab.setBackgroundResource(R.color.transparent);
		corporateTab.setBackgroundResource(R.color.transparent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The layout is inflated with a null parent. initViews must run before setupClickListeners,
	 * because the listeners are attached to views found there. initViews ends in showPage(0),
	 * which runs before layout, so the tab scroll step in updateTabHighlight sees a zero width and
	 * is skipped.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.scrollmenu_trade, null);

		initViews();
		setupClickListeners();

		return rootView;		
	}
	void initViews(){
		orderItemsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_order_items);
		titleText = (TextView) rootView.findViewById(R.id.TextView01);

		menuScroll = (HorizontalScrollView)rootView.findViewById(R.id.scrollmenu);
		scrollLeftButton = (ImageView) rootView.findViewById(R.id.scrollmenu_left);
		scrollRightButton = (ImageView) rootView.findViewById(R.id.scrollmenu_right);
		tradeOrderTab = (TextView)rootView.findViewById(R.id.scrollmenu_Trade_tradeorder);
		tradeStatusTab = (TextView)rootView.findViewById(R.id.scrollmenu_Trade_tradestatus);
		orderSummaryTab = (TextView)rootView.findViewById(R.id.scrollmenu_Trade_ordersummary);
		portfolioTab = (TextView)rootView.findViewById(R.id.scrollmenu_Trade_portfolio);
		tradeHistoryTab = (TextView)rootView.findViewById(R.id.scrollmenu_Trade_zaltefen);
		tradeSummaryTab = (TextView)rootView.findViewById(R.id.scrollmenu_Trade_tradesummary);
		historyTab = (TextView)rootView.findViewById(R.id.scrollmenu_Trade_history);
		fundInTab = (TextView)rootView.findViewById(R.id.scrollmenu_Trade_fundIn);
		eStatementTab = (TextView)rootView.findViewById(R.id.scrollmenu_Trade_eStatement);
		corporateTab = (TextView)rootView.findViewById(R.id.scrollmenu_Trade_corporate);

		backButton = (Button) rootView.findViewById(R.id.back_order_status);

		refreshButton = (ImageView) rootView.findViewById(R.id.iv_refresh);
		landscapeButton = (ImageButton) rootView.findViewById(R.id.trade_landscape_btn);
		viewPager = (ViewPager) rootView.findViewById(R.id.trade_main_viewpager);
		detailContainer = (FrameLayout) rootView.findViewById(R.id.order_detail_main);
		titleBar = (RelativeLayout) rootView.findViewById(R.id.tradetitle);
		filterButton = (Button) rootView.findViewById(R.id.filter_btn);

		// pages and tabViews are rebuilt on each call, so a recreated view starts from empty lists.
		pages = new ArrayList<AShareQuoteFragment>();
		tabViews.clear();
		// Built with newInstance(this) so the order book page gets a reference to this host.
		orderBookFM = OrderBookFM.newInstance(this);

		ClientPortfolioFragment portfolioFM = new ClientPortfolioFragment();
		ZalteFenFragment zalteFenFM = new ZalteFenFragment();

		// Positions 0 to 4 are fixed: ticket container, order book, portfolio, zaltefen,
		// historical data. The first four tab handlers and updateTabHighlight use the numbers 0 to
		// 3, and the filter button uses 1 and 4, so this order must not change.
		pages.add(BidAskTicketContainer.newInstance(this));
		tabViews.add(tradeOrderTab);
		pages.add(orderBookFM);
		tabViews.add(tradeStatusTab);
		pages.add(portfolioFM);
		tabViews.add(portfolioTab);
		pages.add(zalteFenFM); 
		tabViews.add(tradeHistoryTab);

		historicalDataFM = new HistoricalDataFM();
		pages.add(historicalDataFM);
		tabViews.add(historyTab);
		historyTab.setVisibility(View.VISIBLE);

		// Optional pages are appended in the order fund-in (10002), eStatement (10004), corporate
		// (10003), so their positions depend on which are enabled. With all three enabled they sit
		// at 5, 6 and 7; with only 10004 enabled, eStatement sits at 5. A disabled tab is hidden
		// and left out of tabViews, so its indexOf is -1.
		if (ServerSession.enabledFeatures.contains("10002")) {
			fundInDetailFM = FundInOutFragment.newInstance(this);
			pages.add(fundInDetailFM);
			tabViews.add(fundInTab);
			fundInTab.setVisibility(View.VISIBLE);
		} else {
			fundInTab.setVisibility(View.GONE);
		}

		if (ServerSession.enabledFeatures.contains("10004")) {
			eStatementFM = new eStatementFragment();
			pages.add(eStatementFM);
			tabViews.add(eStatementTab);
			eStatementTab.setVisibility(View.VISIBLE);
		} else {
			eStatementTab.setVisibility(View.GONE);
		}

		if (ServerSession.enabledFeatures.contains("10003")) {
			corporateFM = new CorporateFragment();
			pages.add(corporateFM);
			tabViews.add(corporateTab);
			corporateTab.setVisibility(View.VISIBLE);
		} else {
			corporateTab.setVisibility(View.GONE);
		}

		// The child fragment manager nests the pages inside this fragment. The adapter holds the
		// same pages list.
		TradePagerAdapter adt = new TradePagerAdapter(getChildFragmentManager(),pages);
		// Sets a floor of 1 before the adapter is attached. ensureOffscreenLimit only ever raises
		// the limit afterwards.
		ensureOffscreenLimit(1);
		viewPager.setAdapter(adt);
		viewPager.setOnPageChangeListener(new PageChangeListener());

		MainActivity activity = (MainActivity) getActivity();
		if(activity != null){
			String jumpPage = activity.pendingJump;
			if(jumpPage != null && !jumpPage.equals("")){
				boolean isOrderBook = activity.pendingFlag;
			}
		}

		// Starts on the ticket page: currentPage becomes 0, and the first tab is highlighted.
		showPage(0);
	}
	void setupClickListeners(){
		// The arrow images move the tab strip one focus step left or right with arrowScroll.
		scrollLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuScroll.arrowScroll(View.FOCUS_LEFT);
			}
		});
		scrollRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				menuScroll.arrowScroll(View.FOCUS_RIGHT);
			}
		});
		tradeOrderTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// setPageIfChanged stores the new index before selectPage runs, and showPage then
				// stores it again. If the index already matches, the click is ignored.
				if (setPageIfChanged(0)) {
					return;
				}
				selectPage(0); // switch to trade order page
			}
		});
		tradeStatusTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (setPageIfChanged(1)) {
					return;
				}
				selectPage(1); // switch to trade status page
			}
		});

		orderSummaryTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (setPageIfChanged(8)) {
					return;
				}
				selectPage(8);
			}
		});

		portfolioTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (setPageIfChanged(2)) {
					return;
				}
				selectPage(2);
			}
		});
		tradeHistoryTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (setPageIfChanged(3)) {
					return;
				}
				selectPage(3);
			}
		});

		tradeSummaryTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (setPageIfChanged(9)) {
					return;
				}
				selectPage(9);
			}
		});
		
		historyTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Looked up at click time because this tab's position depends on the optional
				// pages. Unlike the fixed tabs, it leaves currentPage for showPage to set.
				int pageIdx = tabViews.indexOf(historyTab);
				if (currentPage == pageIdx) {
					return;
				}
				selectPage(pageIdx);
			}
		});

		fundInTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pageIdx = tabViews.indexOf(fundInTab);
				if (currentPage == pageIdx) {
					return;
				}
				selectPage(pageIdx);
			}
		});

		eStatementTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pageIdx = tabViews.indexOf(eStatementTab);
				if (currentPage == pageIdx) {
					return;
				}
				selectPage(pageIdx);
			}
		});

		corporateTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pageIdx = tabViews.indexOf(corporateTab);
				if (currentPage == pageIdx) {
					return;
				}
				selectPage(pageIdx);
			}
		});

		// At 88 the order detail fragment is refreshed. Otherwise the pager page at currentPage
		// is. showFundInTicket hides this button, so it is not clickable while currentPage is 89.
		refreshButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				//if currentpage 88 means it is now sitting on OrderDetailFragment
				if(currentPage ==88){
					if(orderDetailFM != null)
						orderDetailFM.refreshView();
				}else{
					pages.get(currentPage).refreshView();
				}
			}
		});
		
		// Only positions 1 (order book drawer) and 4 (historical data panel) react. The filter is
		// hidden on other pages by updateTabHighlight.
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentPage == 1) {
					if (orderBookFM != null)
						orderBookFM.toggleDrawer();
				} else if (currentPage == 4) {
					if (historicalDataFM != null)
						historicalDataFM.resetPanelState();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				hideOrderDetail();
			}
		});
		landscapeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TradeLandscapeActivityForFM.class));
			}
		});
	}

	/**
	 * Public entry point for other code to switch pages. It adds nothing beyond showPage.
	 */
	public void selectPage(int page){
		showPage(page);
	}
	/**
	 * The early return at 88 makes a second call while the overlay is up a no-op. currentPage is
	 * set at the end, right away, even though the fragment is attached later. One
	 * OrderDetailsFragment is created and reused, and each call replaces its arguments with the
	 * intent's extras.
	 */
	public void showOrderDetail(Intent intent){
		if(currentPage == 88) return;
		
		detailContainer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
		viewPager.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_down));
	
		viewPager.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		detailContainer.setVisibility(View.VISIBLE);
		filterButton.setVisibility(View.GONE);
		titleText.setText(R.string.ordTicketDetail_title);
		
		if(orderDetailFM == null)
			orderDetailFM = new OrderDetailsFragment();
		orderDetailFM.setArguments(intent.getExtras());
		// getAnimation returns the slide-in set just above. The replace transaction is committed
		// only when it finishes, so the detail appears after the slide.
		detailContainer.getAnimation().setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {	
				getChildFragmentManager().beginTransaction().replace(R.id.order_detail_main, orderDetailFM).commit();
			}
		});
		currentPage = 88;
	}

	/**
	 * Returns true and changes nothing when currentPage is non-negative and equals pageNo.
	 * Otherwise it stores pageNo and returns false. Example: currentPage -1 with pageNo 0 gives
	 * false and currentPage 0. A second call with 0 then gives true.
	 */
	boolean setPageIfChanged(int pageNo) {
		if (currentPage >= 0 && currentPage == pageNo) {
			return true; // page not changed
		}
		currentPage = pageNo;
		return false; // page changed
	}

	/**
	 * Closes whichever overlay is up. A non-null orderDetailFM is taken as the order detail,
	 * otherwise the fund-in ticket. orderDetailClosed tells the animation end which field to null.
	 */
	void hideOrderDetail(){
		// Reset first so that only the order detail branch below can set it to true.
		orderDetailClosed = false;
		titleText.setText(R.string.menu_trade);
		detailContainer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
		// The pager comes back at once. detailContainer is hidden while the slide-out animation is
		// set on it.
		viewPager.setVisibility(View.VISIBLE);
		detailContainer.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);

		if(orderDetailFM != null){
			getChildFragmentManager().beginTransaction().detach(orderDetailFM).remove(orderDetailFM).commit();
			orderDetailClosed = true;
		}else{
			getChildFragmentManager().beginTransaction().detach(fundInTicketFM).remove(fundInTicketFM).commit();
			refreshButton.setVisibility(View.VISIBLE);
		}

		// The filter comes back only after the order detail, whose currentPage below returns to 1,
		// the order book position where the filter applies.
		if(orderDetailClosed){
			filterButton.setVisibility(View.VISIBLE);
		}else{
			filterButton.setVisibility(View.GONE);
		}
		
		// Clears any views left in the container after the fragment removal.
		if (detailContainer.getChildCount() > 0) {
			detailContainer.removeAllViews();
		}
		
		// The overlay field is nulled only when the slide-out ends, using the flag value current
		// at that moment.
		detailContainer.getAnimation().setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				if(orderDetailClosed){
					orderDetailFM = null;
				}else{
					fundInTicketFM = null;
				}				
			}
		});
		// After the order detail, currentPage is set to 1 without moving the pager or the
		// highlight. After the fund-in ticket, it is read back from the pager, which stayed on the
		// page shown before.
		if(orderDetailClosed){
			currentPage = 1;
		}else{
			currentPage = viewPager.getCurrentItem();
		}
	}
	/**
	 * currentPage is set before setCurrentItem. setCurrentItem can fire onPageSelected, which
	 * returns early when currentPage already equals the index, so showPage does not run twice. The
	 * limit is raised to page+1 first, for example at least 4 for showPage(3).
	 */
	void showPage(int page) {
		ensureOffscreenLimit(page+1);
		currentPage = page;
		viewPager.setCurrentItem(page);
		updateTabHighlight(page);
	}
	/**
	 * Only raises the pager's offscreen limit and never lowers it. With a limit of 4, a call with
	 * 2 leaves it at 4.
	 */
	void ensureOffscreenLimit(int minSize){
		if(minSize > viewPager.getOffscreenPageLimit()){
			viewPager.setOffscreenPageLimit(minSize);
		}
	}
	/**
	 * Hiding uses INVISIBLE, which keeps the button's layout space, while the other hiding paths
	 * in this class use GONE.
	 */
	public void setRefreshVisible(boolean visible){
		if(visible){
			refreshButton.setVisibility(View.VISIBLE);
		}else{
			refreshButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Routes swipes through showPage. The equality check skips selections that showPage itself
	 * triggered.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageSelected(int index) {
			if (currentPage == index) {
				return;
			}
			showPage(index);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetByPixels) {
		}
	}

	/**
	 * The fixed indexes 0 to 3, 8 and 9 are tested before the indexOf lookups. Optional positions
	 * start at 5 and the history page is at 4, so the two sets never overlap. Example: with only
	 * 10002 and 10003 enabled, fund-in is 5 and corporate is 6.
	 */
	void updateTabHighlight(int index) {
		clearTabHighlights();
		ensureOffscreenLimit(index+1);
		TextView tab = null;
		
		if (index == 0) {
			tradeOrderTab.setBackgroundResource(R.drawable.company_info_menu_selected);
			tab = tradeOrderTab;
			// Refresh shows on the ticket page when currentMarket is 1, or when it is 0 and
			// productId is "1" or "3". Every other case hides it.
			if((BidAskTicketContainer.currentMarket == 0 && 
					(ServerSession.productId.equals("1") || ServerSession.productId.equals("3"))) || BidAskTicketContainer.currentMarket == 1){
				refreshButton.setVisibility(View.VISIBLE);
			}else{
				refreshButton.setVisibility(View.GONE);
			}
			filterButton.setVisibility(View.GONE);
		} else if (index == 1) {
			tradeStatusTab.setBackgroundResource(R.drawable.company_info_menu_selected);
			tab = tradeStatusTab;
			refreshButton.setVisibility(View.GONE);
			filterButton.setVisibility(View.VISIBLE);
		} else if(index == 8) {
			orderSummaryTab.setBackgroundResource(R.drawable.company_info_menu_selected);
			tab = orderSummaryTab;
			refreshButton.setVisibility(View.GONE);
			filterButton.setVisibility(View.GONE);
		} else if (index == 2) {
			portfolioTab.setBackgroundResource(R.drawable.company_info_menu_selected);
			tab = portfolioTab;
			// On the portfolio page, refresh shows for productId "1" or "3" or a streaming user.
			// The filter stays hidden either way.
			if(ServerSession.productId.equals("1") || ServerSession.productId.equals("3") || MQS.isStreamingUser()){
				refreshButton.setVisibility(View.VISIBLE);
				filterButton.setVisibility(View.GONE);
			}else{
				refreshButton.setVisibility(View.GONE);
				filterButton.setVisibility(View.GONE);
			}
		} else if (index == 3) {
			tradeHistoryTab.setBackgroundResource(R.drawable.company_info_menu_selected);
			tab = tradeHistoryTab;
			refreshButton.setVisibility(View.GONE);
			filterButton.setVisibility(View.GONE);
		} else if (index == 9) {
			tradeSummaryTab.setBackgroundResource(R.drawable.company_info_menu_selected);
			tab = tradeSummaryTab;
			refreshButton.setVisibility(View.GONE);
			filterButton.setVisibility(View.GONE);
		} else if (index == tabViews.indexOf(historyTab)) {
			historyTab.setBackgroundResource(R.drawable.company_info_menu_selected);
			tab = historyTab;
			refreshButton.setVisibility(View.GONE);
			filterButton.setVisibility(View.GONE);
		} else if (index == tabViews.indexOf(fundInTab)) {
			fundInTab.setBackgroundResource(R.drawable.company_info_menu_selected);
			tab = fundInTab;
			refreshButton.setVisibility(View.VISIBLE);
			filterButton.setVisibility(View.GONE);
		} else if (index == tabViews.indexOf(eStatementTab)) {
			eStatementTab.setBackgroundResource(R.drawable.company_info_menu_selected);
			tab = eStatementTab;
			refreshButton.setVisibility(View.VISIBLE);
			filterButton.setVisibility(View.GONE);
		} else if (index == tabViews.indexOf(corporateTab)) {
			corporateTab.setBackgroundResource(R.drawable.company_info_menu_selected);
			tab = corporateTab;
			refreshButton.setVisibility(View.VISIBLE);
			filterButton.setVisibility(View.GONE);
		}
		// scroll the menu so that the selected tab is fully visible
		if (tab != null && tab.getWidth() > 0) {
			int scrollLeft = menuScroll.getLeft() + menuScroll.getScrollX() - scrollLeftButton.getWidth();
			int scrollRight = menuScroll.getRight() + menuScroll.getScrollX() - scrollLeftButton.getWidth();
			if (scrollLeft > tab.getLeft() || tab.getRight() > scrollRight) {
				if (tab.getLeft() < scrollLeft) {
					int scrollToX = menuScroll.getScrollX() + tab.getLeft() - scrollLeft;
					menuScroll.scrollTo(scrollToX, 0);
				} else if (scrollRight < tab.getRight()) {
					int scrollToX = menuScroll.getScrollX() + tab.getRight() - scrollRight;
					menuScroll.scrollTo(scrollToX, 0);
				}
			}
		}
	}

	/**
	 * On each resume this fragment registers itself as MQS.currentFragment and allows landscape.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MQS.currentFragment = this;
		MQS.isLandscapeAllowed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onMessage(Message msg) {

	}

	@Override
	public void onDataReceived(List<QuoteItem> quoteList) {
	}
	/**
	 * Forwards to the backHandler field inherited from BaseFragment.
	 */
	@Override
	public void setBackHandlerFragment(BaseFragment backHandlerFragment) {
		backHandler.setBackHandlerFragment(backHandlerFragment);
	}

	/**
	 * Mirrors showOrderDetail with marker 89, and also hides refresh. One FundDetailFragment is
	 * created and reused. It receives msg through showMessage before the replace is committed.
	 */
	public void showFundInTicket (Message msg) {
		// 89 marks the fund-in ticket detail being shown
		if(currentPage == 89) return;
		
		detailContainer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
		viewPager.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_down));
	
		viewPager.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		detailContainer.setVisibility(View.VISIBLE);
		filterButton.setVisibility(View.GONE);
		refreshButton.setVisibility(View.GONE);
		
		titleText.setText(R.string.ordTicketDetail_title);
		
		if(fundInTicketFM == null)
			fundInTicketFM = new FundDetailFragment();
		fundInTicketFM.showMessage(msg);
		
		detailContainer.getAnimation().setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {	
				// The fund-in ticket is attached only after the slide-in animation ends, as with
				// the order detail.
				getChildFragmentManager().beginTransaction().replace(R.id.order_detail_main, fundInTicketFM).commit();
			}
		});
		currentPage = 89;
	}
}
