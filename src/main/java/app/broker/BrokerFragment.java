/*
 * Shows broker trading activity in one of two modes: the brokers dealing in one stock, or the
 * stocks dealt in by one broker, each split into three tabs (turnover, net buy, net sell).
 * updateHeaders sets the column headers and calls loadData, which builds a request URL from the
 * mode, tab and session and starts two threads: one resolves the title name, the other fetches,
 * parses and sorts up to five lines and gathers names and regions. Both threads reply through
 * msgHandler to onMessage, which drops any reply whose arg1 differs from loadGeneration, so only
 * the newest load reaches the screen. BrokerAdapter draws each row with bars scaled against the
 * first row, and tapping a row flips the mode and reloads for that row's code.
 */
package app.broker;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.fragment.RefreshContentFragment;
import app.model.ResultText;
import quote.QuoteItem;
import app.ranking.QuoteHelper;
import app.server.ServerSession;
import app.quote4.NumberParser;
import app.quote4.StockFormatter;

public class BrokerFragment extends RefreshContentFragment implements View.OnClickListener {

	/**
	 * Code being loaded: a stock code when isBrokerMode is false, a broker code when it is true.
	 * It starts as the first search-history entry and is replaced by row taps and by messages 1004
	 * and 1005.
	 */
	private String stockCode;
	/**
	 * Rows of the current result, read by row taps to find the tapped code. showContent(false)
	 * empties it when a load starts, and MSG_DATA_LOADED refills it; the adapter draws from its
	 * own list.
	 */
	ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	/**
	 * False lists brokers for stockCode, true lists stocks for a broker. It picks the brokerType
	 * values, the header texts, the name source and whether the region column shows.
	 */
	private boolean isBrokerMode;
	/**
	 * Selected tab: 0 turnover, 1 net buy, 2 net sell, set only by onClick.
	 */
	private int tabIndex;
	/**
	 * Raised by each loadData and stamped into arg1 of every reply, so replies from an earlier,
	 * slower request are ignored.
	 */
	private int loadGeneration;
	private LinearLayout loadingLayout;
	private LinearLayout dataLayout, regionLayout;
	private TransTextView titleView;
	private TransTextView turnTab, buyTab, sellTab;
	private TransTextView[] tabViews;
	private TransTextView timestampView;
	private TransTextView brokerNameView, avgRateView;
	private TransTextView noDataView;
	private ListView listView;
	private BrokerAdapter adapter;
	private LayoutInflater inflater;
	private View rootView;
	private String requestUrl;
	/**
	 * Display names parallel to items by position; the adapter uses them only when the two sizes
	 * match.
	 */
	private ArrayList<String> names;
	/**
	 * Upper-case region keys parallel to items, filled only in stock mode and used to pick flag
	 * icons.
	 */
	private ArrayList<String> regions;
	private final String KEY_NAMES = "names";
	private final String KEY_REGIONS = "regions";
	private final String KEY_LIST = "list";
	/**
	 * Message codes sent by the loader threads; 1002, 1004 and 1005 in onMessage come from
	 * elsewhere.
	 */
	private final int MSG_DATA_LOADED = 1000;
	private final int MSG_TITLE_CHANGED = 1001;
	private final int MSG_BROKER_LIST_END = 1003;

