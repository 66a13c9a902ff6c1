/*
 * Checks each indicator calculator against values worked by hand on one eight-bar series. sample
 * builds that series, series copies its arrays into a PriceSeries with open equal to close, run
 * hands a fresh copy to an indicator through setData and then calls calculate, and at reads one
 * Double from a returned line. Each test picks lines of the result array by index. A null entry
 * marks a bar before the period has filled, and is checked with assertNull because at would fail
 * on it.
 */
package app.chart.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrotia.chart.ui.ti.parameter.BBollParameter;
import com.talrotia.chart.ui.ti.parameter.BWParameter;
import com.talrotia.chart.ui.ti.parameter.DmiParameter;
import com.talrotia.chart.ui.ti.parameter.EnvParameter;
import com.talrotia.chart.ui.ti.parameter.MaParameter;
import com.talrotia.chart.ui.ti.parameter.MacdParameter;
import com.talrotia.chart.ui.ti.parameter.MomParameter;
import com.talrotia.chart.ui.ti.parameter.ObvParameter;
import com.talrotia.chart.ui.ti.parameter.PBParameter;
import com.talrotia.chart.ui.ti.parameter.RocParameter;
import com.talrotia.chart.ui.ti.parameter.SarParameter;
import com.talrotia.chart.ui.ti.parameter.SriParameter;
import com.talrotia.chart.ui.ti.parameter.StcParameter;
import com.talrotia.chart.ui.ti.parameter.VolParameter;
import com.talrotia.chart.ui.ti.parameter.WillianParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Each indicator on one short series, against values worked out by hand (shown beside them).
 * Closes 10 11 12 11 13 14 13 15, highs one above, lows one below, volumes 100 to 800.
 */
public class IndicatorCalculatorsTest {
    /**
     * One tolerance for every floating comparison, loose enough for hand values rounded to four or
     * five places, such as 0.38889 against 7/18.
     */
    private static final double E = 1e-3;

    /**
     * All four arrays must hold at least c.length entries or the loop throws. Dates come from the
     * bar index, so each bar gets a distinct string.
     */
    private static PriceSeries series(double[] c, double[] h, double[] l, long[] v) {
        PriceSeries s = new PriceSeries();
        List<String> dates = new ArrayList<String>();
        List<Double> o = new ArrayList<Double>(), hs = new ArrayList<Double>(), ls = new ArrayList<Double>(), cs = new ArrayList<Double>();
        List<Long> vs = new ArrayList<Long>();
        for (int i = 0; i < c.length; i++) {
            dates.add("2026120" + i);
            o.add(c[i]);
            hs.add(h[i]);
            ls.add(l[i]);
            cs.add(c[i]);
            vs.add(v[i]);
        }
        s.setDates(dates);
        s.setOpen(o);
        s.setHigh(hs);
        s.setLow(ls);
        s.setClose(cs);
        s.setVolumes(vs);
        return s;
    }

    /**
     * Highs and lows one from the close give every bar a range of 2. Bar 2, for example, has high
     * 13 and low 11.
     */
    private static PriceSeries sample() {
        double[] c = {10, 11, 12, 11, 13, 14, 13, 15};
        double[] h = new double[c.length], l = new double[c.length];
        for (int i = 0; i < c.length; i++) {
            h[i] = c[i] + 1;
            l[i] = c[i] - 1;
        }
        return series(c, h, l, new long[]{100, 200, 300, 400, 500, 600, 700, 800});
    }

    /**
     * A new sample on each call keeps tests from sharing series state. setData has to come before
     * calculate.
     */
    private static List[] run(BaseIndicator indicator) {
        indicator.setData(sample());
        return indicator.calculate();
    }

    private static double at(List list, int i) {
        return ((Double) list.get(i)).doubleValue();
    }

    @Test
    public void movingAveragesSimpleAndExponential() {
        // A sixth argument of 0 gives simple averages here and 1 gives exponential ones. Line
        // three's flag is false, and that line comes back empty, not null.
        List[] sma = run(new MaIndicator(new MaParameter(3, 5, 10, 20, 50, 0, true, true, false, false, false)));
        assertNull(sma[0].get(1));
        assertEquals(11, at(sma[0], 2), E);     // (10+11+12)/3
        assertEquals(14, at(sma[0], 7), E);     // (14+13+15)/3
        assertEquals(11.4, at(sma[1], 4), E);   // (10+11+12+11+13)/5
        assertEquals(0, sma[2].size());         // switched off
        List[] ema = run(new MaIndicator(new MaParameter(3, 5, 10, 20, 50, 1, true, false, false, false, false)));
        // seed 11, then e += (c - e) / 2: 11, 12, 13, 13, 14
        assertEquals(Arrays.asList(null, null, 11.0, 11.0, 12.0, 13.0, 13.0, 14.0), ema[0]);
    }

