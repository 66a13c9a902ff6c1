/*
 * Builds and styles painters that draw technical-indicator lines, bars and legends on an Android
 * Canvas, plus the main price frame. createIndicator turns a TiParameter into the matching
 * ParameterPainter with a number format and paints. applyParameterColors then copies user colors
 * from an IndexDisplayState into that painter, and initFrameStyle does the same for a
 * ChartContext. Callers fill each painter's series and xValues, call updateRange to feed the
 * visible span of every series through ChartUtils.computeRange, then call draw with x and y
 * mappers and an index window, and drawLegend to print the values at a crosshair index. Every draw
 * method returns at once while series is null.
 */
package chart2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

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

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Base of all painters: it holds the data to draw and one stroke paint that subclasses recolor
 * before each series they draw, so a single Paint serves several lines in turn.
 */
public abstract class IndicatorPainter {

    /**
     * One list per line or bar field, indexed in step with xValues. Each subclass gives the
     * indices its own meaning: MaPainter reads up to five, DmiPainter four, and ChartContext reads
     * index 3 in its line and area modes.
     */
    public List<? extends Number>[] series;
    /**
     * X values shared by every series of the painter; the ChartUtils draw calls receive this list
     * together with one series or a group of them.
     */
    public List<? extends Number> xValues;
    /**
     * Package-private stroke paint. Draw methods overwrite its color before each series, so a
     * Paint shared by several painters keeps no color of its own between calls.
     */
    Paint paint;
    /**
     * Area the painter draws in. ChartContext mode 3 sizes its gradient to this rect and reads its
     * bottom edge, so the caller must set it before drawing in that mode.
     */
    public Rect bounds = new Rect();

    /**
     * Factory that picks the painter class from the runtime type of param, hands it the parameter,
     * and sets the format used for legend values. Volume and OBV get "#,###", so 1234567 shows as
     * "1,234,567"; MACD gets five decimals; the rest keep the shared "0.000" default. A null
     * strokePaint is replaced by a new black stroke paint, since the painters built here start
     * without one. labelPaint is stored as given, null included, and the legend methods use it
     * without a check.
     */
    @SuppressWarnings("unchecked")
    public static ParameterPainter<?> createIndicator(TiParameter param, Paint strokePaint, Paint labelPaint) {
        // param must be one of the types checked below, because the paint lines after the chain
        // dereference painter without a null check.
        ParameterPainter painter = null;
        // Each branch sets parameter through the raw ParameterPainter reference, which is why the
        // method suppresses unchecked warnings; the cast in each branch keeps the value matched to
        // the painter's type argument.
        if (param instanceof MaParameter) {
            painter = new MaPainter();
            painter.parameter = (MaParameter) param;
        } else if (param instanceof SarParameter) {
            painter = new SarPainter();
            painter.parameter = (SarParameter) param;
        } else if (param instanceof BBollParameter) {
            painter = new BollPainter();
            painter.parameter = (BBollParameter) param;
        } else if (param instanceof VolParameter) {
            painter = new VolPainter();
            painter.parameter = (VolParameter) param;
            // Grouping with no decimals suits whole counts: 98765.4 prints as "98,765".
            painter.format = new DecimalFormat("#,###");
        } else if (param instanceof DmiParameter) {
            painter = new DmiPainter();
            painter.parameter = (DmiParameter) param;
        } else if (param instanceof MacdParameter) {
            painter = new MacdPainter();
            painter.parameter = (MacdParameter) param;
            // Five decimals keep small MACD values visible, for example 0.0012345 prints as
            // "0.00123" instead of "0.001" under the default.
            painter.format = new DecimalFormat("0.00000");
        } else if (param instanceof RocParameter) {
            painter = new RocPainter();
            painter.parameter = (RocParameter) param;
        } else if (param instanceof SriParameter) {
            painter = new RsiPainter();
            painter.parameter = (SriParameter) param;
        } else if (param instanceof ObvParameter) {
            painter = new ObvPainter();
            painter.parameter = (ObvParameter) param;
            painter.format = new DecimalFormat("#,###");
        } else if (param instanceof StcParameter) {
            // One parameter class serves two painters: type 1 selects StcPainter and any other
            // value selects SmoothStcPainter, which has its own legend labels and its own colors
            // in applyParameterColors.
            StcParameter p = (StcParameter) param;
            if (1 == p.getType()) {
                painter = new StcPainter();
            } else {
                painter = new SmoothStcPainter();
            }
            painter.parameter = p;
        } else if (param instanceof WillianParameter) {
            painter = new WilliamsPainter();
            painter.parameter = (WillianParameter) param;
        }

        // A caller-supplied stroke paint always wins; the else branch creates a black one only
        // when none was given, so both paths leave the painter with a paint.
        if (strokePaint != null) {
            painter.paint = strokePaint;
        } else if (painter.paint == null) {
            painter.paint = ChartUtils.createStrokePaint(Color.BLACK, true, null);
        }

        // Assigned last and unconditionally, so it replaces any label paint the painter had.
        painter.labelPaint = labelPaint;

        return painter;
    }

