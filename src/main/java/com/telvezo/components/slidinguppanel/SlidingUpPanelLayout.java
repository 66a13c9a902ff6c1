/*
 * Tracks a PanelState. On each setPanelState it shows or hides the second child, then reports the
 * new state to the listener: first an onPanelSlide offset, then the one callback that matches the
 * state. DRAGGING exists in the enum but is never stored, because setPanelState rejects it.
 * onFinishInflate reapplies the state once the children are in place.
 */
package com.telvezo.components.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the main content (first child) and a panel over it (second child). The panel shows while
 * expanded or anchored and is gone while collapsed or hidden; each change tells the listener.
 * contentShouldShow is a flag the host keeps here while the list scrolls.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    private PanelState panelState = PanelState.COLLAPSED;
    private PanelSlideListener slideListener;
    private boolean contentShouldShow = true;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        // null and DRAGGING are ignored: nothing changes and the listener hears nothing.
        if (state == null || state == PanelState.DRAGGING) {
            return;
        }
        panelState = state;
        // With fewer than two children there is no panel, and the callbacks then receive null.
        View panel = getChildCount() > 1 ? getChildAt(1) : null;
        if (panel != null) {
            panel.setVisibility(state == PanelState.EXPANDED || state == PanelState.ANCHORED ? VISIBLE : GONE);
        }
        if (slideListener != null) {
            // The offset is 1 only for EXPANDED; ANCHORED, COLLAPSED and HIDDEN all report 0.
            slideListener.onPanelSlide(panel, state == PanelState.EXPANDED ? 1f : 0f);
            switch (state) {
                case EXPANDED:
                    slideListener.onPanelExpanded(panel);
                    break;
                case ANCHORED:
                    slideListener.onPanelAnchored(panel);
                    break;
                case HIDDEN:
                    slideListener.onPanelHidden(panel);
                    break;
                // Reached only by COLLAPSED, since null and DRAGGING returned earlier.
                default:
                    slideListener.onPanelCollapsed(panel);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Hides the panel for the starting COLLAPSED state as soon as the children exist.
        setPanelState(panelState);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        slideListener = listener;
    }

    public void setContentShouldShow(boolean show) {
        contentShouldShow = show;
    }

    public boolean getContentShouldShow() {
        return contentShouldShow;
    }
}
