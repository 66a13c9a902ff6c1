/*
 * Shows the user's stock list with holdings and keeps it in step with a server and a quote stream.
 * AppSettings.pushMode picks the source: "0" copies MQS.aShareWatchList, and "1" loads holdings
 * from the sync URL on a worker thread and adds shares, average price, fee and cost for each code.
 * Worker threads do not touch views; they post message codes to msgHandler, and onMessage then
 * updates the adapter, dialogs and totals. The shared state is portfolioCodes (display order), the
 * static stockEntries map of StockQuote values per code, and the static selectionStates map whose
 * SearchItem holds each row's expanded flag and server index. Adds and edits go through the popup
 * form, SaveClickListener and AddOrUpdateTask, while deletes and reorders collect during edit mode
 * and are applied when editing finishes.
 */
package app.watchlist;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.TouchInterceptor;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.fragment.RefreshContentFragment;
import app.quote.parser.ShareholdingParser;
import app.quote4.NumberParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;
import app.ranking.QuoteHelper;
import app.server.AppSettings;
import app.server.PortfolioCalculator;
import app.server.ServerSession;
import app.server.StreamingManager;
import app.tcp.TcpConnectController;
import app.quote.QuoteGroup;
import app.quote.QuoteField;
import quote.QuoteItem;
import app.model.StockQuote;

