/*
 * Hosts a horizontally scrolling tab bar and a content frame, showing one child page per tab. A
 * tap on a tab sets the static currentTab, scrolls the bar through QuoteHelper, and calls
 * onIndexChanged, which builds a fresh page for that index and installs it in R.id.ashare_content
 * with MQS.switchChildFragment. Because currentTab and lastTab are static, they outlive each
 * instance, so a recreated view restores the last chosen tab once layout has run. Quote updates
 * and the refresh button are forwarded to whichever page contentFragment holds.
 */
package app.ranking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talrotia.components.CustomHorizontalScrollView;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.market.AhMarketFragment;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.quote4.AppLogger;
import quote.QuoteItem;

import java.util.List;

@SuppressLint({"NewApi"})
public class AShareMainFragment extends BaseFragment implements View.OnClickListener {
	// Tab being shown or requested, 0 to 6 as handled in onIndexChanged. It is static, so every
	// instance shares it and it survives view recreation.
	public static int currentTab;
	// Last committed tab. onClick compares against it to skip reloading the page already shown,
	// and it is only updated after onIndexChanged has run.
	public static int lastTab;

    private View rootView;
    private LinearLayout menuContainer;
    private TransTextView[] tabViews;
    private CustomHorizontalScrollView menuScroll;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private FrameLayout contentFrame;
    private ImageView refreshButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AppLogger.log("Alex", "AShareBmpMainFM onCreateView");

        // Registers this fragment as the current one in the shared MQS state before its view is
        // inflated.
        MQS.currentFragment = this;

