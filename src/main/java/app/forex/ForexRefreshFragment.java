/*
 * Shows the same nine currency pairs from a streamed quote feed, refreshing according to
 * AppSettings.refreshMode. requestQuotes subscribes the pairs with four field ids. Incoming data
 * arrives in onDataReceived, which passes a copy to QuoteUpdateTask on MQS.threadPool1. That task
 * calls updateQuote for each entry, which fills quoteMap and posts message 1 so onMessage redraws
 * the adapter. In modes "2" and "3" a timer posts message 201 every 3 or 5 seconds to re-request;
 * onPause cancels the timer and unsubscribes, and onResume starts it again.
 */
package app.forex;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import app.adapters.ForexListAdapter;
import app.server.AppSettings;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.fragment.BaseFragment;
import model.ForexQuote;
import app.quote4.StockFormatter;

public class ForexRefreshFragment extends BaseFragment {
    private LayoutInflater inflater;
    private View rootView;
    private LinearLayout loadingView;
    private ImageView refreshButton;
    private ForexListAdapter adapter;
    private ListView listView;
    private Timer timer;
    private TimerTask timerTask;
    private final int pageType = 1;

    /**
     * Each instCode entry has the form "FOREX.BASE/QUOTE", which updateQuote splits back into its
     * two currency codes. fields lists the ids whose values updateQuote copies into each quote.
     */
    private String[] instCode = new String[]{"FOREX.USD/HKD","FOREX.USD/CNY","FOREX.USD/JPY","FOREX.EUR/USD","FOREX.GBP/USD","FOREX.USD/CHF","FOREX.AUD/USD","FOREX.NZD/USD","FOREX.USD/CAD"}
            , fields = new String[]{"52","53","40","36"};
    /**
     * A concurrent map because worker threads write to it in updateQuote while the handler reads
     * it for the adapter.
     */
    private Map<String, Object> quoteMap = new ConcurrentHashMap<>();
    private List<String> instruments,fieldList;

