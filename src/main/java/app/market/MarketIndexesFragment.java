/*
 * Shows a list of market indexes under China and global tabs, filling one shared row list from
 * background work and drawing it on the handler thread. onCreateView runs initViews, which wires
 * the views and tabs and builds the CSI code string and the update codes. loadData then fetches by
 * the current data type on a new thread, and onDataReceived filters pushed quotes on a pool
 * thread. Each path posts a message code (0 local, 1 China, 2 global) that onMessage turns into
 * adapter rows and a time caption. Both the loaders and onMessage lock itemList, and currentTab
 * decides whether late results are kept.
 */
package app.market;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapters.MarketIndexAdapter;
import app.fragment.RefreshContentFragment;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.quote.parser.IndexParser;
import app.ranking.QuoteHelper;
import app.server.ServerSession;
import app.quote4.StockFormatter;

public class MarketIndexesFragment extends RefreshContentFragment implements View.OnClickListener{
	/**
	 * The three name arrays below hold six entries each, in the same order as these codes;
	 * fillIndexItem picks a name by position, not by code.
	 */
	private String[] csiCodes = {"CSI.000300","CSI.000001","CSI.000010",
			"CSI.000009","CSI.000002","CSI.000003"
	};
	/**
	 * Written by loader threads and read in onMessage for the caption; the L branch replaces a
	 * missing value with "".
	 */
	private String timestamp = "";
	private String[] namesSimplified = {
			"沪深300" ,
			"上证综合指数",
			"上证180指数",
			"上证380指数",
			"上海A股指数",
			"上海B股指数"
	};
	private String[] namesTraditional = {
			"滬深300" ,"上證綜合指數","上證180指數","上證380指數","上海A股指數","上海B股指數"
	};
	private String[] namesEnglish = {
			"CSI300" ,"Shanghai Composite","SSE 180","SSE 380","Shanghai A Share","Shanghai B Share"
	};

	private TextView globalPopupView;
	private TransTextView tabLocal,tabChina,tabGlobal;
	private TransTextView[] tabs;
	private ListView listView;
	private IndexParser dataSource;
	private MarketIndexAdapter adapter;
	/**
	 * The same list object is handed to the adapter, so it is only changed while holding its own
	 * lock.
	 */
	private ArrayList<HashMap<String,Object>> itemList = new ArrayList<HashMap<String,Object>>();

	/**
	 * Built in initViews as every code followed by a comma, e.g.
	 * "CSI.000300,CSI.000001,...,CSI.000003," with a trailing comma.
	 */
	private String csiCodeList ="";


	/**
	 * 0 is shared by the local and China tabs and 1 is the global tab; results for another tab are
	 * dropped against this value.
	 */
	private int currentTab;
	private String dataUrl;
	private String lastUrl = "";
	/**
	 * One of "L", "C" or "G", picking the branch in loadData.
	 */
	private String dataType;

	private View rootView;
	private LinearLayout listTitle,loadingView;
	private TextView timeText;

	@Override
	public void onDataReceived(List<QuoteItem> items) {
		// The setters copy both lists, so the pool thread works on snapshots rather than lists
		// that may change while it runs.
		QuoteFilterTask task=new QuoteFilterTask();
		task.setCodes(updateCodes);
		task.setQuotes(items);
		MQS.threadPool1.execute(task); 
	}

	class QuoteFilterTask implements Runnable {
		private List<String> codes;
		private List<QuoteItem> quotes;

		public void setCodes(List<String> codes) {
			this.codes=new ArrayList<String>(codes);
		}

		public void setQuotes(List<QuoteItem> quotes) {
			this.quotes=new ArrayList<QuoteItem>(quotes);;
		}

