/*
 * A TextView that hands automatic text sizing to an AutoTextHelper created in its constructor and
 * registers itself as the helper's listener. Line-limit setters are forwarded so the helper keeps
 * the same maximum line count.
 */
package com.telvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoTextView extends TextView implements AutoTextHelper.AutoSizeListener {

  private AutoTextHelper helper;

  public AutoTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initHelper(context, attrs, 0);
  }

  private void initHelper(Context context, AttributeSet attrs, int defStyle) {
    helper = AutoTextHelper.create(this, attrs, defStyle).addListener(this);
  }

  @Override
  public void onTextScaled(float oldSize, float newSize) {
  }

  @Override
  public void setLines(int lines) {
    super.setLines(lines);
    // helper is still null if this runs from the TextView constructor before initHelper, so
    // forwarding is skipped then.
    if (helper != null) {
      helper.setMaxLines(lines);
    }
  }
  
  @Override
  public void setMaxLines(int maxLines) {
      super.setMaxLines(maxLines);
      if (helper != null) {
          helper.setMaxLines(maxLines);
      }
  }
}
