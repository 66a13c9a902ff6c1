/*
 * Shows a stock's nominal price, change, bid and ask prices and its bid and ask broker queues as
 * two lists. A pooled task keeps only fields of the current code, formats them into a map and
 * rebuilds the row lists under the fragment's lock before updateViews applies that map. Order
 * responses take a separate path: onQuoteEvent queues them in the static responseQueue, and
 * messageHandler passes them to the shared ticket fragment. Tapping the bid or ask image opens
 * that ticket at the shown price. Becoming visible subscribes, and becoming hidden unsubscribes
 * and dismisses the ticket.
 */
package app.quote2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.model.BrokerQueue;
import app.fragment.RefreshContentFragment;
import app.model.ResultText;
import app.quote.MarketCodes;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.server.AppSettings;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the bid and ask broker queues for MQS.currentStockCode. Quote fields are parsed on
 * MQS.threadPool1 and applied on msgHandler through onMessage.
 */
public class QuoteBrokerFragment extends RefreshContentFragment implements View.OnClickListener, QuoteListener {
	/**
	 * Static, so every instance shares it; onQuoteEvent pushes responses and messageHandler drains
	 * them.
	 */
	public static TaskQueue responseQueue = new TaskQueue();

	private String market;
	private View rootView;
	private LayoutInflater inflater;

	/**
	 * Set on the worker thread in copyQuoteFields and read both by updateViews and as the
	 * reference price in buildBrokerRows.
	 */
	private String bidPriceText;
	private String askPriceText;

	private TransTextView askPriceView;
	private TransTextView bidPriceView;
	private TransTextView nominalView;
	private TransTextView changePctView;
	private TransTextView changeView;
	private ImageView arrowImage;
	private ImageView askImage;
	private ImageView bidImage;

	private ListView askBrokerList;
	private ListView bidBrokerList;
	private QueueAdapter bidAdapter;
	private QueueAdapter askAdapter;

	/**
	 * Keyed by price level. These maps are not cleared between updates, so a level keeps its last
	 * broker names until a later queue supplies that level again.
	 */
	private Map<Integer, String[]> bidBrokerMap;
	private Map<Integer, String[]> askBrokerMap;

	private List<String> bidRows;
	private List<String> askRows;

	BidAskTicketForQuoteFM ticketFragment;

	/**
	 * Field codes sent with each subscription; copyQuoteFields handles each: "34" nominal, "36"
	 * percent change, "40" change, "53" bid, "52" ask, "83" broker queue, "201" market.
	 */
	private String[] quoteFieldCodes = new String[] {"53", "52", "34", "36", "40", "83", "201"};

	private final int MSG_QUOTE_UPDATE = 1000;
	private final int MSG_REFRESH = 1001;
	/**
	 * Caps what each adapter displays and stops appendBrokerRows from starting a new level once a
	 * list holds more rows than this.
	 */
	private final int MAX_ROWS = 40;
	private int pendingRequest = -1;

	public QuoteBrokerFragment() {
		super();
	}

	public class QueueAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<String> items;
		int backgroundColor;
		int textColor;

		public QueueAdapter(LayoutInflater inflater, List<String> items, int backgroundColor, int textColor) {
			super();
			this.inflater = inflater;
			// Copies the list, so the adapter owns its rows and only setItems changes what it
			// shows.
			this.items = new ArrayList<String>(items);
			this.backgroundColor = backgroundColor;
			this.textColor = textColor;
		}

