/*
 * Shows a horizontally scrolling strip of news categories above a frame that holds either the
 * headline list or an article. Tapping a category sets NewsPageState.newsType, and selectMenu then
 * highlights the item, clears the saved list scroll, swaps in a fresh list and scrolls the strip
 * so the item is visible. The static instance lets the child fragments call showChildFragment to
 * switch between the list (0) and the article (1). The arrow buttons scroll the strip, and the
 * right arrow appears only when the strip is wider than the screen.
 */
package app.news;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.fragment.RefreshContentFragment;

import com.talrotia.components.CustomHorizontalScrollView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import quote.QuoteItem;

import java.util.List;

/*
 * News Sub Menus.
 */
public class NewsMenuFM extends RefreshContentFragment implements View.OnClickListener {

    /**
     * Set in onCreateView; the list and content fragments navigate through it.
     */
    public static NewsMenuFM instance;

    /**
     * -1 means nothing is highlighted yet, so highlightMenu has no previous item to clear.
     */
    private int selectedIndex = -1;
    private View rootView;
    private LinearLayout menuContainer;
    private TextView[] menuItems;
    private CustomHorizontalScrollView scrollMenu;
    private ImageView leftArrow, rightArrow;
    private RefreshContentFragment childFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        rootView = inflater.inflate(R.layout.news_talrotia, null, false);
        initViews();

        showChildFragment(0);
        selectMenu(0);
        refreshMenuBackgrounds();

