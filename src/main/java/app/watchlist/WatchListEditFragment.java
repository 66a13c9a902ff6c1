/*
 * Shows the user's watch list with live quotes and lets it be reordered and trimmed while a parent
 * fragment's edit mode is on. onCreateView copies MQS.aShareWatchList into watchList. Quotes load
 * as in the search-history screen: a SearchThread fills quoteMap, pushes update it on a pool
 * thread, and message 1 rebinds the adapter. Drags and delete taps change watchList and set the
 * local editMode flag. When the finish icon is clicked, setEditState leaves edit mode, and the
 * list is saved through MQS.replaceWatchList only if that flag is set. This fragment registers
 * itself as the click listener on static icons owned by WatchlistFragment and
 * WatchlistStreamingFragment.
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

public class WatchListEditFragment extends RefreshContentFragment implements View.OnClickListener {
    private final int refreshCode = 0x01;
    TransTextView timeView;
    Map<String, Object> quoteMap = Collections.synchronizedMap(new HashMap<String, Object>());
    private View rootView;
    private LinearLayout loadingLayout;
    private TouchInterceptor listView;
    private String listTitle = "";
    private String refreshTip;
    /**
     * Records that watchList changed during the current edit session. It is separate from the
     * parents' static edit flags, which control icon visibility.
     */
    private boolean editMode = false;
    private WatchListAdapter watchListAdapter;

    /**
     * Holds the displayed order. Drag, delete and save all act on this list.
     */
    public List<String> watchList = new ArrayList<>();

    private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {

        @Override
        public void drop(int from, int to) {
            if (from == to)
                return;
            editMode = true;
            String drag = watchList.get(from);

            watchList.remove(from);

            if (to < watchList.size())
                watchList.add(to, drag);
            else {
                int i = watchList.size();
                watchList.add(i, drag);
            }
            // The adapter copies the list into its own items, so both stay in the same order after
            // a move.
            watchListAdapter.replaceItems(watchList);
            watchListAdapter.notifyDataSetChanged();
        }
    };


    private void loadWatchList() {
        // Replaces the existing list, so it runs once per view creation before the adapter is
        // filled.
        watchList.clear();
        watchList.addAll(MQS.aShareWatchList);
    }

    private void initViews() {
        // Resets both the parent's static flag and the local change flag on each view creation.
        WatchlistFragment.editMode = false;
        editMode = false;
        timeView = (TransTextView) rootView.findViewById(com.google.firebase.R.id.time);
        refreshTip = MQS.appResources.getString(R.string.tip_submenu_refresh);
        listTitle = MQS.appResources.getString(R.string.ashare_right_list_quote);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        listView = (TouchInterceptor) rootView.findViewById(R.id.listView);
        showContent(false);
        watchListAdapter = new WatchListAdapter();
        listView.setAdapter(watchListAdapter);
        listView.setDropListener(dropListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // If the first visible row's drag icon is showing, edit mode is on and the tap is
                // ignored. That one row stands in for all of them.
                if (adapterView.getChildAt(0) != null) {
                    View dragIcon = adapterView.getChildAt(0).findViewById(R.id.drag_icon);
                    if (dragIcon.getVisibility() == View.VISIBLE)
                        return;
                }
                MQS.currentStockCode = watchList.get(position);
                MQS.isShMarket = true;
                MQS.isAutoScroll = MQS.isDelayedUser();
                MenuFragment.switchMenu(22);
            }
        });

        // Each shared parent icon that exists gets this fragment as its click listener, and
        // onClick dispatches by view id. The add-portfolio icon is hidden on this screen.
        if (WatchlistStreamingFragment.editWatchIcon != null)
            WatchlistStreamingFragment.editWatchIcon.setOnClickListener(this);
        if (WatchlistStreamingFragment.editFinishText != null)
            WatchlistStreamingFragment.editFinishText.setOnClickListener(this);
        if (WatchlistStreamingFragment.addPortfolioIcon != null)
            WatchlistStreamingFragment.addPortfolioIcon.setVisibility(View.GONE);

        if (WatchlistFragment.editWatchIcon != null)
            WatchlistFragment.editWatchIcon.setOnClickListener(this);
        if (WatchlistFragment.editFinishText != null)
            WatchlistFragment.editFinishText.setOnClickListener(this);
    }

    private volatile String[] searchResult = new String[2];

    /**
     * Symbols are built in reverse with a trailing comma. An empty list sends message 1 directly,
     * so onMessage still shows an empty list and the time text.
     */
    private void requestSearchData() {
        String symbols = "";
        for (String code : watchList) {
            symbols = code + "," + symbols;
        }
        if (watchList.isEmpty()) {
            msgHandler.sendEmptyMessage(1);
        } else {
            SearchThread thread = new SearchThread(symbols);
            thread.start();
        }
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

    @Override
    public void onDataReceived(List<QuoteItem> quotes) {
        // The task takes a snapshot of watchList, so edits made while it runs do not change its
        // filter.
        ListQuoteRefreshTask task = new ListQuoteRefreshTask();
        task.setSymbols(watchList);
        task.setQuotes(quotes);
        MQS.threadPool1.execute(task);
    }

    @Override
    public void onMessage(Message msg) {
        if (msg.what == 1) {
            // Rebinds from watchList, then shows the list on the first message only.
            watchListAdapter.replaceItems(watchList);
            watchListAdapter.notifyDataSetChanged();
            if (listView.getVisibility() == View.GONE) {
                showContent(true);
            }
            QuoteHelper.setSuffixText(searchResult, timeView, refreshTip);
        }
    }

    @Override
    public void onCodeChanged(String subCode) {
        super.onCodeChanged(subCode);
        showContent(false);
        requestSearchData();
    }

    /**
     * Uses the streaming parent when logged in as a streaming user, and WatchlistFragment
     * otherwise.
     */
    private void setEditState(boolean status) {
        // Which parent's edit mode is toggled depends on the login state and user type.
        if (MQS.loginState && MQS.isStreamingUser()) {
            WatchlistStreamingFragment.setEditMode(status, true);
        } else {
            WatchlistFragment.setEditMode(status);
        }
    }

    /**
     * The edit icon enters edit mode and clears the change flag. The finish icon leaves edit mode
     * and saves only if something changed. If the saved list is empty it also sends message 10003,
     * which this class's onMessage does not act on. Any other view returns before rebinding. Both
     * handled cases rebind so the delete and drag icons follow the new mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_mywatch:
                setEditState(true);
                editMode = false;
                break;
            case R.id.edit_finish:
                setEditState(false);
                if (editMode) {
                    MQS.replaceWatchList(watchList, true);
                    editMode = false;
                    if (watchList.size() <= 0) {
                        msgHandler.sendEmptyMessage(10003);
                    }
                }
                break;
            default:
                return;
        }
        watchListAdapter.replaceItems(watchList);
        watchListAdapter.notifyDataSetChanged();
    }

    class ListQuoteRefreshTask implements Runnable {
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
            // Same as the search-history task: only existing quoteMap entries for codes in the
            // snapshot are updated, and message 1 is sent once at the end.
            for (QuoteItem item : quotes) {
                if (item instanceof QuoteGroup) {
                    QuoteGroup group = (QuoteGroup) item;
                    if (group.getFieldCount() > 0) {
                        for (QuoteField field : group.getFields()) {
                            String symbol = field.getCode();
                            Map<String, Object> map = field.getValues();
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
            msgHandler.sendEmptyMessage(1);
        }
    }

    class SearchThread extends Thread {
        String symbols;
        /**
         * Copied when the thread object is constructed, so later edits do not change which codes
         * are populated.
         */
        private final List<String> codes = new ArrayList<>(watchList);

        public SearchThread(String symbols) {
            this.symbols = symbols;
        }

        @Override
        public void run() {
            super.run();
            QuoteHelper.populateItemMap(codes, quoteMap);
            // Stored for onMessage to pass to setSuffixText on the next message 1.
            searchResult = ServerSession.fetchAllMarketTimes(listTitle, symbols);
        }
    }

    class WatchListAdapter extends BaseAdapter {

        private List<String> items = new ArrayList<>();

        public void replaceItems(List<String> list) {
            // Cleared and refilled in place, so the delete listener's items.remove acts on the
            // same list the adapter counts.
            items.clear();
            items.addAll(list);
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
            return items.size();
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            RowHolder holder;
            if (view == null) {
                view = LayoutInflater.from(MQS.appContext).inflate(R.layout.watch_list_adapter_layout, null);
                holder = new RowHolder();
                holder.loadingLayout = (LinearLayout) view.findViewById(R.id.stock);
                holder.deleteIcon = (ImageView) view.findViewById(R.id.delete_icon);
                holder.code = (TransTextView) view.findViewById(R.id.code);
                holder.arrowIcon = (ImageView) view.findViewById(R.id.arrow_img);
                holder.nominal = (TransTextView) view.findViewById(R.id.nominal);
                holder.name = (TransTextView) view.findViewById(R.id.name);
                holder.change = (TransTextView) view.findViewById(R.id.change);
                holder.changePercent = (TransTextView) view.findViewById(R.id.change_per);
                holder.dragIcon = (ImageView) view.findViewById(R.id.drag_icon);
                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }
            String symbol = items.get(position);
            StockQuote quote = (StockQuote) quoteMap.get(symbol);
            // Rows without a loaded quote are returned as inflated or recycled, with no field
            // bound.
            if (quote == null) return view;
            String plainCode = "";
            if (quote.getCode() != null && !quote.getCode().equals("")) {
                plainCode = quote.getCode().replace("SH.", "");
            }
            holder.code.setText(plainCode);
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
                holder.changePercent.setText("(" + quote.getChangePercent() + ")");
            }
            if (quote.getChange() != null && !quote.getChange().equals("")) {
                int[] colors = PriceColorHelper.getChangeStyleWithColor(MQS.appContext, quote.getChange().replace("+", ""), R.color.black);
                holder.nominal.setTextColor(colors[0]);
                holder.change.setTextColor(colors[0]);
                holder.changePercent.setTextColor(colors[0]);
                holder.arrowIcon.setBackgroundResource(colors[1]);
                holder.arrowIcon.setVisibility(colors[2]);
            } else {
                holder.nominal.setTextColor(Color.BLACK);
                holder.arrowIcon.setVisibility(View.INVISIBLE);
            }
            QuoteHelper.setLimitArrow(quote.getLimitStatus(), holder.arrowIcon);
            // The icons show while either parent's static edit flag is on.
            if (WatchlistFragment.editMode || WatchlistStreamingFragment.editMode) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.dragIcon.setVisibility(View.VISIBLE);
                // A new listener is set on every bind and captures this row's position. It removes
                // that index from watchList and items, which relies on both being in the same
                // order, and marks the list as changed so the finish click saves it.
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        watchList.remove(position);
                        items.remove(position);
                        watchListAdapter.notifyDataSetChanged();
                        editMode = true;
                    }
                });
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
                holder.dragIcon.setVisibility(View.GONE);
            }

            return view;
        }
    }

    private class RowHolder {
        LinearLayout loadingLayout;
        ImageView deleteIcon;
        TransTextView code;
        ImageView arrowIcon;
        TransTextView nominal;
        TransTextView name;
        TransTextView change;
        TransTextView changePercent;
        ImageView dragIcon;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recent_search_layout, null);
        // Loads the list before initViews attaches the adapter and the handlers that index
        // watchList.
        loadWatchList();
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests data on every resume, starting a new SearchThread when the list is not empty.
        requestSearchData();
    }
}
