/*
 * Draws the registration steps as a row of equal columns, one per label, in a fixed 56dp height.
 * setOtpType and setCurrentStateNumber change the labels and the current step, then call
 * invalidate so onDraw repaints. Each onDraw recomputes sizes from the screen density and the
 * current width. Colours come from the tfa button colours, so the filled steps match the
 * registration buttons.
 */
package com.telvezo.tfa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telvezo.ssplus.android.huajin.R;

/**
 * The registration steps (send the code, enter the code, done) as numbered circles joined by a
 * line, the current and earlier steps filled, each with its name below. The first step names the
 * way the code is sent (setOtpType: email, or SMS for TfaCommonUtils.smsCode).
 */
public class StateProgressBar extends View {

    /**
     * Steps are numbered from 1, and getValue is the number currentState keeps.
     */
    public enum StateNumber {
        ONE(1), TWO(2), THREE(3);

        private final int value;

        StateNumber(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at step 1, so the first circle is filled before any call.
     */
    private int currentState = 1;
    private String[] labels;

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOtpType(TfaCommonUtils.emailCode);
    }

    public void setOtpType(String otpType) {
        // Any otpType other than smsCode gets the email label, null included, because equals is
        // called on smsCode.
        labels = new String[]{
                getContext().getString(TfaCommonUtils.smsCode.equals(otpType) ? R.string.tfa_reg_step_send_sms : R.string.tfa_reg_step_send_email),
                getContext().getString(R.string.tfa_reg_step_enter_code),
                getContext().getString(R.string.tfa_reg_step_done)};
        invalidate();
    }

    public void setCurrentStateNumber(StateNumber state) {
        currentState = state.getValue();
        invalidate();
    }

    public int getCurrentStateNumber() {
        return currentState;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Width follows the parent's spec. Height is always 56dp: at density 2.0 it is 112 px.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (56 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float radius = 12 * density;
        // Width 300 px gives step 100, and circle centres at 50, 150 and 250.
        float step = getWidth() / (float) labels.length;
        float cy = radius + 4 * density;
        int done = getResources().getColor(R.color.tfa_positive_button_color);
        int todo = getResources().getColor(R.color.tfa_negative_button_color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(2 * density);
        for (int i = 0; i < labels.length; i++) {
            float cx = step * i + step / 2;
            // Steps up to and including the current one take the done colour. The joining line
            // drawn next also takes this colour, so the line into a reached step is filled.
            paint.setColor(i + 1 <= currentState ? done : todo);
            if (i > 0) {
                // Runs from the right edge of the previous circle to the left edge of this one.
                // With step 100 and radius 24, step 2 gives 74 to 126.
                canvas.drawLine(cx - step + radius, cy, cx - radius, cy, paint);
            }
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(12 * density);
            // The number's baseline sits 4dp below the centre so the digit looks vertically
            // centred in the circle.
            canvas.drawText(String.valueOf(i + 1), cx, cy + 4 * density, paint);
            // Only the current step's label uses the done colour; every other label is grey.
            paint.setColor(i + 1 == currentState ? done : 0xFF666666);
            paint.setTextSize(11 * density);
            // At density 1.0, cy is 16 and the baseline is 42, inside the 56 px height.
            canvas.drawText(labels[i], cx, cy + radius + 14 * density, paint);
        }
    }
}
