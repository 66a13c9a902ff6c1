/*
 * Hosts the market screen: a horizontally scrolling tab menu above a content area that holds one
 * RefreshContentFragment page at a time. A tab click updates currentTab and sometimes
 * MQS.lastCode, scrolls the menu through QuoteHelper, and calls onIndexChanged, which builds a
 * fresh page for that tab and swaps it into market_content. The first page is created only after
 * layout, in a runnable that initMenu posts. Streamed quote batches are forwarded to the current
 * page's handler. The refresh button asks the current page to reload.
 */
package app.market;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import quote.QuoteItem;
import app.ranking.QuoteHelper;
import com.talrotia.components.CustomHorizontalScrollView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.List;

public class MarketMainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Static so other classes can reach these buttons. onDestroyView clears each one only while it
     * still refers to a button from this fragment's own view.
     */
    public static ImageView chartButton, refreshButton;
    /**
     * The page now in the content area. It stays null until the posted runnable in initMenu first
     * calls onIndexChanged, so onDataReceived skips forwarding until then.
     */
    private RefreshContentFragment currentPage = null;
    private View rootView;
    private CustomHorizontalScrollView scrollMenu;
    private ImageView scrollLeft, scrollRight;
    private LinearLayout menuLayout;
    /**
     * Private final ints with constant initializers are compile-time constants, which lets the
     * switches in onIndexChanged use them as case labels. The same values are handed to
     * QuoteHelper together with menuItems.
     */
    private final int indexesTab = 0,
            stockTab = 1,
            warrantTab = 2,
            cbbcTab = 3,
            hsiTab = 4,
            hSharesTab = 5,
            ceiTab = 6,
            ahTab = 7,
            southTab = 8;
    /**
     * currentTab is the tab being switched to and selectedTab the tab last shown. onClick returns
     * early when the two are equal, so tapping the visible tab does not rebuild its page.
     */
    private int currentTab = 0, selectedTab = 0;
    private TextView[] menuItems;

    private void initMenu() {
        if (rootView != null) {
            currentTab = indexesTab;
            QuoteHelper.scaleLayoutParams((RelativeLayout) rootView.findViewById(R.id.scroll_line));
            menuLayout = (LinearLayout) rootView.findViewById(R.id.scroll_ll);
            scrollMenu = (CustomHorizontalScrollView) rootView.findViewById(R.id.scrollmenu);
            scrollLeft = (ImageView) rootView.findViewById(R.id.scrollmenu_left);
            scrollRight = (ImageView) rootView.findViewById(R.id.scrollmenu_right);
            scrollLeft.setOnClickListener(this);
            scrollRight.setOnClickListener(this);
            scrollMenu.setIv_left(scrollLeft);
            scrollMenu.setIv_right(scrollRight);
            // A freshly inflated scroll view sits at its left end, so the left arrow starts
            // hidden.
            scrollLeft.setVisibility(View.INVISIBLE);
            int menuCount = menuLayout.getChildCount();
            menuItems = new TextView[menuCount];
            // Labels are taken by child position, so the array must hold at least as many entries
            // as menuLayout has children, or the loop throws.
            String[] menuLabels = MQS.appResources.getStringArray(R.array.menu_sector);
            for (int i = 0; i < menuCount; i++) {
                menuItems[i] = (TextView) menuLayout.getChildAt(i);
                menuItems[i].setText(menuLabels[i]);
                menuItems[i].setOnClickListener(this);
            }
            refreshButton = (ImageView) rootView.findViewById(R.id.refresh);
            chartButton = (ImageView) rootView.findViewById(R.id.btn_chart);
            refreshButton.setOnClickListener(this);
            QuoteHelper.setTabBackgrounds(menuItems, selectedTab);
            // Once laid out, show the right arrow only if the menu is wider than the screen
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after layout, when computeHorizontalScrollRange reports the measured
                    // menu width. The check uses <=, so a 1080 px menu on a 1080 px screen still
                    // shows the right arrow.
                    int viewWidth = MQS.screenWidth;
                    int totalChildrenWidth = scrollMenu.computeHorizontalScrollRange();
                    if (viewWidth <= totalChildrenWidth) {
                        scrollRight.setVisibility(View.VISIBLE);
                    } else {
                        scrollRight.setVisibility(View.INVISIBLE);
                    }
                    QuoteHelper.scrollToTab(scrollMenu, scrollLeft, menuItems, currentTab, selectedTab);
                    // The initial page is created here rather than in onCreateView. selectedTab is
                    // set afterwards so that later clicks compare against the tab actually shown.
                    onIndexChanged(currentTab);
                    selectedTab = currentTab;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set again in onResume so MQS.currentFragment points back at this fragment when it returns.
        MQS.currentFragment = this;
        rootView = inflater.inflate(R.layout.market_main_layout, null);
        initMenu();
        return rootView;
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
        // Empty batches are dropped. The rest go to the page's own handler under what code
        // 756934658, so that page handles them on its handler's thread.
        if (items.size() != 0 && currentPage != null) {
            Handler handler = currentPage.msgHandler;
            handler.sendMessage(Message.obtain(handler, 756934658, items));
        }
    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    public void onIndexChanged(int index) {
        // The chart button is shown only on the indexes tab.
        chartButton.setVisibility(index == indexesTab ? View.VISIBLE : View.GONE);

        // Every call builds a new page instance, so a page's state is lost when the user leaves
        // its tab. The stock, warrant and CBBC tabs share Top20Fragment, and the HSI, H-shares and
        // CEI tabs share HsicciListFragment; those pages differ only in the MQS.lastCode that
        // onClick sets before this call.
        switch (index) {
            case indexesTab:
                currentPage = new MarketIndexesFragment();
                break;
            case stockTab:
                currentPage = new Top20Fragment();
                break;
            case warrantTab:
                currentPage = new Top20Fragment();
                break;
            case cbbcTab:
                currentPage = new Top20Fragment();
                break;
            case hsiTab:
                currentPage = new HsicciListFragment();
                break;
            case hSharesTab:
                currentPage = new HsicciListFragment();
                break;
            case ceiTab:
                currentPage = new HsicciListFragment();
                break;
            case ahTab:
                currentPage = new AhMarketFragment();
                break;

            case southTab:
                currentPage = new SouthboundFragment();
                break;
        }
        // Replaces whatever page occupied market_content with the new one.
        MQS.switchChildFragment(this, R.id.market_content, currentPage);

    }

    @Override
    public void onClick(View v) {

        // Each tab case sets currentTab, leaves early when that tab is already shown, and scrolls
        // the menu to it. The break then reaches the onIndexChanged call after the switch. Where
        // MQS.lastCode is set, it is written before the early return, so it changes even when the
        // tab is already shown.
        switch (v.getId()) {
            case R.id.scrollmenu_Market_indexes:
                currentTab = indexesTab;
                if(selectedTab == currentTab) return;
                QuoteHelper.scrollToTab(scrollMenu, scrollLeft, menuItems, currentTab, selectedTab);
                break;
            case R.id.scrollmenu_Market_top20stock:
                MQS.lastCode = "stk";
                currentTab = stockTab;
                if(selectedTab == currentTab) return;
                QuoteHelper.scrollToTab(scrollMenu, scrollLeft, menuItems, currentTab, selectedTab);
                break;
            case R.id.scrollmenu_Market_top20warrant:
                MQS.lastCode = "war";
                currentTab = warrantTab;
                if(selectedTab == currentTab) return;
                QuoteHelper.scrollToTab(scrollMenu, scrollLeft, menuItems, currentTab, selectedTab);
                break;
            case R.id.scrollmenu_Market_top20cbbc:
                MQS.lastCode = "cbbc";
                currentTab = cbbcTab;
                if(selectedTab == currentTab) return;
                QuoteHelper.scrollToTab(scrollMenu, scrollLeft, menuItems, currentTab, selectedTab);
                break;
            case R.id.scrollmenu_Market_hshares:
                MQS.lastCode = "hfi";
                currentTab = hSharesTab;
                if(selectedTab == currentTab) return;
                QuoteHelper.scrollToTab(scrollMenu, scrollLeft, menuItems, currentTab, selectedTab);
                break;
            case R.id.scrollmenu_Market_hsi:
                MQS.lastCode = "hsi";
                currentTab = hsiTab;
                if(selectedTab == currentTab) return;
                QuoteHelper.scrollToTab(scrollMenu, scrollLeft, menuItems, currentTab, selectedTab);
                break;
            case R.id.scrollmenu_Market_cei:
                MQS.lastCode = "cci";
                currentTab = ceiTab;
                if(selectedTab == currentTab) return;
                QuoteHelper.scrollToTab(scrollMenu, scrollLeft, menuItems, currentTab, selectedTab);
                break;
            case R.id.scrollmenu_Market_ah:
                currentTab = ahTab;
                if(selectedTab == currentTab) return;
                QuoteHelper.scrollToTab(scrollMenu, scrollLeft, menuItems, currentTab, selectedTab);
                break;
            case R.id.scrollmenu_Market_south:
                currentTab = southTab;
                if(selectedTab == currentTab) return;
                QuoteHelper.scrollToTab(scrollMenu, scrollLeft, menuItems, currentTab, selectedTab);
                break;
            case R.id.scrollmenu_left:
                // The arrow buttons only scroll the menu; they return before the tab-switch code
                // and change no tab.
                scrollMenu.arrowScroll(HorizontalScrollView.FOCUS_LEFT);
                return ;
            case R.id.scrollmenu_right:
                scrollMenu.arrowScroll(HorizontalScrollView.FOCUS_RIGHT);
                return ;
            case R.id.refresh:
                // Reloads the visible page through onCodeChanged with an empty code.
                // AhMarketFragment refetches its URL and MarketQuoteFragment requests quotes
                // again.
                currentPage.onCodeChanged("");
                return ;
            default:
                return;
        }
        // The new page is built first, and then selectedTab records it so the next scrollToTab
        // call is given the previous tab.
        onIndexChanged(currentTab);
        selectedTab = currentTab;
    }

    @Override
    public void onResume() {
        super.onResume();
        MQS.currentFragment = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            // Each static field is cleared only if it still holds this view's button, so a button
            // belonging to another live instance is left in place.
            if (chartButton == rootView.findViewById(R.id.btn_chart)) chartButton = null;
            if (refreshButton == rootView.findViewById(R.id.refresh)) refreshButton = null;
        }
    }

}
