/*
 * Inflates the index bar layout, binds its title, value and row views, and shows only the HSI and
 * AOI rows at first, over a black background. A play button flips a paused flag and either starts
 * or cancels a Timer. While the Timer runs, it advances the shared MQS.pageSize between 1 and 2
 * and posts each value through msgHandler. The refresh, message and data callbacks have empty
 * bodies, so no quote values are fetched or drawn here. The Timer is cancelled when the view is
 * destroyed.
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
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import quote.QuoteItem;
import app.fragment.RefreshContentFragment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IndexBarBasicFragment extends RefreshContentFragment {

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
    TransTextView ceiNominal, ceiNominalView;

    LinearLayout qizhiLayout;
    TransTextView qizhiTitle;
    TransTextView qizhiNominal, qizhiChange;

    LinearLayout hqiLayout;
    TransTextView hqiTitle;
    TransTextView hqiNominal, hqiChange;

    ImageView playButton;

    String indexCodes = "HSI,AOI,CEI";
    int quoteMessageWhat = 100;
    String hqiName;
    String qizhiName;
    /**
     * Starts false, so the first click on the play button pauses: it shows the play icon and calls
     * stopTimer.
     */
    boolean paused = false;

    /**
     * Holds the running Timer, or null when none is running; startTimer and stopTimer are the only
     * places that set it.
     */
    Timer refreshTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent and attachToRoot false, so the view returned here is the
        // layout's own root.
        rootView = inflater.inflate(R.layout.indexbar_main, null, false);
        // Must run after rootView is assigned, because every lookup in bindViews goes through
        // rootView.
        bindViews();
        return rootView;
    }

    private void startTimer() {
        refreshTimer = new Timer();
        // cycles the visible index rows through pages 1..2
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // MQS.pageSize is shared through MQS. Example: from 2 it becomes 3, which is above
                // 2, so it wraps back to 1.
                MQS.pageSize++;
                if (MQS.pageSize > 2) {
                    MQS.pageSize = 1;
                }
                Message msg = new Message();
                // The page number, 1 or 2, travels as msg.what.
                msg.what = MQS.pageSize;
                msgHandler.sendMessage(msg);
            }
        }, 1000, 2000);
    }

    private void stopTimer() {
        // The null check lets stopTimer be called when no Timer was ever started, for example from
        // onDestroyView.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            // Clearing the field makes the next startTimer build a fresh Timer, since a cancelled
            // java.util.Timer cannot schedule new tasks.
            refreshTimer = null;
        }
    }

    @Override
    public void onStopRefresh() {
    }

    @Override
    public void onMessage(Message msg) {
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
        ceiNominalView = (TransTextView) rootView.findViewById(R.id.index_cei_change);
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

        // With these three rows hidden, only the HSI and AOI rows stay visible.
        ceiLayout.setVisibility(View.GONE);
        qizhiLayout.setVisibility(View.GONE);
        hqiLayout.setVisibility(View.GONE);
        rootView.setBackgroundColor(getActivity().getResources().getColor(R.color.black));
        // The button is hidden here, so its click listener only runs if some other code makes it
        // visible again.
        playButton.setVisibility(View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click inverts paused and swaps the icon, so alternate clicks stop and
                // restart the rotation.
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
        // The Timer is cancelled before super runs, so no further messages are posted once the
        // view is gone.
        stopTimer();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
