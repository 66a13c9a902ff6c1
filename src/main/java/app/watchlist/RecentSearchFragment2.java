/*
 * Lists the codes in the search history with a quote fetched over HTTP. onResume first runs
 * prepareCodes, which copies MQS.searchHistory into codes, gives each code a blank StockQuote and
 * builds the "?code=" query. It then runs loadPortfolio, which fetches and parses on a new thread,
 * splits the rows into validItems and removedCodes, and posts a result message. onMessage drops
 * the removed codes, copies row values into quotes through updateQuotes and gives the adapter a
 * copy of codes. validItems is the lock for the lists that the worker thread and the message
 * handler share.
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

import app.fragment.RefreshContentFragment;
import app.model.StockQuote;
import app.quote.parser.FuturesJsonParser;
import quote.QuoteItem;
import app.server.ServerSession;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

public class RecentSearchFragment2 extends RefreshContentFragment{

	private View rootView;
	private TouchInterceptor listView;
	private RecentSearchAdapter adapter;
	/**
	 * Rows from the last fetch that passed the name/price check; created in initViews, and also
	 * used as the monitor for the shared lists.
	 */
	ArrayList<HashMap<String, String>> validItems;
	ArrayList<HashMap<String, String>> allItems;
	/**
	 * Raw parser result: index 0 holds the update time and index 1 the list of row maps.
	 */
	ArrayList<Object> fetchedItems;
	private FuturesJsonParser parser;
	List<String> codes = new ArrayList<String>();
	Map<String,StockQuote> quotes = new HashMap<String,StockQuote>();
	/**
	 * Query suffix built by prepareCodes and appended to the portfolio_dl URL.
	 */
	private String codeQuery = "";
	TransTextView timeView;
	String updateTime = "--";
	/**
	 * Codes whose fetched rows had no usable name or price; filled by the worker thread and
	 * removed from codes in onMessage.
	 */
	List<String> removedCodes = new ArrayList<String>();
	private String refreshLabel = "";
	private LinearLayout loadingView;

	private void initViews() {
		// validItems, allItems and parser are only created here, so loadPortfolio and
		// updateQuotes, which lock on validItems and parser, need this to have run with a non-null
		// rootView.
		if(rootView!=null){
			refreshLabel = MQS.appResources.getString(R.string.tip_submenu_refresh);
			loadingView = (LinearLayout)rootView.findViewById(R.id.fullscreen_loading_style);
			listView = (TouchInterceptor) rootView.findViewById(R.id.listView);
			timeView = (TransTextView)rootView.findViewById(R.id.time);
			adapter = new RecentSearchAdapter();
			listView.setAdapter(adapter);
			validItems = new ArrayList<HashMap<String, String>>();
			allItems = new ArrayList<HashMap<String, String>>();
			parser = new FuturesJsonParser();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes the adapter's own copy of the codes, so the row and the
					// code match.
					MQS.currentStockCode = adapter.codes.get(position);
					MQS.isShMarket = false;
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);
				}
			});
		}
	}

	/**
	 * Set the ListView visible or not.
	 */
	private void setListVisible(boolean isVisible){
		// Shows either the time and list or the full-screen loading view, never both.
		if(isVisible){
			timeView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}else{
			timeView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Request service to get the watchList status and newest quotation of the stock.
	 */
	private void loadPortfolio(){
		// With no codes no request is made and the views keep their current visibility.
		if(codes.size()>0){
			setListVisible(false);
			new Thread(){
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					ArrayList<Object> result;
					// The parser is locked because onResume and onCodeChanged can each start a
					// fetch thread that runs at the same time.
					synchronized (parser) {
						result = parser.parseTimestampedQuotes(
								ServerSession.fetchUrlWithBrace(MQS.appResources
								.getString(R.string.portfolio_dl)+codeQuery));
					}
					synchronized (validItems) {
						fetchedItems = result;
						// A result needs at least the time and the row list; anything shorter is
						// reported as SERVICE_FAIL.
						if(fetchedItems.size() >= 2){
							updateTime = fetchedItems.get(0).toString();
							allItems.clear();
							validItems.clear();
							removedCodes.clear();
							// Unchecked cast: the second parser entry is expected to be a list of
							// row maps keyed by field name.
							allItems.addAll((ArrayList<HashMap<String, String>>) (fetchedItems.get(1)));
							for (HashMap<String, String> row : allItems) {
								// A row is kept if any of the three names or the nominal price
								// holds something other than null, "-" or "--". Otherwise its code
								// is recorded in removedCodes and dropped from codes on the UI
								// thread, so the adapter gets no row for it.
								if ((row.get("stknametc") != null && !row.get("stknametc").equals("-") && !row.get("stknametc").equals("--"))
										|| (row.get("nominal") != null && !row.get("nominal").equals("-") && !row.get("nominal").equals("--"))
										|| (row.get("stknamesc") != null && !row.get("stknamesc").equals("-") && !row.get("stknamesc").equals("--"))
										|| (row.get("stknameeng") != null && !row.get("stknameeng").equals("-") && !row.get("stknameeng").equals("--"))) {
									validItems.add(row);
								} else {
									removedCodes.add(row.get("code"));
								}
							}
							// Only the message is sent here; the handler later reads the lists
							// under the same validItems lock.
							msgHandler.sendEmptyMessage(SERVICE_CALL_SUCCESS);
						}else{
							msgHandler.sendEmptyMessage(SERVICE_FAIL);
						}
					}
				}

			}.start();
		}
	}

	/**
	 * Prepare the list of code for adapter loading.
	 */
	private void prepareCodes(){
		// Exceptions are only printed, so codes and quotes may be left partly filled.
		try {
			codes.clear();
			quotes.clear();
			// Example: history ["1", "700"] gives "?code=1,700" once the trailing comma is cut
			// off.
			codeQuery = "?code=";
			codes.addAll(MQS.searchHistory);
			if(codes.size()>0){
				for(String code:codes){
					codeQuery += code+",";
					quotes.put(code, new StockQuote());
				}
				codeQuery = codeQuery.substring(0, codeQuery.length()-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update the quote to the list by code.
	 */
	private void updateQuotes() {
		synchronized (validItems) {
			for (HashMap<String, String> item : validItems) {
				// The code is passed through Integer.parseInt, so "00700" becomes "700" before the
				// lookup in quotes, which is keyed by the search-history strings; a non-numeric
				// code makes parseInt throw.
				String code = item.get("code") == null?"":String.valueOf(Integer.parseInt(item.get("code")));
				if (quotes.containsKey(code)) {
					if ((item.get("stknametc") != null && !item.get("stknametc").equals("-") && !item.get("stknametc").equals("--"))
							|| (item.get("nominal") != null && !item.get("nominal").equals("-") && !item.get("nominal").equals("--"))
							|| (item.get("stknamesc") != null && !item.get("stknamesc").equals("-") && !item.get("stknamesc").equals("--"))
							|| (item.get("stknameeng") != null && !item.get("stknameeng").equals("-") && !item.get("stknameeng").equals("--"))) {
						StockQuote quote = quotes.get(code);
						quote.setCode(code);
						String name = "";
						// For each language, the matching name is used when it is non-empty, with
						// a fallback name otherwise: English for "sc" and "tc", traditional for
						// "en", and for any other language traditional then English. name stays ""
						// when the fallback is null.
						if (MQS.isLanguage("sc")) {
							if(item.get("stknamesc") != null && !item.get("stknamesc").equals("")){
								name = item.get("stknamesc");
							}else if(item.get("stknameeng") != null){
								name = item.get("stknameeng");
							}
						} else if (MQS.isLanguage("en")) {
							if(item.get("stknameeng") != null && !item.get("stknameeng").equals("")){
								name = item.get("stknameeng");
							}else if(item.get("stknametc") != null){
								name = item.get("stknametc");
							}
						} else if (MQS.isLanguage("tc")) {
							if(item.get("stknametc") != null && !item.get("stknametc").equals("")){
								name = item.get("stknametc");
							}else if(item.get("stknameeng") != null){
								name = item.get("stknameeng");
							}
						}else {
							if(item.get("stknametc") != null && !item.get("stknametc").equals("")){
								name = item.get("stknametc");
							}else if(item.get("stknameeng") != null){
								name = item.get("stknameeng");
							}
						}
						quote.setName(name);
						// A missing field becomes "", so the adapter never reads null from these
						// getters.
						quote.setNominal(null == item.get("nominal") ? "": StockFormatter.padToThreeDecimals(item.get("nominal")));
						quote.setChange(null == item.get("chg") ? "": StockFormatter.signPercentChange(item.get("chg")));
						quote.setChangePercent(null == item.get("perchg") ? "": StockFormatter.signPercentChange(item.get("perchg")));
					}
				}
			}
		}
		// The first successful update replaces the loading view with the list.
		if(listView.getVisibility()==View.GONE){
			setListVisible(true);
		}
	}

	class RecentSearchAdapter extends BaseAdapter{

		/**
		 * The adapter's own copy, so its rows stay in step with getCount while the fragment's
		 * codes change.
		 */
		List<String> codes = new ArrayList<String>();

		public void setCodes(List<String> codes){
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
			RecentSearchHolder holder;
			if(convertView == null){
				convertView = LayoutInflater.from(MQS.appContext).inflate(R.layout.watch_list_adapter_layout,null);
				holder = new RecentSearchHolder();
				holder.stockLayout = (LinearLayout)convertView.findViewById(R.id.stock);
				holder.deleteIcon = (ImageView)convertView.findViewById(R.id.delete_icon);
				holder.codeView = (TransTextView)convertView.findViewById(R.id.code);
				holder.arrowIcon = (ImageView)convertView.findViewById(R.id.arrow_img);
				holder.nominalView = (TransTextView)convertView.findViewById(R.id.nominal);
				holder.nameView = (TransTextView)convertView.findViewById(R.id.name);
				holder.changeView = (TransTextView)convertView.findViewById(R.id.change);
				holder.changePercentView = (TransTextView)convertView.findViewById(R.id.change_per);
				holder.dragIcon = (ImageView)convertView.findViewById(R.id.drag_icon);
				convertView.setTag(holder);
			}else{
				holder = (RecentSearchHolder) convertView.getTag();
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

			// quotes holds an entry for every history code, because prepareCodes seeds it, and the
			// adapter only gets codes from that history.
			StockQuote quote = quotes.get(code);

			holder.codeView.setText(StockFormatter.padToFiveDigitsStr(quote.getCode()));
			holder.nameView.setText(quote.getName());
			// A nominal of "0.000" is shown as no price, so the nominal and both change columns
			// are left blank.
			if(quote.getNominal().equals("0.000")){
				holder.nominalView.setText("");
				holder.changeView.setText("");
				holder.changePercentView.setText("");
			}else{
				holder.nominalView.setText(quote.getNominal());
				holder.changeView.setText(quote.getChange());
				int[] changeStyle;
				if(quote.getChangePercent().equals("")){
					holder.changePercentView.setText("");
				}else{
					holder.changePercentView.setText("("+quote.getChangePercent()+")");
				}
				// The "+" is stripped before the colour lookup; the style array holds the text
				// colour, the arrow drawable and the arrow visibility, in that order.
				if(quote.getChange()!=null&&!quote.getChange().equals("")){
					changeStyle = PriceColorHelper.getChangeStyleWithColor(
							MQS.appContext, quote.getChange().replace("+", ""), R.color.black);
					holder.nominalView.setTextColor(changeStyle[0]);
					holder.changeView.setTextColor(changeStyle[0]);
					holder.changePercentView.setTextColor(changeStyle[0]);
					holder.arrowIcon.setBackgroundResource(changeStyle[1]);
					holder.arrowIcon.setVisibility(changeStyle[2]);
				}else{
					holder.arrowIcon.setVisibility(View.INVISIBLE);
					holder.nominalView.setTextColor(android.graphics.Color.BLACK);
				}
			}
			return convertView;
		}

	}

	private class RecentSearchHolder{
		LinearLayout stockLayout;
		TransTextView codeView;
		ImageView arrowIcon;
		TransTextView nominalView;
		TransTextView nameView;
		TransTextView changeView;
		TransTextView changePercentView;
		ImageView dragIcon;
		ImageView deleteIcon;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.recent_search_layout, null);
		initViews();
		return rootView;
	}

	/**
	 * The list is filled only by the HTTP fetch in loadPortfolio, so pushed quote items are
	 * ignored.
	 */
	@Override
	public void onDataReceived(List<QuoteItem> items) {

	}

	private final int SERVICE_CALL_SUCCESS = 10000;
	private final int SERVICE_FAIL = 10002;
	private final int SERVICE_TIMEOUT = 10003;

	@Override
	public void onMessage(Message msg) {
		switch(msg.what){
		case SERVICE_CALL_SUCCESS:
			// Drops removed codes before updateQuotes and setCodes, so the adapter never gets a
			// row for a code that was filtered out.
			timeView.setText(refreshLabel+updateTime);
			synchronized (validItems) {
				codes.removeAll(removedCodes);
			}
			updateQuotes();
			adapter.setCodes(codes);
			adapter.notifyDataSetChanged();
			break;
		case SERVICE_FAIL:
			// On failure the list and loader are both hidden and the time shows "--".
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			timeView.setVisibility(View.VISIBLE);
			timeView.setText("--");
			break;
		case SERVICE_TIMEOUT:
			timeView.setText("--");
			break;
		}
	}

	@Override
	public void onCodeChanged(String code) {
		super.onCodeChanged(code);
		// Fetches again for the current codes without re-reading the search history.
		loadPortfolio();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The history is read again on each resume, so codes and quotes are rebuilt before the
		// fetch.
		prepareCodes();
		loadPortfolio();
	}
}