    /**
     * Cancels and nulls both the task and the timer, so calling this twice, or before any timer
     * exists, does nothing.
     */
    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void createTimer() {
        cancelTimer();
        // The timer is a daemon, so it never keeps the process alive on its own.
        timer = new Timer(true);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer only posts 201; onMessage then makes the request on the handler's
                // thread.
                messageHandler.sendEmptyMessage(201);
            }
        };
    }

    @Override
    public void onDataReceived(List<QuoteItem> data) {
        MQS.isQuoteDataPending = true;
        // setItems copies the list, so later changes to the caller's list do not affect the task.
        QuoteUpdateTask task = new QuoteUpdateTask();
        task.setItems(data);
        MQS.threadPool1.execute(task);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
        case 1:
            setLoaded(true);
            adapter.updateItems(instruments, quoteMap);
            break;
        case 201:
            requestQuotes();
            break;
        }
        // Runs for every message, including 201, so the pending flag set in onDataReceived is
        // cleared even when nothing was drawn.
        MQS.isQuoteDataPending = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MQS.currentFragment = this;
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.forex_main, null, false);
        initViews();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only modes "2" and "3" create a timer in onResume, so only they need to cancel one here;
        // unsubscribing happens in every mode.
        if(AppSettings.refreshMode.equals("2")||AppSettings.refreshMode.equals("3")){
            cancelTimer();
        }
        unsubscribeQuotes(instruments,fieldList);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(AppSettings.refreshMode.equals("2")){
            createTimer();
            // A delay of 0 posts the first 201 at once, then one every 3000 ms; mode "3" uses 5000
            // ms instead.
            timer.scheduleAtFixedRate(timerTask, 0, 3000);
        }else if(AppSettings.refreshMode.equals("3")){
            createTimer();
            timer.scheduleAtFixedRate(timerTask, 0, 5000);
        }

        requestQuotes();
    }

    private void initViews() {
        refreshButton = (ImageView) rootView.findViewById(R.id.refresh);
        listView = (ListView) rootView.findViewById(R.id.forex_listview);
        loadingView=(LinearLayout)rootView.findViewById(R.id.fullscreen_loading_style);

        // The manual refresh button appears only in mode "0".
        refreshButton.setVisibility(AppSettings.refreshMode.equals("0") ? View.VISIBLE : View.GONE);

        adapter = new ForexListAdapter(inflater);
        listView.setAdapter(adapter);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestQuotes();
            }
        });
    }

    private void requestQuotes(){
        // These fresh lists are the instances later passed to the adapter and to unsubscribeQuotes.
        instruments = new ArrayList<String>(Arrays.asList(instCode));
        fieldList = new ArrayList<>(Arrays.asList(fields));
        setLoaded(false);
        // Mode "1" sends the request with "2" as its last argument; every other mode sends "1".
        if (AppSettings.refreshMode.equals("1")) {
            sendQuoteRequest(instruments, fieldList,"2");
        } else {
            sendQuoteRequest(instruments, fieldList,"1");
        }
    }

    /**
     * Synchronized so that two worker tasks cannot both create a quote for the same code, and
     * cannot interleave setter calls on one quote.
     */
    private synchronized void updateQuote(String code,Map<String,Object> values){
        try{
            ForexQuote quote;
            quote = (ForexQuote) quoteMap.get(code);
            if (quote == null){
                quote = new ForexQuote();
                quoteMap.put(code, quote);
            }
            // Example: "FOREX.USD/HKD" gives code1 "HKD" (after the slash) and code2 "USD"
            // (between the dot and the slash), so the name reads USD name / HKD name, in the same
            // order as the code.
            String code1 = code.substring(code.indexOf("/")+1);
            String code2 = code.substring(code.indexOf(".")+1,code.indexOf("/"));
            String name1,name2;
            if(MQS.isLanguage("en")){
                name1 = MQS.indexNameMap.get(code1)[2];
                name2 = MQS.indexNameMap.get(code2)[2];
            }else if(MQS.isLanguage("sc")){
                name1 = MQS.indexNameMap.get(code1)[1];
                name2 = MQS.indexNameMap.get(code2)[1];
            }else{
                name1 = MQS.indexNameMap.get(code1)[0];
                name2 = MQS.indexNameMap.get(code2)[0];
            }
            
            quote.setName(name2+"/"+name1);
            // A field missing from values leaves the previous value in place; a field that is
            // present but null sets an empty string.
            if (values.containsKey("52")){
                quote.setAsk(values.get("52") == null ? "" : StockFormatter.roundToFourDecimals(values.get("52").toString()));
            }
            if (values.containsKey("53")){
                quote.setBid(values.get("53") == null ? "" : StockFormatter.roundToFourDecimals(values.get("53").toString()));
            }
            if (values.containsKey("40")){
                quote.setChange(values.get("40") == null ? "" : StockFormatter.formatWithSign(StockFormatter.roundToFourDecimals(values.get("40").toString())));
            }
            if (values.containsKey("36")){
                // The percent change is rounded, signed and given a trailing "%"; the change gets
                // the same treatment without the "%".
                quote.setPercentChange(values.get("36") == null ? "" : StockFormatter.formatWithSign(StockFormatter.roundToFourDecimals(values.get("36").toString()))+"%");
            }
            // Posted once per updated entry, so a group with nine entries causes nine adapter
            // redraws.
            messageHandler.sendEmptyMessage(1);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setLoaded(boolean isLoaded){
        if(isLoaded){
            loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }else{
            loadingView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }


    private class QuoteUpdateTask implements Runnable{
        private List<QuoteItem> items;
        public void setItems(List<QuoteItem> data){
            this.items = new ArrayList<>(data);
        }

        @Override
        public void run(){
            for (QuoteItem item : items){
                if (!(item instanceof QuoteGroup)){
                    continue;
                }
                QuoteGroup grp = (QuoteGroup)item;
                // Groups with no entries are skipped, and so are items that are not QuoteGroup
                // instances.
                if (grp.getCount() <= 0){
                    continue;
                }
                List<QuoteField> qiList = grp.getFields();
                String code;
                Map<String, Object> data;
                for (QuoteField qi : qiList){
                    code = qi.getCode();
                    data = qi.getValues();
                    // Entries with no code are skipped, because updateQuote parses the code to
                    // find the currency names.
                    if(code!=null&&!"".equals(code)){
                        updateQuote(code,data);
                    }
                }
            }
        }
    }
}
