package com.telvezo.components;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A field for a numeric PIN of a fixed length (android:maxLength, 6 by default). The digits are
 * masked unless showPinText is called; once the last digit is typed the listener gets the PIN.
 */
public class PinEditText extends EditText {

    public interface OnPinEnteredListener {
        void onPinEntered(CharSequence pin);
    }

    private OnPinEnteredListener pinEnteredListener;
    private final int pinLength;

    public PinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        pinLength = attrs == null ? 6 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 6);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        maskPinText();
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        pinEnteredListener = listener;
    }

    public void showPinText() {
        setTransformationMethod(null);
    }

    public void maskPinText() {
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (pinEnteredListener != null && text.length() == pinLength && lengthAfter > lengthBefore) {
            pinEnteredListener.onPinEntered(text);
        }
    }
}
