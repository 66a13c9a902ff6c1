/*
 * Shows a list of codes taken from MarketCodes.getHongKongSymbols and keeps its per-code quotes up
 * to date. onResume, onCodeChanged and message 201 reload the codes on a pool thread, then sort
 * and install them on the UI thread and start a SyncThread. Incoming quote batches go to
 * IndustryUpdateTask on another pool thread, which fills the StockQuote objects in extras and
 * posts a resultWhat message. onMessage then swaps the posted code list into updateCodes and
 * switches between loading footer, list and no-data text. updateCodes, extras, currentCodes and
 * previousCodes are shared by both threads and by the inherited QuoteListPage machinery.
 */
package app.market;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.MyListViewItemNoMove;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.adapters.NominalChgAdapter;
import app.quote.MarketCodes;
import app.ranking.DottedIntComparator;
import app.ranking.QuoteListPage;
import app.ranking.QuoteHelper;
import app.server.AppSettings;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.model.StockQuote;

public class SouthboundTop20Fragment extends QuoteListPage
{
    private NominalChgAdapter adapter;
    private TransTextView emptyText;
    private LayoutInflater inflater;
    private View rootView;
    private View listContainer;
    /**
     * Converted once in initViews into subscribedCodes, the field list handed to
     * unsubscribeQuotes.
     */
    private String[] fieldIds = { "2", "3", "4", "34", "36", "315", "327"};
    /**
     * Being final with a constant initializer lets it serve as a case label in onMessage, next to
     * 1001 and 201.
     */
    private final int resultWhat = 2;
    /**
     * Raised by the UI-thread load and by IndustryUpdateTask; a task posts its result only while
     * it is true, then lowers it.
     */
    private boolean hasChanges;
    /**
     * Code of the field IndustryUpdateTask is examining; written on the pool thread.
     */
    private String currentCode;

    /**
     * Empties the shared collections and puts the page into its loading state: footer shown, list
     * and no-data text hidden, until a resultWhat message arrives. onPause, onResume and
     * onCodeChanged all call it.
     */
    private void resetList()
    {
        updateCodes.clear();
        previousCodes.clear();
        extras.clear();
        adapter.updateItems(updateCodes);
        listView.setAdapter(adapter);
        footerView.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }
    