        // When isLoaded is set, the article is opened straight away and the flag is reset so this
        // happens only once.
        if (NewsPageState.isLoaded) {
            showChildFragment(1);
            NewsPageState.isLoaded = false;
        }
        return rootView;
    }

    private void initViews() {
        RelativeLayout scrollLine = (RelativeLayout) rootView.findViewById(R.id.scroll_line);
        ViewGroup.LayoutParams layoutParams = scrollLine.getLayoutParams();
        // The line height is scaled by defaultScale, so a height of 40 with a scale of 2 becomes
        // 80.
        layoutParams.height = (int) (layoutParams.height * MQS.defaultScale);
        scrollLine.setLayoutParams(layoutParams);
        menuContainer = (LinearLayout) rootView.findViewById(R.id.scroll_ll);
        scrollMenu = (CustomHorizontalScrollView) rootView.findViewById(R.id.scrollmenu);
        leftArrow = (ImageView) rootView.findViewById(R.id.scrollmenu_left);
        rightArrow = (ImageView) rootView.findViewById(R.id.scrollmenu_right);
        scrollMenu.setIv_left(leftArrow);
        scrollMenu.setIv_right(rightArrow);
        leftArrow.setVisibility(View.INVISIBLE);
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);

        // The array is sized by the container's children, and the title array must have at least
        // that many entries.
        menuItems = new TextView[menuContainer.getChildCount()];
        String[] menuTitles = MQS.appResources.getStringArray(R.array.submenu_news_etnetnews);
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = (TextView) menuContainer.getChildAt(i);
            menuItems[i].setText(menuTitles[i]);
            menuItems[i].setOnClickListener(this);
        }
        // Posted so the check runs after layout, when the scroll range is known; the right arrow
        // shows when the range is at least the screen width.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (MQS.screenWidth <= scrollMenu.computeHorizontalScrollRange()) {
                    rightArrow.setVisibility(View.VISIBLE);
                } else {
                    rightArrow.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void onClick(View view) {
        int id = view.getId();
        int index;
        // Each index is the item's position in menuItems, which does not follow id order
        // (blocktrade is 1, marketrend is 2). newsType is set before selectMenu so the new list
        // fetches that type; tapping the highlighted item changes newsType, but selectMenu returns
        // without reloading.
        switch (id) {
            case R.id.scrollmenu_left:
                scrollMenu.arrowScroll(View.FOCUS_LEFT);
                return;
            case R.id.scrollmenu_right:
                scrollMenu.arrowScroll(View.FOCUS_RIGHT);
                return;
            case R.id.scrollmenu_News_editorchoice:
                index = 0;
                NewsPageState.newsType = "editor";
                break;
            case R.id.scrollmenu_News_markettrend:
                index = 2;
                NewsPageState.newsType = "marketrend";
                break;
            case R.id.scrollmenu_News_blocktrade:
                index = 1;
                NewsPageState.newsType = "blocktrade";
                break;
            case R.id.scrollmenu_News_ah:
                index = 4;
                NewsPageState.newsType = "ashares";
                break;
            case R.id.scrollmenu_News_research:
                index = 3;
                NewsPageState.newsType = "research";
                break;
            case R.id.scrollmenu_News_globalmarket:
                index = 5;
                NewsPageState.newsType = "macro";
                break;
            case R.id.scrollmenu_News_announcements:
                index = 6;
                NewsPageState.newsType = "result";
                break;
            case R.id.scrollmenu_News_ipo:
                index = 7;
                NewsPageState.newsType = "ipo";
                break;
            default:
                return;
        }
        selectMenu(index);
    }

    public void showChildFragment(int subChild) {
        // Any value other than 0 or 1 reuses the previous childFragment.
        switch (subChild) {
            case 0:
                childFragment = new NewsListFM();
                break;
            case 1:
                childFragment = new NewsContentFM();
                break;
        }

        // Uses the child manager, so the list or article is placed in this fragment's
        // news_talrotia_frame.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.news_talrotia_frame, childFragment);
        // Allowing state loss keeps a commit made after the state is saved from throwing, although
        // such a change may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    private void selectMenu(int index) {
        // Selecting the current item does nothing.
        if (index == selectedIndex) return;
        // Clearing the saved scroll makes a new category start at the top.
        NewsListFM.listScrollState = null;

        highlightMenu(index);
        showChildFragment(0);

        // Scroll the menu so that the selected item is fully visible
        View selectedMenu = menuItems[index];
        // Width is 0 before layout, so the call from onCreateView skips scrolling.
        if (selectedMenu != null && selectedMenu.getWidth() > 0) {
            // The bounds are the visible window in content coordinates, shifted by the arrow
            // width. With scrollMenu left 0, scrollX 100 and an arrow width of 20, leftBound is
            // 80; an item whose left is 50 scrolls to 50 - 80 + 100 = 70.
            int leftBound = scrollMenu.getLeft() + scrollMenu.getScrollX() - leftArrow.getWidth();
            int rightBound = scrollMenu.getRight() + scrollMenu.getScrollX() - leftArrow.getWidth();
            if (leftBound > selectedMenu.getLeft() || selectedMenu.getRight() > rightBound) {
                if (selectedMenu.getLeft() < leftBound) {
                    scrollMenu.scrollTo(selectedMenu.getLeft() - leftBound + scrollMenu.getScrollX(), 0);
                } else if (rightBound < selectedMenu.getRight()) {
                    scrollMenu.scrollTo(selectedMenu.getRight() - rightBound + scrollMenu.getScrollX(), 0);
                }
            }
        }
    }

    /**
     * Clears the previous highlight, if any, before marking the new item and recording its index.
     */
    private void highlightMenu(int index) {
        if (selectedIndex != -1) {
            menuItems[selectedIndex].setBackgroundResource(R.color.transparent);
        }
        menuItems[index].setBackgroundResource(R.drawable.company_info_menu_selected);
        selectedIndex = index;
    }

    /**
     * Repaints every item from selectedIndex, so exactly the selected one is highlighted.
     */
    private void refreshMenuBackgrounds() {
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].setBackgroundResource((i == selectedIndex) ? R.drawable.company_info_menu_selected : R.color.transparent);
        }
    }

    /**
     * This fragment loads nothing in the background, so messages are ignored.
     */
    @Override
    public void onMessage(Message msg) {
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {

    }

}
