/*
 * Hosts a horizontally scrolling row of market tabs and swaps a child page into the market_content
 * container for the selected tab. initViews labels the menu items, wires their clicks, then posts
 * a step that runs after layout: it sets the right arrow, moves the highlight and loads the first
 * page through onIndexChanged. onClick maps each menu view to a tab index, writes a category code
 * to the global MQS.lastCode for some tabs, and calls onIndexChanged only when the tab differs
 * from lastTab. Pushed quote lists reach the current page through its message handler, and the
 * refresh button asks that page to reload.
 */
package app.market;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrotia.components.CustomHorizontalScrollView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.List;

import quote.QuoteItem;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.ranking.QuoteHelper;

public class MarketMainFragment2 extends BaseFragment implements
        View.OnClickListener {
    /**
     * The child page shown below the menu. It is replaced by a new instance on every tab switch
     * and receives refresh clicks and forwarded quote data.
     */
    private RefreshContentFragment currentPage = null;
    private TextView[] menuItems;
    private LinearLayout menuContainer;
    private CustomHorizontalScrollView menuScroll;
    /**
     * Static, so every instance of this class shares these two views. onDestroyView clears them
     * only when they still point into this instance's view.
     */
    public static ImageView refreshButton, chartButton;
    private ImageView leftArrow, rightArrow;

    private View rootView;

    /**
     * Tab indexes passed to onIndexChanged and, with menuItems, to QuoteHelper. hsiTab is 4 and
     * hSharesTab is 5, so the numbers don't follow the order the fields are declared in.
     */
    private final int indexesTab = 0x00;
    private final int top20StockTab = 0x01;
    private final int top20WarrantTab = 0x02;
    private final int top20CbbcTab = 0x03;
    private final int hSharesTab = 0x05;
    private final int hsiTab = 0x04;
    private final int ceiTab = 0x06;
    private final int ahTab = 0x07;
    private final int southTab = 0x08;
    /**
     * selectedTab is the tab just chosen. lastTab is the tab whose page is showing, and onClick
     * compares against it to ignore taps on the current tab.
     */
    private int selectedTab = indexesTab;
    private int lastTab = indexesTab;

    private void initViews() {
        if (rootView == null)
            return;

        // Every fresh view starts on the indexes tab. lastTab keeps its earlier value, so the
        // posted step below can move the highlight away from it.
        selectedTab = indexesTab;
        QuoteHelper.scaleLayoutParams((RelativeLayout) rootView.findViewById(R.id.scroll_line));

        menuContainer = (LinearLayout) rootView.findViewById(R.id.scroll_ll);
        menuScroll = (CustomHorizontalScrollView) rootView.findViewById(R.id.scrollmenu);
        leftArrow = (ImageView) rootView.findViewById(R.id.scrollmenu_left);
        rightArrow = (ImageView) rootView.findViewById(R.id.scrollmenu_right);
        menuScroll.setIv_left(leftArrow);
        menuScroll.setIv_right(rightArrow);
        leftArrow.setVisibility(View.INVISIBLE);

        // There is one TextView per child of the menu container. The menu_sector string array must
        // hold at least as many entries as there are children, because entry i labels child i.
        int count = menuContainer.getChildCount();
        menuItems = new TextView[count];

        String[] menuLabels = MQS.appResources
                .getStringArray(R.array.menu_sector);
        for (int i = 0; i < count; i++) {
            menuItems[i] = (TextView) menuContainer.getChildAt(i);
            menuItems[i].setText(menuLabels[i]);
            menuItems[i].setOnClickListener(this);
        }

        refreshButton = (ImageView) rootView.findViewById(R.id.refresh);
        chartButton = (ImageView) rootView.findViewById(R.id.btn_chart);
        QuoteHelper.setTabBackgrounds(menuItems, lastTab);
        // Posted so it runs after layout, when computeHorizontalScrollRange reflects the measured
        // width of the menu; the right arrow is hidden when the whole menu fits on screen.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Show the right arrow only when the menu is wider than the screen
                if (MQS.screenWidth > menuScroll
                        .computeHorizontalScrollRange()) {
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }
                // Moves the highlight from lastTab to selectedTab, then loads the indexes page and
                // records it as lastTab. onClick uses the same order of steps.
                QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);

                onIndexChanged(selectedTab);
                lastTab = selectedTab;
            }
        });
        refreshButton.setOnClickListener(this);
    }


    @Override
    public void onDataReceived(List<QuoteItem> list) {
        // Ignores an empty list, and ignores data that arrives before any page exists. Otherwise
        // the whole list goes to the page's handler as the message object under the fixed code
        // 756934658, so the receiving page must handle that code.
        if (list.size() != 0 && currentPage != null){
            currentPage.msgHandler.sendMessage(Message.obtain(
                    currentPage.msgHandler, 756934658, list)
            );
        }
    }

    /**
     * Left empty; this fragment has no messages of its own to handle.
     */
    @Override
    public void onMessage(Message message) {

    }

    @Override
    public void onIndexChanged(int index) {
        // The chart button is shown only on the indexes tab.
        chartButton.setVisibility(index == indexesTab ? View.VISIBLE : View.GONE);
        // Three top-20 tabs share TopStocksFragment and three share QuoteListFragment. Each switch
        // builds a new instance, so no page state survives a tab change. An index with no case
        // leaves currentPage as it was, and that same page is switched in again.
        switch (index) {
            case indexesTab:
                currentPage = new MarketIndexesFragment2();
                break;

            case top20StockTab:
                currentPage = new TopStocksFragment();
                break;

            case top20WarrantTab:
                currentPage = new TopStocksFragment();
                break;

            case top20CbbcTab:
                currentPage = new TopStocksFragment();
                break;

            case hSharesTab:
                currentPage = new QuoteListFragment();
                break;

            case hsiTab:
                currentPage = new QuoteListFragment();
                break;

            case ceiTab:
                currentPage = new QuoteListFragment();
                break;

            case ahTab:
                currentPage = new MarketQuoteFragment();
                break;

            case southTab:
                currentPage = new SouthboundTop20Fragment();
                break;
        }
        // MQS.switchChildFragment places currentPage into this fragment's market_content
        // container.
        MQS.switchChildFragment(this, R.id.market_content, currentPage);

    }

    @Override
    public void onClick(View view) {
        // Refresh never changes tabs; it reloads the current page by passing an empty code to
        // onCodeChanged.
        if (R.id.refresh == view.getId()) {
            currentPage.onCodeChanged("");
            return;
        } else {
            // Each case sets selectedTab first, then returns early when it equals lastTab, so
            // tapping the current tab neither scrolls nor rebuilds the page. Most cases also write
            // a code to MQS.lastCode before that check, and Top20Fragment.buildUrls maps "stk",
            // "war" and "cbbc" to ranking URLs.
            switch (view.getId()) {
                case R.id.scrollmenu_Market_indexes:
                    selectedTab = indexesTab;
                    if (lastTab == indexesTab) return;
                    QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
                    break;
                case R.id.scrollmenu_Market_top20stock:
                    MQS.lastCode = "stk";
                    selectedTab = top20StockTab;
                    if (lastTab == top20StockTab) return;
                    QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
                    break;
                case R.id.scrollmenu_Market_top20warrant:
                    MQS.lastCode = "war";
                    selectedTab = top20WarrantTab;
                    if (lastTab == top20WarrantTab) return;
                    QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
                    break;
                case R.id.scrollmenu_Market_top20cbbc:
                    MQS.lastCode = "cbbc";
                    selectedTab = top20CbbcTab;
                    if (lastTab == top20CbbcTab) return;
                    QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
                    break;
                case R.id.scrollmenu_Market_hshares:
                    MQS.lastCode = "hfi";
                    selectedTab = hSharesTab;
                    if (lastTab == hSharesTab) return;
                    QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
                    break;
                case R.id.scrollmenu_Market_hsi:
                    MQS.lastCode = "hsi";
                    selectedTab = hsiTab;
                    if (lastTab == hsiTab) return;
                    QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
                    break;

                case R.id.scrollmenu_Market_cei:
                    MQS.lastCode = "cci";
                    selectedTab = ceiTab;
                    if (lastTab == ceiTab) return;
                    QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
                    break;

                // The indexes, ahTab and southTab cases leave MQS.lastCode at whatever an earlier
                // tap stored.
                case R.id.scrollmenu_Market_ah:
                    selectedTab = ahTab;
                    if (lastTab == ahTab) return;
                    QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
                    break;
                case R.id.scrollmenu_Market_south:
                    selectedTab = southTab;
                    if (lastTab == southTab) return;
                    QuoteHelper.scrollToTab(menuScroll, leftArrow, menuItems, selectedTab, lastTab);
                    break;
                // Views with other ids return without touching selectedTab or the page.
                default:
                    return;
            }
            // Reached only when the tab actually changed. lastTab is updated after the switch, so
            // the next tap compares against the page now shown.
            onIndexChanged(selectedTab);
            lastTab = selectedTab;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registered at creation and again in onResume, so this fragment is MQS.currentFragment again
        // after returning from another screen.
        MQS.currentFragment = this;
        // Inflated with no parent; initViews then wires the views before the root is returned.
        rootView = inflater.inflate(R.layout.market_main_layout, null);
        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MQS.currentFragment = this;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clear the shared buttons only if they still belong to this fragment's view.
        if (rootView != null && refreshButton == rootView.findViewById(R.id.refresh)) {
            // Example: if another instance ran initViews after this one, refreshButton holds that
            // instance's button. The identity test fails, and both fields stay set for that
            // instance.
            refreshButton = null;
            chartButton = null;
        }
    }


}