    @Test
    public void bollingerBandsLowerMiddleUpper() {
        List[] r = run(new BollingerCalculator(new BBollParameter(3, 2.0)));
        // The deviation divides by n, not n-1: sqrt(2/3) = 0.8165, doubled to 1.633, so the lower
        // band is 9.367.
        double band = 2 * Math.sqrt(2.0 / 3);   // closes 10 11 12: mean 11, deviations -1 0 1
        assertNull(r[0].get(1));
        assertEquals(11 - band, at(r[0], 2), E);
        assertEquals(11, at(r[1], 2), E);
        assertEquals(11 + band, at(r[2], 2), E);
    }

    @Test
    public void percentBAndBandwidth() {
        double band = 2 * Math.sqrt(2.0 / 3);
        List[] pb = run(new PercentBIndicator(new PBParameter(3, 2.0)));
        // %B is (close - lower) / (upper - lower) = 2.633 / 3.266 = 0.806. Bandwidth is width over
        // middle, 3.266 / 11 = 0.297.
        assertEquals((12 - (11 - band)) / (2 * band), at(pb[0], 2), E);
        List[] bw = run(new BwCalculator(new BWParameter(3, 2.0)));
        assertEquals(2 * band / 11, at(bw[0], 2), E);
    }

    @Test
    public void parabolicSar() {
        List[] r = run(new SarIndicator(new SarParameter(0.2, 0.02)));
        // up trend from low 9, extreme 11: the SAR stays under the last two lows (9) until bar 3,
        // then 9 + 0.06 * (13 - 9) = 9.24 and 9.24 + 0.06 * (13 - 9.24) = 9.4656
        assertEquals(9, at(r[0], 0), E);
        assertEquals(9, at(r[0], 2), E);
        assertEquals(9.24, at(r[0], 3), E);
        // The same factor applies again: 9.24 + 0.06 * 3.76 = 9.24 + 0.2256.
        assertEquals(9.4656, at(r[0], 4), E);
    }

    @Test
    public void volumeAndItsAverage() {
        List[] r = run(new VolumeCalculator(new VolParameter(14, true, 3)));
        assertEquals(800, at(r[0], 7), E);
        assertNull(r[1].get(1));
        assertEquals(200, at(r[1], 2), E);      // (100+200+300)/3
        assertEquals(700, at(r[1], 7), E);
    }

    @Test
    public void macdLineSignalAndDifference() {
        List[] r = run(new MacdIndicator(new MacdParameter(2, 3, 2)));
        // EMA2: 10.5, 11.5, 11.1667, 12.3889; EMA3: 11, 11, 12
        assertEquals(0.5, at(r[0], 2), E);
        assertEquals(0.38889, at(r[0], 4), E);
        assertEquals(0.33333, at(r[1], 3), E);  // (0.5 + 0.16667) / 2
        assertEquals(0.37037, at(r[1], 4), E);
        assertEquals(0.01852, at(r[2], 4), E);
        assertEquals(0, at(r[3], 0), E);
    }

    @Test
    public void rsiWilderAndItsAverage() {
        List[] r = run(new RsiIndicator(new SriParameter(3, true, 2)));
        // changes +1 +1 -1: gain 2/3, loss 1/3 -> RS 2; then +2: gain 10/9, loss 2/9 -> RS 5
        assertNull(r[0].get(2));
        assertEquals(100 - 100 / 3.0, at(r[0], 3), E);
        assertEquals(100 - 100 / 6.0, at(r[0], 4), E);
        assertEquals(75, at(r[1], 4), E);
    }

