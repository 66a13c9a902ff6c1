/*
 * A two-state slider switch drawn from an off background, an on background and a thumb bitmap,
 * with "yes" or "no" text. Each release of a touch flips checked, fires the change listener when
 * enabled and redraws. onDraw picks the background and thumb position from thumbX, dragging and
 * checked. setBgOnId reloads the bitmaps and thumb rectangles.
 */
package com.telvezo.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import app.popup.CheckedChangeListener;

public class MySlipButton extends View implements View.OnTouchListener {
  private Bitmap onBitmap;  //打开状态背景  
  private Bitmap offBitmap;//关闭状态背景   
  private Bitmap thumbBitmap;//默认滑动图标  
  private boolean checked = false;
  private CheckedChangeListener changeListener;
  private Rect thumbStartRect;  //滑动按钮初始Rect位置  
  private Rect thumbEndRect;    //滑动按钮结束Rect位置  
  private int bgOnId = R.drawable.btn_slider_on;
  private float thumbX;  //滑动按钮中心位置横坐标  
  private boolean dragging = false;
  private boolean listenerEnabled = false;
  private String strOn, strOff;
  /**
   * These sizes are static and shared by every instance; each constructor overwrites them with
   * pixel values from its own context.
   */
  private static int textSize, offTextX, textY, onTextX;

  public MySlipButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initBitmaps();
    textSize = Util.dpToPx(context, 18.0F);
    offTextX = Util.dpToPx(context, 35.0F);
    textY = Util.dpToPx(context, 20.0F);
    onTextX = Util.dpToPx(context, 10.0F);
    strOn = getResources().getString(R.string.yes);
    strOff = getResources().getString(R.string.no);
  }

  private void initBitmaps() {
    onBitmap = BitmapFactory.decodeResource(getResources(), this.bgOnId);
    offBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slider_off);
    thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_slider_thumb);
    // The end rectangle sits flush right on the off bitmap. With an off width of 100 px and a
    // thumb width of 40 px, its left edge is 60.
    thumbStartRect = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
    thumbEndRect = new Rect(offBitmap.getWidth() - thumbBitmap.getWidth(), 0, offBitmap.getWidth(), thumbBitmap.getHeight());
    setOnTouchListener(this);
  }

  public void setChangeListener(CheckedChangeListener changeListener) {
    listenerEnabled = true;
    this.changeListener = changeListener;
  }

  public int getBgOnId() {
    return bgOnId;
  }

  public String getStrOff() {
    return strOff;
  }

  public String getStrOn() {
    return strOn;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Matrix matrix = new Matrix();
    Paint paint = new Paint();
    float x;
    paint.setTextSize(textSize);
    // The background and its label are chosen by comparing thumbX with half the on-bitmap width.
    if (thumbX < onBitmap.getWidth() / 2) {
      canvas.drawBitmap(offBitmap, matrix, paint);
      paint.setColor(Color.GRAY);
      canvas.drawText(strOff, offTextX, textY, paint);
    } else {
      canvas.drawBitmap(onBitmap, matrix, paint);
      paint.setColor(Color.WHITE);
      canvas.drawText(strOn, onTextX, textY, paint);
    }
    // While dragging, the thumb is centred on thumbX. Past the right edge it is centred at the on
    // width.
    if (dragging) {  //滑动状态  
      if (thumbX >= onBitmap.getWidth()) {
        x = onBitmap.getWidth() - thumbBitmap.getWidth() / 2;
      } else {
        x = thumbX - thumbBitmap.getWidth() / 2;
      }
    } else {
      // When not dragging, checked alone sets the thumb position, and the matching background and
      // label are drawn again over the first pass.
      if (checked) {  //ON状态  
        x = thumbEndRect.left;
        canvas.drawBitmap(onBitmap, matrix, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(strOn, onTextX, textY, paint);
      } else {    //OFF状态  
        x = thumbStartRect.left;
        canvas.drawBitmap(offBitmap, matrix, paint);
        paint.setColor(Color.GRAY);
        canvas.drawText(strOff, offTextX, textY, paint);
      }
    }

    // x is clamped to 0 through on width minus thumb width. With widths 100 and 40, x = 70 becomes
    // 60, then the shift below makes it 65.
    if (x < 0) {
      x = 0;
    } else if (x > onBitmap.getWidth() - thumbBitmap.getWidth()) {
      x = onBitmap.getWidth() - thumbBitmap.getWidth();
    }
    
    // shift the thumb right when it is away from the start
    if (x > 0) {
      x += 5;
    }
    canvas.drawBitmap(thumbBitmap, x, 0, paint);  //画出滑动按钮  
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Only the release toggles the state. Returning true for every action keeps the later events
    // of the gesture coming to this view.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      dragging = false;
      boolean previous = checked;
      if (!checked) {
        checked = true;
      } else {
        checked = false;
      }

      // The listener fires only when enabled; setListenerEnabled(false) mutes it without removing it.
      if (checked != previous && listenerEnabled) {
        changeListener.onCheckedChanged(checked);
      }

      invalidate();
    }
    return true;
  }

  public void setBgOnId(int bgOnId) {
    this.bgOnId = bgOnId;
    // All three bitmaps and both rectangles are rebuilt, so a new on image with a different size
    // moves the end position.
    initBitmaps();
    invalidate();
  }

  public void setListenerEnabled(boolean enabled) {
    this.listenerEnabled = enabled;
    invalidate();
  }

  /**
   * Setting the state in code does not call the change listener.
   */
  public void setChecked(boolean checked) {
    this.checked = checked;
    invalidate();
  }

  /**
   * No invalidate here, so new text appears only at the next redraw.
   */
  public void setStrOff(String strOff) {
    this.strOff = strOff;
  }

  public void setStrOn(String strOn) {
    this.strOn = strOn;
  }
}
