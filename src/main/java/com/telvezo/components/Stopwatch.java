/*
 * Counts down in one-second ticks with an Android CountDownTimer and writes the current otp and
 * the seconds left as the two lines of its text. setOTP only redraws. start and restart begin a
 * fresh countdown from countdownSeconds, and stop cancels it without touching the code. started is
 * true from start until the timer finishes or stop runs.
 */
package com.telvezo.components;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a one-time code with the seconds left before it expires (setCountdownTime). When the
 * countdown ends the code is cleared and the listener is told.
 */
public class Stopwatch extends TextView {

    public interface OnCountdownFinishListener {
        void onCountdownFinish();
    }

    private OnCountdownFinishListener finishListener;
    private CountDownTimer timer;
    private int countdownSeconds = 60;
    private String otp = "";
    private boolean started;

    public Stopwatch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect at the next setOTP or start; a timer already running keeps the length it was
     * built with.
     */
    public void setCountdownTime(int seconds) {
        countdownSeconds = seconds;
    }

    public void setOnCountdownFinishListener(OnCountdownFinishListener listener) {
        finishListener = listener;
    }

    public void setOTP(String otp) {
        this.otp = otp;
        show(countdownSeconds);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        // Cancelling any earlier timer first keeps a single countdown running, so a second start
        // does not leave an old timer ticking and finishing.
        stop();
        started = true;
        show(countdownSeconds);
        timer = new CountDownTimer(countdownSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: 59,400 ms left gives (59400 + 999) / 1000 = 60, and
                // 400 ms gives 1.
                show((int) ((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                started = false;
                otp = "";
                show(0);
                if (finishListener != null) {
                    finishListener.onCountdownFinish();
                }
            }
        };
        timer.start();
    }

    public void restart() {
        start();
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        started = false;
    }

    private void show(int seconds) {
        setText(otp + "\n" + seconds + "s");
    }
}