    @Test
    public void stochasticFastAndSlow() {
        // The third argument picks fast (1) or slow (0). The fast %D at bar 3 is (75 + 33.33)/2.
        // Bar 4's raw %K is (13-10)/(14-10) = 75 and bar 5's is (14-10)/(15-10) = 80.
        StcParameter fast = new StcParameter(3, 2, 1, 3, 2);
        List[] f = run(new StochasticIndicator(fast));
        assertEquals(75, at(f[0], 2), E);       // (12-9)/(13-9)
        assertEquals(100 / 3.0, at(f[0], 3), E); // (11-10)/(13-10)
        assertEquals(54.1667, at(f[1], 3), E);
        List[] s = run(new StochasticIndicator(new StcParameter(3, 2, 0, 3, 2)));
        // %K 75, 33.33, 75, 80 -> slow %K 54.17, 54.17, 77.5 -> slow %D 54.17, 65.83
        assertEquals(77.5, at(s[0], 5), E);
        assertEquals(65.8333, at(s[1], 5), E);
    }

    @Test
    public void dmiWithAdxr() {
        List[] r = run(new DmiCalculator(new DmiParameter(2, true)));
        // bar 2: +DM 1+1 over TR 2+2 -> +DI 50, -DI 0, DX 100; bar 3: +DI 25, -DI 25, DX 0 ->
        // ADX 50; bar 4: +DI 50, -DI 10, DX 66.67 -> ADX 58.33; bar 5: DX 80 -> ADX 69.17
        assertNull(r[0].get(1));
        assertEquals(50, at(r[0], 2), E);
        assertEquals(0, at(r[1], 2), E);
        assertEquals(50, at(r[2], 3), E);
        assertEquals(58.3333, at(r[2], 4), E);
        assertEquals(69.1667, at(r[2], 5), E);
        // ADXR averages today's ADX with the ADX two bars back, bar 3's 50.
        assertEquals((69.1667 + 50) / 2, at(r[3], 5), E);
        // With ADXR off, the fourth slot is null rather than an empty list, unlike a switched-off
        // average line.
        assertNull(run(new DmiCalculator(new DmiParameter(2, false)))[3]);   // ADXR hidden
    }

    @Test
    public void onBalanceVolumePlainAndWeighted() {
        List[] plain = run(new ObvIndicator(new ObvParameter(false)));
        // Volume is added when the close rises and subtracted when it falls: bar 3 drops from 12
        // to 11, so 500 - 400 = 100.
        assertEquals(Arrays.asList(0.0, 200.0, 500.0, 100.0, 600.0, 1200.0, 500.0, 1300.0), plain[0]);
        ObvIndicator weighted = new ObvIndicator(new ObvParameter(true));
        // bar 1 closes at its high (+200), bar 2 a third of its range below the middle (-300/3)
        weighted.setData(series(new double[]{10, 12, 11}, new double[]{11, 12, 13}, new double[]{9, 10, 10},
            new long[]{100, 200, 300}));
        // Each bar adds volume times ((close-low) - (high-close)) / (high-low): bar 1 gives 200 *
        // 2/2 and bar 2 gives 300 * (1-2)/3.
        assertEquals(Arrays.asList(0.0, 200.0, 100.0), weighted.calculate()[0]);
    }

    @Test
    public void rateOfChangeAndMomentum() {
        List[] roc = run(new RocIndicator(new RocParameter(2)));
        assertEquals(20, at(roc[0], 2), E);     // (12-10)/10
        assertEquals(100 / 12.0, at(roc[0], 4), E);
        assertEquals(10, at(roc[1], 3), E);     // (20+0)/2
        List[] mom = run(new MomIndicator(new MomParameter(2)));
        assertEquals(Arrays.asList(null, null, 2.0, 0.0, 1.0, 3.0, 0.0, 1.0), mom[0]);
        assertEquals(1, at(mom[1], 3), E);
    }

    @Test
    public void williamsPercentR() {
        List[] r = run(new WilliamsCalculator(new WillianParameter(3, 2, true)));
        // The scale runs from 0 down to -100. Bars 0 to 2 give high 13 and low 9.
        assertEquals(-25, at(r[0], 2), E);      // -100 * (13-12)/(13-9)
        assertEquals(-200 / 3.0, at(r[0], 3), E); // -100 * (13-11)/(13-10)
        assertEquals((-25 - 200 / 3.0) / 2, at(r[1], 3), E);
    }

    @Test
    public void envelopeAroundEma() {
        List[] r = run(new EnvelopeCalculator(new EnvParameter(3, 5)));
        // The middle line is the three-bar EMA, whose bar 2 value is the seed 11, and the bands
        // sit 5 percent above and below it.
        assertEquals(11.55, at(r[0], 2), E);    // 11 * 1.05
        assertEquals(11, at(r[1], 2), E);
        assertEquals(10.45, at(r[2], 2), E);
    }
}
