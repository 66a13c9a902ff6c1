/*
 * Shows the chart on its own screen by hosting a ChartFragment that receives this activity's
 * intent extras, and closes itself when the device is turned back to portrait. The inner
 * OrientationListener does the closing. onResume enables it unless the landscape chart setting is
 * "1", and onPause disables it. The static current points at this activity from onStart to onStop,
 * and onDestroy clears MQS.isLandscapeOpen.
 */
package com.talrotia.android;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.chart.ChartFragment;
import app.fragment.BaseFragment;

import events.EventSource;

import app.server.AppSettings;

public class ChartActivity extends FragmentActivity implements EventSource.Listener, BaseFragment.BackHandlerInterface {
    /**
     * Gives code outside the activity a reference to the chart page while it is started; it is
     * null once the page has stopped.
     */
    public static FragmentActivity current;
    OrientationListener orientationListener;

    /**
     * Does nothing when the listener has not been built.
     */
    private void setOrientationListenerEnabled(boolean enabled) {
        OrientationEventListener listener = this.orientationListener;
        if (listener != null) {
            if (enabled) {
                listener.enable();
            } else {
                listener.disable();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved locale, so resources load in the app's chosen
        // language.
        super.attachBaseContext(LocaleContextWrapper.wrapContext(newBase, AppSettings.getLocale()));
    }

    @Override
    public void onEvent(EventSource source) {
    }

    /** ChartFragment is a BaseFragment, whose host must take its back handler. */
    @Override
    public void setBackHandlerFragment(BaseFragment fragment) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chart);
        Bundle extras = getIntent().getExtras();
        orientationListener = new OrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL);
        if (!orientationListener.canDetectOrientation()) {
            // The chart still opens; it just will not close itself when the device is rotated.
            Toast.makeText(this, "Can't Detect Orientation!", Toast.LENGTH_LONG).show();
        }
        Fragment fragment = new ChartFragment();
        fragment.setArguments(extras);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace leaves only this fragment in the container, under the tag TiChart so it can be
        // looked up.
        transaction.replace(R.id.main_content, fragment, "TiChart");
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MQS.isLandscapeOpen = false; // no landscape page is open: MainActivity's listener may open one again
    }

    @Override
    protected void onResume() {
        super.onResume();
        // landscapeChartMode is the Landscape chart setting (R.array.setting_chart_mode): with "1" (off,
        // portrait only) the listener stays off and rotation never closes the chart.
        setOrientationListenerEnabled(!"1".equals(AppSettings.landscapeChartMode));
    }

    @Override
    protected void onPause() {
        // Disabled before super.onPause, so no sensor callback can finish the activity while it is
        // paused.
        setOrientationListenerEnabled(false);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        current = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        current = null;
    }

    public class OrientationListener extends OrientationEventListener {

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        /**
         * Example: 90 or 270 (landscape) and -1 (unknown, such as a device lying flat) return
         * early, while 0, 30 or 340 finish the activity; the bounds 45, 135, 225 and 315 count as
         * landscape.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            // leave the chart once the device is held upright again
            if ((orientation >= 45 && orientation <= 135)
                    || (orientation >= 225 && orientation <= 315)
                    || orientation < 0) {
                return;
            }
            ChartActivity.this.finish();
        }
    }
}
