/*
 * Shows quotes for the recently searched codes and keeps them current. onResume copies the search
 * history into recentCodes and creates an empty quote per code in recentQuotes. It then requests
 * quotes once, or starts a timer whose ticks post message 201 to request them again. Quote items
 * that arrive are applied on a pool thread by QuoteUpdater, which writes into recentQuotes under
 * the fragment's lock and posts message 1. onMessage then gives the adapter a copy of the codes
 * and redraws the list. onPause unsubscribes with the same two code lists and stops the timer.
 */
package app.watchlist;

import android.graphics.Color;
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
import app.model.QuoteRow;
import app.model.StockQuote;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.ranking.QuoteHelper;
import app.server.AppSettings;
import app.quote4.PriceColorHelper;

public class RecentSearchFragment extends RefreshContentFragment {
	/**
	 * History order, which becomes the row order once message 1 copies it into the adapter.
	 */
	List<String> recentCodes = new ArrayList<String>();
	/**
	 * Keyed by code, so a code that appears twice in the history shares one quote object.
	 */
	Map<String, StockQuote> recentQuotes = new HashMap<String, StockQuote>();
	private String searchKeyword = "";
	String placeholderText = "--";
	List<String> pendingCodes = new ArrayList<String>();
	private LinearLayout loadingView;
	private TouchInterceptor listView;
	private RecentAdapter adapter;
	private View rootView;

	/**
	 * Copied into refreshCodes in onCreateView, before any request is sent.
	 */
	private String[] defaultCodes = { "2", "3", "4", "34", "40", "36", "315", "327" };
	private List<String> refreshCodes = new ArrayList<String>();
	private Timer refreshTimer;
	private TimerTask refreshTask;
	private final int version = 1;
	
