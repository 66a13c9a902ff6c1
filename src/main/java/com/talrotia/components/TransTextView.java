/*
 * Draws one line of text with its own Paint, styled from XML attributes (color, size, text,
 * location, bold, underline, bottomline) and scaled by MQS.defaultScale. The requested size is
 * kept in textSize, while the paint holds the size actually drawn. onMeasure resets the paint to
 * textSize and sizes wrap_content dimensions to the text plus padding; onLayout then shrinks the
 * paint size until the text fits the laid-out bounds; onDraw places the text according to the
 * alignment string. Setters that change the text or size request a new layout, so measuring,
 * fitting and drawing run again in that order.
 */
package com.talrotia.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

public class TransTextView extends View {
	
	/**
	 * The constructor and setText keep this non-null.
	 */
	private String text = "";	
	/**
	 * Alignment keyword read by onDraw; any value it doesn't list, including null, draws centered.
	 */
	private String alignment;
	float viewWidth;
	float viewHeight;
	float textWidth;
	float textHeight;
	private boolean underline;
	
	private boolean bottomline;
	private boolean bold;
	float strokeWidth = 2 * MQS.defaultScale *MQS.textScale;
	float baseTextSize;
	float textSize;
	private boolean isPost = false;
	
	private Paint paint;
	
	/****************************************************
	 * 
	 * Constructor 
	 * 
	 ****************************************************/
	
	public TransTextView(Context context, AttributeSet attrs){
		
		super(context, attrs);		
		// initPaint must run first, because every styling step below writes to the paint.
		initPaint();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TransTextView);
		
		this.setTextColor(a.getColor(R.styleable.TransTextView_color, Color.WHITE));		
		baseTextSize = a.getDimension(R.styleable.TransTextView_size, 22.0f);
		// Example: a size attribute of 22 with a scale of 2 gives 44.
		textSize = baseTextSize * MQS.defaultScale;
		baseTextSize =  textSize ;
		// textSize already equals the argument, so this call changes nothing; the paint first gets
		// this size in onMeasure.
		this.setTextSize(textSize);
		String orginalText = a.getString(R.styleable.TransTextView_text);
		
		// The keyword "contain" is replaced by a placeholder of parentheses and spaces.
		if (orginalText != null && !orginalText.equals("") && orginalText.equals("contain")){
			text = "(        )";
		} else if (orginalText != null && !orginalText.equals("")){
			this.text = orginalText;
		} else {
			text = "";
		}
		
		// default is center
		this.alignment = a.getString(R.styleable.TransTextView_location);			
		if (alignment == null || alignment.equals("")){
			this.alignment = "center";
		}
		
		bold = "bold".equals(a.getString(R.styleable.TransTextView_bold));
		if (bold){
			paint.setFakeBoldText(true);				
		}

		underline = "true".equals(a.getString(R.styleable.TransTextView_underline));
		if (underline){
			paint.setUnderlineText(true);
			// Both this and bottomline turn on the paint's underline flag, so drawText also
			// underlines the glyphs; onDraw sets its own stroke width before drawing its lines.
			paint.setStrokeWidth(2 * MQS.defaultScale / MQS.textScale);
		}
		
		bottomline = "true".equals(a.getString(R.styleable.TransTextView_bottomline));
		if (bottomline){
			paint.setUnderlineText(true);
			paint.setStrokeWidth(2 * MQS.defaultScale / MQS.textScale);
		}
		
