/*
 * Shows market indexes under three tabs: Hong Kong (0), China (1) and global (2), each backed by
 * its own list of full codes. Switching tab unsubscribes the old codes, swaps displayedCodes,
 * seeds indexDataMap with empty StockQuote objects and starts a fetch according to
 * AppSettings.refreshMode, either as a single request or through a daemon Timer. Pushed quotes
 * arrive in onDataReceived and are parsed on MQS.threadPool1 into the shared synchronized map.
 * Message 2 then makes onMessage hand the codes to IndexAdapter. The China tab instead runs
 * updateChinaTime on its own thread, which only rewrites the time line, and the global tab hides
 * the list behind a popup text that leads to an external link.
 */
package app.market;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.fragment.RefreshContentFragment;
import app.model.StockQuote;
import app.ranking.QuoteHelper;
import app.server.AppSettings;
import app.server.ServerSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.quote4.NumberParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

/**
 * Also serves as click listener for its tabs, the popup text and the static chart and refresh
 * buttons of MarketMainFragment2, replacing whatever listener those buttons had before.
 */
public class MarketIndexesFragment2 extends RefreshContentFragment implements View.OnClickListener {
	private View rootView;
	private ListView listView;
	private TextView timeView;
	private IndexAdapter adapter;
	private LinearLayout loadingView, titleBar;
	private TextView popupView;
	private TransTextView tabHk,tabGlobal,tabChina;
	/**
	 * Ordered HK, China, global so that the position of each tab matches the currentTab values 0,
	 * 1 and 2.
	 */
	private TransTextView[] tabViews;
	ArrayList<String> hkCodes,globalCodes,exchangeCodes,chinaCodes;

	private ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
	/**
	 * Field ids requested for every code; QuoteUpdateTask reads 34 as nominal price, 36 as percent
	 * change, 37 as volume and 40 as change.
	 */
	private String[] fieldIds = new String[]{"34","36","37","40"};

    
	/**
	 * Keys into MQS.indexNameMap for the HK tab, in the same order as hkFullNames, because getView
	 * picks the key by row position.
	 */
	String[] hkCodeKeys = { "AOI", "HSI", "CEI",
			"CCI", "FSI", "USI","PSI",
			"CSI", "VHS"};

	/**
	 * Name keys used when MQS.isRealtimeFlag is off, aligned by position with globalCodeNames;
	 * globalFullKeys plays the same role for globalFullNames when the flag is on.
	 */
	String[] globalCodeKeys = { "NKI", "KSI", "TWI","SETI","NDI","GDAX","FCAC" };
	
	String[] globalFullKeys = { "NKI", "KSI", "TWI","SETI","KLSE","STI","NDI","FTSE","GDAX","FCAC"};

	String[] hkFullNames = new String[] {"HSIS.AOI","HSIS.HSI","HSIS.CEI","HSIS.CCI","HSIS.FSI",
										 "HSIS.USI","HSIS.PSI","HSIS.CSI","HSIS.VHS"};
	
	/**
	 * China codes double as their own name-map keys, so getView indexes this array directly.
	 */
	private String[] chinaCodeKeys = new String[]{"CSI.000300","CSI.000001","CSI.000010","CSI.000009","CSI.000002","CSI.000003"};

	String[] globalCodeNames = new String[] {"NIKKEI.NKI","GLOBAL.KSI","GLOBAL.TWI","GLOBAL.SETI","GLOBAL.NDI","GLOBAL.GDAX","GLOBAL.FCAC"};
	
	String[] globalFullNames = new String[] {"NIKKEI.NKI","GLOBAL.KSI","GLOBAL.TWI","GLOBAL.SETI",
			"GLOBAL.KLSE","GLOBAL.STI","GLOBAL.NDI","GLOBAL.FTSE","GLOBAL.GDAX","GLOBAL.FCAC"};

	String[] exchangeCodeNames = new String[] {"GLOBAL.NKI","KRX.KSI","TSEC.TWI","SET.SETI","NASDAQ.NDI","DBG.GDAX","EURONX.FCAC"};
	
