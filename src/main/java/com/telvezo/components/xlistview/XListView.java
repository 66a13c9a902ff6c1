/*
 * Extends ListView with pull-to-refresh at the top and pull-to-load-more at the bottom. Touch
 * moves resize the header (its visible height) or the footer (its bottom margin) at a damped rate.
 * On release the code decides whether to call the listener's onRefresh or onLoadMore, then
 * animates the header or footer back with one shared Scroller driven from computeScroll. The view
 * installs itself as its own scroll listener so it can record totalItemCount, and forwards scroll
 * events to the caller's listener; callers end each cycle with stopRefresh or stopLoadMore.
 */
package com.telvezo.components.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;

import listview.ListFooterView;
import listview.ListHeaderView;

public class XListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * -1 means no gesture is in progress; onTouchEvent seeds it from the first event it sees and
     * resets it to -1 on release.
     */
    private float lastTouchY = -1;
    /**
     * Height of the header content, captured on a global layout pass; pulling past it arms a
     * refresh, and while refreshing the header settles at this height. It stays 0 until that
     * layout runs.
     */
    private int headerContentHeight;
    /**
     * Latest total from onScroll, compared with getLastVisiblePosition to tell whether the last
     * row, footer included, is on screen.
     */
    private int totalItemCount;
    /**
     * computeScroll reads this to decide which view the shared Scroller drives.
     */
    private int scrollBackMode;// 0: header scrolls back, 1: footer scrolls back
    private LinearLayout headerContent;
    private TextView headerTimeView;
    private ListHeaderView headerView;
    private ListFooterView footerView;
    /**
     * Ensures the footer is added only once, however many times an adapter is set.
     */
    private boolean footerAdded = false;
    private boolean pullRefreshEnabled = true;
    private boolean refreshing = false;
    private boolean pullLoadEnabled = false;
    private boolean loading;
    private Scroller scroller;
    /**
     * Held separately because the ListView's own listener slot is taken by this view, which
     * forwards events here.
     */
    private AbsListView.OnScrollListener scrollListener;
    private XListViewListener listener;

    public interface HeaderScrollListener extends AbsListView.OnScrollListener {
        void onContentScrolled(View view);
    }

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Goes through super because the overridden setOnScrollListener only stores the caller's
        // listener; this keeps onScroll updates reaching this view.
        super.setOnScrollListener(this);
        headerView = new ListHeaderView(context);
        headerContent = (LinearLayout) headerView.findViewById(R.id.xlistview_header_content);
        headerTimeView = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        // The header is added at construction, while the footer is added on the first setAdapter.
        addHeaderView(headerView);
        footerView = new ListFooterView(context);
        // Content height is unknown until layout, so it is read on a global layout callback.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerContentHeight = headerContent.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Header height changes raise no ordinary scroll events, so a listener implementing
     * HeaderScrollListener is told about them here.
     */
    private void notifyHeaderScroll() {
        if (scrollListener instanceof HeaderScrollListener) {
            ((HeaderScrollListener) scrollListener).onContentScrolled(this);
        }
    }

    /**
     * Animates the footer margin back to 0 over 400 ms; a margin of 80 scrolls by -80. A margin of
     * 0 or less starts nothing.
     */
    private void resetFooterHeight() {
        int bottomMargin = footerView.getBottomMargin();
        if (bottomMargin > 0) {
            scrollBackMode = 1;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
            invalidate();
        }
    }

    /**
     * The header settles at 0 normally, or at exactly the content height while a refresh runs.
     * Nothing animates if it is already closed, or if it is refreshing and not pulled past the
     * content height. With content height 60 and a visible height of 100 while refreshing, it
     * scrolls from 100 by -40 to 60.
     */
    private void resetHeaderHeight() {
        int height = headerView.getVisibleHeight();
        if (height == 0) {
            return;
        }
        if (refreshing && height <= headerContentHeight) {
            return;
        }
        int finalHeight = 0;
        if (refreshing && height > headerContentHeight) {
            finalHeight = headerContentHeight;
        }
        scrollBackMode = 0;
        scroller.startScroll(0, height, 0, finalHeight - height, 400);
        invalidate();
    }

    /**
     * loading is set before onLoadMore, so a callback that calls stopLoadMore synchronously still
     * clears it.
     */
    private void startLoadMore() {
        loading = true;
        // loading state
        footerView.setState(2);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    /**
     * Adds the delta to the footer margin; past 50 px the footer shows its ready state, so
     * releasing there loads more. While loading or with loading disabled the state is left alone,
     * but the margin still follows the finger.
     */
    private void updateFooterHeight(float delta) {
        int height = footerView.getBottomMargin() + (int) delta;
        if (pullLoadEnabled && !loading) {
            if (height > 50) {
                // ready state
                footerView.setState(1);
            } else {
                footerView.setState(0);
            }
        }
        footerView.setBottomMargin(height);
    }

    /**
     * Resizes the header by the damped delta and switches between ready (past the content height)
     * and normal state. setSelection(0) keeps the list pinned to the top so a pull shows as header
     * growth rather than list scroll.
     */
    private void updateHeaderHeight(float delta) {
        headerView.setVisibleHeight((int) delta + headerView.getVisibleHeight());
        if (pullRefreshEnabled && !refreshing) {
            if (headerView.getVisibleHeight() > headerContentHeight) {
                // ready state
                headerView.setState(1);
            } else {
                headerView.setState(0);
            }
        }
        setSelection(0);
    }

    @Override
    public void computeScroll() {
        // Each frame writes the Scroller's current value into the view that scrollBackMode selects
        // and asks for another frame; once the animation ends, computeScrollOffset returns false
        // and the frames stop.
        if (scroller.computeScrollOffset()) {
            if (scrollBackMode == 0) {
                headerView.setVisibleHeight(scroller.getCurrY());
            } else {
                footerView.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            notifyHeaderScroll();
        }
        super.computeScroll();
    }

    public boolean isLoading() {
        return loading;
    }

    public int getScrollBack() {
        return scrollBackMode;
    }

    /**
     * Calls made while not loading do nothing.
     */
    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerView.setState(0);
        }
    }

    /**
     * refreshing is cleared first so resetHeaderHeight collapses the header to 0 instead of
     * holding it at the content height.
     */
    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            resetHeaderHeight();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Stored before forwarding so touch handling can check whether the last row is visible.
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(absListView, scrollState);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no down event seen since the last reset, the position is seeded from this event, so
        // a first move yields a delta of 0.
        if (lastTouchY == -1) {
            lastTouchY = event.getRawY();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates keep the delta independent of the view's own position.
                final float deltaY = event.getRawY() - lastTouchY;
                lastTouchY = event.getRawY();
                // The header branch applies at the top when the header is already open (so pushing
                // up shrinks it) or the finger moves down. Dividing by 1.8 damps the pull: a 90 px
                // drag opens the header by 50 px.
                if (getFirstVisiblePosition() == 0 &&
                        (headerView.getVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / 1.8f);
                    notifyHeaderScroll();
                } else if (getLastVisiblePosition() == totalItemCount - 1 &&
                        (footerView.getBottomMargin() > 0 || deltaY < 0)) {
                    // At the last row, an upward move or an already stretched footer lets the
                    // footer grow; the delta is negated, so a 90 px upward drag adds 50 px of
                    // margin.
                    updateFooterHeight(-deltaY / 1.8f);
                }
                break;
            // Any other action value, such as up or cancel, ends the gesture.
            default:
                lastTouchY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A refresh fires only when the header is pulled past the content height; with
                    // that height still 0, any open header qualifies. resetHeaderHeight then
                    // settles at the content height or closes.
                    if (pullRefreshEnabled && headerView.getVisibleHeight() > headerContentHeight) {
                        refreshing = true;
                        // refreshing state
                        headerView.setState(2);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                } else if (getLastVisiblePosition() == totalItemCount - 1) {
                    // Uses the same 50 px threshold as the ready state in updateFooterHeight.
                    if (pullLoadEnabled && footerView.getBottomMargin() > 50) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // Every event still reaches ListView, so normal scrolling and clicks keep working.
        return super.onTouchEvent(event);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // The listener is stored rather than installed, since this view stays installed and
        // forwards to it.
        this.scrollListener = l;
    }

    /**
     * Enabling also clears loading and lets a tap on the footer start loading, as a pull does;
     * disabling hides the footer and drops the tap handler.
     */
    public void setPullLoadEnable(boolean enable) {
        if (!enable) {
            pullLoadEnabled = false;
            footerView.hide();
            footerView.setOnClickListener(null);
        } else {
            pullLoadEnabled = true;
            loading = false;
            footerView.show();
            footerView.setState(0);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    /**
     * Disabling only hides the header content; the header can still be pulled open, but releasing
     * never starts a refresh.
     */
    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!pullRefreshEnabled) {
            headerContent.setVisibility(INVISIBLE);
        } else {
            headerContent.setVisibility(VISIBLE);
        }
    }

    public void setRefreshTime(String time) {
        headerTimeView.setText(time);
    }

    public void setXListViewListener(XListViewListener l) {
        listener = l;
    }
}
