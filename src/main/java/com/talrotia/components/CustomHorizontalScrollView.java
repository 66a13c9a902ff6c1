package com.talrotia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

public class CustomHorizontalScrollView extends HorizontalScrollView {
	ImageView rightImage;
	ImageView leftImage;
	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected int computeHorizontalScrollOffset() {
		return super.computeHorizontalScrollOffset();
	}
	@Override
	public int computeHorizontalScrollRange() {
		return super.computeHorizontalScrollRange();
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// Hides the left or right indicator when scrolled to that edge.
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Both images must be set through setIv_left and setIv_right before any scroll, or this
		// throws. 4 is INVISIBLE and 0 is VISIBLE. At an edge that side's image is hidden and the
		// other one is shown.
		if(getScrollX() <= 0){
			leftImage.setVisibility(4);
			rightImage.setVisibility(0);
	     }else if(getScrollX() >= computeHorizontalScrollRange()-getWidth()){
	    	 rightImage.setVisibility(4);
	    	 leftImage.setVisibility(0);
	     }else{
	    	 leftImage.setVisibility(0);
	    	 rightImage.setVisibility(0);
	     }
	}
	
	public void setIv_left(ImageView iv_left) {
		this.leftImage = iv_left;
	}

	public void setIv_right(ImageView iv_right) {
		this.rightImage = iv_right;
	}
}
