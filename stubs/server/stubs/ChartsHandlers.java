package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Stand-in for the chart servers: the bar servlets (SecServlet, IndexServlet, FutServlet; POST
 * minType, limit, code, isToday) answering lines "millis,open,high,low,close,volume", and the
 * content host's daily_chart_data.php (today's open, high, low, last and turnover/volume).
 * Bars are built for the asked code, interval and limit from the instrument's prices in
 * {@link Instruments}, in Hong Kong trading time (GMT+8): intraday, the newest bar closes at the
 * current price and the earlier ones walk back from it (the walk is fixed per code and interval), the
 * current day's within the day's low and high;
 * daily and longer, the current day is the instrument's day ({@link #dayBars}). The stream
 * stand-in pushes the live bar of a subscribed interval id ({@link #liveBar}) from the same prices.
 */
public final class ChartsHandlers implements StandIn.Part {

    static final TimeZone HK = TimeZone.getTimeZone("GMT+08:00");

    @Override
    public void install(final StandIn standIn) {
        for (String servlet : new String[]{"SecServlet", "IndexServlet", "FutServlet"}) {
            final boolean index = servlet.equals("IndexServlet");
            standIn.http("/HttpServer/TransServer/servlet/" + servlet, ex -> bars(standIn, ex, index));
        }
        standIn.http("/content/tq/daily_chart_data.php", ex -> daily(standIn, ex));
    }

    /** Index codes come without their market ("HSI" for HSIS.HSI, "000300" for CSI.000300). */
    static Instruments.Instrument find(Instruments table, String code, boolean index) {
        Instruments.Instrument in = table.find(code);
        if (in == null && index) {
            in = table.find("HSIS." + code);
            if (in == null) {
                in = table.find("CSI." + code);
            }
        }
        return in;
    }

    private void bars(StandIn standIn, HttpExchange ex, boolean index) throws IOException {
        Map<String, String> p = StandIn.params(ex);
        Instruments.Instrument in = find(standIn.instruments, p.get("code"), index);
        String minType = p.getOrDefault("minType", "5");
        StringBuilder out = new StringBuilder();
        if (in != null) {
            int limit = 200;
            try {
                limit = Integer.parseInt(p.getOrDefault("limit", "200"));
            } catch (NumberFormatException e) {
                // the default stays
            }
            for (String line : bars(in, minType, limit, "1".equals(p.get("isToday")), Calendar.getInstance(HK))) {
                out.append(line).append('\n');
            }
        }
        StandIn.reply(ex, out.toString());
    }

    /**
     * Intraday bar times, newest first, ending at now: bars of the given minutes in the sessions
     * 09:30-12:00 and 13:00-16:00 on weekdays (only the latest trading day with today).
     */
    static List<Long> times(int minutes, int limit, boolean today, Calendar now) {
        List<Long> times = new ArrayList<Long>();
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int day = -1;
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / minutes * minutes);
        while (times.size() < limit) {
            int dow = c.get(Calendar.DAY_OF_WEEK);
            int hhmm = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
            boolean open = dow != Calendar.SATURDAY && dow != Calendar.SUNDAY
                && ((hhmm > 930 && hhmm <= 1200) || (hhmm > 1300 && hhmm <= 1600));
            if (open) {
                if (day == -1) {
                    day = c.get(Calendar.DAY_OF_YEAR);
                } else if (today && day != c.get(Calendar.DAY_OF_YEAR)) {
                    break;
                }
                times.add(c.getTimeInMillis());
            }
            c.add(Calendar.MINUTE, -minutes);
        }
        return times;
    }

    /** The bar lines, oldest first. */
    static List<String> bars(Instruments.Instrument in, String minType, int limit, boolean today, Calendar now) {
        int minutes;
        try {
            minutes = Integer.parseInt(minType);
        } catch (NumberFormatException e) {
            minutes = 5;
        }
        if (minutes >= 100) {
            return dayBars(in, minType, limit, today, now);
        }
        List<Long> times = times(minutes <= 0 ? 5 : minutes, limit, today, now);
        Random random = new Random((in.code + "/" + minType).hashCode());
        double close = in.nominal();
        double scale = close * 0.002;
        long lot = Math.max(1, (long) in.number("84"));
        List<String> lines = new ArrayList<String>();
        Calendar day = Calendar.getInstance(HK);
        day.setTimeInMillis(times.isEmpty() ? 0 : times.get(0));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        for (long time : times) {
            // the current day's bars stay within the day's low (42) and high (41)
            boolean ofToday = time >= day.getTimeInMillis();
            double low42 = ofToday ? in.number("42") : 0, high41 = ofToday ? in.number("41") : Double.MAX_VALUE;
            double s = Math.min(scale, (high41 - low42) / 3);
            double open = Math.min(high41, Math.max(low42, Math.max(scale, close - (random.nextDouble() - 0.5) * 2 * s)));
            double high = Math.min(high41, Math.max(open, close) + random.nextDouble() * s / 2);
            double low = Math.max(low42, Math.max(scale / 4, Math.min(open, close) - random.nextDouble() * s / 2));
            long volume = (1 + random.nextInt(200)) * lot;
            lines.add(time + "," + round(open) + "," + round(high) + "," + round(low) + "," + round(close) + "," + volume);
            close = open;
        }
        Collections.reverse(lines);
        return lines;
    }

    /**
     * Daily (100, 103), weekly (101, 104) and monthly (102, 105) bars at 16:00, oldest first. The current
     * trading day (today, or the last weekday) is the instrument's day: 54 open, 41 high, 42 low, 34 last,
     * 38 volume (an index's 37, turnover); the days before it walk back from its previous close (49), the
     * walk fixed per code. A week or month gathers its days. Without today the current day is left out: the
     * stream's live bar or the day's quote adds it.
     */
    static List<String> dayBars(Instruments.Instrument in, String minType, int limit, boolean today, Calendar now) {
        boolean weekly = minType.equals("101") || minType.equals("104"), monthly = minType.equals("102") || minType.equals("105");
        boolean index = in.kind.equals("index");
        Random random = new Random(in.code.hashCode());
        long lot = Math.max(1, (long) in.number("84"));
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        List<double[]> bars = new ArrayList<double[]>(); // time, open, high, low, close, volume; newest first
        Object period = null;
        double close = in.number("49");
        for (boolean current = true; ; c.add(Calendar.DATE, -1)) {
            int dow = c.get(Calendar.DAY_OF_WEEK);
            if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
                continue;
            }
            double[] day;
            if (current) {
                day = new double[]{c.getTimeInMillis(), in.number("54"), in.number("41"), in.number("42"), in.number("34"), in.number(index ? "37" : "38")};
            } else {
                double scale = close * 0.012;
                double open = Math.max(scale, close - (random.nextDouble() - 0.5) * 2 * scale);
                day = new double[]{c.getTimeInMillis(), open, Math.max(open, close) + random.nextDouble() * scale / 2,
                    Math.max(scale / 4, Math.min(open, close) - random.nextDouble() * scale / 2), close,
                    (1 + random.nextInt(200)) * lot * (index ? Math.round(close) : 1)};
                close = open;
            }
            Calendar monday = (Calendar) c.clone();
            monday.add(Calendar.DATE, Calendar.MONDAY - dow);
            Object p = weekly ? monday.getTimeInMillis() : monthly ? c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) : c.getTimeInMillis();
            if (!current || today) {
                if (!p.equals(period)) {
                    if (bars.size() == limit) {
                        break;
                    }
                    bars.add(day);
                    period = p;
                } else { // an earlier day of the bar's week or month
                    double[] bar = bars.get(bars.size() - 1);
                    bar[1] = day[1];
                    bar[2] = Math.max(bar[2], day[2]);
                    bar[3] = Math.min(bar[3], day[3]);
                    bar[5] += day[5];
                }
            }
            current = false;
        }
        List<String> lines = new ArrayList<String>();
        for (double[] b : bars) {
            lines.add(0, (long) b[0] + "," + round(b[1]) + "," + round(b[2]) + "," + round(b[3]) + "," + round(b[4]) + "," + (long) b[5]);
        }
        return lines;
    }

    /**
     * The live bar value the stream pushes under a chart interval id (I5, I5A, I100, ...) of a code, from its
     * price now. Intraday: "price,volume,high,low,barTime|time,trades", the last trade's price and volume in
     * the bar that ends at or after this minute (10:03 and 10:05 in the 10:05 bar of I5; yyyyMMddHHmm, GMT+8).
     * Daily and longer: the day so far, "open,high,low,last,volume,trades" (an index's volume its turnover, as its bars').
     */
    static String liveBar(Instruments.Instrument in, String interval, Calendar now) {
        String minType = interval.substring(1).replace("A", "");
        int minutes = Integer.parseInt(minType);
        if (minutes >= 100) {
            return in.get("54") + "," + in.get("41") + "," + in.get("42") + "," + in.get("34") + "," + in.get(in.kind.equals("index") ? "37" : "38") + "," + in.get("39");
        }
        List<String[]> trades = in.lastTrades();
        String volume = trades.isEmpty() ? "0" : trades.get(trades.size() - 1)[2];
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
        f.setTimeZone(HK);
        Calendar bar = (Calendar) now.clone();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        bar.set(Calendar.HOUR_OF_DAY, 0);
        bar.set(Calendar.MINUTE, (minute + minutes - 1) / minutes * minutes);
        return in.get("34") + "," + volume + "," + in.get("41") + "," + in.get("42") + ","
            + f.format(bar.getTime()) + "|" + f.format(now.getTime()) + "," + in.get("39");
    }

    private static String round(double v) {
        return String.valueOf(Math.round(v * 1000) / 1000.0);
    }

    /**
     * Line 0 the code, line 1 the quote time "dd/MM/yyyy HH:mm" (GMT+8), line 2 the field ids
     * (54 open, 41 high, 42 low, 34 last, 37 turnover, 38 volume), line 3 their values.
     */
    private void daily(StandIn standIn, HttpExchange ex) throws IOException {
        String code = StandIn.params(ex).get("code");
        Instruments.Instrument in = find(standIn.instruments, code, true);
        if (in == null) {
            StandIn.reply(ex, "");
            return;
        }
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        f.setTimeZone(HK);
        StringBuilder values = new StringBuilder();
        for (String id : new String[]{"54", "41", "42", "34", "37", "38"}) {
            values.append(values.length() == 0 ? "" : ",").append(in.get(id));
        }
        StandIn.reply(ex, in.code + "\n" + f.format(new java.util.Date()) + "\n54,41,42,34,37,38\n" + values + "\n");
    }
}
