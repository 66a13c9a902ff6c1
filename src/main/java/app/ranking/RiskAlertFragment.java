/*
 * Shows a filtered, sorted quote list in two tabs that differ only by a static filter suffix.
 * Requests go through the superclass's requestQuotes, either once or on a timer chosen in
 * onResume, and pushed batches arrive in onDataReceived. QuoteUpdateTask applies quote values to
 * StockQuote objects in extras on a pool thread and replaces its code snapshot on a list update.
 * It posts the subscription work to the main looper, then sends message 2 so the main thread
 * refills updateCodes and redraws. Tab changes and onPause unsubscribe the old codes before
 * resetList clears them.
 */
package app.ranking;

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

import app.adapters.NominalChgAdapter;
import app.server.AppSettings;
import app.quote.ListUpdate;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.model.StockQuote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RiskAlertFragment extends QuoteListPage implements View.OnClickListener{
    /**
     * Base filter. requestData appends filterSuffix ("" or "&319=E") to it.
     */
    private String filterExpression = "(315=ST|315=*ST|315=S*ST|315=SST)";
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
    private View rootView;
    private final int pageCount = 2;
    private boolean hasPendingUpdate;
    private String currentCode;
    private int pageSize = 1000;
    private String[] fieldIds = {"2","3","4","34","36","315","327"};
    private TransTextView noDataView;
    /**
     * Bound to the main looper, so list-update work posted by QuoteUpdateTask runs on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Clears the rows, re-binds the adapter and shows the loading footer. Because previousCodes is
     * cleared here, any unsubscribe must happen before this call.
     */
    private void resetList(){
        updateCodes.clear();
        extras.clear();
        previousCodes.clear();
        listAdapter.updateItems(updateCodes);
        listView.setAdapter(listAdapter);
        footerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
    }

    private void initViews(){
        // Does nothing when rootView is null, so it must run after inflation. The adapter is built
        // on updateCodes itself, which is why message 2 refills that list rather than replacing
        // it.
        if(rootView != null) {
            toggleButtons = new TransTextView[]{
                    (TransTextView) rootView.findViewById(R.id.northbound),
                    (TransTextView) rootView.findViewById(R.id.ex_northbound)};
            for (TransTextView v : toggleButtons) {
                v.setOnClickListener(this);
            }
            listView = (MyListViewItemNoMove) rootView.findViewById(R.id.industry_top20_list);
            footerView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
            noDataView = (TransTextView) rootView.findViewById(R.id.no_data);
            emptyView = rootView.findViewById(R.id.industrytop20);

            listAdapter = new NominalChgAdapter(updateCodes,extras, inflater);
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
            // The field ids become subscribedCodes, which requestSortedList passes to
            // unsubscribeQuotes.
            subscribedCodes = QuoteHelper.toVector(fieldIds);
        }
    }

    private void requestSortedList(){
        // Sends request "6" with requestId and sortMode, then unsubscribes previousCodes against
        // subscribedCodes.
        sendRequest("6",requestId,sortMode);
        unsubscribeQuotes(previousCodes,subscribedCodes);
    }

    private void requestData(){
        // Requests up to pageSize rows from offset 0 with the combined filter on threadPool20. The
        // return value is not kept.
        MQS.threadPool20.submit(new Runnable() {
            @Override
            public void run() {
                requestQuotes("6", "9", sortMode, sortOrder, 0, pageSize, "", filterExpression + filterSuffix);
            }
        });
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
        QuoteUpdateTask updateTask = new QuoteUpdateTask();
        updateTask.setItems(items);
        updateTask.setCodes(updateCodes);
        MQS.threadPool1.execute(updateTask);
    }

    @Override
    public void onMessage(Message message) {
        switch (message.what){
            // Message 1001 shows the loading footer again and hides both the list and the no-data
            // view.
            case 1001:
                footerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                break;
            case 2:
                // Refills the existing list, so the adapter keeps the same updateCodes object. An
                // empty result shows the no-data view. A batch without a list update sends none.
                if (message.obj != null) {
                    updateCodes.clear();
                    updateCodes.addAll((List<String>)message.obj);
                }
                listAdapter.updateItems(updateCodes);
                footerView.setVisibility(View.GONE);
                if(updateCodes.size() != 0){
                    emptyView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }else{
                    emptyView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }
                MQS.isQuoteDataPending = false;
                break;
            case 201:
                // Message 201 re-runs the list request.
                requestData();
                break;
        }
    }

    @Override
    public void onCodeChanged(String mkt) {
        // The superclass handles the market change first; then the list is cleared and requested
        // again.
        super.onCodeChanged(mkt);
        resetList();
        requestData();
    }

    /**
     * Runs one batch off the main thread. codes starts as a copy of updateCodes, and a ListUpdate
     * replaces it so later quote groups in the batch match the new list.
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
            boolean listUpdated = false;
            for (QuoteItem item : items) {
                if (item instanceof QuoteGroup) {
                    QuoteGroup quoteGroup  = (QuoteGroup) item;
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
                    }
                } else if (item instanceof ListUpdate) {
                    ListUpdate listUpdate  = (ListUpdate) item;
                    // The old codes are copied out and the snapshot takes the new list. A null list
                    // leaves it empty.
                    List oldCodeList = new ArrayList();
                    if (this.codes != null) {
                        oldCodeList.addAll(this.codes);
                        this.codes.clear();
                        if (listUpdate.getCodes() != null) {
                            this.codes.addAll(listUpdate.getCodes());
                        }
                    }

                    // Finals are needed because the posted Runnable captures them. snapshot is its
                    // own copy, so a later ListUpdate in the same batch that clears this.codes
                    // cannot change the list the posted work measures. Example: a batch with list
                    // updates [A,B] then [C] posts one task that sees [A,B] and one that sees [C],
                    // and message 2 carries [C].
                    final ListUpdate update = listUpdate;
                    final List oldCodes = oldCodeList;
                    final List<String> snapshot = new ArrayList<String>(this.codes);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateCodes(update.getCodes(), oldCodes);
                            List visibleCodes = QuoteHelper.getVisibleItems(listView, snapshot);
                            currentCodes.clear();
                            currentCodes.addAll(visibleCodes);
                            (new SyncThread()).start();
                        }
                    });
                    // Set for every list update, even an empty one, so message 2 still goes out
                    // and can show the no-data view.
                    hasPendingUpdate = listUpdated = true;
                }
            }

            // At most one message 2 per batch. The snapshot of a batch that held a list update
            // replaces updateCodes on the main thread; a quote-only batch's copy may be stale.
            if (hasPendingUpdate) {
                hasPendingUpdate = false;
                Message msg = new Message();
                msg.what = 2;
                msg.obj = listUpdated ? this.codes : null;
                msgHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // requestSortedList runs before resetList so previousCodes is still filled when it is
        // unsubscribed.
        requestSortedList();
        resetList();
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
        resetList();
        // Restores the tab highlight from the static tabIndex.
        QuoteHelper.setTabSelected(toggleButtons,tabIndex);
        // Mode "1" sets sortType "2" and requests once. Modes "2" and "3" set sortType "1" and
        // schedule refreshTask at a fixed rate of 3000 ms or 5000 ms with no initial delay. Mode
        // "0" sets sortType "1" and requests once. Any other value makes no request after the
        // reset.
        if(!AppSettings.refreshMode.equals("1")) {
            if(AppSettings.refreshMode.equals("2")){
                sortType = "1";
                startTimers();
                refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3000);
            }else if(AppSettings.refreshMode.equals("3")){
                sortType = "1";
                startTimers();
                refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5000);
            }else if(AppSettings.refreshMode.equals("0")){
                sortType = "1";
                requestData();
            }
        }else{
            sortType = "2";
            requestData();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already selected returns without unsubscribing or reloading.
        if(selectedViewId == v.getId()){
            return;
        }
        switch (v.getId()){
            case R.id.northbound:
                // Unsubscribes the old list before the tab state changes and resetList clears
                // previousCodes.
                requestSortedList();
                tabIndex=0;
                selectedViewId = v.getId();
                QuoteHelper.setTabSelected(toggleButtons, tabIndex);

                filterSuffix = "";
                resetList();
                requestData();
                break;
            case R.id.ex_northbound:
                requestSortedList();
                tabIndex=1;
                selectedViewId = v.getId();
                QuoteHelper.setTabSelected(toggleButtons,tabIndex);

                // Only this tab adds a suffix, so the two tabs differ solely in the filter sent by
                // requestData.
                filterSuffix = "&319=E";
                resetList();
                requestData();
                break;
        }
    }
}
