/*
 * Lists the codes in the search history with quotes from the streaming quote service, refreshed in
 * a way chosen by AppSettings.refreshMode. onCreateView loads codes from MQS.searchHistory and
 * seeds quotes. onResume either requests quotes once or starts a timer whose ticks post
 * PRIVATE_MESSAGE_CODE, and each such message sends another request. Items that arrive in
 * onDataReceived are copied into a QuoteUpdateTask that runs on MQS.threadPool1, writes names,
 * prices and changes into the shared StockQuote objects and posts UPDATE_TOP so the adapter
 * redraws. The timer is cancelled in onPause and the subscription is dropped in onDestroyView.
 */
package app.watchlist;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.TouchInterceptor;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.fragment.RefreshContentFragment;
import app.model.StockQuote;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.server.AppSettings;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

public class WatchListFragment3 extends RefreshContentFragment implements View.OnClickListener{

	private View rootView;
	private TouchInterceptor listView;
	private WatchListAdapter adapter;
	List<String> codes = new ArrayList<String>();
	Map<String,StockQuote> quotes = new HashMap<String,StockQuote>();
	String updateTime = "--";
	private LinearLayout loadingView;
	List<String> extraCodes = new ArrayList<String>();
	private Timer refreshTimer;
	private TimerTask refreshTask;
	/**
	 * Field ids requested for every code; QuoteUpdateTask reads "2", "3" and "4" as names, "34" as
	 * nominal, "36" as change percent and "40" as change.
	 */
	private String[] defaultTypes = new String[]{"2","3","4","34","40","36"};

	private List<String> typeList = new ArrayList<String>();
	private final int defaultMode = 1;

	/**
	 * Example: quantity "100" and price "2.5" give "250.0"; an empty input gives "", and a
	 * non-numeric one throws NumberFormatException.
	 */
	private String quantityTimesPrice(String quantity, String price) {
		if (quantity.equals("") || price.equals("")) {
			return "";
		} else {
			return String.valueOf((Long.valueOf(quantity).longValue() * Double
					.valueOf(price)));
		}
	}
	/**
	 * A zero quantity also gives "", unlike quantityTimesPrice.
	 */
	private String priceTimesQuantity(String price, String quantity) {
		if (price.equals("") || quantity.equals("")
				|| Long.valueOf(quantity).longValue() == 0) {
			return "";
		} else {
			return String.valueOf((Double.valueOf(price) * Long
					.valueOf(quantity).longValue()));
		}
	}

	/**
	 * Market value minus cost minus fees, with an empty cost or fees counted as 0. Example: price
	 * 3, quantity 100, cost 250, fees 5 give 300 - 250 - 5 = "45.0".
	 */
	private String calcNetProfit(String price, String costAmount,
			String quantity, String fees) {
		if (price.equals("") || quantity.equals("")
				|| Long.valueOf(quantity).longValue() == 0) {
			return "";
		} else {
			return String.valueOf((Double.valueOf(price) * Long
					.valueOf(quantity).longValue())
					- ((costAmount.equals("")) ? 0 : Double.valueOf(costAmount))
					- (fees.equals("") ? 0 : Double.valueOf(fees)));
		}
	}

	/**
	 * Net profit divided by cost, returned as a fraction and not a percent: "45.0" over "250"
	 * gives "0.18"; a zero or empty cost gives "".
	 */
	private String calcRatio(String netProfit, String costAmount) {
		if (netProfit.equals("") || costAmount.equals("")
				|| Double.valueOf(costAmount).doubleValue() == 0) {
			return "";
		} else {
			return String.valueOf((Double.valueOf(netProfit) / Double
					.valueOf(costAmount)));
		}
	}

	private void initTypeList(){
		typeList.clear();
		for(String type:defaultTypes){
			typeList.add(type);
		}
	}

