/*
 * Adapts a NumberPicker to a wheel interface. setViewAdapter copies the adapter's item texts into
 * displayed values over the range 0 to count minus one, and setCurrentItem and getCurrentItem map
 * straight to the picker's value. The picker's scroll states and value changes are turned into
 * onScrollingStarted and onScrollingFinished calls on each registered listener, with scrolling
 * marking a scroll in progress.
 */
package com.telvezo.components.wheelkeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import wheel.WheelAdapter;
import wheel.WheelScrollListener;

/**
 * A wheel picker of the adapter's texts (a NumberPicker showing them as its values). Scrolling
 * listeners hear when a scroll starts and when the wheel settles on an item.
 */
public class WheelView extends NumberPicker {
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<WheelScrollListener>();
    private boolean scrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the picker's inner text field from taking focus, so the wheel cannot be typed
        // into.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    scrolling = false;
                    for (WheelScrollListener l : scrollingListeners) l.onScrollingFinished(WheelView.this);
                } else if (!scrolling) {
                    scrolling = true;
                    for (WheelScrollListener l : scrollingListeners) l.onScrollingStarted(WheelView.this);
                }
            }
        });
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A value change with no scroll under way is reported as finished straight away;
                // during a scroll, the idle state reports it instead.
                if (!scrolling) {
                    for (WheelScrollListener l : scrollingListeners) l.onScrollingFinished(WheelView.this);
                }
            }
        });
    }

    public void setViewAdapter(WheelAdapter adapter) {
        int count = adapter.getItemsCount();
        // Keeps at least one entry, because an empty adapter would otherwise leave a zero-length
        // array; its one item is then the blank text.
        String[] texts = new String[Math.max(count, 1)];
        texts[0] = "";
        for (int i = 0; i < count; i++) texts[i] = adapter.getItemText(i);
        // Clears the old texts before changing the range, so the picker is never left pairing a
        // new range with an array of the old length; e.g. 5 items give values 0 to 4.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(texts.length - 1);
        setDisplayedValues(texts);
        setWrapSelectorWheel(false);
    }

    /** NumberPicker always shows three rows, so the count is not applied. */
    public void setVisibleItems(int count) {
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }

    public int getCurrentItem() {
        return getValue();
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }
}
