/*
 * Presents a full-screen popup that asks whether to turn on fingerprint login now or skip it. The
 * constructor inflates the layout, tints both buttons and wires the listeners, so the object is
 * ready to show as soon as it exists. A caller registers a SetupChoiceListener and calls showAt.
 * After the popup has closed, the listener receives 1 for the enable button or 0 for skip. The
 * back key is swallowed, so a button tap is the only way out.
 */
package com.telvezo.tfa;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.telvezo.ssplus.android.huajin.R;

public class FingerprintSetupPopup implements View.OnClickListener {


    FingerprintSetupPopup(Context context) {
        this.context = context;

        // initViews must run first because bindListeners dereferences the buttons it creates.
        initViews();
        bindListeners();
    }

    private PopupWindow popupWindow;
    private View popupContentView;
    private Context context;

    interface SetupChoiceListener {
        void onChoice(int choice);
    }

    private SetupChoiceListener choiceListener;
    private Button touchIdSkipButton, touchIdNowButton;

    private void bindListeners() {
        popupContentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Consuming back keeps the popup open until a choice is made; this listener only
                // fires because initViews makes the content view focusable.
                return keyCode == KeyEvent.KEYCODE_BACK ? true : false;
            }
        });
        touchIdNowButton.setOnClickListener(this);
        touchIdSkipButton.setOnClickListener(this);
    }

    private void initViews() {
        if (popupContentView == null) {
            popupContentView = LayoutInflater.from(context).inflate(R.layout.tfa_enable_fingerprint_window, null);
            touchIdNowButton = (Button) popupContentView.findViewById(R.id.tfa_setup_touchId_now);
            TfaCommonUtils.setDrawableColor(context, touchIdNowButton.getBackground(), R.color.tfa_positive_button_color);
            touchIdSkipButton = (Button) popupContentView.findViewById(R.id.tfa_setup_touchId_skip);
            TfaCommonUtils.setDrawableColor(context, touchIdSkipButton.getBackground(), R.color.tfa_negative_button_color);
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(popupContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            // With the focusable window, taps outside the content do not close the popup.
            popupWindow.setOutsideTouchable(false);
            popupWindow.setAnimationStyle(R.style.AnimationPopupWindow);
        }
        popupContentView.setFocusable(true);
        popupContentView.setFocusableInTouchMode(true);
    }

    void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    void setChoiceListener(SetupChoiceListener listener) {
        choiceListener = listener;
    }

    void showAt(View anchor) {
        if (popupWindow != null && !popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchor, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tfa_setup_touchId_now:
                dismiss();
                // The listener is called without a null check, so setChoiceListener must be called
                // before the popup is shown.
                choiceListener.onChoice(1);
                break;
            case R.id.tfa_setup_touchId_skip:
                dismiss();
                choiceListener.onChoice(0);
                break;
        }
    }
}
