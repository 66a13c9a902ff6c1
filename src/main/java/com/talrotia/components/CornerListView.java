/*
 * Acts as a plain ListView, except that on a touch-down (action 0) it looks up the list position
 * under the touch point before normal interception.
 */
package com.talrotia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class CornerListView extends ListView {

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == 0)
			pointToPosition((int) ev.getX(), (int) ev.getY());
		return super.onInterceptTouchEvent(ev);
	}

}
