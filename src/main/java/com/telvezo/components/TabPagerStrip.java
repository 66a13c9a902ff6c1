/*
 * Builds one TextView per title in a horizontal row, and refreshTabs restyles them all: height,
 * width mode, side padding, and selected and bold for the tab at mCurrentTab. dispatchDraw then
 * paints the line under that tab's bounds. A tap never changes mCurrentTab itself. The listener is
 * expected to call setCurrentItem, which both moves the index and restyles.
 */
package com.telvezo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of tab titles with a line under the current one. A tap on a tab tells the listener
 * (onTabSelected, or onTabReselected for the current tab); the listener moves the current tab.
 */
public class TabPagerStrip extends LinearLayout {
    public interface TabSelectedListener {
        void onTabSelected(int index);

        void onTabReselected(int index);
    }

    private final Paint indicatorPaint = new Paint();
    private TabSelectedListener listener;
    /**
     * Tab height in dp, turned into pixels by dp in refreshTabs; a change applies only at the next
     * refresh.
     */
    private int mHeight = 30;
    /**
     * Line thickness in dp, read again at each draw.
     */
    private float indicatorHeight = 3.0f;
    private int mCurrentTab;
    private boolean mTabItemWidthShouldWrap;
    private boolean mTabItemWidthAddGap;

    public TabPagerStrip(Context context) {
        this(context, null);
    }

    public TabPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorPaint.setColor(Color.rgb(0xE0, 0x60, 0x10));
    }

    /**
     * Converts dp to pixels and truncates: 30 dp at density 2 gives 60 px, and 3 dp at density 1.5
     * gives 4.5, used as 4.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setmHeight(int height) {
        mHeight = height;
    }

    public void setIndicatorHeight(float height) {
        indicatorHeight = height;
    }

    /** The pager may be null: the strip then only reports taps. */
    public void setTitles(ViewPager pager, String[] titles) {
        // Drops earlier tabs, so calling setTitles again replaces the row rather than appending to
        // it.
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            // Final copy of the loop index for the click handler, so each tab reports its own
            // position.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) return;
                    // Compares against mCurrentTab at tap time, so a reselect is recognised only
                    // if the listener keeps the index current through setCurrentItem.
                    if (index == mCurrentTab) listener.onTabReselected(index);
                    else listener.onTabSelected(index);
                }
            });
            addView(tab);
        }
        refreshTabs();
    }

    public void setCurrentItem(int index) {
        setmCurrentTab(index);
        refreshTabs();
    }

    /**
     * Moves the index without restyling; bold and selected catch up at the next refreshTabs, and
     * the line at the next draw.
     */
    public void setmCurrentTab(int index) {
        mCurrentTab = index;
    }

    public void setmTabItemWidthShouldWrap(boolean wrap) {
        mTabItemWidthShouldWrap = wrap;
        refreshTabs();
    }

    public void setmTabItemWidthAddGap(boolean addGap) {
        mTabItemWidthAddGap = addGap;
        refreshTabs();
    }

    public void setTabSelectedListener(TabSelectedListener listener) {
        this.listener = listener;
    }

    public void refreshTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            // In wrap mode each tab is sized to its text; otherwise width 0 with weight 1 splits
            // the row evenly, e.g. three tabs in 360 px get 120 px each.
            LayoutParams lp = mTabItemWidthShouldWrap
                    ? new LayoutParams(LayoutParams.WRAP_CONTENT, dp(mHeight))
                    : new LayoutParams(0, dp(mHeight), 1f);
            // Optional 12 dp padding on both sides of each tab's text.
            int gap = mTabItemWidthAddGap ? dp(12) : 0;
            tab.setPadding(gap, 0, gap, 0);
            tab.setLayoutParams(lp);
            tab.setSelected(i == mCurrentTab);
            tab.setTypeface(null, i == mCurrentTab ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // getChildAt gives null for an index outside the children, so no line is drawn before
        // setTitles or while the current tab is out of range.
        View tab = getChildAt(mCurrentTab);
        if (tab != null) {
            // The line spans the current tab from left to right and sits on the strip's bottom
            // edge, dp(indicatorHeight) pixels tall.
            canvas.drawRect(tab.getLeft(), getHeight() - dp(indicatorHeight), tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
