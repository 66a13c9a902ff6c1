/*
 * Draws plain text itself, wrapping it by measured character widths. When MQS.isShSymbol is set,
 * it also finds seven-character codes of five digits in matching parentheses, draws them in
 * highlightColor and reports a tapped code's digits through NewsContentCallback. setText and
 * setTextSize clear textWrapped; the next onDraw builds a Paint, wraps the text, maps the codes
 * from text positions to line positions and sets the view's height. A touch is mapped to a line
 * and a character, and a code is sought around it in a window that borrows six characters from
 * each neighbouring line. Up to three background boxes are then laid out, which drawLine paints
 * while highlightActive is true.
 */
package com.talrotia.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.talrotia.global.MQS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TextView_newsContent extends TextView{

	private String text = "";
	/**
	 * Sizes are scaled by MQS.defaultScale and MQS.textScale when the view is built; setLineHeight
	 * and setPadding rescale their values the same way.
	 */
	private float textSize = 18 * MQS.defaultScale * MQS.textScale;
	private int textColor = Color.BLACK;
	/**
	 * Stays false until onDraw has wrapped the current text; setText and setTextSize reset it.
	 */
	private boolean textWrapped = false;   
	private float lineHeight = 25 *  MQS.defaultScale * MQS.textScale;
	private float paddingTop = 2 *  MQS.defaultScale * MQS.textScale;
	private float paddingBottom = 20 *  MQS.defaultScale * MQS.textScale;
	private float paddingLeft = 5 *  MQS.defaultScale * MQS.textScale; 
	private float paddingRight = 5 *  MQS.defaultScale * MQS.textScale; 
	/**
	 * Wrapped lines; newline characters are not kept in them.
	 */
	private ArrayList<String> lines = new ArrayList<String>();
	/**
	 * Copied from getWidth() and getHeight() on every draw.
	 */
	private float viewWidth, viewHeight;
	/**
	 * Rebuilt at each draw and null until the first one; while it is null, touches find no
	 * character.
	 */
	private Paint paint;
	NewsContentCallback callback;

	public interface NewsContentCallback {
		/**
		 * Called on ACTION_UP over a code, with the code's five digits and a price of 0.
		 */
		public void onClick(String symbol, double price);
	}

	public TextView_newsContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Code ranges as (start, end-exclusive) positions in the whole text, sorted by start.
	 */
	ArrayList<IntPair> highlights = new ArrayList<IntPair>();
	/**
	 * The same ranges split per wrapped line and made relative to it, keyed by the line index as a
	 * string; a code that crosses a break gets one piece on each line.
	 */
	HashMap <String, ArrayList<IntPair>> highlightsByLine = new HashMap<String, ArrayList<IntPair>>();
	/**
	 * Five is the digit count; plus 1 (6) is how many characters are borrowed from a neighbouring
	 * line, and plus 2 (7) is a code's full length.
	 */
	final int maxSuffixLength = 5 ;
	private float highlightPadding = 4 * MQS.defaultScale * MQS.textScale;
	boolean highlightActive = false;
	int highlightBackgroundColor = Color.rgb(249,142,0);
	int highlightColor = Color.BLUE;
	/**
	 * Background boxes for a tapped code: box 0 on the line above, box 1 on the touched line, box
	 * 2 on the line below.
	 */
	RectF[] selectionRects = new RectF[] {new RectF(),new RectF(),new RectF()};

	// A code is 7 chars: two brackets around 5 digits that are either all half-width or all full-width.
	private boolean isValidCode(String str){
		// Only characters 1 to 5 are checked, and callers cut the string at brackets. E.g.
		// "(12345)" passes, "(1234)" fails on length.
		if (str.length()!=7) return false; 
		boolean allFullWidth = true;
		boolean allAscii = true;
		for (int i=1; i<maxSuffixLength+1; i++){
			char ch = str.charAt(i);
			if (!isDigitChar(ch)) return false;
			if (isAsciiDigit(ch)) {
				allFullWidth = false;
			}
			else {
				allAscii = false;
			}
		}
		return allFullWidth||allAscii;
	}

	/**
	 * Mode 1 truncates, mode 2 rounds half up, mode 3 rounds any fraction up, and other modes
	 * truncate; e.g. 3.2 gives 3, 3, 4. Truncating left and top while rounding right and bottom up
	 * makes the invalidated area cover the whole box.
	 */
	private int roundCoordinate(float x, int rounding){
		int baseInteger = ( (int) x);
		float fraction = x-(float)baseInteger;
		if (rounding==1) return baseInteger;
		if (rounding==2 && fraction>=0.5) return baseInteger+1;
		if (rounding==3 && fraction>0) return baseInteger+1;
		return baseInteger;
	}
	
	/**
	 * Scans left from pos for an opening bracket and right for a closing one, in either ASCII or
	 * full-width form. Both must be the same kind and enclose a valid code. Returns {open, close +
	 * 1}, e.g. "ab(12345)c" with pos 5 gives {2, 9}; otherwise it returns null.
	 */
	private int[] findBracketRange(String line, int pos){
		int length = line.length();
		int openIndex = -1, closeIndex = -1;
		char openBracket = ' ', closeBracket = ' ';
		for (int index = pos; index>=0; index--) {
			if (line.substring(index, index + 1).equals("(") 
					|| line.substring(index, index + 1).equals("（")) {
				openIndex = index;
				openBracket = line.charAt(openIndex);
				break;
			}
		}
		for (int index = pos; index<length; index++) {
			if (line.substring(index, index + 1).equals("）") 
					|| line.substring(index, index + 1).equals(")")) {
				closeIndex = index;
				closeBracket = line.charAt(closeIndex);
				break;
			}
		}	
		if (closeIndex>=0 && openIndex >=0 && ( (openBracket=='(' && closeBracket==')')|| (openBracket=='（' && closeBracket == '）') )) {
			if (!isValidCode(line.substring(openIndex, closeIndex+1))) return null;
			return new int[] {openIndex,closeIndex+1};
		}
		return null;
	}
	/**
	 * line is the touch window: six characters from the line above, then the touched line, then up
	 * to six characters from the line below, so indexes below 6 lie on the line above. bottomY is
	 * the touched line's baseline as onDraw draws multi-line text.
	 */
	private void layoutHighlight(String line, int[] range, int activatedLine) {
		// All boxes are emptied first so that unused ones draw nothing.
		for (int i=0; i<selectionRects.length; i++) {
			selectionRects[i].top=0; selectionRects[i].right=0; 
			selectionRects[i].left=0; selectionRects[i].bottom=0;
		}
		float bottomY = paddingTop + lineHeight * (activatedLine+1);
		// The code starts on the line above: box 0 ends flush at the right padding and holds the
		// characters before index 6, while box 1 starts at the left padding and holds the rest.
		if (range[0] < maxSuffixLength+1) {
			float[] partialWidths1=new float [maxSuffixLength+1- range[0]];
			(paint).getTextWidths(line,range[0],maxSuffixLength+1,partialWidths1);
			float startX = 0.0F;
			for (int i=0; i<partialWidths1.length; i++) startX+=partialWidths1[i];
			selectionRects[0].right = viewWidth-paddingRight;
			selectionRects[0].left = selectionRects[0].right-startX;
			selectionRects[0].top = bottomY-lineHeight*2+highlightPadding;
			selectionRects[0].bottom = selectionRects[0].top+lineHeight;
			float[] partialWidths2=new float [range[1]-maxSuffixLength-1];
			(paint).getTextWidths(line,maxSuffixLength+1,range[1],partialWidths2);
			float endX = 0.0F;
			for (int i=0; i<partialWidths2.length; i++) endX+=partialWidths2[i];
			selectionRects[1].left = paddingLeft;
			selectionRects[1].right = selectionRects[1].left+endX;
		}else{
			// nextChars is how many characters were borrowed from the line below, so line.length()
			// - nextChars is where they begin.
			int nextChars = activatedLine+1<lines.size() ? Math.min(maxSuffixLength+1, lines.get(activatedLine+1).length()) : 0;
			// The code runs onto the line below: box 2 covers the spill from the left padding, and
			// box 1 holds the remaining 7 - spill characters flush right.
			if (range[1]>(line.length()-nextChars)){
				float[] partialWidths3=new float [range[1]-(line.length()-nextChars)];
				(paint).getTextWidths(line,line.length()-nextChars,line.length()-nextChars+partialWidths3.length,partialWidths3);
				float endX1 = 0.0F;
				for (int i=0; i<partialWidths3.length; i++) endX1+=partialWidths3[i];
				selectionRects[2].left = paddingLeft;
				selectionRects[2].right = selectionRects[2].left+endX1;
				selectionRects[2].top = bottomY+highlightPadding;
				selectionRects[2].bottom = selectionRects[2].top+lineHeight;
				float[] partialWidths4=new float [maxSuffixLength+2-partialWidths3.length];
				(paint).getTextWidths(line,range[0],line.length()-nextChars,partialWidths4);
				float startX = 0.0F;
				for (int i=0; i<partialWidths4.length; i++) startX+=partialWidths4[i];
				selectionRects[1].right = viewWidth-paddingRight;
				selectionRects[1].left = selectionRects[1].right-startX;
			}else{
				// The code lies on the touched line; at index 6 it starts at the left padding,
				// otherwise it starts after the measured width of the characters before it.
				if (range[0]==maxSuffixLength+1) {
					selectionRects[1].left = (int) (paddingLeft);
					float[] widths =new float [maxSuffixLength+2];
					(paint).getTextWidths(line,range[0],range[1],widths);
					float fullXwidth = 0;
					for (int i =0; i<maxSuffixLength+2; i++)  fullXwidth +=widths[i];
					selectionRects[1].right = selectionRects[1].left+fullXwidth;
				}else{
					float[] widths = new float [range[0]-maxSuffixLength-1];
					(paint).getTextWidths(line,maxSuffixLength+1,range[0],widths);
					float pre_x=0.0F;
					for (int i=0; i<widths.length; i++) pre_x+=widths[i];
					selectionRects[1].left = paddingLeft+pre_x;
					float[] lastX =new float [range[1]-range[0]];
					(paint).getTextWidths(line,range[0],range[1],lastX);
					float last_x=0.0F;
					for (int i=0; i<lastX.length; i++) last_x+=lastX[i];
					selectionRects[1].right = selectionRects[1].left+last_x;
				}

			}
		}
		// Box 1 always sits on the touched line, whichever case set its horizontal range.
		selectionRects[1].top = bottomY-lineHeight+highlightPadding;
		selectionRects[1].bottom = selectionRects[1].top+lineHeight;
		for (int i=0; i<selectionRects.length; i++) {
			invalidate(roundCoordinate(selectionRects[i].left,1), roundCoordinate(selectionRects[i].top,1), roundCoordinate(selectionRects[i].right,3), roundCoordinate(selectionRects[i].bottom,3));

		}
	}

	private boolean isAsciiDigit(char ch){
		return ( (ch=='1') ||(ch=='2') ||(ch=='3') ||(ch=='4') ||(ch=='5') ||(ch=='6') ||(ch=='7') ||(ch=='8') ||(ch=='9') ||(ch=='0') );
	}

	private boolean isDigitChar(char ch){
		return (isAsciiDigit(ch)||isFullWidthDigit(ch));
	}

	private boolean isFullWidthDigit(char ch){
		return ((ch=='１') ||(ch=='２')|| (ch=='３')||  (ch=='４')|| (ch=='５')|| (ch=='６')|| (ch=='７')|| (ch=='８')|| (ch=='９')|| (ch=='０'));
	}

	/**
	 * Adds each character's rounded-up width in turn. A newline closes the line and is dropped,
	 * and a character that would pass viewWidth - paddingRight starts a new line. Empty text gives
	 * no lines, and a trailing newline adds no empty line.
	 */
	private ArrayList<String> wrapLines(String text) {
		highlights.clear(); 
		if(MQS.isShSymbol){
			// Codes are found on the unwrapped text, before their positions are split into lines.
			highlights = findBrackets(text.toString()); 
		}
		ArrayList<String> wrapped = new ArrayList<String>();
		int currentWidth = 0;
		float maxWidth = viewWidth - paddingRight;
		int lineStart = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);			
			float[] widths = new float[1];
			String charText = String.valueOf(c);
			paint.getTextWidths(charText, widths);
			if (c == '\n') {
				wrapped.add(text.substring(lineStart, i));
				currentWidth = 0;
				lineStart = i + 1;
				continue;
			}
			currentWidth += (int) Math.ceil(widths[0]);
			if (currentWidth > maxWidth) {
				wrapped.add(text.substring(lineStart, i));
				currentWidth = 0;
				lineStart = i;
				// The character that overflowed is measured again as the first one of the new
				// line.
				i--;
				continue;
			}
			// The last character flushes whatever is left as the final line.
			if (i == text.length() - 1) {
				wrapped.add(text.substring(lineStart, text.length()));
				continue;
			}
		}
		if(MQS.isShSymbol){
			setupPosInLine(wrapped);
		}
		return wrapped;
	};

	/**
	 * Draws the whole line in textColor, then draws each code on it again at its measured x offset
	 * in highlightColor, on top of any box.
	 */
	private void drawLine(Canvas canvas, int i, float x, float y) {
		String line = lines.get(i);		
		canvas.drawText(line, 0, line.length(), x, y, paint);
		ArrayList<IntPair> lineHighlights = highlightsByLine.get(String.valueOf(i));
		if (lineHighlights==null) return;
		for (int highlightIndex =0; highlightIndex<lineHighlights.size(); highlightIndex++) {
			float beforeWidth = 0.0F;
			float[] widths = new float[lineHighlights.get(highlightIndex).first];
			(paint).getTextWidths(line, 0, lineHighlights.get(highlightIndex).first, widths);

			for (int j=0; j<widths.length; j++) {
				beforeWidth += widths[j];}

			// Boxes are painted only while drawing lines that carry a code, and only on the line
			// whose band (y - lineHeight, y) holds the box's centre. The box's top and bottom are
			// then zeroed so it is not painted again in this pass.
			if(highlightActive){
				for (int j=0; j<selectionRects.length; j++) {
					float centerY = selectionRects[j].centerY();
					if(centerY>=0 && centerY>y-lineHeight && centerY<y){
						paint.setColor(highlightBackgroundColor);
						canvas.drawRect(selectionRects[j], paint);
						selectionRects[j].top=0;
						selectionRects[j].bottom=0;
					}
				}
			}
			paint.setColor(highlightColor);
			canvas.drawText(line,lineHighlights.get(highlightIndex).first,lineHighlights.get(highlightIndex).second, x+beforeWidth, y, paint);
			paint.setColor(textColor);
		}
	}

	/**
	 * Runs two passes, one per bracket kind; each opening bracket is paired with the first closing
	 * bracket of the same kind after it. A failed pair moves on one character, while a valid one
	 * skips past its closing bracket. E.g. "a(12345)b" yields (1, 8).
	 */
	private ArrayList<IntPair> findBrackets(String content){
		ArrayList<IntPair> rangesOfBrackets = new ArrayList<IntPair>();
		int pos =0;
		do{
			pos = content.indexOf("(", pos);
			if (pos<0) break;
			int closePos = content.indexOf(")", pos);
			if (closePos<0) break;
			if (isValidCode(content.substring(pos,closePos+1))){
				rangesOfBrackets.add(new IntPair(pos,closePos+1));
				pos = closePos+1;
			} else {
				pos = pos+1;
			}
		}while (true);
		pos =0;
		do{
			pos = content.indexOf("（", pos);
			if (pos<0) break;
			int closePos = content.indexOf("）", pos);
			if (closePos<0) break;
			if (isValidCode(content.substring(pos,closePos+1))){
				rangesOfBrackets.add(new IntPair(pos,closePos+1));
				pos = closePos+1;
			} else {
				pos = pos+1;
			}
		}while (true);
		// Sorted by start so that setupPosInLine can walk codes and lines together.
		Collections.sort(rangesOfBrackets, new Comparator<IntPair>() {
			public int compare(IntPair a, IntPair b) {
				return a.first - b.first;
			}
		});
		return rangesOfBrackets;
	}

	/**
	 * lineOffset tracks where each wrapped line starts in the whole text. A line ended by a
	 * newline moves it one further, because wrapLines dropped that character.
	 */
	private void setupPosInLine(ArrayList<String> lines) {
		highlightsByLine.clear();
		int highlightCount = highlights.size();
		int totalLines = lines.size();
		int highlightI = 0;
		int lineOffset = 0;
		for (int lineIndex=0; lineIndex<totalLines; lineIndex++) {
			ArrayList<IntPair> lineHighlights = null;
			String line = lines.get(lineIndex);
			int lineLength = line.length();
			// placedCount marks the first code not yet finished. A code clipped at a line end is
			// not counted, so the next line starts again from it.
			int placedCount = highlightI;
			for (; highlightI < highlightCount; highlightI++) {
				int start = highlights.get(highlightI).first;
				int end = highlights.get(highlightI).second;				
				if (start>= lineOffset && start<=lineOffset+lineLength) {
					if (lineHighlights==null) {
						lineHighlights = new ArrayList<IntPair>();
					}
					if (end<=lineOffset+lineLength)
						lineHighlights.add(new IntPair (start-lineOffset,end-lineOffset));
					else {
						lineHighlights.add(new IntPair (start-lineOffset, lineLength));
						continue;
					}
				}else{
					// Stops once a code starts past this line or has ended before it. What remains
					// is a code begun on an earlier line, whose tail runs from 0 on this line.
					if (end<=lineOffset || start>=lineOffset) {
						break;
					}
					if (lineHighlights!=null) {
						continue;
					}
					lineHighlights = new ArrayList<IntPair>();
					lineHighlights.add(new IntPair (0, end-lineOffset));
				}
				placedCount++;
			}
			if (lineHighlights!=null) highlightsByLine.put(String.valueOf(lineIndex), lineHighlights);
			lineOffset+=lineLength;
			if (lineOffset<text.length() && text.charAt(lineOffset)=='\n') lineOffset++;
			highlightI = placedCount;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The Paint and the view width are taken fresh on each draw, but wrapping happens only
		// when textWrapped is false.
		this.paint = new Paint();
		viewWidth = getWidth();
		viewHeight = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);

		if (!textWrapped) {			
			lines = wrapLines(text);
			// Height is lines × lineHeight plus both paddings plus 20 px; e.g. 3 lines at 25 with
			// paddings 2 and 20 give 117.
			this.setHeight((int)(lines.size()*lineHeight+paddingTop+paddingBottom)+20);
			textWrapped = true;
		}

		// A single line has its baseline at lineHeight, without paddingTop. More lines use (i + 1)
		// × lineHeight + paddingTop, the same baseline that layoutHighlight assumes.
		if (lines != null && lines.size() == 1) { 
			drawLine(canvas, 0, paddingLeft, lineHeight);
		} else {
			for (int i = 0; i < (lines).size(); i++) {
				if (i == 0 || i == (lines).size() - 1) {
				}
				drawLine(canvas, i, paddingLeft, (i + 1) * lineHeight + paddingTop);
			}
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without MQS.isShSymbol, and for touches above or below the text, the default TextView
		// handling applies; otherwise every event is consumed.
		if (!MQS.isShSymbol)
			return super.onTouchEvent(event);
		float x = event.getX();
		float y = (event.getY() - paddingTop) / lineHeight;
		if (y >= lines.size() || y < 0)
			return super.onTouchEvent(event);
		int index = (int) y;
		String s = lines.get(index);
		// Cleared on every event and set again only on ACTION_DOWN over a code.
		highlightActive = false;
		if (s == null)
			return true;
		if (s.length() <= 0)
			return true;
		float[] widths;

		if (paint != null) {
			widths = new float[s.length()];
			paint.getTextWidths(s, widths);
		} else {
			widths = null;
		}
		float width = paddingLeft;
		int len = 0;
		if (widths != null) {
			if (paddingLeft < x) {
				// Adds widths from paddingLeft until they reach x, then steps back one. With
				// widths of 10 and paddingLeft 5, x = 27 stops at 35 after three characters, which
				// gives index 2. A touch at or left of paddingLeft gives -1 and is ignored.
				for (len = 0; len < widths.length && !(width >= x); len++) {
					width += widths[len];
				}
			}
			len--;
			if (len < 0) {
				return true;
			}
			if (lines.size() > index + 1) {
				// Borrows up to six characters from the next line so that a code broken by
				// wrapping can still be found; if that fails, the whole next line is appended.
				try {
					s += lines.get(index + 1).substring(0, Math.min(maxSuffixLength+1, lines.get(index + 1).length()));
				} catch (Exception ex) {
					s += lines.get(index + 1);
				}
			}
			// index is never negative here, so the six-character prefix is always added and len
			// shifts with it; on the first line the prefix is all spaces.
			if (index >= 0) {
				String beforeString = index >= 1 ? lines.get(index - 1) : "";
				// pad short previous lines so the prefix always has maxSuffixLength+1 chars
				while (beforeString.length() < maxSuffixLength+1) beforeString = " " + beforeString;
				String beforePartString = beforeString.substring(beforeString.length()-maxSuffixLength-1,beforeString.length());
				int before = beforePartString.length();
				s = beforePartString + s;
				len += before;
			}
			int [] range = findBracketRange(s, len);
			if (range!=null) {
				layoutHighlight(s, range, index);
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					highlightActive = true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP){
					// The symbol is the five characters inside the brackets.
					String symbol = s.substring(range[0]+1, range[1]-1);
					if (callback != null)
						callback.onClick(symbol, 0);
					highlightActive = false;
				}
			}			
		}
		return true;
	}

	/**
	 * Takes an unscaled value and applies the same scaling as the defaults.
	 */
	public void setLineHeight(float lineHeight) {
		this.lineHeight = lineHeight*MQS.defaultScale*MQS.textScale;
	}

	public void setNewsContentCallBack(NewsContentCallback callBack) {
		this.callback = callBack;
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
		paddingTop = top*MQS.defaultScale*MQS.textScale;
		paddingBottom = bottom*MQS.defaultScale*MQS.textScale;
		paddingLeft = left*MQS.defaultScale*MQS.textScale;
		paddingRight = right*MQS.defaultScale*MQS.textScale;
	}

	public void setText(String aText) {
		// Null or empty text becomes "", and the next draw rewraps it.
		this.text = TextUtils.isEmpty(aText) ? "" : aText; 
		textWrapped = false;
		invalidate();
	}

	@Override
	public void setTextColor(int aColor) {
		super.setTextColor(aColor);
		// Kept for the Paint, which draws with it rather than with the TextView's own colour.
		this.textColor = aColor;
	}

	@Override
	public void setTextSize(float aTextSizeValue) {
		// Scaled by MQS.textScale only; the value goes to the TextView now and to the Paint on the
		// next draw.
		textWrapped = false;
		this.textSize = aTextSizeValue*MQS.textScale;
		super.setTextSize(this.textSize);
	}
}