	private void loadData() {
		requestUrl = MQS.appResources.getString(R.string.broker_trans) + "?code=" + stockCode;
		String sessionParam = "&uid=" + ServerSession.accountId + "&token=" + ServerSession.accessToken;
		String title = MQS.appResources.getString(R.string.broker);
		// Mode and tab together select one of six brokerType values; a tabIndex outside 0 to 2
		// adds no brokerType.
		if (isBrokerMode) {
			title = MQS.appResources.getString(R.string.broker_broker);
			if (tabIndex == 0) {
				requestUrl += "&brokerType=9";
			} else if (tabIndex == 1) {
				requestUrl += "&brokerType=6";
			} else if (tabIndex == 2) {
				requestUrl += "&brokerType=7";
			}

		} else {
			title = MQS.appResources.getString(R.string.broker_stock);
			if (tabIndex == 0) {
				requestUrl += "&brokerType=2";
			} else if (tabIndex == 1) {
				requestUrl += "&brokerType=3";
			} else if (tabIndex == 2) {
				requestUrl += "&brokerType=4";
			}

		}
		// Session fields go last, after code and brokerType.
		requestUrl += sessionParam;
		BrokerSearchFragment.titleView.setText(title);
		// Empties items and shows the loading view before the threads start, so no earlier rows
		// stay visible during the load.
		showContent(false);
		// Mode, tab and generation are copied into finals so both threads work with the state at
		// request time even if the user switches tab meanwhile.
		final int tab = tabIndex;
		final boolean brokerMode = isBrokerMode;
		final int generation = ++loadGeneration;
		new Thread() {
			@Override
			public void run() {
				String name = "";
				// In broker mode the title is the broker name picked by language, falling back to
				// the title field when that is empty; otherwise it is the five-digit code plus the
				// stock name.
				if (brokerMode) {
					ResultText resultText = MQS.getQuoteInfo(stockCode, true);
					if (resultText != null) {
						name = MQS.isLanguage("tc") ? resultText.getDate() : MQS.isLanguage("sc") ? resultText.getSummary()
								: resultText.getTitle();
						if (name == null || name.equals("")) {
							name = resultText.getTitle();
						}
					}

				} else {
					name = StockFormatter.padToFiveDigitsStr(stockCode) + " " + MQS.getStockName(stockCode);
				}
				Message msg = new Message();
				msg.what = MSG_TITLE_CHANGED;
				msg.obj = name;
				msg.arg1 = generation;
				msgHandler.sendMessage(msg);
			}
		}.start();
		new Thread() {
			@Override
			public void run() {
				List<String> lines = ServerSession.fetchList(requestUrl);
				Message msg = new Message();// 訊息物件
				msg.arg1 = generation;
				if (lines != null && lines.size() > 0) {
					ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					// Counts lines that passed the field-count checks, not rows listed, and stops
					// at five. A buy-tab line whose flow is -2 still counts but adds no row, so
					// fewer than five rows can appear.
					int i = 0;
					for (String line : lines) {
						if (i == 5) {
							break;
						}
						// A blank line ends the list even if more lines follow.
						if (line == null || line.equals("")) {
							break;
						}
						String tokens[] = null;
						// A line that cannot be split leaves tokens null and is skipped before i
						// is raised, so it does not use up one of the five places.
						try {
							tokens = NumberParser.splitFields(line);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tokens == null || tokens.length == 0) {
							continue;
						}
						HashMap<String, String> map = new HashMap<String, String>();
						switch (tab) {
						case 0: {
							if (brokerMode) {
								// Turnover lines need 12 fields ending in "STK" in broker mode, or
								// 11 in stock mode; shorter lines are skipped without counting.
								if (tokens.length < 12 || !tokens[11].equalsIgnoreCase("STK")) {
									continue;
								}
							} else {
								if (tokens.length < 11) {
									continue;
								}
							}
							map.put("code", tokens[0]);
							map.put("turnover", tokens[1]);
							map.put("trandedShares", tokens[2]);
							map.put("sellShares", tokens[3]);
							map.put("buyShares", tokens[4]);
							map.put("sellTurnover", tokens[5]);
							map.put("buyTurnover", tokens[6]);
							map.put("differTurnover", tokens[7]);
							map.put("differShare", tokens[8]);
							map.put("average", tokens[9]);
							if (isBrokerMode) {
								map.put("cdate", tokens[10]);
							} else {
								map.put("cdate", tokens[10]);
							}
							String fund = "";
							if (tokens[1] != null && !tokens[1].equals("")) {
								// Turnover text is scaled by NumberParser.formatScaled with 0
								// decimals and divisor 1000000 for the fund column.
								fund = NumberParser.formatScaled(Double.valueOf(tokens[1]), 0, false, 1000000);
							}
							// Non-empty text without an M or B suffix is cut at its '.', if any,
							// and regrouped.
							if (!fund.equals("") && fund.indexOf('M') == -1 && fund.indexOf('B') == -1) {
								if (fund.indexOf('.') != -1) {
									fund = fund.substring(0, fund.indexOf('.'));
								}
								fund = NumberParser.formatAmount(fund);
							}
							map.put("fund", fund);
						}
							break;
						case 1:
						case 2: {
							// Net buy and net sell lines share one layout of at least nine fields,
							// with flow in the second field.
							if (tokens.length < 9) {
								continue;
							}
							// a non-positive flow still counts towards the limit but is not listed
							if (Float.valueOf(tokens[1]) <= 0) {
								break;
							}
							map.put("code", tokens[0]);
							map.put("flow", tokens[1]);
							map.put("turnover", tokens[2]);
							map.put("tradedShares", tokens[3]);
							map.put("average", tokens[4]);
							map.put("shareRate", tokens[5]);
							map.put("turnRate", tokens[6]);
							map.put("cdate", tokens[7]);
							map.put("differShare", tokens[8]);
							String fund = "";
							if (tokens[1] != null && !tokens[1].equals("")) {
								// Flow is scaled with 3 decimals and divisor 1000, then, as on tab
								// 0, text without an M or B suffix is cut at '.' and regrouped.
								fund = NumberParser.formatScaled(Double.valueOf(tokens[1]), 3, false, 1000);
							}
							if (fund.indexOf('M') == -1 && fund.indexOf('B') == -1) {
								fund = fund.substring(0, fund.indexOf('.'));
								fund = NumberParser.formatAmount(fund);
							}
							map.put("fund", fund);
						}
							break;
						}
						i++;
						// An empty map comes only from a non-positive flow, which counted above
						// but is left out here.
						if (map.size() > 0) {
							list.add(map);
						}
					}
					if (list.size() > 0) {
						// Descending by turnover on tab 0, by flow on tabs 1 and 2, so row 0 holds
						// the largest value that the adapter scales bars against.
						Collections.sort(list, new BrokerComparator(tab));
						Bundle bundle = new Bundle();
						// Broker mode joins all codes, with a trailing comma, into one name
						// lookup; no regions are stored, so KEY_REGIONS reads back as null and no
						// flags are drawn.
						if (brokerMode) {
							String codes = "";
							for (HashMap<String, String> quoteMap : list) {
								codes += quoteMap.get("code") + ",";
							}
							bundle.putStringArrayList(KEY_NAMES, MQS.getPortfolioNames(codes));
						} else {
							ArrayList<String> rowNames = new ArrayList<String>();
							ArrayList<String> rowRegions = new ArrayList<String>();
							// Stock mode looks up each row on its own and prefers the title in
							// English, the summary in simplified Chinese and the date field
							// otherwise. A row with no quote info adds neither name nor region, so
							// both lists come out shorter than items and the adapter falls back to
							// padded codes without flags.
							for (HashMap<String, String> quoteMap : list) {
								String name = "";
								ResultText resultText = MQS.getQuoteInfo(quoteMap.get("code"), true);
								if (resultText != null) {
									name = MQS.isLanguage("en") ? resultText.getTitle() : MQS.isLanguage("sc") ? resultText.getSummary()
											: resultText.getDate();
									if (name == null || name.equals("")) {
										name = resultText.getTitle();
									}
									rowNames.add(name);
									rowRegions.add(resultText.getUrl().toUpperCase());
								}
							}
							bundle.putStringArrayList(KEY_NAMES, rowNames);
							bundle.putStringArrayList(KEY_REGIONS, rowRegions);
						}
						// The sorted rows travel in the Bundle and replace items only on the UI
						// thread in onMessage.
						bundle.putSerializable(KEY_LIST, list);
						msg.setData(bundle);
						msg.what = MSG_DATA_LOADED;
						msgHandler.sendMessage(msg);
					} else {
						msg.what = MSG_BROKER_LIST_END;
						msgHandler.sendMessage(msg);
					}
				} else {
					msg.what = MSG_BROKER_LIST_END;
					msgHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void initViews() {
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
		dataLayout = (LinearLayout) rootView.findViewById(R.id.data_ll);
		regionLayout = (LinearLayout) rootView.findViewById(R.id.lv_region);
		titleView = (TransTextView) rootView.findViewById(R.id.title_name);
		turnTab = (TransTextView) rootView.findViewById(R.id.broker_5turn);
		buyTab = (TransTextView) rootView.findViewById(R.id.broker_5buy);
		sellTab = (TransTextView) rootView.findViewById(R.id.broker_5sell);
		// Order matches tabIndex values 0, 1 and 2, as QuoteHelper.setTabSelected takes an index
		// into this array.
		tabViews = new TransTextView[] { turnTab, buyTab, sellTab };
		timestampView = (TransTextView) rootView.findViewById(R.id.broker_timestamp);
		brokerNameView = (TransTextView) rootView.findViewById(R.id.broker_name);
		avgRateView = (TransTextView) rootView.findViewById(R.id.broker_avg_rate);
		noDataView = (TransTextView) rootView.findViewById(R.id.nodata);
		listView = (ListView) rootView.findViewById(R.id.broker_list);
		adapter = new BrokerAdapter(inflater);
		listView.setAdapter(adapter);
		turnTab.setOnClickListener(this);
		buyTab.setOnClickListener(this);
		sellTab.setOnClickListener(this);
		// If the history read throws, stockCode keeps its earlier value.
		try {
			stockCode = MQS.searchHistory.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A new view always starts in stock mode on the turnover tab.
		isBrokerMode = false;
		tabIndex = 0;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match because the adapter was given the same rows from items in the
				// same order.
				HashMap<String, String> quoteItem = items.get(position);
				if (quoteItem != null && quoteItem.containsKey("code")) {
					// The tapped code becomes the subject and the mode flips, so a broker row
					// opens that broker's stocks and a stock row opens that stock's brokers; the
					// tab stays and updateHeaders reloads.
					stockCode = quoteItem.get("code");
					isBrokerMode = !isBrokerMode;
					updateHeaders(tabIndex);
				}
			}
		});
		QuoteHelper.setTabSelected(tabViews, 0);
	}

	/**
	 * Header texts depend on both mode and tab; a tab outside 0 to 2 leaves both headers empty.
	 * Every call ends in loadData, so any header change also reloads.
	 */
	private void updateHeaders(int tabIndex) {
		String name = "";
		String avgBuyRate = "";
		Resources resources = MQS.appResources;
		if (isBrokerMode) {
			switch (tabIndex) {
			case 0:
				name = resources.getString(R.string.broker_stkname) + resources.getString(R.string.broker_turnover);
				avgBuyRate = resources.getString(R.string.broker_avgprice) + "/" + resources.getString(R.string.broker_buysellratio);
				break;
			case 1:
				name = resources.getString(R.string.broker_buystock) + resources.getString(R.string.broker_netbuy);
				avgBuyRate = resources.getString(R.string.broker_avgprice);
				break;
			case 2:
				name = resources.getString(R.string.broker_sellstock) + resources.getString(R.string.broker_netsell);
				avgBuyRate = resources.getString(R.string.broker_avgprice);
				break;
			}
		} else {
			switch (tabIndex) {
			case 0:
				name = resources.getString(R.string.broker_name) + resources.getString(R.string.broker_turnover);
				avgBuyRate = resources.getString(R.string.broker_avgprice) + "/" + resources.getString(R.string.broker_buysellratio);
				break;
			case 1:
				name = resources.getString(R.string.broker_buybroker) + resources.getString(R.string.broker_netbuy);
				avgBuyRate = resources.getString(R.string.broker_avgprice);
				break;
			case 2:
				name = resources.getString(R.string.broker_sellbroker) + resources.getString(R.string.broker_netsell);
				avgBuyRate = resources.getString(R.string.broker_avgprice);
				break;
			}
		}
		brokerNameView.setText(name);
		avgRateView.setText(avgBuyRate);
		loadData();
	}

	@Override
	public void onDataReceived(List<QuoteItem> items) {
	}

	@SuppressLint("SimpleDateFormat")
	private void showContent(boolean isShow) {
		// True shows the result, false shows the loading view; both branches then set the shared
		// title in BrokerSearchFragment from the mode.
		if (isShow) {
			loadingLayout.setVisibility(View.GONE);
			dataLayout.setVisibility(View.VISIBLE);

			// Decided from items, so onMessage must fill items before calling this.
			if (items.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
			}
			regionLayout.setVisibility(isBrokerMode ? View.GONE : View.VISIBLE);

			// The timestamp is the time of display, not of the data, written after the disclaimer
			// text in the form year-month-day, hours:minutes.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
			String date = sdf.format(new Date());
			String preDate = MQS.appResources.getString(R.string.broker_disclaimer);
			timestampView.setText(preDate + date);
		} else {
			// Clears only the fragment's list; the adapter keeps its rows until the next setItems,
			// hidden while dataLayout is gone.
			items.clear();
			loadingLayout.setVisibility(View.VISIBLE);
			dataLayout.setVisibility(View.GONE);
		}
		String title = MQS.appResources.getString(isBrokerMode ? R.string.broker_broker : R.string.broker_stock);
		BrokerSearchFragment.titleView.setText(title);
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case MSG_DATA_LOADED:
			// A reply from an older load is dropped, so switching tabs quickly never shows the
			// wrong tab's rows.
			if (msg.arg1 != loadGeneration) {
				break;
			}
			names = msg.getData().getStringArrayList(KEY_NAMES);
			regions = msg.getData().getStringArrayList(KEY_REGIONS);
			items.clear();
			// The Serializable comes back as the list built by the loader thread.
			items.addAll((ArrayList<HashMap<String, String>>) msg.getData().getSerializable(KEY_LIST));
			showContent(true);
			adapter.setItems(items);
			break;
		case MSG_BROKER_LIST_END:
			if (msg.arg1 != loadGeneration) {
				break;
			}
			showContent(true);
			break;
		case MSG_TITLE_CHANGED:
			if (msg.arg1 != loadGeneration) {
				break;
			}
			// Sets this fragment's header to the name resolved in the title thread.
			titleView.setText(msg.obj.toString());
			break;
		case 1004:
			// a stock was chosen: list its brokers
			isBrokerMode = false;
			// No break: control falls into case 1002, which reloads.
			stockCode = msg.getData().getString("code");
		case 1002:
			// reload with the current selection
			updateHeaders(tabIndex);
			break;
		case 1005:
			// a broker was chosen: list its stocks
			isBrokerMode = true;
			stockCode = msg.getData().getString("code");
			updateHeaders(tabIndex);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// Each tab click sets tabIndex and highlights it; any other view returns without
		// reloading.
		switch (view.getId()) {
		case R.id.broker_5turn:
			tabIndex = 0;
			QuoteHelper.setTabSelected(tabViews, tabIndex);
			break;
		case R.id.broker_5buy:
			tabIndex = 1;
			QuoteHelper.setTabSelected(tabViews, tabIndex);
			break;
		case R.id.broker_5sell:
			tabIndex = 2;
			QuoteHelper.setTabSelected(tabViews, tabIndex);
			break;
		default:
			return;
		}
		updateHeaders(tabIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// rootView must exist before initViews, which looks up every view from it.
		rootView = inflater.inflate(R.layout.broker_content, null, false);
		initViews();
		return rootView;
	}

	@Override
	public void onResume() {
		// Every resume reloads with the current mode, tab and code.
		super.onResume();
		updateHeaders(tabIndex);
	}

	public class BrokerAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * The adapter's own copy of the rows, replaced only through setItems.
		 */
		private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		/**
		 * Value of row 0 taken as the full bar width; stored when row 0 is bound and used for
		 * every later row.
		 */
		private float maxFlow;
		/**
		 * Keys match the upper-cased region strings from the loader; a region with no key gives a
		 * null drawable.
		 */
		private HashMap<String, Drawable> flagDrawables;

		public BrokerAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
			flagDrawables = new HashMap<String, Drawable>();
			flagDrawables.put("CN", MQS.appResources.getDrawable(R.drawable.broker_cn));
			flagDrawables.put("HK", MQS.appResources.getDrawable(R.drawable.broker_hk));
			flagDrawables.put("TW", MQS.appResources.getDrawable(R.drawable.broker_tw));
			flagDrawables.put("US", MQS.appResources.getDrawable(R.drawable.broker_us));
			flagDrawables.put("EU", MQS.appResources.getDrawable(R.drawable.broker_eu));
			flagDrawables.put("OTHERS", MQS.appResources.getDrawable(R.drawable.broker_others));
		}

		/**
		 * Copies the references so clearing the fragment's items does not empty the list on
		 * screen.
		 */
		private void setItems(ArrayList<HashMap<String, String>> items) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.broker_listitem, null);
				viewHolder = new ViewHolder();
				viewHolder.regionIcon = (ImageView) convertView.findViewById(R.id.from);
				viewHolder.nameView = (TransTextView) convertView.findViewById(R.id.name);
				viewHolder.avgPriceView = (TransTextView) convertView.findViewById(R.id.avgprice);
				viewHolder.fundFlowView = (TransTextView) convertView.findViewById(R.id.fundflow);
				viewHolder.buyRateText = (TextView) convertView.findViewById(R.id.rate_buy_value);
				viewHolder.sellRateText = (TextView) convertView.findViewById(R.id.rate_sell_value);
				viewHolder.rateBar = (LinearLayout) convertView.findViewById(R.id.rate_bar);
				viewHolder.rateBarRest = (LinearLayout) convertView.findViewById(R.id.rate_bar2);
				viewHolder.buyBar = convertView.findViewById(R.id.rate_buy);
				viewHolder.sellBar = convertView.findViewById(R.id.rate_sell);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> quoteItem = items.get(position);
			String code = quoteItem.get("code");
			// A row with no code keeps whatever its recycled view last showed.
			if (code != null && !code.equals("")) {
				String turnover = quoteItem.get("turnover");
				String flow = quoteItem.get("flow");
				viewHolder.regionIcon.setVisibility(isBrokerMode ? View.GONE : View.VISIBLE);
				LinearLayout.LayoutParams rateParams = (LinearLayout.LayoutParams) viewHolder.rateBar.getLayoutParams();
				LinearLayout.LayoutParams restParams = (LinearLayout.LayoutParams) viewHolder.rateBarRest.getLayoutParams();
				float rowValue = 0;
				try {
					// Flow on tabs 1 and 2, turnover on tab 0; unparsable text leaves 0 and so a
					// zero-width bar.
					rowValue = Float.valueOf(tabIndex != 0 ? flow : turnover);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Row 0 fills the bar; later rows get rowValue / maxFlow of it. With maxFlow 200
				// and a row of 50, the bar weight is 0.25 and the rest 0.75. When maxFlow is 0 the
				// bar weight kept on the recycled view is used.
				if (position == 0) {
					maxFlow = rowValue;
					rateParams.weight = 1.0f;
					restParams.weight = 0;
				} else {
					if (maxFlow != 0) {
						rateParams.weight = rowValue / maxFlow;
					}
					restParams.weight = 1 - rateParams.weight;
				}
				viewHolder.rateBar.setLayoutParams(rateParams);
				viewHolder.rateBarRest.setLayoutParams(restParams);
				if (isBrokerMode) {
					// Names are trusted only when they line up one-to-one with the rows; otherwise
					// only the padded code is shown.
					if (names != null && names.size() == items.size()) {
						viewHolder.nameView.setText(StockFormatter.padToFiveDigitsStr(code) + " " + names.get(position));
					} else {
						viewHolder.nameView.setText(StockFormatter.padToFiveDigitsStr(code));
					}
				} else {
					if (names != null && names.size() == items.size()) {
						viewHolder.nameView.setText(names.get(position));
					} else {
						viewHolder.nameView.setText(StockFormatter.padToFiveDigitsStr(code));
					}

					if (regions != null && regions.size() == items.size()) {
						viewHolder.regionIcon.setImageDrawable(flagDrawables.get(regions.get(position)));
					} else {
						viewHolder.regionIcon.setVisibility(View.GONE);
					}
				}

				String buyShares = quoteItem.get("buyShares");
				String sellShares = quoteItem.get("sellShares");
				LinearLayout.LayoutParams buyParams = (LinearLayout.LayoutParams) viewHolder.buyBar.getLayoutParams();
				LinearLayout.LayoutParams sellParams = (LinearLayout.LayoutParams) viewHolder.sellBar.getLayoutParams();
				// Tab 0 splits the bar by buy share: 300 bought and 100 sold give 75.0, rounded to
				// 75% buy and 25% sell. Zero on both sides gives 0% buy and 100% sell. Tabs 1 and
				// 2 draw one full bar and hide the percentages.
				switch (tabIndex) {
				case 0:
					if (buyShares != null && !buyShares.equals("")) {
						double bs = Double.valueOf(buyShares);
						double ss = Double.valueOf(sellShares);
						double rateBuy = 0;
						if (bs != 0 || ss != 0) {
							rateBuy = 100 * bs / (bs + ss);
						}
						int rate = (int) (rateBuy + 0.5);
						buyParams.weight = rate;
						viewHolder.buyBar.setLayoutParams(buyParams);
						viewHolder.buyBar.setVisibility(View.VISIBLE);
						viewHolder.buyRateText.setText(rate + "%");
						viewHolder.buyRateText.setVisibility(View.VISIBLE);
						rate = 100 - rate;
						sellParams.weight = rate;
						viewHolder.sellBar.setLayoutParams(sellParams);
						viewHolder.sellBar.setVisibility(View.VISIBLE);
						viewHolder.sellRateText.setText(rate + "%");
						viewHolder.sellRateText.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					buyParams.weight = 1.0f;
					viewHolder.buyBar.setLayoutParams(buyParams);
					viewHolder.buyBar.setVisibility(View.VISIBLE);
					viewHolder.sellBar.setVisibility(View.GONE);
					viewHolder.buyRateText.setVisibility(View.GONE);
					viewHolder.sellRateText.setVisibility(View.GONE);
					break;
				case 2:
					sellParams.weight = 1.0f;
					viewHolder.sellBar.setLayoutParams(sellParams);
					viewHolder.sellBar.setVisibility(View.VISIBLE);
					viewHolder.buyBar.setVisibility(View.GONE);
					viewHolder.buyRateText.setVisibility(View.GONE);
					viewHolder.sellRateText.setVisibility(View.GONE);
					break;
				}
				viewHolder.fundFlowView.setText("$" + quoteItem.get("fund"));
				viewHolder.avgPriceView.setText("$" + quoteItem.get("average"));
			}
			return convertView;
		}

		class ViewHolder {
			private ImageView regionIcon;
			private TransTextView nameView, avgPriceView, fundFlowView;
			private TextView buyRateText, sellRateText;
			private LinearLayout rateBar, rateBarRest;
			private View buyBar, sellBar;
		}
	}

	private class BrokerComparator implements Comparator<HashMap<String, String>> {

		/**
		 * Tab the rows were parsed for, which decides the sort key.
		 */
		private final int sortTab;

		private BrokerComparator(int sortTab) {
			this.sortTab = sortTab;
		}

		@Override
		public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
			int result = 0;
			String key = "flow";
			if (sortTab == 0) {
				key = "turnover";
			}
			String i1 = o1.get(key);
			String i2 = o2.get(key);
			// A missing or empty value on either side counts as equal, leaving such pairs in no
			// set order.
			if (i1 == null || i1.equals("") || i2 == null || i2.equals("")) {
				return 0;
			}
			double k1 = Double.valueOf(i1);
			double k2 = Double.valueOf(i2);
			// Larger values sort first: k1 = 3 and k2 = 10 give a positive result, so o2 comes
			// before o1. The key is "turnover" on tab 0 and "flow" on the other tabs.
			result = Double.compare(k2, k1);
			return result;
		}
	}
}