    /**
     * Copies the frame colors of the display state into ChartContext: both bar paints, the line
     * paint and lineColor, which is also copied into barColor for the area mode. The gradient is
     * built from the line color at alpha 160 and again at alpha 16; for 0xFFFF0000 that gives
     * 0xA0FF0000 and 0x10FF0000. Draw casts the stored object to Drawable in mode 3, so that mode
     * needs drawable assigned first, here or elsewhere. The private barRenderer is reachable
     * because a nested class shares private access with its outer class.
     */
    public static void initFrameStyle(ChartContext ctx, IndexDisplayState currentIndexState) {
        ctx.barRenderer.primaryPaint.setColor(currentIndexState.primaryColor);
        ctx.barRenderer.secondaryPaint.setColor(currentIndexState.secondaryColor);
        ctx.linePaint.setColor(currentIndexState.lineColor);
        ctx.lineColor = currentIndexState.lineColor;
        ctx.barColor = ctx.lineColor;
        int r = Color.red(ctx.lineColor), g = Color.green(ctx.lineColor), b = Color.blue(ctx.lineColor);
        ctx.drawable = ChartUtils.createGradient(new int[]{Color.argb(160, r, g, b), Color.argb(16, r, g, b)});
    }

    /**
     * Pushes user-chosen colors into an existing painter according to its runtime class; a null
     * state leaves the painter's current colors in place. Only the fields named below change:
     * MaPainter's fifth color and MacdPainter's diffColor keep their defaults, and DmiPainter and
     * BollPainter, whose color fields start at 0, draw in fully transparent color until this
     * method sets them.
     */
    public static void applyParameterColors(IndicatorPainter painter, IndexDisplayState currentIndexState) {
        if (currentIndexState == null) return;

        // MA
        if (painter instanceof MaPainter) {
            final MaPainter ip = (MaPainter) painter;
            // Only the first four of the five MA colors come from the state.
            ip.maColors[0] = currentIndexState.ma1Color;
            ip.maColors[1] = currentIndexState.ma2Color;
            ip.maColors[2] = currentIndexState.ma3Color;
            ip.maColors[3] = currentIndexState.ma4Color;
        }
        // SAR
        else if (painter instanceof SarPainter) {
            final SarPainter ip = (SarPainter) painter;
            // SarPainter keeps its color inside dotPaint, and its legend reads the color back from
            // that same paint.
            ip.dotPaint.setColor(currentIndexState.sarColor);
        }
        // BOLL
        else if (painter instanceof BollPainter) {
            final BollPainter ip = (BollPainter) painter;
            ip.upperColor = currentIndexState.upperBollColor;
            ip.middleColor = currentIndexState.middleBollColor;
        }
        // VOL
        else if (painter instanceof VolPainter) {
            final VolPainter ip = (VolPainter) painter;
            ip.smaColor = currentIndexState.volSmaColor;
            // The volume bar paints live inside volBars, and the VOL legend text takes its color
            // from the primary one.
            ip.volBars.primaryPaint.setColor(currentIndexState.volPrimaryColor);
            ip.volBars.secondaryPaint.setColor(currentIndexState.volSecondaryColor);
        }
        // DMI
        else if (painter instanceof DmiPainter) {
            final DmiPainter ip = (DmiPainter) painter;
            ip.plusDiColor = currentIndexState.dmiPlusColor;
            ip.minusDiColor = currentIndexState.dmiMinusColor;
            ip.adxColor = currentIndexState.dmiAdxColor;
            ip.adxrColor = currentIndexState.dmiAdxrColor;
        }
        // MACD
        else if (painter instanceof MacdPainter) {
            final MacdPainter ip = (MacdPainter) painter;
            ip.macdColor = currentIndexState.macdColor;
            ip.signalColor = currentIndexState.signalColor;
            // These fill paints color the histogram bars, chosen by the sign of each value in
            // MacdPainter's bar renderer.
            ip.upPaint.setColor(currentIndexState.upColor);
            ip.downPaint.setColor(currentIndexState.downColor);
        }
        // ROC
        else if (painter instanceof RocPainter) {
            final RocPainter ip = (RocPainter) painter;
            ip.rocColor = currentIndexState.rocColor;
            ip.baseColor = currentIndexState.rocBaseColor;
        }
        // RSI
        else if (painter instanceof RsiPainter) {
            final RsiPainter ip = (RsiPainter) painter;
            ip.rsiColor = currentIndexState.rsiColor;
            ip.smaColor = currentIndexState.rsiSmaColor;
        }
        // OBV
        else if (painter instanceof ObvPainter) {
            final ObvPainter ip = (ObvPainter) painter;
            ip.color = currentIndexState.obvColor;
        }
        // STC
        else if (painter instanceof StcPainter) {
            final StcPainter ip = (StcPainter) painter;
            ip.kColor = currentIndexState.stcKColor;
            ip.dColor = currentIndexState.stcDColor;
        }
        // Smooth STC
        else if (painter instanceof SmoothStcPainter) {
            final SmoothStcPainter ip = (SmoothStcPainter) painter;
            ip.kColor = currentIndexState.smoothStcKColor;
            ip.dColor = currentIndexState.smoothStcDColor;
        }
        // Williams
        else if (painter instanceof WilliamsPainter) {
            final WilliamsPainter ip = (WilliamsPainter) painter;
            ip.williamsColor = currentIndexState.williamsColor;
            ip.smaColor = currentIndexState.williamsSmaColor;
        }
    }

