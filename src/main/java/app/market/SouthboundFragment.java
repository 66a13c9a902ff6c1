/*
 * Shows a sorted list of Hong Kong codes with live quote fields, and a time line that begins as a
 * delay notice. loadData clears the shared code list and loads and sorts the symbols on a pool
 * thread. It then fills updateCodes and extras through the list view, refreshes the adapter and
 * starts a CodeListFetcher for the visible rows. CodeListFetcher stores the server reply in
 * quoteData and signals MSG_UPDATE, while pushed quotes go through QuoteUpdater on another pool
 * and signal MSG_REFRESH. onMessage applies both signals to the views.
 */
package app.market;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.adapters.NominalChgAdapter;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.fragment.RefreshContentFragment;
import app.model.StockQuote;
import app.quote.MarketCodes;
import app.ranking.DottedIntComparator;
import app.ranking.QuoteHelper;
import app.server.ServerSession;

public class SouthboundFragment extends RefreshContentFragment implements
        AbsListView.OnScrollListener {
    private View rootView;
    private MyListViewItemNoMove listView;
    private LinearLayout loadingView;
    private TransTextView emptyView;
    private View contentView;
    private TransTextView timeText;
    private String timeTip;
    /**
     * Holds the reply of the last fetch. A CodeListFetcher thread writes it, and onMessage reads
     * it on MSG_UPDATE.
     */
    private String[] quoteData;

    /**
     * QuoteUpdater sets this when it applies a field in the current group and clears it before
     * each MSG_REFRESH. The result is one refresh per group that had changes.
     */
    private boolean hasUpdate;

    private final int MSG_UPDATE = 1;
    private final int MSG_REFRESH = 2;
    /**
     * QuoteUpdater writes this for each field it reads. It is a fragment field, not a local, so it
     * holds the last code the updater saw.
     */
    private String currentCode;

    private LayoutInflater inflater;
    private NominalChgAdapter adapter;
    private String requestUrlBase;

    private void initViews() {
        if (rootView == null)
            return;

        // The delay notice shown in timeText until setPrefixText combines it with a fetch reply.
        timeTip = MQS.appResources.getString(R.string.tip_market_dl15min2);

        timeText = (TransTextView) rootView.findViewById(com.google.firebase.R.id.time);
        timeText.setVisibility(View.VISIBLE);

        requestUrlBase = MQS.appResources.getString(R.string.assistant_underlying);
        listView = (MyListViewItemNoMove) rootView.findViewById(R.id.industry_top20_list);
        loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        emptyView = (TransTextView) rootView.findViewById(R.id.no_data);
        contentView = rootView.findViewById(R.id.industrytop20);


        // The adapter gets the same updateCodes list and extras map that loadData and QuoteUpdater
        // fill, so updateItems shows their current contents.
        adapter = new NominalChgAdapter(updateCodes, extras, inflater);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Stores the code of the tapped row as the current stock, then switches the menu.
                MQS.currentStockCode = updateCodes.get(pos);
                MQS.isAutoScroll = MQS.isDelayedUser();
                MenuFragment.switchMenu(22);
            }
        });

    }


    private void loadData() {
        // Clearing the lists and showing the loading view first makes the old rows disappear while
        // new symbols load. Setting the adapter again makes the list redraw from the empty state.
        timeText.setText(timeTip);
        updateCodes.clear();
        extras.clear();
        adapter.updateItems(updateCodes);
        listView.setAdapter(adapter);

        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        MQS.threadPool20.submit(new Runnable() {
            @Override
            public void run() {
                // Copied before sorting, so the list returned by MarketCodes isn't reordered.
                // DottedIntComparator sets the display order.
                final List<String> codes = new ArrayList<String>(MarketCodes.getHongKongSymbols());
                Collections.sort(codes, new DottedIntComparator());
                // Posted to the list view so the shared code list and the adapter change on the
                // thread that draws them. MSG_REFRESH then hides the loading view and picks the
                // list or the empty view by size.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCodes.clear();
                        updateCodes.addAll(codes);
                        adapter.updateItems(updateCodes);
                        QuoteHelper.populateItemMap(updateCodes, extras);

                        msgHandler.sendEmptyMessage(MSG_REFRESH);

                        // Only codes of rows currently shown are fetched. They are taken after the
                        // adapter holds the new codes.
                        List<String> visibleCodes = QuoteHelper.getDisplayItems(listView, updateCodes,
                                true);

                        (new CodeListFetcher(visibleCodes)).start();
                    }
                });
            }
        });
    }

    // Applies pushed field values to the quotes of the codes being watched
    class QuoteUpdater implements Runnable {
        private List<String> codes;
        private List<QuoteItem> items;

        /**
         * Both setCodes and setItems must run before run, because run reads both fields. Each
         * copies its argument, so later changes to updateCodes or to the incoming list don't
         * affect this pass.
         */
        public void setCodes(List<String> watchedCodes) {
            codes = new ArrayList<String>(watchedCodes);
        }

        public void setItems(List<QuoteItem> items) {
            this.items = new ArrayList<QuoteItem>(items);
        }

        @Override
        public void run() {
            // Only QuoteGroup items with at least one field are read. A field is skipped when its
            // code is null, empty or not watched, or when extras has no StockQuote for it.
            // Example: a group with fields for 00700 and 99999, where only 00700 is watched,
            // updates one quote and sends one MSG_REFRESH.
            for (QuoteItem item : items) {
                if (item instanceof QuoteGroup) {
                    if (((QuoteGroup) item).getFieldCount() > 0) {
                        for (QuoteField field : ((QuoteGroup) item).getFields()) {
                            currentCode = field.getCode();
                            Map<String, Object> valueMap = field.getValues();
                            if (currentCode == null
                                    || "".equals(currentCode)
                                    || !codes.contains(currentCode)) {
                                continue;
                            }
                            StockQuote currentQuote = (StockQuote) extras.get(currentCode);
                            if (currentQuote == null) {
                                continue;
                            }
                            QuoteHelper.fillQuoteFields(currentCode, currentQuote, valueMap);
                            hasUpdate = true;
                        }
                        if (hasUpdate) {
                            hasUpdate = false;
                            msgHandler.sendEmptyMessage(MSG_REFRESH);
                        }
                    }
                }
            }
        }
    }

    // Requests the quotes of the visible codes from the server
    class CodeListFetcher extends Thread {
        List<String> codes;

        public CodeListFetcher(List<String> visibleCodes) {
            this.codes = visibleCodes;
        }

        @Override
        public void run() {
            super.run();
            // Joins the codes with a trailing comma. ["00700", "00005"] gives "00700,00005,", and
            // the request argument becomes "00700,00005,&groupID=dl". An empty list gives just
            // "&groupID=dl".
            String joinedCodes = "";
            for (String code : codes) {
                joinedCodes += code.trim() + ",";
            }

            quoteData = ServerSession.fetchAllMarketTimes(requestUrlBase, joinedCodes + "&groupID=dl");
            msgHandler.sendEmptyMessage(MSG_UPDATE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle saved) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.market_southbound_main, null);
        initViews();
        return rootView;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, the quotes of the rows now shown are requested again with the same
        // fetcher that loadData uses.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            List<String> visibleCodes = QuoteHelper.getDisplayItems(listView, updateCodes,
                    false);
            (new CodeListFetcher(visibleCodes)).start();
        }
    }

    @Override
    public void onDataReceived(List<QuoteItem> list) {
        // Runs on threadPool1, off the caller's thread, so the field parsing doesn't block it. The
        // watched list is copied at this moment.
        QuoteUpdater updater = new QuoteUpdater();
        updater.setItems(list);
        updater.setCodes(updateCodes);
        MQS.threadPool1.execute(updater);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE:
                // Combines the fetched quoteData with the delay notice in timeText.
                QuoteHelper.setPrefixText(quoteData, timeText, timeTip);
                break;

            case MSG_REFRESH:
                adapter.updateItems(updateCodes);
                // The loading view is hidden in both cases. The list shows when codes exist;
                // otherwise the empty view shows.
                loadingView.setVisibility(View.GONE);
                if (updateCodes.size() != 0) {
                    contentView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    contentView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onCodeChanged(String code) {
        // Every code change rebuilds the whole list from scratch through loadData.
        super.onCodeChanged(code);
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume also rebuilds the list, so returning to the screen reloads the symbols.
        loadData();
    }

}
