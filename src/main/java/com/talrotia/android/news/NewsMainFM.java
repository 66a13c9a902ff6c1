/*
 * Hosts the news section: three tabs swap a content fragment in one child container and record the
 * chosen mode in NewsPageState for the fragments that read it. onCreateView inflates the layout,
 * wires views in initViews and sets mode 0, so onIndexChanged(1) always loads the first tab. Each
 * tab click marks its tab position, then passes a mode one higher to onIndexChanged. The public
 * static instance and button fields are overwritten on each view creation.
 */
package com.talrotia.android.news;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.List;

import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.news.NewsCommentFragment;
import app.news.NewsContentFM;
import app.news.NewsListFM;
import app.news.NewsMenuFM;
import app.news.NewsPageState;
import quote.QuoteItem;
import app.ranking.QuoteHelper;

/**
 * The type News main fm.
 *
 */
public class NewsMainFM extends BaseFragment implements View.OnClickListener {
    /**
     * The constant instance.
     */
    public static NewsMainFM instance;
    /**
     * The Func buttons.
     */
    public static LinearLayout functionButtons;
    /**
     * The Return button.
     */
    public static Button returnButton;
    /**
     * The Zoom in button.
     */
    public static Button zoomInButton;
    /**
     * The Zoom out button.
     */
    public static Button zoomOutButton;
    /**
     * The Sns button.
     */
    public static Button snsButton;
    /**
     * The Tab views.
     */
    private TransTextView[] tabViews;
    /**
     * The Root view.
     */
    private View rootView;
    /**
     * The Current mode.
     */
    private int currentMode;
    /**
     * The Talrotia tab.
     */
    private TransTextView talrotiaTab,
    /**
     * The Comment tab.
     */
    commentTab,
    /**
     * The Rumor tab.
     */
    rumorTab;
    /**
     * The Title layout.
     */
    private LinearLayout titleLayout;

    /**
     * Needs rootView already inflated, so it runs only from onCreateView.
     */
    private void initViews() {
        titleLayout = (LinearLayout) rootView.findViewById(R.id.news_title_ll);
        // The title row is shown only for a streaming user.
        titleLayout.setVisibility(MQS.isStreamingUser()?View.VISIBLE:View.GONE);

        functionButtons = (LinearLayout) rootView.findViewById(R.id.func_btns);

        returnButton = (Button) rootView.findViewById(R.id.news_return);
        zoomInButton = (Button) rootView.findViewById(R.id.btn_zoomin);
        zoomOutButton = (Button) rootView.findViewById(R.id.btn_zoomout);
        snsButton = (Button) rootView.findViewById(R.id.btn_sns);
        talrotiaTab = (TransTextView) rootView.findViewById(R.id.news_talrotia);
        commentTab = (TransTextView) rootView.findViewById(R.id.news_comment);
        rumorTab = (TransTextView) rootView.findViewById(R.id.news_rumor);
        // These positions, 0 to 2, are what QuoteHelper.setTabSelected takes; mode 4 has no tab
        // here.
        tabViews = new TransTextView[]{talrotiaTab, commentTab, rumorTab};

        returnButton.setVisibility(View.GONE);
        functionButtons.setVisibility(View.GONE);

        talrotiaTab.setOnClickListener(this);
        commentTab.setOnClickListener(this);
        rumorTab.setOnClickListener(this);

        // Marks the first tab to match the onIndexChanged(1) that onCreateView runs right after
        // this.
        QuoteHelper.setTabSelected(tabViews, 0);
    }

    @Override
    public void onDataReceived(List<QuoteItem> quotes) {

    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    public void onIndexChanged(int index) {
        // A repeat of the current mode is skipped. onCreateView sets 0, which no tab uses, so its
        // first call always loads.
        if (currentMode == index) {
            return;
        }
        // An index outside 1 to 4 leaves contentFragment as it was, and the switch below still runs
        // with it.
        RefreshContentFragment contentFragment = null;
        switch (index) {
            case 1:
                // lastCommentIndex records the mode. Mode 2 leaves NewsPageState.newsType at its
                // previous value.
                NewsPageState.lastCommentIndex = 1;
                // newsType is set before the fragment is created; mode 3 sets "rumors" the same
                // way before creating NewsListFM.
                NewsPageState.newsType = "editor";
                contentFragment = new NewsMenuFM();
                this.contentFragment = contentFragment;
                break;
            case 2:
                NewsPageState.lastCommentIndex = 2;
                contentFragment = new NewsCommentFragment();
                this.contentFragment = contentFragment;
                break;
            case 3:
                NewsPageState.lastCommentIndex = 3;
                NewsPageState.newsType = "rumors";
                contentFragment = new NewsListFM();
                this.contentFragment = contentFragment;
                break;
            case 4:
                // Mode 4 sets no NewsPageState value, and no tab click leads to it.
                contentFragment = new NewsContentFM();
                this.contentFragment = contentFragment;
                break;
        }
        currentMode = index;
        MQS.switchChildFragment(this, R.id.news_main_content, this.contentFragment);
    }

    @Override
    public void onClick(View v) {
        // Tab position and mode differ by one: for example, the comment tab is marked at position
        // 1 and loads mode 2.
        switch (v.getId()) {
            case R.id.news_talrotia:
                QuoteHelper.setTabSelected(tabViews, 0);
                onIndexChanged(1);
                break;
            case R.id.news_comment:
                QuoteHelper.setTabSelected(tabViews, 1);
                onIndexChanged(2);
                break;
            case R.id.news_rumor:
                QuoteHelper.setTabSelected(tabViews, 2);
                onIndexChanged(3);
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers itself in MQS.currentFragment and in the static instance before building
        // views.
        MQS.currentFragment = this;
        instance = this;
        rootView = inflater.inflate(R.layout.news_main, null, false);
        initViews();
        // 0 matches no case in onIndexChanged, so the call below is never skipped as a repeat.
        currentMode = 0;
        onIndexChanged(1);
        return rootView;
    }

}