    /**
     * Does nothing until onCreateView has inflated rootView. The adapter is built on updateCodes
     * and extras, the collections that loadSouthboundCodes and onMessage later refill.
     */
    private void initViews()
    {
        if(rootView!=null){
	        listView=(MyListViewItemNoMove)rootView.findViewById(R.id.industry_top20_list);
	        footerView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
	        emptyText = (TransTextView) rootView.findViewById(R.id.no_data);
	        listContainer = rootView.findViewById(R.id.industrytop20);
	        adapter = new NominalChgAdapter(updateCodes,extras,inflater);
	        listView.setAdapter(adapter);
	        listView.setOnScrollListener(this);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // The row position indexes updateCodes directly, so the adapter rows have to
                    // stay in updateCodes order.
                    MQS.currentStockCode=updateCodes.get(position);
                    MQS.isAutoScroll = MQS.isDelayedUser();
                    MenuFragment.switchMenu(22);
                }
            });
	        subscribedCodes = QuoteHelper.toVector(fieldIds);
        }
    }
    
    /**
     * onPause calls this before resetList because resetList clears previousCodes, which this
     * unsubscribe needs.
     */
    private void refreshSubscription(){
        unsubscribeQuotes(previousCodes,subscribedCodes);
    }
    
    /**
     * Fetches the codes on a pool thread, then replaces updateCodes with them on the UI thread.
     */
    private void loadSouthboundCodes(){
		MQS.threadPool20.submit(new Runnable(){
            @Override
            public void run() {
                // The new ArrayList gives the UI-thread step its own list to sort and copy.
                final List<String> loadedCodes = new ArrayList<String>(MarketCodes.getHongKongSymbols());
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        updateCodes.clear();
                        updateCodes.addAll(loadedCodes);
                        Collections.sort(updateCodes,new DottedIntComparator());
                        adapter.updateItems(updateCodes);
                        QuoteHelper.populateItemMap(updateCodes, extras);
                        // currentCodes receives only the codes of rows listView currently shows,
                        // not the full list.
                        List<String> visibleItems = QuoteHelper.getVisibleItems(listView,updateCodes);
                        currentCodes.clear();
                        currentCodes.addAll( visibleItems );
                        // Raising hasChanges makes the next IndustryUpdateTask batch post a result
                        // even when no field in it matches.
                        hasChanges = true;
                        // currentCodes must be filled before the request thread starts.
                        SouthboundTop20Fragment.this.new SyncThread().start();
                    }
                });
            }
        });
    }
    
    /**
     * Both setters copy their argument, so the pool thread loops over a snapshot of updateCodes
     * that later UI-thread changes cannot alter.
     */
    @Override
    public void onDataReceived(List<QuoteItem> quotes) {
        IndustryUpdateTask task = new IndustryUpdateTask();
        task.setQuotes(quotes);
        task.setCodes(updateCodes);
        MQS.threadPool1.execute(task);
    }
    
    /**
     * Merges one batch of quote items into the StockQuote objects in extras. Only QuoteGroup items
     * with at least one field are read.
     */
    class IndustryUpdateTask implements Runnable
    {
        private List<String> codes;
        private List<QuoteItem> quotes;
        public void setCodes(List<String> codes){
            this.codes = new ArrayList<String>(codes);
        }
        public void setQuotes(List<QuoteItem> quotes)
        {
            this.quotes = new ArrayList<QuoteItem>(quotes);
        }
        @SuppressWarnings ( "unchecked" )
        @Override
        public void run()
        {
            Iterator itr = quotes.iterator();
            while (itr.hasNext()) {
                QuoteItem quoteItem = (QuoteItem) itr.next();
                if (quoteItem instanceof QuoteGroup) {
                    QuoteGroup group = (QuoteGroup) quoteItem;
                    if(group.getFieldCount() > 0) {
                        List<QuoteField> fields = group.getFields();
                        Iterator<QuoteField> fieldItr = fields.iterator();
                        while (fieldItr.hasNext()) {
                            QuoteField quoteField = fieldItr.next();
                            currentCode = quoteField.getCode();
                            Map<String, Object> values = quoteField.getValues();
                            // A field is used only if its code is non-empty, is in the snapshot
                            // and has a StockQuote in extras. Example: fields for A and B,
                            // snapshot [A], extras holding A: only A is filled and hasChanges
                            // becomes true.
                            if(null!=currentCode&&!"".equals(currentCode)&&codes.contains(currentCode)){
                                StockQuote quote = (StockQuote) extras.get(currentCode);
                                if(quote!=null) {
                                    QuoteHelper.fillQuoteFields(currentCode, quote, values);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            // hasChanges is shared with loadSouthboundCodes and is reset before posting. A batch that
            // changes nothing posts no message.
            if ( hasChanges ) {
                hasChanges = false;
                Message msg = new Message();
                // The message carries the snapshot taken in onDataReceived, not updateCodes
                // itself.
                msg.obj = codes;
                msg.what = resultWhat;
                msgHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * 1001 shows the loading state, resultWhat installs the posted codes and shows the list or the
     * no-data text, and 201 reloads the codes.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
        case 1001:
            footerView.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        	break;
        case resultWhat:
            updateCodes.clear();
            updateCodes.addAll((List<String>)msg.obj);
            adapter.updateItems(updateCodes);
            footerView.setVisibility(View.GONE);
            // Example: an empty posted list hides the list and shows the no-data text.
            if(updateCodes.size() != 0){
                listContainer.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            }else{
                listContainer.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
            MQS.isQuoteDataPending=false;
            break;
        case 201:
            loadSouthboundCodes();
        	break;
        }
    }
    /**
     * Resets to the loading state before reloading, so rows from the previous code list are not
     * shown.
     */
    @Override
    public void onCodeChanged(String subType) {
    	super.onCodeChanged(subType);
    	resetList();
    	loadSouthboundCodes();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater=inflater;
        rootView=inflater.inflate(R.layout.market_southbound_main, null);
        initViews();
        return rootView;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        refreshSubscription();
        resetList();
    }
    @Override
    public void onResume() {
        super.onResume();
        resetList();
        // Modes "1" and "0" load once, with sortType "2" and "1". Modes "2" and "3" schedule the
        // inherited refreshTask with no delay, every 3000 or 5000 ms. Any other value leaves the
        // page in the loading state set by resetList.
        if(AppSettings.refreshMode.equals("1")){
            sortType = "2";
            loadSouthboundCodes();
        } else if(AppSettings.refreshMode.equals("2")){
            sortType = "1";
            startTimers();
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
        } else if(AppSettings.refreshMode.equals("3")){
            sortType = "1";
            startTimers();
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
        }else if(AppSettings.refreshMode.equals("0")){
            sortType = "1";
            loadSouthboundCodes();
        }
    }
}