		@Override
		public void run() {
			ArrayList<HashMap<String, Object>> indexRows = new ArrayList<HashMap<String, Object>>();
			// Only QuoteGroup items are read; each field whose code is non-empty and listed in
			// codes yields one row, and its position within the group picks the display name.
			for (QuoteItem q : quotes) {
				if (q instanceof QuoteGroup) {
					QuoteGroup quoteGroup = (QuoteGroup) q;
					if (quoteGroup.getFieldCount() > 0) {
						List<QuoteField> fields = quoteGroup.getFields();
						for (int i=0;i<fields.size();i++) {
							String id = fields.get(i).getCode();
							Map<String, Object> map = fields.get(i).getValues();
							if (id != null && !"".equals(id)) {
								if (codes.contains(id)) {
									HashMap<String, Object> indexRow = new HashMap<String, Object>();
									fillIndexItem(i,map,indexRow);
									indexRows.add(indexRow);
								}
							}
						}
					}
				}
			}
			// Message 1 carries the new rows in obj; onMessage ignores them unless currentTab is
			// 0.
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = indexRows;
			msgHandler.sendMessage(msg);
		}

	} 

	/**
	 * Adds an entry only for keys present in map; a present key with a null value gives "". The
	 * sign prefix is added only when the value is above zero, so 0.0 gets no "+". index must be 0
	 * to 5, since each name array has six entries.
	 */
	private void fillIndexItem(int index,Map<String,Object> map,HashMap<String,Object> item){
		if(map.containsKey("34")){
			item.put("nominal", (map.get("34")==null)?"":StockFormatter.roundToThreeDecimals(map.get("34").toString()));
		}
		if(map.containsKey("36")){
			item.put("percentagechange",(map.get("36")==null||map.get("36")==null)?"": (((Double)map.get("36")) > 0 ? "+":"")+ StockFormatter.formatFixedDecimals(3, (Double)map.get("36")) + "%");
		}
		if(map.containsKey("40")){
			item.put("change",(map.get("40")==null||map.get("40")==null)?"":(((Double)map.get("40")) > 0 ? "+":"")+ StockFormatter.formatFixedDecimals(3, (Double)map.get("40") ));
		}
		if(MQS.isLanguage("tc")){
			item.put("indexname",namesTraditional[index]);
		}else if(MQS.isLanguage("sc")){
			item.put("indexname",namesSimplified[index]);
		}else if(MQS.isLanguage("en")){
			item.put("indexname",namesEnglish[index]);
		}else{
			// With a language other than tc, sc or en the row gets no "indexname" entry.
			return;
		}
	}
	