		a.recycle();
	}
	
	/**
	 * Changes only the paint size, never textSize, so the next onMeasure starts again from the
	 * requested size. With a positive textSize, it keeps that size if the text fits inside the
	 * padded box, and otherwise steps down by 1 until it fits or reaches 1. Example: text 120 px
	 * wide at size 30 in a 100 px box, with width scaling with size, stops at 25. With textSize 0
	 * or below, it grows from 5 while both dimensions stay under the box, then steps back one if
	 * it went over.
	 */
	private void fitTextToSize(final int inWidth, final int inHeight) {

		// do not resize text if text is empty 
		if("".equals(text)) return;
	    if (inWidth < 1 || inHeight < 1){
	    	return;
	    }
	        
	    final int targetWidth = inWidth - getPaddingLeft() - getPaddingRight();
	    final int targetHeight = inHeight - getPaddingTop() - getPaddingBottom();
	     
	    float nextSize = textSize;
	    if (textSize > 0){
	    	paint.setTextSize(textSize);
	        if(measureTextWidth(paint, text) <= targetWidth  && paint.descent() - paint.ascent() <= targetHeight){
	            return;
	        }
	        do {
	    		nextSize -= 1;
		    	paint.setTextSize(nextSize);
	    	} while(nextSize > 1 && (measureTextWidth(paint, text) > targetWidth || paint.descent() - paint.ascent() > targetHeight));
		    	
	    }else{
	    	
	    	nextSize = 5;
	    	paint.setTextSize(nextSize);
	    	
	    	while(measureTextWidth(paint, text) < targetWidth && paint.descent() - paint.ascent() < targetHeight){
	    		nextSize += 1;
		    	paint.setTextSize(nextSize);
	    	}
	    	// need to reduce the font size if the text is too large.
	    	if (measureTextWidth(paint, text) > targetWidth || paint.descent() - paint.ascent() > targetHeight){
	    		nextSize -= 1;
	    		paint.setTextSize(nextSize);
	    	} 
	    }	    	
	    
	    // The result is never below size 1.
	    if (nextSize < 1){
	    	nextSize = 1;
	    	paint.setTextSize(nextSize);
	    }
	    	
	}
	
	/**
	 * Adds each character's width rounded up, so the total can exceed the unrounded sum by up to
	 * one pixel per character; example: widths 3.2 and 4.1 give 4 + 5 = 9. Null or empty strings
	 * give 0.
	 */
	public static int measureTextWidth(Paint paint, String str) {   
	    int width = 0;   
	    if( str != null && str.length() > 0) { 
	        int len = str.length(); 
	        float[] widths = new float[len];   
	        paint.getTextWidths(str, widths);  
	         for (int j = 0; j < len; j++) {   
	        	 width += (int)Math.ceil(widths[j]);      
	        }   
	    }  
	    return width;   
	}  
	
	/****************************************************
	 * 
	 * Init
	 * 
	 ****************************************************/
	private void initPaint(){
		alignment = "center";
		paint = new Paint(); 
		paint.setAntiAlias(true); // set the new paint flags
		paint.setColor(Color.WHITE); 
	} 
	
	/**
	 * Width 0 hides the view and leaves its layout alone; a negative width or height keeps the
	 * current value. The new LinearLayout params carry only width and height, so earlier margins
	 * or weight are dropped. Example: applySize(-1, 40) keeps the old width and sets the height to
	 * 40.
	 */
	public void applySize(int w,int h){
		
		if (w == 0){
			this.setVisibility(View.GONE);
			return;
		} else {
			this.setVisibility(View.VISIBLE);			
		}
		
		ViewGroup.LayoutParams oldLayoutParams = this.getLayoutParams();
		int newW = 0;
		int newH = 0;
		if (w <= 0){
			newW = oldLayoutParams.width;
		}else{
			newW = w;
		}
		
		if (h <= 0){
			newH = oldLayoutParams.height;
		}else{
			newH = h;
		}
		
		LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(newW,newH);
		this.setLayoutParams(newLayoutParams);
	}

	
	/****************************************************
	 * 
	 * Getter / Setter 
	 * 
	 ****************************************************/
	public String getText(){ 
		return this.text; 
	}	
	
	public float getTextSize(){
		// This can be smaller than textSize after fitTextToSize has shrunk the paint.
		return this.paint.getTextSize();
	}
	
	public Paint getmPaint() {
		return paint;
	}
	
	
	/****************************************************
	 * 
	 * Override Method 
	 * 
	 ****************************************************/
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn for empty text or before the view has a width.
		if (this.text == null || this.text.isEmpty() || this.getWidth() <= 0) return;
		
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();		
		textWidth = measureTextWidth(paint, this.text);
		// Each baseline below centers the ascent-to-descent box: height 60 with ascent -24 and
		// descent 6 gives textHeight 30 and baseline 60 - 15 - 6 = 39, so the box spans 15 to 45.
		textHeight = paint.descent() - paint.ascent();		
		
		if (underline){
			// The stroke width is set again on every draw, replacing the constructor's value and
			// the 10 left behind by centered drawing.
			float lineWidth = 2 * MQS.defaultScale * MQS.textScale;
			paint.setStrokeWidth(lineWidth);
	        // The underline sits a quarter of the spare height above the bottom, minus the
	        // descent; with the numbers above, that is 46.5.
	        canvas.drawLine(0,viewHeight - (viewHeight - textHeight)/4 - paint.descent(),viewWidth,viewHeight - (viewHeight - textHeight)/4 - paint.descent(),paint);
		}
		
		if (bottomline) {
			float lineWidth = 2 * MQS.defaultScale * MQS.textScale;
			paint.setStrokeWidth(lineWidth);
	        // The bottom line is drawn one stroke width above the bottom edge.
	        canvas.drawLine(0,this.viewHeight - lineWidth,this.getWidth(),this.viewHeight - lineWidth,paint);
		}
		
		if ("left|center_vertical".equals(alignment)){
			 canvas.drawText(this.text,0, viewHeight - (viewHeight - textHeight)/2 - paint.descent(),paint);
		}else if ("right|center_vertical".equals(alignment)){
			 // Right alignment uses the rounded-up textWidth, so the text can end a few pixels
			 // short of the edge.
			 canvas.drawText(this.text,viewWidth - textWidth,viewHeight - (viewHeight - textHeight)/2 - paint.descent(),paint);
		}else if ("left|center_bottom".equals(alignment)){
			 // This case leaves out the descent, so the baseline sits one descent lower than in
			 // the centered cases.
			 canvas.drawText(this.text,0,viewHeight - (viewHeight - textHeight)/2,paint);
		}else if ("realRight".equals(alignment)){
			 canvas.drawText(this.text,viewWidth - textWidth,viewHeight - (viewHeight - textHeight)/2 - paint.descent(),paint);			 
		}else if ("realLeft".equals(alignment) || "left".equals(alignment)){
			 canvas.drawText(this.text,0,viewHeight - (viewHeight - textHeight)/2 - paint.descent(),paint);			 
		}else{
			if ("right".equals(alignment)){
				 canvas.drawText(this.text,viewWidth - textWidth,viewHeight - (viewHeight - textHeight)/2 - paint.descent(),paint);
			}else{
				 if ("contain".equals(alignment)){
					 
					 // Draws "(" at the left edge and the text plus ")" ending 4 px before the
					 // right edge, because that string is textWidth plus parenWidth wide.
					 float parenWidth = measureTextWidth(paint, ")");
					 canvas.drawText("(",0,viewHeight - (viewHeight - textHeight)/2 - paint.descent(),paint);
					 String format =  this.text+")";
					 canvas.drawText(format,viewWidth - textWidth - parenWidth - 4,viewHeight - (viewHeight - textHeight)/2 - paint.descent(),paint);
				 }else{
					 paint.setStrokeWidth(10);
					 canvas.drawText(this.text, (viewWidth - textWidth)/2,viewHeight - (viewHeight - textHeight)/2 - paint.descent(),paint);
				 }
			}
		}
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Refits the paint size to each new layout size.
		fitTextToSize(right-left,bottom-top);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
	    int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
	    
	    // this view's layout parameters
	    ViewGroup.LayoutParams layoutParams = getLayoutParams();
	    
	    if (textSize > 0){
	    	
	    	// Resets the paint to the requested size, undoing the last shrink, so measuring starts
	    	// from the full size.
	    	paint.setTextSize(textSize);
	    	
		    // if this view's width is "wrap_content"
		    if ( layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
		    	// if the parent gives no width
		    	if(measuredWidth <= 0){
		    		measuredWidth =  Math.round( measureTextWidth(paint, this.text) + getPaddingLeft() + getPaddingRight());
		    	}
		    	// if the parent gives a width
		    	else{
		    		measuredWidth = Math.min(measuredWidth, Math.round( measureTextWidth(paint, this.text) + getPaddingLeft() + getPaddingRight()));
		    	}
			// if this view's width is a specific value.
		    }else if ( layoutParams.width > 0){
		    	// if the parent gives no width
		    	if(measuredWidth <= 0){
		    		measuredWidth = layoutParams.width;
		    	// if the parent gives a width
		    	}else{
		    		measuredWidth = Math.min(layoutParams.width, measuredWidth);
		    	}	    			    				    	
		    }
		    
			if ( layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {

		    	if(measuredHeight <= 0){
		    		measuredHeight =  Math.round(paint.descent()  - paint.ascent() + getPaddingTop() + getPaddingBottom());
		    	}
		    	else{
		    		measuredHeight = Math.min(measuredHeight, Math.round(paint.descent()  - paint.ascent() + getPaddingTop() + getPaddingBottom()));
		    	}
		    }else if ( layoutParams.height > 0){
		    	if(measuredHeight <= 0){
		    		measuredHeight = layoutParams.height;
		    	}else{
		    		measuredHeight = Math.min(layoutParams.height, measuredHeight);
		    	}	    			    				    	
		    }
	    }
			
	    setMeasuredDimension(measuredWidth, measuredHeight);
	    
	}
	
	
	/****************************************************
	 * 
	 * Custom Methods
	 * 
	 ****************************************************/
	
	
	public void setBottomlineText(boolean bottomline) {
		// Also checks the paint flag, because bottomline and underline share it: turning either
		// off clears the flag for both.
		if (this.bottomline != bottomline || paint.isUnderlineText() != bottomline) {
			this.bottomline = bottomline;
			paint.setUnderlineText(bottomline);
			invalidate();
		}
	}
	
	public void setFakeBoldText(boolean fakeboldtext) {
		if(fakeboldtext){
			paint.setFakeBoldText(true);
		}else{
			paint.setFakeBoldText(false);
		}
	}
	
	public void setIsPost(boolean isPost){
		this.isPost = isPost;
	}
	
	public void setLeft(String value) {
		// Unlike setLocation, this stores null, and onDraw then draws centered.
		this.alignment = value;
	}
	
	public void setLocation(String value) {
		
		if (value == null){
			return;
		}
		this.alignment = value;	

	}
	
	public void setText(int userNum) {
		// Shows the number in decimal.
		this.setText(Integer.toString(userNum));
	}
	
	public void setText(String value){
		// Null becomes empty, which onDraw doesn't draw. Layout is requested only on a change,
		// because wrap_content width depends on the text.
		if (value == null){
			value = "";
		}		
		
		if (!this.text.equals(value)) {
			this.text = value;
			requestLayout();
			invalidate();
		}
	}
	
	public void setTextColor(int color){
		paint.setColor(color);
		invalidate();
	}
	
	public void setTextSize(float size){
		// Updates both the requested size and the paint; the layout request runs onMeasure and
		// onLayout again, which refit the text to the bounds.
		if(textSize != size){
			textSize = size;
			paint.setTextSize(size);

			requestLayout();
			invalidate();
		}
	}
	
	public void setUnderlineText(boolean underline){
		if (this.underline != underline || paint.isUnderlineText() != underline){
			this.underline = underline;
			paint.setUnderlineText(underline);
			invalidate();
		}
	}
	
}