        rootView = inflater.inflate(R.layout.ashare_main, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setupViews() {
        if (rootView != null) {
            QuoteHelper.scaleLayoutParams((RelativeLayout)rootView.findViewById(R.id.scroll_line));
            menuContainer = (LinearLayout)rootView.findViewById(R.id.scroll_ll);
            menuScroll = (CustomHorizontalScrollView)rootView.findViewById(R.id.scrollmenu);
            leftArrow = (ImageView)rootView.findViewById(R.id.scrollmenu_left);
            rightArrow = (ImageView)rootView.findViewById(R.id.scrollmenu_right);
            // The scroll view is given both arrows. The left one starts hidden, and the right
            // one's visibility is settled after layout in the posted runnable.
            menuScroll.setIv_left(leftArrow);
            menuScroll.setIv_right(rightArrow);
            leftArrow.setVisibility(View.INVISIBLE);
            leftArrow.setOnClickListener(this);
            rightArrow.setOnClickListener(this);

            // Every child of the menu row is cast to TransTextView, so the row may hold only such
            // views. Child order here is the tab index order used for backgrounds and scrolling.
            int count = menuContainer.getChildCount();
            tabViews = new TransTextView[count];
            for (int i = 0; i < count; i++) {
                tabViews[i] = (TransTextView) menuContainer.getChildAt(i);
                tabViews[i].setOnClickListener(this);
            }

            contentFrame = (FrameLayout)rootView.findViewById(R.id.ashare_content);
            refreshButton = (ImageView)rootView.findViewById(R.id.refresh);
            refreshButton.setOnClickListener(this);
            // Backgrounds are first drawn for lastTab. The posted runnable then scrolls from
            // lastTab to currentTab and commits the page.
            QuoteHelper.setTabBackgrounds(tabViews, lastTab);
            // Posted so it runs after layout, when computeHorizontalScrollRange reflects the real
            // tab widths. The right arrow shows only when the range reaches the screen width; for
            // example, a range of 1200 against a width of 1080 shows it.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (MQS.screenWidth <= menuScroll.computeHorizontalScrollRange()) {
                        rightArrow.setVisibility(View.VISIBLE);
                    } else {
                        rightArrow.setVisibility(View.INVISIBLE);
                    }
                    QuoteHelper.scrollToTab(menuScroll, leftArrow, tabViews, currentTab, lastTab);

                    // Commit tab content
                    onIndexChanged(currentTab);
                    lastTab = currentTab;
                }
            });
        }
    }

    @Override
    public void onIndexChanged(int index) {
        // An unknown index keeps the current content page
        RefreshContentFragment fragment = contentFragment;

        // Each case builds a new instance, so returning to a tab never reuses the earlier page or
        // its state. For an index outside 0 to 6, the existing contentFragment, which may still be
        // null, is passed to switchChildFragment again.
        switch (index) {
        case 0:
        	fragment = new IndustryTop20Fragment2();
            break;
        case 1:
            fragment = new ConstituentsFragment();
            break;
        case 2:
            fragment = new SortedRankingFragment();
            break;
        case 3:
            fragment = new AhMarketFragment();
            break;
        case 4:
            fragment = new NorthboundFragment();
            break;
        case 5:
            fragment = new AShareQuotaFragment();
            break;
        
        case 6:
            fragment = new NorthboundFragment2();
            break;
        default:
            break;
        }

        // Set before the switch, so that onDataReceived and the refresh button reach the new page.
        contentFragment = fragment;
        MQS.switchChildFragment(this, R.id.ashare_content, fragment);
    }

    @Override
    public void onDataReceived(List<QuoteItem> quotes) {
        // Hand the updates to the current content page's handler
        if(quotes.size()!=0)
        if(contentFragment!=null){
        // quotes must be non-null, because size() is read first, and an empty list sends nothing.
        // The list itself becomes the message obj.
        contentFragment.msgHandler.sendMessage(Message
                		.obtain(contentFragment.msgHandler, 756934658, quotes));
        }
    }
    
    @Override
    public void onMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        // Arrow taps only scroll the bar. Each tab id sets currentTab and then returns if it
        // equals lastTab, so tapping the shown tab does nothing. For example, with lastTab 2,
        // tapping northbound sets currentTab to 4, scrolls from 2 to 4, installs a
        // NorthboundFragment, and sets lastTab to 4.
        switch (v.getId()) {
        case R.id.scrollmenu_left:
            menuScroll.arrowScroll(HorizontalScrollView.FOCUS_LEFT);
            return;
        case R.id.scrollmenu_right:
            menuScroll.arrowScroll(HorizontalScrollView.FOCUS_RIGHT);
            return;
        case R.id.ranking:
            currentTab = 0;
            if (currentTab == lastTab) {
                return;
            }
            QuoteHelper.scrollToTab(menuScroll, leftArrow, tabViews, currentTab, lastTab);
            break;
        case R.id.quota:
            currentTab = 5;
            if (currentTab == lastTab) {
                return;
            }
            QuoteHelper.scrollToTab(menuScroll, leftArrow, tabViews, currentTab, lastTab);
            break;
        case R.id.northbound:
            currentTab = 4;
            if (currentTab == lastTab) {
                return;
            }
            QuoteHelper.scrollToTab(menuScroll, leftArrow, tabViews, currentTab, lastTab);
            break;
        case R.id.industry:
            currentTab = 2;
            if (currentTab == lastTab) {
                return;
            }
            QuoteHelper.scrollToTab(menuScroll, leftArrow, tabViews, currentTab, lastTab);
            break;
        case R.id.constituents:
            currentTab = 1;
            if (currentTab == lastTab) {
                return;
            }
            QuoteHelper.scrollToTab(menuScroll, leftArrow, tabViews, currentTab, lastTab);
            break;
        case R.id.ah:
        	currentTab = 3;
        	if (currentTab == lastTab) {
                return;
            }
            QuoteHelper.scrollToTab(menuScroll, leftArrow, tabViews, currentTab, lastTab);
        	break;
        case R.id.risk_alert:
        	currentTab = 6;
        	if (currentTab == lastTab) {
                return;
            }
            QuoteHelper.scrollToTab(menuScroll, leftArrow, tabViews, currentTab, lastTab);
        	break;
        // Asks the current page to reload through onCodeChanged(null) and leaves the tab state
        // untouched.
        case R.id.refresh:
            if (contentFragment != null) {
                contentFragment.onCodeChanged(null);
            }
            return;
        default:
            return;
        }

        // Commit tab content
        onIndexChanged(currentTab);
        lastTab = currentTab;
    }
}
