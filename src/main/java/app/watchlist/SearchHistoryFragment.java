/*
 * Shows live quotes for the codes in the global search history. onCreateView copies that history
 * into the inherited updateCodes and builds the list with the loading layout visible. onResume and
 * onCodeChanged call requestSearchData, which starts a SearchThread to fill quoteMap and fetch the
 * time text into searchResult. Quote pushes reach onDataReceived, which runs a QuoteRefreshTask on
 * a pool thread to update StockQuote entries already in quoteMap. That task sends message 1, and
 * onMessage on the handler thread then rebinds the adapter, reveals the list and sets the time
 * text.
 */
package app.watchlist;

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

import com.talrotia.android.MenuFragment;
import com.talrotia.components.TouchInterceptor;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.fragment.RefreshContentFragment;
import app.quote4.PriceColorHelper;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.ranking.QuoteHelper;
import app.server.ServerSession;
import app.model.StockQuote;

public class SearchHistoryFragment extends RefreshContentFragment {
    /**
     * Equals the what value 1 that onMessage acts on.
     */
    private final int refreshCode = 0x01;
    TransTextView timeView;
    /**
     * Keyed by stock code, with values read back as StockQuote. It is written by SearchThread and
     * pool tasks and read in getView, hence the synchronized wrapper.
     */
    Map<String, Object> quoteMap = Collections.synchronizedMap(new HashMap<String, Object>());
    private View rootView;
    private LinearLayout loadingLayout;
    private TouchInterceptor listView;
    private String listTitle = "";
    /**
     * Volatile because SearchThread assigns it and onMessage reads it on another thread.
     */
    private volatile String[] searchResult = new String[2];
    private String refreshTip="";
    private SimpleWatchAdapter watchListAdapter;

    private void loadWatchList() {
        // Replaces updateCodes with the global search history once per view creation.
        updateCodes.clear();
        updateCodes.addAll(MQS.aShareSearchHistory);
    }

