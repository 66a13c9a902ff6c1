/*
 * Static helpers for drawing charts on an Android Canvas: Paint and gradient factories, min/max
 * range bookkeeping over numeric lists, and drawing routines that walk an inclusive index range
 * [start, end]. Each drawing routine turns values into pixels through a ValueMapper, and
 * LinearMapper is the concrete mapper. drawSeriesGroup gathers the values of several series at
 * each index into one ObjectBuffer and passes it to a SeriesRenderer, calling begin once before
 * the first renderPoint. OhlcRenderer and BarRenderer are the two renderers. TimeScale, IndexList
 * and IntBuffers are standalone helpers that hold clock-time slots, a virtual list of indexes, and
 * parallel int arrays.
 */
package chart2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ChartUtils {

    /**
     * Scratch Rect shared by textHeight and textWidth. Each of them locks on it while measuring,
     * so two threads cannot overwrite its bounds between getTextBounds and the read.
     */
    static Rect textBounds = new Rect();

    /**
     * Extend the range to prevent zero length.
     * @param domain the range to be update.
     */
    public static boolean ensureNonEmptyRange(double[] domain) {
        // A NaN low end is the "nothing seen yet" marker that computeRange and extendRange leave
        // behind, so an empty domain becomes [0, 1]. The method returns true whenever it changed
        // the array.
        if (Double.isNaN(domain[0])) {
            // No data.
            domain[0] = 0;
            domain[1] = 1;
            return true;
        } else if (domain[1] - domain[0] < 1e-3) {
            // A too-narrow range is widened on both sides, e.g. [5, 5] becomes [4.999, 5.001].
            // This keeps LinearMapper's scale nonzero. A reversed range (high below low) also
            // lands here.
            domain[0] -= 1e-3;
            domain[1] += 1e-3;
            return true;
        }
        return false;
    }

    public static Paint createFillPaint(int color, boolean antiAlias) {
        // FILL_AND_STROKE with width 1 gives filled shapes a one-pixel edge in the same colour.
        Paint p = new Paint();
        p.setAntiAlias(antiAlias);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(color);
        p.setStrokeWidth(1);
        return p;
    }

    public static GradientDrawable createGradient(int[] colors) {
        // No bounds are set here, so the caller sets them before the drawable is drawn, e.g. as a
        // fill for drawHill.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setShape(GradientDrawable.RECTANGLE);
        return gradient;
    }

    public static Paint createStrokePaint(int color, boolean antiAlias, PathEffect dash) {
        Paint p = new Paint();
        p.setAntiAlias(antiAlias);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(1);
        p.setPathEffect(dash);
        return p;
    }

    public static Paint createTextPaint(int color, boolean antiAlias, float fontSize) {
        Paint p = new Paint();
        p.setAntiAlias(antiAlias);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setStrokeWidth(1);
        p.setTextSize(fontSize);
        return p;
    }

    public static <X,Y> void drawHill(Canvas canvas, ValueMapper<X> hAxis, List<? extends X> xValues,
                                      ValueMapper<Y> vAxis, List<? extends Y> yValues, int[] range,
                                      Paint linePaint,
                                      Object fillPaint, float bottomY) {
        // At least two indexes are needed, so a one-point range draws nothing. The path starts on
        // the baseline bottomY, rises to the first point, follows the points, drops back to the
        // baseline under the last x, and is closed into a polygon.
        if (range[1] > range[0]) {
            Path p = new Path();
            float x0 = hAxis.toPixel(xValues.get(range[0]));
            float y0 = vAxis.toPixel(yValues.get(range[0]));
            p.moveTo(x0, bottomY);
            p.lineTo(x0, y0);
            // With a line paint, each segment is also stroked, and indexes past the end of either
            // list are skipped. The fill-only branch does no size check, so there range[1] must be
            // a valid index in both lists.
            if (linePaint != null) {
                for (int i = range[0] + 1; i <= range[1]; ++i) {
                    if (xValues.size() <= i || yValues.size() <= i)
                        continue;
                    float x1 = hAxis.toPixel(xValues.get(i));
                    float y1 = vAxis.toPixel(yValues.get(i));
                    p.lineTo(x1, y1);
                    canvas.drawLine(x0, y0, x1, y1, linePaint);
                    x0 = x1;
                    y0 = y1;
                }
            } else {
                for (int i = range[0] + 1; i <= range[1]; ++i) {
                    x0 = hAxis.toPixel(xValues.get(i));
                    y0 = vAxis.toPixel(yValues.get(i));
                    p.lineTo(x0, y0);
                }
            }
            // x0 now holds the last point reached, so in the stroked branch a skipped tail leaves
            // the drop at the last valid x.
            p.lineTo(x0, bottomY);
            p.close();
            // A Drawable fill is drawn clipped to the hill. save/restoreToCount removes the clip
            // again so later drawing is not clipped. Any other fill object, null included, draws
            // no fill.
            if (fillPaint instanceof Drawable) {
                int saved = canvas.save();
                canvas.clipPath(p);
                ((Drawable) fillPaint).draw(canvas);
                canvas.restoreToCount(saved);
            } else if (fillPaint instanceof  Paint) {
                canvas.drawPath(p, (Paint)fillPaint);
            }
        }
    }

    public static <X,Y> void drawSeriesGroup(Canvas canvas, ValueMapper<X> hAxis, List<? extends X> xValues,
                                          ValueMapper<Y> vAxis, List<? extends Y>[] series, int[] range,
                                          SeriesRenderer<X, Y> renderer) {
        // Both ends of the range are inclusive, so a single point (start == end) is still
        // rendered. begin runs once before any renderPoint.
        if (range[1] >= range[0]) {
            int start = range[0];
            int end = range[1];
            renderer.begin(canvas, hAxis, vAxis);
            // One slot per series, reused for every index. Slots are never cleared, so past the
            // end of a shorter series its slot keeps that series' last value, and it is null if
            // the series never had a value in range.
            ObjectBuffer<Y> yData = new ObjectBuffer<Y>(series.length);
            for (int i = start; i <= end; i++) {
                // xValues has no size check, so it must cover every index in the range.
                X x = xValues.get(i);
                for (int sIndex = 0; sIndex < yData.size(); ++sIndex) {
                    if (i >= 0 && series[sIndex].size() > i) {
                        yData.set(sIndex, series[sIndex].get(i));
                    }
                }
                renderer.renderPoint(canvas, i, hAxis, x, vAxis, yData);
            }
        }
    }

    public static <X,Y> void drawLines(Canvas canvas, ValueMapper<X> hAxis, List<? extends X> xValues,
                                       ValueMapper<Y> vAxis, List<? extends Y> series, int[] range, Paint p) {
        // Draws one segment per consecutive index pair, so a range needs at least two indexes.
        if (range[1] > range[0]) {
            float x = hAxis.toPixel(xValues.get(range[0]));
            float y = vAxis.toPixel(series.get(range[0]));
            for (int i = range[0] + 1; i <= range[1]; ++i) {
                float prevX = x;
                float prevY = y;
                x = hAxis.toPixel(xValues.get(i));
                y = vAxis.toPixel(series.get(i));
                canvas.drawLine(prevX, prevY, x, y, p);
            }
        }
    }

    public static <X,Y> void drawSeries(Canvas canvas, ValueMapper<X> hAxis, List<? extends X> xValues,
                                       ValueMapper<Y> vAxis, List<? extends Y> series, int[] range, Paint p) {
        int[] drawRange = new int[2];
        // Only leading nulls are skipped. For series [null, null, 3, 4] and range [0, 3] the drawn
        // range is [2, 3], which gives one segment. Later nulls still reach the mapper. An index
        // of -1 means no value was found and nothing is drawn.
        drawRange[0] = indexOfFirstNonNull(series, range[0]);
        drawRange[1] = range[1];
        if (drawRange[0] >= 0) {
            drawLines(canvas, hAxis, xValues, vAxis, series, drawRange, p);
        }
    }

    /**
     * Extend the range to include the new value.
     */
    public static double[] extendRange(double[] domain, double value) {
        // The first value sets both ends. The same array is updated in place and returned, so
        // calls can be chained.
        if (Double.isNaN(domain[0])) {
            domain[0] = value;
            domain[1] = value;
        } else {
            domain[0] = Math.min(domain[0], value);
            domain[1] = Math.max(domain[1], value);
        }
        return domain;
    }

    public static double[] computeRange(int start, int end, List<? extends Number> list, double[] domain) {
        // A null domain starts as the NaN pair. A given domain is extended in place, so one array
        // can collect the range of several lists.
        if (domain == null) domain = new double[]{Double.NaN, Double.NaN};
        if (list != null && !list.isEmpty()) {
            // start and end are both inclusive and must be valid indexes. Null entries are
            // skipped, so an all-null slice leaves the domain NaN, and ensureNonEmptyRange then
            // turns it into [0, 1].
            for (int i = start; i <= end; ++i) {
                Number value = list.get(i);
                if (value == null) continue;
                if (Double.isNaN(domain[0])) {
                    domain[0] = value.doubleValue();
                } else {
                    domain[0] = Math.min(domain[0], value.doubleValue());
                }
                if (Double.isNaN(domain[1])) {
                    domain[1] = value.doubleValue();
                } else {
                    domain[1] = Math.max(domain[1], value.doubleValue());
                }
            }
        }
        return domain;
    }

    public static <T> int indexOfFirstNonNull(List<T> list, int start) {
        if (list != null) {
            // Returns -1 for a null list or when no non-null element exists at or after start.
            for (int i = start; i < list.size(); i++) {
                T value = list.get(i);
                if (value != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static float barWidth(ValueMapper<Number> xMapper) {
        // Measures the pixel distance of one x unit, takes off one pixel, clamps at 0, truncates
        // to int and takes 40 percent. For a 20.7-pixel unit: 19.7 truncates to 19, and 0.4 × 19
        // gives 7.6. The renderers use this as a half-width, so neighbouring bars stay apart.
        return 0.4f * (int)Math.max(0, xMapper.toPixel(1) - xMapper.toPixel(0) - 1);
    }

    public static int textHeight(Paint paint, String text) {
        synchronized (textBounds) {
            paint.getTextBounds(text, 0, text.length(), textBounds);
            return textBounds.height();
        }
    }

    public static int textWidth(Paint paint, String text) {
        synchronized (textBounds) {
            paint.getTextBounds(text, 0, text.length(), textBounds);
            return textBounds.width();
        }
    }

    public static interface ValueMapper<T> {
        float toPixel(T value);
    }

    /**
     * scale is domain units per pixel. toPixel divides by it and toValue multiplies by it, so the
     * two invert each other. With domain [0, 100] and pixels [0, 200], scale is 0.5, toPixel(50)
     * is 100 and toValue(100) is 50. A reversed pixel range such as [200, 0] gives a negative
     * scale, so larger values land nearer the top.
     */
    public static class LinearMapper implements ValueMapper<Number> {
        protected double[] domain;
        protected float[] pixelRange;
        /**
         * Stays 0 until setPixelRange or setDomain runs, because the constructor does not call
         * updateScale.
         */
        protected double scale;

        public LinearMapper() {
            this.domain = new double[]{0, 1};
            this.pixelRange = new float[2];
        }

        protected void updateScale() {
            // Equal pixel ends give NaN, so every toPixel result is NaN. A zero-width domain gives
            // scale 0 instead, which ensureNonEmptyRange prevents.
            if (pixelRange[1] != pixelRange[0]) {
                this.scale = (domain[1] - domain[0]) / (pixelRange[1] - pixelRange[0]);
            } else {
                this.scale = Double.NaN;
            }
        }

        public double[] getDomain() {
            // Returns a copy, so callers can only change the domain through setDomain, which also
            // recomputes scale.
            return domain.clone();
        }

        public void setPixelRange(float pixelStart, float pixelEnd) {
            this.pixelRange[0] = pixelStart;
            this.pixelRange[1] = pixelEnd;
            updateScale();
        }

        public void setDomain(double start, double end) {
            domain[0] = start;
            domain[1] = end;
            updateScale();
        }

        @Override
        public float toPixel(Number value) {
            return (float)(pixelRange[0] + (value.doubleValue() - domain[0]) / scale);
        }

        public double toValue(float pixel) {
            return domain[0] + scale * (pixel - pixelRange[0]);
        }
    }

    /**
     * Fixed-size slot array whose get casts without a check, so each slot must only hold T values.
     * The constructor is package-private, so only code in chart2 creates buffers.
     */
    public static class ObjectBuffer<T> {
        private Object[] values;

        ObjectBuffer(int size) {
            values = new Object[size];
        }

        public int size() { return values.length; }

        public T get(int i) {
            return (T) values[i];
        }

        public void set(int i, T value) {
            values[i] = value;
        }
    }

    /**
     * drawSeriesGroup calls begin once, then renderPoint for each index in ascending order, and
     * passes the same buffer instance every time.
     */
    public static interface SeriesRenderer<X,Y> {
        void begin(Canvas canvas, ValueMapper<X> hAxis, ValueMapper<Y> vAxis);
        void renderPoint(Canvas canvas, int index, ValueMapper<X> hAxis, X value, ValueMapper<Y> vAxis,
                       ObjectBuffer<Y> series);
    }

    /**
     * Reads four series slots per point. Slot 0 and slot 3 set the box ends, and the existing
     * comments name slot 1 the high and slot 2 the low. All four must be non-null.
     */
    public static class OhlcRenderer implements SeriesRenderer<Number, Number> {

        public Paint primaryPaint;
        public Paint secondaryPaint;
        public float halfWidth;
        /**
         * Scratch holding the four pixel positions, reused on every renderPoint.
         */
        float[] yValues;

        public OhlcRenderer() {
            primaryPaint = ChartUtils.createStrokePaint(Color.RED, false, null);
            secondaryPaint = ChartUtils.createFillPaint(Color.BLUE, false);
            yValues = new float[4];
        }

        @Override
        public void begin(Canvas canvas, ValueMapper<Number> hAxis, ValueMapper<Number> vAxis) {
            // halfWidth depends on the current x scale, so it is recomputed in each begin.
            this.halfWidth = barWidth(hAxis);
        }

        @Override
        public void renderPoint(Canvas canvas, int index, ValueMapper<Number> hAxis, Number x,
                              ValueMapper<Number> vAxis, ObjectBuffer<Number> values) {
            float px = hAxis.toPixel(x);
            yValues[0] = vAxis.toPixel(values.get(0));
            yValues[1] = vAxis.toPixel(values.get(1));
            yValues[2] = vAxis.toPixel(values.get(2));
            yValues[3] = vAxis.toPixel(values.get(3));
            Paint p = primaryPaint;
            float yEnd = yValues[3];
            float yStart = yValues[0];
            // When slot 0 exceeds slot 3, the secondary paint is used and the ends swap. For a
            // vertical mapper whose pixel value falls as the data value rises, yEnd is then always
            // the upper box edge and yStart the lower. The default primary paint strokes its box
            // and the secondary one fills it.
            if (values.get(0).doubleValue() > values.get(3).doubleValue()) {
                p = this.secondaryPaint;
                yEnd = yValues[0];
                yStart = yValues[3];
            }
            if (yValues[1] < yEnd) {
                // High is drawn only when above range.
                canvas.drawLine(px, yValues[1], px, yEnd, p);
            }
            if (yValues[2] > yStart) {
                // Low is drawn only when below range.
                canvas.drawLine(px, yValues[2], px, yStart, p);
            }
            // The box spans 2 × halfWidth pixels centred on px.
            canvas.drawRect(px - this.halfWidth, yStart, px + this.halfWidth, yEnd, p);
        }
    }

    /**
     * Each bar runs from the pixel of slot 0 to the pixel of data value 0, which begin computes,
     * so negative values extend to the other side of the baseline.
     */
    public static class BarRenderer implements SeriesRenderer<Number, Number> {

        public Paint primaryPaint;
        public Paint secondaryPaint;
        public float baseline;
        public float halfWidth;
        /**
         * Optional. When it is set, it needs at least four lists covering every rendered index
         * with non-null values, and slot 0 exceeding slot 3 at that index selects the secondary
         * paint.
         */
        public List<? extends Number>[] seriesValues;

        public BarRenderer() {
            this.primaryPaint = ChartUtils.createFillPaint(Color.RED, false);
            this.secondaryPaint = ChartUtils.createFillPaint(Color.BLUE, false);
        }

        @Override
        public void begin(Canvas canvas, ValueMapper<Number> hAxis, ValueMapper<Number> vAxis) {
            this.baseline = vAxis.toPixel(0);
            this.halfWidth = barWidth(hAxis);
        }

        @Override
        public void renderPoint(Canvas canvas, int index, ValueMapper<Number> hAxis, Number x,
                              ValueMapper<Number> vAxis, ObjectBuffer<Number> values) {
            float px = hAxis.toPixel(x);
            float py = vAxis.toPixel(values.get(0));
            Paint p = primaryPaint;
            if (seriesValues != null
                    && seriesValues[0].get(index).doubleValue() > seriesValues[3].get(index).doubleValue()) {
                p = secondaryPaint;
            }
            canvas.drawRect(px - this.halfWidth, py, px + this.halfWidth, baseline, p);
        }
    }

    /**
     * Define a simpler list that can be directed used to create a range of integers.
     */
    public static class IndexList implements List<Integer> {

        /**
         * The only state. It is reported by size and used by toArray, while get ignores it.
         */
        private int count;

        public IndexList() {
            count = 0;
        }

        @Override
        public void add(int index, Integer which) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public boolean addAll(int which, Collection<? extends Integer> collection) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public boolean addAll(Collection<? extends Integer> collection) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public boolean add(Integer index) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public Integer get(int i) {
            // Returns the index itself without checking count, so any int, even a negative one,
            // maps to itself.
            return i;
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public boolean contains(Object o) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public boolean containsAll(Collection<?> arg0) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public Integer remove(int arg0) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public Integer set(int arg0, Integer arg1) {
            throw new UnsupportedOperationException("Not support.");
        }

        public void setCount(int size) {
            // A negative size is rejected, so size stays zero or more.
            if (size < 0)
                throw new IllegalArgumentException("Size cannot be negative");
            count = size;
        }

        @Override
        public int indexOf(Object o) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public Iterator<Integer> iterator() {
            // Iteration throws, so a for-each over this list fails. Callers use size and get
            // instead.
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public int lastIndexOf(Object o) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public ListIterator<Integer> listIterator() {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public ListIterator<Integer> listIterator(int index) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public boolean remove(Object o) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public boolean removeAll(Collection<?> arg0) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public boolean retainAll(Collection<?> arg0) {
            throw new UnsupportedOperationException("Not support.");
        }

        @Override
        public int size() {
            return this.count;
        }

        @Override
        public List<Integer> subList(int arg0, int arg1) {
            return null;
        }

        @Override
        public Object[] toArray() {
            int size = this.size();
            Object[] array = new Object[size];
            for (int i = 0; i < size; ++i) {
                array[i] = i;
            }
            return array;
        }

        @Override
        public <T> T[] toArray(T[] arg0) {
            int size = this.size();
            // Follows the List.toArray contract: the given array is reused when it is long enough,
            // otherwise it is copied to exactly size. For count 3 and a length-5 array the result
            // is [0, 1, 2, null, …], with the null marking the end.
            T[] array = arg0.length >= size ? arg0 : Arrays.copyOf(arg0, size);
            for (int i = 0; i < size; ++i) {
                array[i] = (T) (Object) Integer.valueOf(i);
            }
            if (array.length > size) {
                array[size] = null;
            }
            return array;
        }
    }

    /**
     * Maps clock times given as hhmm ints onto a continuous count of fixed-length slots across two
     * sessions, collapsing the gap between them. configure must run before positionOf or
     * totalLength, because ranges and cumulative start out null.
     */
    public static class TimeScale {
        /**
         * Minutes per slot. Slot counts use integer division, so a partial slot is dropped.
         */
        private int scale = 5;
        private int[][] ranges;
        private int[] cumulative;

        protected int slotsBetween(int startMinute, int endMinute) {
            return (endMinute - startMinute) / this.scale;
        }

        public int totalLength() {
            return this.cumulative[this.cumulative.length - 1];
        }

        /**
         * Take configure(5, 930, 1130, 1300, 1500): minutes [570, 690] and [780, 900], cumulative
         * [24, 48]. 1000 (600) gives 6 and 1400 (840) gives 24 + 12 = 36. 1200 falls in the gap
         * and gives 24. 900 is before the open and gives 0. 1600 is after the close and gives 48.
         */
        public int positionOf(int when) {
            int minutes = toMinutes(when);
            int index = findRangeIndex(minutes);
            if (index < 0) {
                index = -index - 1;
                return index > 0 ? cumulative[index - 1] : 0;
            }

            if (index > 0) {
                return cumulative[index - 1] + slotsBetween(this.ranges[index][0], minutes);
            }
            return slotsBetween(this.ranges[index][0], minutes);
        }

        // Returns the index of the range containing minutes, or -(insertion index) - 1.
        protected int findRangeIndex(int minutes) {
            for (int i = 0; i < this.ranges.length; ++i) {
                // The lower bound is exclusive, so a range start goes through the insertion
                // branch. It still gets the same position, because the previous cumulative equals
                // that range's offset.
                if (minutes > this.ranges[i][0] && minutes <= this.ranges[i][1]) {
                    return i;
                } else if (minutes <= this.ranges[i][0]) {
                    return -i - 1;
                }
            }
            return -this.ranges.length - 1;
        }

        public TimeScale() {
        }

        public static int toMinutes(int hhmm) {
            // Splits hhmm into hours and minutes, e.g. 1330 gives 13 × 60 + 30 = 810. It assumes
            // the last two digits are below 60.
            return (hhmm / 100) * 60 + (hhmm % 100);
        }

        public void configure(int slotMinutes, int from1, int to1, int from2, int to2) {
            scale = slotMinutes;

            ranges = new int[][]{
                    new int[] {toMinutes(from1), toMinutes(to1)},
                    new int[] {toMinutes(from2), toMinutes(to2)}
            };
            // cumulative[i] counts the slots up to the end of range i, so the last entry is
            // totalLength.
            cumulative = new int[ranges.length];
            cumulative[0] = slotsBetween(ranges[0][0], ranges[0][1]);
            for (int i = 1; i < cumulative.length; ++i) {
                cumulative[i] = cumulative[i - 1] + slotsBetween(ranges[i][0], ranges[i][1]);
            }
        }

        /**
         * Takes hhmm ranges, not minutes. For {{930, 1130}, {1300, 1500}} it returns [10, 11, 13,
         * 14, 15]. A range's own start hour is added only when that range starts on the hour and
         * the previous range ended off the hour. lastMinute starts at 0, so the first range's
         * start hour is never added.
         */
        public static ArrayList<Integer> listCoveredHours(int[][] ranges) {
            ArrayList<Integer> hours = new ArrayList<>();
            int lastMinute = 0;
            for (int i = 0; i < ranges.length; i++) {
                int[] range = ranges[i];
                int hour = range[0] / 100;
                int endHour = range[1] / 100;
                boolean skipFirst = (range[0] % 100 != 0) || (lastMinute % 100 == 0);
                if (!skipFirst) {
                    hours.add(hour);
                }
                while (++hour <= endHour) {
                    // Avoids listing an hour twice when consecutive ranges share an hour.
                    if (!hours.contains(hour)) {
                        hours.add(hour);
                    }
                }
                lastMinute = ranges[i][1];
            }
            return hours;
        }
    }

    /**
     * Parallel start and end arrays whose length is fixed at construction, plus one min and one
     * max shared by all indexes. getMin and getMax ignore their index argument. setCapacity
     * changes only the reported capacity, not the array lengths.
     */
    public static class IntBuffers {
        private int minValue;
        private int maxValue;
        private int[] starts;
        private int[] ends;
        private int capacity;

        public IntBuffers(int capacity) {
            this.starts = new int[capacity];
            this.ends = new int[capacity];
            this.capacity = capacity;
        }

        public int getEnd(int index) {
            return this.ends[index];
        }

        public int getCapacity() {
            return this.capacity;
        }

        public int getMin(int index) {
            return this.minValue;
        }

        public int getMax(int index) {
            return this.maxValue;
        }

        public void setEnd(int index, int value) {
            this.ends[index] = value;
        }

        public void setMin(int value) {
            this.minValue = value;
        }

        public void setCapacity(int count) {
            this.capacity = count;
        }
        public void setMax(int value) {
            this.maxValue = value;
        }

        public void setStart(int index, int value) {
            this.starts[index] = value;
        }

        public int getStart(int index) {
            return this.starts[index];
        }
    }
}