		public void setItems(List<String> items) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// With 55 rows, 40 are shown.
			return items.size() <= MAX_ROWS ? items.size() : MAX_ROWS;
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
			TransTextView textView;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.quote_broker_text, parent, false);
				ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
				// The base height of 20 is scaled by both the text scale and the default scale.
				layoutParams.height = (int) (20 * MQS.textScale * MQS.defaultScale);
				convertView.setLayoutParams(layoutParams);
				convertView.requestLayout();
				textView = (TransTextView) convertView.findViewById(R.id.text1);
				// The text view is cached in the tag so recycled rows skip findViewById.
				convertView.setTag(textView);
			} else {
				textView = (TransTextView) convertView.getTag();
			}
			String textStr = items.get(position) != null ? items.get(position) : "";
			int textColor;
			// rows ending in "|titleTag" are price-level headers
			if (textStr.lastIndexOf("|") >= 0
					&& textStr.substring(textStr.lastIndexOf("|") + 1).equals("titleTag")) {
				// For example "-2s  10.500|titleTag" is shown as "-2s  10.500" on the side's
				// background colour in black text.
				textStr = textStr.substring(0, textStr.lastIndexOf("|"));
				convertView.setBackgroundColor(backgroundColor);
				textColor = Color.BLACK;
			} else {
				convertView.setBackgroundColor(MQS.appResources.getColor(R.color.transparent));
				textColor = this.textColor;
			}
			textView.setTextColor(textColor);
			textView.setText(textStr);
			return convertView;
		}
	}

	/**
	 * Runs on the worker thread and writes only keys present in newquote, turning a null value
	 * into an empty string. Values under "36" and "40" are cast to Double, and a positive value
	 * gets a leading "+", so 1.5 under "36" becomes "(+" plus roundToThreeDecimals' text plus
	 * "%)".
	 */
	private void copyQuoteFields(String code, HashMap<String, Object> data, Map<String, Object> newquote) {

		if (newquote.containsKey("34")) {
			data.put("34",
					(newquote.get("34") == null ? "" : StockFormatter.padToThreeDecimals(String
							.valueOf(newquote.get("34")))));
		}

		if (newquote.containsKey("36")) {
			data.put(
					"36",
					(newquote.get("36") == null ? "" : ("("
							+ (((Double) newquote.get("36")) > 0 ? "+"
							+ StockFormatter.roundToThreeDecimals(newquote.get("36").toString())
							: StockFormatter.roundToThreeDecimals(newquote.get("36").toString()))
							+ "%)")));
		}

		if (newquote.containsKey("40")) {
			data.put(
					"40",
					(newquote.get("40") == null ? "" : (((Double) newquote.get("40")) > 0 ? "+"
							+ StockFormatter.roundToThreeDecimals(newquote.get("40").toString())
							: StockFormatter.roundToThreeDecimals(newquote.get("40").toString()))));
		}

		// Kept in a field as well as the map because buildBrokerRows, called further down for
		// "83", uses it as the bid reference price.
		if (newquote.containsKey("53")) {
			bidPriceText = newquote.get("53") == null ? "" : StockFormatter.padToThreeDecimals(String.valueOf(newquote
					.get("53")));
			data.put("53", bidPriceText);
		}

		if (newquote.containsKey("52")) {
			askPriceText = newquote.get("52") == null ? "" : StockFormatter.padToThreeDecimals(String.valueOf(newquote
					.get("52")));
			data.put("52", askPriceText);
		}

		if (newquote.containsKey("201")) {
			market = newquote.get("201") == null ? "" : (String) newquote.get("201");
		}

		if (newquote.containsKey("83")) {
			// Shares the fragment's lock with updateViews, so the UI thread never copies a row
			// list that is being rebuilt.
			synchronized (this) {
				bidRows.clear();
				askRows.clear();
				if (newquote.get("83") != null && newquote.get("83") instanceof BrokerQueue) {
					BrokerQueue brokerQueue = (BrokerQueue) newquote.get("83");
					buildBrokerRows(brokerQueue);
				}
			}
			// Marker key telling updateViews to push the rebuilt rows into both adapters.
			data.put("adapter", "");
		}

	}

	private void updateViews(HashMap<String, Object> data) {

		if (data.containsKey("34")) {
			nominalView.setText(data.get("34").toString());
		}

		if (data.containsKey("36")) {
			changePctView.setText(data.get("36").toString());
		}

		if (data.containsKey("40")) {
			String change = data.get("40").toString();
			changeView.setText(change);

			// The returned array holds the nominal text colour at index 0, the arrow background
			// resource at 1 and the arrow visibility at 2.
			int[] style = PriceColorHelper.getChangeStyle(MQS.context, change);
			nominalView.setTextColor(style[0]);
			arrowImage.setBackgroundResource(style[1]);
			arrowImage.setVisibility(style[2]);
		}

		if (data.containsKey("53")) {
			bidPriceView.setText(bidPriceText);
		}

		if (data.containsKey("52")) {
			askPriceView.setText(askPriceText);
		}

		if (data.containsKey("adapter")) {
			synchronized (this) {
				bidAdapter.setItems(bidRows);
				askAdapter.setItems(askRows);
			}
		}

	}

	/**
	 * Formats broker names for each level into the side maps. It then appends bid rows with marker
	 * "-" and ask rows with "+", using each side's last formatted price as reference, or 0 when
	 * that price is empty or null.
	 */
	private void buildBrokerRows(BrokerQueue brokerQueue) {
		if (bidBrokerMap == null)
			bidBrokerMap = new HashMap<Integer, String[]>();
		if (askBrokerMap == null)
			askBrokerMap = new HashMap<Integer, String[]>();

		for (int index : brokerQueue.getEntries().keySet()) {
			String[] bidBrokers = formatBrokerNames(brokerQueue.getEntries().get(index).getBidBrokers());
			String[] askBrokers = formatBrokerNames(brokerQueue.getEntries().get(index).getAskBrokers());

			bidBrokerMap.put(index, bidBrokers);
			askBrokerMap.put(index, askBrokers);
		}

		int askTotalLevels = brokerQueue.getAskDepth();
		int bidTotalLevels = brokerQueue.getBidDepth();

		appendBrokerRows(bidBrokerMap, bidRows, bidTotalLevels, "-", bidPriceText != null && !bidPriceText.equals("") ? Double
				.valueOf((bidPriceText.toString().equals("") ? "0" : bidPriceText.toString())) : 0);
		appendBrokerRows(askBrokerMap, askRows, askTotalLevels, "+", askPriceText != null && !askPriceText.equals("") ? Double
				.valueOf((askPriceText.toString().equals("") ? "0" : askPriceText.toString())) : 0);
	}

	/**
	 * Walks levels 0 through totalLevels inclusive. Level 0 brokers are listed without a header.
	 * Each level above 0 first gets a header of marker, level number, "s" and a price three
	 * decimals wide, taken from walkPriceLevels at minus level for bids and plus level for asks,
	 * or left blank when that returns null. A level with no brokers adds a single " " row, so bid
	 * level 2 with none gives "-2s  <price>|titleTag" then " ".
	 */
	private void appendBrokerRows(Map<Integer, String[]> brokerMap, List<String> adapterRows, int totalLevels, String sideMarker,
			Double referencePrice) {
		for (int level = 0; level <= totalLevels; level++) {
			// Checked only before each level, so one level's brokers can push the list past
			// MAX_ROWS; getCount hides the surplus.
			if (adapterRows.size() > MAX_ROWS)
				break;
			if (brokerMap.get(level) != null) {
				List<String> brokerNames;
				if (level == 0) {
					brokerNames = Arrays.asList(brokerMap.get(level));
				} else {

					String priceText = "";
					if (null != MarketCodes.walkPriceLevels(market, referencePrice, sideMarker.equals("-") ? -level : level))
						priceText = StockFormatter.formatFixedDecimals(3,
								MarketCodes.walkPriceLevels(market, referencePrice, sideMarker.equals("-") ? -level : level));

					adapterRows.add(sideMarker + level + "s  " + priceText + "|titleTag");

					if (brokerMap.get(level) == null)
						continue;
					brokerNames = Arrays.asList(brokerMap.get(level));
				}

				adapterRows.addAll(brokerNames);
			} else {
				if (level != 0) {
					String priceText = "";

					if (null != MarketCodes.walkPriceLevels(market, referencePrice, sideMarker.equals("-") ? -level : level))
						priceText = StockFormatter.formatFixedDecimals(3,
								MarketCodes.walkPriceLevels(market, referencePrice, sideMarker.equals("-") ? -level : level));

					adapterRows.add(sideMarker + level + "s  " + priceText + "|titleTag");
				}
				adapterRows.add(" ");
			}
		}
	}

	/**
	 * Blanks every field and empties both row lists and adapters.
	 */
	private void clearViews() {
		arrowImage.setVisibility(View.GONE);
		nominalView.setText("");
		changePctView.setText("");
		changeView.setText("");
		askPriceView.setText("");
		bidPriceView.setText("");
		askRows.clear();
		bidRows.clear();
		askAdapter.setItems(askRows);
		bidAdapter.setItems(bidRows);
	}

	/**
	 * Rewrites the array in place. Numeric codes are zero-padded to four digits, so "12" becomes
	 * "0012", and other codes are kept as they are. The name comes from getDate for "tc",
	 * getSummary for "sc" and getTitle otherwise, falling back to getTitle when empty. An entry
	 * becomes "0012 " plus the name, or "0012 " alone when lookup returns null.
	 */
	private String[] formatBrokerNames(String names[]) {
		if (names == null)
			return null;

		String broker = "";
		for (int i = 0; i < names.length; i++) {
			String code = names[i];
			try {
				code = String.format("%04d", Integer.parseInt(code));
			} catch (Exception ex) {
			}
			ResultText resultText = MQS.getQuoteInfo(code, false);

			if (null != resultText) {
				if (MQS.isLanguage("tc")) {
					broker = resultText.getDate();
				} else if (MQS.isLanguage("sc")) {
					broker = resultText.getSummary();
				} else {
					broker = resultText.getTitle();
				}
				if (broker == null || broker.equals("")) {
					broker = resultText.getTitle();
				}
			} else
				broker = "";
			names[i] = code + " " + broker;
		}

		return names;
	}

	/**
	 * Rebuilt from quoteFieldCodes on every subscribe, replacing the inherited subscribedCodes
	 * list.
	 */
	private void buildFieldList() {
		subscribedCodes = new ArrayList<String>();
		for (String code : quoteFieldCodes) {
			subscribedCodes.add(code);
		}
	}

	/**
	 * Must run before any quote update reaches updateViews, because it creates the row lists and
	 * adapters that updates write into.
	 */
	private void bindViews() {
		arrowImage = (ImageView) rootView.findViewById(R.id.arrow_img);
		bidImage = (ImageView) rootView.findViewById(R.id.image_bid);
		askImage = (ImageView) rootView.findViewById(R.id.image_ask);
		nominalView = (TransTextView) rootView.findViewById(R.id.nominal);
		changePctView = (TransTextView) rootView.findViewById(R.id.updown);
		changeView = (TransTextView) rootView.findViewById(R.id.updown_num);
		askPriceView = (TransTextView) rootView.findViewById(R.id.ask);
		bidPriceView = (TransTextView) rootView.findViewById(R.id.bid);
		bidBrokerList = (ListView) rootView.findViewById(R.id.quote_broker_queuebid);
		askBrokerList = (ListView) rootView.findViewById(R.id.quote_broker_queueask);
		bidBrokerList.setDivider(null);
		askBrokerList.setDivider(null);
		bidRows = new ArrayList<String>();
		askRows = new ArrayList<String>();
		bidAdapter = new QueueAdapter(inflater, bidRows, MQS.appResources.getColor(R.color.bid), MQS.appResources.getColor(R.color.black));
		askAdapter = new QueueAdapter(inflater, askRows, MQS.appResources.getColor(R.color.ask), MQS.appResources.getColor(R.color.black));
		bidBrokerList.setAdapter(bidAdapter);
		askBrokerList.setAdapter(askAdapter);
		bidImage = (ImageView) rootView.findViewById(R.id.image_bid);
		askImage = (ImageView) rootView.findViewById(R.id.image_ask);
		bidImage.setOnClickListener(this);
		askImage.setOnClickListener(this);
	}

	/**
	 * One ticket fragment is reused for all clicks. Dismissing it restores MQS.currentFragment.
	 */
	public void openTicket(View v, Bundle extras) {
		final Intent intent = new Intent();
		intent.putExtras(extras);
		if (ticketFragment == null)
			ticketFragment = BidAskTicketForQuoteFM.newInstance(this);
		ticketFragment.initFromIntent(intent, getActivity());
		// Set again on each open because the ticket fragment is reused.
		ticketFragment.mainPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				MQS.currentFragment = QuoteMainFragment3.instance;
			}
		});
	}

	/**
	 * Subscribe quote.
	 */
	public void subscribeQuote() {
		// Only the current MQS.currentStockCode is subscribed. The request type is "2" when
		// AppSettings.refreshMode is "1", otherwise "1".
		updateCodes.clear();
		updateCodes.add(MQS.currentStockCode);
		buildFieldList();
		if (AppSettings.refreshMode.equals("1")) {
			sendQuoteRequest(updateCodes, subscribedCodes, "2");
		} else {
			sendQuoteRequest(updateCodes, subscribedCodes, "1");
		}
	}

	/**
	 * Drains the whole queue per message. A response whose code equals the ticket's pending buy id
	 * is handled as a new-order result, and one matching the last trade id shows the order confirm
	 * with its fetched charge; either case re-enables submit. Other responses are dropped.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (responseQueue.size() == 0)
				return;
			while (responseQueue.size() > 0) {
				ApiResponse response = responseQueue.poll();
				if (ticketFragment != null && ticketFragment.getPendingBuyId() == response.getCode()) {
					ticketFragment.setSubmitEnabled(true);
					ticketFragment.handleNewOrderResult(response.getBody());
				} else if (ticketFragment != null && ticketFragment.getLastTradeId() == response.getCode()) {
					ticketFragment.setSubmitEnabled(true);
					ticketFragment.showOrderConfirm(ticketFragment.fetchOrderCharge(response.getBody()));

				}

			}
		}

	};

	@Override
	public void onQuoteEvent(ApiResponse response) {
		responseQueue.push(response);
		// One message per response, but since each message drains everything, later messages may
		// find the queue empty and return.
		messageHandler.sendMessage(messageHandler.obtainMessage());
	}

	@Override
	public void onDataReceived(List<QuoteItem> data) {
		// The task copies the list, so the caller may reuse its own afterwards.
		QuoteFieldsTask task = new QuoteFieldsTask();
		task.setItems(data);
		MQS.threadPool1.execute(task);
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case MSG_QUOTE_UPDATE:
			HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
			updateViews(data);
			break;
		case MSG_REFRESH:
			unsubscribeQuotes(updateCodes, subscribedCodes);

			break;
		// Clears the screen and subscribes again for the current MQS.currentStockCode.
		case 201:
			this.clearViews();
			subscribeQuote();
			break;
		}
		// Cleared after every message, including ones whose code matches no case.
		MQS.isQuoteDataPending = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_ask:
			// Opens a ticket only when a stock code is set and the ask text parses as a number; a
			// parse failure is logged and nothing opens.
			if (!MQS.currentStockCode.equals("")) {
				if (!askPriceView.getText().equals("")) {
					try {
						double ask = Double.parseDouble(askPriceView.getText().toString());
						Bundle extras = new Bundle();
						extras.putString("STOCK_CODE", MQS.currentStockCode);
						extras.putString("BID_ASK", "A");
						extras.putBoolean("SET_NOMINAL_PRICE", false);
						extras.putString("ALLOW_ACTION", "C");
						extras.putDouble("PRICE", ask);
						extras.putBoolean("FLOAT_WIN", true);
						extras.putBoolean("RT_QUOTE", false);

						extras.putString("ORDER_ACTION", "N");
						openTicket(getView(), extras);
					} catch (NumberFormatException e) {
						Log.e("Quote", "NumberFormatException, when click image_ask. _code=" + MQS.currentStockCode + ", ask price ="
								+ askPriceView.getText());
					}
				}
			}

			break;
		case R.id.image_bid:
			// Same as the ask branch but with side "B" and the parsed bid price.
			if (!MQS.currentStockCode.equals("")) {
				if (!bidPriceView.getText().equals("")) {
					try {
						double bid = Double.parseDouble(bidPriceView.getText().toString());
						Bundle extras = new Bundle();
						extras.putString("STOCK_CODE", MQS.currentStockCode);
						extras.putString("BID_ASK", "B");
						extras.putBoolean("SET_NOMINAL_PRICE", false);
						extras.putString("ALLOW_ACTION", "C");
						extras.putDouble("PRICE", bid);
						extras.putBoolean("FLOAT_WIN", true);
						extras.putBoolean("RT_QUOTE", false);
						extras.putString("ORDER_ACTION", "N");
						openTicket(getView(), extras);
					} catch (NumberFormatException e) {
						Log.e("Quote", "NumberFormatException, when click image_bid. _code=" + MQS.currentStockCode + ", bid price ="
								+ bidPriceView.getText());
					}
				}
			}

			break;
		}
	}

	/**
	 * Built from the pool thread's copy of the quote items; collects formatted fields for the
	 * current code into one map and sends it as MSG_QUOTE_UPDATE.
	 */
	private class QuoteFieldsTask implements Runnable {
		private List<QuoteItem> items;

		public void setItems(List<QuoteItem> data) {
			this.items = new ArrayList<QuoteItem>(data);
		}

		@Override
		public void run() {
			HashMap<String, Object> data = new HashMap<String, Object>();
			for (QuoteItem item : items) {
				if (item instanceof QuoteGroup) {
					QuoteGroup group = (QuoteGroup) item;
					if (group.getCount() > 0) {
						List<QuoteField> fields = group.getItems();
						for (QuoteField field : fields) {
							String code = field.getCode();
							// Only fields of the current MQS.currentStockCode are copied. Both
							// codes pass through padToFiveDigitsStr before comparing.
							if (!StockFormatter.padToFiveDigitsStr(MQS.currentStockCode).equals(StockFormatter.padToFiveDigitsStr(code)))
								continue;

							Map<String, Object> newquote = field.getFields();

							if (code != null && !"".equals(code)) {
								// Later fields for the same code overwrite earlier keys, so the
								// map holds the last value seen for each.
								copyQuoteFields(code, data, newquote);
							}
						}

					}

				}
			}

			// wait until the views have been created
			while (enabled != true)
				try {
					// Polls every 100 ms, holding the pool thread until onCreateView sets enabled.
					Thread.currentThread().sleep(100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			Message msg = new Message();
			msg.obj = data;
			msg.what = MSG_QUOTE_UPDATE;

			msgHandler.sendMessage(msg);

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Held false while inflating and binding so QuoteFieldsTask waits until the row lists and
		// adapters exist.
		enabled = false;
		rootView = inflater.inflate(R.layout.quote_broker, null, false);
		bindViews();
		enabled = true;
		return rootView;
	}

	@Override
	public void onPause() {

		super.onPause();
		// stopped is true only after the fragment was last made visible, so the pause unsubscribes
		// just in that case.
		if (stopped) {
			unsubscribeQuotes(updateCodes, subscribedCodes);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Goes through onStartRefresh so a stop also dismisses any open ticket.
		this.onStartRefresh();
	}

	@Override
	public void onStartRefresh() {

		super.onStartRefresh();

		if (ticketFragment != null)
			ticketFragment.dismissTicket();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Visible means subscribe for the current code; hidden means unsubscribe and dismiss the
		// ticket.
		if (isVisibleToUser) {
			stopped = true;
			subscribeQuote();
		} else {
			stopped = false;
			unsubscribeQuotes(updateCodes, subscribedCodes);
			onStartRefresh();
		}
	}
}
