/*
 * Shows a list of currency-pair rates fetched over HTTP. onResume and the refresh button both call
 * loadRates, which shows the loading view and starts a background thread. That thread fetches the
 * forex URL, parses it, copies the result into responseData and rebuilds rateMap and pairKeys, all
 * while holding the responseData lock. It then posts message 1, and onMessage handles it on the
 * handler's thread by hiding the loading view and giving pairKeys and rateMap to the adapter under
 * the same lock. initViews runs from onCreateView and must run before loadRates, because loadRates
 * uses the views and the url that initViews sets.
 */
package app.forex;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapters.ForexListAdapter;
import app.quote.parser.CurrencyRateParser;
import app.server.ServerSession;
import quote.QuoteItem;
import app.fragment.BaseFragment;
import model.ForexQuote;
import app.quote4.StockFormatter;

public class ForexRatesFragment extends BaseFragment{
	private ForexListAdapter adapter;
	private ListView listView;
	private LayoutInflater inflater;
	private View rootView;
	private LinearLayout loadingView;
	/**
	 * Shared between the fetch thread and the handler, and also used as the lock that guards
	 * rateMap and pairKeys. It is cleared and refilled rather than replaced, so the lock object
	 * never changes.
	 */
	private ArrayList<Object> responseData = new ArrayList<>();
	private Map<String, Object> rateMap = new HashMap<>();
	private List<String> pairKeys = new ArrayList<>();
	private String url;

	private ImageView refreshButton;

	@Override
	public void onDataReceived(List<QuoteItem> data) {
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 1:
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Holding the lock means the adapter never receives a pair list and a rate map while
			// buildRateMap is halfway through replacing them.
			synchronized (responseData) {
				adapter.updateItems(pairKeys, rateMap);
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MQS.currentFragment = this;
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.forex_main, null, false);
		initViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadRates();
	}

	private void initViews() {
		refreshButton = (ImageView) rootView.findViewById(R.id.refresh);
		listView = (ListView) rootView.findViewById(R.id.forex_listview);
		loadingView=(LinearLayout)rootView.findViewById(R.id.fullscreen_loading_style);
		url = MQS.appResources.getString(R.string.forex_url);
		adapter = new ForexListAdapter(inflater);
		listView.setAdapter(adapter);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRates();
			}
		});
	}
	private void loadRates(){
		loadingView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		new Thread(){
			public void run() {
				try {
				String responseStr = ServerSession.fetchUrlWithBrace(url);
				CurrencyRateParser parser = new CurrencyRateParser();
				// Index 1 of the parsed list holds the rate rows that buildRateMap reads.
				ArrayList<Object> responseData = parser.parseRates(responseStr);
				synchronized (ForexRatesFragment.this.responseData) {					
					ForexRatesFragment.this.responseData.clear();
					ForexRatesFragment.this.responseData.addAll(responseData);
					buildRateMap();
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even when the fetch or the parse throws, so the loading view is hidden
				// either way; after a failure the adapter gets the previous pairs and rates again.
				messageHandler.sendEmptyMessage(1);
			};
		}.start();
	}

	private void buildRateMap(){
		// rateMap was just replaced with an empty map, so a quote is reused only when the same
		// pair appears twice in one response; pairKeys then holds that key twice.
		pairKeys = new ArrayList<>();
		rateMap = new HashMap<>();
		Map<String,String> pairKeyMap = new HashMap<>();
		// currs and keys are parallel arrays: currs[i] maps to keys[i], so CNY maps to "USD/CNY".
		// This lets a currency code be looked up to its standard pair notation.
		String[] currs = new String[]{"HKD","CNY","JPY","EUR","GBP","CHF","AUD","NZD","CAD"};
		String[] keys = new String[]{"USD/HKD","USD/CNY","USD/JPY","EUR/USD","GBP/USD","USD/CHF","AUD/USD","NZD/USD","USD/CAD"};
		for(int i = 0;i<9;i++){
			pairKeyMap.put(currs[i],keys[i]);
		}

		ForexQuote quote;
		ArrayList<HashMap<String, String>> quoteRates = (ArrayList<HashMap<String, String>>) responseData.get(1);
		for (HashMap<String, String> rate : quoteRates) {
			String curr1Code = rate.get("againCurrCode"), curr2Code = rate.get("currCode");
			// The key puts currCode first and againCurrCode second. For example, currCode "HKD"
			// with againCurrCode "USD" gives "HKD/USD".
			String pairKey = curr2Code + "/" + curr1Code;
			pairKeys.add(pairKey);
			quote = (ForexQuote) rateMap.get(pairKey);
			
			
			if (quote == null){
				quote = new ForexQuote();
				rateMap.put(pairKey, quote);
			}
			// the display name follows the currency order of the standard pair notation
			String pair=pairKeyMap.get(curr2Code);
			// Example: currCode HKD with againCurrCode USD finds "USD/HKD"; USD is at index 0 and
			// HKD follows it, so the name becomes the USD name, then the HKD name. For currCode
			// EUR with againCurrCode USD, the pair "EUR/USD" starts with EUR, so the second branch
			// names it EUR then USD. If neither branch matches, the quote keeps whatever name it
			// had.
			if(pair.indexOf(curr2Code)>pair.indexOf(curr1Code)&&pair.indexOf(curr1Code)==0){
				String name1,name2;
				// Each indexNameMap entry holds a currency's names by language: index 2 for "en",
				// index 1 for "sc", and index 0 for any other language.
				if(MQS.isLanguage("en")){
					name1 = MQS.indexNameMap.get(curr2Code)[2];
					name2 = MQS.indexNameMap.get(curr1Code)[2];
				}else if(MQS.isLanguage("sc")){
					name1 = MQS.indexNameMap.get(curr2Code)[1];
					name2 = MQS.indexNameMap.get(curr1Code)[1];
				}else{
					name1 = MQS.indexNameMap.get(curr2Code)[0];
					name2 = MQS.indexNameMap.get(curr1Code)[0];
				}
				
				quote.setName(name2+"/"+name1);
			}else if(pair.indexOf(curr2Code)<pair.indexOf(curr1Code)&&pair.indexOf(curr2Code)==0){
				String name1,name2;
				if(MQS.isLanguage("en")){
					name1 = MQS.indexNameMap.get(curr2Code)[2];
					name2 = MQS.indexNameMap.get(curr1Code)[2];
					}else if(MQS.isLanguage("sc")){
					name1 = MQS.indexNameMap.get(curr2Code)[1];
					name2 = MQS.indexNameMap.get(curr1Code)[1];
					}else{
					name1 = MQS.indexNameMap.get(curr2Code)[0];
					name2 = MQS.indexNameMap.get(curr1Code)[0];
					}
				quote.setName(name1+"/"+name2);
			}
			// set data
			quote.setBid(StockFormatter.roundToFourDecimals(rate.get("Bid")));
			quote.setAsk(StockFormatter.roundToFourDecimals(rate.get("Ask")));
			quote.setChange(StockFormatter.formatWithSign(StockFormatter.roundToFourDecimals(rate.get("Change"))));
			quote.setPercentChange(rate.get("PercentChange"));
		}
	}
}
