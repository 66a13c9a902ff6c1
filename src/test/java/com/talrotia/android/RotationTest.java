/*
 * Checks that, with the landscape chart switched on, the quote page's orientation handling opens
 * `ChartActivity` on a turn and finishes it when upright. MainActivity's lifecycle is kept in a
 * controller, so the test can pause, stop and restart it around the chart as Android would. The
 * loop does this twice to show the second turn still works after returning.
 */
package com.talrotia.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.quote2.QuoteMainFragment;
import stubs.StandIn;

/** With the landscape chart on (Settings), turning the phone on the quote page opens the chart and turning it upright closes it, each time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotationTest {

    @Test
    public void turningTheQuotePageOpensAndClosesTheChart() throws Exception {
        StandIn.start();
        ShellRun.launch("demo");
        // The controller is kept, not just the activity, because the loop drives MainActivity's
        // lifecycle later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, ShellRun.awaitStarted(MainActivity.class)).setup();
        MainActivity main = controller.get();
        // The menu entry with id 15 opens the page holding the chart-mode spinner, as the await on
        // `setting_chart_mode` confirms.
        MenuFragment.menuRadioGroup.findViewById(15).performClick();
        ShellRun.await(() -> main.findViewById(R.id.setting_chart_mode) != null);
        ((Spinner) main.findViewById(R.id.setting_chart_mode)).setSelection(0); // Landscape chart: On
        MenuFragment.menuRadioGroup.findViewById(22).performClick();
        ShellRun.await(() -> MQS.currentFragment instanceof QuoteMainFragment);
        for (int turn = 0; turn < 2; turn++) {
            // The listener is static on MainActivity but an instance field on ChartActivity.
            MainActivity.orientationListener.onOrientationChanged(90); // as the sensor reports a turn
            Intent started = ShellRun.awaitStarted(ChartActivity.class);
            // MainActivity goes to the background when the chart covers it.
            controller.pause().stop();
            ActivityController<ChartActivity> chart = Robolectric.buildActivity(ChartActivity.class, started).setup();
            chart.get().orientationListener.onOrientationChanged(0); // upright
            assertTrue(chart.get().isFinishing());
            // The order is the one Android uses when a finishing activity returns to the one
            // below: the chart pauses, MainActivity restarts and resumes, then the chart stops and
            // is destroyed.
            chart.pause();
            controller.restart().start().resume();
            chart.stop().destroy();
        }
    }
}
