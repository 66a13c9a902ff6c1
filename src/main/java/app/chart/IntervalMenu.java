/*
 * Lets the user choose a chart interval from a popup menu. The constructor inflates the layout,
 * highlights the option that matches the current interval (daily when none matches), and attaches
 * one click listener to all eight options. updateMarket must be called before a click to get the
 * "A" minute codes. The two setters show or hide the minute group and the daily, weekly and
 * monthly group.
 */
package app.chart;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import app.chart.indicator.IndicatorUtils;
import com.telvezo.ssplus.android.huajin.R;

/**
 * Popup that reports the chosen interval as an "I"-prefixed code through onIntervalChanged, moves
 * the highlight to the clicked option, then dismisses itself.
 */
public class IntervalMenu extends PopupWindow {

    /**
     * The highlighted option; the constructor always sets it, because the default id is one of the
     * eight options.
     */
    protected View selectedView;

    /**
     * Set only by updateMarket and never reset to false on this instance.
     */
    private boolean shMarket = false;
    /**
     * Both flags start false to match the visible layout, so the setters act only when the
     * requested state differs.
     */
    private boolean intradayHidden;
    private boolean dailyGroupHidden;

    public IntervalMenu(Context c, final String currentInterval, final TiSettingsListener listener) {
        super();

        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.chart_interval_menu, null);

        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setContentView(view);

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Also covers optMin5 outside SH markets, and any other id reports "I5".
                String targetInterval = "I5";

                // Shanghai codes use the "A" variants of the minute intervals.
                switch (v.getId()) {
                case R.id.optMin1 /* 1min. */:
                    targetInterval = shMarket ? "I1A" : "I1";
                    break;
                case R.id.optMin5 /* 5min. */:
                    if (shMarket)
                        targetInterval = "I5A";
                    break;
                case R.id.optMin15 /* 15min */:
                    targetInterval = shMarket ? "I15A" : "I15";
                    break;
                case R.id.optMin30 /* 30min. */:
                    targetInterval = shMarket ? "I30A" : "I30";
                    // The plain 30-minute interval is always reported first.
                    listener.onIntervalChanged("I30");
                    break;
                case R.id.optMin60 /* 60min. */:
                    targetInterval = shMarket ? "I60A" : "I60";
                    // The plain 60-minute interval is always reported first.
                    listener.onIntervalChanged("I60");
                    break;
                case R.id.optDaily /* Daily. */:
                    // Daily, weekly and monthly use the same codes in every market;
                    // ChartHelper.buildChartRequest strips the "I" and sends 100, 101 or 102.
                    targetInterval = "I100";
                    break;
                case R.id.optWeekly /* Weekly. */:
                    targetInterval = "I101";
                    break;
                case R.id.optMonthly /* Monthly. */:
                    targetInterval = "I102";
                    break;
                }

                listener.onIntervalChanged(targetInterval);

                if (selectedView != null) {
                    selectedView.setBackgroundDrawable(null);
                }
                selectedView = v;
                selectedView.setBackgroundResource(R.drawable.roundrect_bg);
                IntervalMenu.this.dismiss();
            }
        };

        // Defaults to daily when currentInterval matches none of the IndicatorUtils checks.
        int defaultSelectedViewId = -1;

        if (IndicatorUtils.isInterval1(currentInterval)) {
            defaultSelectedViewId = R.id.optMin1;
        } else if (IndicatorUtils.isInterval5(currentInterval)) {
            defaultSelectedViewId = R.id.optMin5;
        } else if (IndicatorUtils.isInterval15(currentInterval)) {
            defaultSelectedViewId = R.id.optMin15;
        } else if (IndicatorUtils.isInterval30(currentInterval)) {
            defaultSelectedViewId = R.id.optMin30;
        } else if (IndicatorUtils.isInterval60(currentInterval)) {
            defaultSelectedViewId = R.id.optMin60;
        } else if (IndicatorUtils.isDaily(currentInterval)) {
            defaultSelectedViewId = R.id.optDaily;
        } else if (IndicatorUtils.isWeekly(currentInterval)) {
            defaultSelectedViewId = R.id.optWeekly;
        } else if (IndicatorUtils.isMonthly(currentInterval)) {
            defaultSelectedViewId = R.id.optMonthly;
        } else {
            defaultSelectedViewId = R.id.optDaily;
        }

        int[] views = new int[] { R.id.optMin1, R.id.optMin5, R.id.optMin15, R.id.optMin30, R.id.optMin60, R.id.optDaily, R.id.optWeekly, R.id.optMonthly };

        for (int id : views) {
            View v;

            if (id == defaultSelectedViewId) {
                v = selectedView = view.findViewById(id);
                selectedView.setBackgroundResource(R.drawable.roundrect_bg);
            } else {
                v = view.findViewById(id);
            }

            v.setOnClickListener(onClickListener);
        }
    }

    /**
     * Switches to the "A" codes only for codes starting with "SH."; a null or other code leaves
     * the current mode as it is.
     */
    public void updateMarket(String code) {
        if (code != null && code.startsWith("SH.")) {
            this.shMarket = true;
        }
    }

    /**
     * Hides the five minute options with GONE, or shows them again; repeating the current state
     * does nothing.
     */
    public void setIntradayHidden(boolean hidden) {
        if (hidden != intradayHidden) {
            intradayHidden = hidden;

            View view = getContentView();
            int visibility = View.VISIBLE;

            if (hidden) {
                visibility = View.GONE;
            }

            view.findViewById(R.id.optMin1).setVisibility(visibility);
            view.findViewById(R.id.optMin5).setVisibility(visibility);
            view.findViewById(R.id.optMin15).setVisibility(visibility);
            view.findViewById(R.id.optMin30).setVisibility(visibility);
            view.findViewById(R.id.optMin60).setVisibility(visibility);
        }
    }

    /**
     * Hides or shows the daily, weekly and monthly options in the same way as setIntradayHidden.
     */
    public void setDailyGroupHidden(boolean hidden) {
        if (hidden != dailyGroupHidden) {
            dailyGroupHidden = hidden;

            View view = getContentView();
            int visibility = View.VISIBLE;

            if (hidden) {
                visibility = View.GONE;
            }

            view.findViewById(R.id.optDaily).setVisibility(visibility);
            view.findViewById(R.id.optWeekly).setVisibility(visibility);
            view.findViewById(R.id.optMonthly).setVisibility(visibility);
        }
    }
}
