/*
 * Keeps a live list of an index's constituents fed by the streaming client. requestQuotes
 * subscribes the current codes and sends a list request for the index chosen by updateRequestCode;
 * replies come back through onDataReceived, which hands copies to a QuoteDataTask on
 * MQS.threadPool1. The task turns a ListUpdate into a new code order, rebuilding the quotes map
 * and re-subscribing, and merges each QuoteGroup into the StockQuote entries under the fragment's
 * lock, then posts UPDATE_MESSAGE with "sort" and/or "refresh" keys. onMessage applies the new
 * order to codes and refreshes QuoteAdapter, which draws each row from quotes.
 * AppSettings.refreshMode decides whether onResume requests directly (modes "0" and "1") or starts
 * a timer that posts REFRESH_MESSAGE every 3 or 5 seconds.
 */
package app.market;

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
import android.widget.ListView;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import message.AppLog;
import app.fragment.RefreshContentFragment;
import app.quote.parser.IndexParser;
import app.model.StockQuote;
import app.quote.ListUpdate;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;
import app.server.AppSettings;
import app.server.ServerSession;
import app.server.StreamingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

public class QuoteListFragment extends RefreshContentFragment {


    
    private static final int UPDATE_MESSAGE = 1;
    private static final int REFRESH_MESSAGE = 201;

	private View rootView;
	String placeholder = "--";
	/**
	 * Display order of row codes, read by the adapter and the click listener; only onMessage
	 * changes its contents.
	 */
	private List<String> codes = new ArrayList<String>();
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	private int updateMessage = UPDATE_MESSAGE;
	ListView listView;
	private LinearLayout loadingView;
	IndexParser parser;
	QuoteAdapter adapter;
	
	
	/**
	 * Each list request asks for rows starting at index 0, with at most 200 of them.
	 */
	final int startIndex = 0;
	final int pageSize = 200;
	/**
	 * Field ids subscribed for each code: applyBatch reads "2", "3" and "4" as names by language,
	 * "34" as the nominal and "36" as the percentage change.
	 */
	String[] fieldCodes = new String[]{"2","3","4","34","36"};
	String requestType;
	String requestCode;
	private ArrayList<String> fieldList = new ArrayList<String>();
	/**
	 * Latest quote per code, guarded by the fragment's monitor: syncQuotes is synchronized, and
	 * applyBatch and getView lock the same object.
	 */
	Map<String, StockQuote> quotes = new HashMap<String, StockQuote>();

    Timer refreshTimer;
    TimerTask refreshTask;

