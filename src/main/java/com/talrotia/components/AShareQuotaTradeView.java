/*
 * Draws a horizontal quota bar for a balance against a total amount. The formatted balance sits in
 * a box above the bar with a point touching the bar top, and the percentage sits in a box below it
 * with a point touching the bar bottom. The setters store the values and call invalidate. Each
 * onDraw then reads the current size, rebuilds every path, rectangle and text position in
 * updateLayout, and draws them.
 */
package com.talrotia.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.ranking.QuoteHelper;
import styleable.StyleableAttrs;

public class AShareQuotaTradeView extends View {
	private int textHeight;
	private float viewHeight;
	private float viewWidth;
	private Paint textPaint;
	private Paint strokePaint;
	private Paint fillPaint;

	private Path upArrowPath;
	private Path downArrowPath;

	private float textSize;
	private float strokeWidth;
	private float arrowWidth = 10.0f;

	private Long balance;
	private String balanceText;
	private float balanceTextWidth;

	private String percentText;
	private float percentTextWidth;

	private Long totalAmount;
	private float buyWidth;
	private float sellWidth;

	private float balanceTextX;
	private float balanceTextY;

	private float percentTextX;
	private float percentTextY;

	private float barWidth;
	private Rect barRect;
	private Rect percentRect;

	public AShareQuotaTradeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.TEXT_ATTRS);
		// Index 5 of StyleableAttrs.TEXT_ATTRS is read as the text size, 12 when absent, then
		// scaled by MQS.defaultScale.
		this.textSize = typedArray.getDimension(5, 12f);
		typedArray.recycle();
		this.textSize = this.textSize * MQS.defaultScale;

		this.strokeWidth = MQS.textScale * 1.0f * MQS.defaultScale;
		// Runs last because the paints read textSize and strokeWidth.
		initPaints();
	}

	/**
	 * Measures only the first character of the sample string, so the height does not depend on the
	 * values shown.
	 */
	private int getTextHeight(Paint p) {
		String text = "\u62119g0";
		Rect bounds = new Rect();
		p.getTextBounds(text, 0, 1, bounds);
		return bounds.height();
	}

    /**
     * Rounds each character up before summing: widths 3.2 and 4.1 give 4 + 5 = 9. Null or empty
     * text gives 0.
     */
    public static int getTextWidth(Paint p, String text) {
        int width = 0;
        if (text == null || text.length() <= 0) {
            return width;
        } else {
            int length = text.length();
            float widths[] = new float[length];
            p.getTextWidths(text, widths);
            for (int i = 0; i < length; i++) {
                width = width + (int) Math.ceil(widths[i]);
            }
        }
        return width;
    }

	private void updateLayout() {
        this.barWidth = this.viewWidth * 5 / 6;
		this.textHeight = getTextHeight(textPaint);

		if(balance != null && totalAmount != null) {
            balanceText = QuoteHelper.formatVolume(balance);
            percentText = QuoteHelper.formatPercent(balance, totalAmount);

            // The two trailing spaces match the one leading and one trailing space drawn around
            // each label in onDraw.
            balanceTextWidth = getTextWidth(textPaint, balanceText + "  ");
            percentTextWidth = getTextWidth(textPaint, percentText + "  ");

            // A 600 px view gives a 500 px bar. A total of 1000 and a balance of 250 then give
            // unit 0.5, buyWidth 125 and sellWidth 375.
            float unit = barWidth / Float.parseFloat(totalAmount.toString());
            buyWidth = balance * unit;
            sellWidth = this.barWidth - buyWidth;

            // centre line of the arrows: half of the widest of the bar and both labels
            float centerX = (buyWidth > balanceTextWidth ? (buyWidth > percentTextWidth ? buyWidth : percentTextWidth) : (balanceTextWidth > percentTextWidth ? balanceTextWidth : percentTextWidth)) / 2;
            // Offsets use integer division. With textHeight 12, borderY is 14, borderY / 3 is 4
            // and 4 * borderY / 3 is 18, and the bar spans 6 px either side of the vertical
            // centre.
            int borderY = 2 + getTextHeight(textPaint);

            balanceTextX = centerX - balanceTextWidth / 2;
            // The baseline is 2 px above the bottom of the upper box, so the text sits inside it.
            balanceTextY = viewHeight / 2 - (textHeight / 2 + borderY / 3) - 2;

            // The up arrow is a box centred on centerX, running from 18 px to 4 px above the
            // bar top in that example, with its point touching the bar top.
            upArrowPath = new Path();
            upArrowPath.moveTo(centerX - balanceTextWidth / 2, viewHeight / 2 - (textHeight / 2 + 4 * borderY / 3));
            upArrowPath.lineTo(centerX + balanceTextWidth / 2, viewHeight / 2 - (textHeight / 2 + 4 * borderY / 3));
            upArrowPath.lineTo(centerX + balanceTextWidth / 2, viewHeight / 2 - (textHeight / 2 + borderY / 3));
            upArrowPath.lineTo(centerX + arrowWidth / 2, viewHeight / 2 - (textHeight / 2 + borderY / 3));
            upArrowPath.lineTo(centerX, viewHeight / 2 - textHeight / 2);
            upArrowPath.lineTo(centerX - arrowWidth / 2, viewHeight / 2 - (textHeight / 2 + borderY / 3));
            upArrowPath.lineTo(centerX - balanceTextWidth / 2, viewHeight / 2 - (textHeight / 2 + borderY / 3));
            upArrowPath.close();

            // This mirrors the upper path below the bar. It is as wide as the percent label and
            // runs from 4 to 18 px below the bar bottom in the same example.
            downArrowPath = new Path();
            downArrowPath.moveTo(centerX - percentTextWidth / 2, viewHeight / 2 + (textHeight / 2 + borderY / 3));
            downArrowPath.lineTo(centerX - arrowWidth / 2, viewHeight / 2 + (textHeight / 2 + borderY / 3));
            downArrowPath.lineTo(centerX, viewHeight / 2 + textHeight / 2);
            downArrowPath.lineTo(centerX + arrowWidth / 2, viewHeight / 2 + (textHeight / 2 + borderY / 3));
            downArrowPath.lineTo(centerX + percentTextWidth / 2, viewHeight / 2 + (textHeight / 2 + borderY / 3));
            downArrowPath.lineTo(centerX + percentTextWidth / 2, viewHeight / 2 + (textHeight / 2 + 4 * borderY / 3));
            downArrowPath.lineTo(centerX - percentTextWidth / 2, viewHeight / 2 + (textHeight / 2 + 4 * borderY / 3));
            downArrowPath.close();

            percentTextX = centerX - percentTextWidth / 2;
            percentTextY = viewHeight / 2 + (textHeight / 2 + 4 * borderY / 3) - 2;

            // The right edge is the absolute barWidth, not the left edge plus a width.
            barRect = new Rect((int) (centerX - buyWidth / 2), (int) (viewHeight / 2 - textHeight / 2), (int) barWidth, (int) (viewHeight / 2 + textHeight / 2));

            // The fill fraction comes from the percent text, not from buyWidth. "25%" gives 0.25,
            // which ends the fill at x = 125 on a 500 px bar. The text must contain '%' after a
            // number, or this throws.
            float ratio = Float.valueOf(percentText.substring(0, percentText.indexOf("%"))) / 100;
            // Capped at 1 so the fill never reaches past barWidth.
            if (ratio > 1) ratio = 1;
            percentRect = new Rect((int) (centerX - buyWidth / 2), (int) (viewHeight / 2 - textHeight / 2), (int) (ratio * barWidth), (int) (viewHeight / 2 + textHeight / 2));
        }
	}

	private void initPaints() {
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setStrokeWidth(1.0f);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setTextSize(3.0f);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(MQS.appResources.getColor(R.color.a_quota));

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(MQS.appResources.getColor(R.color.a_quota));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        // The size is read on every draw, so a resize needs no other step.
        viewWidth = getWidth();
        viewHeight = getHeight();

		updateLayout();

		// This guard is stricter than updateLayout's, so the paths and rectangles below are always
		// built. A zero balance still gets a layout but draws nothing.
		if(balance != null && balance != 0 && totalAmount != null) {
            canvas.drawPath(upArrowPath, fillPaint);
            canvas.drawPath(downArrowPath, fillPaint);

            canvas.drawText(" " + balanceText + " ", balanceTextX, balanceTextY, textPaint);
            canvas.drawText(" " + percentText + " ", percentTextX, percentTextY, textPaint);

            canvas.drawRect(barRect, strokePaint);
            canvas.drawRect(percentRect, fillPaint);
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Either setter may come first, and drawing waits until both values are non-null.
	 */
	public void setBalance(Long balance) {
		this.balance = balance;
		invalidate();
	}

	public void setTotalAmount(Long totalAmount) {
		this.totalAmount = totalAmount;
		invalidate();
	}
}
