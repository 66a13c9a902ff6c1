/*
 * Shows an interactive price chart for one symbol, with a toolbar to pick the symbol, interval,
 * chart style and indicators, an on-screen code keyboard, and an OHLC readout for the selected
 * bar. User actions go through the TiSettingsListener built in setupListeners, which updates the
 * shared IndicatorSettings (chartParams), copies range, highlight and data into the ChartRenderer,
 * and asks it to repaint. Loading runs on MQS.threadPool20 through LoadChartTask and LoadNameTask,
 * and their results come back to the UI thread, where they are dropped if the symbol (and, for
 * chart data, the interval) has changed in the meantime. Streamed quotes arrive in onDataReceived
 * and are merged into the series through processData, or are queued in chartParams.records while
 * no series exists yet. Indicator choices, interval and chart type are saved to MQS.settingsPrefs
 * and read back in onCreateView.
 */
package app.chart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.android.ChartActivity;
import com.talrotia.chart.ui.ti.TiParameter;
import com.talrotia.chart.ui.ti.parameter.BBollParameter;
import com.talrotia.chart.ui.ti.parameter.DmiParameter;
import com.talrotia.chart.ui.ti.parameter.MaParameter;
import com.talrotia.chart.ui.ti.parameter.MacdParameter;
import com.talrotia.chart.ui.ti.parameter.ObvParameter;
import com.talrotia.chart.ui.ti.parameter.RocParameter;
import com.talrotia.chart.ui.ti.parameter.SarParameter;
import com.talrotia.chart.ui.ti.parameter.SriParameter;
import com.talrotia.chart.ui.ti.parameter.StcParameter;
import com.talrotia.chart.ui.ti.parameter.VolParameter;
import com.talrotia.chart.ui.ti.parameter.WillianParameter;
import com.talrotia.global.MQS;
import com.talrotia.network.http.HTTPConnectController;
import com.telvezo.ssplus.android.huajin.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.chart.indicator.IndicatorUtils;
import app.chart.indicator.PriceSeries;
import app.fragment.BaseFragment;
import app.fragment.RefreshContentFragment;
import app.quote.NullableTextRecord;
import app.quote4.StockFormatter;
import app.quote5.QuoteBatcher;
import app.ranking.QuoteHelper;
import app.server.AppSettings;
import app.server.ServerSession;
import chart2.DefaultIndicators;
import chart2.IndexDisplayState;
import chart2.ChartRenderer;
import chart2.ChartUtils;
import chart2.ViewScaler;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;

public class ChartFragment extends BaseFragment {

    /**
     * Code-entry keyboard. While it is visible, codeView shows the code being typed, and the
     * previous code and name are kept in savedCode and savedName.
     */
    private ViewGroup keyboardView;

    TextView codeView;

    TextView nameView;

    /**
     * Code and name shown before the keyboard opened. hideKeyboard puts them back when the
     * keyboard closes without Done.
     */
    private String savedCode;

    private String savedName;

    TextView timeView;

    TextView valueOView;

    TextView valueHView;

    TextView valueLView;

    TextView valueCView;

    TextView intervalView;

    TextView mainShapeView;

    TextView tisView;

    TextView proSticksView ;

    ImageView refreshIcon;

    ImageView searchIcon;

    Button hsiButton;

    Button ceiButton;

    Button cciButton;

    Button vhsButton;

    /**
     * Draws the chart on chartView. The handlers first write state to chartParams and then copy
     * range, highlight and data into this renderer before calling requestRepaint.
     */
    ChartRenderer chartController;

    /**
     * Shared state for the current chart: symbol, interval id, chart type, series, scale range,
     * highlight and the two indicator lists. Background tasks compare its symbol and interval to
     * decide whether their result is still wanted. onDataReceived and LoadChartTask also lock on
     * it.
     */
    private IndicatorSettings chartParams;

    /**
     * Set from IndicatorUtils.getChartKey only while the interval is intraday, and null otherwise.
     */
    private NullableTextRecord indicatorData;

    /**
     * One default parameter object per indicator. paramForName returns these same instances, so
     * the objects held in the overlay and sub lists are the ones that later removals look for.
     */
    private DefaultIndicators.IndicatorSet tiParams;

    /**
     * Central handler created in setupListeners. The touch listener, the menus, the keyboard and
     * the background results all drive the chart through it.
     */
    TiSettingsListener chartListener;

    /**
     * Static so that LoadNameTask can post to it. onDestroyView sets it to null, and the task then
     * skips posting.
     */
    static SurfaceView chartView;

    /**
     * Taken from the "isForFuture" argument. When true, tapping the code opens a futures list
     * dialog instead of the keyboard.
     */
    private boolean isForFuture = false;

    /**
     * Display names for the "HSIS." index codes. initNameMap fills it, and updateCodeDisplay reads
     * it for Index-type symbols.
     */
    private Map<String, String> nameMap = new HashMap<String, String>();

    /**
     * The OHLC readout always shows three decimals, so 12.5 becomes 12.500.
     */
    DecimalFormat priceFormat = new DecimalFormat("0.000");

    /**
     * Drives a fling after an axis drag. ACTION_UP starts it, continueFling reads its offsets, and
     * stopFling aborts it when a new touch begins.
     */
    Scroller scroller = null;
    /**
     * Created lazily by trackVelocity and recycled by releaseVelocity once a fling has started.
     */
    private VelocityTracker velocityTracker = null;

    /**
     * Supplies the scale factor used for popup sizes, text sizes and drawables, relative to the
     * fixed reference values given here.
     */
    private ViewScaler sizeHelper = new ViewScaler(1196, 700, 0.5f);

    /**
     * Scroller x position from the previous fling step. The pixel difference to the new x is
     * turned into a shift in bar index.
     */
    private int lastScrollX;

    /**
     * Every touch event is fed in, so the velocity read at ACTION_UP reflects the whole gesture.
     */
    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Closes the code keyboard and restores the code and name that were shown before it opened. It
     * runs on chart touches and when a menu opens, and does nothing if the keyboard is already
     * hidden.
     */
    private void hideKeyboard() {
        if (keyboardView != null && keyboardView.getVisibility() == View.VISIBLE) {
            keyboardView.setVisibility(View.GONE);
            nameView.setText(savedName);
            codeView.setText(savedCode);
        }
    }

    /**
     * Maps a saved indicator key to the shared default parameter in tiParams, and returns null for
     * an unknown key. initParams uses it to restore saved indicators.
     */
    private TiParameter paramForName(String key) {
        if (MQS.smaIndicator.equals(key)) {
            return tiParams.ma;
        } else if (MQS.sarIndicator.equals(key)) {
            return tiParams.sar;
        } else if (MQS.bbollIndicator.equals(key)) {
            return tiParams.bBoll;
        } else if (MQS.dmiIndicator.equals(key)) {
            return tiParams.dmi;
        } else if (MQS.macdIndicator.equals(key)) {
            return tiParams.macd;
        } else if (MQS.obvIndicator.equals(key)) {
            return tiParams.obv;
        } else if (MQS.rocIndicator.equals(key)) {
            return tiParams.roc;
        } else if (MQS.sriIndicator.equals(key)) {
            return tiParams.sri;
        } else if (MQS.stcFastIndicator.equals(key)) {
            return tiParams.stc;
        } else if (MQS.stcSlowIndicator.equals(key)) {
            return tiParams.stcSecond;
        } else if (MQS.volIndicator.equals(key)) {
            return tiParams.vol;
        } else if (MQS.willianIndicator.equals(key)) {
            return tiParams.williams;
        }
        return null;
    }

