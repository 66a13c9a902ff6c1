package com.telvezo.fundInOut;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import app.net.StateListener;

/**
 * The web tabs' WebView. While its layout listener is attached it watches the window's visible
 * frame; when the soft keyboard covers part of the screen it tells the listener
 * (keyboard shown, this view has focus, the covered height) so the host can move the page up.
 */
public class MyWebView extends WebView {
    private StateListener listener;
    private int coveredHeight = 0;
    private boolean attached = false;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            getWindowVisibleDisplayFrame(visible);
            View root = getRootView();
            int covered = root.getHeight() - visible.bottom;
            // less than a quarter of the screen is taken by bars, not by a keyboard
            coveredHeight = covered > root.getHeight() / 4 ? covered : 0;
            resendScrollChanged();
        }
    };

    public MyWebView(Context context) {
        super(context);
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public void attachLayoutListener() {
        if (!attached) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            attached = true;
        }
    }

    public void detachLayoutListener() {
        if (attached) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            attached = false;
        }
    }

    /** Tells the listener the last state again (after a page has loaded). */
    public void resendScrollChanged() {
        if (listener != null) {
            listener.onStateChanged(coveredHeight > 0, hasFocus(), coveredHeight);
        }
    }
}