public class PortfolioFragment extends RefreshContentFragment implements OnClickListener {
	/**
	 * Set by a drag or a delete during edit mode; edit_finish pushes the new order or local list
	 * only while this is true.
	 */
	private boolean dirty;
	TransTextView totalMarketValueLabel;
	TransTextView totalPlPercentLabel;
	TransTextView totalMarketValue;
	TransTextView totalPlPercent;
	private PortfolioAdapter adapter;
	private TouchInterceptor listView;
	AddFormViews addForm;
	PopupWindow addPopup;
	private LinearLayout totalLayout;
	private LinearLayout loadingLayout;
	/**
	 * Display order of codes. The adapter keeps its own copy, so any change here needs setCodes
	 * plus notifyDataSetChanged before it shows.
	 */
	List<String> portfolioCodes = new ArrayList<String>();
	List<String> pendingCodes = new ArrayList<String>();
	/**
	 * Quote and holding values per code, keyed by the same strings as portfolioCodes; written from
	 * the UI side, from AddOrUpdateTask and from QuoteUpdateTask's pool thread.
	 */
	public static Map<String, StockQuote> stockEntries = new HashMap<String, StockQuote>();
	private List<String> categoryList = new ArrayList<String>();
	/**
	 * Category ids copied into categoryList by loadDefaultCategories and passed with every quote
	 * subscribe and unsubscribe.
	 */
	private String[] defaultCategories = new String[] { "2", "3", "4", "34", "36", "40", "315", "327" };
	/**
	 * Endpoints read from string resources in initStrings; the request methods append their query
	 * parameters to them.
	 */
	String syncUrl;
	String updateUrl;
	String updateOrderUrl;
	String addUrl;
	String deleteUrl;
	/**
	 * Query suffix "&uid=…&token=…" built once in initStrings and appended to every request.
	 */
	String authParams;
	static String cpCode = null;
	ArrayList<HashMap<String, String>> tempRows;
	ArrayList<HashMap<String, String>> cachedRows;
	ProgressDialog progressDialog;
	/**
	 * Message codes handled by onMessage; worker threads post these instead of touching views. The
	 * codes 1 and 201 are also posted as plain literals.
	 */
	public final int MSG_LIST_READY = 1000;
	final int MSG_SAVE_START = 1001;
	final int MSG_SAVE_DONE = 1002;
	final int MSG_CLOSE_ADD = 1003;
	final int MSG_SYNC_DONE = 1004;
	final int MSG_SAVE_FAILED = 1005;
	final int MSG_NAME_LOADED = 1006;
	final int MSG_CODE_BAD = 1007;
	final int MSG_UPDATE_DONE = 1008;
	final int MSG_HIDE_DIALOG = 1009;
	final int MSG_CODE_ERROR = 1020;
	private final int initialMode = 1;
	/**
	 * Position value for a new entry rather than an existing row; used by showAddPopup and
	 * SaveClickListener and as AddOrUpdateTask's add action.
	 */
	final int NEW_POSITION = -100;
	/**
	 * Expanded flag per code for push-mode rows; each SearchItem's code field holds the row index
	 * from the server, which SelectionComparator sorts on.
	 */
	public static HashMap<String, SearchItem> selectionStates = new HashMap<String, SearchItem>();
	/**
	 * Rows parsed from the sync response, each a map with keys such as code, priceAvg, shrHld,
	 * handingfee and date; refilled in place by loadHoldings.
	 */
	public static ArrayList<HashMap<String, String>> holdingRows;
	/**
	 * Codes removed in edit mode, kept until edit_finish sends or applies the deletion.
	 */
	private List<String> deletedCodes = new ArrayList<String>();
	/**
	 * SearchItems taken out of selectionStates on delete, put back if the remote delete fails.
	 */
	private Map<String, SearchItem> deletedStates = new HashMap<String, SearchItem>();
	/**
	 * Codes whose holdings were edited locally; edit_finish sends them in one batch update.
	 */
	ArrayList<String> modifiedCodes = new ArrayList<String>();
	/**
	 * Holds only the code just added, so MSG_SAVE_DONE subscribes quotes for that code alone.
	 */
	ArrayList<String> addedCodes = new ArrayList<String>();
	/**
	 * Result of the latest fetchNameOptions call, written by worker threads; the UI reads index 0
	 * for other languages and index 1 for English.
	 */
	ArrayList<String> nameCandidates;
	final int MSG_TOTALS = 1010;
	private PortfolioCalculator.PortfolioEntity portfolioSummary;
	LinearLayout openAllButton;
	LinearLayout closeAllButton;
	private View rootView;
	private Timer refreshTimer;
	private TimerTask refreshTask;
	/**
	 * When true and no name is shown, SaveClickListener runs a name lookup and waits for it before
	 * adding.
	 */
	boolean needsNameLookup = true;
	/**
	 * Copy of portfolioCodes taken when edit mode starts, restored if the remote delete fails.
	 */
	private List<String> backupCodes = new ArrayList<String>();
	/**
	 * Moves a dragged code from index from to index to. Example: codes [A,B,C] and drop(0,2):
	 * removing A leaves [B,C], 2 equals the size so A is appended, giving [B,C,A].
	 */
	private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from == to) {
				return;
			}
			dirty = true;
			String portfolioCode = portfolioCodes.get(from);
			portfolioCodes.remove(from);
			// After the removal the list is one shorter, so a target at or past its end appends.
			if (to < portfolioCodes.size()) {
				portfolioCodes.add(to, portfolioCode);
			} else {
				int size = portfolioCodes.size();
				portfolioCodes.add(size, portfolioCode);
			}
			adapter.setCodes(portfolioCodes);
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Date chosen in the form; reset to the current time each time the popup opens and changed
	 * through dateSetListener.
	 */
	private Calendar calendar = Calendar.getInstance();
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDateLabel();
		}
	};

	/**
	 * Sends one add with code, shares, average price, fee and the date text as query parameters.
	 * Returns true only when the first response line is "true", ignoring case; a null or empty
	 * response counts as failure. It blocks on the network, so it is called from AddOrUpdateTask's
	 * thread.
	 */
	public static boolean addStockRemote(Context context, String url, String auth, String code, String holding, String avg, String fee, String date) {
		String address = url + "?cpcode=6&ccode=" + code + "&choldingshares=" + holding + "&cavgprice=" + avg + "&chandingfee=" + fee + "&yyyyMMdd=" + date + auth;
		boolean success = false;
		List<String> result = ServerSession.fetchList(address);
		if (result != null && result.size() > 0 && result.get(0).equalsIgnoreCase("true")) {
			success = true;
		}
		return success;
	}

	/**
	 * Deletes every given code in one request with a comma-joined list, e.g. [A,B] gives
	 * "&ccode=A,B". An empty list returns false without sending anything.
	 */
	private boolean deleteStocksRemote(List<String> codes) {
		String str = "&ccode=";
		boolean result = false;
		int size = codes.size();
		if (size <= 0) {
			return false;
		}
		for (int i = 0; i < codes.size(); i++) {
			if (i == codes.size() - 1) {
				str = str + codes.get(i);
			} else {
				str = str + codes.get(i) + ",";
			}
		}
		List<String> response = ServerSession.fetchList(deleteUrl + "?cpcode=6" + str + authParams);
		if (response != null && response.size() > 0 && response.get(0).equalsIgnoreCase("true")) {
			result = true;
		}
		return result;
	}

	/**
	 * Stops periodic refresh and nulls both fields so startRefreshTimer can build fresh ones; a
	 * null timer or task is skipped.
	 */
	private void cancelRefresh() {
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * Cost as shares times average price, as a double string; empty when either input is empty.
	 * Example: "100" and "2.5" give "250.0". Shares must parse as a whole number, or Long.valueOf
	 * throws NumberFormatException.
	 */
	final String calcCost(String shares, String price) {
		if ((shares.equals("")) || (price.equals(""))) {
			return "";
		}
		return String.valueOf(Long.valueOf(shares).longValue() * Double.valueOf(price).doubleValue());
	}

	/**
	 * Market value as last price times shares; empty for an empty price or shares or for zero
	 * shares. Example: "2.5" and "200" give "500.0".
	 */
	final String calcMarketValue(String price, String shares) {
		if ((price.equals("")) || (shares.equals("")) || (Long.valueOf(shares).longValue() == 0L)) {
			return "";
		}
		return String.valueOf(Double.valueOf(price).doubleValue() * Long.valueOf(shares).longValue());
	}

	/**
	 * Profit or loss as price × shares − cost − fee, with an empty cost or fee taken as zero;
	 * empty when price or shares is empty or shares is zero. Example: price 12, 100 shares, cost
	 * 1000, fee 5 give 1200 − 1000 − 5 = "195.0".
	 */
	final String calcPlValue(String price, String cost, String shares, String fee) {
		if ((price.equals("")) || (shares.equals("")) || (Long.valueOf(shares).longValue() == 0L)) {
			return "";
		}
		double costValue;
		double feeValue;
		double priceValue = Double.valueOf(price).doubleValue();
		long shareCount = Long.valueOf(shares).longValue();
		if (cost.equals("")) {
			costValue = 0.0D;
		} else {
			costValue = Double.valueOf(cost).doubleValue();
		}
		if (fee.equals("")) {
			feeValue = 0.0D;
		} else {
			feeValue = Double.valueOf(fee).doubleValue();
		}
		return String.valueOf(priceValue * shareCount - costValue - feeValue);
	}

	/**
	 * P/L over cost as a fraction, not a percentage; empty when either is empty or the cost is
	 * zero. Example: "195.0" over "1000" gives "0.195".
	 */
	final String calcPlRatio(String pl, String cost) {
		if ((pl.equals("")) || (cost.equals("")) || (Double.valueOf(cost).doubleValue() == 0.0D)) {
			return "";
		}
		return String.valueOf(Double.valueOf(pl).doubleValue() / Double.valueOf(cost).doubleValue());
	}

	/**
	 * Looks up names for a code. A null response gives null; when the first line contains "{",
	 * ShareholdingParser.parseNamePairs gives the candidates; otherwise, and for an empty
	 * response, the result is [""]. The code-field lookup treats two or more candidates as a known
	 * code, exactly one as a bad code and null as a request error.
	 */
	public static ArrayList<String> fetchNameOptions(Context context, String code) {
		List<String> lines = ServerSession.fetchList(MQS.appResources.getString(R.string.portfolio_rt_for_free) + "?code=" + code);
		if (lines == null) {
			return null;
		}
		if (lines.size() != 0) {
			ShareholdingParser localShareholdingParser = new ShareholdingParser();
			Iterator<String> localIterator = lines.iterator();
			if (!localIterator.hasNext()) {
				return null;
			}
			String str = localIterator.next();
			if (str.indexOf("{") >= 0) {
				return localShareholdingParser.parseNamePairs(str);
			}
			lines.clear();
		}
		// A response whose first line lacks "{" is cleared first, so this list always ends with
		// size one here.
		lines.add("");
		return (ArrayList) lines;
	}

	/**
	 * Refills holdingRows in place with records parsed from the sync response, leaving it empty
	 * when parsing gives null. It blocks on the network.
	 */
	public static void loadHoldings(String url, String auth) {
		if (holdingRows != null) {
			holdingRows.clear();
		} else {
			holdingRows = new ArrayList();
		}
		ShareholdingParser localShareholdingParser = new ShareholdingParser();
		ArrayList records = ShareholdingParser.parseHoldingRecords((ArrayList) ServerSession.fetchList(url + "?cpcode=6" + auth));
		if (records != null) {
			holdingRows.addAll(records);
		}
	}

	private void loadDefaultCategories() {
		String[] categories = defaultCategories;
		int length = categories.length;
		categoryList.clear();
		for (int i = 0; i < length; i++) {
			categoryList.add(categories[i]);
		}
	}

	/**
	 * Loads holdings and adds one collapsed SearchItem per code, storing the row index as its code
	 * so SelectionComparator can restore server order; entries already in the map for other codes
	 * stay.
	 */
	public static void loadSelectionStates(String url, String auth) {
		loadHoldings(url, auth);
		if ((holdingRows != null) && (holdingRows.size() > 0)) {
			for (int i = 0; i < holdingRows.size(); i++) {
				String str = holdingRows.get(i).get("code");
				SearchItem localCollapsibleItem = new SearchItem();
				localCollapsibleItem.setName(str);
				localCollapsibleItem.setSelected(false);
				localCollapsibleItem.setCode(String.valueOf(i));
				selectionStates.put(str, localCollapsibleItem);
			}
		}
	}

	/**
	 * Rebuilds portfolioCodes and stockEntries from the source chosen by pushMode. Mode "0" fills
	 * them at once from MQS.aShareWatchList; mode "1" shows the loading view, fetches on a worker
	 * thread and posts MSG_LIST_READY, or message 1 when no holdings come back. In mode "1" the
	 * list is still empty when this returns, which is why MSG_LIST_READY sends its own quote
	 * request.
	 */
	private void reloadPortfolio() {
		portfolioCodes.clear();
		stockEntries.clear();
		if (AppSettings.pushMode.equals("0")) {
			try {
				portfolioCodes.addAll(MQS.aShareWatchList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadLocalCodes();
		} else if (AppSettings.pushMode.equals("1")) {
			toggleLoading(false);
			new Thread() {
				@Override
				public void run() {
					super.run();
					loadHoldings(PortfolioFragment.this.syncUrl, PortfolioFragment.this.authParams);
					StockQuote localStockQuote;
					if ((holdingRows != null) && (holdingRows.size() > 0)) {
						portfolioCodes.clear();
						stockEntries.clear();
						selectionStates.clear();
						for (int i = 0; i < holdingRows.size(); i++) {
							HashMap<String, String> row = holdingRows.get(i);
							String code = row.get("code");
							portfolioCodes.add(code);
							localStockQuote = new StockQuote();
							String avg = row.get("priceAvg");
							String shares = row.get("shrHld");
							String fee = row.get("handingfee");
							// A row without average price or shares gets empty holding fields,
							// which the calc methods turn into empty results rather than numbers.
							if (avg.equals("") || shares.equals("")) {
								localStockQuote.setAvgPrice("");
								localStockQuote.setShares("");
								localStockQuote.setFee("");
								localStockQuote.setCost("");
							} else {
								// The average price is stored with three decimals, the same
								// precision the form's price watcher allows.
								localStockQuote.setAvgPrice(row.get("priceAvg").equals("") ? "" : StockFormatter.formatFixedDecimals(3, Double.valueOf(row.get("priceAvg")).doubleValue()));
								localStockQuote.setShares(row.get("shrHld"));
								localStockQuote.setFee(fee);
								localStockQuote.setCost(calcCost(row.get("shrHld"), row.get("priceAvg")));
							}
							String date = "";
							if (row.get("date") != null) {
								date = row.get("date");
							}
							localStockQuote.setDate(date);
							stockEntries.put(code, localStockQuote);
							SearchItem localCollapsibleItem = new SearchItem();
							localCollapsibleItem.setName(code);
							localCollapsibleItem.setSelected(false);
							// The row index becomes the SearchItem code, the sort key used just
							// below.
							localCollapsibleItem.setCode(String.valueOf(i));
							selectionStates.put(code, localCollapsibleItem);
						}
						// Orders the codes by the index stored in selectionStates, which is the
						// order of holdingRows.
						Collections.sort(portfolioCodes, new SelectionComparator());
						msgHandler.sendEmptyMessage(MSG_LIST_READY);
					} else {
						// Message 1 refreshes the adapter and shows the list, so the loading view
						// does not stay up when there are no holdings.
						msgHandler.sendEmptyMessage(1);
						return;
					}
				}
			}.start();
		}
	}

	/**
	 * Gives each local code an empty StockQuote holding only its code, for quote updates to fill
	 * in later.
	 */
	private void loadLocalCodes() {
		stockEntries.clear();
		for (int i = 0; i < portfolioCodes.size(); i++) {
			String code = portfolioCodes.get(i);
			StockQuote localStockQuote = new StockQuote();
			localStockQuote.setCode(code);
			stockEntries.put(code, localStockQuote);
		}
	}

	/**
	 * Replaces any running refresh with a new daemon Timer and a task that posts message 201.
	 * Scheduling is left to the caller, which picks the period.
	 */
	private void startRefreshTimer() {
		cancelRefresh();
		refreshTimer = new Timer(true);
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				msgHandler.sendEmptyMessage(201);
			}
		};
	}

	/**
	 * Must run before any request method, since they use these URLs and authParams; the uid and
	 * token are read only here, so later session changes apply once the view is created again.
	 */
	private void initStrings() {
		holdingRows = new ArrayList<HashMap<String, String>>();
		syncUrl = MQS.appResources.getString(R.string.sync_porfolio);
		updateUrl = MQS.appResources.getString(R.string.update_porfolio);
		updateOrderUrl = MQS.appResources.getString(R.string.update_order);
		addUrl = MQS.appResources.getString(R.string.add_porfolio);
		deleteUrl = MQS.appResources.getString(R.string.delete_porfolio);
		authParams = "&uid=" + ServerSession.accountId + "&token=" + ServerSession.accessToken;
		cpCode = "6";
	}

	/**
	 * Finds the views of rootView, creates the adapter and wires click, drag and item listeners,
	 * including the shared header icons of WatchlistStreamingFragment. Resetting dirty and the
	 * static edit flag means the screen starts outside edit mode.
	 */
	private void bindViews() {
		if (rootView == null) {
			return;
		}
		dirty = false;
		WatchlistStreamingFragment.editMode = false;
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
		totalLayout = (LinearLayout) rootView.findViewById(R.id.total_layout);
		listView = (TouchInterceptor) rootView.findViewById(R.id.listView);
		openAllButton = (LinearLayout) rootView.findViewById(R.id.open_all);
		closeAllButton = (LinearLayout) rootView.findViewById(R.id.close_all);
		// The totals row and the add icon are only shown in push mode "1".
		if (AppSettings.pushMode.equals("1")) {
			totalLayout.setVisibility(View.VISIBLE);
			WatchlistStreamingFragment.addPortfolioIcon.setVisibility(View.VISIBLE);
		}
		adapter = new PortfolioAdapter();
		listView.setAdapter(adapter);
		totalMarketValueLabel = ((TransTextView) rootView.findViewById(R.id.tv_total_mkt_val));
		totalPlPercentLabel = ((TransTextView) rootView.findViewById(R.id.tv_total_pl_per));
		totalMarketValue = ((TransTextView) rootView.findViewById(R.id.total_mkt_val));
		totalPlPercent = ((TransTextView) rootView.findViewById(R.id.total_pl_per));
		totalMarketValueLabel.setText(MQS.appResources.getString(R.string.allMV));
		totalPlPercentLabel.setText(MQS.appResources.getString(R.string.allPL_per));
		cachedRows = new ArrayList();
		tempRows = new ArrayList();
		listView.setDropListener(dropListener);
		WatchlistStreamingFragment.editWatchIcon.setOnClickListener(this);
		WatchlistStreamingFragment.editFinishText.setOnClickListener(this);
		WatchlistStreamingFragment.addPortfolioIcon.setOnClickListener(this);
		WatchlistStreamingFragment.refreshIcon.setVisibility(View.GONE);
		closeAllButton.setOnClickListener(this);
		openAllButton.setOnClickListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long id) {
				// While editing (drag icons shown) a tap opens the edit popup instead of the quote
				if ((parent.getChildAt(0) != null) && (parent.getChildAt(0).findViewById(R.id.drag_icon).getVisibility() == View.VISIBLE)) {
					// The edit popup exists only in push mode, so in other modes a tap during
					// editing does nothing.
					if (AppSettings.pushMode.equals("1")) {
						// A tap while the popup is showing closes it rather than opening it again.
						if ((addPopup != null) && (addPopup.isShowing())) {
							dismissAddPopup();
							return;
						}
						if (addPopup != null) {
							addForm.codeField.requestFocus();
						}
						showAddPopup(itemPosition);
					}
					return;
				}
				// Positions past the end of portfolioCodes are ignored.
				if (itemPosition >= portfolioCodes.size()) {
					return;
				}
				// In push mode on tab index 3 a tap toggles the row's detail panel and records the
				// state in selectionStates, so getView keeps it when rows are redrawn; elsewhere
				// the tap opens the quote for the code.
				if ((AppSettings.pushMode.equals("1")) && (WatchlistStreamingFragment.currentTabIndex == 3)) {
					// getChildAt counts only visible children, so the first visible position is
					// subtracted; position 12 with 10 first visible is child 2.
					if (adapter.isDetailCollapsed(parent.getChildAt(itemPosition - parent.getFirstVisiblePosition()))) {
						adapter.showDetail(parent.getChildAt(itemPosition - parent.getFirstVisiblePosition()), itemPosition);
						selectionStates.get(portfolioCodes.get(itemPosition)).setSelected(true);
					} else {
						adapter.hideDetail(parent.getChildAt(itemPosition - parent.getFirstVisiblePosition()));
						selectionStates.get(portfolioCodes.get(itemPosition)).setSelected(false);
					}
				} else {
					MQS.currentStockCode = portfolioCodes.get(itemPosition);
					MQS.isShMarket = true;
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);
				}
			}
		});
	}

	/**
	 * true shows the list and hides the loading view; false does the reverse.
	 */
	private void toggleLoading(boolean showList) {
		if (showList) {
			loadingLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			return;
		}
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Same request shape as addStockRemote, sent to the update URL for one code; true only for a
	 * first response line "true".
	 */
	private boolean updateStockRemote(Context context, String address, String auth, String stockCode, String holdingShares, String avgprice, String fee, String date) {
		String addr = address + "?cpcode=6&ccode=" + stockCode + "&choldingshares=" + holdingShares + "&cavgprice=" + avgprice + "&chandingfee=" + fee + "&yyyyMMdd=" + date + auth;
		boolean success = false;
		List<String> linkedList = ServerSession.fetchList(addr);
		if (linkedList != null && linkedList.size() > 0 && linkedList.get(0).equalsIgnoreCase("true")) {
			success = true;
		}
		return success;

	}

	/**
	 * Sends several holdings in one request as parallel comma-separated lists, so every array must
	 * be as long as stockCodes. Two codes A and B give
	 * "?cpcode=6,6&ccode=A,B&choldingshares=…".
	 */
	private boolean updateStocksRemote(Context context, String address, String auth, String[] stockCodes, String[] holdingShares, String[] avgprice, String[] fee, String[] date) {
		String cpC = "?cpcode=";
		String codeC = "&ccode=";
		String holdingC = "&choldingshares=";
		String avgpriceC = "&cavgprice=";
		String feeC = "&chandingfee=";
		String dateC = "&yyyyMMdd=";
		boolean success = false;
		for (int i = 0; i < stockCodes.length; i++) {
			String stockCode = stockCodes[i];
			String hardingShareS = holdingShares[i];
			String avgPrice = avgprice[i];
			String feeS = fee[i];
			String dateS = date[i];
			// The last element gets no trailing comma, so two codes end as "A,B" and not "A,B,".
			if (i == stockCodes.length - 1) {
				cpC = cpC + "6";
				codeC = codeC + stockCode;
				holdingC = holdingC + hardingShareS;
				avgpriceC = avgpriceC + avgPrice;
				feeC = feeC + feeS;
				dateC = dateC + dateS;
			} else {
				cpC = cpC + "6,";
				codeC = codeC + stockCode + ",";
				holdingC = holdingC + hardingShareS + ",";
				avgpriceC = avgpriceC + avgPrice + ",";
				feeC = feeC + feeS + ",";
				dateC = dateC + dateS + ",";
			}
		}
		String addr = address + cpC + codeC + holdingC + avgpriceC + feeC + dateC + auth;
		List<String> linkedList = ServerSession.fetchList(addr);
		if (linkedList != null && linkedList.size() > 0 && linkedList.get(0).equalsIgnoreCase("true")) {
			success = true;
		}
		return success;
	}

	/**
	 * Shows calendar's date as dd/MM/yyyy; SaveClickListener later sends this text as the date
	 * parameter.
	 */
	private void updateDateLabel() {
		Date date = calendar.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		addForm.dateView.setText(dateFormat.format(date));
	}

	/**
	 * addr must already carry the cpcode, ccode and corderno lists; the result is true only for a
	 * first response line "true".
	 */
	private boolean updateOrderRemote(String addr) {
		List<String> linkedList = ServerSession.fetchList(updateOrderUrl + addr + authParams);
		if (linkedList != null && linkedList.size() > 0 && linkedList.get(0).equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	void dismissAddPopup() {
		if ((addPopup != null) && (addPopup.isShowing()))
			addPopup.dismiss();
	}

	/**
	 * Computes totals on a new thread from portfolioCodes and stockEntries, skipping ignoreCodes,
	 * then posts MSG_TOTALS; portfolioSummary is read only once that message arrives.
	 */
	public void computeSummaryAsync(List<String> ignoreCodes) {
		new Thread() {
			@Override
			public void run() {
				portfolioSummary = PortfolioCalculator.calculatePortfolio(PortfolioFragment.this.portfolioCodes, (List) ignoreCodes, stockEntries);
				msgHandler.sendEmptyMessage(MSG_TOTALS);
			}
		}.start();
	}

	/**
	 * Empties the text fields and resets the date label to calendar's date, which is not today if
	 * the user picked another date.
	 */
	void clearAddForm(AddFormViews form) {
		form.codeField.setText("");
		form.nameView.setText("");
		form.sharesField.setText("");
		form.avgPriceField.setText("");
		form.feeField.setText("");
		Date date = calendar.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		form.dateView.setText(dateFormat.format(date));
	}

	/**
	 * Builds the holder for a newly inflated row view, or returns the one already in its tag. In
	 * push mode on tab index 3 the stock row opens the quote for code when edit mode is off.
	 */
	RowHolder createRowHolder(View view, final String code) {
		RowHolder rowHolder = (RowHolder) view.getTag();
		if (rowHolder == null) {
			rowHolder = new PortfolioFragment.RowHolder();
			rowHolder.stockRow = ((LinearLayout) view.findViewById(R.id.stock));
			rowHolder.deleteIcon = ((ImageView) view.findViewById(R.id.delete_icon));
			rowHolder.codeText = ((TransTextView) view.findViewById(R.id.code));
			rowHolder.arrowImg = ((ImageView) view.findViewById(R.id.arrow_img));
			rowHolder.nominalText = ((TransTextView) view.findViewById(R.id.nominal));
			rowHolder.nameText = ((TransTextView) view.findViewById(R.id.name));
			rowHolder.changeText = ((TransTextView) view.findViewById(R.id.change));
			rowHolder.changePerText = ((TransTextView) view.findViewById(R.id.change_per));
			rowHolder.dragIcon = ((ImageView) view.findViewById(R.id.drag_icon));
			rowHolder.detailLayout = ((LinearLayout) view.findViewById(R.id.layout4iq));
			rowHolder.flagIcon = ((ImageView) view.findViewById(R.id.iv_flag));
			rowHolder.plText = ((TransTextView) view.findViewById(R.id.tv_pl));
			rowHolder.plPerText = ((TransTextView) view.findViewById(R.id.tv_pl_per));
			rowHolder.avgPriceText = ((TransTextView) view.findViewById(R.id.tv_avg_price));
			rowHolder.costText = ((TransTextView) view.findViewById(R.id.tv_cost));
			rowHolder.holdingSharesText = ((TransTextView) view.findViewById(R.id.tv_hld_shr));
			rowHolder.marketValueText = ((TransTextView) view.findViewById(R.id.tv_mv));
			if ((AppSettings.pushMode.equals("1")) && (WatchlistStreamingFragment.currentTabIndex == 3)) {
				rowHolder.stockRow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!WatchlistStreamingFragment.editMode) {
							MQS.currentStockCode = code;
							MQS.isShMarket = true;
							MQS.isAutoScroll = MQS.isDelayedUser();
							MenuFragment.switchMenu(22);
						}
					}
				});
			}
		}
		return rowHolder;
	}

	/**
	 * Runs a QuoteUpdateTask on MQS.threadPool1 with copies of the codes and quotes, so the update
	 * runs off the calling thread.
	 */
	@Override
	public void onDataReceived(List<QuoteItem> quotes) {
		PortfolioFragment.QuoteUpdateTask quoteUpdateTask = new QuoteUpdateTask(portfolioCodes, quotes);
		MQS.threadPool1.execute(quoteUpdateTask);
	}

	/**
	 * Builds the popup and its input rules on the first call only. Each call then rebinds Save to
	 * this position and fills the form, from stockEntries with the code field locked for an
	 * existing row, or empty for NEW_POSITION, and shows it at the bottom bar.
	 */
	void showAddPopup(int position) {
		if (addPopup == null) {
			View portfolioPopup = LayoutInflater.from(MQS.appContext.getApplicationContext()).inflate(R.layout.portfolio_iqlist_addview, null);
			addForm = new AddFormViews();
			addForm.codeField = ((EditText) portfolioPopup.findViewById(R.id.code));
			addForm.nameView = ((TextView) portfolioPopup.findViewById(R.id.name));
			addForm.sharesField = ((EditText) portfolioPopup.findViewById(R.id.holdingshares));
			addForm.avgPriceField = ((EditText) portfolioPopup.findViewById(R.id.avgprice));
			addForm.feeField = ((EditText) portfolioPopup.findViewById(R.id.fee));
			addForm.dateView = ((TextView) portfolioPopup.findViewById(R.id.date));
			addForm.saveButton = ((Button) portfolioPopup.findViewById(R.id.save));
			addForm.closeButton = ((Button) portfolioPopup.findViewById(R.id.close));
			// Clearing and then requesting focus on each touch passes the field through its focus
			// listeners again, so the cursor moves to the end.
			OnTouchListener onTouchListener = new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.clearFocus();
					v.requestFocus();
					return false;
				}
			};
			addForm.codeField.setOnTouchListener(onTouchListener);
			addForm.sharesField.setOnTouchListener(onTouchListener);
			addForm.avgPriceField.setOnTouchListener(onTouchListener);
			addForm.feeField.setOnTouchListener(onTouchListener);
			// Puts the cursor after the last character when a numeric field gains focus.
			OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						EditText editText = (EditText) v;
						editText.setSelection(editText.getText().length());
					}
				}
			};
			addForm.sharesField.setOnFocusChangeListener(onFocusChangeListener);
			addForm.avgPriceField.setOnFocusChangeListener(onFocusChangeListener);
			addForm.feeField.setOnFocusChangeListener(onFocusChangeListener);
			addForm.sharesField.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					// Shares are cut to ten characters; an eleventh digit is dropped and the
					// cursor set after the tenth.
					if (editable.length() > 10) {
						addForm.sharesField.setText(editable.subSequence(0, 10));
						addForm.sharesField.setSelection(10);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
				}

				@Override
				public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
				}
			});
			addForm.avgPriceField.addTextChangedListener(new TextWatcher() {
				// Normalizes leading zeros and keeps at most three decimal places
				@Override
				public void afterTextChanged(Editable editable) {
					String strH = editable.toString();
					int indexH = strH.indexOf(".");
					// setText fires this watcher again, which is why each branch returns right
					// after it. Examples: "00" becomes "0", typing "." first gives "0.", and "05"
					// becomes "5".
					if (strH.startsWith("00")) {
						addForm.avgPriceField.setText("0");
						addForm.avgPriceField.setSelection(1);
						return;
					}
					if (strH.startsWith(".")) {
						addForm.avgPriceField.setText("0.");
						addForm.avgPriceField.setSelection(2);
						return;
					}
					if ((strH.startsWith("0")) && (strH.length() >= 2) && (!strH.startsWith("0."))) {
						String str = strH.substring(1, strH.length());
						addForm.avgPriceField.setText(str);
						addForm.avgPriceField.setSelection(str.length());
						return;
					}
					// More than three digits after the point: "1.2345" has ".2345", length 5 > 4,
					// so it becomes "1.234".
					if (indexH != -1 && strH.substring(indexH, strH.length()).length() > 4) {
						String str = strH.substring(0, indexH + 4);
						addForm.avgPriceField.setText(str);
						addForm.avgPriceField.setSelection(str.length());
						return;
					}
					// Length caps: at ten characters a trailing point is dropped ("123456789."
					// gives "123456789"), eleven characters ending in a point or with no point are
					// cut to ten, and twelve with a point are cut to eleven.
					CharSequence newText = null;
					switch(strH.length()) {
					case 10:
						if (strH.endsWith(".")) {
							newText = editable.subSequence(0, 9);
						} else {
							return;
						}
						break;
					case 11:
						if (strH.endsWith(".") || indexH == -1) {
							newText = editable.subSequence(0, 10);
						} else {
							return;
						}
						break;
					case 12:
						if (indexH != -1) {
							newText = editable.subSequence(0, 11);
						} else {
							return;
						}
						break;
					default:
						return;
					}
					String str = newText.toString();
					addForm.avgPriceField.setText(str);
					addForm.avgPriceField.setSelection(str.length());
				}

				@Override
				public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
				}

				@Override
				public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
				}
			});
			addForm.feeField.addTextChangedListener(new TextWatcher() {
				// Normalizes leading zeros and keeps at most two decimal places
				@Override
				public void afterTextChanged(Editable editable) {
					String strF = editable.toString();
					int indexF = strF.indexOf(".");
					// Same leading-zero rules as the average price: "00" gives "0", a leading "."
					// gives "0.", and "07" gives "7".
					if (strF.startsWith("00")) {
						addForm.feeField.setText("0");
						addForm.feeField.setSelection(1);
						return;
					}
					if (strF.startsWith(".")) {
						addForm.feeField.setText("0.");
						addForm.feeField.setSelection(2);
						return;
					}
					if ((strF.startsWith("0")) && (strF.length() >= 2) && (!strF.startsWith("0."))) {
						String str2 = strF.substring(1, strF.length());
						addForm.feeField.setText(str2);
						addForm.feeField.setSelection(str2.length());
						return;
					}
					// More than two decimals: "1.234" becomes "1.23", but when the first two
					// decimals are "00", as in "1.005", the result is "1.01".
					if (indexF != -1 && strF.substring(indexF, strF.length()).length() > 3) {
						String str2;
						if (strF.substring(indexF, indexF + 3).equals(".00"))
							str2 = strF.substring(0, indexF + 2) + "1";
						else {
							str2 = strF.substring(0, indexF + 3);
						}
						addForm.feeField.setText(str2);
						addForm.feeField.setSelection(str2.length());
						return;
					}
					// Same caps as the average price for ten and eleven characters; there is no
					// twelve-character case here.
					CharSequence newText = null;
					switch(strF.length()) {
					case 10:
						if (strF.endsWith(".")) {
							newText = editable.subSequence(0, 9);
						} else {
							return;
						}
						break;
					case 11:
						if (strF.endsWith(".") || indexF == -1) {
							newText = editable.subSequence(0, 10);
						} else {
							return;
						}
						break;
					default:
						return;
					}
					String str = newText.toString();
					addForm.feeField.setText(str);
					addForm.feeField.setSelection(str.length());
				}

				@Override
				public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
				}

				@Override
				public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
				}
			});
			// Keeps the code to six characters and rejects a leading zero by clearing the field
			// with a toast; an emptied field also clears the shown name.
			addForm.codeField.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					if (editable.length() == 0) {
						addForm.nameView.setText("");
					} else if (editable.length() > 6){
						addForm.codeField.setText(editable.subSequence(0, 6));
						addForm.codeField.setSelection(addForm.codeField.length());
					}
					if ((editable.length() > 0) && (editable.charAt(0) == '0')) {
						addForm.codeField.setText("");
						Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.code_0), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
					if (paramCharSequence.length() > 6) {
						addForm.codeField.setSelection(addForm.codeField.getSelectionEnd());
						Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.code_max6), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
					if (paramCharSequence.length() > 6) {
						addForm.codeField.setText(paramCharSequence.subSequence(0, 6));
						addForm.codeField.setSelection(addForm.codeField.length());
					}
				}
			});
			// When the code field loses focus holding a nonzero code and no name yet, looks up
			// "SH." plus the code on a new thread and posts MSG_NAME_LOADED for two or more
			// candidates, MSG_CODE_ERROR for null and MSG_CODE_BAD for exactly one.
			addForm.codeField.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						final EditText editText = (EditText) v;
						Editable editable = editText.getText();
						if ((editable.length() != 0) && (Integer.valueOf(editable.toString().replace("SH.", "")).intValue() != 0)
								&& (addForm.nameView.getText().equals(""))) {
							needsNameLookup = true;
							final Editable codeEditable = editable;
							new Thread() {
								@Override
								public void run() {
									super.run();
									nameCandidates = PortfolioFragment.fetchNameOptions(MQS.appContext, "SH." + codeEditable.toString());
									if ((nameCandidates != null) && (nameCandidates.size() > 1)) {
										msgHandler.sendEmptyMessage(MSG_NAME_LOADED);
									} else if (nameCandidates == null) {
										msgHandler.sendEmptyMessage(MSG_CODE_ERROR);
									} else {
										if (nameCandidates.size() != 1) {
											return;
										}
										msgHandler.sendEmptyMessage(MSG_CODE_BAD);
									}
								}
							}.start();
						}
					}
				}
			});
			addForm.closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clearAddForm(addForm);
					addPopup.dismiss();
				}
			});
			addForm.dateView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDatePicker();
				}
			});
			// The popup is focusable so its EditTexts can take keyboard input.
			addPopup = new PopupWindow(portfolioPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
		// Save is rebound on every call because the position changes between calls; the rest of
		// the popup is built once.
		addForm.saveButton.setOnClickListener(new SaveClickListener(this, position));
		// calendar restarts at the current time on each open, so the date label and picker begin
		// at today.
		calendar = Calendar.getInstance();
		Date now = calendar.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		addForm.dateView.setText(dateFormat.format(now));
		if (position != NEW_POSITION) {
			String code = portfolioCodes.get(position);
			StockQuote stockQuote = stockEntries.get(code);
			if (stockQuote != null) {
				String avgPrice = stockQuote.getAvgPrice();
				String fee = stockQuote.getFee();
				// Zero or negative stored values show as empty fields; positive ones are formatted
				// to the decimals the watchers allow, three for price and two for fee.
				if (avgPrice != null && !avgPrice.equals("")) {
					if (Double.valueOf(avgPrice) > 0) {
						avgPrice = StockFormatter.formatFixedDecimals(3, Double.valueOf(avgPrice));
					} else {
						avgPrice = "";
					}
				}
				if (fee != null && !fee.equals("")) {
					if (Double.valueOf(fee) > 0) {
						fee = StockFormatter.formatFixedDecimals(2, Double.valueOf(fee));
					} else {
						fee = "";
					}
				}
				// The form shows the code without "SH."; SaveClickListener adds the prefix back to
				// find the entry.
				addForm.codeField.setText(code.replace("SH.", ""));
				addForm.codeField.setEnabled(false);
				addForm.nameView.setText(stockQuote.getName());
				addForm.sharesField.setText(stockQuote.getShares());
				addForm.avgPriceField.setText(avgPrice);
				addForm.feeField.setText(fee);
				// A stored date that is empty or the text "null" falls back to today's date.
				if (stockQuote.getDate().equals("") || stockQuote.getDate().equals("null")) {
					addForm.dateView.setText(dateFormat.format(now));
				} else {
					addForm.dateView.setText(stockQuote.getDate());
				}
			}
		} else {
			addForm.codeField.setEnabled(true);
			clearAddForm(addForm);
		}
		addPopup.setBackgroundDrawable(new BitmapDrawable());
		addPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		addPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		// Anchored to the main activity's bottom bar, at the bottom centre of the window.
		addPopup.showAtLocation((View) MQS.mainActivity.findViewById(R.id.bottomBar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Runs the view work for codes posted by worker threads and the refresh timer.
	 */
	@Override
	public void onMessage(Message message) {
		switch (message.what) {
		// Message 1 shows the current list again and recomputes totals; it is posted after quote
		// updates, failed deletes and empty holdings.
		case 1:
			adapter.setCodes(portfolioCodes);
			adapter.notifyDataSetChanged();
			computeSummaryAsync(null);
			if (listView.getVisibility() == View.GONE) {
				toggleLoading(true);
			}
			break;
		// Posted after a push-mode load fills the codes, so quotes are requested here with the
		// same flags onResume uses for refreshSetting "1" and "0".
		case MSG_LIST_READY:
			toggleLoading(true);
			adapter.setCodes(portfolioCodes);
			adapter.notifyDataSetChanged();
			if (AppSettings.refreshSetting.equals("1")) {
				sendQuoteRequest(portfolioCodes, categoryList, "2");
			} else if (AppSettings.refreshSetting.equals("0")) {
				WatchlistStreamingFragment.refreshIcon.setVisibility(View.VISIBLE);
				sendQuoteRequest(portfolioCodes, categoryList, "1");
			}
			break;
		// Hides the popup and shows a progress dialog that cannot be cancelled, created once and
		// reused.
		case MSG_SAVE_START:
			if (addPopup != null) {
				addPopup.dismiss();
			}
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(MQS.mainActivity);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(MQS.appResources.getString(R.string.saving));
			}
			progressDialog.show();
			break;
		case MSG_CLOSE_ADD:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (addPopup != null) {
				dismissAddPopup();
			}
			clearAddForm(addForm);
			adapter.notifyDataSetChanged();
			break;
		case MSG_SAVE_FAILED:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
			break;
		// English shows candidate 1 and other languages candidate 0; the lookup posts this only
		// with at least two candidates.
		case MSG_NAME_LOADED:
			if (MQS.isLanguage("en")) {
				addForm.nameView.setText(nameCandidates.get(1));
			} else {
				addForm.nameView.setText(nameCandidates.get(0));
			}
			break;
		case MSG_CODE_BAD:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			addForm.codeField.setText("");
			addForm.codeField.requestFocus();
			addForm.nameView.setText("");
			Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.code_bad), Toast.LENGTH_SHORT).show();
			break;
		// Subscribes quotes only for the code in addedCodes, the one just added.
		case MSG_SAVE_DONE:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			adapter.setCodes(portfolioCodes);
			adapter.notifyDataSetChanged();
			Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
			if (AppSettings.refreshSetting.equals("1")) {
				sendQuoteRequest(addedCodes, categoryList, "2");
			} else if (AppSettings.refreshSetting.equals("0")) {
				sendQuoteRequest(addedCodes, categoryList, "1");
			}
			break;
		case MSG_UPDATE_DONE:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
			break;
		case MSG_HIDE_DIALOG:
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			break;
		// Unsubscribes deleted codes through the streaming client when it and its sender exist;
		// the finally block clears deletedCodes and refreshes the list even if that throws.
		case MSG_SYNC_DONE:
			try {
				TcpConnectController connection = StreamingManager.client;
				if ((connection != null) && (connection.getSender() != null)) {
					StreamingManager.client.getSender().unsubscribe(deletedCodes, categoryList);
				}
			} catch (Exception e) {
				toggleLoading(true);
				e.printStackTrace();
			} finally {
				deletedCodes.clear();
				adapter.setCodes(portfolioCodes);
				adapter.notifyDataSetChanged();
			}
			break;
		// Zero total value shows "--". Below 1000 the value is rounded half up to a whole number,
		// e.g. 999.6 + 0.5 = 1000.1 gives "1000"; larger values go through NumberParser. P/L gets
		// "+" when positive and stays "0" when exactly zero, and the percentage, rounded to three
		// decimals, follows in brackets.
		case MSG_TOTALS: {
			if (portfolioSummary.totalPresentValue == 0.0D) {
				totalMarketValue.setText("--");
				totalPlPercent.setText("--");
				totalPlPercent.setTextColor(Color.BLACK);
			} else {
				String marketValue;
				if (portfolioSummary.totalPresentValue < 1000.0D) {
					marketValue = "" + (long) ((portfolioSummary.totalPresentValue + 0.5D));
				} else {
					marketValue = NumberParser.formatAmount(Double.valueOf(portfolioSummary.totalPresentValue));
				}
				totalMarketValue.setText(marketValue);
				String plText = "0";
				double pl = portfolioSummary.totalPL;
				if (pl > 0.0D) {
					plText = "+" + NumberParser.formatAmount(portfolioSummary.totalPL);
				} else if (pl < 0.0D) {
					plText = NumberParser.formatAmount(pl);
				}
				String plPercent;
				if (Double.valueOf(portfolioSummary.totalPLPerc).doubleValue() > 0.0D) {
					plPercent = "+" + StockFormatter.roundToThreeDecimals("" + portfolioSummary.totalPLPerc);
				} else {
					plPercent = "" + StockFormatter.roundToThreeDecimals("" + portfolioSummary.totalPLPerc);
				}
				totalPlPercent.setText(plText + "(" + plPercent + "%)");
				totalPlPercent.setTextColor(PriceColorHelper.getPriceColor(portfolioSummary.totalPL));
			}
			break;
		}
		case MSG_CODE_ERROR:
			Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.code_error), Toast.LENGTH_SHORT).show();
			break;
		// Posted by the refresh timer task every 3 s or 5 s, depending on refreshSetting.
		case 201:
			sendQuoteRequest(portfolioCodes, categoryList, "1");
			break;
		default:
			break;
		}
	}

	/**
	 * Order matters: initStrings sets holdingRows and the URLs, loadDefaultCategories fills
	 * categoryList, and bindViews needs rootView already inflated.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle paramBundle) {
		rootView = layoutInflater.inflate(R.layout.recent_search_layout, null);
		initStrings();
		loadDefaultCategories();
		bindViews();
		return rootView;
	}

	/**
	 * Unsubscribes this screen's quotes, forgets expanded rows and stops any periodic refresh;
	 * onResume reloads it all.
	 */
	@Override
	public void onPause() {
		super.onPause();
		unsubscribeQuotes(portfolioCodes, categoryList);
		selectionStates.clear();
		cancelRefresh();
	}

	/**
	 * Reloads the codes, then requests quotes by refreshSetting: "1" and "0" send one request with
	 * different flags, "0" also showing the refresh icon, while "2" and "3" poll every 3 s or 5 s
	 * through message 201, starting at once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		WatchlistStreamingFragment.refreshIcon.setVisibility(View.GONE);
		reloadPortfolio();
		if (AppSettings.refreshSetting.equals("1")) {
			sendQuoteRequest(portfolioCodes, categoryList, "2");
		} else if (AppSettings.refreshSetting.equals("0")) {
			WatchlistStreamingFragment.refreshIcon.setVisibility(View.VISIBLE);
			sendQuoteRequest(portfolioCodes, categoryList, "1");
		} else if (AppSettings.refreshSetting.equals("2")) {
			startRefreshTimer();
			// startRefreshTimer must run first; it creates the timer and task scheduled here.
			refreshTimer.scheduleAtFixedRate(refreshTask, 0L, 3000);
		} else if (AppSettings.refreshSetting.equals("3")) {
			startRefreshTimer();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0L, 5000);
		}
	}

	void showDatePicker() {
		// The month is zero-based.
		new PortfolioDatePicker(MQS.mainActivity, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Any code change requests quotes for the whole list again.
	 */
	@Override
	public void onCodeChanged(String code) {
		sendQuoteRequest(portfolioCodes, categoryList, "1");
	}

	/**
	 * Handles the add, expand-all, collapse-all, edit and finish buttons; addData marks the cases
	 * whose list must be redrawn at the end.
	 */
	@Override
	public void onClick(View v) {
		boolean addData = false;
		switch (v.getId()) {
			case R.id.add_protfolio:
				if (addPopup != null) {
					if (addPopup.isShowing()) {
						dismissAddPopup();
						return;
					}
					addForm.codeField.requestFocus();
				}
				showAddPopup(NEW_POSITION);
				break;
			case R.id.open_all:
				adapter.expandAll();
				break;
			case R.id.close_all:
				adapter.clearSelections();
				break;
			// Entering edit mode expands every row, copies portfolioCodes into backupCodes and
			// clears earlier deletions, so a failed remote delete can return to this state.
			case R.id.edit_mywatch:
				adapter.expandAll();
				WatchlistStreamingFragment.setEditMode(true, true);
				dirty = false;
				backupCodes.clear();
				backupCodes.addAll(portfolioCodes);
				deletedCodes.clear();
				deletedStates.clear();
				addData = true;
				break;
			case R.id.edit_finish:
				WatchlistStreamingFragment.setEditMode(false, true);
				addData = true;
				// Order or list changes are pushed only when a drag or delete set dirty.
				if (dirty) {
					if(AppSettings.pushMode.equals("1")) {
						if (portfolioCodes.size()!= 0) {
							// The order is copied before the thread starts, so later edits do not
							// change what is sent.
							final List<String> orderCodes = new ArrayList<String>(portfolioCodes);
			                new Thread() {
			                	@Override
								public void run() {
									// Builds the codes with their new index as order number; [A,B]
									// gives "?cpcode=1,1&ccode=A,B&corderno=0,1".
									String cp = "?cpcode=";
									String ccode = "&ccode=";
									String orders = "&corderno=";
									int i = 0;
									for (i = 0; i < orderCodes.size(); i++) {
										String string = orderCodes.get(i);
										SearchItem item = selectionStates.get(string);
										if (i == orderCodes.size() - 1) {
											cp = cp + "1";
											ccode = ccode + string;
											orders = orders + i;
										} else {
											cp = cp + "1,";
											ccode = ccode + string + ",";
											orders = orders + i + ",";
										}
									}
									String addr = cp + ccode + orders;
									updateOrderRemote(addr);
				                }
			                }.start();
						} else {
		                    totalMarketValue.setText("---");
		                    totalPlPercent.setText("---(---)");
		                    totalPlPercent.setTextColor(Color.BLACK);
						}
					} else {
						// Local mode drops the deleted entries, writes the new list through
						// MQS.replaceWatchList and unsubscribes the deleted codes at once.
						Iterator<String> iter = deletedCodes.iterator();
						while(iter.hasNext()) {
							String temp = iter.next();
							stockEntries.remove(temp);
						}
						MQS.replaceWatchList(portfolioCodes, true);
						dirty = false;
						if (portfolioCodes.size() <= 0) {
							msgHandler.sendEmptyMessage(10003);
						}
						unsubscribeQuotes(deletedCodes, categoryList);
						deletedCodes.clear();
					}
				}
				if (AppSettings.pushMode.equals("1")) {
					// On success the deleted codes are unsubscribed and forgotten. On failure the
					// list is restored from backupCodes, their states from deletedStates, and
					// MSG_SAVE_FAILED is posted. Totals are recomputed either way.
					if (deletedCodes.size() > 0) {
						new Thread() {
							@Override
							public void run() {
								if (deleteStocksRemote(deletedCodes)) {
									unsubscribeQuotes(deletedCodes, categoryList);
									for (String temp : deletedCodes) {
										stockEntries.remove(temp);
									}
									deletedCodes.clear();
								} else {
									portfolioCodes.clear();
									portfolioCodes.addAll(backupCodes);
									selectionStates.putAll(deletedStates);
									deletedCodes.clear();
									msgHandler.sendEmptyMessage(MSG_SAVE_FAILED);
									msgHandler.sendEmptyMessage(1);
								}
								computeSummaryAsync(null);
							}
						}.start();
					}
					// Edited holdings go out in one batch. The arrays are filled here from
					// stockEntries, so the worker sends the values as they were at this moment; a
					// code missing from stockEntries leaves null at its index.
					if (modifiedCodes.size() > 0) {
						int size = modifiedCodes.size();
						final String[] codeArray = new String[size];
						final String[] holdingSharesArray = new String[size];
						final String[] avgpriceArray = new String[size];
						final String[] feeArray = new String[size];
						final String[] dateArray = new String[size];
						for (int i = 0; i < size; i++) {
							StockQuote localStockQuote = stockEntries.get(modifiedCodes.get(i));
							if (localStockQuote != null) {
								codeArray[i] = localStockQuote.getCode();
								holdingSharesArray[i] = localStockQuote.getShares();
								avgpriceArray[i] = localStockQuote.getAvgPrice();
								feeArray[i] = localStockQuote.getFee();
								dateArray[i] = localStockQuote.getDate();
							}
						}
						new Thread() {
							@Override
							public void run() {
								updateStocksRemote(MQS.appContext, updateUrl, authParams, codeArray, holdingSharesArray, avgpriceArray, feeArray, dateArray);
							}
						}.start();
						// Cleared straight away, before the request's result is known.
						modifiedCodes.clear();
					}
				}
				adapter.setCodes(portfolioCodes);
				break;
			default:
				break;
		}
		if(addData) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only forwards to DatePickerDialog; the chosen date reaches calendar through dateSetListener.
	 */
	class PortfolioDatePicker extends DatePickerDialog {
		public PortfolioDatePicker(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
			super(context, listener, year, month, dayOfMonth);
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
			super.onDateChanged(view, year, month, dayOfMonth);
		}
	}

	/**
	 * Child views of one row, kept in the row's tag so recycled rows skip findViewById.
	 */
	private class RowHolder {
		ImageView arrowImg;
		TransTextView avgPriceText;
		TransTextView changePerText;
		TransTextView changeText;
		TransTextView codeText;
		TransTextView costText;
		ImageView deleteIcon;
		LinearLayout detailLayout;
		ImageView dragIcon;
		ImageView flagIcon;
		TransTextView holdingSharesText;
		TransTextView marketValueText;
		TransTextView nameText;
		TransTextView nominalText;
		TransTextView plPerText;
		TransTextView plText;
		LinearLayout stockRow;
	}

	/**
	 * Click listener that remembers a list position or NEW_POSITION; SaveClickListener extends it.
	 */
	abstract class PositionClickListener implements OnClickListener {
		int position;

		public PositionClickListener(int position) {
			this.position = position;
		}
	}

	/**
	 * Views of the add and edit popup, found once in showAddPopup.
	 */
	class AddFormViews {
		EditText codeField;
		EditText feeField;
		TextView nameView;
		Button saveButton;
		EditText sharesField;
		EditText avgPriceField;
		Button closeButton;
		TextView dateView;
	}

	/**
	 * Worker for a remote add (action NEW_POSITION) or single update (action 0). On success it
	 * changes the shared lists and stockEntries from this thread and posts MSG_SAVE_DONE or
	 * MSG_UPDATE_DONE; on failure it posts MSG_SAVE_FAILED. Any other action does nothing.
	 */
	class AddOrUpdateTask extends Thread {
		String avgPrice;
		String baseUrl;
		String code;
		Context context;
		String date;
		String fee;
		int action;
		String auth;
		String shares;
		String name;

		public AddOrUpdateTask(Context context, String baseUrl, String auth, String code, String name, String shares, String avgPrice, String fee, String date, int action) {
			this.context = context;
			this.baseUrl = baseUrl;
			this.auth = auth;
			this.code = code;
			this.name = name;
			this.shares = shares;
			this.avgPrice = avgPrice;
			this.fee = fee;
			this.date = date;
			this.action = action;
		}

		@Override
		public void run() {
			super.run();
			switch (action) {
			// The new code is appended, so its SearchItem index is the last position and a later
			// sort keeps it at the end.
			case NEW_POSITION: // add
				if (addStockRemote(MQS.appContext, baseUrl, auth, code, shares, avgPrice, fee, date)) {
					portfolioCodes.add(code);
					StockQuote localStockQuote = new StockQuote();
					localStockQuote.setCode(code);
					localStockQuote.setName(name);
					localStockQuote.setShares(shares);
					localStockQuote.setAvgPrice(avgPrice);
					localStockQuote.setFee(fee);
					localStockQuote.setDate(date);
					localStockQuote.setCost(calcCost(localStockQuote.getShares(), localStockQuote.getAvgPrice()));
					stockEntries.put(code, localStockQuote);
					// addedCodes holds only this code afterwards.
					addedCodes.clear();
					addedCodes.add(code);
					SearchItem localCollapsibleItem = new SearchItem();
					localCollapsibleItem.setName(code);
					localCollapsibleItem.setSelected(false);
					localCollapsibleItem.setCode(String.valueOf(portfolioCodes.size() - 1));
					selectionStates.put(code, localCollapsibleItem);
					msgHandler.sendEmptyMessage(MSG_SAVE_DONE);
				} else {
					msgHandler.sendEmptyMessage(MSG_SAVE_FAILED);
				}
				break;
			// Local values change only while the code is still in stockEntries; otherwise it
			// returns without posting any message.
			case 0: // modify
				if (updateStockRemote(MQS.appContext, updateUrl, auth, code, shares, avgPrice, fee, date)) {
					StockQuote localStockQuote = stockEntries.get(code);
					if (localStockQuote == null) {
						return;
					}
					localStockQuote.setShares(shares);
					localStockQuote.setAvgPrice(avgPrice);
					localStockQuote.setFee(fee);
					localStockQuote.setDate(date);
					localStockQuote.setCost(calcCost(localStockQuote.getShares(), localStockQuote.getAvgPrice()));
					// P/L, its ratio and market value are recomputed from the last price because
					// the cost changed.
					localStockQuote.setPl(calcPlValue(localStockQuote.getLast(), localStockQuote.getCost(), localStockQuote.getShares(), localStockQuote.getFee()));
					localStockQuote.setPlPer(calcPlRatio(localStockQuote.getPl(), localStockQuote.getCost()));
					localStockQuote.setMarketValue(calcMarketValue(localStockQuote.getLast(), localStockQuote.getShares()));
					msgHandler.sendEmptyMessage(MSG_UPDATE_DONE);
				} else {
					msgHandler.sendEmptyMessage(MSG_SAVE_FAILED);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws one row per code from its own copy of the code list, taking values from stockEntries
	 * and the expanded state from selectionStates; the fragment refreshes it with setCodes plus
	 * notifyDataSetChanged.
	 */
	class PortfolioAdapter extends BaseAdapter {
		private List<String> codes = new ArrayList<String>();

		/**
		 * Collapses every row by clearing all flags and redrawing.
		 */
		public void clearSelections() {
			Iterator localIterator = selectionStates.keySet().iterator();
			while (localIterator.hasNext()) {
				String code = (String) localIterator.next();
				selectionStates.get(code).setSelected(false);
			}
			notifyDataSetChanged();
		}

		/**
		 * Collapses one visible row directly without a redraw; the caller keeps selectionStates in
		 * step.
		 */
		public void hideDetail(View rowView) {
			rowView.findViewById(R.id.layout4iq).setVisibility(View.GONE);
			((ImageView) rowView.findViewById(R.id.iv_flag)).setImageResource(R.drawable.sort_arrow_descend);
		}

		/**
		 * isShown is false when the panel or any ancestor is hidden or the view is detached, and
		 * any of these counts as collapsed.
		 */
		public boolean isDetailCollapsed(View rowView) {
			return !rowView.findViewById(R.id.layout4iq).isShown();
		}

		public void expandAll() {
			Iterator localIterator = selectionStates.keySet().iterator();
			while (localIterator.hasNext()) {
				String code = (String) localIterator.next();
				selectionStates.get(code).setSelected(true);
			}
			notifyDataSetChanged();
		}

		/**
		 * Expands one visible row and binds its details when the tag holds a holder, the code is
		 * in selectionStates and an entry exists.
		 */
		public void showDetail(View rowView, int position) {
			rowView.findViewById(R.id.layout4iq).setVisibility(View.VISIBLE);
			((ImageView) rowView.findViewById(R.id.iv_flag)).setImageResource(R.drawable.sort_arrow_ascend);
			RowHolder holder = (RowHolder) rowView.getTag();
			if (position >= portfolioCodes.size()) {
				return;
			}
			String code = portfolioCodes.get(position);
			StockQuote localStockQuote = null;
			if (selectionStates.containsKey(code)) {
				localStockQuote = stockEntries.get(code);
			}
			if ((holder != null) && (localStockQuote != null)) {
				bindDetail(holder, localStockQuote);
			}
		}

		public void setCodes(List<String> newCodes) {
			codes.clear();
			codes.addAll(newCodes);
		}

		@Override
		public int getCount() {
			return codes.size();
		}

		/**
		 * Returns the position itself; rows are found by code through the adapter's list.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row view and its holder, sets the arrow and detail panel from
		 * selectionStates, then fills code, name, price and change from stockEntries. A code with
		 * no entry returns after only the arrow and panel state are set.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup group) {
			if (position >= codes.size()) {
				return view;
			}
			final String code = codes.get(position);
			RowHolder rowHolder;
			if (view == null) {
				view = LayoutInflater.from(MQS.appContext).inflate(R.layout.portfolio_iqlist_item_relative, null);
				rowHolder = PortfolioFragment.this.createRowHolder(view, code);
				view.setTag(rowHolder);
			} else {
				rowHolder = (RowHolder) view.getTag();
			}
			if ((AppSettings.pushMode.equals("1")) && (WatchlistStreamingFragment.currentTabIndex == 3)) {
				rowHolder.flagIcon.setVisibility(View.VISIBLE);
				if ((selectionStates.containsKey(code)) && (selectionStates.get(code).isSelected())) {
					rowHolder.flagIcon.setImageResource(R.drawable.sort_arrow_ascend);
					rowHolder.detailLayout.setVisibility(View.VISIBLE);
				} else {
					rowHolder.flagIcon.setImageResource(R.drawable.sort_arrow_descend);
					rowHolder.detailLayout.setVisibility(View.GONE);
				}
			} else {
				rowHolder.flagIcon.setImageResource(R.drawable.sort_arrow_descend);
				rowHolder.flagIcon.setVisibility(View.GONE);
				rowHolder.detailLayout.setVisibility(View.GONE);
			}
			if (!stockEntries.containsKey(code))
				return view;
			final StockQuote localStockQuote = stockEntries.get(code);
			if (localStockQuote != null) {
				String name = "";
				if ((localStockQuote.getCode() != null) && !(localStockQuote.getCode().equals(""))) {
					// The "SH." prefix is dropped for display.
					name = localStockQuote.getCode().replace("SH.", "");
				}
				rowHolder.codeText.setText(name);
				// English puts a space between short name and name; other languages join them
				// directly.
				if (MQS.isLanguage("en")) {
					rowHolder.nameText.setText(localStockQuote.getShortName() + " " + localStockQuote.getName());
				} else {
					rowHolder.nameText.setText(localStockQuote.getShortName() + localStockQuote.getName());
				}

				if (localStockQuote.getLast().equals("")) {
					rowHolder.nominalText.setText("");
				} else {
					rowHolder.nominalText.setText(localStockQuote.getLast());
				}
				if (localStockQuote.getChange().equals("")) {
					rowHolder.changeText.setText("");
				} else {
					rowHolder.changeText.setText(localStockQuote.getChange());
				}
				if (localStockQuote.getChangePer().equals("")) {
					rowHolder.changePerText.setText("");
				} else {
					rowHolder.changePerText.setText("(" + localStockQuote.getChangePer() + ")");
				}
				// An empty change shows black with no arrow; otherwise getChangeStyleWithColor
				// gives the text color at index 0, the arrow background at 1 and its visibility at
				// 2.
				if ((localStockQuote.getChange() == null) || (localStockQuote.getChange().equals(""))) {
					rowHolder.nominalText.setTextColor(Color.BLACK);
					rowHolder.arrowImg.setVisibility(View.INVISIBLE);
				} else if ((localStockQuote.getChange() != null) && (!localStockQuote.getChange().equals(""))) {
					int[] style = PriceColorHelper.getChangeStyleWithColor(MQS.appContext, localStockQuote.getChange(), R.color.black);
					rowHolder.nominalText.setTextColor(style[0]);
					rowHolder.changeText.setTextColor(style[0]);
					rowHolder.changePerText.setTextColor(style[0]);
					rowHolder.arrowImg.setBackgroundResource(style[1]);
					rowHolder.arrowImg.setVisibility(style[2]);
				} else {
					rowHolder.nominalText.setTextColor(Color.BLACK);
				}
				QuoteHelper.setLimitArrow(localStockQuote.getLimitStatus(), rowHolder.arrowImg);
				// Edit mode on tab index 3 shows the delete and drag icons in place of the expand
				// arrow.
				if ((WatchlistStreamingFragment.editMode) && (WatchlistStreamingFragment.currentTabIndex == 3)) {
					rowHolder.deleteIcon.setVisibility(View.VISIBLE);
					rowHolder.dragIcon.setVisibility(View.VISIBLE);
					rowHolder.flagIcon.setVisibility(View.GONE);
					rowHolder.deleteIcon.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View paramView) {
							if (AppSettings.pushMode.equals("1")) {
								// position is the one bound in this getView; both lists shrink at
								// that index so they stay aligned, and the redraw rebinds every
								// row to its new position. Push mode keeps the removed SearchItem
								// in deletedStates for a failed remote delete.
								deletedStates.put(portfolioCodes.get(position), selectionStates.remove(portfolioCodes.get(position)));
								deletedCodes.add(portfolioCodes.get(position));
							} else {
								deletedCodes.add(code);
							}
							portfolioCodes.remove(position);
							codes.remove(position);
							adapter.notifyDataSetChanged();
							if (codes.size() == 0) {
								totalMarketValue.setText("---");
								totalPlPercent.setText("---(---)");
								totalPlPercent.setTextColor(Color.BLACK);
					        }
							dirty = true;
						}
					});
				} else {
					rowHolder.deleteIcon.setVisibility(View.GONE);
					rowHolder.dragIcon.setVisibility(View.GONE);
				}
				if ((AppSettings.pushMode.equals("1")) && (WatchlistStreamingFragment.currentTabIndex == 3) && (selectionStates.containsKey(code))
						&& (selectionStates.get(code).isSelected())) {
					bindDetail(rowHolder, localStockQuote);
				}
			}
			return view;
		}

		/**
		 * Fills the detail panel. P/L is rounded down to an integer, formatted by
		 * NumberParser.formatScaled, and gets "+" unless it starts with "-"; its sign also picks
		 * the color of both P/L texts. Average price shows three decimals and empty for zero; cost
		 * and market value are rounded down and scaled; shares are formatted as a long.
		 */
		void bindDetail(RowHolder holder, StockQuote quote) {
			String str = StockFormatter.roundDownToInteger(quote.getPl());
			int[] color = PriceColorHelper.getChangeStyleWithColor(MQS.appContext, str, R.color.black);
			if (!str.equals("")) {
				str = NumberParser.formatScaled(Double.valueOf(str), 3, false, 1000);
				if (!str.startsWith("-")) {
					str = "+" + str;
				}
			}
			holder.plText.setText(str);
			holder.plText.setTextColor(color[0]);
			holder.plPerText.setTextColor(color[0]);
			if (!quote.getPlRatio().equals("")) {
				// The ratio is a fraction, so it is shown times 100: 0.195 becomes 19.5 before
				// formatting with two decimals, and a positive result gets "+".
				str = StockFormatter.formatFixedDecimals(2, Double.valueOf(quote.getPlRatio()) * 100.0d);
			} else {
				str = "";
			}
			if (!str.equals("")) {
				if (Double.valueOf(str).doubleValue() > 0.0D) {
					str = "+" + str;
				}
			}
			holder.plPerText.setText(str);
			str = quote.getAvgPrice();
			if ((str.equals("")) || (Double.valueOf(str).doubleValue() == 0.0D)) {
				str = "";
			} else {
				str = StockFormatter.formatFixedDecimals(3, Double.valueOf(str).doubleValue());
			}
			holder.avgPriceText.setText(str);
			str = StockFormatter.roundDownToInteger(quote.getCost());
			if (str.equals("")) {
				str = "";
			} else {
				str = NumberParser.formatScaled(Double.valueOf( str), 3, false, 1000);
			}
			holder.costText.setText(str);
			str = quote.getShares();
			if ((str != null) && (!str.equals(""))) {
				str = NumberParser.formatLongValue(Long.valueOf(str));
			}
			holder.holdingSharesText.setText(str);
			str = StockFormatter.roundDownToInteger(quote.getMarketValue());
			if (str.equals("")) {
				str = "";
			} else {
				str = NumberParser.formatScaled(Double.valueOf(str), 3, false, 1000);
			}
			holder.marketValueText.setText(str);
		}
	}

	/**
	 * Applies a batch of streamed quotes to stockEntries off the main thread. It works on copies
	 * of the code and quote lists made at construction, so later list changes do not disturb the
	 * loop. Only QuoteGroup items count: each field whose code is in the copied list and has an
	 * entry is filled through QuoteHelper.fillQuoteFields, and message 1 is posted once per group
	 * to redraw.
	 */
	class QuoteUpdateTask implements Runnable {
		private List<String> codes;
		private List<QuoteItem> quotes;

		QuoteUpdateTask(List<String> codeList, List<QuoteItem> quoteList) {
			codes = new ArrayList(codeList);
			quotes = new ArrayList(quoteList);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void run() {
			Iterator<QuoteItem> iter = quotes.iterator();
			while (true) {
				if (!iter.hasNext()) {
					return;
				}
				QuoteItem quoteItem = iter.next();
				if (!(quoteItem instanceof QuoteGroup)) {
					continue;
				}
				QuoteGroup quoteGroup = (QuoteGroup) quoteItem;
				if (quoteGroup.getCount() > 0) {
					for (QuoteField quoteField : quoteGroup.getFields()) {
						String str = quoteField.getCode();
						Map<String,Object> localMap = quoteField.getValues();
						if ((str != null) && !"".equals(str) && codes.contains(str)) {
							StockQuote localStockQuote = stockEntries.get(str);
							if (localStockQuote != null) {
								QuoteHelper.fillQuoteFields(str, localStockQuote, localMap);
							}
						}
					}
				}
				msgHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Orders codes by the integer index stored in each SearchItem's code; if either code has no
	 * state the pair compares equal. Example: indexes 2 and 5 give −3, so the first sorts earlier.
	 */
	class SelectionComparator implements Comparator {
		SelectionComparator() {
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			String str1 = (String) obj1;
			String str2 = (String) obj2;
			if (selectionStates.containsKey(str1) && (selectionStates.containsKey(str2))) {
				int i = Integer.valueOf((selectionStates.get(str1)).getCode()).intValue();
				int j = Integer.valueOf((selectionStates.get(str2)).getCode()).intValue();
				return i - j;
			}
			return 0;
		}
	}
}