    private void initViews() {
        timeView = (TransTextView) rootView.findViewById(com.google.firebase.R.id.time);
        refreshTip = MQS.appResources.getString(R.string.tip_submenu_refresh);
        listTitle = MQS.appResources.getString(R.string.ashare_right_list_quote);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        listView = (TouchInterceptor) rootView.findViewById(R.id.listView);
        // Starts with the loading layout shown; the list appears on the first message 1, or
        // straight away when there are no codes.
        showContent(false);
        watchListAdapter = new SimpleWatchAdapter();
        listView.setAdapter(watchListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes updateCodes directly. This holds because the adapter shows
                // a copy of updateCodes in the same order.
                MQS.currentStockCode = updateCodes.get(i);
                MQS.isShMarket = true;
                MQS.isAutoScroll = MQS.isDelayedUser();
                MenuFragment.switchMenu(22);
            }
        });
    }

    private void showContent(boolean show) {
        if (show) {
            timeView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each code is prepended with a trailing comma, so codes [A, B, C] give "C,B,A,". With no
     * codes, no thread starts and no message is sent, so the content is shown without rebinding
     * the adapter.
     */
    private void requestSearchData() {
        String symbols = "";
        for (String code : updateCodes) {
            symbols = code + "," + symbols;
        }
        if (symbols.equals("")) {
            showContent(true);
        } else {
            // Each call starts a new thread, so repeated resumes or code changes can overlap.
            SearchThread thread = new SearchThread(symbols);
            thread.start();
        }
    }

    @Override
    public void onDataReceived(List<QuoteItem> quotes) {
        // The task copies both lists, so later changes to updateCodes or the caller's list do not
        // affect the pool thread.
        QuoteRefreshTask task = new QuoteRefreshTask();
        task.setSymbols(updateCodes);
        task.setQuotes(quotes);
        MQS.threadPool1.execute(task);
    }

    @Override
    public void onMessage(Message msg) {
        // The adapter receives a fresh copy of updateCodes. The list is revealed only on the first
        // message, while it is still hidden.
        if (msg.what == 1) {
            watchListAdapter.replaceItems(updateCodes);
            watchListAdapter.notifyDataSetChanged();
            if (listView.getVisibility() == View.GONE) {
                showContent(true);
            }
            QuoteHelper.setSuffixText(searchResult, timeView, refreshTip);
        }
    }

    /**
     * Updates the StockQuote objects in quoteMap from pushed quote groups, off the UI thread.
     */
    class QuoteRefreshTask implements Runnable {
        private List<QuoteItem> quotes;
        private List<String> symbols;

        public void setSymbols(List<String> symbols) {
            this.symbols = new ArrayList<>(symbols);
        }

        public void setQuotes(List<QuoteItem> quotes) {
            this.quotes = new ArrayList<>(quotes);
        }

        @Override
        public void run() {
            // Only QuoteGroup items with at least one field are read. Other item types are
            // ignored.
            for (QuoteItem item : quotes) {
                if (item instanceof QuoteGroup) {
                    QuoteGroup group = (QuoteGroup) item;
                    if (group.getFieldCount() > 0) {
                        for (QuoteField field : group.getFields()) {
                            String symbol = field.getCode();
                            Map<String, Object> map = field.getValues();
                            // A field applies only if its code is non-empty, is in the snapshot
                            // and already has an entry in quoteMap. Codes that SearchThread has
                            // not populated yet are skipped.
                            if (symbol != null && !"".equals(symbol) && symbols.contains(symbol)) {
                                StockQuote quote = (StockQuote) quoteMap.get(symbol);
                                if (quote == null) {
                                    continue;
                                }
                                QuoteHelper.fillQuoteFields(symbol, quote, map);
                            }
                        }
                    }
                }
            }
            // Sent once after all items are processed, even if no field matched.
            msgHandler.sendEmptyMessage(refreshCode);
        }
    }

    @Override
    public void onCodeChanged(String subCode) {
        // Hides the list behind the loading layout, then reloads, so the content reappears only
        // through requestSearchData's paths.
        super.onCodeChanged(subCode);
        showContent(false);
        requestSearchData();
    }

    class SimpleWatchAdapter extends BaseAdapter {

        List<String> items = new ArrayList<String>();

        public void replaceItems(List<String> list) {
            // Swaps in a new list instead of mutating the old one, so the caller's list is never
            // shared.
            items = new ArrayList<>(list);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the code's hash, so duplicate codes get the same id.
            return items.get(i).hashCode();
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            WatchRowHolder holder;
            // The first bind inflates the row and caches its views in a holder tag; recycled rows
            // reuse it.
            if (view == null) {
                view = LayoutInflater.from(MQS.appContext).inflate(R.layout.watch_list_adapter_layout, null);
                holder = new WatchRowHolder();
                holder.loadingLayout = (LinearLayout) view.findViewById(R.id.stock);
                holder.code = (TransTextView) view.findViewById(R.id.code);
                holder.arrowIcon = (ImageView) view.findViewById(R.id.arrow_img);
                holder.nominal = (TransTextView) view.findViewById(R.id.nominal);
                holder.name = (TransTextView) view.findViewById(R.id.name);
                holder.change = (TransTextView) view.findViewById(R.id.change);
                holder.changePercent = (TransTextView) view.findViewById(R.id.change_per);
                view.setTag(holder);
            } else {
                holder = (WatchRowHolder) view.getTag();
            }
            String symbol = items.get(position);
            StockQuote quote = (StockQuote) quoteMap.get(symbol);
            // With no quote yet, every field is blanked and the arrow hidden. Otherwise a recycled
            // row would keep another stock's values.
            if (quote == null) {
                holder.code.setText("");
                holder.name.setText("");
                holder.nominal.setText("");
                holder.change.setText("");
                holder.changePercent.setText("");
                holder.arrowIcon.setVisibility(View.INVISIBLE);
                return view;
            }
            String plainCode = "";
            if (quote.getCode() != null && !quote.getCode().equals("")) {
                // Drops the "SH." prefix, for example "SH.600000" becomes "600000".
                plainCode = quote.getCode().replace("SH.", "");
            }
            holder.code.setText(plainCode);
            // English shows a space between the name and its suffix; other languages join them
            // directly.
            if (MQS.isLanguage("en")) {
                holder.name.setText(quote.getName() + " " + quote.getNameSuffix());
            } else {
                holder.name.setText(quote.getName() + quote.getNameSuffix());
            }
            holder.nominal.setText(quote.getNominal());
            holder.change.setText(quote.getChange());
            if (quote.getChangePercent().equals("")) {
                holder.changePercent.setText("");
            } else {
                // A non-empty percent is wrapped in parentheses, for example "1.5%" becomes
                // "(1.5%)".
                holder.changePercent.setText("(" + quote.getChangePercent() + ")");
            }
            if (quote.getChange() != null && !quote.getChange().equals("")) {
                // The style comes from the change with "+" removed. Element 0 is the text colour
                // for the three price fields, element 1 the arrow background and element 2 the
                // arrow visibility.
                int[] colors = PriceColorHelper.getChangeStyleWithColor(MQS.appContext, quote.getChange().replace("+", ""), R.color.black);
                holder.nominal.setTextColor(colors[0]);
                holder.change.setTextColor(colors[0]);
                holder.changePercent.setTextColor(colors[0]);
                holder.arrowIcon.setBackgroundResource(colors[1]);
                holder.arrowIcon.setVisibility(colors[2]);
            } else {
                // With no change value, only the nominal colour is reset and the arrow is hidden.
                holder.nominal.setTextColor(Color.BLACK);
                holder.arrowIcon.setVisibility(View.INVISIBLE);
            }
            // Runs after the colour styling, so the limit status gets the last say on the arrow.
            QuoteHelper.setLimitArrow(quote.getLimitStatus(), holder.arrowIcon);
            return view;
        }
    }


    class SearchThread extends Thread {
        String symbols;

        public SearchThread(String symbols) {
            this.symbols = symbols;
        }

        @Override
        public void run() {
            // Thread.run does nothing here, since this thread has no Runnable target.
            super.run();
            // Reads updateCodes directly rather than a copy.
            QuoteHelper.populateItemMap(updateCodes, quoteMap);
            // Stored for onMessage to pass to setSuffixText on the next message 1.
            searchResult = ServerSession.fetchAllMarketTimes(listTitle, symbols);
        }
    }

    private class WatchRowHolder {
        LinearLayout loadingLayout;
        TransTextView code;
        ImageView arrowIcon;
        TransTextView nominal;
        TransTextView name;
        TransTextView change;
        TransTextView changePercent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recent_search_layout, null);
        // The codes must be loaded before initViews attaches the adapter and the click handler
        // that indexes them.
        loadWatchList();
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests data on every resume, starting a new SearchThread when there are codes.
        requestSearchData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingLayout = null;
        watchListAdapter = null;
        rootView = null;
        listView = null;
        // Clearing quoteMap means rows stay blank after the next view creation until SearchThread
        // repopulates it.
        quoteMap.clear();
    }
}