    /**
     * Reverse of paramForName for sub-chart indicators only, giving the key stored under
     * downTiChartKey. MaParameter, BBollParameter and SarParameter are not listed, so they map to
     * null.
     */
    private String nameOfParam(TiParameter param) {
        if (param instanceof DmiParameter) {
            return MQS.dmiIndicator;
        } else if (param instanceof MacdParameter) {
            return MQS.macdIndicator;
        } else if (param instanceof ObvParameter) {
            return MQS.obvIndicator;
        } else if (param instanceof RocParameter) {
            return MQS.rocIndicator;
        } else if (param instanceof SriParameter) {
            return MQS.sriIndicator;
        } else if (param instanceof StcParameter) {
            // Both stochastic keys share StcParameter. A getType of 1 picks the fast key, and any
            // other value picks the slow one.
            StcParameter p = (StcParameter) param;
            if (p.getType() == 1) {
                return MQS.stcFastIndicator;
            } else {
                return MQS.stcSlowIndicator;
            }
        } else if (param instanceof VolParameter) {
            return MQS.volIndicator;
        } else if (param instanceof WillianParameter) {
            return MQS.willianIndicator;
        }
        return null;
    }

    /**
     * Clears the map first, so running it again on each onCreateView replaces the names with
     * strings in the current language.
     */
    private void initNameMap() {
        nameMap.clear();
        nameMap.put("HSIS.HSI", MQS.appResources.getString(R.string.hsiString));
        nameMap.put("HSIS.CEI", MQS.appResources.getString(R.string.ceiString));
        nameMap.put("HSIS.CCI", MQS.appResources.getString(R.string.cciString));
        nameMap.put("HSIS.FSI", MQS.appResources.getString(R.string.hsfString));
        nameMap.put("HSIS.USI", MQS.appResources.getString(R.string.hsuString));
        nameMap.put("HSIS.PSI", MQS.appResources.getString(R.string.hspString));
        nameMap.put("HSIS.CSI", MQS.appResources.getString(R.string.hsciString));
        nameMap.put("HSIS.VHS", MQS.appResources.getString(R.string.vhsString));
    }

    /**
     * Wires up the code keyboard. The digit buttons edit codeView directly, while the index
     * shortcuts, delete and Done share one listener. Done turns the typed text into a symbol and
     * hands it to chartListener.
     */
    private void setupKeyboard(final ViewGroup vg) {
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.kb_hsi:
                    case R.id.kb_cei:
                    case R.id.kb_cci:
                    case R.id.kb_vhs:
                        // For a non-streaming user, an index shortcut also switches the interval
                        // to I100. This matches onCreateView, which forces I100 for "HSIS."
                        // symbols.
                        if (chartParams != null && !MQS.isStreamingUser()) {
                            chartParams.setIndexId("I100");
                            updateIntervalLabel("I100");
                        }
                        // The shortcut replaces the whole code with the button's label, for
                        // example "HSI".
                        codeView.setText(((Button) view).getText());
                        break;
                    case R.id.kb_del:
                        CharSequence text = codeView.getText();
                        String base = text.toString();
                        // An index label is deleted as a whole. Any other code loses its last
                        // character, and an empty code stays empty.
                        if ("HSI".equals(base) || "CEI".equals(base) || "CCI".equals(base) || "VHS".equals(base)) {
                            codeView.setText("");
                        } else if (text.length() > 0) {
                            codeView.setText(text.subSequence(0, text.length() - 1));
                        }
                        break;
                    case R.id.kb_done:
                        String code = codeView.getText()
                                .toString()
                                .trim();
                        // Empty input shows a toast and returns early, leaving the keyboard open.
                        if (code.equals("")) {
                            Toast.makeText(MQS.appContext, R.string.invalidCodeInformation, Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        // Shortcut labels become "HSIS." symbols and get their display name. Other
                        // codes clear the name and get the "SH." prefix only when they are exactly
                        // six characters long, so "123456" becomes "SH.123456" while "12345" stays
                        // "12345".
                        boolean isIndex = true;
                        if ("HSI".equals(code)) {
                            nameView.setText(MQS.appResources.getString(R.string.hsiString));
                            code = "HSIS." + code;
                        } else if ("CEI".equals(code)) {
                            nameView.setText(MQS.appResources.getString(R.string.ceiString));
                            code = "HSIS." + code;
                        } else if ("CCI".equals(code)) {
                            nameView.setText(MQS.appResources.getString(R.string.cciString));
                            code = "HSIS." + code;
                        } else if ("VHS".equals(code)) {
                            nameView.setText(MQS.appResources.getString(R.string.vhsString));
                            code = "HSIS." + code;
                        } else {
                            isIndex = false;
                            nameView.setText("");
                            if (code.length() == 6) {
                                code = "SH." + code;
                            }
                        }

                        // onSymbolChanged ignores a code equal to the current symbol. Otherwise it
                        // unsubscribes the old pair, switches the symbol and starts a reload.
                        chartListener.onSymbolChanged(code);
                        if (!isIndex) {
                            // Only plain codes are stored as the current stock code; index
                            // shortcuts never are.
                            MQS.currentStockCode = code;
                        }
                        vg.setVisibility(View.GONE);
                        // Runs after onSymbolChanged, so LoadNameTask reads the new symbol.
                        loadCodeName(chartParams);
                        break;
                }
            }
        };

