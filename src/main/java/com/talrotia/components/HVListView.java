/*
 * Keeps a list's rows scrolling sideways in step with a header layout, while a fixed area on the
 * left stays put. Each touch first goes through normal ListView dispatch and then to a
 * GestureDetector, whose result is returned. A horizontal drag that starts right of
 * getUnScrollArea() is clamped against the header's current scroll and the row width. The step is
 * then added to scrollOffset and applied to child 2 of each attached row and to headLayout. Taps
 * and long presses in the fixed area set tappedFixedArea instead, and headLayout must be assigned
 * before a drag begins.
 */
package com.talrotia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

public class HVListView extends ListView {

	/**
	 * Header whose scrollX is the reference for clamping; it is assigned by the owner, never in
	 * this class.
	 */
	public LinearLayout headLayout;
	/**
	 * Running total of applied horizontal steps; rows are scrolled to this absolute value rather
	 * than by a delta.
	 */
	private int scrollOffset = 0;
	/**
	 * Cached width of the scrollable part; 0 means it has not been computed yet.
	 */
	private int screenWidth;
	/**
	 * Set to true after a tap or long press in the fixed area, and to false again once a drag
	 * starts on the scrollable part.
	 */
	public boolean tappedFixedArea = false;
	private GestureDetector gestureDetector;
	
	public HVListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, gestureListener);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The list handles the event as usual, but the detector's answer decides whether the event
		// counts as consumed; since onDown returns true, a down is always consumed, which keeps
		// the rest of the gesture coming.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}
	
	public int getHeadScrollX() {
		return headLayout.getScrollX();
	}

	public int getScreenWidth() {
		// Computed once as display width minus the first row's (or, with no rows, the header's)
		// child 0 width, its left padding and child 1 width, e.g. 1080 - 200 - 10 - 150 = 720. The
		// view used must have two children.
		if (screenWidth == 0) {
			screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
			if(getChildAt(0) != null) {
				screenWidth -= ((ViewGroup) getChildAt(0)).getChildAt(0).getMeasuredWidth();
				screenWidth -= ((ViewGroup) getChildAt(0)).getChildAt(0).getPaddingLeft();
				screenWidth -= ((ViewGroup) getChildAt(0)).getChildAt(1).getMeasuredWidth();
			} else if(headLayout != null) {
				screenWidth -= headLayout.getChildAt(0).getMeasuredWidth();
				screenWidth -= headLayout.getChildAt(0).getPaddingLeft();
				screenWidth -= headLayout.getChildAt(1).getMeasuredWidth();
			}
		}
		return screenWidth;
	}

	public int getUnScrollArea() {
		// Touches at or left of this x count as the fixed area. With fewer than two attached rows
		// this is 0; otherwise row 1 needs at least two children.
		if (getChildAt(1) == null) {
			return 0;
		}
		return ((ViewGroup) getChildAt(1)).getChildAt(1).getRight();
	}

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true makes the detector keep tracking the gesture so that onScroll can
			// fire.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			// Drags that start in the fixed columns are left to the list.
			if (e1.getX() > getUnScrollArea()) {
				tappedFixedArea = false;
				synchronized (HVListView.this) {
					int scrollX = (int) distanceX;
					int headScrollX = headLayout.getScrollX();
					int rightmostOffset = 0;
					// Row 1's width minus its two fixed children gives the rightmost scroll bound;
					// with fewer rows the bound stays 0.
					if(HVListView.this instanceof ViewGroup && HVListView.this.getChildCount() > 1 && ((ViewGroup) HVListView.this.getChildAt(1)).getChildCount() > 1) {
						rightmostOffset = HVListView.this.getWidth() - ((ViewGroup) HVListView.this.getChildAt(1)).getChildAt(0).getWidth() - ((ViewGroup) HVListView.this.getChildAt(1)).getChildAt(1).getWidth();
					}
					int newScrollX = headScrollX + scrollX;
					// A step that would go left of zero is clamped so the header stops at zero.
					if (newScrollX < 0) {
						scrollX = -headScrollX;
					}
					// The right clamp is tested on the unclamped target, and a negative result
					// becomes 0. E.g. bound 700, screen width 600, header at 80, step 40: 120 +
					// 600 > 700, so scrollX = 700 - 600 - 80 = 20.
					if (newScrollX + getScreenWidth() > rightmostOffset) {
						scrollX = rightmostOffset - getScreenWidth() - headScrollX;
						if (scrollX < 0) {
							scrollX = 0;
						}
					}
					scrollOffset += scrollX;
					int count = getChildCount();
					for (int i = 0; i < count; i++) {
						// Only a LinearLayout at index 2 of a row is moved, and each row must be a
						// ViewGroup. Rows are set to the absolute offset, so a row whose scroll
						// differs, such as a newly attached one, is brought into line.
						View linearLayout = ((ViewGroup) getChildAt(i)).getChildAt(2);
						if (linearLayout instanceof LinearLayout) {
							if(linearLayout.getScrollX() != scrollOffset) {
								linearLayout.scrollTo(scrollOffset, 0);
							}
						}
					}
					headLayout.scrollBy(scrollX, 0);
				}
				requestLayout();
				return true;
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Taps in the fixed area are passed on; taps on the scrollable part return false.
			if (e.getX() <= getUnScrollArea()) {
				tappedFixedArea = true;
				return super.onSingleTapUp(e);
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (e.getX() <= getUnScrollArea()) {
				tappedFixedArea = true;
				super.onLongPress(e);
			}
		}

	};
}
