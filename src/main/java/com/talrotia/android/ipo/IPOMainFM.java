/*
 * Hosts the IPO section: a row of tabs swaps a child content fragment in one container, while a
 * second overlay container shows detail pages over the main view. onCreateView inflates the
 * layout, wires views in initViews and forces mode -1, so onIndexChanged(0) always loads the
 * calendar. Tab clicks go through onClick to onIndexChanged. showFragment, replaceFragment and
 * hideFragment move pages in and out of the overlay and track them in currentFragment, which the
 * refresh button and onDetach also use. The public static instance and button fields hold whatever
 * the latest view creation found.
 */
package com.talrotia.android.ipo;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.List;

import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.ipo.EipoFragment;
import app.ipo.IpoSubscriptionFragment;
import app.news.NewsContentFM;
import app.news.NewsListFM;
import app.news.NewsPageState;
import quote.QuoteItem;
import app.quote4.TradeConfig;
import app.ranking.QuoteHelper;
import app.server.ServerSession;
import ui.ipo.IpoCalendarFragment;
import ui.ipo.IpoLatestFragment;
import ui.ipo.NewsFragment;

/**
 * The type Ipo main fm.
 *
 */
public class IPOMainFM extends BaseFragment implements View.OnClickListener {
    /**
     * The constant instance.
     */
    public static IPOMainFM instance;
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
     * The Current fragment.
     */
    public Fragment currentFragment;
    /**
     * The Tab views.
     */
    private TransTextView[] tabViews;
    /**
     * The Main view.
     */
    LinearLayout mainView;
    /**
     * The Fragment view.
     */
    FrameLayout fragmentView;
    /**
     * The Root view.
     */
    private View rootView;
    /**
     * The Current mode.
     */
    private int currentMode;
    /**
     * The List tab.
     */
    private TransTextView listTab,
    /**
     * The Eipo tab.
     */
    eipoTab,
    /**
     * The Latest tab.
     */
    latestTab,
    /**
     * The News tab.
     */
    newsTab, /**
     * The Title view.
     */
    titleView;
    /**
     * The Ipo fragment.
     */
    EipoFragment ipoFragment = null;
    /**
     * The Refresh button.
     */
    public ImageView refreshButton;
    /**
     * The Refresh visible.
     */
    boolean refreshVisible = false;

    /**
     * Needs rootView already inflated, so it runs only from onCreateView; it overwrites the static
     * button fields each time.
     */
    private void initViews() {
        functionButtons = (LinearLayout) rootView.findViewById(R.id.func_btns);

        returnButton = (Button) rootView.findViewById(R.id.ipo_news_return);
        zoomInButton = (Button) rootView.findViewById(R.id.btn_zoomin);
        zoomOutButton = (Button) rootView.findViewById(R.id.btn_zoomout);
        snsButton = (Button) rootView.findViewById(R.id.btn_sns);
        listTab = (TransTextView) rootView.findViewById(R.id.ipo_list);
        eipoTab = (TransTextView) rootView.findViewById(R.id.ipo_eipo);
        latestTab = (TransTextView) rootView.findViewById(R.id.ipo_latest);
        newsTab = (TransTextView) rootView.findViewById(R.id.ipo_news);
        titleView = (TransTextView) rootView.findViewById(R.id.ipo_title);
        // Positions in tabViews are what QuoteHelper.setTabSelected takes: 0 list, 1 eIPO, 2
        // latest, 3 news. These differ from the mode numbers given to onIndexChanged, so the eIPO
        // tab is position 1 but mode 5.
        tabViews = new TransTextView[]{listTab, eipoTab, latestTab, newsTab};

        //init IPO function buttons
        returnButton.setVisibility(View.GONE);
        functionButtons.setVisibility(View.GONE);

        listTab.setOnClickListener(this);
        eipoTab.setOnClickListener(this);
        latestTab.setOnClickListener(this);
        newsTab.setOnClickListener(this);

        mainView = (LinearLayout) rootView.findViewById(R.id.main_view);
        fragmentView = (FrameLayout) rootView.findViewById(R.id.fragment_view);
        refreshButton = (ImageView) rootView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);
        // The eIPO tab shows only when all three conditions hold: MQS.isShSymbol,
        // TradeConfig.enabled, and ServerSession.enabledModules containing "10001".
        if (MQS.isShSymbol && TradeConfig.enabled && ServerSession.enabledModules.contains("10001")) {
            eipoTab.setVisibility(View.VISIBLE);
        } else {
            eipoTab.setVisibility(View.GONE);
        }

