/*
 * Shows a twenty-row ranked quote list whose sort key comes from a three-entry spinner, where
 * spinner position i selects sortFields[i] and sortOrders[i]. Resume, market changes and spinner
 * changes clear the list and ask for a new ranking, either once or on a repeating timer chosen in
 * onResume. Pushed batches arrive in onDataReceived and are processed by ListUpdateTask on a pool
 * thread. The task fills per-code StockQuote objects in extras, replaces its code snapshot on a
 * list update, then sends message 2 so the main thread refreshes the adapter. updateCodes, extras,
 * currentCodes and previousCodes come from the superclass and are shared by all these paths.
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
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.adapters.FuturesSpinnerAdapter;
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

public class IndustryTop20Fragment3 extends QuoteListPage {
    /**
     * Parallel to sortOrders and to the spinner entries. Position 0 pairs "37" with "D", and
     * positions 1 and 2 both use "36" and differ only in order.
     */
    private String[] sortFields = {"37","36","36"};//0,1,2
    private String[] sortOrders = {"D","D","A"};//0,1,2
    private List<String> spinnerItems = new ArrayList<String>();
    private FuturesSpinnerAdapter spinnerAdapter;
    /**
     * Static, so it is shared by every instance, and a new instance starts with the last chosen
     * sort. requestSortedList and refreshList read it.
     */
    private static int selectedIndex = 0;
    private NominalChgAdapter listAdapter;
    private Spinner sortSpinner;
    private View contentView;
    private LinearLayout loadingView;
    private LayoutInflater inflater;
    private String currentCode;
    /**
     * Set by ListUpdateTask when any row changed in the batch, and cleared just before message 2
     * is sent.
     */
    private boolean hasPendingUpdate;
    private final int displayMode = 2;
    private View rootView;
    /**
     * Turned into subscribedCodes in initViews and passed with previousCodes to unsubscribeQuotes.
     */
    private String[] fieldIds = {"2","3","4","34","36","315","327"};
    /**
     * The first refreshList call after onCreateView only clears this flag and sends no request.
     */
    private boolean firstLoad = true;
    /**
     * Empties the shared lists and the adapter and shows the loading view until message 2 arrives.
     * Because previousCodes is cleared here, callers run requestSortedList first so it still sees
     * the old codes to unsubscribe.
     */
    private void resetList(){
        updateCodes.clear();
        extras.clear();
        currentCodes.clear();
        previousCodes.clear();
        listAdapter.updateItems(updateCodes);
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
    }

    /**
     * Does nothing when rootView is null, so it must run after the layout is inflated. The list
     * adapter is built on updateCodes itself, which is why later code refills that list rather
     * than replacing it.
     */
    private void initViews(){
        if(rootView != null){
            spinnerItems.add(MQS.appResources.getString(R.string.a_top20_turnover));
            spinnerItems.add(MQS.appResources.getString(R.string.a_top20_gainer));
            spinnerItems.add(MQS.appResources.getString(R.string.a_top20_loser));

            sortSpinner = (Spinner) rootView.findViewById(R.id.industrytop20_spinner);

            listView = (MyListViewItemNoMove)rootView.findViewById(R.id.industry_top20_list);
            loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
            contentView = rootView.findViewById(R.id.industrytop20);
            spinnerAdapter = new FuturesSpinnerAdapter(MQS.mainActivity, R.layout.spinner_layout, spinnerItems);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(spinnerAdapter);
            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // requestSortedList runs before selectedIndex changes, so it sends the
                    // previous sort field and unsubscribes the previous codes. Only then are the
                    // list cleared and the new position requested. Example: moving from entry 0 to
                    // entry 2 sends "37" first, then requests "36" with order "A".
                    requestSortedList();
                    selectedIndex = position;
                    resetList();
                    refreshList();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            listAdapter = new NominalChgAdapter(updateCodes,extras, inflater);
            listView.setAdapter(listAdapter);
            listView.setOnScrollListener(this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes updateCodes directly, because the adapter was built on that
                    // list.
                    MQS.currentStockCode = updateCodes.get(position);
                    MQS.isAutoScroll = MQS.isDelayedUser();
                    MenuFragment.switchMenu(22);
                }
            });
            subscribedCodes = QuoteHelper.toVector(fieldIds);
        }
    }

    private void requestSortedList(){
        sendRequest("6",requestId,sortFields[selectedIndex]);
        unsubscribeQuotes(previousCodes,subscribedCodes);
    }

    /**
     * Skipped once after view creation. After that it requests the top 20 rows (offset 0, count
     * 20) for the current sort on threadPool20 and stores the result in requestId, which
     * requestSortedList later sends.
     */
    private void refreshList(){
        if(firstLoad){
            firstLoad=false;
        }else{
            MQS.threadPool20.submit(new Runnable() {
                @Override
                public void run() {
                    requestId = requestQuotes("6", "9", sortFields[selectedIndex], sortOrders[selectedIndex], 0, 20, "", "");
                }
            });
        }
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
        // The task copies both the items and the current updateCodes, so the pool thread works on
        // snapshots rather than on the live list.
        ListUpdateTask updateTask = new ListUpdateTask();
        updateTask.setItems(items);
        updateTask.setCodes(updateCodes);
        MQS.threadPool1.execute(updateTask);
    }

    @Override
    public void onMessage(Message message) {
        switch (message.what){
            case 2:
                // Refills the existing list instead of assigning a new one, so the adapter keeps
                // the same updateCodes object. A batch without a list update sends none.
                if (message.obj != null) {
                    updateCodes.clear();
                    updateCodes.addAll((List<String>)message.obj);
                }
                listAdapter.updateItems(updateCodes);
                loadingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                MQS.isQuoteDataPending = false;
                break;
            case 201:
                // Message 201 re-runs the ranking request.
                refreshList();
                break;
        }


    }

    @Override
    public void onCodeChanged(String mkt) {
        // The superclass handles the market change first; then the list is cleared and requested
        // again.
        super.onCodeChanged(mkt);
        resetList();
        refreshList();
    }

    /**
     * Runs one batch off the main thread. codes starts as a copy of updateCodes and is replaced by
     * any ListUpdate in the batch, so later quote groups in the same batch are matched against the
     * new list.
     */
    class ListUpdateTask implements Runnable {
        private List<String> codes;
        private List<QuoteItem> items;

        public void setCodes(List<String> codes) {
            this.codes = new ArrayList(codes);
        }

        public void setItems(List<QuoteItem> items) {
            this.items = new ArrayList(items);
        }

        public void run() {
            boolean listUpdated = false;
            for (QuoteItem item : this.items) {
                if (item instanceof QuoteGroup) {
                    QuoteGroup quoteGroup = (QuoteGroup)item;
                    if (quoteGroup.getFieldCount() > 0) {
                        for (QuoteField field : quoteGroup.getFields()) {
                            currentCode = field.getCode();
                            Map fieldMap = field.getValues();
                            // Values are applied only for codes in the snapshot that already have
                            // a StockQuote in extras. Other codes are skipped and do not set the
                            // flag.
                            if (currentCode != null && !"".equals(currentCode) && this.codes.contains(currentCode)) {
                                StockQuote quote = (StockQuote)extras.get(currentCode);
                                if (quote != null) {
                                    QuoteHelper.fillQuoteFields(currentCode, quote, fieldMap);
                                    hasPendingUpdate = true;
                                }
                            }
                        }
                    }
                } else if (item instanceof ListUpdate) {
                    ListUpdate listUpdate = (ListUpdate)item;
                    // The old codes are copied out and the snapshot takes the new list. A null list
                    // from the update leaves the snapshot empty.
                    List oldCodes = new ArrayList();
                    if (this.codes != null) {
                        oldCodes.addAll(this.codes);
                        this.codes.clear();
                        if (listUpdate.getCodes() != null) {
                            this.codes.addAll(listUpdate.getCodes());
                        }
                    }

                    // updateCodes receives the new and old lists. The codes visible in listView
                    // then become currentCodes, and a SyncThread is started.
                    updateCodes(listUpdate.getCodes(), oldCodes);
                    List visibleCodes = QuoteHelper.getVisibleItems(listView, this.codes);
                    currentCodes.clear();
                    currentCodes.addAll(visibleCodes);
                    hasPendingUpdate = listUpdated = true;
                    (new SyncThread()).start();
                }
            }

            // hasPendingUpdate is a field, so it is cleared before sending. At most one message 2
            // goes out per batch. Only a batch that held a list update carries its snapshot, which
            // becomes updateCodes on the main thread; a quote-only batch's copy may be stale.
            if (hasPendingUpdate) {
                hasPendingUpdate = false;
                Message msg = new Message();
                msg.obj = listUpdated ? this.codes : null;
                msg.what = 2;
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
        rootView = inflater.inflate(R.layout.ashare_ranking_main,null,false);
        // Reset here so the next refreshList after the view is created sends nothing.
        firstLoad = true;
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        resetList();
        // Mode "1" sets sortType "2" and requests once. Modes "2" and "3" set sortType "1" and
        // schedule refreshTask at a fixed rate of 3000 ms or 5000 ms with no initial delay. Mode
        // "0" sets sortType "1" and requests once. Any other value makes no request. If firstLoad
        // is still true, the single refreshList call only clears it.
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
                refreshList();
            }
        }else{
            sortType = "2";
            refreshList();
        }
    }
}
