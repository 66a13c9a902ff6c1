/*
 * Holds one instrument's bars as parallel lists of dates, opens, highs, lows, closes and volumes,
 * indexed together, plus a map of indicator outputs keyed by TiParameter. Bars arrive through the
 * list setters, or one at a time through setBar, which keeps the lists aligned by inserting into
 * or overwriting all six at the same index. clone gives a copy whose bar lists and cache map can
 * change without touching the original.
 */
package app.chart.indicator;

import com.talrotia.chart.ui.ti.TiParameter;
import stock.data.QuoteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PriceSeries implements Cloneable {
    long endTime;
    String code;
    List<Double> highs;
    List<Double> closes;
    List<Double> lows;
    List<Double> opens;
    List<Long> volumes;
    List<String> dates;
    long startTime;
    /**
     * Cached output arrays per parameter; lookups rely on TiParameter's equals and hashCode.
     */
    HashMap<TiParameter, List<Double>[]> cache;
    public QuoteItem extras;

    public PriceSeries() {
        cache = new HashMap(3);
        extras = new QuoteItem();
    }

    /**
     * Returns a new list even for null input, so a clone never carries null bar lists.
     */
    private List<Double> copyDoubles(List<Double> target) {
        List<Double> retval = new ArrayList();
        if (target != null) {
            retval.addAll(target);
        }
        return retval;
    }

    private List<Long> copyLongs(List<Long> target) {
        List<Long> retval = new ArrayList();
        if (target != null) {
            retval.addAll(target);
        }
        return retval;
    }

    private List<String> copyStrings(List<String> target) {
        List<String> retval = new ArrayList();
        if (target != null) {
            retval.addAll(target);
        }
        return retval;
    }

    /**
     * All six lists must be non-null and of equal length. When index equals the size, the bar is
     * appended; when the date at index differs, the bar is inserted there and later bars shift
     * right; when the date matches, the values are overwritten. With dates [d1, d2], setBar(2, d3,
     * ...) appends, setBar(1, x, ...) inserts x before d2, and setBar(1, d2, ...) updates d2. An
     * index above the size throws IndexOutOfBoundsException.
     */
    public synchronized void setBar(int index, String date, double o, double h,
                                    double l, double c, long v) {
        if (dates.size() == index || !dates.get(index).equals(date)) {
            dates.add(index, date);
            opens.add(index, Double.valueOf(o));
            highs.add(index, Double.valueOf(h));
            lows.add(index, Double.valueOf(l));
            closes.add(index, Double.valueOf(c));
            volumes.add(index, Long.valueOf(v));
            return;
        }
        opens.set(index, Double.valueOf(o));
        highs.set(index, Double.valueOf(h));
        lows.set(index, Double.valueOf(l));
        closes.set(index, Double.valueOf(c));
        volumes.set(index, Long.valueOf(v));
    }

    @Override
    public PriceSeries clone() throws CloneNotSupportedException {
        // super.clone copies fields by reference, so extras still refers to the same QuoteItem;
        // only the lists and the cache are replaced below.
        PriceSeries retval = (PriceSeries) super.clone();
        retval.setDates(copyStrings(retval.getDates()));
        retval.setOpen(copyDoubles(retval.getOpen()));
        retval.setHigh(copyDoubles(retval.getHigh()));
        retval.setLow(copyDoubles(retval.getLow()));
        retval.setClose(copyDoubles(retval.getClose()));
        retval.setVolumes(copyLongs(retval.getVolumes()));
        // super.clone() leaves the clone sharing this instance's cache map
        retval.cache = new HashMap(cache);
        return retval;
    }

    public List<Double> getClose() {
        return closes;
    }

    public List<Double> getHigh() {
        return highs;
    }

    public List<Double> getLow() {
        return lows;
    }

    public String getCode() {
        return code;
    }

    public List<Double> getOpen() {
        return opens;
    }

    public List<Double>[] getCachedOutputs(TiParameter parameter) {
        return cache.get(parameter);
    }

    public HashMap<TiParameter, List<Double>[]> getCache() {
        return cache;
    }

    public List<String> getDates() {
        return dates;
    }

    public List<Long> getVolumes() {
        return volumes;
    }

    public List<Double>[] removeCachedOutputs(TiParameter parameter) {
        return cache.remove(parameter);
    }

    public void setClose(List<Double> closes) {
        this.closes = closes;
    }

    public void setHigh(List<Double> highs) {
        this.highs = highs;
    }

    public void setLow(List<Double> lows) {
        this.lows = lows;
    }

    public void setOpen(List<Double> opens) {
        this.opens = opens;
    }

    public void setDates(List<String> dates) {
        this.dates = dates;
    }

    public void setVolumes(List<Long> volumes) {
        this.volumes = volumes;
    }

    /**
     * Shares setBar's lock; a series without dates has size 0.
     */
    public synchronized int size() {
        if (dates == null)
            return 0;
        return dates.size();
    }
}
