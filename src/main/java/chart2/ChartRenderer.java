/*
 * Renders a price chart onto a SurfaceView: a main panel holding candles and overlay indicators,
 * and stacked sub-indicator panels below it. Each panel has its own vertical value mapper, and all
 * panels share one horizontal index mapper. Callers supply data with setData, indicator parameters
 * with setIndicators and the visible index window with setRange, then call requestRepaint, which
 * queues a single task on a dedicated handler thread. That task locks the canvas and, while
 * holding the renderer's monitor, runs drawChart (layout when dirty, range fitting, background,
 * axes, series) and then drawAll (legends and the highlight crosshair). Layout runs only while the
 * dirty flag is set.
 */
package chart2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.chart.ChartFragment;
import app.chart.indicator.PriceSeries;
import app.model.ListUtils;

import com.talrotia.chart.ui.ti.TiParameter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ChartRenderer {
    Paint priceTextPaint, dateTextPaint;
    Paint bgPaint;
    Paint gridPaint;
    /**
     * Paints the price series in the main panel; overlay painters share its bounds Rect, and its
     * xValues count is what getDataSize reports.
     */
    IndicatorPainter.ChartContext candle;
    ArrayList<IndicatorPainter.ParameterPainter<?>> mainIndicators;
    ArrayList<IndicatorPainter.ParameterPainter<?>> subIndicators;
    /**
     * Maps a data index to a horizontal pixel; its domain is the visible index window, which may
     * be fractional.
     */
    public ChartUtils.LinearMapper xRange;
    /**
     * Slot 0 is the main panel and slot i+1 belongs to sub-indicator i, so five slots cover the
     * main panel and four sub panels.
     */
    public ChartUtils.LinearMapper[] yRanges;
    /**
     * Per-panel rectangles: min/max are the horizontal edges and start/end are the vertical edges,
     * indexed like yRanges.
     */
    public ChartUtils.IntBuffers grid;
    /**
     * Set by size, text-size and sub-indicator changes; drawChart calls layout only while it is
     * set.
     */
    boolean dirty;
    private IndexDisplayState theme;
    private Paint valuePaint = ChartUtils.createStrokePaint(Color.BLACK, true, null),
            titlePaint = ChartUtils.createTextPaint(Color.BLACK, true, 12);
    NumberFormat priceFormat = new DecimalFormat("0.000");

    /**
     * bgColor fills the whole canvas and gridColor fills each panel rectangle; applyTheme replaces
     * both.
     */
    int bgColor = Color.LTGRAY, gridColor = Color.BLACK;

    /**
     * Fits every vertical domain to the values inside vrange. Each painter widens a min/max pair
     * that starts as NaN, and the candle and overlays share one pair so the main panel spans all
     * of them.
     */
    private void updateRanges(Canvas canvas, int[] vrange) {
        // initialize
        double[] candleRange = new double[] {Double.NaN, Double.NaN};
        candle.updateRange(canvas, this.xRange, this.yRanges[0], vrange, candleRange);
        for (int i = 0; i < mainIndicators.size(); ++i) {
            // overlay to the candle range
            mainIndicators.get(i).updateRange(canvas, this.xRange, this.yRanges[0], vrange, candleRange);
        }
        // Padding applies only when ensureNonEmptyRange returns false; for example 100..110 gives
        // diff 10, min 99 and max 111.
        if (!ChartUtils.ensureNonEmptyRange(candleRange)) {
            // also extend top/botoom border for 10%
            double candleDiff = candleRange[1] - candleRange[0];
            candleRange[0] -= candleDiff * 0.1;
            // The max is taken from the already lowered min: 99 + 10 * 1.2 = 111, which leaves 10%
            // free at each end.
            candleRange[1] = candleRange[0] + candleDiff * 1.2;
        }
        this.yRanges[0].setDomain(candleRange[0], candleRange[1]);
        // Each sub panel gets a fresh NaN pair and mapper i+1, because slot 0 belongs to the main
        // chart.
        for (int i = 0; i < subIndicators.size(); ++i) {
            // init
            double[] minmax = new double[] {Double.NaN, Double.NaN};
            subIndicators.get(i).updateRange(canvas, this.xRange, this.yRanges[i+1], vrange, minmax);
            if (!ChartUtils.ensureNonEmptyRange(minmax)) {
                // also extend bottom border for 10%
                double indicatorDiff = minmax[1] - minmax[0];
                // Only the bottom is padded, so 0..50 becomes -5..50.
                minmax[0] -= indicatorDiff * 0.1;
            }
            // Volume panels are pinned to start at zero, which overrides the padding.
            if (subIndicators.get(i) instanceof IndicatorPainter.VolPainter)
                minmax[0] = 0;
            this.yRanges[i+1].setDomain(minmax[0], minmax[1]);
        }
    }
    /**
     * Draws the vertical date gridlines with labels under the main panel, then the horizontal
     * value gridlines with labels to the right of each panel.
     */
    private void drawAxes(Canvas canvas) {
        int subChartCount = getPanelCount();
        double[] range = this.xRange.getDomain();
        // clamp to the last data index
        range[1] = Math.min(this.getDataSize() - 1, range[1]);

        // the grid
        float textHeight = ChartUtils.textHeight(this.dateTextPaint, "0");
        // The label baseline sits in the gap below the main panel that layout reserves with
        // dateLineHeight.
        float dateLineY = this.grid.getEnd(0) + 4 + textHeight; // 4 spacing
        // put 3 or 4 values beneath
        double valueRange = range[1] - range[0];
        if (valueRange > 1) {
            // count is the label stride in indices. A window of 0..30 gives stride 10 and labels
            // at 0, 10, 20 and 30, while a window of 1.4 rounds to stride 0 and draws no labels.
            int count = (int)Math.round(valueRange / 3);
            if (count > 0) {
                int min = (int)Math.floor(range[0]), max = (int)Math.ceil(range[1]);
                int idx = min;
                for (idx = min; idx <= max; ++idx) {
                    if (idx % count == 0) {
                        float x = this.xRange.toPixel(idx);
                        // Skips positions outside the main panel's width, negative indices and
                        // indices with no date string.
                        if (x < this.grid.getMin(0) || x > this.grid.getMax(0))
                            continue;
                        if (idx < 0) continue;
                        if (this.chartData == null || this.chartData.getDates().size() <= idx)
                            continue;
                        String date = this.chartData.getDates().get(idx);
                        // format the date label
                        int len = date.length();
                        // Longer strings are labelled from their last eight characters as "g h:i j
                        // c d/a b", where a..j are the character pairs in order; shorter ones take
                        // day, month and year from the last two, the two before and the first four
                        // characters.
                        if (len > 8) {
                            date = new StringBuffer(date.substring(len - 4, len - 2)).append(":")
                                .append(date.substring(len - 2)).append(" ")
                                .append(date.substring(len - 6, len - 4)).append("/")
                                .append(date.substring(len - 8, len - 6))
                                .toString();
                        }
                        else {
                            date = new StringBuffer(date.substring(len - 2)).append("/")// day
                                .append(date.substring(len - 4, len - 2)).append("/")// month
                                .append(date.substring(0, 4)) //year
                                .toString();
                        }
                        int labelWidth = ChartUtils.textWidth(this.dateTextPaint, date);
                        // Centres the label on its gridline, but never lets it start left of the
                        // panel edge.
                        canvas.drawText(date, Math.max(this.grid.getMin(0), x - labelWidth / 2), dateLineY, this.dateTextPaint);
                        // draw vertical line to all charts (candle + indicators)
                        for (int i = 0; i < subChartCount; ++i)
                            canvas.drawLine(x, this.grid.getStart(i), x, this.grid.getEnd(i), this.gridPaint);
                    }
                }
            }
        }

        // draw the price and indicator lines
        float priceTextHeight = ChartUtils.textHeight(this.priceTextPaint, "0");
        ChartUtils.LinearMapper mapper = null;
        for (int idx = 0; idx < subChartCount; ++idx) {
            mapper = this.yRanges[idx];
            double[] minmax = mapper.getDomain();
            double diff = minmax[1] - minmax[0];

            // The main panel gets five lines, min plus four steps: 99..111 gives 99, 102, 105, 108
            // and 111. A sub panel's step is its whole span, so it gets only the min and max
            // lines; the 0.0001 tolerance keeps the max line despite rounding.
            if (idx == 0) { // main chart is split into 4 intervals
                diff /= 4;
            }
            // sub charts allow a small tolerance so the top line is included
            for (int i = 0; minmax[0] + i * diff <= (idx == 0 ? minmax[1] : minmax[1] + 0.0001); ++i) {
                float y = mapper.toPixel(minmax[0] + i * diff);
                canvas.drawLine(this.grid.getMin(idx), y, this.grid.getMax(idx), y, this.gridPaint);
                String priceText = priceFormat.format(minmax[0] + i * diff);
                if (idx>0){
                    // Panel idx shows sub-indicator idx-1; OBV and volume values are truncated to
                    // long and shortened by formatLargeNumber instead of using three decimals.
                    if (subIndicators.get(idx - 1) instanceof IndicatorPainter.ObvPainter
                            || subIndicators.get(idx - 1) instanceof IndicatorPainter.VolPainter){
                        priceText = ListUtils.formatLargeNumber(Double.valueOf(minmax[0] + i * diff).longValue());
                    }
                }
                // Labels sit 2px right of the panel, with the baseline half a text height below
                // the line and clamped to the panel bottom.
                canvas.drawText(priceText,
                        this.grid.getMax(idx) + 2,
                        Math.min(this.grid.getEnd(idx), y + priceTextHeight / 2),
                        this.priceTextPaint);
            }
        }
    }
    /**
     * Paints the canvas, then each panel rectangle in the panel colour, so the gaps between panels
     * keep the background colour.
     */
    private void drawBackground(Canvas canvas) {
        // background
        canvas.drawColor(bgColor);
        bgPaint.setColor(gridColor);
        for (int i = 0; i < this.grid.getCapacity(); ++i)
            canvas.drawRect(this.grid.getMin(i), this.grid.getStart(i), this.grid.getMax(i), this.grid.getEnd(i), this.bgPaint);
    }
    /**
     * Draws a yellow crosshair: a horizontal line across the main panel at highlightY and a
     * vertical line through every panel. Nothing is drawn when either value is NaN or x falls
     * outside the main panel's width.
     */
    private void drawHighlight(Canvas canvas) {
        if (Double.isNaN(highlightX) || Double.isNaN(highlightY))
            return;
        Paint paint = ChartUtils.createStrokePaint(Color.YELLOW, false, null);
        float x = this.xRange.toPixel(highlightX);
        float y = this.yRanges[0].toPixel(highlightY);
        if (this.grid.getMin(0) < x && x < this.grid.getMax(0)) {
            canvas.drawLine(this.grid.getMin(0), y, this.grid.getMax(0), y, paint);
            for (int i = 0; i < this.grid.getCapacity(); ++i)
                canvas.drawLine(x, this.grid.getStart(i), x, this.grid.getEnd(i), paint);
        }
    }
    /**
     * NaN means no highlight; x is a data index and y is a main-panel value.
     */
    double highlightX = Double.NaN;
    double highlightY = Double.NaN;

    /**
     * Candles and overlays draw under one clip to the main panel, and each sub-indicator draws
     * under its own clip. The save/restore pairs reset the clip between panels. The list locks
     * match the ones held while the setters rebuild these lists.
     */
    private void drawIndicators(Canvas canvas, int[] vrange) {
        // candles
        canvas.save();
        canvas.clipRect(this.candle.bounds);
        candle.draw(canvas, this.xRange, this.yRanges[0], vrange);
        // indicators overlay to the candle
        synchronized (mainIndicators) {
            for (int i = 0; i < mainIndicators.size(); ++i)
                mainIndicators.get(i).draw(canvas, this.xRange, this.yRanges[0], vrange);
        }
        canvas.restore();

        // sub-indicators
        synchronized (subIndicators) {
            for (int i = 0; i < subIndicators.size(); ++i) {
                canvas.save();
                canvas.clipRect(subIndicators.get(i).bounds);
                subIndicators.get(i).draw(canvas, this.xRange, this.yRanges[i+1], vrange);
                canvas.restore();
            }
        }
    }

    /**
     * Allocates five grid slots and five mappers, the same fixed count, and creates every paint;
     * the constructor calls it before anything else.
     */
    private void init() {
        // create grid at least one for main indicators (candle), then sub-indicators
        grid = new ChartUtils.IntBuffers(5);
        mainIndicators = new ArrayList<>(1);
        subIndicators = new ArrayList<>(4);

        // ranges
        xRange = new ChartUtils.LinearMapper();
        yRanges = new ChartUtils.LinearMapper[5];
        for (int i = 0; i < yRanges.length; ++i)
            yRanges[i] = new ChartUtils.LinearMapper();

        // paints
        priceTextPaint = ChartUtils.createTextPaint(Color.BLACK, true, 12);
        dateTextPaint = ChartUtils.createTextPaint(Color.BLACK, true, 12);
        bgPaint = ChartUtils.createFillPaint(Color.BLACK, false);
        // Dashed gridlines: 2px drawn, 3px gap.
        gridPaint = ChartUtils.createStrokePaint(Color.LTGRAY, false, new DashPathEffect(new float[]{2, 3}, 1));
        candle = new IndicatorPainter.ChartContext();
    }
    /**
     * Computes panel rectangles from the static view size. The right side reserves 8px plus the
     * width of a wide label for value text. With sub panels, the main panel takes the top half of
     * the dock area and the rest is split evenly.
     */
    private void layout(Canvas canvas) {
        int panelCount = getPanelCount();

        // 1. standard layout the main chart (candle+indicator) to full-view
        //     1.1 calculate the margin
        this.grid.setCapacity(panelCount);
        this.grid.setMin(4);
        this.grid.setMax((int)(viewWidth - 8 - ChartUtils.textWidth(this.priceTextPaint, "10000.000M")));

        //     1.2 the candle
        int candleTop = 4;

        //     1.3 the axes
        int dateLineHeight = ChartUtils.textHeight(this.dateTextPaint, "2014") + 8;

        //     1.4 place sub-indicators by defining range of dock area
        int dockTop = candleTop, dockBottom = viewHeight - dateLineHeight;
        // split the area into N parts with 'spacing' between them
        this.grid.setStart(0, dockTop);
        if (panelCount > 1) {
            this.grid.setEnd(0, dockBottom / 2);
            // Per-panel pitch including spacing. With height 800, dateLineHeight 28 and three
            // panels: main ends at 386 and diff is (800-386-28+4)/2 = 195, so panel 1 spans
            // 414..601 and panel 2 spans 609..796.
            float diff = (viewHeight - this.grid.getEnd(0) - dateLineHeight + (spacing - 4)) / (float)(panelCount - 1);
            for (int i = 1; i < panelCount; ++i) {
                this.grid.setStart(i, Math.round(this.grid.getEnd(0) + dateLineHeight + (i - 1) * diff));
                this.grid.setEnd(i, Math.round(this.grid.getStart(i) + diff - spacing));
            }
        }
        else
            this.grid.setEnd(0, dockBottom - 4);
        this.xRange.setPixelRange(this.grid.getMin(0), this.grid.getMax(0));

        // the y value range per chart
        int legendHeight = ChartUtils.textHeight(titlePaint, "5-SMA:") + 5;
        // The pixel range runs bottom to top so larger values draw higher. The top legendHeight
        // pixels (title height plus 5) stay free for the legend.
        this.yRanges[0].setPixelRange(this.grid.getEnd(0), this.grid.getStart(0) + legendHeight);
        // Overlay painters hold this same Rect instance, so this update reaches them too.
        this.candle.bounds.set(this.grid.getMin(0), this.grid.getStart(0), this.grid.getMax(0), this.grid.getEnd(0));
        for (int i = 1; i < panelCount; ++i) {
            this.yRanges[i].setPixelRange(this.grid.getEnd(i), this.grid.getStart(i) + legendHeight);
            // Assumes grid slot i and sub-indicator i-1 line up, which holds because panelCount is
            // derived from the list size.
            this.subIndicators.get(i-1).bounds.set(this.grid.getMin(i), this.grid.getStart(i), this.grid.getMax(i), this.grid.getEnd(i));
        }
    }
    private PriceSeries chartData;
    /**
     * Rebuilds overlays first and then the sub-indicators.
     */
    public void setIndicators(List<TiParameter> indicators, List<TiParameter> subIndicators) {
        setOverlayIndicators(indicators);
        setSubIndicators(subIndicators);
    }
    /**
     * Rebuilds the overlay painters under the list lock and colours each with the stored theme. In
     * this class, painters get xValues and series only in setData.
     */
    public void setOverlayIndicators(List<TiParameter> indicators) {
        synchronized (mainIndicators) {
            this.mainIndicators.clear();
            for (int i = 0; i < indicators.size(); ++i) {
                mainIndicators.add(IndicatorPainter.createIndicator(indicators.get(i), valuePaint, titlePaint));
                IndicatorPainter.applyParameterColors(mainIndicators.get(i), this.theme);

            }
            for (int i = 0; i < mainIndicators.size(); ++i) {
                // Shares the candle's Rect object rather than copying it, so later layout changes
                // move overlays with the main panel.
                mainIndicators.get(i).bounds = this.candle.bounds;
            }
        }
    }
    /**
     * Date label height feeds layout, so this forces a relayout on the next frame.
     */
    public void setDateTextSize(float size) {
        dateTextPaint.setTextSize(size);
        dirty = true;
    }
    /**
     * Takes effect on the next repaint; fractional bounds are allowed because drawChart rounds and
     * pads them.
     */
    public void setRange(double start, double end) {
        this.xRange.setDomain(start, end);
    }
    public void setPriceTextSize(float size) {
        priceTextPaint.setTextSize(size);
        dirty = true;
    }
    /**
     * Quitting the looper drops any queued frames, and clearing the handler turns requestRepaint
     * into a no-op.
     */
    public void release() {
        repaintThread.quit();
        repaintHandler = null;
    }
    /**
     * Pads the draw window by one index on the left and 1.5 on the right so edge candles that are
     * partly visible still draw, then clamps it to the data. Range fitting uses only the rounded
     * window: with 10.3..40.6 and 50 points, drawing covers 9..42 while scaling covers 10..41.
     */
    protected synchronized void drawChart(Canvas canvas){
        if (dirty){
            layout(canvas);
        }
        double[] xRange = this.xRange.getDomain();
        int[] vrange = new int[2];
        vrange[0] = (int)(xRange[0] - 1.0);
        vrange[1] = (int)(xRange[1] + 1.5);

        if (this.chartData != null) {
            vrange[0] = Math.max(vrange[0], 0);
            vrange[1] = Math.min(vrange[1], this.getDataSize() - 1);
        }
        else {
            vrange[0] = 0;
            vrange[1] = 1;
        }

        this.updateRanges(canvas, new int[] {
            Math.max(vrange[0], (int)Math.round(xRange[0])),
            Math.min(vrange[1], (int)Math.round(xRange[1])),
        });
        this.drawBackground(canvas);
        this.drawAxes(canvas);
        this.drawIndicators(canvas, vrange);
    }

    /**
     * -1 means the last data point.
     */
    private int selectedIndex = -1;
    /**
     * Draws each panel's legend at its top-left corner for the selected index, which defaults to
     * the last point; nothing is drawn when there is no data.
     */
    protected void drawValues(Canvas canvas) {
        int idx = this.selectedIndex;
        if (getDataSize() == 0)
            return;
        if (idx == -1) {
            // by default select the last one
            idx = this.candle.xValues.size() - 1;
            if (idx == -1) return;
        }
        for (int i = 0; i < mainIndicators.size(); ++i) {
            IndicatorPainter.ParameterPainter<?> p = mainIndicators.get(i);
            p.drawLegend(canvas,
                    idx,
                    p.bounds.left + 4,
                    p.bounds.top - 1);
        }
        for (int i = 0; i < subIndicators.size(); ++i) {
            IndicatorPainter.ParameterPainter<?> p = subIndicators.get(i);
            p.drawLegend(canvas,
                idx,
                p.bounds.left + 4,
                p.bounds.top - 1);
        }
    }
    /**
     * Runs after drawChart in the repaint task so the legends and crosshair sit on top of the
     * series.
     */
    protected synchronized void drawAll(Canvas canvas){
        this.drawValues(canvas);
        this.drawHighlight(canvas);
    }
    /**
     * Static, so every renderer shares one view size; updateSize writes it.
     */
    public static int viewWidth, viewHeight;
    public static int spacing = 8;
    public int getDataSize() {
        return this.candle.xValues != null ? this.candle.xValues.size() : 0;
    }
    public int getPanelCount() {
        return 1 + subIndicators.size();
    }
    /**
     * Returns 0 for the main panel, 1+i for sub-indicator i, and -1 for points outside every
     * panel, such as the date strip.
     */
    public int getPanelAt(int x, int y) {
        if (this.candle.bounds.contains(x, y))
            return 0;
        for (int i = 0; i < subIndicators.size(); ++i) {
            if (subIndicators.get(i).bounds.contains(x, y))
                return 1 + i;
        }
        return -1;
    }
    public double[] getRange() {
        return this.xRange.getDomain();
    }
    /*------------------------------------------------------------
     * Surface methods, queue rendering calls to the repaint thread
     *------------------------------------------------------------
     */
    ChartFragment fragment;
    /**
     * init runs here; nothing is painted until attach creates the repaint thread.
     */
    public ChartRenderer(ChartFragment fragment) {
        this.fragment = fragment;
        this.init();
    }
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    HandlerThread repaintThread;
    Handler repaintHandler;


    private Runnable repaintTask;

    /**
     * Builds the repaint task, starts the repaint thread and registers for surface events. When
     * the surface is created, its size is recorded and the first frame is queued.
     */
    public void attach(SurfaceView surface) {
        repaintTask = new Runnable() {
            @Override
            public void run() {
                if(surfaceHolder == null){
                    return;
                }
                // lockCanvas can return null while the surface is not ready, and then the frame is
                // skipped.
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    try {
                        // Holds the same monitor as setData and setSubIndicators, so data and
                        // panels cannot change in the middle of a frame.
                        synchronized (ChartRenderer.this) {
                            drawChart(canvas);
                            drawAll(canvas);
                        }
                    }
                    finally {
                        // The canvas is posted even if drawing throws, and the fragment's fling is
                        // continued once per frame.
                        surfaceHolder.unlockCanvasAndPost(canvas);
                        fragment.continueFling();
                    }
                }
            }
        };
        repaintThread = new HandlerThread("ChartRepaint");
        repaintThread.start();
        repaintHandler = new Handler(repaintThread.getLooper());
        this.surfaceView = surface;
        surfaceHolder = surface.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback(){
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                updateSize(surfaceView.getWidth(), surfaceView.getHeight());
                requestRepaint();
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }
    // runs on the repaint thread, or directly when no handler is available
    public void post(Runnable r) {
        // Without a handler, the runnable runs immediately on the caller's thread.
        if (this.repaintHandler != null)
            this.repaintHandler.post(r);
        else {
            synchronized (this.repaintThread) {
                r.run();
            }
        }
    }
    // view update, size, data etc and start new paint task
    public void requestRepaint() {
        // Removing any pending task first collapses a burst of requests into one queued frame.
        if (this.repaintHandler != null) {
            this.repaintHandler.removeCallbacks(this.repaintTask);
            this.repaintHandler.post(this.repaintTask);
        }
    }
    /*------------------------------------------------------------
     * Data methods
     *------------------------------------------------------------
     */
    public synchronized void setData(PriceSeries data) {
        // All painters share one IndexList sized to the data. The candle gets open, high, low and
        // close in that order, each indicator gets the cached outputs for its own parameter, and
        // volume painters also receive the candle series. Null data leaves an empty list and null
        // series everywhere.
        this.chartData = data;
        ChartUtils.IndexList values = new ChartUtils.IndexList();
        if (data != null) {
            values.setCount(data.size());
            this.candle.xValues = values;
            this.candle.series =  new List[] { data.getOpen(), data.getHigh(), data.getLow(), data.getClose(), };
            for (int i = 0; i < mainIndicators.size(); ++i) {
                IndicatorPainter.ParameterPainter<?> painter = this.mainIndicators.get(i);
                painter.xValues = values;
                painter.series = data.getCachedOutputs(painter.parameter);
            }
            for (int i = 0; i < subIndicators.size(); ++i) {
                IndicatorPainter.ParameterPainter<?> painter = this.subIndicators.get(i);
                painter.xValues = values;
                painter.series = data.getCachedOutputs(painter.parameter);
                if (painter instanceof IndicatorPainter.VolPainter) {
                    ((IndicatorPainter.VolPainter)painter).setData(this.candle.series);
                }
            }
        }
        else {
            values.setCount(0);
            this.candle.xValues = values;
            this.candle.series = null;
            for (int i = 0; i < mainIndicators.size(); ++i) {
                IndicatorPainter.ParameterPainter<?> painter = this.mainIndicators.get(i);
                painter.xValues = values;
                painter.series = null;
            }
            for (int i = 0; i < subIndicators.size(); ++i) {
                IndicatorPainter.ParameterPainter<?> painter = this.subIndicators.get(i);
                painter.xValues = values;
                painter.series = null;
                if (painter instanceof IndicatorPainter.VolPainter) {
                    ((IndicatorPainter.VolPainter)painter).setData(this.candle.series);
                }
            }
        }
    }
    /**
     * Zero means unset; after that the width only grows and the height only shrinks, and any
     * change marks layout dirty.
     */
    protected void updateSize(int w, int h) {
        if (viewWidth == 0 || viewWidth < w) {
            viewWidth = w;
            dirty = true;
        }
        if (viewHeight == 0 || viewHeight > h) {
            viewHeight = h;
            dirty = true;
        }
    }
    /**
     * Both values map through the main panel's mappers; a NaN in either hides the crosshair. The
     * change shows on the next repaint.
     */
    public void setHighlight(double x, double y) {
        // only valid for price line
        this.highlightX = x;
        this.highlightY = y;
    }

    /**
     * Changing the sub panels changes the panel count, so layout must run again.
     */
    public synchronized void setSubIndicators(List<TiParameter> indicators) {
        synchronized (subIndicators) {
            dirty = true;
            subIndicators.clear();
            for (int i = 0; i < indicators.size(); ++i) {
                subIndicators.add(IndicatorPainter.createIndicator(indicators.get(i), valuePaint, titlePaint));
                IndicatorPainter.applyParameterColors(subIndicators.get(i), this.theme);
            }
        }
    }

    /**
     * The title paint sets the legend height reserved at the top of every panel, hence the
     * relayout.
     */
    public void setValueTextSize(float textSize) {
        titlePaint.setTextSize(textSize);
        dirty = true;
    }

    /**
     * Maps the names to modes 0-3; an unrecognised name keeps the current mode.
     */
    public void setChartType(String type) {
        int chartMode = this.candle.mode;
        if ("Candle".equals(type))
            chartMode = 0;
        else if ("HighLow".equals(type))
            chartMode = 1;
        else if ("Line".equals(type))
            chartMode = 2;
        else if ("Area".equals(type))
            chartMode = 3;
        this.candle.mode = chartMode;
    }

    public void setSelectedIndex(int i) {
        this.selectedIndex = i;
    }

    /**
     * Keeps the theme so painters created later get the same colours, and recolours the paints,
     * the candle frame and the existing painters now.
     */
    public void applyTheme(IndexDisplayState displayState) {
        this.theme = displayState;
        // grid color
        bgColor = displayState.backgroundColor;
        gridColor = displayState.panelColor;

        this.gridPaint.setColor(displayState.gridLineColor);
        this.priceTextPaint.setColor(displayState.textColor);
        this.dateTextPaint.setColor(displayState.textColor);

        IndicatorPainter.initFrameStyle(this.candle, displayState);
        for (int i = 0; i < mainIndicators.size(); ++i)
            IndicatorPainter.applyParameterColors(mainIndicators.get(i), displayState);
        for (int i = 0; i < subIndicators.size(); ++i)
            IndicatorPainter.applyParameterColors(subIndicators.get(i), displayState);

    }

}
