/*
 * Loads an A/H price list from the URL in the ahurl string resource and shows it in a list, with a
 * loading view covering the list while a load is in progress. loadData runs the fetch and
 * IndexParser parsing on a new thread each time the fragment resumes or its code changes, and the
 * worker posts AH_UPDATE_MSG to msgHandler so that onMessage rebuilds the adapter on the handler's
 * thread. The loadSeq counter lets only the newest load publish its rows. A row tap stores a code
 * in MQS.currentStockCode and switches to menu 22.
 */
package app.market;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapters.MarketAhAdapter2;
import app.fragment.RefreshContentFragment;
import app.quote.MarketCodes;
import quote.QuoteItem;
import app.quote.parser.IndexParser;
import app.ranking.AShareMainFragment;
import app.server.ServerSession;
import com.talrotia.android.MenuFragment;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AhMarketFragment extends RefreshContentFragment {
    ListView listView;
    private View rootView;
    LinearLayout loadingView;
    private List<String> rowCodes = new ArrayList<>();
    private List<String> rowACodes = new ArrayList<>();
    ArrayList<HashMap<String, Object>> listItems = new ArrayList<>();
    /**
     * The message code the worker posts through msgHandler once new rows are in place; onMessage
     * reacts to no other value.
     */
    private int AH_UPDATE_MSG = 70003;
    /**
     * Bumped by every loadData call and read by the worker threads, which is why it is volatile.
     * If loads 1 and 2 start back to back and load 1 finishes last, its captured seq 1 no longer
     * equals 2, so it drops its result.
     */
    private volatile int loadSeq;

    String ahUrl;
    TransTextView timeView;
    IndexParser dataSource;
    String showValue = "--";

    private void initViews() {
        if (rootView != null) {
            timeView = (TransTextView) rootView.findViewById(com.google.firebase.R.id.time);
            listView = (ListView) rootView.findViewById(R.id.market_ah_listview);
            loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
            ahUrl = MQS.appResources.getString(R.string.ahurl);
            dataSource = new IndexParser();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos,
                                        long id) {
                    String code = null;
                    // When MQS.currentFragment is an AShareMainFragment, a row opens its A-side code: the
                    // first character is dropped, "SH." is prefixed, and the click is ignored if
                    // that code is null or unknown. Otherwise the row's own code is used.
                    if (MQS.currentFragment instanceof AShareMainFragment) {
                        String aCode = rowACodes.get(pos);
                        if (aCode == null) return;
                        aCode = aCode.substring(1);
                        if (!MarketCodes.isKnownCode(aCode)) return;
                        code = "SH." + aCode;
                    } else {
                        code = rowCodes.get(pos);
                    }
                    MQS.currentStockCode = code;
                    MQS.isAutoScroll = MQS.isDelayedUser();
                    MenuFragment.switchMenu(22);
                }
            });
        }
    }

    @Override
    public void onMessage(Message msg) {
        // The adapter is rebuilt over the current listItems, so rows always match the list that
        // rowCodes and rowACodes were filled from.
        if (msg.what == AH_UPDATE_MSG) {
            timeView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(new MarketAhAdapter2(MQS.appContext, listItems, MQS.screenWidth));
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.market_ah, null);
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a fresh fetch, so the list is reloaded each time the page becomes
        // visible again.
        loadData();
    }

    public void loadData() {
        listView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // The code lists are cleared before the worker starts and replaced by lists filled in
        // listItems order, so row position pos indexes both lists.
        rowCodes.clear();
        rowACodes.clear();
        // Captured in a final local so the anonymous thread can compare it with loadSeq after its
        // blocking fetch.
        final int seq = ++loadSeq;
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                // The network fetch and the parse both block, so they run here on the worker
                // thread rather than on the main thread.
                ArrayList<HashMap<String, Object>> items = dataSource.parseContent(ServerSession.fetchUrlWithBrace(ahUrl));
                List<String> codes = new ArrayList<>();
                List<String> acodes = new ArrayList<>();
                // Each row's code and acode are copied into fresh lists in item order, so index
                // pos in either list refers to the same row as listItems.
                for (HashMap<String, Object> item : items) {
                    codes.add((String) item.get("code"));
                    acodes.add((String) item.get("acode"));
                }
                // A newer loadData call has started since this one, so these results are stale and
                // nothing is published or posted.
                if (seq != loadSeq) return;
                // All three fields are replaced before the message is posted, so onMessage builds
                // the adapter over the new rows.
                listItems = items;
                rowCodes = codes;
                rowACodes = acodes;
                msgHandler.sendEmptyMessage(AH_UPDATE_MSG);
            }
        };
        thread.start();
    }

    /**
     * Streamed quotes are ignored on this page; its rows come only from the URL fetch.
     */
    @Override
    public void onDataReceived(List<QuoteItem> items) {
    }

    @Override
    public void onCodeChanged(String code) {
        super.onCodeChanged(code);
        // MarketMainFragment's refresh button calls onCodeChanged(""), and that lands here as a
        // full reload.
        loadData();
    }

}