	/**
	 * Cancels and clears both the task and the timer, so it can be called when neither exists, and
	 * startRefreshTimer can then create fresh ones.
	 */
	private void stopRefreshTimer() {
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer=null;
		}
    }

	/**
	 * Fills fieldList from fieldCodes only once; later calls, such as when the view is recreated,
	 * return at once so the ids are not added twice.
	 */
	private void fillFieldList(){
		if (!fieldList.isEmpty())
			return;
		for(String code : fieldCodes){
			fieldList.add(code);
		}
	}
	
	
    /**
     * Only creates the timer and task, and the caller schedules them. The timer runs as a daemon,
     * and the task just posts REFRESH_MESSAGE so requestQuotes runs where msgHandler handles
     * messages.
     */
    private void startRefreshTimer() {
    	stopRefreshTimer();
    	refreshTimer = new Timer(true);
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                msgHandler.sendEmptyMessage(REFRESH_MESSAGE);
            }
        };
    }
    
    /**
     * requestType starts as "1"; onResume switches it to "2" in refresh mode "1".
     */
    private void initViews() {
		if(null != rootView){
			listView = (ListView)rootView.findViewById(R.id.market_hsicci_listview);
			adapter = new QuoteAdapter();
			listView.setAdapter(adapter);
			loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
			parser = new IndexParser();
			requestType = "1";
			updateRequestCode();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					MQS.currentStockCode = codes.get(position);
					MQS.isAutoScroll = MQS.isDelayedUser();
					MenuFragment.switchMenu(22);
				}
			});
		}
	}
	
    /**
     * Merges one pushed batch into existing entries only; codes missing from quotes are skipped.
     * The name follows the language: tc uses "2", sc uses "3" and en uses "4", each falling back
     * to another name field when null, and an absent field keeps the old value.
     */
    private void applyBatch(QuoteGroup g) {    
		for (QuoteField f : g.getFields()) {
			String code = f.getCode();
			Map<String, Object> values = f.getValues();
			if (quotes.containsKey(code)) {
				StockQuote q = quotes.get(code);
				q.setCode(code);
				if(values.containsKey("2") && MQS.isLanguage("tc"))
					q.setName(values.get("2")==null?values.get("4")==null?"":(String) values.get("4"):(String) values.get("2"));
				if(values.containsKey("3") && MQS.isLanguage("sc"))
					q.setName(values.get("3")==null?values.get("4")==null?"":(String) values.get("4"):(String) values.get("3"));
				if(values.containsKey("4") && MQS.isLanguage("en"))
					q.setName(values.get("4")==null?values.get("2")==null?"":(String) values.get("2"):(String) values.get("4"));
				if(values.containsKey("34"))
					q.setNominal(values.get("34")==null?"":StockFormatter.padToThreeDecimals(String.valueOf(values.get("34"))));
				// Adds a "+" only when the value is above zero and always appends "%"; the value
				// must be a Double for these casts.
				if(values.containsKey("36"))
					q.setChange(values.get("36")==null?"":(( ((Double)values.get("36")) > 0)?"+":"")+StockFormatter.formatFixedDecimals(3, (Double)values.get("36"))+"%");
			}
        }
	}

    private void showList(boolean show) {
    	if (show) {
    		loadingView.setVisibility(View.GONE);
    		listView.setVisibility(View.VISIBLE);
    	} else {
    		listView.setVisibility(View.GONE);
    		loadingView.setVisibility(View.VISIBLE);    		
    	}
    }

	
	/**
	 * Sync Quote Map
	 */
	private synchronized void syncQuotes(List<String> codes,List<String> oldCodes) {
		if (quotes == null)
			return;
		
		// A null or empty new list clears every quote.
		if (codes == null || codes.size() == 0) {
			quotes.clear();
			return;
		}
	
		// With no previous codes the map is rebuilt from scratch. Otherwise new codes get fresh
		// entries, codes that dropped out are removed, and codes in both lists keep their data.
		// For example, old [A, B] and new [B, C] add C, remove A and keep B.
		if(oldCodes.size() == 0){
			quotes.clear();
			for (int i = 0; i < codes.size(); i++) {
				final String code = codes.get(i);
				StockQuote q = new StockQuote(code);
				quotes.put(code, q);
	 		}
		}else{
			for (int i = 0; i < codes.size(); i++) {
				final String code = codes.get(i);							
				if(! oldCodes.contains(code)){
					StockQuote q = new StockQuote(code);
					quotes.put(code, q);					
				}
			}
			for (int i = 0; i < oldCodes.size(); i++) {
				final String code = oldCodes.get(i);
				if(! codes.contains(code))
					quotes.remove(code);
			}
		}
    }
	
	
	public void updateRequestCode(){
	    String cur = MQS.lastCode;
	    // "cci" gives HSIS.CCI, "hfi" gives HSIS.CEI and anything else gives HSIS.HSI;
	    // MQS.lastCode must not be null.
	    requestCode = cur.equals("cci") ? "HSIS.CCI":(cur.equals("hfi") ? "HSIS.CEI":"HSIS.HSI");
	}
	
	/**
	 * Subscribes the current codes with fieldList and does nothing when the client or its sender
	 * is absent. Any exception shows the list again so the loading view does not stay up.
	 */
	public void subscribeQuotes(){
		try {
				if (StreamingManager.client!=null && StreamingManager.client.getCommandSender()!=null) {
					StreamingManager.client.getCommandSender().subscribe(codes,fieldList);
					StreamingManager.client.getCommandSender().sendCommand("3", 1, "1");
				} 
	    } catch (Exception e) {
	    	showList(true);
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the loading view, and puts the list back at once if the session is not ready.
	 */
	public void requestQuotes(){
		showList(false);
		if (!ServerSession.isSessionReady()) {
			showList(true);
			AppLog.log(1, String.valueOf(this+"sendRequest()"));
			return;
		}
			subscribeQuotes();
			// Asks for rows from startIndex up to pageSize for requestCode with requestType; the
			// reply arrives later through onDataReceived.
			StreamingManager.client.getCommandSender().sendRequest("3", 1,requestType, requestCode, 
					"1", "A", startIndex, pageSize,null,null);
	}
	
	/**
	 * Quote Data Task
	 */
	class QuoteDataTask implements Runnable {
		/**
		 * The task's own copy of the fragment's codes, taken in onDataReceived, so the worker
		 * never edits the list the adapter reads.
		 */
		private List<String> codes;
		private List<QuoteItem> items;
		public void setCodes(List<String> codes) {
			this.codes = new ArrayList<String>(codes);
		}		
		public void setItems(List<QuoteItem> items) {
			this.items = new ArrayList<QuoteItem>(items);
		}
		@Override
		public void run() {
			Map<String, Object> map = new HashMap<String,Object>();			
			for (QuoteItem item : items) {
				if (item instanceof ListUpdate) {
					ListUpdate u = (ListUpdate) item;
					List<String> oldCodes = new ArrayList<String>();	
					if(this.codes!=null){
						// oldCodes snapshots the codes before they change, and syncQuotes uses it as
						// the old list.
						oldCodes.addAll(this.codes);
						// Unsubscribes the old codes before replacing the list, then requests the
						// new codes with "2".
						unsubscribeQuotes(codes, fieldList);
						codes.clear();
						if(u.getCodes()!=null)
							codes.addAll(u.getCodes());
						syncQuotes(u.getCodes(),oldCodes);
						sendQuoteRequest(codes, fieldList, "2");
					}
					// setCodes is always called first with a non-null copy, so "sort" carries this
					// task's new order, which the main thread copies into the fragment's codes.
					map.put("sort", codes);
				}
				if (item instanceof QuoteGroup) {
					QuoteGroup g = (QuoteGroup) item;
					synchronized (QuoteListFragment.this) {
						applyBatch(g);
					}
					// Only the key matters here: onMessage redraws when it sees "refresh".
					map.put("refresh", "");
				}
			}
			// Sent even when the batch held neither kind of item, in which case the map is empty
			// and onMessage can only bring the list back into view.
			Message msg = Message.obtain();
			msg.obj = map;
			msg.what = updateMessage;
			msgHandler.sendMessage(msg);
		}
	}

	@Override
	public void onDataReceived(List<QuoteItem> quoteList) {
        // Each delivery gets its own task with copies of codes and items, so batches run on the
        // pool without sharing mutable lists with the main thread.
        QuoteDataTask task = new QuoteDataTask();
        task.setCodes(codes);
        task.setItems(quoteList);
        MQS.threadPool1.execute(task);
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
        case UPDATE_MESSAGE:
    		@SuppressWarnings("unchecked")
    		Map<String,Object> map = (Map<String, Object>) msg.obj;
            for (Iterator<Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
            	Entry<String, Object> entry = it.next();
            	String key = entry.getKey();
            	if(key.equals("refresh")){
            		adapter.notifyDataSetChanged();
            	}
            	if(key.equals("sort")){
            		// Fills the same list object in place, because the adapter and the click
            		// listener both read this list.
            		codes.clear();
            		codes.addAll((List<String>)entry.getValue());
            		adapter.notifyDataSetChanged();
            	}
            }
        	// 8 is View.GONE, so the first update after requestQuotes hid the list brings it back.
        	if (listView.getVisibility()==8) {
        		showList(true);
        		adapter.notifyDataSetChanged();
        	}
            break;
		case REFRESH_MESSAGE:
			requestQuotes();
			break;
		}		
	}

	@Override
	public void onCodeChanged(String newCode) {
		// Sends a request with the current requestCode and requestType; requestCode is set only in
		// initViews.
		requestQuotes();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (View) inflater.inflate(R.layout.market_hsicci, null);
		fillFieldList();
		initViews();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();		
		// In mode "1" the codes are subscribed again on pause; in modes "2" and "3" the timer is
		// stopped, so no REFRESH_MESSAGE arrives while the screen is paused.
		if (AppSettings.refreshMode.equals("1")) {
			subscribeQuotes();
		}		
		else if (AppSettings.refreshMode.equals("2") || AppSettings.refreshMode.equals("3")) {
			stopRefreshTimer();
		}
		loadingView.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The shared refresh button is hidden by default and shown only in mode "0".
		MarketMainFragment2.refreshButton.setVisibility(View.GONE);
		if (AppSettings.refreshMode.equals("1")) {
			requestType = "2";
		} else if (AppSettings.refreshMode.equals("0")) {
			MarketMainFragment2.refreshButton.setVisibility(View.VISIBLE);
		} else if (AppSettings.refreshMode.equals("2")) {
            startRefreshTimer();
            // The first tick fires at once and then every 3000 ms, so the return skips the direct
            // request that the first tick already makes; mode "3" does the same every 5000 ms.
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
            return;
		} else if (AppSettings.refreshMode.equals("3")) {
            startRefreshTimer();
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
            return;
		} else
			return;
		// Reached only in modes "0" and "1"; any other mode returns above without a request.
		requestQuotes();
	}

	/**
	 * Reads codes and quotes directly rather than copying them, so notifyDataSetChanged is enough
	 * to redraw after a merge or a reorder.
	 */
	class QuoteAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return codes.size();
		}
		@Override
		public Object getItem(int position) {
			return codes.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The id is the code's hash, so ids follow the stock rather than its position.
			return codes.get(position).hashCode();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(MQS.appContext).inflate(R.layout.market_hhiccistk_list, parent, false);
				ViewGroup.LayoutParams params = convertView.getLayoutParams();

				params.height = (int) (MQS.labelSize * MQS.textScale * MQS.defaultScale);
				convertView.setLayoutParams(params);
				convertView.requestLayout();

				holder = new ViewHolder();
				holder.codeView = (TransTextView) convertView.findViewById(R.id.market_top_list_code);
				holder.nominalView = (TransTextView) convertView.findViewById(R.id.market_top_list_nominal);
				holder.nameView = (TransTextView) convertView.findViewById(R.id.market_top_list_name);
				holder.turnoverView = (TransTextView) convertView.findViewById(R.id.market_top_list_turnover);
				holder.arrowView = (ImageView) convertView.findViewById(R.id.market_top_updown);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String code = codes.get(position);
			// Locks the fragment while reading the quote so a merge on the pool cannot change it
			// mid-row; a code with no quote leaves a recycled row showing its previous contents.
			synchronized (QuoteListFragment.this) {
			StockQuote stockQuote = quotes.get(code);
			if(stockQuote!=null){
				holder.codeView.applySize(MQS.screenWidth * 1 / 6, 0);
				holder.codeView.setText(StockFormatter.padToFiveDigitsStr(code));
				holder.nameView.applySize((int) (MQS.screenWidth * 2.3 / 6), 0);
				holder.nameView.setText(stockQuote.getName());
				holder.nominalView.applySize(MQS.screenWidth * 1 / 6, 0);
				holder.nominalView.setText(stockQuote.getNominal());
				holder.turnoverView.applySize((int) (MQS.screenWidth * 1.2 / 6), 0);
				holder.turnoverView.setText(stockQuote.getChange());
				if(null !=stockQuote.getChange() && !stockQuote.getChange().equals("")){
					// Strips "%" to get the number back, so "+1.5%" becomes 1.5 for
					// getChangeStyle, whose array gives text color, arrow image and arrow
					// visibility.
					double changePrice = Double.parseDouble(stockQuote.getChange().replace("%", ""));
					int coloer[] = PriceColorHelper.getChangeStyle(MQS.appContext, changePrice);
					holder.nominalView.setTextColor(coloer[0]);
					holder.arrowView.setImageResource(coloer[1]);
					holder.arrowView.setVisibility(coloer[2]);
				}else{
					// With no change value the nominal turns white and the arrow is hidden but
					// still takes up its space.
					holder.nominalView.setTextColor(Color.WHITE);
					holder.arrowView.setVisibility(View.INVISIBLE);
				}
		
			}
			}
			return convertView;
		}
		private class ViewHolder {
			TransTextView codeView, nominalView, nameView, turnoverView;
			ImageView arrowView;
		}
	}
}
