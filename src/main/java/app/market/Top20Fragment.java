/*
 * Shows one of three ranked lists for a market category; three sort buttons choose the list, and
 * each list has its own server URL. initViews builds the URLs from the global MQS.lastCode and
 * starts on the turnover list. onResume, onCodeChanged and a change of button all call loadList.
 * loadList fetches and parses on a new thread and posts the result back through msgHandler, and
 * MSG_DATA_READY puts a new Top20Adapter into the list. sortIndex picks the highlighted button and
 * the adapter column, while sortMode tags each request so that late replies for another button are
 * dropped.
 */
package app.market;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrotia.android.MenuFragment;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import quote.QuoteItem;
import app.fragment.RefreshContentFragment;
import app.quote.parser.IndexParser;
import app.ranking.QuoteHelper;
import app.server.ServerSession;

public class Top20Fragment extends RefreshContentFragment implements
        View.OnClickListener {
    private View rootView;
    public ListView listView;
    private LinearLayout loadingView;
    TransTextView timeText;
    ImageView arrowIcon;

    TransTextView turnoverButton;
    TransTextView gainersButton;
    TransTextView losersButton;
    private TransTextView[] sortButtons;
    TransTextView sortLabel;
    /**
     * Holds 0, 1 or 2, matching the order of sortButtons and the type passed to Top20Adapter. 0
     * shows turnover; 1 or 2 show percentage change.
     */
    private int sortIndex;
    String turnoverUrl;
    String gainersUrl;
    String losersUrl;
    /**
     * The URL of the selected button; every loadList call in this class is given this value.
     */
    String currentUrl = "";
    /**
     * Codes of the rows last loaded, in row order. The item click handler reads it, so it must
     * stay in step with the adapter's rows.
     */
    private List<String> codes = new ArrayList<String>();

    /**
     * Parsed rows of the last accepted reply. loadList replaces the list as a whole, and
     * MSG_DATA_READY passes it to a new adapter.
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

    IndexParser dataRepo;

    /**
     * 1 for turnover, 2 for gainers and 3 for losers.
     */
    int sortMode;
    public final int MSG_DATA_READY = 1;

    private void initViews() {
        if (rootView == null)
            return;

        // Must run before currentUrl is set to turnoverUrl. If MQS.lastCode is null, the three
        // URLs stay null.
        buildUrls(MQS.lastCode);
        sortIndex = 0;
        timeText = (TransTextView) rootView.findViewById(com.google.firebase.R.id.time);
        listView = (ListView) rootView.findViewById(R.id.market_top_listview);
        loadingView = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        turnoverButton = (TransTextView) rootView.findViewById(R.id.market_top_turnover);
        gainersButton = (TransTextView) rootView.findViewById(R.id.market_top_gainers);
        losersButton = (TransTextView) rootView.findViewById(R.id.market_top_losers);
        sortLabel = (TransTextView) rootView.findViewById(R.id.item4);
        sortButtons = new TransTextView[]{
                turnoverButton,
                gainersButton,
                losersButton
        };
        arrowIcon=(ImageView) rootView.findViewById(R.id.iv_arrow);

        dataRepo = new IndexParser();
        // Turnover is the initial selection, which matches sortIndex 0.
        sortMode = 1;
        currentUrl = turnoverUrl;
        turnoverButton.setOnClickListener(this);
        gainersButton.setOnClickListener(this);
        losersButton.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Integer.valueOf drops leading zeros, so a row with code "00700" stores "700" as
                // the current stock.
                MQS.currentStockCode = Integer.valueOf(codes.get(pos)).toString();
                MQS.isAutoScroll = MQS.isDelayedUser();
                MenuFragment.switchMenu(22);
            }
        });

        QuoteHelper.setMarketTabSelected(sortButtons, sortIndex);

    }

    /**
     * Pushed quote data is ignored; this list changes only through loadList.
     */
    @Override
    public void onDataReceived(List<QuoteItem> list) {

    }

    @Override
    public void onMessage(Message message) {
        if (message.what == MSG_DATA_READY) {
            loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // A new adapter is built for each reply, with sortIndex choosing the last column.
            listView.setAdapter(new Top20Adapter(MQS.appContext, items, sortIndex));
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(MQS.appResources.getString(R.string.tip_market_dl15min2));
        }

    }


    @Override
    public void onCodeChanged(String code) {
        super.onCodeChanged(code);
        loadList(sortMode, currentUrl);
    }


    @Override
    public void onClick(View view) {
        // A button does nothing when it is already selected. Otherwise it updates the highlight,
        // the column label, sortMode and currentUrl, then reloads. Gainers and losers share the
        // change-percent label.
        switch (view.getId()) {
            case R.id.market_top_turnover:
                if (sortIndex != 0) {
                    sortIndex = 0;

                    QuoteHelper.setMarketTabSelected(sortButtons, sortIndex);

                    sortLabel.setText(MQS.appResources.getString(R.string.turnover));

                    codes.clear();
                    sortMode = 1;
                    currentUrl = turnoverUrl;
                    loadList(sortMode, currentUrl);
                } else {
                    return;
                }
                break;

            case R.id.market_top_gainers:
                if (sortIndex != 1) {
                    sortIndex = 1;
                    QuoteHelper.setMarketTabSelected(sortButtons, sortIndex);

                    sortLabel.setText(MQS.appResources.getString(R.string.changeper));

                    codes.clear();
                    sortMode = 2;
                    currentUrl = gainersUrl;
                    loadList(sortMode, currentUrl);
                } else {
                    return;
                }
                break;

            case R.id.market_top_losers:
                if (sortIndex != 2) {
                    sortIndex = 2;
                    QuoteHelper.setMarketTabSelected(sortButtons, sortIndex);

                    sortLabel.setText(MQS.appResources.getString(R.string.changeper));

                    codes.clear();
                    sortMode = 3;
                    currentUrl = losersUrl;
                    loadList(sortMode, currentUrl);
                } else {
                    return;
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.market_top20_bmp_main, null);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list for the selected button.
        loadList(sortMode, currentUrl);
    }

    public void loadList(final int sortMode, final String url) {
        // The list is hidden and codes emptied before the request, so the loading view shows until
        // a matching reply arrives.
        listView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        codes.clear();
        new Thread() {
            public void run() {
                super.run();
                // Runs off the UI thread. A null parse result becomes an empty list, which still
                // triggers MSG_DATA_READY and an empty adapter.
                String result = ServerSession.fetchUrlWithBrace(url);
                ArrayList<HashMap<String, Object>> list = dataRepo.parseLimitedContent(result);
                if (list == null) {
                    list = new ArrayList<HashMap<String, Object>>();
                }
                // Codes are collected on the worker thread. They are copied into the shared codes
                // list only inside the posted runnable.
                final List<String> listCodes = new ArrayList<String>();
                for (HashMap<String, Object> itemMap : list) {
                    listCodes.add((String) itemMap.get("code"));
                }
                final ArrayList<HashMap<String, Object>> parsed = list;
                // Handed to the UI thread; a reply for a tab no longer selected is dropped.
                msgHandler.post(new Runnable() {
                    public void run() {
                        // Compares the sortMode captured for this request with the current field.
                        // Example: a turnover request (1) that returns after losers (3) was tapped
                        // is discarded.
                        if (sortMode != Top20Fragment.this.sortMode)
                            return;
                        items = parsed;
                        codes.clear();
                        codes.addAll(listCodes);
                        msgHandler.sendEmptyMessage(MSG_DATA_READY);
                    }
                });

            }
        }.start();
    }

    /**
     * Builds one URL per tab. For "war", turnoverUrl becomes the base plus
     * "?subtype=turnover&maintype=war". Any other non-null type sets all three URLs to empty
     * strings, and null leaves them unchanged.
     */
    public void buildUrls(String marketType) {
        if (marketType != null) {
            String hongKongTopList = MQS.appResources.getString(R.string.top20_up_dl);
            String downUrl = "";
            if (marketType.equals("stk")) {
                turnoverUrl = hongKongTopList + "?subtype=turnover";
                gainersUrl = hongKongTopList + "?subtype=up";
                downUrl = hongKongTopList + "?subtype=down";
            } else if (marketType.equals("war")) {
                turnoverUrl = hongKongTopList + "?subtype=turnover&maintype=war";
                gainersUrl = hongKongTopList + "?subtype=up&maintype=war";
                downUrl = hongKongTopList + "?subtype=down&maintype=war";
            } else if (marketType.equals("cbbc")) {
                turnoverUrl = hongKongTopList + "?subtype=turnover&maintype=cbbc";
                gainersUrl = hongKongTopList + "?subtype=up&maintype=cbbc";
                downUrl = hongKongTopList + "?subtype=down&maintype=cbbc";
            } else {
                turnoverUrl = "";
                gainersUrl = "";
                downUrl = "";
            }
            // losersUrl is set once, after the branches, from downUrl. Any non-null type therefore
            // assigns all three fields.
            losersUrl = downUrl;

        }
    }

}