    /**
     * Draws the window range[0]..range[1] of the painter's series onto canvas, with the two
     * mappers turning values into pixels.
     */
    public abstract void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range);

    /**
     * Painters that can report the value span of their data so the y scale can be fitted before
     * drawing.
     */
    public abstract static class ScaledPainter extends IndicatorPainter {
        /**
         * Runs every series through ChartUtils.computeRange over the same window, all into one
         * outRange, so the result reflects all lines of this painter as computeRange combines
         * them. Canvas and mappers go unused here but let overrides such as VolPainter adjust the
         * result.
         */
        public void updateRange(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range, double[] outRange) {
            if (series != null) {
                for (int i = 0; i < series.length; i++) {
                    ChartUtils.computeRange(range[0], range[1], series[i], outRange);
                }
            }
        }
    }

    /**
     * Painters tied to one indicator parameter; the parameter decides which optional lines and
     * labels appear, and format turns values into legend text.
     */
    public abstract static class ParameterPainter<T extends TiParameter> extends ScaledPainter {
        /**
         * One instance shared by every painter that keeps the default; it rounds to three
         * decimals, so 12.34567 prints as "12.346".
         */
        static NumberFormat defaultFormat = new DecimalFormat("0.000");
        public T parameter;
        public Paint labelPaint;
        NumberFormat format = defaultFormat;

        /**
         * Draws the values at crossIndex as colored labels in one row starting at x below y, and
         * returns the x just past the last label so the caller can place the next legend beside
         * it.
         */
        public abstract float drawLegend(Canvas canvas, int crossIndex, float x, float y);
    }

    /**
     * Draws the main price frame from four series per point, with the style chosen by mode and the
     * colors supplied by initFrameStyle.
     */
    public static class ChartContext extends ScaledPainter {
        /**
         * Defaults to the bar renderer; a value outside 0 to 3 makes draw do nothing.
         */
        public int mode = 0;
        public Paint linePaint = ChartUtils.createStrokePaint(0xFF00FFFF, false, null);
        public int lineColor;
        public int barColor;
        /**
         * Stored as Object and cast to Drawable in mode 3, so whatever is stored here has to be a
         * Drawable.
         */
        public Object drawable;
        /**
         * Rewritten from bounds.bottom on each mode 3 draw before it is passed to drawHill.
         */
        public float drawableTop;
        /**
         * Renders mode 0; initFrameStyle colors its primary and secondary paints.
         */
        private ChartUtils.OhlcRenderer barRenderer = new ChartUtils.OhlcRenderer();
        /**
         * Mode 1 renderer: at each point it draws a vertical line between the pixels of values 1
         * and 2, a tick to the left at value 0 and a tick to the right at value 3, each half a bar
         * width long.
         */
        private ChartUtils.SeriesRenderer<Number, Number> candleRenderer = new ChartUtils.SeriesRenderer<Number, Number>() {
            private float half;
            // Reused for every point, so rendering a frame allocates nothing per bar.
            float[] y = new float[4];

            @Override
            public void begin(Canvas canvas, ChartUtils.ValueMapper<Number> xMapper, ChartUtils.ValueMapper<Number> yMapper) {
                // Computed once per pass; renderPoint reads it, so begin has to run before the
                // points.
                half = ChartUtils.barWidth(xMapper);
            }

            @Override
            public void renderPoint(Canvas canvas, int pos, ChartUtils.ValueMapper<Number> xMapper, Number x,
                                    ChartUtils.ValueMapper<Number> yMapper, ChartUtils.ObjectBuffer<Number> buffer) {
                final float cx = xMapper.toPixel(x);
                y[0] = yMapper.toPixel(buffer.get(0));
                y[1] = yMapper.toPixel(buffer.get(1));
                y[2] = yMapper.toPixel(buffer.get(2));
                y[3] = yMapper.toPixel(buffer.get(3));
                // All three strokes use linePaint, whose color initFrameStyle sets.
                canvas.drawLine(cx, y[1], cx, y[2], linePaint);
                canvas.drawLine(cx - half, y[0], cx, y[0], linePaint);
                canvas.drawLine(cx, y[3], cx + half, y[3], linePaint);
            }
        };

        public ChartContext() {
            // lineColor is still 0 when this runs, so the paint starts fully transparent; modes 2
            // and 3 set its color before each use.
            paint = ChartUtils.createStrokePaint(lineColor, true, null);
        }

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            // 0 and 1: all four series through a renderer, 2: close as a line, 3: filled area under the close
            switch (mode) {
                case 0:
                    ChartUtils.drawSeriesGroup(canvas, xScale, xValues, yScale, series, range, barRenderer);
                    break;
                case 1:
                    ChartUtils.drawSeriesGroup(canvas, xScale, xValues, yScale, series, range, candleRenderer);
                    break;
                case 2:
                    paint.setColor(lineColor);
                    ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[3], range, paint);
                    break;
                case 3:
                    paint.setColor(barColor);
                    ((Drawable) drawable).setBounds(bounds);
                    // Taken after the gradient is sized to bounds, so drawHill gets the current
                    // bottom edge even if bounds changed since the last frame.
                    drawableTop = bounds.bottom;
                    ChartUtils.drawHill(canvas, xScale, xValues, yScale, series[3], range, paint, drawable, drawableTop);
                    break;
            }
        }
    }

    /**
     * Draws two lines of a smoothed stochastic, index 0 in kColor and index 1 in dColor, labelled
     * %SK and %SD in the legend.
     */
    public static class SmoothStcPainter extends ParameterPainter<StcParameter> {
        public int kColor = 0xFFFF0000, dColor = 0xFF00FF00;

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            paint.setColor(kColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[0], range, paint);
            paint.setColor(dColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[1], range, paint);
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            // Moves the baseline down by the text height of a sample glyph plus 2 px, so the row
            // of labels sits under y.
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            // A label appears only when the series exists, reaches crossIndex and holds a value
            // there; otherwise it is skipped and px does not move.
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                labelPaint.setColor(kColor);
                str = "%SK: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                // The next label starts 15 px after this one: from x = 10 with a 60 px label, the
                // next starts at 85.
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (series[1] != null && series[1].size() > crossIndex && series[1].get(crossIndex) != null) {
                labelPaint.setColor(dColor);
                str = "%SD: " + format.format(series[1].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            return px;
        }
    }

    /**
     * Draws two stochastic lines, index 0 in kColor and index 1 in dColor, skipping either one
     * while it is null; labels read %K and %D.
     */
    public static class StcPainter extends ParameterPainter<StcParameter> {
        public int kColor = 0xFFFF0000, dColor = 0xFF00FF00;

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            if (series[0] != null) {
                paint.setColor(kColor);
                ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[0], range, paint);
            }
            if (series[1] != null) {
                paint.setColor(dColor);
                ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[1], range, paint);
            }
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                labelPaint.setColor(kColor);
                str = "%K: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (series[1] != null && series[1].size() > crossIndex && series[1].get(crossIndex) != null) {
                labelPaint.setColor(dColor);
                str = "%D: " + format.format(series[1].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            return px;
        }
    }

    /**
     * Draws the Williams %R line at index 0 and, when the parameter enables it, a moving average
     * at index 1.
     */
    public static class WilliamsPainter extends ParameterPainter<WillianParameter> {
        public int williamsColor = 0xFFFF0000, smaColor = 0xFF00FF00;

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            paint.setColor(williamsColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[0], range, paint);
            // Both the flag and a present series are needed, so a disabled average is hidden even
            // when its data exists.
            if (parameter.getShowSma() && series[1] != null) {
                paint.setColor(smaColor);
                ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[1], range, paint);
            }
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                labelPaint.setColor(williamsColor);
                str = "WILL %R: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            // Uses the same flag as draw, so the legend never lists an average that is not on
            // screen.
            if (parameter.getShowSma()) {
                if (series[1] != null && series[1].size() > crossIndex && series[1].get(crossIndex) != null) {
                    labelPaint.setColor(smaColor);
                    // With getSmaDay() returning 14 the label reads "14-SMA: " followed by the
                    // value.
                    str = parameter.getSmaDay() + "-SMA: " + format.format(series[1].get(crossIndex));
                    canvas.drawText(str, px, py, labelPaint);
                    px += ChartUtils.textWidth(labelPaint, str) + 15;
                }
            }
            return px;
        }
    }

    /**
     * Draws one line from index 0 in color; the factory gives it a grouping format so large totals
     * stay readable in the legend.
     */
    public static class ObvPainter extends ParameterPainter<ObvParameter> {
        public int color = 0xFFFF0000;

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            paint.setColor(color);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[0], range, paint);
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                labelPaint.setColor(color);
                str = "OBV: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            return px;
        }
    }

    /**
     * Draws the RSI line at index 0 and, when the parameter enables it, an average at index 1.
     */
    public static class RsiPainter extends ParameterPainter<SriParameter> {
        public int rsiColor = 0xFFFF0000, smaColor = 0xFF00FFFF;

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            paint.setColor(rsiColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[0], range, paint);
            if (parameter.getShowSma() && series[1] != null) {
                paint.setColor(smaColor);
                ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[1], range, paint);
            }
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                labelPaint.setColor(rsiColor);
                str = "RSI: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (parameter.getShowSma()) {
                if (series[1] != null && series[1].size() > crossIndex && series[1].get(crossIndex) != null) {
                    labelPaint.setColor(smaColor);
                    str = parameter.getSmaDay() + "-SMA: " + format.format(series[1].get(crossIndex));
                    canvas.drawText(str, px, py, labelPaint);
                    px += ChartUtils.textWidth(labelPaint, str) + 15;
                }
            }
            return px;
        }
    }

    /**
     * Draws the ROC line at index 0 and a horizontal base line at value 0.
     */
    public static class RocPainter extends ParameterPainter<RocParameter> {
        public int rocColor = 0xFFFF0000, baseColor = 0xFF00FFFF;

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            paint.setColor(rocColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[0], range, paint);
            paint.setColor(baseColor);
            // The base line runs at the pixel of value 0 from the first to the last x of the whole
            // domain, not only across the index window.
            canvas.drawLine(xScale.toPixel(xScale.domain[0]), yScale.toPixel(0), xScale.toPixel(xScale.domain[1]), yScale.toPixel(0), paint);
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                labelPaint.setColor(rocColor);
                str = "ROC: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            return px;
        }
    }

    /**
     * Three series: index 0 and 1 are lines labelled MACD1 and MACD2, and index 2 is a histogram
     * labelled DIFF.
     */
    public static class MacdPainter extends ParameterPainter<MacdParameter> {
        public int macdColor = 0xFFFF0000, signalColor = 0xFF00FF00, diffColor = 0xFFCCCCCC;
        public Paint upPaint = ChartUtils.createFillPaint(0xFFFF0000, false), downPaint = ChartUtils.createFillPaint(0xFF00FFFF, false);

        /**
         * Written by barRenderer.begin and read by renderPoint and by the zero line in draw.
         */
        private float zeroLineY, barWidth;
        private ChartUtils.SeriesRenderer<Number, Number> barRenderer = new ChartUtils.SeriesRenderer<Number, Number>() {
            @Override
            public void begin(Canvas canvas, ChartUtils.ValueMapper<Number> xMapper, ChartUtils.ValueMapper<Number> yMapper) {
                // Pixel row of value 0; every bar reaches from its value to this row, above it for
                // positive values and below for negative ones.
                zeroLineY = yMapper.toPixel(0);
                barWidth = ChartUtils.barWidth(xMapper);
            }

            @Override
            public void renderPoint(Canvas canvas, int pos, ChartUtils.ValueMapper<Number> xMapper, Number x,
                                    ChartUtils.ValueMapper<Number> yMapper, ChartUtils.ObjectBuffer<Number> buffer) {
                // Missing histogram values are skipped, so gaps in the data leave gaps between
                // bars.
                if (buffer.get(0) == null) {
                    return;
                }
                final float cx = xMapper.toPixel(x), cy = yMapper.toPixel(buffer.get(0));
                // Sign picks the paint: -0.002 uses downPaint, while 0 and 0.002 use upPaint.
                final Paint paint = buffer.get(0).doubleValue() < 0 ? downPaint : upPaint;
                // The bar spans barWidth on each side of cx, so barWidth acts as a half width.
                canvas.drawRect(cx - barWidth, cy, cx + barWidth, zeroLineY, paint);
            }
        };

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            if (series[2] != null) {
                // The group call takes an array of series, so the histogram is wrapped on its own;
                // bars are drawn first so the two lines appear over them.
                ChartUtils.drawSeriesGroup(canvas, xScale, xValues, yScale, new List[]{series[2]}, range, barRenderer);
                paint.setColor(Color.WHITE);
                // zeroLineY is only assigned in barRenderer.begin, so this line depends on that
                // value from the group draw just above.
                canvas.drawLine(xScale.toPixel(xScale.domain[0]), zeroLineY, xScale.toPixel(xScale.domain[1]), zeroLineY, paint);
            }
            if (series[0] != null) {
                paint.setColor(macdColor);
                ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[0], range, paint);
            }
            if (series[1] != null) {
                paint.setColor(signalColor);
                ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[1], range, paint);
            }
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                labelPaint.setColor(macdColor);
                // With the factory's five-decimal format, 0.0012345 prints as "0.00123".
                str = "MACD1: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (series[1] != null && series[1].size() > crossIndex && series[1].get(crossIndex) != null) {
                labelPaint.setColor(signalColor);
                str = "MACD2: " + format.format(series[1].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (series[2] != null && series[2].size() > crossIndex && series[2].get(crossIndex) != null) {
                // diffColor is not set by applyParameterColors, so the DIFF label keeps its light
                // grey.
                labelPaint.setColor(diffColor);
                str = "DIFF: " + format.format(series[2].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            return px;
        }
    }

    /**
     * Draws +DI, -DI and ADX from indices 0 to 2, and ADXR from index 3 only when the parameter
     * enables it.
     */
    public static class DmiPainter extends ParameterPainter<DmiParameter> {
        /**
         * These start at 0, which is transparent, until applyParameterColors assigns them.
         */
        public int plusDiColor, minusDiColor, adxColor, adxrColor;

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            paint.setColor(plusDiColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[0], range, paint);
            paint.setColor(minusDiColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[1], range, paint);
            paint.setColor(adxColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[2], range, paint);
            // Draw and legend share this flag, so ADXR is shown in both or in neither.
            if (parameter.getShowADXR()) {
                paint.setColor(adxrColor);
                ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[3], range, paint);
            }
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                labelPaint.setColor(plusDiColor);
                str = "+DI: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (series[1] != null && series[1].size() > crossIndex && series[1].get(crossIndex) != null) {
                labelPaint.setColor(minusDiColor);
                str = "-DI: " + format.format(series[1].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (series[2] != null && series[2].size() > crossIndex && series[2].get(crossIndex) != null) {
                labelPaint.setColor(adxColor);
                str = "ADX: " + format.format(series[2].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (parameter.getShowADXR()) {
                if (series[3] != null && series[3].size() > crossIndex && series[3].get(crossIndex) != null) {
                    labelPaint.setColor(adxrColor);
                    str = "ADXR: " + format.format(series[3].get(crossIndex));
                    canvas.drawText(str, px, py, labelPaint);
                    px += ChartUtils.textWidth(labelPaint, str) + 15;
                }
            }
            return px;
        }
    }

    /**
     * Draws volume bars through volBars and, when enabled, an average line at index 1.
     */
    public static class VolPainter extends ParameterPainter<VolParameter> {
        /**
         * Renders the bars; its own seriesValues, set through setData, are separate from series.
         */
        ChartUtils.BarRenderer volBars = new ChartUtils.BarRenderer();
        public int smaColor = 0xFF00FF00;

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            // The bars come from series[0] wrapped alone, while the average line is drawn over
            // them afterwards.
            ChartUtils.drawSeriesGroup(canvas, xScale, xValues, yScale, new List[]{series[0]}, range, volBars);
            if (parameter.getShowSma() && series[1] != null) {
                paint.setColor(smaColor);
                ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[1], range, paint);
            }
        }

        @Override
        public void updateRange(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range, double[] outRange) {
            // Afterwards the minimum is pinned to 0 so bars grow from the axis: a span of 1200 to
            // 5000 becomes 0 to 5000. A NaN minimum is taken as no values found and becomes 0 to
            // 1, keeping the y scale usable.
            super.updateRange(canvas, xScale, yScale, range, outRange);
            // the volume axis always starts at zero
            if (Double.isNaN(outRange[0])) {
                outRange[0] = 0;
                outRange[1] = 1;
            } else {
                outRange[0] = 0;
            }
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                // The label uses the primary bar paint's color, which applyParameterColors sets.
                labelPaint.setColor(volBars.primaryPaint.getColor());
                str = "VOL: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (parameter.getShowSma()) {
                if (series[1] != null && series[1].size() > crossIndex && series[1].get(crossIndex) != null) {
                    labelPaint.setColor(smaColor);
                    str = parameter.getSmaDay() + "-SMA: " + format.format(series[1].get(crossIndex));
                    canvas.drawText(str, px, py, labelPaint);
                    px += ChartUtils.textWidth(labelPaint, str) + 15;
                }
            }
            return px;
        }

        /**
         * Feeds the bar renderer directly; series and xValues still have to be set for draw and
         * updateRange.
         */
        public void setData(List<? extends Number>[] data) {
            volBars.seriesValues = data;
        }
    }

    /**
     * Index 0 is the lower band, 1 the middle and 2 the upper; both outer bands are drawn in
     * upperColor.
     */
    public static class BollPainter extends ParameterPainter<BBollParameter> {
        public int upperColor, middleColor;

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            paint.setColor(upperColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[0], range, paint);
            paint.setColor(middleColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[1], range, paint);
            paint.setColor(upperColor);
            ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[2], range, paint);
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            // The legend lists the bands top down, the reverse of index order.
            if (series[2] != null && series[2].size() > crossIndex && series[2].get(crossIndex) != null) {
                labelPaint.setColor(upperColor);
                str = "Upper BB: " + format.format(series[2].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (series[1] != null && series[1].size() > crossIndex && series[1].get(crossIndex) != null) {
                labelPaint.setColor(middleColor);
                str = "Middle BB: " + format.format(series[1].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                labelPaint.setColor(upperColor);
                str = "Lower BB: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            return px;
        }
    }

    public static class SarPainter extends ParameterPainter<SarParameter> {
        /**
         * Holds the dot color; applyParameterColors and the legend both go through this paint.
         */
        public Paint dotPaint = ChartUtils.createFillPaint(0xFFFF0000, true);
        /**
         * Draws each point as a filled circle of 3 px radius; begin has nothing to prepare.
         */
        ChartUtils.SeriesRenderer<Number, Number> dotRenderer = new ChartUtils.SeriesRenderer<Number, Number>() {
            @Override
            public void begin(Canvas canvas, ChartUtils.ValueMapper<Number> xMapper, ChartUtils.ValueMapper<Number> yMapper) {
            }

            @Override
            public void renderPoint(Canvas canvas, int pos, ChartUtils.ValueMapper<Number> xMapper, Number x,
                                    ChartUtils.ValueMapper<Number> yMapper, ChartUtils.ObjectBuffer<Number> buffer) {
                final float cx = xMapper.toPixel(x), cy = yMapper.toPixel(buffer.get(0));
                canvas.drawCircle(cx, cy, 3, dotPaint);
            }
        };

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            // Returns early when the first series is missing or empty, so the renderer runs only
            // when there are points.
            if (series == null || series[0] == null || series[0].isEmpty()) {
                return;
            }
            ChartUtils.drawSeriesGroup(canvas, xScale, xValues, yScale, series, range, dotRenderer);
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str;
            if (series[0] != null && series[0].size() > crossIndex && series[0].get(crossIndex) != null) {
                labelPaint.setColor(dotPaint.getColor());
                str = "SAR: " + format.format(series[0].get(crossIndex));
                canvas.drawText(str, px, py, labelPaint);
                px += ChartUtils.textWidth(labelPaint, str) + 15;
            }
            return px;
        }
    }

    /**
     * Draws up to five moving averages, each shown when its flag in the parameter is set.
     */
    public static class MaPainter extends ParameterPainter<MaParameter> {
        /**
         * Five default colors, one per line; applyParameterColors replaces only the first four.
         */
        public int[] maColors = new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF, 0xFFFFFF00};

        @Override
        public void draw(Canvas canvas, ChartUtils.LinearMapper xScale, ChartUtils.LinearMapper yScale, int[] range) {
            if (series == null) {
                return;
            }
            int i;
            // Only five flags exist, so series may hold at most five lists; a sixth would index
            // past this array.
            boolean[] sma = new boolean[]{parameter.getSma1(), parameter.getSma2(), parameter.getSma3(), parameter.getSma4(), parameter.getSma5()};
            for (i = 0; i < series.length; i++) {
                if (sma[i] && series[i] != null) {
                    paint.setColor(maColors[i]);
                    ChartUtils.drawSeries(canvas, xScale, xValues, yScale, series[i], range, paint);
                }
            }
        }

        @Override
        public float drawLegend(Canvas canvas, int crossIndex, float x, float y) {
            if (series == null) {
                return x;
            }
            float px = x, py = y;
            py += ChartUtils.textHeight(labelPaint, "j") + 2;
            String str, type;
            // Type 1 labels lines as EMA, 2 as WMA and any other value as SMA: day 20, type 1 and
            // value 12.3456 give "20-EMA: 12.346".
            if (1 == parameter.getType()) {
                type = "-EMA: ";
            } else if (2 == parameter.getType()) {
                type = "-WMA: ";
            } else {
                type = "-SMA: ";
            }
            int[] day = new int[]{parameter.getDay1(), parameter.getDay2(), parameter.getDay3(), parameter.getDay4(), parameter.getDay5()};
            boolean[] sma = new boolean[]{parameter.getSma1(), parameter.getSma2(), parameter.getSma3(), parameter.getSma4(), parameter.getSma5()};
            // Lines with their flag off get no label, matching what draw shows.
            for (int i = 0; i < series.length; i++) {
                if (sma[i]) {
                    if (series[i] != null && series[i].size() > crossIndex && series[i].get(crossIndex) != null) {
                        labelPaint.setColor(maColors[i]);
                        str = day[i] + type + format.format(series[i].get(crossIndex));
                        canvas.drawText(str, px, py, labelPaint);
                        px += ChartUtils.textWidth(labelPaint, str) + 15;
                    }
                }
            }
            return px;
        }
    }
}
