/*
 * Builds chart bars from raw "millis,open,high,low,close,volume" text lines, then keeps those bars
 * current by folding in live quote items and history chunks. It also feeds indicator parameters to
 * matching calculators. buildSeries sorts the lines and merges them into buckets: by formatted
 * minute for intraday intervals, or by a PeriodRounder key for daily, weekly and monthly ones.
 * appendLatest and mergeHistory then change that PriceSeries in place, using series.code,
 * startTime and endTime as their bookmarks between calls. calculateAll runs each indicator over
 * the finished series into a caller-supplied map. The static state is the market time zone, the
 * rounding origin, cutoff strings that are cached on first use, and lastDate, which mergeHistory
 * reads.
 */
package app.chart.indicator;

import android.text.TextUtils;

import com.talrotia.chart.ui.ti.TiParameter;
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
import com.talrotia.global.MQS;

import app.quote.NullableTextRecord;
import app.util.MarketCodeUtil;
import stock.data.QuoteItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class IndicatorUtils {

    /**
     * mergeHistory reads this when isLastMinute is set: a chunk whose response date equals it
     * keeps the stored bucket volume instead of adding to it.
     */
    public static String lastDate;
    /**
     * Every date string and bucket key is computed in this fixed UTC+8 zone, whatever zone the
     * device uses.
     */
    static TimeZone marketTimeZone = TimeZone.getTimeZone("GMT+08:00");
    /**
     * Origin for every FixedPeriod, so all intraday, daily and weekly bucket edges are aligned to
     * this instant.
     */
    static final long epochMillis;

    /**
     * Loaded from MQS by the first getCutoff call, and getCutoff does not reload it while it is
     * non-null.
     */
    public static String dailyCutoff = null;
    public static String sessionCutoff = null;

    static {
        Calendar calendar = Calendar.getInstance(marketTimeZone);
        // Clearing first zeroes the hour, minute, second and millisecond fields, so the origin
        // falls exactly at midnight in market time.
        calendar.clear();
        calendar.set(Calendar.YEAR, 1980);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 7);
        epochMillis = calendar.getTimeInMillis();
    }

    /**
     * 调整时间
     *
     * @param adjust_date 需要调整的时间
     * @param interval 周期
     */
    private static synchronized String adjustDate(String code, String dateTime,
        String interval) {
        // Only a full yyyyMMddHHmm string is handled: the first 8 characters are kept and the last
        // 4 (HHmm) are realigned. Any other length returns null, and buildSeries then merges that
        // line into the current bar.
        if (dateTime.length() == 12) {
            String date = dateTime.substring(0, 8);
            String time = dateTime.substring(8);
            // The bucket length in minutes and the exchange code both go into alignMarketTime,
            // which decides the bar time that replaces HHmm.
            int minute = parseMinutes(interval);
            int exchangeCode = MarketCodeUtil.getExchangeCode(code);
            String marketTime =
                MarketCodeUtil.alignMarketTime(code, exchangeCode, minute, time);
            return date + marketTime;
        }
        return null;
    }

    /**
     * 获取周期分钟
     * @param interval 周期标识
     */
    public static synchronized int parseMinutes(String interval) {
        // Matching ignores case here, unlike the exact-match interval predicates below.
        // Unrecognised intervals, including the daily, weekly and monthly codes, fall back to 5.
        // The interval must not be null, because compareToIgnoreCase is called on it.
        int minute = 5;
        if (0 == "I1".compareToIgnoreCase(interval)
            || 0 == "I1A".compareToIgnoreCase(interval)) {
            minute = 1;
        } else if (0 == "I3".compareToIgnoreCase(interval)
            || 0 == "I3A".compareToIgnoreCase(interval)) {
            minute = 3;
        } else if (0 == "I10".compareToIgnoreCase(interval)
            || 0 == "I10A".compareToIgnoreCase(interval)) {
            minute = 10;
        } else if (0 == "I5".compareToIgnoreCase(interval)
            || 0 == "I5S1".compareToIgnoreCase(interval)
            || 0 == "I5S2".compareToIgnoreCase(interval)
            || 0 == "I5A".compareToIgnoreCase(interval)) {
            minute = 5;
        } else if (0 == "I15".compareToIgnoreCase(interval)
            || 0 == "I15A".compareToIgnoreCase(interval)) {
            minute = 15;
        } else if (0 == "I30".compareToIgnoreCase(interval)
            || 0 == "I30A".compareToIgnoreCase(interval)) {
            minute = 30;
        } else if (0 == "I60".compareToIgnoreCase(interval)
            || 0 == "I60A".compareToIgnoreCase(interval)) {
            minute = 60;
        }
        return minute;
    }

    /**
     * 计算单个指标
     * @param series 序列
     * @param param 指标参数
     */
    public static HashMap<TiParameter, List<Double>[]> calculate(PriceSeries series, TiParameter param,
        HashMap<TiParameter, List<Double>[]> values) {
        // A null series, or a parameter type with no calculator, leaves the map untouched.
        // Otherwise the parameter's entry is replaced, even by a null result.
        if (series != null) {
            BaseIndicator indicator = createCalculator(param);
            if (indicator != null) {
                indicator.setData(series);
                values.put(param, indicator.calculate());
            }

        }
        return values;
    }

    /**
     * 计算全部指标
     * @param series 序列
     * @param mTi 指标参数
     */
    public static HashMap<TiParameter, List<Double>[]> calculateAll(PriceSeries series, List<TiParameter> params,
         HashMap<TiParameter, List<Double>[]> values) {
        // Every parameter is computed against the same series in list order, and the map is filled
        // in place and also returned.
        if (params != null && params.size() > 0) {
            for (int i = 0; i < params.size(); i++) {
                IndicatorUtils.calculate(series, params.get(i), values);
            }

        }
        return values;
    }

    /**
     * Maps each parameter class to its calculator through an instanceof chain, and returns null
     * for any other type.
     */
    private static BaseIndicator createCalculator(TiParameter parameter) {
        BaseIndicator ti = null;
        if (parameter instanceof MacdParameter) {
            ti = new MacdIndicator((MacdParameter) parameter);
        } else if (parameter instanceof MaParameter) {
            ti = new MaIndicator((MaParameter) parameter);
        } else if (parameter instanceof SarParameter) {
            ti = new SarIndicator((SarParameter) parameter);
        } else if (parameter instanceof SriParameter) {
            ti = new RsiIndicator((SriParameter) parameter);
        } else if (parameter instanceof BBollParameter) {
            ti = new BollingerCalculator((BBollParameter) parameter);
        } else if (parameter instanceof VolParameter) {
            ti = new VolumeCalculator((VolParameter) parameter);
        } else if (parameter instanceof ObvParameter) {
            ti = new ObvIndicator((ObvParameter) parameter);
        } else if (parameter instanceof RocParameter) {
            ti = new RocIndicator((RocParameter) parameter);
        } else if (parameter instanceof MomParameter) {
            ti = new MomIndicator((MomParameter) parameter);
        } else if (parameter instanceof DmiParameter) {
            ti = new DmiCalculator((DmiParameter) parameter);
        } else if (parameter instanceof StcParameter) {
            int stcType = ((StcParameter) parameter).getType();
            if (stcType == 0)
                ti = new StochasticIndicator((StcParameter) parameter);
            else
                ti = new StochasticIndicator((StcParameter)parameter);
        } else if (parameter instanceof EnvParameter) {
            ti = new EnvelopeCalculator((EnvParameter) parameter);
        } else if (parameter instanceof BWParameter) {
            ti = new BwCalculator((BWParameter) parameter);
        } else if (parameter instanceof PBParameter) {
            ti = new PercentBIndicator((PBParameter) parameter);
        } else if (parameter instanceof WillianParameter) {
            ti = new WilliamsCalculator((WillianParameter) parameter);
        }
        return ti;
    }

    public static PriceSeries buildSeries(final String code, List<String> collection,
        final String interval) {
        // A null list gives a null series, and an empty list gives a series with empty lists.
        if (collection == null)
            return null;
        String line = null;
        // Splits each line on commas into the fields millis, open, high, low, close and volume, in
        // that order.
        Pattern splitPattern = Pattern.compile("\\,");
        String[] substring = null;
        int length = collection.size();
        int initialCapacity = initialCapacity(length);
        List<String> dateCollection = new ArrayList<String>(initialCapacity);
        List<Long> volumes = new ArrayList<Long>(initialCapacity);
        List<Double> openCollection = new ArrayList<Double>(initialCapacity);
        List<Double> highCollection = new ArrayList<Double>(initialCapacity);
        List<Double> lowCollection = new ArrayList<Double>(initialCapacity);
        List<Double> closeCollection = new ArrayList<Double>(initialCapacity);
        long current = -1;
        long lastPeriod = 0;
        int currentIndex = -1;
        // The rounder is used only in the non-intraday branch below.
        PeriodRounder period = getPeriod(interval);
        DateFormat dateFormat = getDateFormat(interval);
        double open, high, low, close;
        String date;
        long volume;
        // Sorts the caller's list in place, by the numeric millis before the first comma. Lines
        // that are empty or have no comma compare equal to everything.
        Collections.sort(collection, new Comparator<String>() {

            @Override
            public int compare(String str1, String str2) {
                if (!TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2)
                    && str1.contains(",") && str2.contains(",")) {
                    return Long.valueOf(str1.substring(0, str1.indexOf(",")))
                        .compareTo(Long.valueOf(str2.substring(0, str2.indexOf(","))));
                } else
                    return 0;
            }
        });
        // Intraday lines are grouped by their formatted minute string, so consecutive lines in the
        // same minute become one bar.
        if (isIntraday(interval)) {
            String cutoff = getCutoff(code);
            // This local shadows the static field. "0" never equals a formatted date, so the first
            // line always starts a bar.
            String lastDate = "0";
            Iterator<String> iterator = collection.iterator();
            for (int i = 0, size = collection.size(); i < size; i++) {
                line = iterator.next();
                substring = splitPattern.split(line);
                current = Long.parseLong(substring[0]);
                date = dateFormat.format(new Date(current));
                // The cutoff is matched as a prefix of the formatted date. A day-length cutoff
                // therefore realigns every minute of that day, and a minute-length cutoff realigns
                // only that minute.
                if (cutoff != null && date.indexOf(cutoff) == 0) {
                    date = adjustDate(code, date, interval);
                }
                open = Double.parseDouble(substring[1]);
                high = Double.parseDouble(substring[2]);
                low = Double.parseDouble(substring[3]);
                close = Double.parseDouble(substring[4]);
                volume = Long.parseLong(substring[5]);

                // When merged, the bar's open stays from its first line, high and low widen, and
                // close and volume take the newest line. Highs of 10.2 then 10.5, for example,
                // leave 10.5. A null date also merges, and because it sets lastDate to null, the
                // next line merges too.
                if (date == null || lastDate == null || lastDate.equals(date)) {
                    double h = Math.max(highCollection.get(currentIndex), high);
                    highCollection.set(currentIndex, h);
                    double l = Math.min(lowCollection.get(currentIndex), low);
                    lowCollection.set(currentIndex, l);
                    closeCollection.set(currentIndex, close);
                    volumes.set(currentIndex, volume);
                } else {
                    dateCollection.add(date);
                    openCollection.add(open);
                    highCollection.add(high);
                    lowCollection.add(low);
                    closeCollection.add(close);
                    volumes.add(volume);
                    currentIndex++;
                }
                lastDate = date;
            }
        } else {
            // Longer periods group lines by bucket key. lastPeriod starts at 0, so the first line
            // opens a bar.
            long next;
            Iterator<String> iterator = collection.iterator();
            for (int i = 0, size = collection.size(); i < size; i++) {
                line = iterator.next();
                substring = splitPattern.split(line);
                current = Long.parseLong(substring[0]);
                next = period.roundToPeriod(current);

                open = Double.parseDouble(substring[1]);
                high = Double.parseDouble(substring[2]);
                low = Double.parseDouble(substring[3]);
                close = Double.parseDouble(substring[4]);
                volume = Long.parseLong(substring[5]);
                if (lastPeriod != next) {
                    dateCollection.add(dateFormat.format(new Date(current)));
                    openCollection.add(open);
                    highCollection.add(high);
                    lowCollection.add(low);
                    closeCollection.add(close);
                    volumes.add(volume);
                    currentIndex++;
                } else {
                    // The bar's label follows the newest line in the bucket, so a weekly bar is
                    // labelled with its latest trading day.
                    dateCollection.set(currentIndex, dateFormat.format(new Date(current)));
                    double h = Math.max(highCollection.get(currentIndex), high);
                    highCollection.set(currentIndex, h);
                    double l = Math.min(lowCollection.get(currentIndex), low);
                    lowCollection.set(currentIndex, l);
                    closeCollection.set(currentIndex, close);
                    // Each merged line overwrites volume. The exception is the final line when
                    // logged out, whose volume is added to the running value.
                    if (!MQS.loginState && i == size - 1) {
                        volume = volumes.get(currentIndex) + volume;
                    }
                    volumes.set(currentIndex, volume);
                }
                lastPeriod = next;
            }
        }
        PriceSeries series = new PriceSeries();
        series.dates = dateCollection;
        series.highs = highCollection;
        series.lows = lowCollection;
        series.closes = closeCollection;
        series.opens = openCollection;
        series.volumes = volumes;
        // When at least one line was parsed, series.code is set to the last line's formatted date,
        // which later acts as mergeHistory's date bookmark.
        if (substring != null)
            series.code = dateFormat.format(new Date(current));
        return series;
    }

    /**
     * 初始化size
     */
    private static int initialCapacity(int initialCapacity) {
        // Rounds small sizes up to one of 32, 72, 108, 162 or 240, and leaves 240 and above
        // unchanged. For example, 50 becomes 72.
        if (initialCapacity < 32) {
            initialCapacity = 32;
        } else if (initialCapacity < 72) {
            initialCapacity = 72;
        } else if (initialCapacity < 108) {
            initialCapacity = 108;
        } else if (initialCapacity < 162) {
            initialCapacity = 162;
        } else if (initialCapacity < 240) {
            initialCapacity = 240;
        }
        return initialCapacity;
    }

    /**
     * 获取日期格式
     */
    private static SimpleDateFormat getDateFormat(String interval) {
        // A new formatter is made for each call, so no instance is shared between callers.
        // Intraday intervals use minute precision, and all others use day precision.
        SimpleDateFormat dateFormat;
        if (isIntraday(interval)) {
            dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA);
        } else {
            dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        }
        dateFormat.setTimeZone(marketTimeZone);
        return dateFormat;
    }

    protected static PeriodRounder getPeriod(String interval) {
        PeriodRounder period = null;
        // Intraday rounders use offset = period, so the key is the bucket end (09:32 with 5
        // minutes gives 09:35). Daily keys are local midnight. Weekly keys are five days after the
        // Monday start. The I5S variants get no rounder, so null is returned for them.
        if (isInterval1(interval)) {
            // Each FixedPeriod takes its arguments in the order origin, period length in
            // milliseconds, then offset added to the rounded start.
            period = new FixedPeriod(epochMillis, 60000L, 60000L);
        } else if ("I3".equals(interval) || "I3A".equals(interval))
            period = new FixedPeriod(epochMillis, 180000L, 180000L);
        else if ("I10".equals(interval) || "I10A".equals(interval))
            period = new FixedPeriod(epochMillis, 600000L, 600000L);
        else if (isInterval5(interval))
            period = new FixedPeriod(epochMillis, 300000L, 300000L);
        else if (isInterval15(interval))
            period = new FixedPeriod(epochMillis, 900000L, 900000L);
        else if (isInterval30(interval))
            period = new FixedPeriod(epochMillis, 1800000L, 1800000L);
        else if (isInterval60(interval))
            period = new FixedPeriod(epochMillis, 3600000L, 3600000L);
        else if (isDaily(interval))
            period = new FixedPeriod(epochMillis, 86400000L, 0);
        else if (isWeekly(interval))
            period = new FixedPeriod(epochMillis, 604800000L, 432000000L);
        else if (isMonthly(interval))
            period = new MonthlyPeriod();
        // Any interval not listed here also leaves the result null.
        return period;
    }

    /**
     * 根据code去组装图表图表用查询key
     */
    public static NullableTextRecord getChartKey(String code) {
        String ricCode = null;
        // A null code yields null before the exchange lookup.
        if (code == null)
            return null;
        // Exchange cases 1, 2 and 11 take one part of the dotted code. Cases 2 and 11 need at
        // least one dot, because they read the part after the first one.
        String[] split = code.split("\\.");
        int exchangeCode = MarketCodeUtil.getExchangeCode(code);
        switch (exchangeCode) {
            case 0:
                ricCode = "MDF." + code;
                break;
            case 1:
                ricCode = "PRS." + split[0];
                break;
            case 2:
                ricCode = "HSIL." + split[1];
                break;
            case 10:
                ricCode = "CIIS." + code;
                break;
            case 11:
                ricCode = "CSI." + split[1];
                break;
        }
        // Unmapped exchange codes leave ricCode null, so no trading-hours lookup is made and null
        // is returned.
        return ricCode != null && !"".equals(ricCode) ? MQS.getTradingHours(ricCode) : null;
    }

    /**
     * 最后一天或最后一分钟
     */
    public static String getCutoff(String code) {
        if (dailyCutoff == null) {
            dailyCutoff = MQS.getDailyCutoff();
        }

        if (sessionCutoff == null) {
            sessionCutoff = MQS.getSessionCutoff();
        }

        String cutoff;
        // Session markets compare against the session cutoff, and all others against the daily
        // cutoff.
        if (MarketCodeUtil.isSessionMarket(code)) {
            cutoff = sessionCutoff;
        } else {
            cutoff = dailyCutoff;
        }
        return cutoff;
    }

    /**
     * This and the following predicates match exactly, so case matters.
     */
    public static boolean isInterval15(String interval) {
        return "I15".equals(interval) || "I15A".equals(interval);
    }

    public static boolean isInterval1(String interval) {
        return "I1".equals(interval) || "I1A".equals(interval);
    }

    public static boolean isInterval30(String interval) {
        return "I30".equals(interval) || "I30A".equals(interval);
    }

    public static boolean isInterval5(String interval) {
        return "I5".equals(interval) || "I5A".equals(interval);
    }

    public static boolean isInterval60(String interval) {
        return "I60".equals(interval) || "I60A".equals(interval);
    }

    public static boolean isDaily(String period) {
        return "I100".equals(period) || "I103".equals(period);
    }

    public static boolean isLongPeriod(String period) {
        return isDaily(period) || isWeekly(period) || isMonthly(period);
    }

    /**
     * Covers the plain and "A" minute codes. The I5S variants are not intraday here, so
     * buildSeries sends them to the bucket branch.
     */
    public static boolean isIntraday(String interval) {
        return "I1".equals(interval) || "I3".equals(interval) || "I5".equals(interval) ||
            "I10".equals(interval) || "I15".equals(interval) || "I30".equals(interval) ||
            "I60".equals(interval) ||
            "I1A".equals(interval) || "I3A".equals(interval) || "I5A".equals(interval) ||
            "I10A".equals(interval) || "I15A".equals(interval) || "I30A".equals(interval)
            || "I60A".equals(interval);
    }

    public static boolean isMonthly(String period) {
        return "I102".equals(period) || "I105".equals(period);
    }

    /**
     * 判断是否是同一个周期
     */
    private static boolean isSameBucket(String period, String date1, String date2) {
        // Two date strings are in the same bar when their rounded keys are equal. A string that
        // fails to parse is treated as time 0.
        PeriodRounder rounder = getPeriod(period);
        DateFormat dateFormat = getDateFormat(period);
        long time1 = 0;
        long time2 = 0;
        try {
            time1 = dateFormat.parse(date1).getTime();
            time2 = dateFormat.parse(date2).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long next1 = rounder.roundToPeriod(time1);
        long next2 = rounder.roundToPeriod(time2);
        return next1 == next2;
    }

    public static boolean isWeekly(String period) {
        return "I101".equals(period) || "I104".equals(period);
    }

    /**
     * 添加最新一个或者多个bar
     *
     * @param updates 请求分时数据
     * @param code 请求code
     * @param series 日或分时数据
     */
    public static boolean appendLatest(Map<String, Object> updates,
        String interval, String code, final PriceSeries series, boolean isLastMinute) {
        // The update list for this interval is folded into series.extras, which then either opens
        // a new last bar or revises the existing one.
        List<QuoteItem> quoteItems = (List<QuoteItem>)updates.get(interval);
        boolean newAdded;
        if (quoteItems != null && quoteItems.size() > 0) {
            String cutoff = getCutoff(code);
            List<String> dateCollection = series.dates;
            List<Long> volumes = series.volumes;
            List<Double> openCollection = series.opens;
            List<Double> highCollection = series.highs;
            List<Double> lowCollection = series.lows;
            List<Double> closeCollection = series.closes;
            int index = -1;
            // A new bar is needed only when the cutoff is neither the last bar's label nor in the
            // same bucket as it. An empty series always starts a new bar.
            if (dateCollection.size() > 0) {
                index = dateCollection.size() - 1;
                newAdded = !cutoff.equals(dateCollection.get(index))
                    && !isSameBucket(interval, cutoff, dateCollection.get(index));
            } else {
                newAdded = true;
            }
            QuoteItem extra = series.extras;
            Iterator<QuoteItem> iterator = quoteItems.iterator();
            for (int i = 0; i < quoteItems.size(); i++) {
                final QuoteItem quoteItem = iterator.next();
                // Each non-zero field overwrites the running extra, so the last non-zero value in
                // the list wins. Volume only ever increases.
                if (quoteItem.getCount() != 0) {
                    extra.setCount(quoteItem.getCount());
                }
                if (quoteItem.getOpen()!=0) {
                    extra.setOpen(quoteItem.getOpen());
                }
                if (quoteItem.getHigh()!=0) {
                    extra.setHigh(quoteItem.getHigh());
                }
                if (quoteItem.getClose()!=0) {
                    extra.setClose(quoteItem.getClose());
                }
                if (quoteItem.getLow()!=0) {
                    extra.setLow(quoteItem.getLow());
                }
                if (quoteItem.getVolume() > extra.getVolume()) {
                    extra.setVolume(quoteItem.getVolume());
                }
            }
            if (newAdded) {
                int nextIndex = index + 1;
                double open = extra.getLow();
                double high = extra.getHigh();
                double low = extra.getClose();
                double close = extra.getOpen();
                long volume = extra.getVolume();

                // The bar is written only when all four prices are non-zero. startTime keeps the
                // volume reading, so later updates add only the increase.
                if (open != 0 && high != 0 && low != 0 && close != 0) {
                    series.setBar(nextIndex, cutoff, open, high, low, close, volume);
                    series.startTime = extra.getVolume();
                    series.code = cutoff;
                }
            } else {
                // A volume reading that has not grown past the last one recorded adds nothing, so
                // the update is dropped. A zero reading still passes this check.
                if (extra.getVolume() > 0 && extra.getVolume() <= series.startTime) {
                    return false;
                }
                double open = extra.getLow();
                double high = extra.getHigh();
                double low = extra.getClose();
                double close = extra.getOpen();

                if (open == 0 || high == 0 || low == 0 || close == 0) {
                    return false;
                }
                // The existing open is kept, and the extra's value is used only when the stored
                // open is 0.
                open = openCollection.get(index);
                if (open == 0) {
                    open = extra.getLow();
                }
                high = Math.max(highCollection.get(index), extra.getHigh());
                low = Math.min(lowCollection.get(index), extra.getClose());
                close =
                    extra.getOpen() > 0 ? extra.getOpen() : closeCollection.get(index);
                if (open != 0 && high != 0 && low != 0 && close != 0) {
                    // Adds only the change since the last reading. For example, a bar volume of
                    // 1000, a startTime of 5000 and a new reading of 5300 give 1300.
                    long volume =
                        volumes.get(index) + extra.getVolume() - series.startTime;
                    dateCollection.set(index, cutoff);
                    series.setBar(index, cutoff, open, high, low, close, volume);
                    series.startTime = extra.getVolume();
                    series.code = cutoff;
                }
            }
            // endTime takes the quote count here, and mergeHistory skips chunks whose end value is
            // below it.
            series.endTime = extra.getCount();
        }
        return false;

    }

    /**
     * 加载合并历史数据
     */
    public static boolean mergeHistory(Map<String, Object> updates, String period,
        String code, PriceSeries series, boolean isLastMinute) {
        // The entry for the period must be present, because its size is read without a null check.
        List<HashMap<String, String[]>> list = (List<HashMap<String, String[]>>)updates.get(period);
        int chunkLength = list.size();
        if (chunkLength > 0) {
            List<String> dateCollection = series.dates;
            List<Long> volumes = series.volumes;
            List<Double> openCollection = series.opens;
            List<Double> highCollection = series.highs;
            List<Double> lowCollection = series.lows;
            for (int index = 0; index < chunkLength; index++) {
                HashMap<String, String[]> element = list.get(index);
                // only the first entry of each chunk is used
                Iterator<Map.Entry<String, String[]>> entries = element.entrySet().iterator();
                if (entries.hasNext()) {
                    String[] values = entries.next().getValue();
                    // Field 4 holds "newDate|responseDate". Field 0 is the close, field 1 the
                    // volume and field 5 the end value, which may be empty.
                    String dateTime = values[4];
                    String[] dateParts = dateTime.split("\\|");
                    if (dateParts.length == 2) {
                        String responseDate = dateParts[1];
                        String newDate = dateParts[0];
                        String dt;
                        // Seeding the bookmark with the first response date lets the first chunk
                        // pass the check below.
                        if (series.code == null) {
                            series.code = responseDate;
                        }
                        // Chunks older than the current bookmark are skipped. The comparison is by
                        // string, which matches time order for date strings of equal length.
                        if (responseDate.compareTo(series.code) >= 0) {
                            long endTime = -1;
                            String endString = values[5];
                            // An empty end value becomes -1, which is always accepted. Equal end
                            // values are accepted too.
                            if (endString.length() > 0) {
                                endTime = Long.parseLong(endString);
                            }
                            if (endTime < 0 || endTime >= series.endTime) {
                                double close = Double.parseDouble(values[0]);
                                long volume = Long.parseLong(values[1]);
                                double open, high, low;
                                // The binary search depends on dates staying in ascending order,
                                // as buildSeries sorts them.
                                int searchIndex = Collections.binarySearch(dateCollection, newDate);
                                if (searchIndex >= 0) {
                                    open = openCollection.get(searchIndex);
                                    high =
                                        Math.max(highCollection.get(searchIndex), close);
                                    low =
                                        Math.min(lowCollection.get(searchIndex), close);
                                    // For the last minute with a matching lastDate, the stored
                                    // volume is kept. Otherwise the chunk volume is added to the
                                    // bucket.
                                    if (isLastMinute && (dt = IndicatorUtils.lastDate) != null && responseDate.compareTo(dt) == 0) {
                                        volume = volumes.get(searchIndex);
                                    } else {
                                        volume += volumes.get(searchIndex);
                                    }
                                } else {
                                    // Turns the search result into the insertion point, so -4
                                    // gives index 3. The new bar there has all four prices equal
                                    // to the close.
                                    searchIndex = -searchIndex - 1;
                                    open = close;
                                    high = close;
                                    low = close;
                                }
                                series.setBar(searchIndex, newDate, open, high, low, close, volume);
                                series.code = responseDate;//修改code，为date作用
                                series.endTime = endTime;
                            }
                        }
                    }
                }
            }
        }
        return false;


    }

    /**
     * Maps a time in milliseconds to a key for its bucket, where equal keys mean the same bar.
     */
    protected interface PeriodRounder {

        public long roundToPeriod(long time);
    }

    protected static class FixedPeriod implements PeriodRounder {

        private long origin;
        private long offset;
        protected long period;

        public FixedPeriod(long origin, long period, long offset) {
            this.origin = origin;
            this.period = period;
            this.offset = offset;
        }

        @Override
        public long roundToPeriod(long time) {
            // With period 300000 and offset 300000, a time 7 minutes after origin has remainder
            // 120000 and maps to 10 minutes, the end of its bucket. Java's % keeps the sign of the
            // dividend, so a time before origin rounds up to the boundary above it.
            return time - (time - origin) % period + offset;
        }
    }

    protected static class MonthlyPeriod implements PeriodRounder {

        @Override
        public long roundToPeriod(long time) {
            // Moves to midnight on the 1st, goes forward one month and subtracts a day. Every time
            // in a month therefore maps to midnight of that month's last day. This stays exact
            // because the fixed zone has no daylight-saving shifts.
            Calendar cal = Calendar.getInstance(marketTimeZone);
            cal.setTimeInMillis(time);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            cal.clear(Calendar.MILLISECOND);
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, 1);

            return cal.getTimeInMillis() - 86400000L;
        }
    }
}
