/*
 * Shows a 20-row ranked stock list with three tabs: turnover descending, and field 36 descending
 * or ascending. requestTopStocks hides the list and sends a sort request through
 * StreamingManager's command sender. Pushed batches reach onDataReceived, which runs
 * QuoteUpdateTask on a pool thread. A ListUpdate there replaces the row codes, reshapes quoteMap
 * and re-requests fields, and a QuoteGroup fills StockQuote entries through applyQuoteUpdate. The
 * task always posts message 1, and onMessage updates the adapter and reveals the list.
 * AppSettings.refreshMode picks either a single request or a timer that posts 201 to repeat the
 * request every 3 or 5 seconds.
 */
package app.market;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.HVListView;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.fragment.RefreshContentFragment;
import app.quote.parser.IndexParser;
import app.ranking.QuoteHelper;
import app.server.AppSettings;
import app.server.StreamingManager;
import app.quote.ListUpdate;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.model.StockQuote;
import app.quote4.NumberParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

public class TopStocksFragment extends RefreshContentFragment implements View.OnClickListener {
    public HVListView listView;
    ArrayList<HashMap<String,Object>> rawList = new ArrayList<HashMap<String,Object>>();
    private View rootView;
    
    TransTextView turnoverTab;
    TransTextView gainersTab;
    TransTextView losersTab;
    private TransTextView[] tabs;
    private int tabIndex; // 0：成交额 1：涨幅 2：跌幅
    
    TransTextView itemOne;
    TransTextView itemTwo;
    ImageView arrowIcon;
    /**
     * Request type passed by onClick and onCodeChanged; initViews sets "1" and onResume in refresh
     * mode "1" sets "2".
     */
    private String requestType;
    /**
     * Set from MQS.lastCode by setMarketType and left unchanged for any other code, so it can
     * still be null when sent.
     */
    private String marketType;
    boolean resumed;
    /**
     * Matches case 1 in onMessage.
     */
    public int messageWhat = 1;
    /**
     * offset and pageSize make every sort request ask for rows 0 to 19.
     */
    final int offset = 0; 
    final int pageSize = 20; 
    
    Timer refreshTimer;
    TimerTask refreshTask;
    private TopStocksAdapter adapter;
    IndexParser dataHelper;
    PopupWindow tipWindow;
    private LinearLayout loadingLayout;
    
    /**
     * Every id here is read by applyQuoteUpdate, and fieldIdList carries them to sendQuoteRequest
     * and unsubscribeQuotes.
     */
    String[] fieldIds = {"2","3","4","34","36","37", "40", "41", "42", "38"};
    private ArrayList<String> fieldIdList= new ArrayList<String>();
    /**
     * Row codes in display order, replaced on the UI thread in onMessage; each QuoteUpdateTask
     * works on its own copy.
     */
    private List<String> codes = new ArrayList<String>();
    /**
     * Synchronized because updateQuoteMap and applyQuoteUpdate write it on a pool thread while
     * getView reads it on the UI thread.
     */
    Map<String,StockQuote> quoteMap = Collections.synchronizedMap(new HashMap<String,StockQuote>());
    private boolean firstLoad = true;
    