	/**
	 * Needs rootView set, so it only takes effect when called after inflation, as onCreateView
	 * does.
	 */
	private void initRecentViews() {
		if (rootView != null) {
			this.loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
			this.listView = (TouchInterceptor) rootView.findViewById(R.id.listView);
			adapter = new RecentAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes the adapter's own copy of the codes, so the row and the
					// code match.
					MQS.currentStockCode = (String) adapter.getItem(position);
					// This flag is set to true on every click, whatever the code.
					MQS.isShMarket = true;
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);
				}
			});
		}
	}

	/**
	 * Cancelling and nulling both references lets this run twice, or before any start, with no
	 * effect, and startRefresh relies on it so two timers never run at once.
	 */
	private void stopRefresh() {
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
	 * Refills refreshCodes, which is passed with recentCodes to every subscribe and unsubscribe
	 * call.
	 */
	private void fillDefaultCodes() {
		this.refreshCodes.clear();
		for (String code : defaultCodes) {
			this.refreshCodes.add(code);
		}
	}

	/**
	 * Holds the fragment lock that QuoteUpdater also takes, so an update never sees the lists half
	 * rebuilt; any exception is printed and can leave the lists empty.
	 */
	private synchronized void loadRecentCodes() {
		try {
			recentCodes.clear();
			recentQuotes.clear();
			recentCodes.addAll(MQS.aShareSearchHistory);
			buildRecentQuotes();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * One QuoteRow per code; for history ["A","B","A"] the list keeps three codes while the map
	 * holds two entries, the second "A" replacing the first.
	 */
	private void buildRecentQuotes() {
		recentQuotes.clear();
		for (int i = 0; i < recentCodes.size(); i++) {
			String code = recentCodes.get(i);
			StockQuote quote = new QuoteRow();
			quote.setCode(code);
			recentQuotes.put(code, quote);
		}
	}

	/**
	 * The Timer is a daemon timer, and the task is not scheduled here, so the caller must call
	 * scheduleAtFixedRate right after, as onResume does.
	 */
	private void startRefresh() {
		stopRefresh();
		refreshTimer = new Timer(true);
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				// The tick only posts message 201, so the request itself is sent from onMessage
				// rather than from the timer thread.
				msgHandler.sendEmptyMessage(201);
			}
		};
	}

	@Override
	public void onDataReceived(List<QuoteItem> quotes) {
		// QuoteUpdater copies both lists when it is built, so later changes to recentCodes or the
		// incoming list do not affect this run.
		MQS.threadPool1.execute(new QuoteUpdater(recentCodes, quotes));
	}

	@Override
	public void onMessage(Message msg) {
		if (msg.what == 1) {
			// The adapter keeps its own copy, so a history reload changes the row count only when
			// the next message 1 arrives.
			adapter.updateCodes(recentCodes);
			adapter.notifyDataSetChanged();
		} else if (msg.what == 201) {
			// Each timer tick requests with mode "1", the same mode that onResume sends once for
			// refresh mode "0".
			sendQuoteRequest(this.recentCodes, this.refreshCodes, "1");
		}
	}

	/**
	 * Runs on a pool thread and applies one batch of quote items to recentQuotes.
	 */
	class QuoteUpdater implements Runnable {
		private List<QuoteItem> items;
		private List<String> codes;

		QuoteUpdater(List<String> codeList, List<QuoteItem> itemList) {
			this.codes = new ArrayList<String>(codeList);
			this.items = new ArrayList<QuoteItem>(itemList);
		}

		public void run() {
			for (QuoteItem item : this.items) {
				if (item instanceof QuoteGroup) {
					QuoteGroup group = (QuoteGroup) item;
					// Message 1 is posted once per group that has fields, not once per field; a
					// batch with two such groups causes two redraws.
					if (group.getFieldCount() > 0) {
						List<QuoteField> fields = group.getFields();
						for (QuoteField field : fields) {
							String code = field.getCode();
							Map<String, Object> values = field.getValues();
							// Fields without a code cannot be matched to a row, so they are
							// skipped.
							if (code == null || "".equals(code))
								continue;
							// The membership check and the write happen under the same lock as
							// loadRecentCodes, so a code that left the history while the response
							// was in flight is ignored.
							synchronized (RecentSearchFragment.this) {
								if (recentCodes.contains(code)) {
									StockQuote quote = recentQuotes.get(code);
									if (quote != null) {
										QuoteHelper.fillQuoteFields(code, quote, values);
									}
								}
							}
						}
						msgHandler.sendEmptyMessage(1);
					}
				}
			}
		}
	}

	@Override
	public void onCodeChanged(String str) {
		super.onCodeChanged(str);
		sendQuoteRequest(this.recentCodes, this.refreshCodes, "1");
	}

	/**
	 * Holds its own copy of the codes; updateCodes ignores null and keeps the previous list.
	 */
	class RecentAdapter extends BaseAdapter {
		List<String> codes = new ArrayList<String>();

		public void updateCodes(List<String> newCodes) {
			if (newCodes != null) {
				codes = new ArrayList<String>(newCodes);
			}
		}

		@Override
		public int getCount() {
			return codes.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the code string, which the click listener stores as the current stock.
			return codes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates and fills a holder only for a new view; a recycled view brings its holder
			// back through the tag.
			RecentViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(MQS.appContext).inflate(R.layout.watch_list_adapter_layout, null);

				holder = new RecentViewHolder();
				holder.stockRow = (LinearLayout) convertView.findViewById(R.id.stock);
				holder.codeView = (TransTextView) convertView.findViewById(R.id.code);
				holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow_img);
				holder.nominalView = (TransTextView) convertView.findViewById(R.id.nominal);
				holder.nameView = (TransTextView) convertView.findViewById(R.id.name);
				holder.changeView = (TransTextView) convertView.findViewById(R.id.change);
				holder.changePerView = (TransTextView) convertView.findViewById(R.id.change_per);
				convertView.setTag(holder);
			} else
				holder = (RecentViewHolder) convertView.getTag();

			String code = codes.get(position);

			StockQuote quote = recentQuotes.get(code);

			// When no quote exists for the code, the view is returned as inflated or recycled,
			// with nothing set.
			if (quote != null) {

				// Only codes starting with "SH." are displayed, without that prefix, so "SH.123"
				// shows "123" and any other code shows an empty string.
				String plainCode = quote.getCode() != null && !quote.getCode().equals("") && quote.getCode().startsWith("SH.") ? quote.getCode().substring(3, quote.getCode().length()) : "";

				holder.codeView.setText(plainCode);
				// English puts a space between the name prefix and the name; the other languages
				// join them directly.
				if (MQS.isLanguage("en")) {
					holder.nameView.setText(quote.getNamePrefix() + " " + quote.getName());
				} else
					holder.nameView.setText(quote.getNamePrefix() + quote.getName());

				holder.nominalView.setText(quote.getNominal());
				holder.changeView.setText(quote.getChange());

				// A non-empty percent "x" is shown as "(x)".
				if (quote.getChangePercent().equals(""))
					holder.changePerView.setText("");
				else
					holder.changePerView.setText("(" + quote.getChangePercent() + ")");

				if (quote.getChange() != null && !quote.getChange().equals("")) {
					// The "+" sign is removed before the change is styled; the returned array
					// supplies the text color, the arrow background resource and the arrow
					// visibility, in that order.
					int[] attrs = PriceColorHelper.getChangeStyleWithColor(MQS.appContext, quote.getChange().replace("+", ""), R.color.black);
					holder.nominalView.setTextColor(attrs[0]);
					holder.changeView.setTextColor(attrs[0]);
					holder.changePerView.setTextColor(attrs[0]);
					holder.arrowView.setBackgroundResource(attrs[1]);
					holder.arrowView.setVisibility(attrs[2]);
				} else {
					holder.nominalView.setTextColor(Color.BLACK);
					holder.arrowView.setVisibility(View.INVISIBLE);
				}
				// Runs after the change styling, so whatever it sets on the arrow is what the row
				// shows.
				QuoteHelper.setLimitArrow(quote.getLimitStatus(), holder.arrowView);
			}

			return convertView;
		}

	}

	private class RecentViewHolder {
		LinearLayout stockRow;
		com.talrotia.components.TransTextView codeView;
		ImageView arrowView;
		com.talrotia.components.TransTextView nominalView;
		com.talrotia.components.TransTextView nameView;
		com.talrotia.components.TransTextView changeView;
		com.talrotia.components.TransTextView changePerView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// fillDefaultCodes and initRecentViews both run after inflation, and initRecentViews needs
		// rootView to be set.
		this.rootView = inflater.inflate(R.layout.recent_search_layout, null);
		fillDefaultCodes();
		initRecentViews();
		return rootView;
	}

	/**
	 * Drops the view references and gives recentQuotes a new empty map, which the next onResume
	 * fills again through loadRecentCodes.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		loadingView = null;
		adapter = null;
		rootView = null;
		listView = null;
		recentQuotes = new HashMap<String, StockQuote>();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unsubscribes with the same two lists that the requests used, then stops any polling
		// timer.
		this.unsubscribeQuotes(this.recentCodes, this.refreshCodes);
		stopRefresh();
	}

	/**
	 * loadRecentCodes runs first so every request carries the current history. AppSettings.refreshMode picks
	 * the refresh mode. "1" requests mode "2". "0" shows the refresh icon and requests mode "1".
	 * "2" and "3" poll at a fixed 3 s or 5 s with no initial delay. Any other value starts
	 * nothing.
	 */
	public void onResume() {
		super.onResume();
		// The refresh icon starts hidden on every resume, and only refresh mode "0" shows it
		// again.
		WatchlistStreamingFragment.refreshIcon.setVisibility(View.GONE);
		loadRecentCodes();
		if (AppSettings.refreshMode.equals("1")) {
			this.sendQuoteRequest(this.recentCodes, this.refreshCodes, "2");
		} else if (AppSettings.refreshMode.equals("0")) {
			WatchlistStreamingFragment.refreshIcon.setVisibility(View.VISIBLE);
			this.sendQuoteRequest(this.recentCodes, this.refreshCodes, "1");
		} else if (AppSettings.refreshMode.equals("2")) {
			startRefresh();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
		} else if (AppSettings.refreshMode.equals("3")) {
			startRefresh();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
		}
	}

}