    /**
     * 0 is HK, 1 China, 2 global; it starts at 0 and only the tab click handlers change it.
     */
    private int currentTab;
	/**
	 * Highlighted HK row; starts on the same code that initViews writes to MQS.defaultIndexCode.
	 */
	private String selectedCode = "HSIS.HSI";
	/**
	 * Synchronized because QuoteUpdateTask writes to it on a pool thread while getView and
	 * onMessage read it on the UI side; it holds only the current tab's codes.
	 */
	Map<String, StockQuote> indexDataMap = Collections.synchronizedMap(new HashMap<String, StockQuote>());
	/**
	 * Codes of the visible tab in display order; positions here match adapter rows and the
	 * name-key arrays.
	 */
	private List<String> displayedCodes = new ArrayList<String>();
	private ArrayList<String> fieldList = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment opens on the HK tab, and the flag stays true only while that tab is shown;
		// getView needs it to allow the selection highlight.
		MQS.isLocalIndexTab = true;		
		rootView = inflater.inflate(R.layout.market_indexes, null);
		// Code lists must exist before initViews, which copies hkCodes into displayedCodes.
		initCodeLists();
		initFieldList();
		initViews();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MQS.isLocalIndexTab = false;
	}

	private void initCodeLists() {
		hkCodes = new ArrayList<String>();
		globalCodes = new ArrayList<String>();
		exchangeCodes = new ArrayList<String>();
		chinaCodes = new ArrayList<String>();
			hkCodes.addAll(Arrays.asList(hkFullNames));
			// The realtime flag chooses between the ten-entry and seven-entry global lists, and
			// getView checks the same flag to pick the matching key array, so both stay aligned.
			if (MQS.isRealtimeFlag) {
				globalCodes.addAll(Arrays.asList(globalFullNames));
			} else {
				globalCodes.addAll(Arrays.asList(globalCodeNames));
			}
			exchangeCodes.addAll(Arrays.asList(exchangeCodeNames));
			chinaCodes.addAll(Arrays.asList(chinaCodeKeys));
	}
	
	private void initFieldList() {
		for (String fieldId : fieldIds) {
			fieldList.add(fieldId);
		}
	}

	/**
	 * Call only after displayedCodes has changed: QuoteUpdateTask skips any code without an entry
	 * here, so late pushes for the old tab are dropped and the new rows start blank.
	 */
	private void resetIndexData() {
		indexDataMap.clear();
		for (int i = 0; i < displayedCodes.size(); ++i) {
			String code = displayedCodes.get(i);
			indexDataMap.put(code, new StockQuote());
		}
	}

	private void initViews() {
		timeView = (TextView) rootView.findViewById(com.google.firebase.R.id.time);
		
		timeView.setText(MQS.appResources.getString(R.string.tip_market_indexes_hk));
		
		listView = (ListView) rootView.findViewById(R.id.market_indexes_listview);
		adapter = new IndexAdapter();
		listView.setAdapter(adapter);
		
		tabHk = (TransTextView) rootView.findViewById(R.id.market_indexes_iv1);
		tabChina = (TransTextView) rootView.findViewById(R.id.market_indexes_iv2);
		tabGlobal = (TransTextView) rootView.findViewById(R.id.market_indexes_iv3);
		tabViews = new TransTextView[]{tabHk, tabChina, tabGlobal};
		
		loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
		titleBar = (LinearLayout) rootView.findViewById(R.id.list_title);
		popupView = (TextView) rootView.findViewById(R.id.global_popup_textview);

		tabHk.setOnClickListener(this);
		tabChina.setOnClickListener(this);
		tabGlobal.setOnClickListener(this);
		popupView.setOnClickListener(this);
		// These buttons are static members of MarketMainFragment2, so their clicks now land in
		// this fragment's onClick.
		MarketMainFragment2.chartButton.setOnClickListener(this);
		MarketMainFragment2.refreshButton.setOnClickListener(this);
		
		// The chart button is shown only when landscapeChartMode is "1".
		if (AppSettings.landscapeChartMode.equals("1")){
			MarketMainFragment2.chartButton.setVisibility(View.VISIBLE);
		}else {
			MarketMainFragment2.chartButton.setVisibility(View.GONE);
		}
		
		displayedCodes.clear();
		displayedCodes.addAll(hkCodes);
		// Index 1 is HSIS.HSI, which is the same code selectedCode starts with.
		MQS.defaultIndexCode = displayedCodes.get(1);
		resetIndexData();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selection works only on the HK tab, and choosing the row that is already
				// selected does nothing; row 0 (HSIS.AOI) can never become selected.
				if (!selectedCode.equals(displayedCodes.get(position))&&currentTab==0) {
					if (position >= 1) { //tab = hk the first don't need to click							
						selectedCode = displayedCodes.get(position);								
						MQS.defaultIndexCode = selectedCode;	
						// Passing the same codes again redraws every row, which moves the
						// highlight.
						adapter.setItems(displayedCodes);
					}
				}
			}
		});
		
		QuoteHelper.setMarketTabSelected(tabViews,this.currentTab);
        // Starts with list, time line and title shown and popup and loading hidden; no request is
        // sent here, because fetching begins in onResume.
        setContentVisible(false);
	}
	private String lastUpdateTime="";
	/**
	 * Shows the loading view, then asks for the tab's codes with the given setting; tab 1 sends no
	 * quote request at all.
	 */
	private void refreshList(int tab,String setting){
		setLoadingVisible(false);
		switch (tab) {
		case 0:
			sendQuoteRequest(hkCodes,fieldList,setting);
			break;
		case 1:
			break;
		case 2:
			sendQuoteRequest(globalCodes,fieldList,setting);
			break;
		}
	}
	
	/**
	 * The null guard allows calls before initViews has found the views. true hides list, time line
	 * and title and shows the popup; false does the reverse, and both hide the loading view.
	 */
	private void setContentVisible(boolean isGlobalIndices){
		if(listView == null || timeView == null || popupView == null 
				|| titleBar == null || loadingView == null){
			return;
		}
		int visibility = isGlobalIndices ? View.GONE : View.VISIBLE;
			listView.setVisibility(visibility);
			timeView.setVisibility(visibility);
			titleBar.setVisibility(visibility);
			popupView.setVisibility(isGlobalIndices ? View.VISIBLE : View.GONE);
			loadingView.setVisibility(View.GONE);
	}

	/**
	 * true reveals the list and time line and hides the loading view; false hides both and shows
	 * the loading view in their place. The title bar and popup are left untouched.
	 */
	private void setLoadingVisible(boolean isLoading){
		if (isLoading) {
			timeView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			timeView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDataReceived(List<QuoteItem> items) {
        // Parsing runs off the UI thread; the task gets copies of the code list and the items, so
        // later tab switches or reuse of the incoming list cannot change what it iterates.
        QuoteUpdateTask task = new QuoteUpdateTask();
        task.setCodes(displayedCodes);
        task.setQuotes(items);
        MQS.threadPool1.execute(task);
	}
	
    /**
     * Parses one batch of pushed quote items into the StockQuote objects of indexDataMap.
     */
    class QuoteUpdateTask implements Runnable {
		private List<String> codes;
		private List<QuoteItem> quotes;
		
		private void setCodes(List<String> codes) {
			this.codes = new ArrayList<String>(codes);
		}
		
		private void setQuotes(List<QuoteItem> quotes) {
			this.quotes = new ArrayList<QuoteItem>(quotes);
		}

		public void run() {
			for (final QuoteItem quote : quotes) {
				// Only non-empty QuoteGroup items carry values; other items send no message.
				if (quote instanceof QuoteGroup) {
					QuoteGroup group = ((QuoteGroup) quote);
					if (group.size() > 0) {

						for (QuoteField quoteField : group.getFields()) {
							String code = quoteField.getCode();
							Map<String, Object> fields = quoteField.getValues();
							// Codes missing from indexDataMap, such as pushes for a tab just left,
							// are skipped.
							StockQuote indexQuote = indexDataMap.get(code);
							if (indexQuote == null) {
								continue;
							}
							// A key that is present but null or blank clears the text, and a
							// missing key leaves the old value. Non-blank values are cast to
							// Double, so any other type throws.
							if (fields.containsKey("34")) {
								if (fields.get("34") != null && !"".equals(fields.get("34").toString())) {
									indexQuote.setNominal(StockFormatter.formatFixedDecimals(2, (Double) fields.get("34")));
								} else {
									indexQuote.setNominal("");
								}
							}
							if (fields.containsKey("36")) {
								// Only positive values get a plus sign: 1.25 becomes "+" followed
								// by the three-decimal text and "%", while 0 or -1.25 keep only
								// the formatted number and "%".
								if (fields.get("36") != null && !"".equals(fields.get("36").toString())) {
									indexQuote.setChangePercent((Double) fields.get("36") > 0 ? "+"
											+ StockFormatter.formatFixedDecimals(3, (Double) fields.get("36")) + "%"
											: StockFormatter.formatFixedDecimals(3, (Double) fields.get("36")) + "%");
								} else {
									indexQuote.setChangePercent("");
								}
							}
							if (fields.containsKey("40")) {
								if (fields.get("40") != null && !"".equals(fields.get("40").toString())) {
									// Same sign rule as the percent change, with two decimals and
									// no percent sign.
									indexQuote.setChange((Double) fields.get("40") > 0 ? "+"
											+ StockFormatter.formatFixedDecimals(2, (Double) fields.get("40")) : StockFormatter.formatFixedDecimals(2,
											(Double) fields.get("40")));
								} else {
									indexQuote.setChange("");
								}
							}
							if (fields.containsKey("37")) {
								// Starts blank so that a null or empty volume clears the cell.
								// Non-empty values must be Long; English uses NumberParser's
								// compact form, and other languages use the localized form with
								// the app context.
								String volumeText = "";
								if (fields.get("37") != null && !"".equals(fields.get("37").toString())) {
									if (MQS.isLanguage("en")) {
										if (fields.get("37") != null && !"".equals(fields.get("37"))) {
											volumeText = NumberParser.formatCompactLong((Long) fields.get("37"));
										}
									} else {
										if (fields.get("37") != null && !"".equals(fields.get("37"))) {
											volumeText = NumberParser.formatLocalizedLong((Long) fields.get("37"),
													MQS.appContext);
										}
									}
								}
								indexQuote.setVolume(volumeText);
							}
						}
						// Sent once per non-empty group after all its fields are stored, so the
						// adapter redraws once per group instead of once per code.
						msgHandler.sendEmptyMessage(2);
					}
				}
			}
			
		}
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		// Copies each row map into the quote of the China code at the same position, so rows must
		// follow chinaCodes order and be no longer than it; the selection then moves to the first
		// China code.
		case 1: {
			setContentVisible(false);
			for (int i = 0; i < rows.size(); ++i) {
				StockQuote indexQuote = indexDataMap.get(chinaCodes.get(i));
				indexQuote.setIndexName((String) rows.get(i).get("indexname"));
				indexQuote.setNominal((String) rows.get(i).get("nominal"));
				indexQuote.setChange((String) rows.get(i).get("change"));
				indexQuote.setChangePercent((String) rows.get(i).get("percentagechange"));
			}
			// Reveals the list only if a loading state had hidden it.
			if (listView.getVisibility() == View.GONE) {
				setLoadingVisible(true);
			}
			selectedCode = chinaCodes.get(0);
			break;
		}
		case 2: {
			// When the list is hidden, this first update refreshes the rows and reveals them, then
			// returns early so setItems is not called twice; otherwise control falls through to
			// the shared setItems below.
			if (listView.getVisibility() == View.GONE) {
				adapter.setItems(displayedCodes);
				setLoadingVisible(true);
				return;
			}
			break;
		}
		default:
			// Any other message, including 201 from the refresh timer, leaves the adapter
			// untouched here.
			return;
		}
		adapter.setItems(displayedCodes);
	}

	@Override
	public void onCodeChanged(String code) {
		// The China tab only refetches its time line; the other tabs reissue their quote request
		// with setting "1".
		if(currentTab==1){
		    setLoadingVisible(false);
			updateChinaTime();
		}else{
		refreshList(currentTab, "1");
		}
	}

	@Override
	public void onClick(View view) {
        // Every click first switches to the loading view; the tab and popup cases undo this
        // through setContentVisible.
        setLoadingVisible(false);
		switch (view.getId()) {
		case R.id.btn_chart:
			// Opens the chart for the row last selected on the HK tab, or HSIS.HSI as set in
			// initViews.
			MQS.showChart(MQS.mainActivity, MQS.defaultIndexCode);
			break;
		case R.id.refresh: //refresh
			// Reruns the China fetch whatever tab is open; the thread writes the time line only
			// when tab 1 is current.
			updateChinaTime();
			break;
		case R.id.global_popup_textview:
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setMessage(getActivity().getString(R.string.global_popup_msg));
			dialog.setPositiveButton(getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.global_index_link)));
					MQS.mainActivity.startActivity(i);
				}
			});

			dialog.setNegativeButton(getActivity().getString(R.string.cancel), null);
			dialog.create().show();
			// Keeps the popup text shown and the list hidden behind it.
			setContentVisible(true);

			break;
		case R.id.market_indexes_iv1:
			// Runs even when HK is already current, which also clears the loading view set at the
			// top of onClick.
			setContentVisible(false);
			if(currentTab==0){
				break;
			}
			MQS.isLocalIndexTab =true;
			// The refresh button appears only for manual mode "0".
			if(AppSettings.refreshMode.equals("0")){
			MarketMainFragment2.refreshButton.setVisibility(View.VISIBLE);
			}else{
				MarketMainFragment2.refreshButton.setVisibility(View.GONE);
			}
			// Unsubscribing must use the old codes, so it comes before displayedCodes is replaced.
			unsubscribeQuotes(displayedCodes, fieldList);
			displayedCodes.clear();
			displayedCodes.addAll(hkCodes);
			currentTab = 0;
			
			if (AppSettings.landscapeChartMode.equals("1")){
				MarketMainFragment2.chartButton.setVisibility(View.VISIBLE);
			}else {
				MarketMainFragment2.chartButton.setVisibility(View.GONE);
			}
			QuoteHelper.setMarketTabSelected(tabViews,this.currentTab);
			// Seeding the map after the swap means only HK codes accept updates; startRefresh then
			// fetches according to refreshMode.
			resetIndexData();

            startRefresh(0);
			timeView.setText(MQS.appResources.getString(R.string.tip_market_indexes_hk));

			break;
		case R.id.market_indexes_iv2:
			setContentVisible(false);
			if(currentTab==1){
				break;
			}
			MQS.isLocalIndexTab =false;
			// No new subscription follows for China: startRefresh(1) only runs updateChinaTime.
			unsubscribeQuotes(displayedCodes, fieldList);
			currentTab = 1;
			MarketMainFragment2.chartButton.setVisibility(View.GONE);
			MarketMainFragment2.refreshButton.setVisibility(View.VISIBLE);
			displayedCodes.clear();
			displayedCodes.addAll(chinaCodes);
			QuoteHelper.setMarketTabSelected(tabViews,this.currentTab);
			resetIndexData();
            startRefresh(1);
			// lastUpdateTime holds the previous fetch, or is empty if none has returned yet, until
			// the new fetch rewrites the line.
			timeView.setText(MQS.appResources.getString(R.string.tip_market_indexes_china).replace("[time]", lastUpdateTime));

			break;

		case R.id.market_indexes_iv3:
			// The global tab hides the list in favour of the popup, yet still requests its codes
			// through startRefresh(2).
			setContentVisible(true);
			if(currentTab==2){
				break;
			}
            MQS.isLocalIndexTab =false;
			unsubscribeQuotes(displayedCodes, fieldList);
			displayedCodes.clear();
			displayedCodes.addAll(globalCodes);
			currentTab = 2;
			MarketMainFragment2.chartButton.setVisibility(View.GONE);
			MarketMainFragment2.refreshButton.setVisibility(View.GONE);
			QuoteHelper.setMarketTabSelected(tabViews,this.currentTab);
			resetIndexData();
            startRefresh(2);
			timeView.setText(MQS.appResources.getString(R.string.tip_market_indexes_global));

			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		// Landscape is off while paused, and onResume turns it back on for tabs 0 and 1 only.
		MQS.isLandscapeAllowed = false;
		super.onPause();
		unsubscribeQuotes(displayedCodes, fieldList);
		loadingView.setVisibility(View.GONE);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refills the code lists if they come back empty.
		if(hkCodes.size() == 0) {
			initCodeLists();
		}
		// Nothing is fetched on resume for the global tab, and landscape stays off there.
		if (currentTab != 2) {
			MQS.isLandscapeAllowed = true;
			// The refresh button is hidden first and shown again only for tab 1 or refreshMode
			// "0".
			MarketMainFragment2.refreshButton.setVisibility(View.GONE);
			if(currentTab==1){
				if(displayedCodes.size() == 0) {
				displayedCodes.addAll(chinaCodes);
				}
				MarketMainFragment2.refreshButton.setVisibility(View.VISIBLE);
				updateChinaTime();
			}else{
				if (currentTab == 0) {
					if (displayedCodes.size() == 0) {
						displayedCodes.addAll(hkCodes);
					}
				} else if (displayedCodes.size() == 0) {
					displayedCodes.addAll(globalCodes);
				}
				// AppSettings.refreshMode "1" requests with "2", and "0" requests with "1" and shows refresh.
				// "2" and "3" poll every 3000 or 5000 ms, first at once. Any other value requests
				// nothing.
				if (AppSettings.refreshMode.equals("1")) {
					refreshList(currentTab, "2");
				} else if (AppSettings.refreshMode.equals("0")) {
					MarketMainFragment2.refreshButton.setVisibility(View.VISIBLE);
					refreshList(currentTab, "1");
				} else if (AppSettings.refreshMode.equals("2")) { //every 3 sec
					restartTimer();
					timer.scheduleAtFixedRate(timerTask, 0, 3000);
				} else if (AppSettings.refreshMode.equals("3")) { //every 5 sec
					restartTimer();
					timer.scheduleAtFixedRate(timerTask, 0, 5000);
				}
			}
		}
	}

	public class IndexAdapter extends BaseAdapter {
		private ArrayList<String> items = new ArrayList<String>();
		/**
		 * Copies the list, so later edits to displayedCodes do not reach the rows until the next
		 * call.
		 */
		private void setItems(List<String> items) {
			this.items = new ArrayList<String>(items);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the code.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(MQS.appContext).inflate(R.layout.market_indexes_list_logout, parent, false);
				ViewGroup.LayoutParams params = convertView.getLayoutParams();
				// Row height is the product of MQS.labelSize and the text and default scale
				// factors, overriding the layout's own height.
				params.height = (int) (MQS.labelSize * MQS.textScale * MQS.defaultScale);
				convertView.setLayoutParams(params);
				convertView.requestLayout();

				holder = new ViewHolder();

				holder.indexView = (TransTextView) convertView.findViewById(R.id.market_indexes_list_index);
				holder.newestView = (TransTextView) convertView.findViewById(R.id.market_indexes_list_newest);
				holder.changeView = (TransTextView) convertView.findViewById(R.id.market_indexes_list_change);
				holder.changePerView = (TransTextView) convertView.findViewById(R.id.market_indexes_list_changeper);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String code = items.get(position);            
			// Without a quote the row is returned without new text, so it shows whatever the
			// recycled view held.
			final StockQuote indexQuote = indexDataMap.get(code);

            if (indexQuote != null) {

				// The highlight appears only on the HK tab and never on row 0, matching the click
				// rule in initViews.
				if(code.equals(selectedCode)&&MQS.isLocalIndexTab &&position>=1){
				convertView.setBackgroundColor(0xFFCCE0FF); // light blue, under which the red and green figures stay readable
				}else{
				convertView.setBackgroundColor(Color.TRANSPARENT);	
				}
			// Overwritten below by the localized name.
			holder.indexView.setText(indexQuote.getIndexName());

			String indexText = "";
				
			// Each indexNameMap entry is an array read at index 1 for "sc", 2 for "en" and 0
			// otherwise, keyed from the tab's key array at the same position; HK row 1, for
			// example, reads hkCodeKeys[1], "HSI".
			if(currentTab == 0){
				if(MQS.isLanguage("sc")){
					 indexText = MQS.indexNameMap.get(hkCodeKeys[position])[1];
					}
				else if(MQS.isLanguage("en")){
					 indexText = MQS.indexNameMap.get(hkCodeKeys[position])[2];
					}
				else{
					 indexText = MQS.indexNameMap.get(hkCodeKeys[position])[0];
					}
				}
				else if(currentTab == 1){
				if(MQS.isLanguage("sc")){
						indexText = MQS.indexNameMap.get(chinaCodeKeys[position])[1];
				}
				else if(MQS.isLanguage("en")){
						indexText = MQS.indexNameMap.get(chinaCodeKeys[position])[2];
						}
						else{
						indexText = MQS.indexNameMap.get(chinaCodeKeys[position])[0];
						}
					}
					else if(currentTab == 2){
						// Uses the same realtime flag as initCodeLists, so row 4 is KLSE in the
						// ten-entry list and NDI in the seven-entry one.
						if(MQS.isRealtimeFlag){ 
							if (MQS.isLanguage("sc")) {
							indexText = MQS.indexNameMap.get(globalFullKeys[position])[1];
							} else if (MQS.isLanguage("en")){
							indexText = MQS.indexNameMap.get(globalFullKeys[position])[2];
							} else {
							indexText = MQS.indexNameMap.get(globalFullKeys[position])[0];
							}
						}else{
							if (MQS.isLanguage("sc")) {
								indexText = MQS.indexNameMap.get(globalCodeKeys[position])[1];
							} else if (MQS.isLanguage("en")){
								indexText = MQS.indexNameMap.get(globalCodeKeys[position])[2];
							} else {
								indexText = MQS.indexNameMap.get(globalCodeKeys[position])[0];
							}
						}			
					}
				
				holder.indexView.setText(indexText);
				// HK row 0 shows getFirstNewest instead of getNewest.
				if (currentTab == 0 && position == 0) {
					holder.newestView.setText(indexQuote.getFirstNewest());
				} else {
					holder.newestView.setText(indexQuote.getNewest());
				}
					holder.changeView.setText(indexQuote.getChange());
					holder.changePerView.setText(indexQuote.getChangePercent());
				
					int[] styles = null;
					// The color comes from the change text, with black as the default, and is
					// applied alike to price, change and percent; with a null change the colors
					// stay as they were.
					if(indexQuote.getChange()!=null){
                        styles = PriceColorHelper.getChangeStyleWithColor(MQS.mainActivity, indexQuote.getChange(),R.color.black);
					}
					if (styles != null) {						
						holder.changeView.setTextColor(styles[0]);
						holder.newestView.setTextColor(styles[0]);
						holder.changePerView.setTextColor(styles[0]);
					};
				}
				return convertView;
			}
			
			private class ViewHolder {
				TransTextView indexView, newestView, changeView, changePerView;
			}
	}
    
    private void updateChinaTime() {
        // Snapshot taken on the calling thread, because displayedCodes can change while the
        // network call runs.
        final List<String> codes = new ArrayList<String>(displayedCodes);
        new Thread() {
            @Override
            public void run() {
                super.run();
                String joinedCodes = "";
                for (String s : codes) {
                    // Each code is followed by a comma, so ["CSI.000300","CSI.000001"] gives
                    // "CSI.000300,CSI.000001,".
                    joinedCodes += s + ",";
                }
                // Blocking fetch with the market_chinaindex resource string; the result is kept so
                // later switches to tab 1 can show it at once.
                lastUpdateTime = ServerSession.fetchHkCode(MQS.appResources.getString(R.string.market_chinaindex), joinedCodes);
								
                // Skips the text update if the user has left the China tab in the meantime.
                if (timeView != null && currentTab == 1) {
					// A new Thread has no Looper, so myLooper returns null and the post branch is
					// the one that runs, which keeps view access on the main thread.
					if (Looper.myLooper() == Looper.getMainLooper()) {
                    	timeView.setText(MQS.appResources.getString(R.string.tip_market_indexes_china).replace("[time]", lastUpdateTime));
					}else{
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                timeView.setText(MQS.appResources.getString(R.string.tip_market_indexes_china).replace("[time]", lastUpdateTime));
                            }
                        });
					}

                }
            }
        }.start();
    }

    /**
     * Only one timer and task exist at a time; restartTimer cancels the previous pair before
     * creating new ones.
     */
    Timer timer;
    TimerTask timerTask;

    /**
     * Tab 1 always takes the China fetch. Other tabs follow AppSettings.refreshMode as in onResume.
     */
    private void startRefresh(int tabIndex) {
        // Unlike refreshList, this sends displayedCodes directly and does not show the loading
        // view.
        if (tabIndex == 1) {
            updateChinaTime();
            return;
        }
        if (AppSettings.refreshMode.equals("1")) {
            sendQuoteRequest(displayedCodes, fieldList,"2");
        } else if (AppSettings.refreshMode.equals("0")) {
            sendQuoteRequest(displayedCodes, fieldList,"1");
        } else if (AppSettings.refreshMode.equals("2")) { //every 3 sec
            restartTimer();
            timer.scheduleAtFixedRate(timerTask, 0, 3000);
        } else if (AppSettings.refreshMode.equals("3")) { //every 5 sec
            restartTimer();
            timer.scheduleAtFixedRate(timerTask, 0, 5000);
        }
    }

    private void stopTimer() {
        // Cancels the task before the timer and nulls both fields, so repeated calls are harmless
        // and the next restartTimer starts fresh.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void restartTimer() {
        stopTimer();
        // A daemon Timer, so its thread does not keep the process alive. A fresh TimerTask is
        // needed each time because a task can be scheduled only once and a cancelled Timer accepts
        // no new tasks.
        timer = new Timer(true);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick only posts message 201 to msgHandler; the timer thread touches no
                // views.
                msgHandler.sendEmptyMessage(201);
            }
        };
    }
}