	/**
	 * Exceptions are only printed; rebuildQuotes replaces the blank entries added in this loop.
	 */
	private void reloadCodes() {
		try {
			codes.clear();
			quotes.clear();
			codes.addAll(MQS.searchHistory);
			if (codes.size() > 0) {
				for (String code : codes) {
					quotes.put(code, new StockQuote());
				}
			}
			rebuildQuotes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a fresh StockQuote for each code with its code already set, so the adapter can show
	 * the code before any data arrives.
	 */
	private void rebuildQuotes() {
		quotes.clear();
		StockQuote quote = null;
		String code = null;
		for (int index = 0; index < codes.size(); index++) {
			code = codes.get(index);
			quote = new StockQuote();
			quote.setCode(code);
			quotes.put(code, quote);
		}
	}

	class WatchListAdapter extends BaseAdapter {

		ArrayList<WatchListHolder> holders;

		List<String> codes = new ArrayList<String>();

		public void setCodes(List<String> codes) {
			this.codes.clear();
			this.codes.addAll(codes);
		}

		@Override
		public int getCount() {
			return codes.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WatchListHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(MQS.appContext).inflate(R.layout.watch_list_adapter_layout,
								null);
				holder = new WatchListHolder();
				holder.stockLayout = (LinearLayout) convertView.findViewById(R.id.stock);
				holder.codeView = (TransTextView) convertView.findViewById(R.id.code);
				holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow_img);
				holder.nominalView = (TransTextView) convertView.findViewById(R.id.nominal);
				holder.nameView = (TransTextView) convertView.findViewById(R.id.name);
				holder.changeView = (TransTextView) convertView.findViewById(R.id.change);
				holder.changePercentView = (TransTextView) convertView.findViewById(R.id.change_per);
				convertView.setTag(holder);
				// Keeps at most getCount holders, in the order their rows were first created.
				if (null == holders)
					holders = new ArrayList<WatchListFragment3.WatchListHolder>();
				if (holders.size() < getCount())
					holders.add(holder);
			} else {
				holder = (WatchListHolder) convertView.getTag();
			}
			final String code = codes.get(position);
			holder.stockLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MQS.currentStockCode = code;
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);
				}
			});
			StockQuote quote = quotes.get(code);
			holder.codeView.setText(StockFormatter.padToFiveDigitsStr(quote.getCode()));

			holder.nameView.setText(quote.getName());
			holder.nominalView.setText(quote.getNominal());
			holder.changeView.setText(quote.getChange());
			holder.changePercentView.setText(quote.getChangePercent().equals("")?"":"("
						+ quote.getChangePercent() + ")");

			// The colour and arrow are worked out from the change even when it is still empty.
			int[] changeStyle = PriceColorHelper.getChangeStyleWithColor(
					MQS.appContext, quote.getChange(), R.color.black);
			holder.nominalView.setTextColor(changeStyle[0]);
			holder.changeView.setTextColor(changeStyle[0]);
			holder.changePercentView.setTextColor(changeStyle[0]);
			holder.arrowIcon.setBackgroundResource(changeStyle[1]);
			holder.arrowIcon.setVisibility(changeStyle[2]);
			return convertView;
		}

	}

	private class WatchListHolder {
		LinearLayout stockLayout;
		TransTextView codeView;
		ImageView arrowIcon;
		TransTextView nominalView;
		TransTextView nameView;
		TransTextView changeView;
		TransTextView changePercentView;
	}

	class QuoteUpdateTask implements Runnable {

		private List<QuoteItem> items;

		private List<String> codes;

		/**
		 * Both lists are copied, so later changes to the caller's lists do not affect a task
		 * already queued.
		 */
		QuoteUpdateTask(List<String> codes, List<QuoteItem> items) {
			this.codes = new ArrayList<String>(codes);
			this.items = new ArrayList<QuoteItem>(items);
		}

		@Override
		public void run() {

			for (QuoteItem item : items) {
				if (item instanceof QuoteGroup) {
					QuoteGroup group = (QuoteGroup) item;
					if (group.getCount() > 0) {
						for (QuoteField field : group.getFields()) {
							String code = field.getCode();
							StockQuote info = quotes.get(code);
							// Fields for codes not seeded in quotes are skipped.
							if (null != info) {
								info.setCode(code);
								Map<String, Object> map = field.getValues();
								// A name is written only for the current language: key "2" for
								// "tc" and "3" for "sc", each falling back to "4" when its value
								// is null; "4" is used for "en".
								if (map.containsKey("2") && MQS.isLanguage("tc")) {
									String name = "";
									if (null == map.get("2")) {
										if (null != map.get("4")) {
											name = (String) map.get("4");
										}
									} else {
										name = (String) map.get("2");
									}
									info.setName(name);
								}

								if (map.containsKey("3") && MQS.isLanguage("sc")) {
									String name = "";
									if (null == map.get("3")) {
										if (null != map.get("4")) {
											name = (String) map.get("4");
										}
									} else {
										name = (String) map.get("3");
									}
									info.setName(name);
								}

								if (map.containsKey("4") && MQS.isLanguage("en")) {
									String name = "";
									if (null == map.get("4")) {
										if (null != map.get("4")) {
											name = (String) map.get("4");
										}
									} else {
										name = (String) map.get("4");
									}
									info.setName(name);
								}

								if (map.containsKey("34")) {
									info.setNominal(null == map.get("34") ? "": StockFormatter
											.padToThreeDecimals(String.valueOf(map.get("34"))));
									// Profit fields need a cost price and a non-zero quantity;
									// otherwise they are cleared, while the new nominal is kept.
									if (info.costPrice.equals("")
											|| info.quantity.equals("")
											|| info.quantity.equals("0")) {
										info.setNetProfit("");
										info.setProfitRatio("");
										info.setMarketValue("");
									} else {
										// The order matters: nominal is set first, and the ratio
										// reads the net profit set just before it.
										info.setCostValue(quantityTimesPrice(
												info.getQuantity(),
												info.getCostPrice()));
										info.setNetProfit(calcNetProfit(
												info.getNominal(),
												info.getCostAmount(),
												info.getQuantity(),
												info.getFees()));
										info.setProfitRatio(calcRatio(
												info.getNetProfit(),
												info.getCostAmount()));
										info.setMarketValue(priceTimesQuantity(
												info.getNominal(),
												info.getQuantity()));
									}
								}
								if (map.containsKey("36")) {
									// Positive values get a "+" sign; zero or negative do not.
									// Example: 1.5 gives "+" then formatFixedDecimals(3, 1.5) then
									// "%". The value must be a Double or the cast throws.
									info.setChangePercent(null == map.get("36") ? ""
											: ((Double) map.get("36")) > 0 ? "+"
													+ StockFormatter
															.formatFixedDecimals(3,
																	((Double) map
																			.get("36")))
													+ "%":
												StockFormatter
												.formatFixedDecimals(3,
														((Double) map
																.get("36")))
												+"%");
								}
								if (map.containsKey("40")) {
									info.setChange(null == map.get("40") ? ""
											: ((Double) map.get("40")) > 0 ? "+"
													+ StockFormatter
															.formatFixedDecimals(3,
																	((Double) map
																			.get("40")))
													: StockFormatter
															.formatFixedDecimals(3,
																	((Double) map
																			.get("40"))));
								}
							}
						}
					}
					// UPDATE_TOP is posted once for each QuoteGroup item, even one with no fields.
					msgHandler.sendEmptyMessage(UPDATE_TOP);
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.recent_search_layout, null);
		initTypeList();
		initViews();
		return rootView;
	}

	/**
	 * Makes a daemon Timer and a task but does not schedule them, so callers must call
	 * scheduleAtFixedRate afterwards; cancelTimer runs first so only one timer is ever live.
	 */
	private void startTimer() {
		cancelTimer();
		refreshTimer = new Timer(true);
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				msgHandler.sendEmptyMessage(PRIVATE_MESSAGE_CODE);
			}
		};
	}

	private void initViews() {
		if (null != rootView) {
			reloadCodes();
			loadingView = (LinearLayout) rootView
					.findViewById(R.id.fullscreen_loading_style);
			listView = (TouchInterceptor) rootView.findViewById(R.id.listView);
			// The refresh icon is a static view owned by WatchlistStreamingFragment; this fragment
			// becomes its click listener.
			WatchlistStreamingFragment.refreshIcon.setOnClickListener(this);
			
			adapter = new WatchListAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The row position is looked up in the fragment's codes list, not the
					// adapter's copy.
					MQS.currentStockCode = codes.get(position);
					MQS.isShMarket = false;
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);
				}
			});
		}
	}
	
	private void cancelTimer() {
		// Both fields are nulled, so cancelTimer and startTimer can be called again and again.
		if (null != refreshTask) {
			refreshTask.cancel();
			refreshTask = null;
		}
		if (null != refreshTimer) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	@Override
	public void onDataReceived(List<QuoteItem> items) {
		QuoteUpdateTask task = new QuoteUpdateTask(codes, items);
		// Parsing runs off the handler thread; results reach the list only through the UPDATE_TOP
		// message.
		MQS.threadPool1.execute(task);
	}

	private final int UPDATE_TOP = 1;
	private static final int PRIVATE_MESSAGE_CODE = 201;

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case UPDATE_TOP:
			// The adapter gets a fresh copy of codes before it redraws, so getCount matches the
			// current list.
			adapter.setCodes(codes);
			adapter.notifyDataSetChanged();
			break;
		case PRIVATE_MESSAGE_CODE:
			// Each timer tick requests quotes again for every code and type.
			sendQuoteRequest(codes, typeList, "1");
			break;
		}
	}

	@Override
	public void onCodeChanged(String code) {
		super.onCodeChanged(code);
		sendQuoteRequest(codes,typeList,"1");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The refresh button is hidden first, so only AppSettings.refreshMode "0" ends up showing it.
		WatchlistStreamingFragment.refreshIcon.setVisibility(View.GONE);
		if(AppSettings.refreshMode.equals("1")){
			sendQuoteRequest(codes, typeList, "2");
		}else if(AppSettings.refreshMode.equals("0")){
			WatchlistStreamingFragment.refreshIcon.setVisibility(View.VISIBLE);
			sendQuoteRequest(codes, typeList, "1");
		}else if(AppSettings.refreshMode.equals("2")){
			// Mode "2" ticks every 3000 ms and mode "3" every 5000 ms, each starting at once.
			startTimer();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
		}else if(AppSettings.refreshMode.equals("3")){
			startTimer();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops timer ticks while paused; onResume starts a new timer if the mode still needs one.
		cancelTimer();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the quote subscription for the same codes and types that were requested.
		unsubscribeQuotes(codes, typeList);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

}
