/*
 * Attaches to a TextView through create, which registers a text watcher and a layout listener that
 * both call refit. The size is therefore recomputed after each text change and whenever the view's
 * width changes. refit lays the text out with StaticLayout at sizes falling from the starting size
 * in 1-pixel steps, and applies the first size that fits. Registered listeners hear each change of
 * size.
 */
package com.telvezo.components;

import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shrinks a TextView's text size (down to 8 sp) until its text fits the view's width in its
 * maximum number of lines (1 unless set), and grows it back up to the size it started with.
 */
public class AutoTextHelper {

    public interface AutoSizeListener {
        void onTextScaled(float oldSize, float newSize);
    }

    private final TextView textView;
    /**
     * Read once from the view at construction; every search starts here, which is what lets text
     * grow back after it shrank.
     */
    private final float maxTextSize;
    private final float minTextSize;
    private int maxLines = 1;
    private final List<AutoSizeListener> listeners = new ArrayList<AutoSizeListener>();

    private AutoTextHelper(TextView view) {
        textView = view;
        maxTextSize = view.getTextSize();
        // 8 sp converted to pixels for this display, so the floor follows the user's font scale.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, view.getResources().getDisplayMetrics());
    }

    public static AutoTextHelper create(TextView view, AttributeSet attrs, int defStyle) {
        final AutoTextHelper helper = new AutoTextHelper(view);
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                helper.refit();
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of width refits; height-only changes, such as those setTextSize
                // may cause, leave the size alone.
                if (right - left != oldRight - oldLeft) {
                    helper.refit();
                }
            }
        });
        return helper;
    }

    public AutoTextHelper addListener(AutoSizeListener listener) {
        listeners.add(listener);
        return this;
    }

    public void setMaxLines(int lines) {
        // Values below 1 become 1, and the new limit is applied at once.
        maxLines = Math.max(1, lines);
        refit();
    }

    private void refit() {
        int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        // Before the first layout the width is zero, so nothing is done; the layout listener
        // refits once a width exists.
        if (width <= 0 || textView.getText() == null) {
            return;
        }
        TextPaint paint = new TextPaint(textView.getPaint());
        float size = maxTextSize;
        // Only sizes above the floor are tested: from 42 px with a 21 px floor it tries 42 down to
        // 22, and if none fits it ends at 21 untested. When the start is at or below the floor,
        // the start is kept.
        while (size > minTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(textView.getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            if (layout.getLineCount() <= maxLines) {
                break;
            }
            size -= 1;
        }
        float old = textView.getTextSize();
        // setTextSize is skipped when the size is unchanged; COMPLEX_UNIT_PX is used because size
        // is in pixels, and listeners receive the old and new sizes in pixels.
        if (size != old) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            for (AutoSizeListener l : listeners) {
                l.onTextScaled(old, size);
            }
        }
    }
}
