/*
 * A RadioGroup that never intercepts touches, so its children always receive them; it also holds a
 * checkedEnabled flag with a getter and setter.
 */
package com.talrotia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RadioGroup;

public class MyRadioGroup extends RadioGroup {

	private boolean checkedEnabled = true;

	public MyRadioGroup(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public boolean isCheckedEnabled() { 
		return checkedEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		return false;
	}

	public void setCheckedEnabled(boolean checkedEnabled) {
		this.checkedEnabled = checkedEnabled;
	}
}
