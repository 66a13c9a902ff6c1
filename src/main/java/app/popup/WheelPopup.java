/*
 * Shows a bottom-anchored popup holding a wheel of strings and an OK button, and reports the
 * chosen entry to a Handler. The report is a Message with what set to 0 and a Bundle carrying
 * itemValue and itemIndex. show() inflates the layout and fills the wheel from items, starting at
 * selectedIndex. Each finished scroll updates selectedIndex and sends a result, and OK sends the
 * current one and closes. The showing flag tracks visibility; both dismiss and the window's
 * dismiss listener clear it. Items, start index and handler should be set before show, which reads
 * them.
 */
package app.popup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrotia.global.MQS;
import com.telvezo.components.wheelkeyboard.WheelView;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import wheel.WheelAdapter;
import wheel.WheelScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel popup
 */

public class WheelPopup {


    Context context;

    /**
     * Supplies the window the popup attaches to; placement comes from Gravity.BOTTOM with zero
     * offsets.
     */
    View anchor;
    /** Wheel View **/
    WheelView wheelView;

    /** Visible Numbers of Wheel Animation **/
    private int visibleItems = 6;

    /** Selected Index **/
    private int selectedIndex = 0;

    private Handler handler;

    /**
     * Set true at the end of show and false by dismissPopup or by the window's dismiss listener;
     * isShowing returns it without asking the window.
     */
    private boolean showing;
    private boolean scrolling;

    /** Popup window instance **/
    private PopupWindow popupWindow = null;
    /**
     * Indexed by selectedIndex whenever a result is built, so that index must stay within this
     * list's bounds.
     */
    private List<String> items = new ArrayList<String>();

    public WheelPopup(Context context, View anchor, List<String> items, Handler handler) {
        showing = false;
        scrolling = false;

        this.items = items;
        this.context = context;
        this.anchor = anchor;
        setHandler(handler);
    }

    /**
     * Dismissing the window fires its listener, which already clears popupWindow and showing; the
     * lines that follow repeat this for the case where the window was absent or hidden.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        setShowing(false);
    }
    
    /**
     * With no handler the result is dropped. idx becomes Message.what and the bundle becomes
     * Message.obj; every caller here passes 0.
     */
    private void notifyResult(int idx, Bundle bundle){
        Handler h = handler;
        if (h != null) {
            Message msg = new Message();
            msg.obj = bundle;
            msg.what = idx;
            h.sendMessage(msg);
        }
    }

    public void dismiss() {
        this.dismissPopup();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Show popup window.
     */
    public void show() {
        View view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.ipo_quantity_wheelpop, null);

        wheelView = (WheelView) view.findViewById(R.id.wheel_quantity);
        TextView okBtn = (TextView) view.findViewById(R.id.wheel_ok);

        if (popupWindow == null) {
            final PopupWindow window = new PopupWindow(view, MQS.screenWidth,
                    Util.dpToPx(context, 260.0f));
            popupWindow = window;
            window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The identity check stops the dismissal of an older window from clearing a
                    // newer one stored in popupWindow.
                    if (popupWindow == window) {
                        popupWindow = null;
                        setShowing(false);
                    }
                }
            });
        }
        popupWindow.setAnimationStyle(R.style.AnimationPopupWindow);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        // The adapter is rebuilt on each show, so later setItems calls take effect. The wheel
        // starts at selectedIndex, which keeps the value from an earlier scroll.
        wheelView.setViewAdapter(new WheelAdapter(context, items, 1));
        wheelView.setVisibleItems(visibleItems);
        wheelView.setCurrentItem(selectedIndex);
        wheelView.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                // For example, stopping on the third entry sets selectedIndex to 2 and sends that
                // entry's string with itemIndex 2.
                selectedIndex = wheel.getCurrentItem();
                
                Bundle result = new Bundle();
                result.putString("itemValue", items.get(selectedIndex));
                result.putInt("itemIndex", selectedIndex);
                
                notifyResult(0, result);
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                // If the user never scrolled, this reports the starting index from
                // setSelectedIndex, or 0.
                result.putString("itemValue", items.get(selectedIndex));
                result.putInt("itemIndex", selectedIndex);
                notifyResult(0, result);
                dismissPopup();
            }
        });
        // Set after the listeners are attached, so isShowing turns true only once the wheel is
        // fully configured.
        this.setShowing(true);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
