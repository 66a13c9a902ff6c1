/*
 * Shows a live ranking for the code picked in a spinner, backed by the inherited QuoteListPage
 * collections updateCodes, extras and previousCodes. resetList followed by requestQuotes issues a
 * request of type "15" on threadPool20, except that firstLoad swallows the first requestQuotes
 * call after onCreateView. Pushed batches pass from onDataReceived to TimedQuoteTask on
 * threadPool1. The task fills existing extras entries, takes any new row order from a ListUpdate,
 * and posts refreshMessageWhat carrying the new order, or null when no list update came. A spinner
 * change or a pause unsubscribes while previousCodes still holds the shown codes, and only then
 * resets.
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
import android.widget.Spinner;

import app.adapters.FuturesSpinnerAdapter;
import app.adapters.NominalChgAdapter;
import app.model.StockQuote;
import app.quote.MarketCodes;
import app.server.AppSettings;
import app.quote.ListUpdate;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import com.talrotia.android.MenuFragment;
import com.talrotia.components.MyListViewItemNoMove;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimedRankingFragment extends QuoteListPage {

    private Spinner sortSpinner;
    private NominalChgAdapter listAdapter;
    private FuturesSpinnerAdapter spinnerAdapter;
    /**
     * Spinner entries in the order of spinnerLabels, so a spinner position indexes this list.
     */
    private List<String> codes = new ArrayList<String>();
    private List<String> spinnerLabels = new ArrayList<String>();
    private String currentCode, selectedCode;
    private boolean hasUpdates;
    private int pageSize = 1000;
    private final int refreshMessageWhat = 2;
    private View rootView;
    private LayoutInflater inflater;

    /**
     * Static, so these are shared by every instance and reused in each request and unsubscribe.
     */
    private static String sortField = "1";
    private static String sortOrder = "A";
    /**
     * Turned into subscribedCodes in initViews for unsubscribing.
     */
    private String[] fieldIds = { "2", "3", "4", "34", "36", "315", "327" };
    /**
     * Reset in onCreateView, then read and cleared by requestQuotes.
     */
    private boolean firstLoad = true;

    /**
     * Clears the rows and shows the loading footer until the next refreshMessageWhat. currentCodes
     * is left as it is here, and the next ListUpdate replaces it. Needs initViews to have built
     * listAdapter.
     */
    private void resetList() {
        updateCodes.clear();
        extras.clear();
        previousCodes.clear();
        listAdapter.updateItems(updateCodes);
        listView.setAdapter(listAdapter);
        footerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void initViews() {
        if (rootView != null) {
            codes = QuoteHelper.sortByKey(codes);
            if (codes != null && codes.size() > 0) {
                selectedCode = codes.get(0);
            }

            spinnerLabels.clear();
            for (String titleCode : codes) {
                // AppSettings.language must parse as an int.
                spinnerLabels.add(MarketCodes.getContractField(titleCode, Integer.parseInt(AppSettings.language)));
            }
            sortSpinner = (Spinner) rootView.findViewById(R.id.industrytop20_spinner);
            listView = (MyListViewItemNoMove) rootView.findViewById(R.id.industry_top20_list);
            footerView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
            emptyView = rootView.findViewById(R.id.industrytop20);
            spinnerAdapter = new FuturesSpinnerAdapter(MQS.mainActivity, R.layout.spinner_layout, spinnerLabels);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(spinnerAdapter);
            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Runs before resetList; otherwise resetList would clear previousCodes before
                    // they are unsubscribed. Then the new code is stored, the list cleared and a
                    // request sent.
                    unsubscribeQuotes();

                    selectedCode = codes.get(position);
                    resetList();
                    requestQuotes();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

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
            subscribedCodes = QuoteHelper.toVector(fieldIds);
        }
    }

    private void unsubscribeQuotes() {
        // Sends the "15" request with the static sort field, then drops the subscription for
        // previousCodes and the fields in subscribedCodes.
        sendRequest("15", requestId, sortField);
        unsubscribeQuotes(previousCodes, subscribedCodes);
    }

    private void requestQuotes() {
        // The first call after the view is created is skipped
        if (firstLoad) {
            // Whichever caller comes first after onCreateView sends nothing: onResume in modes "0"
            // and "1", the spinner listener, onCodeChanged or message 201. Every later call
            // requests selectedCode as it stands when the task runs.
            firstLoad = false;
        } else {
            MQS.threadPool20.submit(new Runnable() {
                @Override
                public void run() {
                    requestQuotes("15", selectedCode, sortField, sortOrder, 0, pageSize, "", "");
                }
            });
        }
    }

    @Override
    public void onDataReceived(List<QuoteItem> quotes) {
        TimedQuoteTask quoteTask = new TimedQuoteTask();
        quoteTask.setQuotes(quotes);
        quoteTask.setCodes(updateCodes);
        MQS.threadPool1.execute(quoteTask);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case refreshMessageWhat:
                // updateCodes is refilled in place because the adapter and the click listener hold
                // this list. A batch without a list update sends none.
                if (msg.obj != null) {
                    updateCodes.clear();
                    updateCodes.addAll((List<String>) msg.obj);
                }
                listAdapter.updateItems(updateCodes);
                footerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                MQS.isQuoteDataPending = false;
                break;

            // 1001 shows the loading footer again; 201 asks for a new request, subject to the
            // firstLoad skip.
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
        super.onCodeChanged(newCode);
        // Clears the list and requests for the current selectedCode; the request is skipped if it
        // is the first after onCreateView.
        resetList();
        requestQuotes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.ashare_ranking_main, null);
        // A recreated view has its first request skipped again.
        firstLoad = true;
        initViews();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribe first, while previousCodes still holds the codes that resetList is about to
        // clear.
        unsubscribeQuotes();
        resetList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any AppSettings.refreshMode outside "0" to "3" requests nothing and leaves the loading footer
        // showing.
        resetList();
        // "2" and "3" refresh on a timer, "0" and "1" request once
        if (!AppSettings.refreshMode.equals("1")) {
            if (AppSettings.refreshMode.equals("2")) {
                sortType = "1";
                startTimers();
                // Zero initial delay, then every 3000 ms; mode "3" uses 5000 ms.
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
     * Field values go only to listed codes already in extras; a ListUpdate replaces the snapshot
     * with the new order.
     */
    class TimedQuoteTask implements Runnable {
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
            // Local, so it reflects only this batch, whereas hasUpdates is a fragment field shared
            // by every task instance.
            boolean listUpdated = false;
            for (QuoteItem quoteItem : quotes) {
                if (quoteItem instanceof QuoteGroup) {
                    QuoteGroup quoteGroup = (QuoteGroup) quoteItem;
                    if (quoteGroup.getCount() > 0) {
                        StockQuote quote;
                        for (QuoteField quoteField : quoteGroup.getFields()) {
                            currentCode = quoteField.getCode();
                            Map<String, Object> values = quoteField.getValues();

                            // Blank codes and codes missing from the snapshot are skipped.
                            if (currentCode == null || "".equals(currentCode) || !codes.contains(currentCode)) {
                                continue;
                            }
                            quote = (StockQuote) extras.get(currentCode);

                            // Codes without a extras entry are dropped; none are created here.
                            if (quote != null) {
                                QuoteHelper.fillQuoteFields(currentCode, quote, values);
                                hasUpdates = true;
                            }
                        }
                    }
                } else if (quoteItem instanceof ListUpdate) {
                    ListUpdate listUpdate = (ListUpdate) quoteItem;
                    // The order before this update, passed together with the new one to the
                    // inherited updateCodes method.
                    List<String> oldCodes = new ArrayList<String>();
                    if (codes != null) {
                        oldCodes.addAll(codes);
                        codes.clear();
                        if (listUpdate.getCodes() != null)
                            codes.addAll(listUpdate.getCodes());
                    }
                    updateCodes(listUpdate.getCodes(), oldCodes);
                    // Only the rows on screen become currentCodes for SyncThread, which starts
                    // once for each ListUpdate.
                    List<String> visibleCodes = QuoteHelper.getVisibleItems(listView, codes);
                    currentCodes.clear();
                    currentCodes.addAll(visibleCodes);
                    hasUpdates = listUpdated = true;
                    new SyncThread().start();
                }
            }

            // One message per batch; msg.obj is the task's own list, copied into updateCodes by the
            // refreshMessageWhat case of onMessage, only after a list update: a quote-only batch's
            // copy may be stale.
            if (hasUpdates) {
                // Cleared before sending so the next batch starts from false.
                hasUpdates = false;
                Message msg = new Message();
                msg.obj = listUpdated ? codes : null;
                msg.what = refreshMessageWhat;
                msgHandler.sendMessage(msg);
            }
        }
    }
}
