/*
 * Shows the constituent stocks of one of three indices, chosen by tab, as a live list backed by
 * the inherited QuoteListPage collections updateCodes, extras, currentCodes and previousCodes. A
 * tab click or resume clears the list and submits a request for constituentCodes[selectedIndex] on
 * threadPool20. Pushed batches reach onDataReceived, which hands copies to ConstituentsQuoteTask
 * on threadPool1; the task fills existing extras entries, takes any new row order from a
 * ListUpdate, and posts message 2. On the handler thread, message 2 refills updateCodes and swaps
 * the loading footer for the list. Before a tab switch or on pause, the old subscription is
 * dropped while previousCodes is still filled, and only then is the list reset.
 */
package app.ranking;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.adapters.NominalChgAdapter;
import app.model.StockQuote;
import app.server.AppSettings;
import app.quote.ListUpdate;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import com.talrotia.android.MenuFragment;
import com.talrotia.components.MyListViewItemNoMove;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConstituentsFragment2 extends QuoteListPage implements View.OnClickListener {

    private String currentCode;
    private boolean hasUpdates;
    private LayoutInflater inflater;
    private View rootView;
    private NominalChgAdapter listAdapter;
    /**
     * Indexed by selectedIndex, so this order must match the tab order built in initViews and the
     * indices onClick sets (shanghaiA 0, ss180 1, ss380 2).
     */
    private String[] constituentCodes = {"CSI.000002", "CSI.000010", "CSI.000009"}; // Shanghai A, SS180, SS380
    /**
     * Passed as the row count of each request, which always starts at row 0.
     */
    private int pageSize = 1000;
    /**
     * Field IDs that initViews turns into subscribedCodes, which are then used when unsubscribing.
     */
    private String[] requestFields = {"2", "3", "4", "34", "36", "315", "327"};
    private TransTextView[] tabViews;
    private final int sortField = 2;
    /**
     * Static, so the chosen tab outlives this instance and its views; onClick compares a tap
     * against selectedTabId to ignore the tab already chosen.
     */
    private static int selectedTabId = R.id.shanghaiA, selectedIndex = 0;
    /**
     * Static sort settings, sent with every request and with the unsubscribe request.
     */
    private static String sortFieldId = "1";
    private static String sortOrder = "A";

    /**
     * Empties the shared collections and the list and shows the loading footer, so old rows stay
     * hidden until the next message 2. It uses listAdapter and listView, so it relies on initViews
     * having run with a non-null rootView.
     */
    private void resetList() {
        updateCodes.clear();
        extras.clear();
        currentCodes.clear();
        previousCodes.clear();
        listAdapter.updateItems(updateCodes);
        listView.setAdapter(listAdapter);
        footerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void initViews() {
        if (rootView != null) {
            // Array positions match constituentCodes and selectedIndex; QuoteHelper.setTabSelected
            // highlights a tab by this index.
            tabViews = new TransTextView[] {
                    (TransTextView) rootView.findViewById(R.id.shanghaiA),
                    (TransTextView) rootView.findViewById(R.id.ss180),
                    (TransTextView) rootView.findViewById(R.id.ss380)
            };
            for (TransTextView tabView : tabViews)
                tabView.setOnClickListener(this);
            listView = (MyListViewItemNoMove) rootView.findViewById(R.id.industry_top20_list);
            footerView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
            emptyView = rootView.findViewById(R.id.industrytop20);
            // The adapter keeps these same updateCodes and extras objects, which is why onMessage
            // refills updateCodes instead of replacing it.
            listAdapter = new NominalChgAdapter(updateCodes, extras, inflater);
            listView.setAdapter(listAdapter);
            listView.setOnScrollListener(this);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // position indexes updateCodes directly, so updateCodes must keep the adapter's
                    // row order.
                    MQS.currentStockCode = updateCodes.get(position);
                    MQS.isAutoScroll = MQS.isDelayedUser();

                    MenuFragment.switchMenu(22);
                }
            });
            // Built from requestFields; unsubscribeQuotes passes it along with previousCodes.
            subscribedCodes = QuoteHelper.toVector(requestFields);
        }
    }

    /**
     * Must run before resetList, which clears previousCodes; run afterwards, it would have no
     * codes left to pass. onClick and onPause keep this order.
     */
    private void unsubscribeQuotes() {
        sendRequest("14", requestId, sortFieldId);
        unsubscribeQuotes(previousCodes, subscribedCodes);
    }

    /**
     * The tab index is read when the task runs, not when it is submitted, so a tab switch in
     * between requests the newer tab. The network call stays off the UI thread.
     */
    private void requestQuotes() {
        MQS.threadPool20.submit(new Runnable() {
            @Override
            public void run() {
                requestQuotes("14", constituentCodes[selectedIndex], sortFieldId, sortOrder, 0, pageSize, "", "");
            }
        });
    }

    /**
     * The task takes copies of the incoming quotes and of updateCodes, so later changes to either do
     * not affect this batch.
     */
    @Override
    public void onDataReceived(List<QuoteItem> quotes) {
        ConstituentsQuoteTask quoteTask = new ConstituentsQuoteTask();
        quoteTask.setQuotes(quotes);
        quoteTask.setCodes(updateCodes);
        MQS.threadPool1.execute(quoteTask);
    }

    @Override
    public void onMessage(Message msg) {
        // Case 2 carries the task's code list; 1001 brings the loading footer back; 201 sends a
        // new request for the current tab.
        switch (msg.what) {
            case 2:
                // updateCodes is refilled in place rather than replaced, because the adapter and the
                // click listener hold this same list.
                updateCodes.clear();
                updateCodes.addAll((List<String>) msg.obj);
                listAdapter.updateItems(updateCodes);

                footerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                MQS.isQuoteDataPending = false;
                break;

            case 1001:
                footerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                break;

            case 201:
                requestQuotes();
                break;
        }
    }

    @Override
    public void onCodeChanged(String newCode) {
        // Clears the list and requests again for the current tab, leaving selectedIndex unchanged.
        super.onCodeChanged(newCode);
        resetList();
        requestQuotes();
    }

    @Override
    public void onClick(View tabView) {
        // A tap on the tab already chosen stops here, so it neither clears nor re-requests.
        // Example: with ss180 chosen, tapping shanghaiA unsubscribes, sets index 0, highlights tab
        // 0, then resets and requests constituentCodes[0].
        if (selectedTabId == tabView.getId()) {
            return;
        }

        switch (tabView.getId()) {
            case R.id.shanghaiA:
                unsubscribeQuotes();
                selectedIndex = 0;
                selectedTabId = tabView.getId();
                QuoteHelper.setTabSelected(tabViews, selectedIndex);
                break;

            case R.id.ss180:
                unsubscribeQuotes();
                selectedIndex = 1;
                selectedTabId = tabView.getId();
                QuoteHelper.setTabSelected(tabViews, selectedIndex);
                break;

            case R.id.ss380:
                unsubscribeQuotes();
                selectedIndex = 2;
                selectedTabId = tabView.getId();
                QuoteHelper.setTabSelected(tabViews, selectedIndex);
                break;

            default:
                // Views other than the three tabs return before resetList, leaving the list as it
                // is.
                return;
        }
        resetList();
        requestQuotes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before initViews because the adapter built there needs the inflater.
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.ashare_constituents_main, null);
        initViews();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribe comes before resetList so previousCodes still holds the shown codes.
        unsubscribeQuotes();
        resetList();
    }

    @Override
    public void onResume() {
        super.onResume();
        resetList();
        // Reapplies the static tab choice to the new views. Any AppSettings.refreshMode outside "0" to "3"
        // requests nothing and leaves the loading footer showing.
        QuoteHelper.setTabSelected(tabViews, selectedIndex);
        // "2" and "3" refresh on a timer, "0" and "1" request once
        if (!AppSettings.refreshMode.equals("1")) {
            if (AppSettings.refreshMode.equals("2")) {
                sortType = "1";
                startTimers();
                // With zero initial delay the first refresh runs at once, then every 3000 ms; mode
                // "3" uses 5000 ms.
                refreshTimer.scheduleAtFixedRate(refreshTask, 0, 3 * DateUtils.SECOND_IN_MILLIS);
            } else if (AppSettings.refreshMode.equals("3")) {
                sortType = "1";
                startTimers();
                refreshTimer.scheduleAtFixedRate(refreshTask, 0, 5 * DateUtils.SECOND_IN_MILLIS);
            } else if (AppSettings.refreshMode.equals("0")) {
                sortType = "1";
                requestQuotes();
            }
        } else {
            sortType = "2";
            requestQuotes();
        }
    }

    /**
     * Applies one batch off the UI thread. Field values go only to codes in the snapshot that
     * already have a extras entry; a ListUpdate replaces the snapshot with the new order.
     */
    class ConstituentsQuoteTask implements Runnable {
        private List<String> codes;
        private List<QuoteItem> quotes;

        public void setCodes(List<String> codesParam) {
            codes = new ArrayList<String>(codesParam);
        }

        public void setQuotes(List<QuoteItem> quotesParam) {
            quotes = new ArrayList<QuoteItem>(quotesParam);
        }

        @Override
        public void run() {
            // currentCode and hasUpdates are fragment fields, not task fields, so every task
            // instance shares them.
            for (QuoteItem quoteItem : quotes) {
                if (quoteItem instanceof QuoteGroup) {
                    QuoteGroup quoteGroup = (QuoteGroup) quoteItem;
                    if (quoteGroup.getCount() > 0) {
                        StockQuote quote;
                        for (QuoteField quoteField : quoteGroup.getFields()) {
                            currentCode = quoteField.getCode();
                            Map<String, Object> values = quoteField.getValues();

                            // Skips blank codes and any code missing from the snapshot, so quotes
                            // for rows no longer listed are ignored.
                            if (currentCode == null || "".equals(currentCode) || !codes.contains(currentCode)) {
                                continue;
                            }
                            quote = (StockQuote) extras.get(currentCode);

                            // Nothing is added to extras here; codes with no entry are dropped.
                            if (quote != null) {
                                QuoteHelper.fillQuoteFields(currentCode, quote, values);
                                hasUpdates = true;
                            }
                        }
                    }
                } else if (quoteItem instanceof ListUpdate) {
                    ListUpdate listUpdate = (ListUpdate) quoteItem;
                    // oldCodes keeps the order as it was before this update. codes is never null
                    // after setCodes; a ListUpdate with null codes leaves it empty.
                    List<String> oldCodes = new ArrayList<String>();
                    if (codes != null) {
                        oldCodes.addAll(codes);
                        codes.clear();
                        if (listUpdate.getCodes() != null)
                            codes.addAll(listUpdate.getCodes());
                    }
                    // The inherited updateCodes method receives both the new order and the order
                    // before it.
                    updateCodes(listUpdate.getCodes(), oldCodes);
                    // Only the rows in view become currentCodes for SyncThread.
                    List<String> visibleCodes = QuoteHelper.getVisibleItems(listView, codes);
                    currentCodes.clear();
                    currentCodes.addAll(visibleCodes);
                    hasUpdates = true;
                    // A SyncThread starts for every ListUpdate in the batch, after currentCodes
                    // has been set.
                    new SyncThread().start();
                }
            }

            // One message per batch, not per field. msg.obj is the task's own list, which
            // onMessage copies into updateCodes.
            if (hasUpdates) {
                // Cleared before sending so the next batch starts from false.
                hasUpdates = false;
                Message msg = new Message();
                // After a ListUpdate this is the new order; in a quote-only batch it is the copy
                // of updateCodes taken in onDataReceived.
                msg.obj = codes;
                msg.what = 2;
                msgHandler.sendMessage(msg);
            }
        }
    }
}
