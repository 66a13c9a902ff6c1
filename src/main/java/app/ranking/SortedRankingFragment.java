/*
 * Shows a ranking for the market code picked in a spinner, pulling the sorted code list through a
 * direct server call rather than a subscription request. reloadList clears the list, bumps
 * reloadGeneration and fetches the codes on threadPool20. Only the newest generation stores its
 * result in updateCodes and extras, posts refreshMessageWhat and starts a CodeListRequestThread
 * for the rows on screen. That thread fetches market times; only the latest one by requestSeq
 * publishes them to marketTimes and posts quoteMessageWhat, which updates the time label. Pushed
 * field values go through SortedQuoteTask on threadPool1, and each stop in scrolling starts
 * another market-time request.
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
import android.widget.Spinner;

import app.adapters.FuturesSpinnerAdapter;
import app.adapters.NominalChgAdapter;
import app.fragment.RefreshContentFragment;
import app.model.StockQuote;
import app.quote.MarketCodes;
import app.server.AppSettings;
import app.server.ServerSession;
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
import java.util.concurrent.atomic.AtomicInteger;

public class SortedRankingFragment extends RefreshContentFragment implements AbsListView.OnScrollListener {

    private LayoutInflater inflater;
    private TransTextView timeView;
    private View rootView, listContainer;
    private FuturesSpinnerAdapter spinnerAdapter;
    private Spinner sortSpinner;
    private String quoteUrl, sortUrl, refreshTip;
    private NominalChgAdapter listAdapter;
    private LinearLayout loadingView;
    /**
     * Spinner entries; spinnerLabels is built from this list in the same order, so a spinner
     * position indexes it directly.
     */
    private List<String> codes = new ArrayList<String>();
    private List<String> spinnerLabels = new ArrayList<String>();
    private MyListViewItemNoMove listView;
    private String selectedCode;
    private String currentCode;
    private boolean hasUpdates;
    /**
     * Written by the newest CodeListRequestThread and read on the UI thread when quoteMessageWhat
     * arrives.
     */
    private String[] marketTimes;
    /**
     * Each reloadList increments this, and its worker keeps the value it got. Example: reload A
     * gets 4, then reload B gets 5; when A's response arrives, 4 != 5 and A drops it. volatile
     * makes the UI thread's increment visible to the worker.
     */
    private volatile int reloadGeneration;
    /**
     * Numbers each CodeListRequestThread when it is constructed; a finished thread publishes only
     * if no newer one has been constructed since.
     */
    private final AtomicInteger requestSeq = new AtomicInteger();
    private final int quoteMessageWhat = 1;
    private final int refreshMessageWhat = 2;
    private int pageSize = 1000;

    /**
     * Static sort settings, shared by all instances and sent with every fetch.
     */
    private static String sortField = "1";
    private static String sortOrder = "A";
    /**
     * Set again in onCreateView so that onResume skips the reload on the first resume after the
     * view is built.
     */
    private boolean firstLoad = true;

    private void initViews() {
        if (rootView != null) {
            refreshTip = MQS.appResources.getString(R.string.tip_submenu_refresh);
            timeView = (TransTextView) rootView.findViewById(com.google.firebase.R.id.time);
            timeView.setVisibility(View.VISIBLE);
            sortUrl = MQS.appResources.getString(R.string.bmp_sort_url);
            quoteUrl = MQS.appResources.getString(R.string.ashare_right_list_quote);
            codes = QuoteHelper.sortByKey(codes);
            if (codes != null && codes.size() > 0) {
                selectedCode = codes.get(0);
            }

            spinnerLabels.clear();
            for (String code : codes) {
                // Labels are looked up for the app language, so AppSettings.language must parse as
                // an int.
                spinnerLabels.add(MarketCodes.getContractField(code, Integer.parseInt(AppSettings.language)));
            }
            sortSpinner = (Spinner) rootView.findViewById(R.id.industrytop20_spinner);
            listView = (MyListViewItemNoMove) rootView.findViewById(R.id.industry_top20_list);
            loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
            listContainer = rootView.findViewById(R.id.industrytop20);
            spinnerAdapter = new FuturesSpinnerAdapter(MQS.mainActivity, R.layout.spinner_layout, spinnerLabels);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            sortSpinner.setAdapter(spinnerAdapter);
            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Picking an entry replaces selectedCode and reloads; the worker reads
                    // selectedCode only when it runs.
                    selectedCode = codes.get(position);
                    reloadList();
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
                    MQS.currentStockCode = updateCodes.get(position);
                    MQS.isAutoScroll = MQS.isDelayedUser();

                    MenuFragment.switchMenu(22);
                }
            });
        }
    }

    /**
     * Needs initViews to have run, since it touches timeView, listAdapter and the list views. The
     * UI is reset at once; the loaded rows appear only when refreshMessageWhat arrives.
     */
    private void reloadList() {
        // The refresh tip fills the time label until market times arrive.
        timeView.setText(refreshTip);
        updateCodes.clear();
        extras.clear();
        listAdapter.updateItems(updateCodes);
        listView.setAdapter(listAdapter);
        loadingView.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);

        final int generation = ++reloadGeneration;
        MQS.threadPool20.submit(new Runnable() {
            @Override
            public void run() {
                List<String> displayList;
                String sortedCodesCsv = ServerSession.fetchSortedQuotes(sortUrl, "15", selectedCode, sortField, sortOrder, 0, pageSize, "", "", "rt");
                // A newer reloadList has started since this one, so this result is discarded.
                if (generation != reloadGeneration) {
                    return;
                }

                // updateCodes is replaced by a new list here, not refilled; the adapter picks it up
                // through updateItems when message 2 arrives. On a null response the cleared list
                // stays, and message 2 still hides the loading view.
                if (sortedCodesCsv != null) {
                    updateCodes = QuoteHelper.toVector(QuoteHelper.splitCsv(sortedCodesCsv));
                    QuoteHelper.populateItemMap(updateCodes, extras);
                }
                msgHandler.sendEmptyMessage(refreshMessageWhat);

                // Market times are requested on a separate thread, only for the rows
                // getDisplayItems picks from the new list.
                displayList = QuoteHelper.getDisplayItems(listView, updateCodes, true);
                CodeListRequestThread listRequestThread = new CodeListRequestThread(displayList);
                listRequestThread.start();
            }
        });
    }

    @Override
    public void onDataReceived(List<QuoteItem> quotes) {
        // Quote updates are applied on a background executor
        SortedQuoteTask quoteTask = new SortedQuoteTask();
        quoteTask.setQuotes(quotes);
        // The task works on a copy of updateCodes taken at this point.
        quoteTask.setCodes(updateCodes);
        MQS.threadPool1.execute(quoteTask);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case quoteMessageWhat:
                // marketTimes is written by CodeListRequestThread before it sends this message.
                QuoteHelper.setSuffixText(marketTimes, timeView, refreshTip);
                break;
            case refreshMessageWhat:
                // updateCodes is passed again because reloadList replaces the list object, and the
                // adapter was built with the earlier one.
                listAdapter.updateItems(updateCodes);
                loadingView.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onCodeChanged(String newCode) {
        super.onCodeChanged(newCode);
        reloadList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.ashare_ranking_main, null);
        firstLoad = true;
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after onCreateView does no reload; every later resume reloads the list.
        if (firstLoad) {
            firstLoad = false;
        } else {
            reloadList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a stop in scrolling starts a request, so each scroll makes one request, for the
        // rows then on screen.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            List<String> displayList = QuoteHelper.getDisplayItems(listView, updateCodes, false);
            CodeListRequestThread listRequestThread = new CodeListRequestThread(displayList);
            listRequestThread.start();
        }
    }

    /**
     * Handles only QuoteGroup items and ignores any other item in the batch, so pushes never
     * change the row order on this page. Field values go only to codes in the snapshot that
     * already have an extras entry.
     */
    class SortedQuoteTask implements Runnable {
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
            for (QuoteItem quoteItem : quotes) {
                if (quoteItem instanceof QuoteGroup) {
                    QuoteGroup quoteGroup = (QuoteGroup) quoteItem;
                    if (quoteGroup.getCount() > 0) {
                        StockQuote quote;
                        for (QuoteField quoteField : quoteGroup.getFields()) {
                            // currentCode and hasUpdates are fragment fields that every task
                            // instance shares.
                            currentCode = quoteField.getCode();
                            Map<String, Object> values = quoteField.getValues();

                            if (currentCode == null || "".equals(currentCode) || !codes.contains(currentCode)) {
                                continue;
                            }
                            quote = (StockQuote) extras.get(currentCode);

                            if (quote != null) {
                                QuoteHelper.fillQuoteFields(currentCode, quote, values);
                                hasUpdates = true;
                            }
                        }
                        // A refresh is posted after each group that changed an entry, so a batch
                        // with three such groups posts three times.
                        if (hasUpdates) {
                            hasUpdates = false;
                            msgHandler.sendEmptyMessage(refreshMessageWhat);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches market times for a list of codes and stores the result in marketTimes for the UI
     * thread.
     */
    class CodeListRequestThread extends Thread {
        List<String> codes;
        private final int seq;

        public CodeListRequestThread(List<String> displayCodes) {
            codes = displayCodes;
            seq = requestSeq.incrementAndGet();
        }

        @Override
        public void run() {
            super.run();
            // Joins with a trailing comma: ["A", "B"] gives "A,B,", and an empty list gives an
            // empty string.
            String requestCodes = "";
            for (String code : codes) {
                requestCodes += code + ",";
            }
            // Blocking call, made on this thread so the UI thread is not held up.
            String[] response = ServerSession.fetchAllMarketTimes(quoteUrl, requestCodes);
            synchronized (requestSeq) {
                // Threads that finish late are dropped. Example: one scroll starts seq 7 and
                // another starts seq 8; if 7 returns first, it still fails this check and writes
                // nothing.
                if (seq == requestSeq.get()) {
                    marketTimes = response;
                    msgHandler.sendEmptyMessage(quoteMessageWhat);
                }
            }
        }
    }
}
