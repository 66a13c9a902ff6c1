/*
 * A ScrollView that treats each computeVerticalScrollOffset() call as a sign of movement and sets
 * MQS.isTabSwitching. A call that finds scrollY unchanged since the previous one clears the flag
 * and calls QuoteBatcher.flushPending(). Touches from down to up or cancel are mirrored into
 * MQS.isSearchOpen.
 */
package com.talrotia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.talrotia.global.MQS;
import app.quote5.QuoteBatcher;

public class MyScrollView extends ScrollView {
	/**
	 * Holds the scrollY seen on the previous offset query; it starts at 0.
	 */
	float lastScrollY;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int computeVerticalScrollOffset() {
		MQS.isTabSwitching = true;
		// E.g. two calls at scrollY 300: the second finds no change and clears the flag.
		if(lastScrollY == getScrollY()){
			MQS.isTabSwitching = false;  
			QuoteBatcher.flushPending();
		}
		lastScrollY = getScrollY();
		return super.computeVerticalScrollOffset();
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN){
			MQS.isSearchOpen = true;  
		}else if(ev.getAction() == MotionEvent.ACTION_UP||ev.getAction() == MotionEvent.ACTION_CANCEL){
			MQS.isSearchOpen = false;  
			QuoteBatcher.flushPending();
		}

		return super.onTouchEvent(ev);
	}
}
