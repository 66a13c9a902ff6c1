package wheel;

import com.telvezo.components.wheelkeyboard.WheelView;

/** Told when a WheelView starts scrolling and when it settles on an item. */
public interface WheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
