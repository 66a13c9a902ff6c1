/*
 * Shows a list that pairs each code in MarketCodes.codeToSymbol with its mapped symbol: a name and
 * nominal price for the code, and the symbol's nominal and premium beside them. Quotes are
 * requested and streamed for both sides. onDataReceived hands each batch to a QuoteUpdater on
 * MQS.threadPool1, which fills the StockQuote objects prepared by loadCodes and posts
 * AH_UPDATE_MSG so the adapter redraws. onResume picks a refresh policy from
 * AppSettings.refreshMode: an immediate one-off load, a manual refresh button, or a Timer that
 * posts message 201 at a fixed rate. loadCodes must run before the adapter exists, which
 * onCreateView ensures.
 */
package app.market;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.fragment.RefreshContentFragment;
import app.quote.MarketCodes;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.quote.parser.IndexParser;
import app.model.StockQuote;
import app.ranking.DottedIntComparator;
import app.server.AppSettings;
import app.server.StreamingManager;
import com.talrotia.android.MenuFragment;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MarketQuoteFragment extends RefreshContentFragment {
    ListView listView;
    private View rootView;
    LinearLayout loadingView;
    String placeHolder = "--";
    QuoteAdapter adapter;
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    /**
     * Posted by QuoteUpdater after each quote group it applies. onMessage answers it by notifying
     * the adapter.
     */
    private final int AH_UPDATE_MSG = 70003;
    ArrayList<String> codes;
    ArrayList<String> acodes;
    List<String> fieldIdList;
    ArrayList<String> allCodes;
    /**
     * The field ids sent with both the subscription and the request. QuoteUpdater reads names from
     * 2, 3 and 4 depending on language, the nominal from 34, the change from 40 and the change
     * percent from 107.
     */
    String[] fields = {"2", "3", "4", "34", "40", "107"};
    Timer timer;
    TimerTask task;
    String requestType;

    private void showList(boolean show) {
        if (show) {
            loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

        } else {
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Safe to call when nothing is scheduled. A cancelled Timer cannot take new tasks, so
     * createRefreshTimer always builds a new one afterwards.
     */
    private void cancelCurRefreshTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void loadCodes() {
        // codes holds the map keys and acodes the values at matching indexes, but only until codes
        // is sorted below. After the sort the two lists no longer line up, which is why getView
        // looks up each symbol through codeToSymbol.
        codes = new ArrayList<String>();
        acodes = new ArrayList<String>();
        fieldIdList = new ArrayList<String>();
        allCodes = new ArrayList<String>();

        for (Map.Entry<String, String> entry : MarketCodes.codeToSymbol.entrySet()) {
            codes.add(entry.getKey());
            acodes.add(entry.getValue());
        }

        for (String s : fields) {
            fieldIdList.add(s);
        }

        // allCodes is built before the sort, so subscriptions use map order while rows use sorted
        // order.
        allCodes.addAll(codes);
        allCodes.addAll(acodes);

        // Every code and symbol gets an empty StockQuote up front. getView can therefore read an
        // entry for each row before any quote arrives, and QuoteUpdater only updates these objects
        // and never adds keys. Codes that map to the same symbol share one A-side entry.
        for (String code : codes) {
            quoteByCode.put(code, new StockQuote());
        }
        for (String acode : acodes) {
            quoteByACode.put(acode, new StockQuote());
        }
        // Rows are displayed in DottedIntComparator order, so adapter positions and the click
        // handler both index this sorted list.
        Collections.sort(codes, new DottedIntComparator());
    }

    /**
     * Builds a daemon timer, so it never keeps the process alive. The task posts 201 rather than
     * refreshing directly, so refreshData runs on the handler's thread instead of the timer
     * thread. Callers schedule the task themselves.
     */
    private void createRefreshTimer() {
        cancelCurRefreshTask();
        timer = new Timer(true);
        task = new TimerTask() {
            @Override
            public void run() {
                msgHandler.sendEmptyMessage(201);
            }
        };
    }

    private void initList() {
        if (rootView != null) {
            listView = (ListView) rootView
                    .findViewById(R.id.market_ah_listview);
            adapter = new QuoteAdapter();
            listView.setAdapter(adapter);
            loadingView = (LinearLayout) rootView
                    .findViewById(R.id.fullscreen_loading_style);
            dataSource = new IndexParser();
            // Default interval; onResume changes it to "2" when AppSettings.refreshMode is "1".
            requestType = "1";
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // codes is the sorted list the adapter reads, so pos picks the same code as
                    // the tapped row.
                    String code = codes.get(pos);
                    MQS.currentStockCode = code;
                    MQS.isAutoScroll = MQS.isDelayedUser();
                    MenuFragment.switchMenu(22);
                }
            });
        }
    }

    /**
     * Hides the list behind the loading view until the next AH_UPDATE_MSG arrives. It then
     * subscribes and sends a one-off request for all codes and symbols with the current
     * requestType.
     */
    public void refreshData() {
        showList(false);
        subscribeQuotes();
        sendQuoteRequest(allCodes, fieldIdList, requestType);
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
        // setItems copies the incoming list, so later changes to the caller's list do not reach
        // the worker. The parsing runs off the handler thread.
        QuoteUpdater updater = new QuoteUpdater();
        updater.setItems(items);
        MQS.threadPool1.execute(updater);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // Sent by the refresh timer task.
            case 201:
                refreshData();
                break;
            case AH_UPDATE_MSG:
                adapter.notifyDataSetChanged();
                // The first update after refreshData hid the list brings it back.
                if (listView.getVisibility() == View.GONE) {
                    showList(true);
                }
                break;
        }
    }

    @Override
    public void onCodeChanged(String code) {
        // The code argument is ignored; any change, including the empty code from the refresh
        // button, repeats the full request.
        refreshData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before initList, because the adapter created there reads codes for its row
        // count.
        loadCodes();
        rootView = inflater.inflate(R.layout.market_ah, null);
        initList();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chart is hidden first and shown again only when AppSettings.refreshMode is "0".
        MarketMainFragment2.refreshButton.setVisibility(View.GONE);
        if (AppSettings.refreshMode.equals("1")) {
            requestType = "2";
        } else if (AppSettings.refreshMode.equals("0")) {
            MarketMainFragment2.refreshButton.setVisibility(View.VISIBLE);
        } else if (AppSettings.refreshMode.equals("2")) {
            createRefreshTimer();
            // A delay of 0 fires the first 201 at once, followed by one every 2000 + 1000 = 3000
            // ms.
            timer.scheduleAtFixedRate(task, 0, 2000 + 1000);
            return;
        } else if (AppSettings.refreshMode.equals("3")) {
            createRefreshTimer();
            // The same as mode "2" but every 4000 + 1000 = 5000 ms.
            timer.scheduleAtFixedRate(task, 0, 4000 + 1000);
            return;
        } else {
            return;
        }
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume schedules the poll again when the setting asks for it.
        cancelCurRefreshTask();
    }

    public void subscribeQuotes() {
        try {
            // With no client or command sender the subscription is skipped silently, and
            // refreshData still sends its one-off request. If subscribing throws, the list is
            // shown again so the loading view does not stay up.
            if (StreamingManager.client != null && StreamingManager.client.getCommandSender() != null) {
                StreamingManager.client.getCommandSender().subscribeQuotes(allCodes, fieldIdList);
            }
        } catch (Exception e) {
            showList(true);
            e.printStackTrace();
        }
    }

    /**
     * Keyed by code and by mapped symbol. They are written by QuoteUpdater on a pool thread and
     * read by getView on the main thread.
     */
    Map<String, StockQuote> quoteByCode = new HashMap<>();
    Map<String, StockQuote> quoteByACode = new HashMap<>();
    IndexParser dataSource;

    class QuoteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return codes.size();
        }

        @Override
        public Object getItem(int position) {
            return codes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the code's hash, so two codes with equal hashes would share an id.
            return codes.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // A new row view is inflated only when none is recycled, and its four text views are
            // cached in a ViewHolder kept as the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(MQS.appContext).inflate(
                        R.layout.market_ah_list, null);
                holder = new ViewHolder();
                holder.nameView = (TransTextView) convertView
                        .findViewById(R.id.market_ah_list_name);
                holder.nominalView = (TransTextView) convertView
                        .findViewById(R.id.market_ah_list_nominal);
                holder.aNominalView = (TransTextView) convertView
                        .findViewById(R.id.market_ah_list_anominal);
                holder.premium = (TransTextView) convertView
                        .findViewById(R.id.market_ah_list_premium);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String code = codes.get(position);
            // The symbol is found through the map rather than by position in acodes, because only
            // codes was sorted.
            String acode = MarketCodes.codeToSymbol.get(code);

            StockQuote stockQuote = quoteByCode.get(code);
            StockQuote aStockQuote = quoteByACode.get(acode);

            holder.nameView.setText(stockQuote.getName());

            holder.nominalView.setText(stockQuote.getNominal());
            holder.aNominalView.setText(aStockQuote.getNominal());
            holder.premium.setText(aStockQuote.getPremium());

            // A null or empty change color falls back to black. Setting a color on every bind
            // keeps a recycled row from keeping the previous row's color.
            if (stockQuote.getChangeColor() != null && !stockQuote.getChangeColor().equals("")) {
                holder.nominalView.setTextColor(PriceColorHelper.getColorForText(MQS.appContext, stockQuote.getChangeColor()));
            } else {
                holder.nominalView.setTextColor(Color.BLACK);
            }

            if (aStockQuote.getChangeColor() != null && !aStockQuote.getChangeColor().equals("")) {
                holder.aNominalView.setTextColor(PriceColorHelper.getColorForText(MQS.appContext, aStockQuote.getChangeColor()));
            } else {
                holder.aNominalView.setTextColor(Color.BLACK);
            }

            return convertView;
        }

        private class ViewHolder {
            TransTextView nameView, nominalView, aNominalView, premium;
        }
    }

    class QuoteUpdater implements Runnable {

        private List<QuoteItem> items;

        public void setItems(List<QuoteItem> items) {
            // The copy fixes the batch this runnable will process.
            this.items = new ArrayList<QuoteItem>(items);
        }

        @Override
        public void run() {
            for (QuoteItem item : items) {
                // Only QuoteGroup items carry per-code fields; all other items are skipped.
                if (!(item instanceof QuoteGroup)) {
                    continue;
                }
                QuoteGroup quoteGroup = (QuoteGroup) item;
                for (QuoteField quoteField : quoteGroup.getFields()) {
                    String code = quoteField.getCode();
                    Map<String, Object> fieldValues = quoteField.getValues();
                    // A code is checked against the code map first, so a value present in both
                    // maps is applied only as a code quote. Code quotes get a name, nominal and
                    // change; symbol quotes get a nominal, change and change percent.
                    if (quoteByCode.containsKey(code)) {
                        StockQuote stockQuote = quoteByCode.get(code);
                        stockQuote.setCode(code);
                        // The name is taken only when the current language's field key is present.
                        // tc uses 2 and falls back to 4, sc uses 3 and falls back to 4, and en
                        // uses 4 and falls back to 2. For tc with 2 null and 4 "X" the name is
                        // "X"; with both null it is "".
                        if (fieldValues.containsKey("2") && MQS.isLanguage("tc")) {
                            String name;
                            if (fieldValues.get("2") == null) {
                                name = fieldValues.get("4") == null ? "" : (String) fieldValues.get("4");
                            } else {
                                name = (String) fieldValues.get("2");
                            }
                            stockQuote.setName(name);
                        }

                        if (fieldValues.containsKey("3") && MQS.isLanguage("sc")) {
                            String name;
                            if (fieldValues.get("3") == null) {
                                name = fieldValues.get("4") == null ? "" : (String) fieldValues.get("4");
                            } else {
                                name = (String) fieldValues.get("3");
                            }
                            stockQuote.setName(name);
                        }

                        if (fieldValues.containsKey("4") && MQS.isLanguage("en")) {
                            String name;
                            if (fieldValues.get("4") == null) {
                                name = fieldValues.get("2") == null ? "" : (String) fieldValues.get("2");
                            } else {
                                name = (String) fieldValues.get("4");
                            }
                            stockQuote.setName(name);
                        }

                        if (fieldValues.containsKey("34")) {
                            // A null value clears the nominal to ""; any other value is turned
                            // into a string and padded by StockFormatter.
                            String nominal = fieldValues.get("34") == null ? "" : StockFormatter.padToThreeDecimals(String.valueOf(fieldValues.get("34")));
                            stockQuote.setNominal(nominal);
                        }

                        if (fieldValues.containsKey("40")) {
                            String change = "";
                            if (fieldValues.get("40") != null) {
                                // The value must be a Double, or the cast throws on the pool
                                // thread. A positive value gets a leading "+", a negative one
                                // keeps its own sign, and zero gets no sign.
                                if (((Double) fieldValues.get("40")).doubleValue() > 0)
                                    change = "+" + StockFormatter
                                            .formatFixedDecimals(3, (Double) fieldValues.get("40"));
                                else
                                    change = StockFormatter.formatFixedDecimals(3, (Double) fieldValues.get("40"));
                            }
                            stockQuote.setChange(change);
                        }
                    } else if (quoteByACode.containsKey(code)) {
                        StockQuote aStockQuote = quoteByACode.get(code);

                        if (fieldValues.containsKey("34")) {
                            String nominal = fieldValues.get("34") == null ? "" : StockFormatter.padToThreeDecimals(String.valueOf(fieldValues.get("34")));
                            aStockQuote.setNominal(nominal);
                        }

                        if (fieldValues.containsKey("40")) {
                            String change = fieldValues.get("40") == null ? "" : (Double) fieldValues.get("40") > 0 ? "+" + StockFormatter.formatFixedDecimals(3, (Double) fieldValues.get("40")) : StockFormatter.formatFixedDecimals(3, (Double) fieldValues.get("40"));
                            aStockQuote.setChange(change);
                        }

                        if (fieldValues.containsKey("107")) {
                            // Signed the same way as the change, with "%" appended.
                            String changePercent = fieldValues.get("107") == null ? "" : (Double) fieldValues.get("107") > 0 ? "+" + StockFormatter.formatFixedDecimals(3, (Double) fieldValues.get("107")) + "%" : StockFormatter.formatFixedDecimals(3, (Double) fieldValues.get("107")) + "%";
                            aStockQuote.setChangePercent(changePercent);
                        }
                    }
                }

                // Posted once per quote group, so a batch holding three groups triggers three
                // adapter refreshes.
                msgHandler.sendEmptyMessage(AH_UPDATE_MSG);
            }
        }
    }
}