        // Each digit button gets its own listener, which captures that button's digit string.
        Button[] digits = new Button[10];
        digits[0] = (Button) vg.findViewById(R.id.kb_0);
        digits[1] = (Button) vg.findViewById(R.id.kb_1);
        digits[2] = (Button) vg.findViewById(R.id.kb_2);
        digits[3] = (Button) vg.findViewById(R.id.kb_3);
        digits[4] = (Button) vg.findViewById(R.id.kb_4);
        digits[5] = (Button) vg.findViewById(R.id.kb_5);
        digits[6] = (Button) vg.findViewById(R.id.kb_6);
        digits[7] = (Button) vg.findViewById(R.id.kb_7);
        digits[8] = (Button) vg.findViewById(R.id.kb_8);
        digits[9] = (Button) vg.findViewById(R.id.kb_9);
        for (int i = 0; i < 10; ++i) {
            final String numberStr = String.valueOf(i);
            digits[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the code starts with "0", the press only clears it and the digit is not
                    // added.
                    if (codeView.getText()
                            .toString()
                            .startsWith("0")) {
                        codeView.setText("");
                    } else {
                        // Text that doesn't start with a digit, such as an index label, is cleared
                        // before the new digit is added.
                        if (codeView.getText()
                                .length() > 0 && !Character.isDigit(codeView.getText()
                                .toString()
                                .charAt(0))) {
                            codeView.setText("");
                        }
                        int selectionStart = codeView.getSelectionStart();
                        int selectionEnd = codeView.getSelectionEnd();
                        // With no selection, the digit is appended while the code is shorter than
                        // maxCount: 5, or 6 under the ASHARE_STREAMING and ASHARE_BMP A-share
                        // types. A "0" is never appended to an empty code, so pressing 0 first
                        // does nothing.
                        if (selectionStart == selectionEnd) {
                            int maxCount = 5;
                            if (MQS.AShare_Type.ASHARE_STREAMING == MQS.getAShareType()
                                    || MQS.AShare_Type.ASHARE_BMP == MQS.getAShareType())
                                maxCount = 6;
                            if (codeView.getText()
                                    .length() < maxCount) {
                                codeView.append((numberStr.equals("0") && codeView.getText()
                                        .length() == 0) ? "" : numberStr);
                            }
                        } else if (selectionStart > selectionEnd) {
                            ((StringBuffer) codeView.getText()).replace(selectionEnd, selectionStart, numberStr);
                        } else if (selectionStart < selectionEnd) {
                            ((StringBuffer) codeView.getText()).replace(selectionStart, selectionEnd, numberStr);
                        }
                    }
                }
            });
        }
        vg.findViewById(R.id.kb_hsi)
                .setOnClickListener(listener);
        vg.findViewById(R.id.kb_cei)
                .setOnClickListener(listener);
        vg.findViewById(R.id.kb_cci)
                .setOnClickListener(listener);
        vg.findViewById(R.id.kb_vhs)
                .setOnClickListener(listener);
        vg.findViewById(R.id.kb_del)
                .setOnClickListener(listener);
        vg.findViewById(R.id.kb_done)
                .setOnClickListener(listener);
    }

    /**
     * Builds chartListener and the touch and click listeners. It needs the views found in
     * onCreateView, and it runs before the saved settings are applied, so chartListener exists
     * before any task can report back.
     */
    private void setupListeners() {
        chartListener = new TiSettingsListener() {

            // Removes an indicator. Its cached outputs are first dropped from the series, then it
            // leaves the overlay or sub list. For a sub indicator, the saved key set under
            // downTiChartKey is updated as well.
            public void onParamRemoved(boolean main, TiParameter param) {
                IndicatorSettings iparams = chartParams;
                iparams.getSeries().removeCachedOutputs(param);
                if (main) {
                    List<TiParameter> overlays = iparams.getOverlayParams();
                    overlays.remove(param);
                    chartController.setOverlayIndicators(overlays);
                } else {
                    List<TiParameter> sub = iparams.getSubParams();
                    // A copy is edited, because the set returned by SharedPreferences.getStringSet
                    // must not be modified in place.
                    Set<String> chartSet = new HashSet<String>(MQS.settingsPrefs.getStringSet(MQS.downTiChartKey,
                            new HashSet<String>()));
                    String key = nameOfParam(param);
                    if (key != null) {
                        chartSet.remove(key);
                    }
                    MQS.settingsPrefs.edit()
                            .putStringSet(MQS.downTiChartKey, chartSet)
                            .commit();
                    sub.remove(param);
                    chartController.setSubIndicators(sub);
                }
                // The data is set again so that the renderer redraws without the removed
                // indicator.
                chartController.setData(iparams.getSeries());
                chartController.requestRepaint();
            }

            // Runs on the UI thread after streamed data has been merged and the indicators
            // recalculated. When shouldScroll is set, the window keeps its width and moves so that
            // its right edge is the new bar count: with 120 bars and a window 50 wide, the range
            // becomes 70 to 120.
            public void onSeriesUpdated(final IndicatorSettings iparams, final int start, boolean shouldScroll) {
                final PriceSeries series = iparams.getSeries();
                chartController.setData(series);
                if (shouldScroll) {
                    if (series != null) {
                        double[] scale = chartController.getRange();
                        double right = series.size();
                        double left = (right - (scale[1] - scale[0]));
                        iparams.setScaleRange(left, right);
                        double[] domain = iparams.getScaleRange();
                        chartController.setRange(domain[0], domain[1]);
                    }
                }

                // Posted so that the readout and repaint run after the current message. A stored
                // point index of -1 makes the readout show the last bar.
                if (chartView != null) chartView.post(new Runnable() {
                    public void run() {
                        showBarInfo(iparams.getPointIndex());
                        chartController.requestRepaint();
                    }
                });
            }

            // Switches to another symbol. unsubscribeChart must run before setSymbol so the
            // unsubscribe uses the old symbol and interval. setSymbol can change the interval,
            // which is why the label is refreshed on a change. The reload comes last.
            public void onSymbolChanged(String symbol) {
                IndicatorSettings params = chartParams;
                if (symbol.equals(params.getSymbol())) return;

                String indexId = params.getIndexId();
                unsubscribeChart(params);
                params.setSymbol(symbol);
                if (!indexId.equals(params.getIndexId())) updateIntervalLabel(params.getIndexId());
                updateCodeDisplay(symbol);
                chartController.setData(params.getSeries());
                double[] scale = params.getScaleRange();
                chartController.setRange(scale[0], scale[1]);
                double[] hl = params.getHighlight();
                chartController.setHighlight(hl[0], hl[1]);
                showBarInfo(params.getPointIndex());
                chartController.requestRepaint();
                // Intraday intervals keep a chart key for the new symbol, and other intervals
                // clear it.
                if (IndicatorUtils.isIntraday(params.getIndexId())) {
                    indicatorData = IndicatorUtils.getChartKey(symbol);
                } else {
                    indicatorData = null;
                }
                loadChartData(params);
            }

            // Applies a new visible bar range from a pinch, drag or fling. A range starting before
            // -1 or ending past the data size is ignored, and so is a range equal to the current
            // one, which avoids a needless repaint.
            public void onScaleRangeChanged(double start, double last) {
                if (start < -1 || last > chartController.getDataSize()) {
                    return;
                }
                IndicatorSettings params = chartParams;
                double[] oldScale = params.getScaleRange();
                if (oldScale != null && oldScale.length == 2 && start == oldScale[0] && last == oldScale[1]) {
                    return;
                }
                params.setScaleRange(start, last);
                double[] rg = params.getScaleRange();
                chartController.setRange(rg[0], rg[1]);
                chartController.requestRepaint();
            }

            // Installs a freshly loaded series and shows its last 50 bars, with toIndex at least
            // 10 and fromIndex at least -0.5. For example, 200 bars give 150 to 200, 30 bars give
            // -0.5 to 30, and an empty series gives -0.5 to 10. A null series keeps the stored
            // range.
            public void onSeriesChanged(IndicatorSettings iparams, PriceSeries series) {
                iparams.setSeries(series);
                if (series != null) {
                    double defaultRows = 50;
                    double toIndex = Math.max(series.size(), 10d);
                    double fromIndex = Math.max(-.5d, toIndex - defaultRows);
                    iparams.setScaleRange(fromIndex, toIndex);
                }
                double[] rg = iparams.getScaleRange();
                chartController.setRange(rg[0], rg[1]);
                chartController.setData(series);

                showBarInfo(iparams.getPointIndex());
                chartController.requestRepaint();
            }

            // Sets the crosshair to the given bar index and price. NaN clears it, and point
            // index -1 makes showBarInfo fall back to the last bar. The index is rounded to the
            // nearest bar.
            public void onHighlightChanged(double index, double price) {
                IndicatorSettings params = chartParams;
                params.setHighlight(index, price);
                if (Double.isNaN(index)) {
                    params.setPointIndex(-1);
                } else {
                    params.setPointIndex((int) Math.round(index));
                }
                double[] hl = params.getHighlight();
                chartController.setHighlight(hl[0], hl[1]);
                showBarInfo(params.getPointIndex());
                chartController.requestRepaint();
            }

            // Saves the chosen interval and reloads. As in onSymbolChanged, unsubscribeChart runs
            // before setIndexId so that it unsubscribes the old pair. The renderer shows whatever
            // series chartParams holds until LoadChartTask delivers the new one.
            public void onIntervalChanged(String interval) {
                IndicatorSettings params = chartParams;
                if (interval.equals(params.getIndexId())) return;

                MQS.settingsPrefs.edit()
                        .putString(MQS.intervalChartKey, interval)
                        .commit();
                unsubscribeChart(params);
                params.setIndexId(interval);
                updateIntervalLabel(interval);
                chartController.setData(params.getSeries());
                showBarInfo(params.getPointIndex());
                double[] rg = params.getScaleRange();
                chartController.setRange(rg[0], rg[1]);
                double[] hl = params.getHighlight();
                chartController.setHighlight(hl[0], hl[1]);
                chartController.requestRepaint();
                loadChartData(params);
            }

            // Adds an indicator. When a series exists, its values are computed into the series
            // cache right away; otherwise LoadChartTask computes them with the rest on the next
            // load. An overlay's key is saved as the single upTiChartKey value (null for parameter
            // types other than MA, BBoll and SAR), while a sub indicator's key is added to the
            // downTiChartKey set.
            public void onParamAdded(boolean main, TiParameter param) {
                IndicatorSettings iparams = chartParams;
                PriceSeries series = iparams.getSeries();
                if (series != null) {
                    IndicatorUtils.calculate(series, param, series.getCache());
                }
                if (main) {
                    iparams.getOverlayParams()
                            .add(param);
                    chartController.setOverlayIndicators(iparams.getOverlayParams());
                    String tiChartKey = null;
                    if (param instanceof MaParameter) {
                        tiChartKey = MQS.smaIndicator;
                    } else if (param instanceof BBollParameter) {
                        tiChartKey = MQS.bbollIndicator;
                    } else if (param instanceof SarParameter) {
                        tiChartKey = MQS.sarIndicator;
                    }
                    MQS.settingsPrefs.edit()
                            .putString(MQS.upTiChartKey, tiChartKey)
                            .commit();
                } else {
                    iparams.getSubParams()
                            .add(param);
                    chartController.setSubIndicators(iparams.getSubParams());
                    Set<String> indicatorSet = new HashSet<String>(MQS.settingsPrefs.getStringSet(MQS.downTiChartKey,
                            new HashSet<String>()));
                    indicatorSet.add(nameOfParam(param));
                    MQS.settingsPrefs.edit()
                            .putStringSet(MQS.downTiChartKey, indicatorSet)
                            .commit();
                }
                chartController.setData(series);
                chartController.requestRepaint();
            }

            // Switches the chart style ("Candle", "HighLow", "Line", "Area"), which is kept as the
            // settings' chart type.
            public void onChartTypeChanged(String chartType) {
                IndicatorSettings params = chartParams;
                if (chartType.equals(params.getChartType())) return;

                MQS.settingsPrefs.edit()
                        .putString(MQS.mainChartTypeKey, chartType)
                        .commit();
                params.setChartType(chartType);
                updateShapeLabel(chartType);
                chartController.setChartType(params.getChartType());
                chartController.requestRepaint();
            }

            // Clears the highlight, series and range, then reloads from scratch. Refresh,
            // proSticks and onResume all use it. onSeriesChanged later sets a default window for
            // the new series.
            public void onReset() {
                IndicatorSettings params = chartParams;
                params.setPointIndex(-1);
                params.setHighlight(Double.NaN, Double.NaN);
                params.setSeries(null);
                params.setScaleRange(0, 0);
                loadChartData(params);
            }

            // Result of LoadNameTask. Only the code display is refreshed here, from the settings'
            // symbol.
            public void onExtrasChanged(IndicatorSettings params, HashMap<String, String> map) {
                updateCodeDisplay(params.getSymbol());
            }
        };

        // Chart Gesture Listeners here :
        chartView.setOnTouchListener(new View.OnTouchListener() {
            // Bar-index values under the touch points. startValue is also the reference point for
            // drag deltas.
            double startValue;
            double endValue;
            // Maps the two finger positions to the bar indexes that lay under them when the pinch
            // began, so moving the fingers keeps those bars under the fingers.
            ChartUtils.LinearMapper linearMapper;
            float x1;
            float x2;
            // -1 is idle, 0 is an axis drag, 1 is a crosshair on the main panel, and 2 is a pinch
            // zoom.
            int touchMode = -1;

            public boolean onTouch(View v, MotionEvent event) {
                trackVelocity(event);
                hideKeyboard();

                // Until a non-empty series is loaded, touches are not handled, but each one still
                // feeds the velocity tracker and closes the keyboard.
                if (chartParams.getSeries() == null || chartParams.getSeries()
                        .size() == 0) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
                    // Second finger down: start pinch zoom
                    stopFling();
                    // A second finger ends any crosshair, then records which bar indexes lie under
                    // the two fingers.
                    if (touchMode == 1) {
                        chartListener.onHighlightChanged(Double.NaN, Double.NaN);
                    }
                    x1 = event.getX(0);
                    x2 = event.getX(1);
                    startValue = chartController.xRange.toValue(x1);
                    endValue = chartController.xRange.toValue(x2);
                    double start = startValue;
                    double end = endValue;
                    linearMapper = new ChartUtils.LinearMapper();
                    linearMapper.setDomain(start, end);
                    touchMode = 2;
                    return true;
                } else if (event.getPointerCount() == 2) {
                    // Pinch zoom
                    if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                        touchMode = -1;
                    } else if (touchMode == 2) {
                        // The grid's left and right pixel edges are mapped through the finger
                        // mapping to get the new range, clamped to -1 and to the data size (taken
                        // as at least 10). The window is kept at least 10 bars wide: for example,
                        // i1 = 3 and i2 = 8 become i1 = 0 and i2 = 10.
                        double dataSize = Math.max(10, chartController.getDataSize());
                        linearMapper.setPixelRange(event.getX(0), event.getX(1));
                        double i1 = Math.max(-1, linearMapper.toValue(chartController.grid.getMin(0)));
                        double i2 = Math.min(dataSize, linearMapper.toValue(chartController.grid.getMax(0)));
                        if (i2 < 10) {
                            i2 = 10;
                        }
                        if (i2 - i1 < 10) {
                            i1 = i2 - 10;
                        }
                        chartListener.onScaleRangeChanged(i1, i2);
                    }
                }

                // A single finger on the main panel (panel 0) starts a crosshair at the nearest
                // bar, capped at the last bar. A touch past grid.getEnd(0) starts an axis drag,
                // and touches elsewhere start nothing.
                if (event.getAction() == MotionEvent.ACTION_DOWN && touchMode != 2) {
                    stopFling();
                    if (event.getPointerCount() != 1) {
                        return true;
                    }
                    startValue = chartController.xRange.toValue(event.getX());
                    if (chartController.getPanelAt((int) event.getX(), (int) event.getY()) == 0) {
                        int roundedIndex = Math.min(chartParams.getSeries()
                                .size() - 1, Double.valueOf(Math.round(startValue)).intValue());
                        if (roundedIndex >= 0) {
                            chartListener.onHighlightChanged(roundedIndex, chartParams.getSeries()
                                    .getClose()
                                    .get(roundedIndex));
                            touchMode = 1;
                        }
                    } else {
                        // Drag XAXis
                        if (event.getY() > chartController.grid.getEnd(0)) {
                            touchMode = 0;
                        }
                    }
                    return true;
                } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                    // Drag main chart
                    if (touchMode == 0) {
                        // The finger's movement in bar units shifts the window, and the shift is
                        // cut so the left edge stays at or above -1 and the right edge at or below
                        // the data size. With domain 5 to 55 and a delta of 8, delta becomes 6 and
                        // the range becomes -1 to 49. startValue is reset so the next move counts
                        // only new movement.
                        double newValue = chartController.xRange.toValue(event.getX());
                        double delta = newValue - startValue;
                        double[] domain = chartController.xRange.getDomain();
                        if ((domain[0] - delta < -1)) {
                            delta = 1 + domain[0];
                        } else if (domain[1] - delta > chartController.getDataSize()) {
                            delta = domain[1] - chartController.getDataSize();
                        }
                        chartListener.onScaleRangeChanged(domain[0] - delta, domain[1] - delta);
                        startValue = chartController.xRange.toValue(event.getX());
                    } else if (touchMode == 1) {
                        // The crosshair follows the finger's bar, kept inside the window and the
                        // series. The index is at least ceil(domain[0]) and at least 0, and at
                        // most the truncated domain[1] and the last bar.
                        startValue = chartController.xRange.toValue(event.getX());
                        double[] domain = chartController.xRange.getDomain();
                        int minIndex = Math.max(0, (int) Math.ceil(domain[0]));
                        int maxIndex = Math.max(minIndex, Double.valueOf(Math.round(startValue))
                                .intValue());
                        minIndex = Math.min(Math.min(chartParams.getSeries()
                                .size() - 1, (int) domain[1]), maxIndex);

                        if (minIndex >= 0) {
                            chartListener.onHighlightChanged(minIndex,
                                    chartParams.getSeries()
                                            .getClose()
                                            .get(minIndex));
                        }
                    }
                } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    // Lifting the finger ends a crosshair, or turns an axis drag into a fling
                    // using the velocity in pixels per second. continueFling then converts the
                    // scroller positions into range shifts.
                    if (touchMode == 1) {
                        chartListener.onHighlightChanged(Double.NaN, Double.NaN);
                    } else if (touchMode == 0) {
                        velocityTracker.computeCurrentVelocity(1000);
                        lastScrollX = (int) event.getX();
                        scroller.fling((int) event.getX(), (int) event.getY(), // start
                                (int) velocityTracker.getXVelocity(), (int) velocityTracker.getYVelocity(), // velocities
                                -10000, 10000, // x
                                -10000, 10000); // y
                        releaseVelocity();
                    }
                    touchMode = -1;
                    linearMapper = null;
                }
                // Only ACTION_DOWN with data and the second-finger start return true; all other
                // events return false here.
                return false;
            }
        });

        // Handles the toolbar. Refresh and proSticks reload through onReset, and the code label
        // and search icon open the keyboard or the futures dialog. The interval, style and
        // indicator items each open a popup, sized with sizeHelper and shown below the tapped
        // view.
        View.OnClickListener menuListener = new View.OnClickListener() {
            public void onClick(View view) {
                PopupWindow popup;
                int lyHeight = 0;
                switch (view.getId()) {
                    case R.id.refreshTv:
                        chartListener.onReset();
                        return;
                    case R.id.codeTv:
                    case R.id.search_icon:
                        if (isForFuture)
                            showCodeDialog(ChartActivity.current);
                        else {
                            // Opening the keyboard saves the shown code and name so that
                            // hideKeyboard can restore them, then clears both for typing.
                            if (keyboardView.getVisibility() != View.VISIBLE) {
                                savedCode = "" + codeView.getText();
                                savedName = "" + nameView.getText();
                                nameView.setText("");
                                codeView.setText("");
                                keyboardView.setVisibility(View.VISIBLE);
                            }
                        }
                        return;
                    case R.id.intervalTv:
                        hideKeyboard();
                        IntervalMenu im = new IntervalMenu(ChartActivity.current, chartParams.getIndexId(),
                                chartListener);
                        popup = im;
                        im.updateMarket(chartParams.getSymbol());
                        // Futures hide the daily group and get a shorter popup: 250 instead of 400
                        // units before scaling by sizeHelper.
                        boolean isFuture = chartParams.isFuture();
                        // "HSIS." index symbols hide the intraday intervals, except for a streaming
                        // user.
                        boolean shouldHideIntraday = (chartParams.getSymbol() != null && chartParams.getSymbol()
                                .startsWith("HSIS."));
                        if (shouldHideIntraday) {
                            shouldHideIntraday = !MQS.isStreamingUser();
                        }
                        im.setIntradayHidden(shouldHideIntraday);
                        im.setDailyGroupHidden(isFuture);
                        lyHeight = 400;
                        popup.setOutsideTouchable(false);
                        popup.setWidth(Math.round(150 * sizeHelper.getScale()));
                        if (isFuture) {
                            lyHeight = 250;
                        }
                        lyHeight = Math.round(lyHeight * sizeHelper.getScale());
                        break;
                    case R.id.mainShpaeTv:
                        hideKeyboard();
                        popup = new MainShapeMenu(ChartActivity.current, chartParams.getChartType(), chartListener);
                        lyHeight = 240;
                        popup.setOutsideTouchable(false);
                        popup.setWidth(Math.round(200 * sizeHelper.getScale()));
                        lyHeight = Math.round(lyHeight * sizeHelper.getScale());
                        break;
                    case R.id.tisTv:
                        hideKeyboard();
                        popup = new TiMenuPopup(ChartActivity.current, chartParams.getOverlayParams(), chartParams
                                .getSubParams(), chartListener, tiParams);
                        lyHeight = 400;
                        popup.setOutsideTouchable(false);
                        popup.setWidth(Math.round(500 * sizeHelper.getScale()));
                        lyHeight = Math.round(lyHeight * sizeHelper.getScale());
                        break;
                    case R.id.proSticksChartTv:
                        chartListener.onReset();
                        return;
                    default:
                        return;
                }
                // Only the three popup cases reach this point, since every other case returned
                // above.
                popup.setHeight(lyHeight);
                sizeHelper.scaleView(popup.getContentView());
                popup.showAsDropDown(view);
            }
        };
        searchIcon.setOnClickListener(menuListener);
        codeView.setOnClickListener(menuListener);
        intervalView.setOnClickListener(menuListener);
        mainShapeView.setOnClickListener(menuListener);
        tisView.setOnClickListener(menuListener);
        proSticksView.setOnClickListener(menuListener);
        refreshIcon.setOnClickListener(menuListener);
        setupKeyboard(keyboardView);
    }

    /**
     * Fetches extra data for chartParams' symbol off the UI thread. The result reaches
     * onExtrasChanged through NameResultRunnable.
     */
    private void loadCodeName(IndicatorSettings params) {
        MQS.threadPool20.execute(new LoadNameTask(this, params));
    }

    /**
     * Returns the tracker to its pool. trackVelocity obtains a new one on the next touch.
     */
    private void releaseVelocity() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Fills the readout for one bar, where -1 means the last bar. A 12-character date is rebuilt
     * from characters 6-8, 4-6 and 0-4 joined by "/", followed by two spaces and characters 8-10
     * and 10-12 joined by ":". An 8-character date keeps only the "/" part.
     */
    private void showBarInfo(int index) {
        chartController.setSelectedIndex(index);
        if (index == -1) {
            index = chartController.getDataSize() - 1;
        }
        PriceSeries series = chartParams.getSeries();
        // With no series, or an empty one (index still -1 after the fallback), all readout fields
        // are blanked.
        if (series != null && index >= 0) {
            String dateStr = series.getDates()
                    .get(index);
            // For the last bar, the text comes from series.getCode() rather than from the dates
            // list.
            if (index == series.size() - 1) {
                dateStr = series.getCode();
            }
            if (dateStr != null && dateStr.length() == 12) {
                StringBuffer timeBuffer = new StringBuffer(dateStr.substring(6, 8));
                timeBuffer.append("/");
                timeBuffer.append(dateStr.substring(4, 6));
                timeBuffer.append("/");
                timeBuffer.append(dateStr.substring(0, 4));
                timeBuffer.append("  ");
                timeBuffer.append(dateStr.substring(8, 10));
                timeBuffer.append(":");
                timeBuffer.append(dateStr.substring(10, 12));
                dateStr = timeBuffer.toString();
            } else if (dateStr.length() == 8) {
                StringBuffer timeBuffer = new StringBuffer(dateStr.substring(6, 8));
                timeBuffer.append("/");
                timeBuffer.append(dateStr.substring(4, 6));
                timeBuffer.append("/");
                timeBuffer.append(dateStr.substring(0, 4));
                dateStr = timeBuffer.toString();
            }
            timeView.setText(dateStr);
            valueOView.setText(priceFormat.format(series.getOpen()
                    .get(index)));
            valueHView.setText(priceFormat.format(series.getHigh()
                    .get(index)));
            valueLView.setText(priceFormat.format(series.getLow()
                    .get(index)));
            valueCView.setText(priceFormat.format(series.getClose()
                    .get(index)));
        } else {
            timeView.setText("");
            valueOView.setText("");
            valueHView.setText("");
            valueLView.setText("");
            valueCView.setText("");
        }
    }

    /**
     * Queues a full reload on MQS.threadPool20. LoadChartTask itself checks whether the symbol and
     * interval are still current.
     */
    private void loadChartData(IndicatorSettings iparams) {
        MQS.threadPool20.execute(new LoadChartTask(this, iparams));
    }

    /**
     * Only unsubscribes the quote for the current symbol and interval for a streaming user. It is
     * called before either of them changes, and on stop.
     */
    private void unsubscribeChart(IndicatorSettings params) {
        if (MQS.isStreamingUser()) {
            ChartHelper.unsubscribeQuote(params.getSymbol(), params.getIndexId());
        }
    }

    /**
     * Merges one streamed quote map into the series. Intraday intervals go through mergeHistory,
     * long-period intervals through appendLatest, and any other interval changes nothing.
     * Indicators are then recalculated, and onSeriesUpdated runs inside a runnable posted through
     * chartController.
     */
    final void processData(final String code, Map<String, Object> map, final IndicatorSettings params,
                           boolean update, boolean multi) {
        final PriceSeries series = params.getSeries();
        String interval = params.getIndexId();
        int rowsBefore = series.size();

        double[] xDomain = chartController.getRange();
        // Auto-scroll happens only if the window's right edge was at or past the bar count before
        // merging, so a user viewing older bars is not moved.
        final boolean scrollMax = xDomain[1] >= rowsBefore;

        // start is two bars before the old end: 100 rows give 98, and fewer than 2 rows give 0.
        final int start = Math.max(0, rowsBefore - 2);
        if (IndicatorUtils.isIntraday(interval)) {
            IndicatorUtils.mergeHistory(map, interval, code, series, multi);
        } else if (IndicatorUtils.isLongPeriod(interval)) {
            IndicatorUtils.appendLatest(map, interval, code, series, multi);
        }
        chartController.post(new Runnable() {
            @Override
            public void run() {
                // Recalculation runs inside the posted runnable after the merge, so
                // onSeriesUpdated draws indicator outputs that include the new bars.
                IndicatorUtils.calculateAll(series, params.getOverlayParams(), series.getCache());
                IndicatorUtils.calculateAll(series, params.getSubParams(), series.getCache());
                chartListener.onSeriesUpdated(params, start, scrollMax);
            }
        });
    }

    /**
     * Aborts a running fling so that a new touch takes control of the range at once.
     */
    private void stopFling() {
        if (scroller != null && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    /**
     * Each call advances a running fling by one step. The pixel move since lastScrollX becomes a
     * bar shift, clamped like a drag to -1 and the data size, and is applied through
     * onScaleRangeChanged. Nothing happens once computeScrollOffset reports the fling has
     * finished.
     */
    public void continueFling() {
        if (scroller != null && chartController != null && chartListener != null) {
            if (chartController.xRange != null && scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                double oldV = chartController.xRange.toValue(lastScrollX);
                double newV = chartController.xRange.toValue(newX);
                double delta = (newV - oldV);
                final double[] range = chartController.xRange.getDomain();
                if ((range[0] - delta < -1)) {
                    delta = 1 + range[0];
                } else if (range[1] - delta > chartController.getDataSize()) {
                    delta = range[1] - chartController.getDataSize();
                }
                chartListener.onScaleRangeChanged(range[0] - delta, range[1] - delta);
                lastScrollX = newX;
            }
        }
    }

    /**
     * Applies the language before super.onResume, registers this fragment as MQS.currentFragment,
     * and always reloads through onReset, so returning to the screen fetches fresh data.
     */
    @Override
    public void onResume() {
        AppSettings.applyLanguage(MQS.appContext, Integer.valueOf(AppSettings.language));
        ChartHelper.init(MQS.appContext);
        super.onResume();

        MQS.currentFragment = this;
        indicatorData = IndicatorUtils.isIntraday(chartParams.getIndexId()) ? IndicatorUtils
                .getChartKey(chartParams.getSymbol()) : null;
        chartListener.onReset();
    }

    /**
     * Fills the lists from saved keys: one overlay from overlayKey, and the sub list from subKeys.
     * An empty set defaults to the volume indicator and is saved back, so the next start finds it.
     */
    protected void initParams(String overlayKey, Set<String> subKeys) {
        List<TiParameter> params = chartParams.getOverlayParams();
        params.add(paramForName(overlayKey));
        params = chartParams.getSubParams();
        if (subKeys.size() == 0) {
            params.add(tiParams.vol);
            subKeys.add(MQS.volIndicator);
            MQS.settingsPrefs.edit()
                    .putStringSet(MQS.downTiChartKey, subKeys)
                    .commit();
        } else {
            for (String key : subKeys) {
                params.add(paramForName(key));
            }
        }
        chartController.setIndicators(chartParams.getOverlayParams(), chartParams.getSubParams());
    }

    /**
     * Ends the streaming subscription for the current pair when the screen stops. After onResume,
     * LoadChartTask subscribes again.
     */
    @Override
    public void onStop() {
        super.onStop();
        unsubscribeChart(chartParams);
    }

    /**
     * Builds the view, the renderer and the listeners, then restores the saved interval (default
     * "I5"), chart type (default "Candle") and indicators. The fragment arguments "code",
     * "interval" and "isForFuture" override these and are then cleared, so they apply only once.
     * No data is loaded here; the first load starts from onResume.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppSettings.applyLanguage(MQS.appContext, Integer.valueOf(AppSettings.language));
        final View root = inflater.inflate(R.layout.chart_main, container, false);
        scroller = new Scroller(MQS.appContext);

        initNameMap();
        chartView = (SurfaceView) root.findViewById(R.id.chartView);
        codeView = (TextView) root.findViewById(R.id.codeTv);
        nameView = (TextView) root.findViewById(R.id.nameTv);
        intervalView = (TextView) root.findViewById(R.id.intervalTv);
        mainShapeView = (TextView) root.findViewById(R.id.mainShpaeTv);
        tisView = (TextView) root.findViewById(R.id.tisTv);
        refreshIcon = (ImageView) root.findViewById(R.id.refreshTv);
        QuoteHelper.scaleLayoutParams(refreshIcon);
        searchIcon = (ImageView) root.findViewById(R.id.search_icon);
        QuoteHelper.scaleLayoutParams(searchIcon);
        hsiButton = (Button) root.findViewById(R.id.kb_hsi);
        ceiButton = (Button) root.findViewById(R.id.kb_cei);
        cciButton = (Button) root.findViewById(R.id.kb_cci);
        vhsButton = (Button) root.findViewById(R.id.kb_vhs);

        // The index shortcut buttons are shown only to streaming users.
        if (MQS.isStreamingUser()) {
            hsiButton.setVisibility(View.VISIBLE);
            ceiButton.setVisibility(View.VISIBLE);
            cciButton.setVisibility(View.VISIBLE);
            vhsButton.setVisibility(View.VISIBLE);
        } else {
            hsiButton.setVisibility(View.GONE);
            ceiButton.setVisibility(View.GONE);
            cciButton.setVisibility(View.GONE);
            vhsButton.setVisibility(View.GONE);
        }

        proSticksView = (TextView) root.findViewById(R.id.proSticksChartTv);
        proSticksView.setVisibility(View.GONE);

        timeView = (TextView) root.findViewById(R.id.timeTv);
        valueOView = (TextView) root.findViewById(R.id.valueOTv);
        valueHView = (TextView) root.findViewById(R.id.valueHTv);
        valueLView = (TextView) root.findViewById(R.id.valueLTv);
        valueCView = (TextView) root.findViewById(R.id.valueCTv);
        keyboardView = (ViewGroup) root.findViewById(R.id.chartKeyboard);
        keyboardView.setVisibility(View.GONE);
        // Returning true consumes every touch on the keyboard area, so the touches are not passed
        // on to views behind it.
        root.findViewById(R.id.keyboard_ly)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
        // The overlay and sub lists must exist before setIndicators and initParams, which add to
        // them.
        chartParams = new IndicatorSettings();

        chartParams.setOverlayParams(new ArrayList<TiParameter>(1));
        chartParams.setSubParams(new ArrayList<TiParameter>(4));
        chartController = new ChartRenderer(this);
        chartController.setIndicators(chartParams.getOverlayParams(), chartParams.getSubParams());
        tiParams = DefaultIndicators.createDefault();
        chartController.attach(chartView);
        // The theme state reads its own "Chart" preferences file.
        IndexDisplayState.prefs = MQS.appContext.getSharedPreferences("Chart", Context.MODE_PRIVATE);
        chartController.applyTheme(IndexDisplayState.current());

        // The text sizes depend on the scale, which is known only once the layout has been
        // measured.
        sizeHelper.runWhenLaidOut(root, new Runnable() {
            public void run() {
                chartController.setValueTextSize(sizeHelper.getScale() * 18F);
                chartController.setDateTextSize(sizeHelper.getScale() * 16F);
                chartController.setPriceTextSize(sizeHelper.getScale() * 16F);
                sizeHelper.scaleViewDrawables(root);
            }
        });

        setupListeners();

        // settingsPrefs is created here only when it is still null.
        if (MQS.settingsPrefs == null) {
            MQS.settingsPrefs = MQS.appContext.getSharedPreferences("chartParameterForPref",
                    Context.MODE_PRIVATE);
        }
        String indexId = MQS.settingsPrefs.getString(MQS.intervalChartKey, "I5");
        String title = MQS.settingsPrefs.getString(MQS.mainChartTypeKey, "Candle");
        String upId = MQS.settingsPrefs.getString(MQS.upTiChartKey, MQS.smaIndicator);
        Set<String> downId = MQS.settingsPrefs.getStringSet(MQS.downTiChartKey, new HashSet<String>());
        initParams(upId, downId);
        // Without a "code" argument, the chart opens on symbol "1".
        String symbol = "1";
        Bundle args = getArguments();
        if (args != null) {
            String argCode = args.getString("code");
            if (argCode != null) {
                symbol = argCode;
            }
            String argInterval = args.getString("interval");
            if (argInterval != null) {
                indexId = argInterval;
            }
            isForFuture = args.getBoolean("isForFuture", false);
            args.clear();
        }

        if (ChartHelper.getFutureCodes() == null)
            ChartHelper.init(MQS.appContext);

        // Only settings without a symbol take these values. "HSIS." symbols are forced to "I100",
        // whatever interval was saved or passed in.
        if (chartParams.getSymbol() == null || chartParams.getSymbol()
                .equals("")) {
            chartParams.setSymbol(symbol);
            updateCodeDisplay(symbol);
            if (symbol.startsWith("HSIS.")) {
                indexId = "I100";
            }
            chartParams.setIndexId(indexId);
            updateIntervalLabel(indexId);
            chartParams.setChartType(title);
            updateShapeLabel(title);
            chartController.setChartType(chartParams.getChartType());
        }


        if (!MQS.isStreamingUser()) {
            keyboardView.findViewById(R.id.kb_hsi)
                    .setVisibility(View.GONE);
            keyboardView.findViewById(R.id.kb_cei)
                    .setVisibility(View.GONE);
            keyboardView.findViewById(R.id.kb_cci)
                    .setVisibility(View.GONE);
            keyboardView.findViewById(R.id.kb_vhs)
                    .setVisibility(View.GONE);
        }
        return root;
    }

    /**
     * Lists the futures from ChartHelper and preselects the current symbol by its position in
     * getFutureCodes; if the symbol is absent, indexOf gives -1 and nothing is preselected.
     * Picking an item switches symbols through onSymbolChanged.
     */
    protected void showCodeDialog(Context context) {
        String[] values = ChartHelper.getFuturesOptions(context);
        int selectedIndex = ChartHelper.getFutureCodes()
                .indexOf(chartParams.getSymbol());

        new AlertDialog.Builder(context).setSingleChoiceItems(values, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<String> futures = ChartHelper.getFutureCodes();
                chartListener.onSymbolChanged(futures.get(which));
                dialog.dismiss();
            }
        })
                .setTitle(null)
                .setCancelable(true)
                .show();
    }

    /**
     * Shows a symbol according to its type. Stock codes are formatted by
     * StockFormatter.padToFiveDigitsStr, and their name is fetched in the background and delivered
     * to onMessage as message 1. Index codes drop everything up to the first dot ("HSIS.CEI" shows
     * "CEI") and take their name from nameMap. Futures use ChartHelper's display code and name,
     * and any other type leaves the labels unchanged.
     */
    protected void updateCodeDisplay(final String code) {
        ChartFragment.this.refreshIcon.setVisibility(View.VISIBLE);
        HTTPConnectController.ReqTypeOfChart type = ChartHelper.getChartType(code);

        // The refresh icon is hidden for a streaming user unless the symbol is an "SH." code under
        // the BMP A-share type.
        if (MQS.isStreamingUser() && (!code.startsWith("SH.") || MQS.getAShareType() != MQS.AShare_Type.ASHARE_BMP)) {
            ChartFragment.this.refreshIcon.setVisibility(View.GONE);
        }
        if (HTTPConnectController.ReqTypeOfChart.Stock.equals(type)) {
            codeView.setText(StockFormatter.padToFiveDigitsStr(code));
            MQS.threadPool20.submit(new Runnable() {
                @Override
                public void run() {
                    String name = ServerSession.fetchLocalizedName(code);
                    Message message = new Message();
                    message.obj = name;
                    message.what = 1;
                    ChartFragment.this.messageHandler.sendMessage(message);
                }
            });
        } else if (HTTPConnectController.ReqTypeOfChart.Index.equals(type)) {
            int index = code.indexOf(".");
            if (index >= 0) {
                codeView.setText(code.substring(index + 1));
            } else {
                codeView.setText(code);
            }
            nameView.setText(nameMap.get(code));
        } else if (HTTPConnectController.ReqTypeOfChart.Future.equals(type)) {
            codeView.setText(ChartHelper.toDisplayCode(code));
            nameView.setText(ChartHelper.getFutureName(code));
        }
    }

    /**
     * Receives the stock name sent by updateCodeDisplay. A null name clears the label.
     */
    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            case 1:
                String result = (String) message.obj;
                nameView.setText(result == null ? "" : result);
                break;
        }
    }

    /**
     * An interval id that none of the checks recognise leaves the previous label in place.
     */
    protected void updateIntervalLabel(String interval) {
        Resources res = MQS.appResources;
        if (IndicatorUtils.isInterval1(interval)) {
            intervalView.setText(res.getString(R.string.chart_optIntervalMin_1));
        } else if (IndicatorUtils.isInterval5(interval)) {
            intervalView.setText(res.getString(R.string.chart_optIntervalMin_5));
        } else if (IndicatorUtils.isInterval15(interval)) {
            intervalView.setText(res.getString(R.string.chart_optIntervalMin_15));
        } else if (IndicatorUtils.isInterval30(interval)) {
            intervalView.setText(res.getString(R.string.chart_optIntervalMin_30));
        } else if (IndicatorUtils.isInterval60(interval)) {
            intervalView.setText(res.getString(R.string.chart_optIntervalMin_60));
        } else if (IndicatorUtils.isDaily(interval)) {
            intervalView.setText(res.getString(R.string.chart_optIntervalDaily));
        } else if (IndicatorUtils.isWeekly(interval)) {
            intervalView.setText(res.getString(R.string.chart_optIntervalWeekly));
        } else if (IndicatorUtils.isMonthly(interval)) {
            intervalView.setText(res.getString(R.string.chart_optIntervalMonthly));
        }
    }

    /**
     * Consumes streamed quotes. The shared list is copied and emptied under MQS.lock, and only
     * quotes for the current symbol that have a value under the current interval id are used. Each
     * one goes to processData when a series exists, or is queued in chartParams.records for
     * LoadChartTask to replay once its series is built.
     */
    @Override
    public void onDataReceived(List<QuoteItem> list) {
        if (list.size() > 0) {
            if (chartParams != null
                    && RefreshContentFragment.sharedSubscriptions.isEmpty()) {
                ArrayList<String> codes = new ArrayList<String>(1);
                ArrayList<String> fields = new ArrayList<String>(1);
                codes.add(chartParams.getSymbol());
                fields.add(chartParams.getIndexId());

                MQS.expandCodeGroups(fields, false, codes);
            }
            List<QuoteItem> listCopy = null;
            synchronized (MQS.lock) {
                listCopy = new ArrayList<QuoteItem>(list);
                list.clear();
            }
            for (QuoteItem item : listCopy) {
                if (item instanceof QuoteGroup) {
                    QuoteGroup group = (QuoteGroup) item;
                    if (group.getQuoteCount() > 0) {
                        for (QuoteField quote : group.getQuotes()) {
                            String symbol = quote.getCode();
                            if (symbol != null) {
                                if ((!symbol.equals(chartParams.getSymbol()))) {
                                    continue;
                                }
                                Map<String, Object> map = quote.getValues();
                                try {
                                    if (map.get(chartParams.getIndexId()) != null) {
                                        // Locks on chartParams so that the check for a series and
                                        // the queueing cannot interleave with LoadChartTask, which
                                        // installs the series and drains records under the same
                                        // lock.
                                        synchronized (chartParams) {
                                            if (chartParams.getSeries() != null) {
                                                processData(symbol, map, chartParams, true, false);
                                            } else {
                                                chartParams.records.add(map);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            QuoteBatcher.flushPending();
        }
    }

    /**
     * The label follows chartParams.getChartType(), so setChartType must come before this call.
     */
    protected void updateShapeLabel(String chartType) {
        // Chart types other than the four listed leave the label unchanged.
        Resources res = MQS.appResources;
        if ("Candle".equals(chartParams.getChartType())) {
            mainShapeView.setText(res.getString(R.string.chart_optMainShapeCandle));
        } else if ("HighLow".equals(chartParams.getChartType())) {
            mainShapeView.setText(res.getString(R.string.chart_optMainShapeHighLow));
        } else if ("Line".equals(chartParams.getChartType())) {
            mainShapeView.setText(res.getString(R.string.chart_optMainShapeLine));
        } else if ("Area".equals(chartParams.getChartType())) {
            mainShapeView.setText(res.getString(R.string.chart_optMainShapeArea));
        }
    }

    /**
     * Releases the renderer and clears the static chartView, so LoadNameTask no longer posts to a
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (chartController != null) {
            chartController.release();
        }
        chartView = null;
    }

}
