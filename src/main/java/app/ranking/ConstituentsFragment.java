/*
 * Shows the constituents of one of three indexes, picked through indexViews, as a list sorted by
 * the server. loadConstituents empties the list, fetches sorted codes on threadPool20, and posts
 * MSG_REFRESH to show them; a generation counter drops results from loads that were superseded.
 * ConstituentsFetchThread then fetches times for the displayed rows, and again each time scrolling
 * stops, keeping only the newest response by sequence number. Pushed quote updates are applied on
 * threadPool1 by PriceUpdateTask against a snapshot of updateCodes.
 */
package app.ranking;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.MyListViewItemNoMove;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.adapters.NominalChgAdapter;
import app.fragment.RefreshContentFragment;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.server.ServerSession;
import app.model.StockQuote;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConstituentsFragment extends RefreshContentFragment implements AbsListView.OnScrollListener, View.OnClickListener {
	/**
	 * Applies one batch of pushed quotes to the StockQuote objects in extras. A field is written
	 * only when its code is non-empty, appears in the snapshot, and already has an entry in
	 * extras. One MSG_REFRESH is sent per group that changed anything, so a group with three
	 * matching codes sends one message.
	 */
	class PriceUpdateTask implements Runnable {
		private List<String> codes;
		private List<QuoteItem> updates;
		/**
		 * Both setters copy their list, so a later clear or reassignment of updateCodes does not
		 * alter this task's snapshot.
		 */
		public void setCodes(List<String> codes) { this.codes = new ArrayList(codes); }
		public void setUpdates(List<QuoteItem> updates) { this.updates = new ArrayList(updates); }
		@Override
		public void run() {
			for(QuoteItem item : updates) {
				if(item instanceof QuoteGroup) {
					QuoteGroup quoteGroup = (QuoteGroup)item;
					if(quoteGroup.size() > 0) {
						for(QuoteField quoteField : quoteGroup.getFields()) {
							currentCode = quoteField.getCode();
							Map<String,Object> updateValues = quoteField.getValues();
							if(currentCode == null || "".equals(currentCode)) {
								continue;
							} else if(codes.contains(currentCode)) {
								StockQuote stock = (StockQuote)extras.get(currentCode);
								if(stock == null) {
									continue;
								} else {
									QuoteHelper.fillQuoteFields(currentCode, stock, updateValues);
									hasChanged = true;
								}
							}
						}
						if(hasChanged) {
							hasChanged = false;
							msgHandler.sendEmptyMessage(MSG_REFRESH);
						}
					}
				}
			}
		}
	}
	/**
	 * Fetches times for the given codes and stores the result in marketTimes. That field is read
	 * on the UI thread when MSG_UPDATE_TIME arrives.
	 */
	class ConstituentsFetchThread extends Thread {
		List<String> codes;
		/**
		 * Taken when the thread is constructed, not when it runs, so the most recently created
		 * fetch is the one whose result is kept.
		 */
		private final int seq;
		public ConstituentsFetchThread(List<String> codes) {
			this.codes = codes;
			seq = requestSeq.incrementAndGet();
		}

		@Override
		public void run() {
			super.run();
			Iterator<String> iterator = codes.iterator();
			String joinedCodes = "";
			while (iterator.hasNext()) {
				String code = iterator.next();
				// Codes are joined with a trailing comma; for example, [A, B] gives "A,B,".
				joinedCodes += code+",";
			}
			String[] response = ServerSession.fetchAllMarketTimes(quoteUrl, joinedCodes);
			// The check and the store happen under one lock, so a newer thread cannot publish
			// between an older thread's check and its write. A stale response is dropped without
			// sending a message.
			synchronized (requestSeq) {
				if (seq == requestSeq.get()) {
					marketTimes = response;
					msgHandler.sendEmptyMessage(MSG_UPDATE_TIME);
				}
			}
		}
	}
	/**
	 * Selection and sort settings are static and persist across instances. Because selectedViewId
	 * starts on shanghaiA, a first tap on that tab is ignored by onClick.
	 */
	private static int selectedViewId = R.id.shanghaiA;
	private static int selectedIndex = 0;
	private static String sortType = "1";
	private static String sortOrder = "A";
	private static final int MSG_UPDATE_TIME = 1;
	private static final int MSG_REFRESH = 2;
	/**
	 * Incremented by every loadConstituents call. A background load whose captured value no longer
	 * matches has been superseded and discards its result.
	 */
	private volatile int loadGeneration;
	private final AtomicInteger requestSeq = new AtomicInteger();

	/**
	 * Indexed by selectedIndex, in the same order as indexViews: shanghaiA, ss180, ss380.
	 */
	private String[] indexCodes = new String[]{"CSI.000002", "CSI.000010", "CSI.000009"};
	private LayoutInflater inflater;
	private View rootView;
	private TransTextView timeView;
	private TransTextView[] indexViews;
	private String refreshTip;
	private String sortUrl;
	private String quoteUrl;
	private MyListViewItemNoMove listView;
	private NominalChgAdapter adapter;
	private LinearLayout loadingView;
	private View listContainer;
	private boolean hasChanged;
	private String currentCode;
	private String[] marketTimes;
	private int pageSize = 1000;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.ashare_constituents_main, null);
		initViews();
		return rootView;
	}

	@Override
	public void onCodeChanged(String curCodeName) {
		super.onCodeChanged(curCodeName);
		loadConstituents();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume restores the tab highlight from the static selectedIndex and reloads the
		// whole list.
		QuoteHelper.setTabSelected(indexViews, selectedIndex);
		loadConstituents();
	}

	private void initViews() {
		if (rootView != null) {
			refreshTip = MQS.appResources.getString(R.string.tip_submenu_refresh);
			timeView = (TransTextView) rootView.findViewById(com.google.firebase.R.id.time);
			timeView.setVisibility(View.VISIBLE);
			sortUrl = MQS.appResources.getString(R.string.bmp_sort_url);
			quoteUrl = MQS.appResources.getString(R.string.ashare_right_list_quote);
			indexViews = new TransTextView[]{(TransTextView) rootView.findViewById(R.id.shanghaiA), (TransTextView) rootView.findViewById(R.id.ss180), (TransTextView) rootView.findViewById(R.id.ss380)};
			for (TransTextView v : indexViews) {
				v.setOnClickListener(this);
			}
			listView = (MyListViewItemNoMove) rootView.findViewById(R.id.industry_top20_list);
			loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
			listContainer = rootView.findViewById(R.id.industrytop20);
			adapter = new NominalChgAdapter(updateCodes, extras, inflater);
			listView.setAdapter(adapter);
			listView.setOnScrollListener(this);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
					MQS.currentStockCode = updateCodes.get(index);
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);
				}
			});
		}
	}

	@Override
	public void onDataReceived(List<QuoteItem> quotes) {
		PriceUpdateTask task = new PriceUpdateTask();
		task.setUpdates(quotes);
		// updateCodes is copied at this moment, so codes loaded afterwards are not matched by this
		// task.
		task.setCodes(updateCodes);
		MQS.threadPool1.execute(task);
	}

	@Override
	public void onMessage(Message msg) {
		final int i = msg.what;
		// MSG_UPDATE_TIME shows the latest fetched times with the refresh tip. MSG_REFRESH rebinds
		// the adapter to the current updateCodes and replaces the loading view with the list.
		if (i == MSG_UPDATE_TIME)
			QuoteHelper.setSuffixText(marketTimes, timeView, refreshTip);
		else if (i == MSG_REFRESH) {
			adapter.updateItems(updateCodes);
			loadingView.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
		}
	}

	private void loadConstituents() {
		// The list is emptied and the loading view shown at once; the background task reverses
		// this later through MSG_REFRESH.
		timeView.setText(refreshTip);
		updateCodes.clear();
		extras.clear();
		adapter.updateItems(updateCodes);
		listView.setAdapter(adapter);
		loadingView.setVisibility(View.VISIBLE);
		listContainer.setVisibility(View.GONE);
		// For example, with two quick taps, the first load captures 1 and the second captures 2.
		// When the first fetch returns, loadGeneration is already 2, so it exits without touching
		// updateCodes.
		final int generation = ++loadGeneration;
		MQS.threadPool20.submit(new Runnable() {
			@Override
			public void run() {
				String sortedCodesCsv = ServerSession.fetchSortedQuotes(sortUrl, "14", indexCodes[selectedIndex], sortType, sortOrder, 0, pageSize, "", "", "rt");
				if (generation != loadGeneration) {
					return;
				}
				// On a null response, updateCodes stays empty but MSG_REFRESH is still sent, so
				// the loading view gives way to an empty list.
				if (sortedCodesCsv != null) {
					updateCodes = QuoteHelper.toVector(QuoteHelper.splitCsv(sortedCodesCsv));
					QuoteHelper.populateItemMap(updateCodes, extras);
				}
				msgHandler.sendEmptyMessage(MSG_REFRESH);
				new ConstituentsFetchThread(QuoteHelper.getDisplayItems(listView, updateCodes, true)).start();
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Times are fetched only for visible rows, and only once scrolling stops.
		if (scrollState == SCROLL_STATE_IDLE) {
			// Each new thread takes a higher sequence number, so a fetch still in flight from an
			// earlier scroll or load is ignored when it returns.
			new ConstituentsFetchThread(QuoteHelper.getDisplayItems(listView, updateCodes, false)).start();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onClick(View v) {
		// Tapping the already selected index does nothing, and an unknown id returns before
		// reloading.
		if (selectedViewId == v.getId()) {
			return;
		}
		switch (v.getId()) {
		case R.id.shanghaiA:
			selectedIndex = 0;
			selectedViewId = v.getId();
			QuoteHelper.setTabSelected(indexViews, selectedIndex);
			break;
		case R.id.ss180:
			selectedIndex = 1;
			selectedViewId = v.getId();
			QuoteHelper.setTabSelected(indexViews, selectedIndex);
			break;
		case R.id.ss380:
			selectedIndex = 2;
			selectedViewId = v.getId();
			QuoteHelper.setTabSelected(indexViews, selectedIndex);
			break;
		default:
			return;
		}
		loadConstituents();
	}
}