	private void initViews(){
		// Reset so a second initViews does not append the codes twice; the contains check likewise
		// keeps updateCodes free of duplicates.
		csiCodeList = "";
		for (int i=0; i<csiCodes.length;i++){
			csiCodeList += csiCodes[i] + ",";
			if (!updateCodes.contains(csiCodes[i])) updateCodes.add(csiCodes[i]);
		}
		timeText=(TextView) rootView.findViewById(com.google.firebase.R.id.time);
		timeText.setVisibility(View.VISIBLE);
		listTitle =(LinearLayout) rootView.findViewById(R.id.list_title);
		globalPopupView=(TextView) rootView.findViewById(R.id.global_popup_textview);
		
		listView=(ListView)rootView.findViewById(R.id.market_indexes_listview);
		adapter=new MarketIndexAdapter(MQS.appContext, itemList,currentTab);
		onTabSelected(currentTab);
		listView.setAdapter(adapter);
		tabLocal = (TransTextView) rootView.findViewById(R.id.market_indexes_iv1);
		tabChina = (TransTextView) rootView.findViewById(R.id.market_indexes_iv2);
		tabGlobal = (TransTextView) rootView.findViewById(R.id.market_indexes_iv3);
		// Only the China and global tabs are passed for highlighting; the local tab is hidden just
		// below.
		tabs = new TransTextView[]{ tabChina,tabGlobal};
		loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
		//init datasource
		dataSource = new IndexParser();
		tabLocal.setOnClickListener(this);
		tabLocal.setVisibility(View.GONE);
		tabChina.setOnClickListener(this);
		tabGlobal.setOnClickListener(this);

		globalPopupView.setOnClickListener(this);

		MarketMainFragment.chartButton.setOnClickListener(this);
		MarketMainFragment.chartButton.setVisibility(View.GONE);

		// Starts in China mode; the C branch of loadData ignores the URL, so the local URL set
		// here is used only once dataType becomes "L".
		dataType = "C";

		if (MQS.isPriceAlertEnabled){
			dataUrl = MQS.appResources.getString(R.string.indexurl_dl60)+"?type=local";
		} else {
			dataUrl = MQS.appResources.getString(R.string.indexurl)+"?type=local";
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
		});
		QuoteHelper.setMarketTabSelected(tabs, currentTab);
		// setGlobalMode changes the list views only when all four were found, and it hides the
		// shared refresh button while global mode is on.
		setGlobalMode(false);
	}

	public void onTabSelected(int position) {
	}

	private void setGlobalMode(boolean enableGlobalMode) {
		if (listView != null && timeText !=null && globalPopupView!=null && listTitle !=null) {
			listView.setVisibility(enableGlobalMode ? View.GONE : View.VISIBLE);
			timeText.setVisibility(enableGlobalMode ? View.GONE : View.VISIBLE);
			listTitle.setVisibility(enableGlobalMode ? View.GONE : View.VISIBLE);
			globalPopupView.setVisibility(enableGlobalMode ? View.VISIBLE : View.GONE);
		}
		if(MarketMainFragment.refreshButton != null){
			MarketMainFragment.refreshButton.setVisibility(enableGlobalMode ? View.GONE : View.VISIBLE);
		}

	}

	/**
	 * true shows the list and hides the loading view, false does the reverse; loadData passes
	 * false before fetching and onMessage passes true once rows arrive.
	 */
	private void setLoadingVisible(boolean visible) {
		if (visible) {
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	public void loadData(final String type,final String url) {
		setLoadingVisible(false);

		// 使用子线程
		new Thread() {
			public void run() {
				super.run();
				// The parsed rows replace itemList only if the user is still on tab 0; message 0
				// is sent either way so the loading view is cleared.
				if (type.equals("L")){
					HashMap<String,Object> map = dataSource.parseLocal(ServerSession.fetchUrlWithBrace(url));
					timestamp = (String)map.get("timestamp");
					if(timestamp == null) timestamp = "";
					// 处理响应
					ArrayList<HashMap<String,Object>> temp = (ArrayList<HashMap<String,Object>>)map.get("local");
					synchronized (itemList) {
						if(currentTab == 0){
							itemList.clear();
							itemList.addAll(temp);		
						}
					}
					msgHandler.sendEmptyMessage(0);
				} else if (type.equals("C")){
					// No message is sent here; the China list is filled only when onDataReceived's
					// task posts message 1.
					timestamp = ServerSession.fetchHkCode(MQS.appResources.getString(R.string.market_chinaindex), csiCodeList);
				} else if (type.equals("G")){
					// Rows are kept only if tab 2 is current.
					ArrayList<HashMap<String,Object>> temp = dataSource.parseSortedIndexes(ServerSession.fetchUrlWithBrace(url));
					synchronized (itemList) {
						if(currentTab == 2){
							itemList.clear();
							itemList.addAll(temp);
						}
					}
					msgHandler.sendEmptyMessage(2);
				}
			};
		}.start();
	}

	@Override
	public void onMessage(Message msg) {
		synchronized (itemList) {
			// China quotes that arrive after switching to the global tab are dropped, but the
			// loading view is still hidden.
			if (msg.what == 1 && currentTab != 0) {
				loadingView.setVisibility(View.GONE);
				return;
			}
			setLoadingVisible(true);
			if (msg.what == 0) {
				setGlobalMode(false);
				adapter.setRows(itemList);
				adapter.setSelected(currentTab);
				adapter.notifyDataSetChanged();
				if (MQS.isPriceAlertEnabled){
					timeText.setText((MQS.appResources.getString(R.string.tip_market_indexes_hk_dl60)).replace("[time]", timestamp));
				} else {
					timeText.setText((MQS.appResources.getString(R.string.tip_market_indexes_hk_dl15)).replace("[time]", timestamp));
				}
			} else if (msg.what == 1) {
				setGlobalMode(false);
				ArrayList<HashMap<String, Object>> newList = (ArrayList<HashMap<String, Object>>) msg.obj;
				// A null row list keeps the current rows.
				if (newList != null){
					itemList.clear();
					itemList.addAll(newList);
				}
				adapter.setRows(itemList);
				// the China list is the adapter's page 1: its page 0, whose first row is the market
				// turnover, is the Hong Kong list (this page's China tab is its tab 0)
				adapter.setSelected(1);
				adapter.notifyDataSetChanged();
				timeText.setText((MQS.appResources.getString(R.string.tip_market_indexes_china)).replace("[time]", timestamp));
			} else if (msg.what == 2) {
				// Global mode hides the list and caption in favour of the popup text.
				setGlobalMode(true);
				adapter.setRows(itemList);
				adapter.setSelected(currentTab);
				adapter.notifyDataSetChanged();
				timeText.setText((MQS.appResources.getString(R.string.tip_market_indexes_global)));
			}
		}
	}

	@Override
	public void onCodeChanged(String code) {
		super.onCodeChanged(code);
		// Reloads with whatever type and URL the last tab choice left.
		loadData(dataType, dataUrl);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		// This is the only path back to type "L", and its tab is hidden in initViews.
		case R.id.market_indexes_iv1:
			if (currentTab == 0) {
				return;
			}else{
				MQS.isLocalIndexTab=true;
				currentTab = 0;
				QuoteHelper.setMarketTabSelected(tabs, currentTab);
				dataType = "L";
				if (MQS.isPriceAlertEnabled){
					dataUrl = MQS.appResources.getString(R.string.indexurl_dl60)+"?type=local";
				} else {
					dataUrl = MQS.appResources.getString(R.string.indexurl)+"?type=local";
				}
				loadData(dataType, dataUrl);
			}
			break;
		case R.id.market_indexes_iv2:
			// Ignored while currentTab is 0, which covers both the local and the China tab.
			if (currentTab == 0) {
				return;
			}else{
				MQS.isLocalIndexTab=false;
				currentTab = 0;
				QuoteHelper.setMarketTabSelected(tabs, currentTab);
				dataType = "C";
				dataUrl = "";
				loadData(dataType, dataUrl);
			}
			break;
		case R.id.market_indexes_iv3:
			// Global mode is applied before the early return, so it is shown again on a repeat
			// click; no load is started for this tab.
			setGlobalMode(true);
			if (currentTab == 1) {
				return;
			}else{
				MQS.isLocalIndexTab=false;
				currentTab = 1;
				QuoteHelper.setMarketTabSelected(tabs, currentTab);
				dataType = "G";
			}
			break;
		case R.id.global_popup_textview:
			// Confirming opens the global index link in an external viewer; cancelling only closes
			// the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getActivity().getString(R.string.global_popup_msg));
			builder.setPositiveButton(getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MQS.mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.global_index_link))));
				}
			});
			builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.btn_chart:
			// An empty default code means no chart is opened.
			if (!MQS.defaultIndexCode.equals("")) {
				MQS.showChart(MQS.mainActivity,MQS.defaultIndexCode);
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before initViews, which reads shared state for the first tab.
		MQS.isLocalIndexTab=true;

		rootView = inflater.inflate(R.layout.market_indexes, null);
		initViews();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restores the shared refresh button that global mode may have hidden.
		if(MarketMainFragment.refreshButton != null) MarketMainFragment.refreshButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Landscape is allowed only while this fragment is resumed on a non-global tab.
		MQS.isLandscapeAllowed=false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming on the global tab starts no load, since that tab shows only the popup text.
		if (currentTab != 1) {
			MQS.isLandscapeAllowed=true;
			loadData(dataType, dataUrl);
		}
	}
}
