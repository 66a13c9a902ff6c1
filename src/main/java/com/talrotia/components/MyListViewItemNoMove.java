/*
 * A ListView that catches exceptions thrown while dispatching touches or drawing its children, and
 * mirrors its scroll and touch state into MQS flags. When scrolling goes idle, or a touch ends or
 * is cancelled, it clears the matching flag and calls QuoteBatcher.flushPending().
 */
package com.talrotia.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.talrotia.global.MQS;
import app.quote5.QuoteBatcher;

public class MyListViewItemNoMove extends ListView implements OnScrollListener{

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			// Any exception from normal dispatch is printed, and the event is reported as not
			// handled.
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public MyListViewItemNoMove(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnScrollListener(this);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			// Only an IndexOutOfBoundsException is caught, and the frame may be left partly drawn.
			super.dispatchDraw(canvas);
		} catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	      switch(scrollState){
	      // There is no break here, so a touch scroll falls through into the fling case; both set
	      // the flag.
	      case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	    	  MQS.isTabSwitching = true;
	      case OnScrollListener.SCROLL_STATE_FLING:
	    	  MQS.isTabSwitching = true;
	    	  break;
	      case OnScrollListener.SCROLL_STATE_IDLE:
	    	  MQS.isTabSwitching = false;
	          QuoteBatcher.flushPending();
	        break;
	      }
	    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// isSearchOpen stays true from finger down until up or cancel; the list still handles the
		// event itself.
		if (ev.getAction() == MotionEvent.ACTION_DOWN){
			MQS.isSearchOpen = true;  
		}else if(ev.getAction() == MotionEvent.ACTION_UP||ev.getAction() == MotionEvent.ACTION_CANCEL){
			MQS.isSearchOpen = false;  
			QuoteBatcher.flushPending();
		} 
		
		return super.onTouchEvent(ev);
	}  
}
