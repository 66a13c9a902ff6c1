/*
 * Shows a rotating bar of market index and futures quotes. loadQuotes fetches the HSI, AOI and CEI
 * index rows on a background thread. It then requests futures codes HHI,HSI, and when the last
 * reported futures status is "1" it replaces those rows with a second request for HH1,HS1. The
 * merged rows go into quoteRows, and message 100 makes onMessage call updateQuotes to fill the
 * views. While the fragment is resumed and not paused, a Timer cycles the shared MQS.pageSize
 * through 1 to 3, and onMessage shows the pair of rows that matches each page.
 */
package app.quote2;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.quote.parser.FuturesJsonParser;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;
import app.server.ServerSession;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import quote.QuoteItem;
import app.fragment.RefreshContentFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IndexBarFragment extends RefreshContentFragment {

    private View rootView;
    FuturesJsonParser dataFetcher;

    LinearLayout hsiLayout;
    TransTextView hsiTitle;
    TransTextView hsiNominal;
    TransTextView hsiChange;

    LinearLayout aoiLayout;
    TransTextView aoiTitle;
    TransTextView turnoverView;

    LinearLayout ceiLayout;
    TransTextView ceiTitle;
    TransTextView ceiNominal, ceiChange;

    LinearLayout qizhiLayout;
    TransTextView qizhiTitle;
    TransTextView qizhiNominal, qizhiChange;

    LinearLayout hqiLayout;
    TransTextView hqiTitle;
    TransTextView hqiNominal, hqiChange;

    ImageView playButton;

    /**
     * Sent as the code= query parameter of the index request.
     */
    String indexCodes = "HSI,AOI,CEI";
    /**
     * This is 100, outside the page values 1 to 3, so onMessage can tell a data update apart from
     * a page change.
     */
    int quoteMessageWhat = 100;
    /**
     * Stays null until the first load finishes; each load replaces the whole list rather than
     * adding to it.
     */
    ArrayList<HashMap<String, String>> quoteRows;
    /**
     * hhiFutCodes is the first futures request, always made on every load.
     */
    String hqiName, hhiFutCodes = "HHI,HSI";
    /**
     * hsFutCodes is requested only when the first futures response ends with status "1".
     */
    String qizhiName, hsFutCodes = "HH1,HS1";
    /**
     * Kept across pause and resume, so onResume restarts the Timer only if the user has not paused
     * it.
     */
    boolean paused = false;

    Timer refreshTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.indexbar_main, null, false);
        bindViews();
        return rootView;
    }

    private void startTimer() {
        refreshTimer = new Timer();
        // cycles the visible index rows through pages 1..3
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                MQS.pageSize++;
                // Example: from 3 the value becomes 4, which is above 3, so it wraps to 1; the
                // cycle runs 1, 2, 3, 1 and so on, one step every 2 seconds after a 1-second
                // delay.
                if (MQS.pageSize > 3) {
                    MQS.pageSize = 1;
                }
                Message msg = new Message();
                // The page number goes out as msg.what and is matched by cases 1 to 3 in
                // onMessage.
                msg.what = MQS.pageSize;
                msgHandler.sendMessage(msg);
            }
        }, 1000, 2000);
    }

    private void stopTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void updateQuotes() {
        // An empty list leaves every view unchanged. Each row is checked against every code, so
        // the order of rows only matters when two rows write the same views.
        if (quoteRows.size() > 0) {
            for (HashMap<String, String> map : quoteRows) {
                // The AOI row supplies only the turnover text; its Last and Change are not shown.
                if (map.containsKey("Code") && map.get("Code") != null && map.get("Code").equals("AOI")) {
                    // In English, Turnover, "10" and 3 are passed to StockFormatter.divideToScale
                    // and "B" is appended. In other languages, the raw Turnover is followed by the
                    // localized billion string. A missing Turnover gives empty text in both cases.
                    turnoverView.setText(MQS.isLanguage("en") ?
                            ((map.get("Turnover") != null ?
                                    StockFormatter.divideToScale(map.get("Turnover"), "10", 3) + "B" : ""))
                            : ((map.get("Turnover") != null ?
                            map.get("Turnover") + MQS.appResources.getString(R.string.measurement_billion) : "")));
                }
                // Code "HSI" fills the HSI row, while FutCode "HSI" further down fills the qizhi
                // row instead.
                if (map.containsKey("Code") && map.get("Code") != null && map.get("Code").equals("HSI")) {
                    hsiNominal.setText(map.get("Last") == null ? "" : map.get("Last"));
                    hsiChange.setText(map.get("Change") == null ? "" : map.get("Change"));
                    // The colour comes from the Change text and changes only when Change is
                    // non-empty; otherwise the previous colour stays.
                    if (map.get("Change") != null && !map.get("Change").equals(""))
                        hsiNominal.setTextColor(PriceColorHelper.getColorForValue(MQS.appContext, map.get("Change"), R.color.black));
                }
                if (map.containsKey("Code") && map.get("Code") != null && map.get("Code").equals("CEI")) {
                    ceiNominal.setText(map.get("Last") == null ? "" : map.get("Last"));
                    ceiChange.setText(map.get("Change") == null ? "" : map.get("Change"));
                    if (map.get("Change") != null && !map.get("Change").equals(""))
                        ceiNominal.setTextColor(PriceColorHelper.getColorForValue(MQS.appContext, map.get("Change"), R.color.black));
                }
                // HHI and HH1 both fill the hqi row, so it shows whichever futures request
                // loadQuotes made.
                if (map.containsKey("FutCode") && map.get("FutCode") != null && map.get("FutCode").equals("HHI")) {
                    // The title changes only when the row carries FutMktStatus. A status of "1"
                    // appends "*" to hqiName, and any other status restores the plain name.
                    if (map.containsKey("FutMktStatus") && map.get("FutMktStatus") != null) {
                        String marketStatus = map.get("FutMktStatus") == null ? "" : map.get("FutMktStatus");
                        if (marketStatus.equals("1")) {
                            hqiTitle.setText(hqiName + "*");
                        } else {
                            hqiTitle.setText(hqiName);
                        }
                    }
                    hqiNominal.setText(map.get("Last") == null ? "" : map.get("Last"));
                    hqiChange.setText(map.get("Change") == null ? "" : map.get("Change"));
                    if (map.get("Change") != null && !map.get("Change").equals(""))
                        hqiNominal.setTextColor(PriceColorHelper.getColorForValue(MQS.appContext, map.get("Change"), R.color.black));
                }
                // This mirrors the HHI branch for the code fetched when the first response ended
                // with status "1".
                if (map.containsKey("FutCode") && map.get("FutCode") != null && map.get("FutCode").equals("HH1")) {
                    if (map.containsKey("FutMktStatus") && map.get("FutMktStatus") != null) {
                        String marketStatus = map.get("FutMktStatus") == null ? "" : map.get("FutMktStatus");
                        if (marketStatus.equals("1")) {
                            hqiTitle.setText(hqiName + "*");
                        } else {
                            hqiTitle.setText(hqiName);
                        }
                    }
                    hqiNominal.setText(map.get("Last") == null ? "" : map.get("Last"));
                    hqiChange.setText(map.get("Change") == null ? "" : map.get("Change"));
                    if (map.get("Change") != null && !map.get("Change").equals(""))
                        hqiNominal.setTextColor(PriceColorHelper.getColorForValue(MQS.appContext, map.get("Change"), R.color.black));
                }
                // HSI and HS1 futures both fill the qizhi row, with the same "*" title rule based
                // on qizhiName.
                if (map.containsKey("FutCode") && map.get("FutCode") != null && map.get("FutCode").equals("HSI")) {
                    if (map.containsKey("FutMktStatus") && map.get("FutMktStatus") != null) {
                        String marketStatus = map.get("FutMktStatus") == null ? "" : map.get("FutMktStatus");
                        if (marketStatus.equals("1")) {
                            qizhiTitle.setText(qizhiName + "*");
                        } else {
                            qizhiTitle.setText(qizhiName);
                        }
                    }
                    qizhiNominal.setText(map.get("Last") == null ? "" : map.get("Last"));
                    qizhiChange.setText(map.get("Change") == null ? "" : map.get("Change"));
                    if (map.get("Change") != null && !map.get("Change").equals(""))
                        qizhiNominal.setTextColor(PriceColorHelper.getColorForValue(MQS.appContext, map.get("Change"), R.color.black));
                }
                // This mirrors the HSI futures branch for the alternate code.
                if (map.containsKey("FutCode") && map.get("FutCode") != null && map.get("FutCode").equals("HS1")) {
                    if (map.containsKey("FutMktStatus") && map.get("FutMktStatus") != null) {
                        String marketStatus = map.get("FutMktStatus") == null ? "" : map.get("FutMktStatus");
                        if (marketStatus.equals("1")) {
                            qizhiTitle.setText(qizhiName + "*");
                        } else {
                            qizhiTitle.setText(qizhiName);
                        }
                    }
                    qizhiNominal.setText(map.get("Last") == null ? "" : map.get("Last"));
                    qizhiChange.setText(map.get("Change") == null ? "" : map.get("Change"));
                    if (map.get("Change") != null && !map.get("Change").equals(""))
                        qizhiNominal.setTextColor(PriceColorHelper.getColorForValue(MQS.appContext, map.get("Change"), R.color.black));
                }
            }
        }
    }

    @Override
    public void onStopRefresh() {
        // Each refresh stop triggers a complete reload of the index and futures data.
        loadQuotes();
    }

    private void loadQuotes() {
        // The network calls run on their own thread; the views are touched only later, through
        // message 100.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The rows are built in a local list and published to quoteRows only when complete,
                // just before message 100 is sent.
                ArrayList<HashMap<String, String>> newRows = dataFetcher.parseList(ServerSession.fetchUrlWithBrace(MQS.appResources.getString(R.string.indexbar_dl) + "?code=" + indexCodes));

                ArrayList<HashMap<String, String>> mapRows = new ArrayList<HashMap<String, String>>();

                // This first futures request for HHI,HSI is parsed with parseMarketStatus, so its
                // rows carry FutMktStatus.
                mapRows = dataFetcher.parseMarketStatus(ServerSession.fetchUrlWithBrace(MQS.appResources.getString(R.string.bmp_simple_future) + "?futcode=" + hhiFutCodes));
                // If the response is null or empty, only the index rows are published.
                if (mapRows != null && mapRows.size() > 0) {
                    boolean isMarketOpen = false;
                    // the last row carrying a market status decides which futures codes are shown
                    for (HashMap<String, String> map : mapRows) {
                        if (map.containsKey("FutMktStatus") && map.get("FutMktStatus") != null) {
                            String marketStatus = map.get("FutMktStatus");
                            if (marketStatus != null && marketStatus.equals("1")) {
                                isMarketOpen = true;
                            } else {
                                isMarketOpen = false;
                            }
                        }
                    }
                    // Example: rows HHI with status "0" then HSI with status "1" give true,
                    // because the last row wins. In that case HH1,HS1 are fetched and the HHI and
                    // HSI rows are dropped.
                    if (isMarketOpen) {
                        // Clearing drops the first response so that its rows are not merged
                        // alongside the second one.
                        mapRows.clear();
                        ArrayList<HashMap<String, String>> marketHours = dataFetcher.parseMarketStatus(ServerSession.fetchUrlWithBrace(MQS.appResources.getString(R.string.bmp_simple_future) + "?futcode=" + hsFutCodes));
                        // A null second response leaves only the index rows.
                        if (marketHours != null) {
                            newRows.addAll(marketHours);
                        }
                    } else {
                        // A status other than "1" on the last row keeps the HHI and HSI futures
                        // rows.
                        newRows.addAll(mapRows);
                    }

                }
                quoteRows = newRows;
                msgHandler.sendEmptyMessage(quoteMessageWhat);
            }
        };
        // Each call starts a new thread; if loads overlap, the one that finishes last sets
        // quoteRows.
        thread.start();
    }

    @Override
    public void onMessage(Message msg) {
        // Page 1 shows HSI and AOI, page 2 shows HSI and qizhi, and page 3 shows CEI and hqi; what
        // value 100 redraws the values instead.
        switch (msg.what) {
            case 1:
                hsiLayout.setVisibility(View.VISIBLE);
                aoiLayout.setVisibility(View.VISIBLE);
                ceiLayout.setVisibility(View.GONE);
                qizhiLayout.setVisibility(View.GONE);
                hqiLayout.setVisibility(View.GONE);
                break;
            case 2:
                hsiLayout.setVisibility(View.VISIBLE);
                aoiLayout.setVisibility(View.GONE);
                ceiLayout.setVisibility(View.GONE);
                qizhiLayout.setVisibility(View.VISIBLE);
                hqiLayout.setVisibility(View.GONE);
                break;
            case 3:
                hsiLayout.setVisibility(View.GONE);
                aoiLayout.setVisibility(View.GONE);
                ceiLayout.setVisibility(View.VISIBLE);
                qizhiLayout.setVisibility(View.GONE);
                hqiLayout.setVisibility(View.VISIBLE);
                break;
            case 100:
                updateQuotes();
                break;
        }
    }

    private void bindViews() {
        dataFetcher = new FuturesJsonParser();
        hsiTitle = (TransTextView) rootView.findViewById(R.id.index_hsi_title);
        hsiNominal = (TransTextView) rootView.findViewById(R.id.nominal);
        hsiChange = (TransTextView) rootView.findViewById(R.id.change);
        aoiTitle = (TransTextView) rootView.findViewById(R.id.index_aoi_title);
        turnoverView = (TransTextView) rootView.findViewById(R.id.turnover);
        ceiTitle = (TransTextView) rootView.findViewById(R.id.index_cei_title);
        ceiNominal = (TransTextView) rootView.findViewById(R.id.index_cei_nominal);
        ceiChange = (TransTextView) rootView.findViewById(R.id.index_cei_change);
        qizhiTitle = (TransTextView) rootView.findViewById(R.id.index_qizhi_title);
        qizhiNominal = (TransTextView) rootView.findViewById(R.id.index_qizhi_nominal);
        qizhiChange = (TransTextView) rootView.findViewById(R.id.index_qizhi_change);
        hqiTitle = (TransTextView) rootView.findViewById(R.id.index_hqi_title);
        hqiNominal = (TransTextView) rootView.findViewById(R.id.index_hqi_nominal);
        hqiChange = (TransTextView) rootView.findViewById(R.id.index_hqi_change);
        playButton = (ImageView) rootView.findViewById(R.id.index_imageview);
        hqiName = MQS.appResources.getString(R.string.index_hqi);
        qizhiName = MQS.appResources.getString(R.string.index_qizhi);
        hsiLayout = (LinearLayout) rootView.findViewById(R.id.hsi_linearlayout);
        aoiLayout = (LinearLayout) rootView.findViewById(R.id.aoi_linearlayout);
        ceiLayout = (LinearLayout) rootView.findViewById(R.id.cei_linearlayout);
        qizhiLayout = (LinearLayout) rootView.findViewById(R.id.qizhi_linearlayout);
        hqiLayout = (LinearLayout) rootView.findViewById(R.id.hqi_linearlayout);

        // This starting visibility matches page 1, showing HSI and AOI.
        ceiLayout.setVisibility(View.GONE);
        qizhiLayout.setVisibility(View.GONE);
        hqiLayout.setVisibility(View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resuming starts a new Timer, and pausing cancels it, with the icon swapped to
                // match.
                if (paused) {
                    paused = false;
                    playButton.setImageResource(R.drawable.indexbar_pause);
                    startTimer();
                } else {
                    paused = true;
                    playButton.setImageResource(R.drawable.indexbar_play);
                    stopTimer();
                }
            }
        });
    }

    @Override
    public void onDataReceived(List<QuoteItem> quoteItems) {

    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops the ticks even if onPause has not already done so.
        stopTimer();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // No page ticks are posted while the fragment is not in the foreground.
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A bar that the user paused stays paused after the fragment resumes.
        if (!paused) {
            startTimer();
        }
        // Fresh quotes are fetched on every resume, whether or not the rotation is paused.
        loadQuotes();
    }
}
