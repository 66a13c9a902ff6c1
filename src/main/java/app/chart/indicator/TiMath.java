package app.chart.indicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The indicator formulas behind the calculators. Every output list gets one entry per input bar,
 * so index i of an output belongs to bar i; entries before an indicator has enough bars are null,
 * and no null follows a value (the painters draw from the first non-null entry on). Each method
 * clears nothing: the callers pass new, empty lists. The boolean methods return false only when
 * an input list is missing.
 */
public class TiMath {

    /**
     * Simple moving average over n values, taken from the first non-null input on.
     */
    static void sma(List<? extends Number> src, int n, List<Double> out) {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < src.size(); i++) {
            Number v = src.get(i);
            if (v == null || n <= 0) {
                out.add(null);
                continue;
            }
            sum += v.doubleValue();
            count++;
            if (count > n) {
                sum -= src.get(i - n).doubleValue();
            }
            out.add(count >= n ? sum / n : null);
        }
    }

    /**
     * Exponential moving average with weight 2 / (n + 1), seeded by the simple average of its
     * first n values.
     */
    static void ema(List<? extends Number> src, int n, List<Double> out) {
        double alpha = 2.0 / (n + 1);
        double sum = 0, prev = 0;
        int count = 0;
        for (int i = 0; i < src.size(); i++) {
            Number v = src.get(i);
            if (v == null || n <= 0) {
                out.add(null);
                continue;
            }
            count++;
            if (count < n) {
                sum += v.doubleValue();
                out.add(null);
            } else if (count == n) {
                sum += v.doubleValue();
                prev = sum / n;
                out.add(prev);
            } else {
                prev += alpha * (v.doubleValue() - prev);
                out.add(prev);
            }
        }
    }

    /**
     * Weighted moving average: the newest of n values weighs n, the oldest 1.
     */
    static void wma(List<? extends Number> src, int n, List<Double> out) {
        int count = 0;
        double weights = n * (n + 1) / 2.0;
        for (int i = 0; i < src.size(); i++) {
            if (src.get(i) == null || n <= 0 || ++count < n) {
                out.add(null);
                continue;
            }
            double sum = 0;
            for (int k = 0; k < n; k++) {
                sum += (n - k) * src.get(i - k).doubleValue();
            }
            out.add(sum / weights);
        }
    }

    private static double highest(List<Double> values, int from, int to) {
        double max = values.get(from);
        for (int i = from + 1; i <= to; i++) {
            max = Math.max(max, values.get(i));
        }
        return max;
    }

    private static double lowest(List<Double> values, int from, int to) {
        double min = values.get(from);
        for (int i = from + 1; i <= to; i++) {
            min = Math.min(min, values.get(i));
        }
        return min;
    }

    /**
     * Up to five averages of the closes, one per enabled flag, with type 0 simple, 1 exponential
     * and 2 weighted. A disabled average stays an empty list.
     */
    public static boolean movingAverages(List<Double> closes, List<Double> out1, List<Double> out2,
        List<Double> out3, List<Double> out4, List<Double> out5, int day1, int day2, int day3,
        int day4, int day5, int type, boolean sma1, boolean sma2, boolean sma3, boolean sma4,
        boolean sma5) {
        if (closes == null) {
            return false;
        }
        List[] outs = {out1, out2, out3, out4, out5};
        int[] days = {day1, day2, day3, day4, day5};
        boolean[] enabled = {sma1, sma2, sma3, sma4, sma5};
        for (int i = 0; i < outs.length; i++) {
            if (!enabled[i]) {
                continue;
            }
            if (type == 1) {
                ema(closes, days[i], outs[i]);
            } else if (type == 2) {
                wma(closes, days[i], outs[i]);
            } else {
                sma(closes, days[i], outs[i]);
            }
        }
        return true;
    }

    /**
     * Wilder's RSI over day bars: the first value (bar day) uses the plain averages of the gains
     * and losses, later ones smooth them as (previous * (day - 1) + current) / day. RSI is
     * 100 - 100 / (1 + gain / loss), and 100 when there is no loss. With bSma the simple average
     * of the RSI over sma bars goes to mAvg.
     */
    public static boolean rsi(List<Double> closes, List<Double> rsi, List<Double> mAvg,
        boolean bSma, int day, int sma) {
        if (closes == null || day <= 0) {
            return false;
        }
        double gain = 0, loss = 0;
        for (int i = 0; i < closes.size(); i++) {
            if (i == 0) {
                rsi.add(null);
                continue;
            }
            double change = closes.get(i) - closes.get(i - 1);
            double up = Math.max(change, 0), down = Math.max(-change, 0);
            if (i <= day) {
                gain += up / day;
                loss += down / day;
            } else {
                gain = (gain * (day - 1) + up) / day;
                loss = (loss * (day - 1) + down) / day;
            }
            if (i < day) {
                rsi.add(null);
            } else {
                rsi.add(loss == 0 ? 100.0 : 100 - 100 / (1 + gain / loss));
            }
        }
        if (bSma) {
            sma(rsi, sma, mAvg);
        }
        return true;
    }

    /**
     * MACD line = EMA(fast) - EMA(slow) of the closes, signal = EMA(signalDays) of that line,
     * difference = line - signal, and a zero line of the same length.
     */
    public static boolean macd(List<Double> closes, List<Double> macd, List<Double> signal,
        List<Double> diff, List<Double> zero, int fast, int slow, int signalDays) {
        if (closes == null) {
            return false;
        }
        List<Double> fastEma = new ArrayList<Double>(), slowEma = new ArrayList<Double>();
        ema(closes, fast, fastEma);
        ema(closes, slow, slowEma);
        for (int i = 0; i < closes.size(); i++) {
            Double f = fastEma.get(i), s = slowEma.get(i);
            macd.add(f == null || s == null ? null : f - s);
        }
        ema(macd, signalDays, signal);
        for (int i = 0; i < closes.size(); i++) {
            Double m = macd.get(i), s = signal.get(i);
            diff.add(m == null || s == null ? null : m - s);
            zero.add(0.0);
        }
        return true;
    }

    /**
     * Momentum = close - close n bars before, and its simple average over n bars.
     */
    public static boolean momentum(List<Double> closes, List<Double> mom, List<Double> mAvg, int n) {
        if (closes == null || n <= 0) {
            return false;
        }
        for (int i = 0; i < closes.size(); i++) {
            mom.add(i < n ? null : closes.get(i) - closes.get(i - n));
        }
        sma(mom, n, mAvg);
        return true;
    }

    /**
     * Rate of change = 100 * (close - close n bars before) / close n bars before, and its simple
     * average over n bars.
     */
    public static boolean rateOfChange(List<Double> closes, List<Double> roc, List<Double> rAvg, int n) {
        if (closes == null || n <= 0) {
            return false;
        }
        for (int i = 0; i < closes.size(); i++) {
            roc.add(i < n ? null : 100 * (closes.get(i) - closes.get(i - n)) / closes.get(i - n));
        }
        sma(roc, n, rAvg);
        return true;
    }

    /**
     * On-balance volume from 0 at the first bar. Plain: a bar's volume is added when the close
     * rises, taken off when it falls. Weighted: the volume counts by where the close sits in
     * the bar's range, ((close - low) - (high - close)) / (high - low), and not at all when high
     * equals low.
     */
    public static boolean onBalanceVolume(List<Double> closes, List<Double> highs, List<Double> lows,
        List<Long> volumes, List<Double> obv, boolean weighted) {
        if (closes == null || volumes == null || (weighted && (highs == null || lows == null))) {
            return false;
        }
        double total = 0;
        for (int i = 0; i < closes.size(); i++) {
            if (i > 0) {
                double c = closes.get(i), v = volumes.get(i);
                if (weighted) {
                    double h = highs.get(i), l = lows.get(i);
                    if (h != l) {
                        total += v * ((c - l) - (h - c)) / (h - l);
                    }
                } else if (c > closes.get(i - 1)) {
                    total += v;
                } else if (c < closes.get(i - 1)) {
                    total -= v;
                }
            }
            obv.add(total);
        }
        return true;
    }

    /**
     * Bollinger bands of the closes over n bars: middle = simple average, upper and lower =
     * middle +/- k population standard deviations, %B = (close - lower) / (upper - lower) (0.5 when
     * the bands meet) and bandwidth = (upper - lower) / middle. Highs and lows are only checked for
     * presence.
     */
    public static boolean bollingerBands(List<Double> highs, List<Double> lows, List<Double> closes,
        int n, double k, List<Double> upper, List<Double> middle, List<Double> percentB,
        List<Double> bandWidth, List<Double> lower) {
        if (highs == null || lows == null || closes == null || n <= 0) {
            return false;
        }
        sma(closes, n, middle);
        for (int i = 0; i < closes.size(); i++) {
            Double mid = middle.get(i);
            if (mid == null) {
                upper.add(null);
                lower.add(null);
                percentB.add(null);
                bandWidth.add(null);
                continue;
            }
            double var = 0;
            for (int j = i - n + 1; j <= i; j++) {
                double d = closes.get(j) - mid;
                var += d * d;
            }
            double band = k * Math.sqrt(var / n);
            upper.add(mid + band);
            lower.add(mid - band);
            percentB.add(band == 0 ? 0.5 : (closes.get(i) - (mid - band)) / (2 * band));
            bandWidth.add(mid == 0 ? 0 : 2 * band / mid);
        }
        return true;
    }

    /**
     * Wilder's parabolic SAR for count bars. The first trend is up when the second bar's high is
     * not below the first's; the SAR starts at the first bar's low (high when down), the
     * acceleration at minSpeed, growing by minSpeed on each new extreme up to maxSpeed. The SAR
     * never enters the two previous bars' range, and flips to the extreme when price crosses it.
     */
    public static boolean parabolicSar(double maxSpeed, double minSpeed, List<Double> highs,
        List<Double> lows, List<Double> sar, int count) {
        if (highs == null || lows == null || count < 1) {
            return false;
        }
        boolean up = count < 2 || highs.get(1) >= highs.get(0);
        double value = up ? lows.get(0) : highs.get(0);
        double extreme = up ? highs.get(0) : lows.get(0);
        double af = minSpeed;
        sar.add(value);
        for (int i = 1; i < count; i++) {
            value += af * (extreme - value);
            int back = Math.max(0, i - 2);
            if (up) {
                value = Math.min(value, lowest(lows, back, i - 1));
                if (lows.get(i) < value) {
                    up = false;
                    value = extreme;
                    extreme = lows.get(i);
                    af = minSpeed;
                } else if (highs.get(i) > extreme) {
                    extreme = highs.get(i);
                    af = Math.min(af + minSpeed, maxSpeed);
                }
            } else {
                value = Math.max(value, highest(highs, back, i - 1));
                if (highs.get(i) > value) {
                    up = true;
                    value = extreme;
                    extreme = highs.get(i);
                    af = minSpeed;
                } else if (lows.get(i) < extreme) {
                    extreme = lows.get(i);
                    af = Math.min(af + minSpeed, maxSpeed);
                }
            }
            sar.add(value);
        }
        return true;
    }

    /**
     * Fast %K = 100 * (close - lowest low) / (highest high - lowest low) over kDay bars (50 when
     * the range is empty).
     */
    private static void percentK(List<Double> closes, List<Double> highs, List<Double> lows, int kDay,
        List<Double> k) {
        for (int i = 0; i < closes.size(); i++) {
            if (kDay <= 0 || i < kDay - 1) {
                k.add(null);
                continue;
            }
            double hh = highest(highs, i - kDay + 1, i), ll = lowest(lows, i - kDay + 1, i);
            k.add(hh == ll ? 50.0 : 100 * (closes.get(i) - ll) / (hh - ll));
        }
    }

    /**
     * Fast stochastic: %K over kDay bars and %D, its simple average over dDay bars.
     */
    public static boolean stochastic(List<Double> closes, List<Double> highs, List<Double> lows,
        List<Double> k, List<Double> d, int kDay, int dDay) {
        if (closes == null || highs == null || lows == null) {
            return false;
        }
        percentK(closes, highs, lows, kDay, k);
        sma(k, dDay, d);
        return true;
    }

    /**
     * Slow stochastic: fast %K, slow %K (its dDay average) and slow %D (the dDay average of the
     * slow %K).
     */
    public static boolean slowStochastic(List<Double> closes, List<Double> highs, List<Double> lows,
        List<Double> k, List<Double> slowK, List<Double> slowD, int kDay, int dDay) {
        if (!stochastic(closes, highs, lows, k, slowK, kDay, dDay)) {
            return false;
        }
        sma(slowK, dDay, slowD);
        return true;
    }

    /**
     * Wilder's directional movement over n bars. +DM/-DM are the parts of the bar's move beyond the
     * previous high/low (only the larger one counts), TR the true range; their sums over the first
     * n moves are then smoothed as sum - sum / n + current. +DI/-DI = 100 * DM / TR from bar n on,
     * DX = 100 * |+DI - -DI| / (+DI + -DI), ADX = the average of the first n DX (bar 2n - 1) then
     * (ADX * (n - 1) + DX) / n, and ADXR = (ADX + ADX n bars before) / 2.
     */
    public static boolean computeDmi(List<Double> closes, List<Double> highs, List<Double> lows,
        List<Double> plusDi, List<Double> minusDi, List<Double> adx, List<Double> adxr, int n) {
        if (closes == null || highs == null || lows == null || n <= 0) {
            return false;
        }
        double tr = 0, plus = 0, minus = 0, adxValue = 0, dxSum = 0;
        for (int i = 0; i < closes.size(); i++) {
            if (i == 0) {
                plusDi.add(null);
                minusDi.add(null);
                adx.add(null);
                adxr.add(null);
                continue;
            }
            double h = highs.get(i), l = lows.get(i), pc = closes.get(i - 1);
            double upMove = h - highs.get(i - 1), downMove = lows.get(i - 1) - l;
            double pdm = upMove > downMove && upMove > 0 ? upMove : 0;
            double mdm = downMove > upMove && downMove > 0 ? downMove : 0;
            double range = Math.max(h - l, Math.max(Math.abs(h - pc), Math.abs(l - pc)));
            if (i <= n) {
                tr += range;
                plus += pdm;
                minus += mdm;
            } else {
                tr = tr - tr / n + range;
                plus = plus - plus / n + pdm;
                minus = minus - minus / n + mdm;
            }
            if (i < n) {
                plusDi.add(null);
                minusDi.add(null);
                adx.add(null);
                adxr.add(null);
                continue;
            }
            double pdi = tr == 0 ? 0 : 100 * plus / tr, mdi = tr == 0 ? 0 : 100 * minus / tr;
            plusDi.add(pdi);
            minusDi.add(mdi);
            double dx = pdi + mdi == 0 ? 0 : 100 * Math.abs(pdi - mdi) / (pdi + mdi);
            if (i < 2 * n - 1) {
                dxSum += dx;
                adx.add(null);
            } else if (i == 2 * n - 1) {
                adxValue = (dxSum + dx) / n;
                adx.add(adxValue);
            } else {
                adxValue = (adxValue * (n - 1) + dx) / n;
                adx.add(adxValue);
            }
            Double before = i - n >= 0 ? adx.get(i - n) : null;
            adxr.add(before == null ? null : (adxValue + before) / 2);
        }
        return true;
    }

    /**
     * Envelope around the EMA of the closes over emaDays: upper and lower lie env percent above
     * and below it.
     */
    public static boolean computeEnvelope(List<Double> closes, List<Double> upper, List<Double> middle,
        List<Double> lower, int emaDays, double env) {
        if (closes == null) {
            return false;
        }
        ema(closes, emaDays, middle);
        for (int i = 0; i < middle.size(); i++) {
            Double mid = middle.get(i);
            upper.add(mid == null ? null : mid * (1 + env / 100));
            lower.add(mid == null ? null : mid * (1 - env / 100));
        }
        return true;
    }

    /**
     * Bar volumes as values, and with bSma their simple average over smaDay bars.
     */
    public static boolean volume(List<Long> volumes, List<Double> vol, List<Double> vAvg, boolean bSma,
        int smaDay) {
        if (volumes == null) {
            return false;
        }
        for (Long v : volumes) {
            vol.add(v == null ? 0.0 : v.doubleValue());
        }
        if (bSma) {
            sma(vol, smaDay, vAvg);
        }
        return true;
    }

    /**
     * Williams %R over n bars: -100 * (highest high - close) / (highest high - lowest low), from 0
     * (close at the high) to -100 (close at the low), -50 when the range is empty. With bSma its
     * simple average over smaDay bars goes to rAvg.
     */
    public static boolean williamsR(List<Double> closes, List<Double> highs, List<Double> lows,
        List<Double> r, List<Double> rAvg, int n, boolean bSma, int smaDay) {
        if (closes == null || highs == null || lows == null) {
            return false;
        }
        for (int i = 0; i < closes.size(); i++) {
            if (n <= 0 || i < n - 1) {
                r.add(null);
                continue;
            }
            double hh = highest(highs, i - n + 1, i), ll = lowest(lows, i - n + 1, i);
            r.add(hh == ll ? -50.0 : -100 * (hh - closes.get(i)) / (hh - ll));
        }
        if (bSma) {
            sma(r, smaDay, rAvg);
        }
        return true;
    }
}
