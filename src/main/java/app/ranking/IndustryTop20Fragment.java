/*
 * Lists every key of MarketCodes.codeToSymbol, ordered with DottedIntComparator, and keeps the
 * StockQuote rows current from pushed quotes. resetData rebuilds the code lists and shows the
 * loading view; updateCodes holds both keys and mapped values, while sortedCodes, which backs the
 * adapter, holds keys only. Pushed batches go to Top20UpdateTask on threadPool1, which writes
 * subscribed fields and requests a redraw with refreshMessage. Message 201 and the resume path
 * start a SyncThread, and onPause unsubscribes and empties every list.
 */
package app.ranking;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.MyListViewItemNoMove;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.adapters.MarketAhAdapter;
import app.quote.MarketCodes;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.server.AppSettings;
import app.model.StockQuote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IndustryTop20Fragment extends QuoteListPage {
	/**
	 * A field map is written only when its code is in the snapshot, has a StockQuote in extras,
	 * and hasSubscription accepts its keys. One refreshMessage is sent per group that changed a
	 * quote.
	 */
	class Top20UpdateTask implements Runnable {
		private List<String> codes;
		private List<QuoteItem> updates;
		/**
		 * Both setters copy their list, so the task works on a fixed snapshot.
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
								} else if(hasSubscription(currentCode,new ArrayList(updateValues.keySet()))) {
									QuoteHelper.fillQuoteFieldsWithChange(currentCode,stock,updateValues);
									dataChanged = true;
								}
							}
						}
						if(dataChanged) {
							dataChanged = false;
							msgHandler.sendEmptyMessage(refreshMessage);
						}
					}
				}
			}
		}
	}
	private boolean dataChanged;
	private String currentCode;
	private final int refreshMessage = 2;
	private MarketAhAdapter adapter;
	private LinearLayout loadingView;
	private View contentView;
	private LayoutInflater inflater;
	/**
	 * Adapter rows: keys of codeToSymbol only, ordered with DottedIntComparator.
	 */
	private List<String> sortedCodes = new ArrayList();
	/**
	 * Converted to subscribedCodes in initViews, which onPause uses when unsubscribing.
	 */
	private String[] fieldIds = new String[]{"2","3","4","34","40","107","315"};
	private View rootView;

	@Override
	public void onCodeChanged(String curCodeName) {
		super.onCodeChanged(curCodeName);
		resetData();
		startUpdateTask();
	}

	/**
	 * extras is cleared and not refilled here, so the update task skips every code until an entry
	 * exists for it. currentCodes is replaced with the full updateCodes before updateCodes is
	 * called with an empty second list.
	 */
	private void resetData() {
		extras.clear();
		updateCodes.clear();
		sortedCodes.clear();
		previousCodes.clear();
		adapter.updateItems(sortedCodes);
		loadingView.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.GONE);
		loadCodeNames();
		adapter.updateItems(sortedCodes);
		currentCodes.clear();
		currentCodes.addAll(updateCodes);
		updateCodes(currentCodes, new ArrayList());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.ashare_ah_main, null);
		initViews();
		return rootView;
	}

	private void loadCodeNames() {
		sortedCodes.clear();
		updateCodes.clear();
		// Each entry adds its trimmed key to both lists and its trimmed value to updateCodes only,
		// skipping empty strings. Two entries therefore give up to four update codes but only two
		// rows.
		for (Map.Entry entry : MarketCodes.codeToSymbol.entrySet()) {
			String value = entry.getValue().toString().trim();
			String key = entry.getKey().toString().trim();
			if (key != null && !"".equals(key)) {
				updateCodes.add(key);
				sortedCodes.add(key);
			}
			if (value != null && !"".equals(value)) {
				updateCodes.add(value);
			}
		}
		Collections.sort(sortedCodes, new DottedIntComparator());
	}

	private void initViews() {
		if (rootView != null) {
			listView = (MyListViewItemNoMove) rootView.findViewById(R.id.industry_top20_list);
			loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
			contentView = rootView.findViewById(R.id.industrytop20);
			adapter = new MarketAhAdapter(sortedCodes, extras, inflater);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
					// The row's key maps to a symbol, and text up to the first dot is dropped, so
					// X.600000 becomes 600000. A symbol with no dot is kept whole, because indexOf
					// gives -1. Only a known code gets the SH. prefix and opens the menu;
					// otherwise currentStockCode keeps the stripped value, or null when the key
					// has no mapping.
					String value = MarketCodes.codeToSymbol.get(sortedCodes.get(index));
					MQS.currentStockCode = value;
					if (value != null) {
						MQS.currentStockCode = value.substring(value.indexOf(".") + 1);
						if (MarketCodes.isKnownCode(MQS.currentStockCode)) {
							MQS.currentStockCode = "SH." + MQS.currentStockCode;
							MQS.isAutoScroll = MQS.isDelayedUser();
							MenuFragment.switchMenu(22);
						}
					}
				}
			});
			subscribedCodes = QuoteHelper.toVector(fieldIds);
		}
	}

	@Override
	public void onMessage(Message msg) {
		int i = msg.what;
		// Message 201 starts another sync; the redraw message also clears MQS.isQuoteDataPending.
		if (i == 201) {
			startUpdateTask();
		} else if (i == refreshMessage) {
			adapter.updateItems(sortedCodes);
			loadingView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			MQS.isQuoteDataPending = false;
		}
	}

	private void startUpdateTask() {
		new SyncThread().start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must run before currentCodes is cleared, because the call reads that list.
		unsubscribeQuotes(currentCodes, subscribedCodes);
		currentCodes.clear();
		previousCodes.clear();
		updateCodes.clear();
		extras.clear();
		sortedCodes.clear();
		adapter.updateItems(sortedCodes);
	}

	@Override
	public void onDataReceived(List<QuoteItem> quotes) {
		Top20UpdateTask task = new Top20UpdateTask();
		task.setUpdates(quotes);
		task.setCodes(updateCodes);
		MQS.threadPool1.execute(task);
	}

	@Override
	public void onResume() {
		super.onResume();
		resetData();
		// "1" sets sortType "2" and syncs once. "0" sets sortType "1" and syncs once. "2"
		// and "3" start a timer at 3000 ms or 5000 ms with no initial delay, so there is no extra
		// sync. Any other value only resets the data.
		if (!AppSettings.refreshMode.equals("1")) {
			if (AppSettings.refreshMode.equals("2")) {
				sortType = "1";
				startTimers();
				refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
				return;
			} else if (AppSettings.refreshMode.equals("3")) {
				sortType = "1";
				startTimers();
				refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
				return;
			} else if (!AppSettings.refreshMode.equals("0")) {
				return;
			}
			sortType = "1";
		} else {
			sortType = "2";
		}
		startUpdateTask();
	}
}
