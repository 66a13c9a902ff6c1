/*
 * Loads a filtered, sorted code list with one ServerSession call, then makes a second call for the
 * rows on screen whose result sets the time label. Two tabs choose the filter by changing a static
 * suffix appended to filterExpression, and resume, market change and tab changes all go through
 * loadData. Stale responses are dropped: loadGeneration guards the list fetch and requestSeq
 * guards the time fetch. Pushed quote batches are applied to the StockQuote objects in extras by
 * QuoteUpdateTask on a pool thread, which then sends message 2 so the main thread redraws.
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
import app.server.ServerSession;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.model.StockQuote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NorthboundFragment2 extends RefreshContentFragment implements View.OnClickListener,AbsListView.OnScrollListener {
    /**
     * Base filter. filterSuffix ("" or ",319=E") is appended to it on each list request.
     */
    private String filterExpression = "(315=ST|315=*ST|315=S*ST|315=SST)";
    private String sortUrl;
    private String quoteUrl;
    /**
     * These statics are shared by all instances, so a recreated fragment keeps the last sort, tab
     * and filter.
     */
    private static String sortMode = "1";
    private static String sortOrder = "A";
    private static String filterSuffix = "";
    /**
     * Starts as the first tab's id, so tapping that tab before any other does nothing.
     */
    private static int selectedViewId = R.id.northbound;
    private static int tabIndex;
    private NominalChgAdapter listAdapter;
    private TransTextView[] toggleButtons;
    private LayoutInflater inflater;
    private MyListViewItemNoMove listView;
    private String[] marketTimes;
    private LinearLayout loadingView;
    private View contentView;
    private View rootView;
    private TransTextView timeView;
    private String refreshTip;
    private boolean hasPendingUpdate;
    /**
     * Incremented by each loadData. A fetch whose captured value no longer matches has been
     * superseded and discards its result.
     */
    private volatile int loadGeneration;
    /**
     * Numbers each RefreshCodesThread, and only the thread with the latest number may publish
     * marketTimes.
     */
    private final AtomicInteger requestSeq = new AtomicInteger();
    private String currentCode;
    /**
     * Row limit passed with offset 0 to the list request.
     */
    private int pageSize = 1000;

    private final int northboundMode = 1, exNorthboundMode = 2;
    private TransTextView noDataView;

    private void initViews(){
        if(rootView != null) {
            refreshTip = MQS.appResources.getString(R.string.tip_submenu_refresh);
            timeView = (TransTextView) rootView.findViewById(R.id.time);
            timeView.setVisibility(View.VISIBLE);
            sortUrl = MQS.appResources.getString(R.string.bmp_sort_url);
            quoteUrl = MQS.appResources.getString(R.string.ashare_right_list_quote);
            toggleButtons = new TransTextView[]{
                    (TransTextView) rootView.findViewById(R.id.northbound),
                    (TransTextView) rootView.findViewById(R.id.ex_northbound)};
            for (TransTextView v : toggleButtons) {
                v.setOnClickListener(this);
            }
            listView = (MyListViewItemNoMove) rootView.findViewById(R.id.industry_top20_list);
            loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
            noDataView = (TransTextView) rootView.findViewById(R.id.no_data);
            contentView = rootView.findViewById(R.id.industrytop20);

            listAdapter = new NominalChgAdapter(updateCodes, extras, inflater);
            listView.setAdapter(listAdapter);
            listView.setOnScrollListener(this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MQS.currentStockCode = updateCodes.get(position);
                    MQS.isAutoScroll = MQS.isDelayedUser();
                    MenuFragment.switchMenu(22);
                }
            });
        }
    }

    /**
     * Clears the rows and shows the loading view on the main thread, then fetches on threadPool20.
     * Example: load 1 is in flight when a tab click starts load 2. When load 1's response arrives
     * it sees generation 1 against loadGeneration 2 and returns without touching updateCodes.
     */
    private void loadData(){
        timeView.setText(refreshTip);
        updateCodes.clear();
        extras.clear();
        listAdapter.updateItems(updateCodes);
        listView.setAdapter(listAdapter);
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        final int generation = ++loadGeneration;
        MQS.threadPool20.submit(new Runnable() {
            @Override
            public void run() {
                String result = ServerSession.fetchSortedQuotes(sortUrl, "6", "9", sortMode, sortOrder, 0, pageSize, "", filterExpression + filterSuffix, "rt");
                if (generation != loadGeneration) {
                    return;
                }
                // On a null result updateCodes stays empty and message 2 shows the no-data view.
                // Otherwise updateCodes becomes a new vector built from the comma-separated codes,
                // and extras gets entries for those codes.
                if(result != null) {
                    String[] codes = QuoteHelper.splitCsv(result);
                    updateCodes = QuoteHelper.toVector(codes);
                    QuoteHelper.populateItemMap(updateCodes,extras);
                }
                msgHandler.sendEmptyMessage(2);
                // Once the list is set, the codes on screen are sent for time data. The last
                // argument is true here and false after a scroll.
                List<String> visibleCodes = QuoteHelper.getDisplayItems(listView, updateCodes, true);
                new RefreshCodesThread(visibleCodes).start();
            }
        });
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
        // As on the other list pages, the task gets copies of the items and of updateCodes.
        QuoteUpdateTask updateTask = new QuoteUpdateTask();
        updateTask.setItems(items);
        updateTask.setCodes(updateCodes);
        MQS.threadPool1.execute(updateTask);
    }

    @Override
    public void onMessage(Message message) {
        switch (message.what){
            case 1:
                // marketTimes is written by RefreshCodesThread before it sends message 1.
                QuoteHelper.setSuffixText(marketTimes, timeView, refreshTip);
                break;
            case 2:
                // Shows the list when there are codes and the no-data view when the list is empty.
                // The adapter is given the current updateCodes, which loadData may have replaced.
                listAdapter.updateItems(updateCodes);
                loadingView.setVisibility(View.GONE);
                if(updateCodes.size() != 0){
                    contentView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }else{
                    contentView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onCodeChanged(String mkt) {
        super.onCodeChanged(mkt);
        loadData();
    }

    /**
     * Applies QuoteGroup items and skips every other item type. It sends message 2 after each
     * group that changed a row, so one batch can produce several redraws.
     */
    class QuoteUpdateTask implements Runnable {
        private List<String> codes;
        private List<QuoteItem> items;

        public void setCodes(List<String> codes) {
            this.codes = new ArrayList(codes);
        }

        public void setItems(List<QuoteItem> items) {
            this.items = new ArrayList<QuoteItem>(items);
        }

        public void run() {
            for (QuoteItem item : items) {
                if (!(item instanceof QuoteGroup)) {
                    continue;
                }
                QuoteGroup quoteGroup = (QuoteGroup) item;
                if(quoteGroup.getFieldCount() > 0) {
                    for (QuoteField field : quoteGroup.getFields()) {
                        currentCode = field.getCode();
                        Map valueMap = field.getValues();

                        // A value is applied only when its code is in the snapshot and extras
                        // already holds a StockQuote for it.
                        if (currentCode != null && !"".equals(currentCode) && this.codes.contains(currentCode)) {
                            StockQuote quote = (StockQuote) extras.get(currentCode);
                            if (quote != null) {
                                QuoteHelper.fillQuoteFields(currentCode, quote, valueMap);
                                hasPendingUpdate = true;
                            }
                        }
                    }
                    if (hasPendingUpdate) {
                        hasPendingUpdate = false;
                        msgHandler.sendEmptyMessage(2);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.ashare_risk_alert_main,null);
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the static tab highlight before reloading.
        QuoteHelper.setTabSelected(toggleButtons,tabIndex);
        loadData();
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already selected returns without reloading.
        if(selectedViewId == v.getId()){
            return;
        }
        switch (v.getId()){
            case R.id.northbound:
                tabIndex=0;
                selectedViewId = v.getId();
                QuoteHelper.setTabSelected(toggleButtons, tabIndex);

                filterSuffix = "";
                loadData();
                break;
            case R.id.ex_northbound:
                tabIndex=1;
                selectedViewId = v.getId();
                QuoteHelper.setTabSelected(toggleButtons,tabIndex);

                filterSuffix = ",319=E";
                loadData();
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Display data is refreshed only after scrolling stops.
        if(scrollState == SCROLL_STATE_IDLE){
            List<String> visibleCodes = QuoteHelper.getDisplayItems(listView,updateCodes, false);
            new RefreshCodesThread(visibleCodes).start();
        }

    }

    /**
     * Fetches market time strings for a code list on its own thread. seq is taken in the
     * constructor on the creating thread, so the order of creation decides which thread may
     * publish, not the order in which responses return.
     */
    class RefreshCodesThread extends Thread {
        List<String> codes;
        private final int seq;
        public RefreshCodesThread(List<String> codes){
            this.codes=codes;
            seq = requestSeq.incrementAndGet();
        }

        public void run() {
            super.run();
            String joinedCodes = "";
            for (String code : codes) {
                // Joins with a trailing comma: ["A","B"] gives "A,B,", and an empty list gives "".
                joinedCodes = joinedCodes + code + ",";
            }
            String[] response = ServerSession.fetchAllMarketTimes(quoteUrl, joinedCodes);
            // Holding the lock across the check and the write keeps two finishing threads from
            // interleaving them. A thread whose seq is no longer the latest drops its response and
            // sends no message.
            synchronized (requestSeq) {
                if (seq == requestSeq.get()) {
                    marketTimes = response;
                    msgHandler.sendEmptyMessage(1);
                }
            }
        }
    }
}
