/*
 * Shows a top-20 ranking list whose sort order is chosen from a three-entry spinner; the spinner
 * position indexes sortFields and sortOrders together. loadRanking clears the list, shows the
 * loading layout and fetches sorted codes on a pool thread, then posts msgShowRanking and starts a
 * RankingFetchThread that fetches market times and posts msgTimesLoaded. loadGeneration tags each
 * load, so results from an older load are dropped once a newer load has begun. Live pushes pass
 * through ResultUpdater on another pool, which fills StockQuote entries in extras and re-posts
 * msgShowRanking when any of them changed.
 */
package app.ranking;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.MyListViewItemNoMove;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.adapters.FuturesSpinnerAdapter;
import app.adapters.NominalChgAdapter;
import app.fragment.RefreshContentFragment;
import app.model.StockQuote;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.server.ServerSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndustryTop20Fragment2 extends RefreshContentFragment {

	/**
	 * These arrays are indexed in parallel with sortOptions: index 0 sorts on "37" descending,
	 * index 1 on "36" descending, and index 2 on "36" ascending.
	 */
	private String[] sortFields = { "37", "36", "36" };
	private String[] sortOrders = { "D", "D", "A" };
	/**
	 * Static, so the chosen sort outlives this instance; onResume restores the spinner to it.
	 */
	private static int selectedIndex = -1;

	private List<String> sortOptions;
	
	
	private String currentCode;
	/**
	 * Incremented on the UI thread and read on pool and fetch threads, hence volatile.
	 */
	private volatile int loadGeneration;
	private MyListViewItemNoMove rankingList;

	private NominalChgAdapter rankingAdapter;

	private String sortUrl;
	private String quoteUrl;
	private TransTextView timeView;

	private String[] marketTimes;

	private View rootView;
	private FuturesSpinnerAdapter spinnerAdapter;

	private LinearLayout loadingLayout;
	private View rankingContainer;

	private String refreshText;

	private boolean dataChanged;
	
	private Spinner sortSpinner;

	public IndustryTop20Fragment2() {
		sortOptions = new ArrayList<String>();
	}

	private LayoutInflater inflater;
	
	private final int msgTimesLoaded = 1;
	private final int msgShowRanking = 2;
	/**
	 * The first resume after onCreateView does not load; the spinner's selection listener starts
	 * the first load.
	 */
	private boolean firstResume = true;

	private void initViews() {

		if (rootView != null) {

			refreshText = MQS.appResources
					.getString(R.string.tip_submenu_refresh);
			timeView = (TransTextView) rootView.findViewById(com.google.firebase.R.id.time);
			timeView.setVisibility(View.VISIBLE);
			sortUrl = MQS.appResources.getString(R.string.bmp_sort_url);
			quoteUrl = MQS.appResources
					.getString(R.string.ashare_right_list_quote);

			// The order of these three labels must match the indexes of sortFields and sortOrders.
			sortOptions.add(MQS.appResources
					.getString(R.string.a_top20_turnover));
			sortOptions.add(MQS.appResources
					.getString(R.string.a_top20_gainer));
			sortOptions.add(MQS.appResources
					.getString(R.string.a_top20_loser));

			sortSpinner = (Spinner) rootView
					.findViewById(R.id.industrytop20_spinner);
			rankingList = (MyListViewItemNoMove) rootView
					.findViewById(R.id.industry_top20_list);

			loadingLayout = (LinearLayout) rootView
					.findViewById(R.id.fullscreen_loading_style);
			rankingContainer = rootView.findViewById(R.id.industrytop20);

			spinnerAdapter = new FuturesSpinnerAdapter(
					MQS.mainActivity, R.layout.spinner_layout,
					sortOptions);
			spinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sortSpinner.setAdapter(spinnerAdapter);

			sortSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							// Stored before loadRanking so the pool thread indexes the sort arrays
							// with this position.
							selectedIndex = position;

							loadRanking();

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

			// The adapter is built from updateCodes and extras, and it needs the inflater that
			// onCreateView sets before calling initViews.
			rankingAdapter = new NominalChgAdapter(updateCodes, extras, inflater);
			rankingList.setAdapter(rankingAdapter);
			rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The row position indexes updateCodes, so the clicked row's code becomes
					// MQS.currentStockCode before switchMenu is called.
					MQS.currentStockCode = updateCodes.get(position);
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);

				}
			});

		}

	}



	private void loadRanking() {

		// Clearing the codes, extras and adapter first means that rows from the previous sort are
		// never shown under the new one.
		timeView.setText(refreshText);
		updateCodes.clear();
		extras.clear();
		rankingAdapter.updateItems(updateCodes);

		loadingLayout.setVisibility(View.VISIBLE);
		rankingContainer.setVisibility(View.GONE);
		// Each load takes a new number. If load 1 is still fetching when load 2 starts,
		// loadGeneration is 2 by the time load 1 returns, so load 1 exits without touching
		// updateCodes.
		final int generation = ++loadGeneration;
		MQS.threadPool20.submit(new Runnable() {

			@Override
			public void run() {

				// Requests rows 0 to 19 using the field and order chosen by selectedIndex.
				String body = ServerSession.fetchSortedQuotes(sortUrl, "6",
						"9", sortFields[selectedIndex],
						sortOrders[selectedIndex], 0, 20, "", "", "rt");
				if (generation != loadGeneration) {
					return;
				}

				// On a null body updateCodes stays empty, but msgShowRanking is still posted, so
				// the loading layout is hidden over an empty list.
				if (body != null) {

					String[] items = QuoteHelper.splitCsv(body);
					// This replaces the updateCodes reference; the adapter receives the new list
					// when msgShowRanking calls updateItems.
					updateCodes = QuoteHelper.toVector(items);
					
					QuoteHelper.populateItemMap(updateCodes, extras);

				}

				msgHandler.sendEmptyMessage(msgShowRanking);

				// Times for the returned codes are fetched on a separate thread, which posts
				// msgTimesLoaded when done.
				new RankingFetchThread(body, generation).start();

			}
		});
	}

	@Override
	public void onDataReceived(List<QuoteItem> items) {
		// The setters copy both lists, so the runnable works on snapshots taken at push time.
		ResultUpdater updater = new ResultUpdater();
		updater.setItems(items);
		updater.setKeys(updateCodes);
		MQS.threadPool1.execute(updater);
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {

		case msgTimesLoaded:
			QuoteHelper.setSuffixText(marketTimes, timeView, refreshText);
			break;

		case msgShowRanking:
			rankingAdapter.updateItems(updateCodes);
			loadingLayout.setVisibility(View.GONE);
			rankingContainer.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Only codes in the keyList snapshot that already have a StockQuote in extras are filled. At
	 * most one msgShowRanking is posted per group that changed something.
	 */
	class ResultUpdater implements Runnable {

		private List<String> keyList;
		private List<QuoteItem> items;

		public void setKeys(List<String> keyList) {
			this.keyList = new ArrayList<String>(keyList);
		}

		public void setItems(List<QuoteItem> items) {
			this.items = new ArrayList<QuoteItem>(items);
		}

		@Override
		public void run() {

			for (QuoteItem item : items) {

				if (item instanceof QuoteGroup) {

					QuoteGroup quoteGroup = (QuoteGroup) item;
					if (quoteGroup.getCount() > 0) {

						for (QuoteField quoteField : quoteGroup.getFields()) {

							currentCode = quoteField.getCode();
							Map<String, Object> values = quoteField.getValues();

							if (currentCode != null
									&& !"".equals(currentCode)
									&& keyList.contains(currentCode)) {

								StockQuote stockQuote = (StockQuote) extras
										.get(currentCode);
								if (stockQuote != null) {
									QuoteHelper.fillQuoteFields(currentCode,
											stockQuote, values);
									dataChanged = true;
								}

							}

						}

						// Reset before posting, so the next group starts with no pending change.
						if (dataChanged) {
							dataChanged = false;
							msgHandler.sendEmptyMessage(msgShowRanking);

						}
					}
				}
			}

		}

	};

	@Override
	public void onCodeChanged(String code) {
		super.onCodeChanged(code);
		loadRanking();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.ashare_ranking_main, null, false);
		firstResume = true;
		
		initViews();
		return rootView;
	}
	

	@Override
	public void onResume() {
		super.onResume();

		if (firstResume) {
			firstResume = false;
		} else {
			// setSelection to the position already selected would not fire the listener, so that
			// case calls loadRanking directly; any other position goes through the listener.
			if (sortSpinner.getSelectedItemPosition() == selectedIndex) {
				loadRanking();
			} else {
				sortSpinner.setSelection(selectedIndex);
			}
		}
	}

	/**
	 * Fetches market times for the codes in the ranking response and publishes them only while its
	 * generation is still current, so a stale thread cannot overwrite newer times.
	 */
	class RankingFetchThread extends Thread {

		String responseBody;
		private final int generation;

		public RankingFetchThread(String responseBody, int generation) {
			this.responseBody = responseBody;
			this.generation = generation;
		}

		@Override
		public void run() {

			super.run();

			String[] response = ServerSession
					.fetchAllMarketTimes(quoteUrl, responseBody);
			if (generation == loadGeneration) {
				marketTimes = response;
				msgHandler.sendEmptyMessage(msgTimesLoaded);
			}
		}

	}
}