        // Marks the list tab as selected to match the onIndexChanged(0) that onCreateView runs
        // right after this.
        QuoteHelper.setTabSelected(tabViews, 0);
        // setTitle writes to titleView, so it must come after titleView is found above.
        IPOMainFM.this.setTitle(R.string.ipo);
    }


    @Override
    public void onDataReceived(List<QuoteItem> lists) {
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    public void onIndexChanged(int index) {
        // A repeat of the current mode does nothing, which is why onCreateView sets currentMode to
        // -1 before its first call.
        if (currentMode == index) {
            return;
        }


        RefreshContentFragment contentFragment = null;

        // Only the eIPO mode sets this back to true; hideFragment reads it later to decide whether
        // to show refresh again and call ipoFragment.refresh().
        refreshVisible = false;
        // Modes 0 to 5 load the calendar, news fragment, latest list, news list, news content and
        // eIPO. Any other index loads nothing but still hides refresh and becomes currentMode.
        switch (index) {
            case 5:
                // The eIPO fragment is kept in ipoFragment instead of contentFragment, because
                // refresh and hideFragment call it directly.
                ipoFragment = EipoFragment.newInstance(this);
                MQS.switchChildFragment(this, R.id.ipo_main_content, ipoFragment);
                refreshVisible = true;
                break;
            case 0:
                contentFragment = new IpoCalendarFragment();
                // contentFragment on this is a field from BaseFragment; the local variable is kept
                // equal to it.
                this.contentFragment = contentFragment;
                MQS.switchChildFragment(this, R.id.ipo_main_content, contentFragment);
                break;
            case 1:
                contentFragment = new NewsFragment();
                this.contentFragment = contentFragment;
                MQS.switchChildFragment(this, R.id.ipo_main_content, contentFragment);
                break;
            case 2:
                contentFragment = new IpoLatestFragment();
                this.contentFragment = contentFragment;
                MQS.switchChildFragment(this, R.id.ipo_main_content, contentFragment);
                break;
            case 3:
                // The shared news type is set before the list fragment is created.
                NewsPageState.newsType = "ipo";
                contentFragment = new NewsListFM();
                this.contentFragment = contentFragment;
                MQS.switchChildFragment(this, R.id.ipo_main_content, contentFragment);
                break;
            case 4:
                contentFragment = new NewsContentFM();
                this.contentFragment = contentFragment;
                MQS.switchChildFragment(this, R.id.ipo_main_content, contentFragment);
                break;
        }
        if (refreshVisible) {
            refreshButton.setVisibility(View.VISIBLE);
        } else {
            refreshButton.setVisibility(View.GONE);
            // Switching to any mode other than eIPO clears the lists of the last EipoFragment,
            // which stays referenced in ipoFragment after it is switched out.
            if (ipoFragment != null)
                ipoFragment.clearLists();
        }
        // Recorded only after the fragment swap and refresh visibility are done.
        currentMode = index;
    }

    /**
     * Called by the calendar's event rows (IpoDateAdapter) with mode 1, the upcoming IPO details,
     * where the calendar's own row and list taps go through switchPage(1).
     */
    public void switchTab(int mode) {
        switchPage(mode);
    }

    @Override
    public void onClick(View v) {
        // Each case marks a tab position, then passes a mode; for eIPO, position 1 pairs with mode
        // 5.
        switch (v.getId()) {
            case R.id.ipo_list:
                QuoteHelper.setTabSelected(tabViews, 0);
                onIndexChanged(0);
                break;
            case R.id.ipo_news:
                QuoteHelper.setTabSelected(tabViews, 3);
                onIndexChanged(3);
                break;
            case R.id.ipo_latest:
                QuoteHelper.setTabSelected(tabViews, 2);
                onIndexChanged(2);
                break;
            case R.id.ipo_eipo:
                QuoteHelper.setTabSelected(tabViews, 1);
                onIndexChanged(5);
                break;
            case R.id.refresh:
                // The refresh button acts on currentFragment, which setCurrentFragment or
                // showFragment set. For an EipoFragment the reload goes to the instance held in
                // ipoFragment, not to currentFragment.
                if (currentFragment instanceof EipoFragment) {
                    ipoFragment.reload(true);
                }
                if (currentFragment instanceof IpoSubscriptionFragment) {
                    ((IpoSubscriptionFragment) currentFragment).refreshDetail();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers itself in MQS.currentFragment and in the static instance before building
        // views, so forRecreated returns the page from the latest view creation.
        MQS.currentFragment = this;
        instance = this;
        // Inflated without a parent; the fragment framework attaches the returned view to its
        // container.
        rootView = inflater.inflate(R.layout.ipo_main, null, false);
        initViews();
        // -1 matches no mode, so the next call is never skipped as a repeat.
        currentMode = -1;
        onIndexChanged(0);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // An overlay page still open is removed here. commitAllowingStateLoss lets the commit go
        // through even after the activity state is saved.
        if (currentFragment != null) {
            getFragmentManager().beginTransaction().detach(currentFragment).remove(currentFragment).commitAllowingStateLoss();
            currentFragment = null;
        }
    }

    /**
     * Sets current fragment.
     *
     * @param currentFragment the current fragment
     */
    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Sets title.
     *
     * @param resid the resid
     */
    public void setTitle(int resid) {
        // Reads the string through MQS.appResources; titleView must already be set by initViews.
        titleView.setText(MQS.appResources.getString(resid));
    }

    /**
     * Show fragment.
     *
     * @param fragment the fragment
     */
    public void showFragment(Fragment fragment) {
        // The main view fades out and the overlay slides in, then the page replaces whatever is in
        // fragment_view. The return button appears, and refresh stays hidden until hideFragment
        // runs.
        currentFragment = fragment;
        mainView.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.alpha_down));
        mainView.setVisibility(View.GONE);
        fragmentView.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.push_right_in));
        fragmentView.setVisibility(View.VISIBLE);
        getFragmentManager().beginTransaction().replace(R.id.fragment_view, fragment).commit();
        returnButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
    }

    /**
     * The IPO page for an overlay page the system recreated (after a rotation), which has none
     * from newInstance. MainActivity opens its menu page afresh, so the recreated page leaves, as
     * onDetach means an open page to, and takes the IPO page recreated before it for its views.
     */
    public static IPOMainFM forRecreated(Fragment page) {
        // commit is asynchronous, so the page is removed after this returns; instance is null if
        // no IPOMainFM has created its view yet.
        page.getParentFragmentManager().beginTransaction().remove(page).commit();
        return instance;
    }

    /**
     * Hide fragment.
     */
    public void hideFragment() {
        mainView.setVisibility(View.VISIBLE);
        fragmentView.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.push_right_out));
        fragmentView.setVisibility(View.GONE);
        // Expects currentFragment to have been set by showFragment or replaceFragment; the page is
        // taken out through the same fragment manager that showed it.
        getFragmentManager().beginTransaction().detach(currentFragment).remove(currentFragment).commit();
        currentFragment = null;
        IPOMainFM.this.setTitle(R.string.ipo);
        returnButton.setVisibility(View.GONE);
        // Only when the last tab switch went to eIPO does closing the page show refresh again and
        // reload ipoFragment.
        if (refreshVisible) {
            refreshButton.setVisibility(View.VISIBLE);
            ipoFragment.refresh();
        }
    }

    /**
     * Replace fragment.
     *
     * @param currentFragment the current fragment
     * @param fragment        the fragment
     */
    public void replaceFragment(Fragment currentFragment, Fragment fragment) {
        // Swaps one overlay page for another without touching the main view, title or buttons. The
        // old page comes from the argument, not from the field, and the new one becomes
        // currentFragment.
        fragmentView.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.push_right_out));
        fragmentView.setVisibility(View.GONE);
        getFragmentManager().beginTransaction().detach(currentFragment).remove(currentFragment).commit();
        this.currentFragment = fragment;
        fragmentView.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.push_right_in));
        fragmentView.setVisibility(View.VISIBLE);
        // The removal and this replace are two separate commits on the same fragment manager, run
        // in the order they were made.
        getFragmentManager().beginTransaction().replace(R.id.fragment_view, fragment).commit();
    }
}