    /**
     * Copies fieldIds into the list form that the quote request and unsubscribe calls take.
     */
    private void loadFieldIds(){
        for(String str: fieldIds){
            fieldIdList.add(str);
        }
    }
    /* 为快速获取行情的timer  */
    private void startRefreshTimer()
    {
        // Cancelling first means only one timer ever posts 201. The caller still has to schedule
        // refreshTask, as onResume does.
        cancelRefreshTimer();
        refreshTimer = new Timer(true);
        refreshTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the timer's daemon thread, so it goes through msgHandler; onMessage
                // re-requests the current tab with type "1".
                msgHandler.sendEmptyMessage(201);
            }
        };
    }

    /**
     * "stk" maps to "1", "war" to "3" and "cbbc" to "2"; any other code leaves marketType as it
     * was.
     */
    private void setMarketType(String code) {
        if(code.equals("stk")) {
            marketType = "1";
        } else if(code.equals("war")) {
            marketType = "3";
        } else if(code.equals("cbbc")) {
            marketType = "2";
        } else {
            return;
        }
    }
    
    
    /**
     * Skipped until rootView is inflated; resets the selection to tab 0 and the request type to
     * "1".
     */
    private void initViews(){
        if(null != rootView){
        	setMarketType(MQS.lastCode);
            tabIndex = 0;
            
            listView = (HVListView) rootView.findViewById(R.id.market_top_listview);
            listView.headLayout = (LinearLayout) rootView.findViewById(R.id.head);
            adapter = new TopStocksAdapter();
            listView.setAdapter(adapter);
            loadingLayout=(LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
            
            turnoverTab = (TransTextView) rootView.findViewById(R.id.market_top_turnover);
            gainersTab = (TransTextView) rootView.findViewById(R.id.market_top_gainers);
            losersTab = (TransTextView) rootView.findViewById(R.id.market_top_losers);
            
            tabs = new TransTextView[]{turnoverTab, gainersTab, losersTab};
            
            itemOne = (TransTextView) rootView.findViewById(R.id.item1);
            itemTwo = (TransTextView) rootView.findViewById(R.id.item2);
            
            arrowIcon = (ImageView) rootView.findViewById(R.id.iv_arrow);
            

            requestType = "1";
            dataHelper = new IndexParser();
            
            turnoverTab.setOnClickListener(this);
            gainersTab.setOnClickListener(this);
            losersTab.setOnClickListener(this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only taps the list flagged as falling on its fixed area open a stock. The
                    // flag is cleared so the next tap starts unset.
                    if (listView.tappedFixedArea) {
                        // Parsing through Integer drops leading zeros, e.g. "00700" becomes "700";
                        // a non-numeric code throws NumberFormatException.
                        MQS.currentStockCode=Integer.valueOf(codes.get(position)).toString();
                        listView.tappedFixedArea=false;
                        MQS.isAutoScroll = MQS.isDelayedUser();
                        MenuFragment.switchMenu(22);
                    }
                }
            });
            QuoteHelper.setMarketTabSelected(tabs, tabIndex);
        }
        
    }
    
    /**
     * Sends nothing when there is no client or command sender, or when catId is -1.
     */
    private void subscribeQuote(String market, int catId, String field) {
        if (StreamingManager.client != null && StreamingManager.client.getCommandSender() != null) {
            if (catId != -1) {
                StreamingManager.client.getCommandSender().sendSortFieldRequest(market, catId, field);
            }
        }
    }
    
    /**
     * Fields whose code has no entry in quoteMap are ignored, so only rows created by
     * updateQuoteMap receive values. A field is only written when its key is present, and a
     * present key with a null value writes "". Values are cast to Double or Long, so any other
     * type throws ClassCastException.
     */
    private void applyQuoteUpdate(QuoteGroup quoteGroup){
        List<QuoteField> quoteFields = quoteGroup.getFields();
        for (QuoteField quoteField : quoteFields) {
            String code = quoteField.getCode();
            Map<String, Object> properties = quoteField.getValues();
            if(quoteMap.containsKey(code)){
                StockQuote stockQuote = quoteMap.get(code);
                stockQuote.setCode(code);
        
                // The name follows the app language: tc reads "2" then "4", sc reads "3" then "4",
                // en reads "4" then "2". Example: tc with {"2": null, "4": "X"} sets "X". If the
                // language's own key is absent, the name is left alone.
                if (properties.containsKey("2") && MQS.isLanguage("tc")) {
                	String value = "";
                	if(properties.get("2") != null){
                		value = (String) properties.get("2");
                	}else{
                		if(properties.get("4") != null){
                    		value = (String) properties.get("4");
                    	}
                	}
                	stockQuote.setName(value);
            	}
            	if (properties.containsKey("3") && MQS.isLanguage("sc")) {
                    String value = "";
                    if(properties.get("3") != null){
                    	value = (String) properties.get("3");
                    }else{
                    	if(properties.get("4") != null){
                			value = (String) properties.get("4");
                		}
                    }
                	stockQuote.setName(value);
            	}
            	if (properties.containsKey("4") && MQS.isLanguage("en")){
            		String value = "";
            		if(properties.get("4") != null){
            			value = (String) properties.get("4");
            		}else{
            			if(properties.get("2") != null){
                			value = (String) properties.get("2");
                		}
            		}
            		stockQuote.setName(value);
            	}
                if (properties.containsKey("34")) {
                    String lastValue = properties.get("34") != null ? StockFormatter.padToThreeDecimals(String.valueOf(properties.get("34"))) : "";
                    stockQuote.setNominal(lastValue);
                }
                if(properties.containsKey("36")){
                    // Positive values get a leading "+" and all get a trailing "%"; zero and
                    // negatives carry no "+". getView later parses this string back into a number.
                    String chgPercentValue = properties.get("36") != null ? ((Double) properties.get("36") > 0 ? "+"+StockFormatter.formatFixedDecimals(3, (Double) properties.get("36"))+"%" : StockFormatter.formatFixedDecimals(3, (Double) properties.get("36"))+"%") : "";
                    stockQuote.setChangePercent(chgPercentValue);
                }
                if (properties.containsKey("37")) {
                    String turnoverValue = properties.get("37") != null ? NumberParser.formatLargeNumber((Long) properties.get("37")) : "";
                    stockQuote.setTurnover(turnoverValue);
                }
                if(properties.containsKey("40")){
                    Double change = (Double) properties.get("40");
                    // The same sign rule as the percentage, without the "%".
                    stockQuote.setChange(change == null ? "" : change > 0 ? "+"+StockFormatter.formatFixedDecimals(3,change) : StockFormatter.formatFixedDecimals(3,change));
                }
                if(properties.containsKey("41")){
                    Double value = (Double) properties.get("41");
                    stockQuote.setHigh(value == null?"":StockFormatter.formatFixedDecimals(3, value));
                }
                if(properties.containsKey("42")){
                    Double value = (Double) properties.get("42");
                    stockQuote.setLow(value == null?"":StockFormatter.formatFixedDecimals(3, value));
                }
                if(properties.containsKey("38")){
                    Long value = (Long) properties.get("38");
                    stockQuote.setTurnoverOther(value == null?"":NumberParser.formatLargeNumber(value));
                }
            }
        }
    }
    
    /**
     * Handles one pushed batch on threadPool1, working on copies of the fragment's codes and of
     * the batch.
     */
    class QuoteUpdateTask implements Runnable {
        private List<String> codes;
        private List<QuoteItem> quotes;
        
        public void setCodes(List<String> codesParam){
            this.codes = new ArrayList<String>(codesParam);
        }
        
        public void setQuotes(List<QuoteItem> quotesParam){
            this.quotes = new ArrayList<QuoteItem>(quotesParam);
        }
        
        @Override
        public void run(){
        	Map<String,Object> result = new HashMap<String,Object>();
            Iterator<QuoteItem> itr=quotes.iterator();
            while(itr.hasNext()){
            	QuoteItem quoteItem = itr.next();
            	if(quoteItem instanceof ListUpdate){
            		List<String> oldCodes = new ArrayList<String>();
            		ListUpdate listUpdate = (ListUpdate) quoteItem;
            		if(null!= codes){
            			oldCodes.addAll(codes);
            			// Subscriptions for the old rows are dropped before the codes are
            			// replaced. oldCodes keeps them so updateQuoteMap can diff old against
            			// new.
            			unsubscribeQuotes(codes,fieldIdList);
            			codes.clear();
            			if(null!=listUpdate.getCodes()){
            				codes.addAll(listUpdate.getCodes());
            			}
                        updateQuoteMap(listUpdate.getCodes(),oldCodes);
            			// Asks for every field in fieldIdList for the new rows, with type "2".
            			sendQuoteRequest(codes, fieldIdList, "2");
            		}
            		// The task's own list is what onMessage copies into the fragment's codes.
            		result.put("sort", codes);
            	}
        		else if(quoteItem instanceof QuoteGroup){
                	QuoteGroup group = (QuoteGroup) quoteItem;
                    applyQuoteUpdate(group);
                    // "refresh" only triggers a redraw; the values are already in quoteMap.
                    result.put("refresh", "");
                }
        	}
            // Posted for every batch, even one with no ListUpdate or QuoteGroup, in which case the
            // map is empty.
            Message message = Message.obtain();
            message.obj = result;
            message.what = messageWhat;
            msgHandler.sendMessage(message);
        }
    }
    
    /**
     * Shows a popup at the right edge and slides its hand icon for 2000 ms, dismissing the popup
     * when the slide ends. The target offset uses the header widths. Example: 100 + 80 + arrow 20
     * + 30 on a 1080 px screen gives -850, a slide 850 px to the left.
     */
    private void showHandTips() {
        LayoutInflater inflater = (LayoutInflater) MQS.mainActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout handTips = (LinearLayout) inflater.inflate(R.layout.market_top20stk_hand_tips, null, true);
        final ImageView handIcon = (ImageView) handTips.findViewById(R.id.iv_hand);
        tipWindow = new PopupWindow(handTips, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        tipWindow.showAtLocation(rootView, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
        tipWindow.update();
        int toXDelta = itemOne.getWidth() + itemTwo.getWidth() + arrowIcon.getWidth() + 30 - MQS.screenWidth;
        int toYDelta = 0;
        TranslateAnimation animation = new TranslateAnimation(0f, toXDelta, 0f, toYDelta);
        animation.setDuration(2000);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                handIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tipWindow.dismiss();
                handIcon.setVisibility(View.GONE);
            }
        });
        handIcon.startAnimation(animation);
    }

    private void showList(boolean show){
        if(show){
        	loadingLayout.setVisibility(View.GONE);
        	listView.setVisibility(View.VISIBLE);
        }else{
        	listView.setVisibility(View.GONE);
        	loadingLayout.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * Case 1 applies a task result, and 201 comes from the refresh timer. A "sort" entry replaces
     * codes and gives the adapter a copy; every entry triggers a redraw.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
        case 1:
            Map<String,Object> result = (Map<String,Object>)msg.obj;
            Set<Map.Entry<String, Object>> entrySet = result.entrySet();
            for(Map.Entry<String, Object> entry:entrySet){
            	String key = entry.getKey();
            	if(key.equals("sort")){
            		codes.clear();
            		codes.addAll((List<String>)entry.getValue());
            		adapter.setCodes(codes);
            	}
            	adapter.notifyDataSetChanged();
            }
            // requestTopStocks hides the list, so the first result after each request reveals it
            // and shows the hand tip again.
            if(listView.getVisibility() == View.GONE){
            	showList(true);
            	adapter.notifyDataSetChanged();
            	showHandTips();
            }
            break;
        case 201:
            requestTopStocks(tabIndex, "1");
            break;
        default:
            break;
        }
    }

    @Override
    public void onCodeChanged(String subType) {
        requestTopStocks(tabIndex, requestType);
    }

    /**
     * Keeps its own copy of the codes, so clearing the fragment's list does not empty the rows
     * until the next "sort" result.
     */
    class TopStocksAdapter extends BaseAdapter {
        private ArrayList<String> codes = new ArrayList<String>();
        
        public void setCodes(List<String> rowCodes) {
            codes = new ArrayList<String>(rowCodes);
        }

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
            // The row id is the code's hashCode.
            return codes.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MQS.appContext).inflate(R.layout.market_top20stk_list_ss, null);
                holder = new ViewHolder();
                holder.code = (TransTextView) convertView.findViewById(R.id.market_top_list_code);
                holder.name = (TransTextView) convertView.findViewById(R.id.market_top_list_name);
                holder.updown = (ImageView) convertView.findViewById(R.id.market_top_updown);
                holder.nominal = (TransTextView) convertView.findViewById(R.id.market_top_list_nominal);
                holder.turnover = (TransTextView) convertView.findViewById(R.id.market_top_list_turnover);
                holder.changePercent = (TransTextView) convertView.findViewById(R.id.market_top_list_changeper);
                holder.change = (TransTextView) convertView.findViewById(R.id.market_top_list_change);
                holder.high = (TransTextView) convertView.findViewById(R.id.market_top_list_high);
                holder.low = (TransTextView) convertView.findViewById(R.id.market_top_list_low);
                holder.turnoverOther = (TransTextView) convertView.findViewById(R.id.market_top_list_turnover_other);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String code = codes.get(position);
            
            StockQuote quote = quoteMap.get(code);
            // A row whose code has no StockQuote yet returns the inflated or recycled view with no
            // text set.
            if(quote == null){
                return convertView;
            }
            holder.code.setText(StockFormatter.padToFiveDigitsStr(code));
            holder.nominal.setText(quote.getNominal());
            holder.name.setText(quote.getName());
            holder.turnover.setText(quote.getTurnover());
            holder.changePercent.setText(quote.getChangePercent());
            holder.change.setText(quote.getChange());
            holder.high.setText(quote.getHigh());
            holder.low.setText(quote.getLow());
            holder.turnoverOther.setText(quote.getTurnoverOther());
            
            if (quote.getChangePercent() != null && !quote.getChangePercent().equals("")) {
                // Strips the "%" and parses the rest; Double.parseDouble accepts the leading "+",
                // so "+2.5%" gives 2.5. The result's entries give the nominal colour, the arrow
                // image and the arrow visibility.
                double change = Double.parseDouble(quote.getChangePercent().replace("%", ""));
                int[] resource = PriceColorHelper.getChangeStyle(MQS.appContext, change);
                holder.nominal.setTextColor(resource[0]);
                holder.updown.setImageResource(resource[1]);
                holder.updown.setVisibility(resource[2]);
            }else{
                holder.nominal.setTextColor(Color.BLACK);
                holder.updown.setVisibility(View.INVISIBLE);
            }
            
            return convertView;
        }

        private class ViewHolder {
            TransTextView code;
            TransTextView name;
            ImageView updown;
            TransTextView nominal;
            TransTextView turnover;
            TransTextView changePercent;
            TransTextView change;
            TransTextView high;
            TransTextView low;
            TransTextView turnoverOther;
        }
    }

    /**
     * Safe to call when nothing is scheduled; both references are nulled so startRefreshTimer
     * builds fresh ones.
     */
    private void cancelRefreshTimer(){
        if ( null != refreshTask ){
            refreshTask.cancel();
            refreshTask = null;
        }
        if ( null != refreshTimer )
        {
        	refreshTimer.cancel();
        	refreshTimer = null;
        }
    }
    /**
     * Drops the current row subscriptions and re-subscribes market "6", category 1, to fields 36
     * and 37, the fields the three tabs sort on.
     */
    public void resubscribe() {
        unsubscribeQuotes(codes,fieldIdList);
        subscribeQuote("6", 1, "36");
        subscribeQuote("6", 1, "37");//成交额
    }

    /**
     * Tab 0 sorts field 37 "D", tab 1 sorts field 36 "D", tab 2 sorts field 36 "A". An exception,
     * including one from a null client, is only printed and leaves the list hidden. Any other tab
     * just hides the list.
     */
    public void requestTopStocks(int tab, String type) {
    	showList(false);
    	if(tipWindow!=null)tipWindow.dismiss();
        switch (tab) {
            case 0:
                resubscribe();
                try {
                    StreamingManager.client.getCommandSender().sendSortRequest("6", 1, type,
                            marketType, "37", "D", offset, pageSize,null,null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                resubscribe();
                try {
                    StreamingManager.client.getCommandSender().sendSortRequest("6", 1, type,
                            marketType, "36", "D", offset, pageSize,null,null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                resubscribe();
                try {
                    StreamingManager.client.getCommandSender().sendSortRequest("6", 1, type,
                            marketType, "36", "A", offset, pageSize,null,null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }
    
    /**
     * Keeps existing StockQuote objects for codes still listed. Example: old [A, B] and new [B, C]
     * add a fresh C, remove A and keep B with its values. An empty or null new list clears the
     * map, and an empty old list rebuilds it from scratch.
     */
    private void updateQuoteMap(List<String> newDisplayedCodes, List<String> displayedCodes) {
        if(quoteMap == null){
        	return;
        }
        if (newDisplayedCodes == null || newDisplayedCodes.size() == 0) {
            quoteMap.clear();
            return;
        }
        if (displayedCodes.size() == 0) {
            quoteMap.clear();
            for (int i = 0; i < newDisplayedCodes.size(); i++) {
                String code = newDisplayedCodes.get(i);
                quoteMap.put(code, new StockQuote(code));
            }
        } else {
            for (int i = 0; i < newDisplayedCodes.size(); i++) {
                String code = newDisplayedCodes.get(i);
                if (!displayedCodes.contains(code)) {
                    quoteMap.put(code, new StockQuote(code));
                }
            }
            for (int i = 0; i < displayedCodes.size(); i++) {
                String code = displayedCodes.get(i);
                if (!newDisplayedCodes.contains(code)) {
                    quoteMap.remove(code);
                }
            }
        }
    }
    
    /**
     * setCodes copies, so the task sees the codes as they were when this batch arrived.
     */
    @Override
	public void onDataReceived(List<QuoteItem> quotes) {
    	QuoteUpdateTask task = new QuoteUpdateTask();
        task.setCodes(codes);
        task.setQuotes(quotes);
        	MQS.threadPool1.execute(task);
	}
    
    /**
     * Tapping the selected tab does nothing. Otherwise the tab is marked, codes is emptied and the
     * new ranking is requested with requestType.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.market_top_turnover:
                if(tabIndex == 0){
                    return;
                }
                tabIndex = 0;
                QuoteHelper.setMarketTabSelected(tabs,0);
                break;
            case R.id.market_top_gainers:
                if(tabIndex == 1){
                    return;
                }
                tabIndex = 1;
                QuoteHelper.setMarketTabSelected(tabs,1);
                break;
            case R.id.market_top_losers:
                if(tabIndex == 2){
                    return;
                }
                tabIndex = 2;
                QuoteHelper.setMarketTabSelected(tabs,2);
                break;
            default:
                return;
        }
        codes.clear();
        requestTopStocks(tabIndex, requestType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.market_top20stk_ss, null);
        // Must run before initViews and before any request so fieldIdList is filled.
        loadFieldIds();
        initViews();
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The hand tip popup is attached to rootView, so it is dismissed when the view goes away.
        if (tipWindow != null) {
            tipWindow.dismiss();
        }
    }

    /**
     * Mode "1" drops row subscriptions through resubscribe, and modes "2" and "3" stop the timer.
     * The loading layout is hidden in every mode.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (AppSettings.refreshMode.equals("1")) {
        	resubscribe();
        } else if (AppSettings.refreshMode.equals("2") || AppSettings.refreshMode.equals("3")) {
            cancelRefreshTimer();
        }
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared refresh button is shown only in manual mode "0".
        MarketMainFragment2.refreshButton.setVisibility(View.GONE);
        resumed = true;
        if (AppSettings.refreshMode.equals("1")) {
            requestType = "2";
            requestTopStocks(tabIndex, "2");
        } else if (AppSettings.refreshMode.equals("0")) {
            MarketMainFragment2.refreshButton.setVisibility(View.VISIBLE);
            requestTopStocks(tabIndex, "1");
        } else if (AppSettings.refreshMode.equals("2")) {
        	// The first run is immediate, then refreshTask repeats every 3000 ms here and every
        	// 5000 ms in mode "3".
        	startRefreshTimer();
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
        } else if (AppSettings.refreshMode.equals("3")) {
            startRefreshTimer();
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
        }
        
    }

}
