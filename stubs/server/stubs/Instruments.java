package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the quote feed's market data: the one in-memory table of instruments that every
 * stand-in handler reads prices from, seeded from stubs/server/instruments.csv. Values are kept
 * under the stream's field ids as text; {@link #tick()} moves
 * prices and tells the listeners which instruments changed.
 */
public final class Instruments {

    /** One instrument: its kind (hk, warrant, index, future, ashare, forex) and field values. */
    public static final class Instrument {
        public final String code;
        public final String kind;
        private final Map<String, String> fields = new LinkedHashMap<String, String>();
        private double nominal, prevClose, open, high, low, step;
        /** The daily limits the price stays within: an A share's limit up and down (325, 326), else none. */
        private double up = Double.MAX_VALUE, down;
        private long volume, trades;
        private double turnover;
        /** The next ex-dividend date (millis), 0 for none. */
        private long exDate;
        /** The last trades, newest last: time, price, volume, bid/ask mark, sequence. */
        private final java.util.LinkedList<String[]> lastTrades = new java.util.LinkedList<String[]>();

        Instrument(String kind, Map<String, String> seed) {
            this.kind = kind;
            this.code = seed.get("1");
            fields.putAll(seed);
            fields.put("201", "0"); // spread table id: the base SEHK ladder
            prevClose = Double.parseDouble(seed.get("49"));
            if (Double.parseDouble(seed.get("18")) > 0) { // shares in issue (324): the market cap at the previous close
                fields.put("324", String.valueOf(Math.round(Double.parseDouble(seed.get("18")) / prevClose)));
            }
            if (kind.equals("ashare")) { // limit up / down (325, 326): the previous close's 20% on STAR and ChiNext, 5% an ST share's (315), else 10%
                double limit = code.matches("SH\\.688.*|SZ\\.30.*") ? 0.2 : get("315").contains("ST") ? 0.05 : 0.1;
                up = Math.round(prevClose * (1 + limit) * 100) / 100.0;
                down = Math.round(prevClose * (1 - limit) * 100) / 100.0;
                fields.put("325", String.format("%.2f", up));
                fields.put("326", String.format("%.2f", down));
            }
            step = kind.equals("forex") ? 0.0001 : prevClose < 1 ? 0.001 : prevClose < 20 ? 0.01 : prevClose < 200 ? 0.05 : prevClose < 2000 ? 0.2 : 1;
            nominal = open = high = low = prevClose;
            update();
        }

        /** The value of a field id, "" when the instrument has none. */
        public synchronized String get(String fieldId) {
            String v = fields.get(fieldId);
            return v == null ? "" : v;
        }

        public synchronized double nominal() {
            return nominal;
        }

        /** The field's value as a number (for sorting), 0 when it is not one. */
        public double number(String fieldId) {
            try {
                return Double.parseDouble(get(fieldId));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public synchronized Map<String, String> fields() {
            return new LinkedHashMap<String, String>(fields);
        }

        synchronized void move(int steps, long lots) {
            nominal = Math.min(up, Math.max(Math.max(step, down), nominal + steps * step));
            high = Math.max(high, nominal);
            low = Math.min(low, nominal);
            long lot = Math.max(1, Long.parseLong(fields.get("84").isEmpty() ? "1" : fields.get("84")));
            volume += lots * lot;
            turnover += lots * lot * nominal;
            trades += lots > 0 ? 1 : 0;
            if (lots > 0) {
                lastTrades.add(new String[] {new SimpleDateFormat("HH:mm:ss").format(new Date()), price(nominal), String.valueOf(lots * lot), steps > 0 ? "A" : "B", String.valueOf(trades)});
                if (lastTrades.size() > 10) {
                    lastTrades.removeFirst();
                }
            }
            update();
        }

        private void update() {
            fields.put("34", price(nominal));
            fields.put("40", price(nominal - prevClose));
            String pct = String.format("%.2f", (nominal - prevClose) * 100 / prevClose);
            fields.put("36", pct);
            fields.put("107", pct);
            fields.put("41", price(high));
            fields.put("42", price(low));
            fields.put("54", price(open));
            fields.put("52", level(1));
            fields.put("53", level(-1));
            fields.put("86", price(step) + "|" + price(step));
            fields.put("37", String.valueOf(Math.round(turnover)));
            fields.put("38", String.valueOf(volume));
            fields.put("39", String.valueOf(trades));
            fields.put("311", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
            depth();
            fromBars();
        }

        /** Broker ids of stubs/server/market.csv. */
        private static final String[] BROKERS = {"1234", "2345", "3456", "4567", "5678"};

        /**
         * The depth fields, computed from the price: 241 (HK, 10 levels "volume|orders|side|pos", pos 0-9),
         * 318 (A shares, 5 levels "price|orders|side|pos|volume", pos 0-4), 83 broker queue "side|pos|b1,b2",
         * 88 buy/sell bar "bid1|ask1|bids2-10|asks2-10", 82S1 last trades
         * "price|volume|time||mark|seq", 223 ex-date reminder "days|1|0" (of a stock with a next ex date), 292 futures market status,
         * 120 futures depth (5 levels "price|volume|side|pos", pos 0-4), OrderRatioAH the order ratio's 5 levels a side
         * as the formatter's SeriesIndicator reads them, "orders|price|side|level|volume", one level an entry (it keeps
         * an entry by its level): the bids at -1 to -5 below the price, the asks at 1 to 5 above it. A level past an A
         * share's daily limits has no price, orders or volume.
         */
        private void depth() {
            long seed = Math.round(nominal / step), lot = Math.max(1, Long.parseLong(get("84").isEmpty() ? "1" : get("84")));
            StringBuilder hk = new StringBuilder(), a = new StringBuilder(), brokers = new StringBuilder(), fut = new StringBuilder(), ratio = new StringBuilder();
            long[] bar = new long[4];
            for (int pos = 1; pos <= 10; pos++) {
                for (int side = 0; side < 2; side++) {
                    String sd = side == 0 ? "B" : "A";
                    long orders = 1 + (seed + pos * 7 + side * 3) % 9, vol = lot * (1 + (seed * (pos + 3) + side * 11) % 40);
                    int level = side == 0 ? -pos : pos; // steps from the price: bids below, asks above
                    String levelPrice = level(level);
                    if (levelPrice.isEmpty()) { // past the daily limits: a level without orders
                        orders = vol = 0;
                    }
                    hk.append(hk.length() > 0 ? "#" : "").append(vol).append('|').append(orders).append('|').append(sd).append('|').append(pos - 1);
                    bar[(pos == 1 ? 0 : 2) + side] += vol;
                    if (pos <= 5) {
                        a.append(a.length() > 0 ? "#" : "").append(levelPrice).append('|').append(orders).append('|').append(sd).append('|').append(pos - 1).append('|').append(vol);
                        ratio.append(ratio.length() > 0 ? "#" : "").append(orders).append('|').append(levelPrice).append('|').append(sd).append('|').append(level).append('|').append(vol);
                        fut.append(fut.length() > 0 ? "#" : "").append(levelPrice).append('|').append(vol).append('|').append(sd).append('|').append(pos - 1);
                    }
                    if (pos <= 4) {
                        brokers.append(brokers.length() > 0 ? "#" : "").append(sd).append('|').append(pos).append('|')
                                .append(BROKERS[(int) ((seed + pos + side) % 5)]).append(',').append(BROKERS[(int) ((seed + pos + side + 2) % 5)]);
                    }
                }
            }
            fields.put("241", hk.toString());
            fields.put("318", a.toString());
            fields.put("OrderRatioAH", ratio.toString());
            fields.put("83", brokers.toString());
            fields.put("88", bar[0] + "|" + bar[1] + "|" + bar[2] + "|" + bar[3]);
            StringBuilder last = new StringBuilder();
            for (String[] t : lastTrades) {
                last.append(last.length() > 0 ? "#" : "").append(t[1]).append('|').append(t[2]).append('|').append(t[0]).append("||").append(t[3]).append('|').append(t[4]);
            }
            fields.put("82S1", last.toString());
            if (exDate > 0) {
                fields.put("223", Math.max(0, (exDate - System.currentTimeMillis()) / 86400000L) + "|1|0");
            }
            if (kind.equals("index")) {
                fields.put("292", "0");
            }
            if (kind.equals("future")) {
                fields.put("120", fut.toString());
            }
        }

        /**
         * The figures of the daily bars the chart shows ({@link ChartsHandlers#dayBars}, the current day the
         * instrument's): 11/12 the 52-week high/low (the last 260 bars), 9/10 the month's, 237/323/238/239 the
         * 1-, 3-, 6- and 12-month % changes of the close, 5/6/7/8 the 10-, 20-, 50- and 250-day averages of the
         * close, 59 the volume ratio (the day's volume over the average of the five days before).
         */
        private void fromBars() {
            Calendar now = Calendar.getInstance(ChartsHandlers.HK);
            List<double[]> bars = new ArrayList<double[]>(); // time, open, high, low, close, volume; oldest first
            for (String line : ChartsHandlers.dayBars(this, "100", 270, true, now)) {
                String[] v = line.split(",");
                bars.add(new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]), Double.parseDouble(v[4]), Double.parseDouble(v[5])});
            }
            double last = bars.get(bars.size() - 1)[4], hi = 0, lo = Double.MAX_VALUE;
            for (double[] b : bars.subList(bars.size() - 260, bars.size())) { // 52 weeks of weekdays
                hi = Math.max(hi, b[2]);
                lo = Math.min(lo, b[3]);
            }
            fields.put("11", price(hi));
            fields.put("12", price(lo));
            // months back: the % change id, the high and low ids (none)
            String[][] ranges = {{"1", "237", "9", "10"}, {"3", "323"}, {"6", "238"}, {"12", "239"}};
            for (String[] r : ranges) {
                Calendar from = (Calendar) now.clone();
                from.add(Calendar.MONTH, -Integer.parseInt(r[0]));
                double base = 0;
                hi = 0;
                lo = Double.MAX_VALUE;
                for (double[] b : bars) {
                    if (b[0] > from.getTimeInMillis()) {
                        hi = Math.max(hi, b[2]);
                        lo = Math.min(lo, b[3]);
                    } else {
                        base = b[4]; // the close at the range's start
                    }
                }
                fields.put(r[1], String.format("%.2f", (last - base) * 100 / base));
                if (r.length > 2) {
                    fields.put(r[2], price(hi));
                    fields.put(r[3], price(lo));
                }
            }
            String[][] averages = {{"5", "10"}, {"6", "20"}, {"7", "50"}, {"8", "250"}};
            for (String[] a : averages) {
                double sum = 0;
                int n = Integer.parseInt(a[1]);
                for (int i = bars.size() - n; i < bars.size(); i++) {
                    sum += bars.get(i)[4];
                }
                fields.put(a[0], price(sum / n));
            }
            double before = 0;
            for (int i = bars.size() - 6; i < bars.size() - 1; i++) {
                before += bars.get(i)[5] / 5;
            }
            fields.put("59", String.format("%.2f", bars.get(bars.size() - 1)[5] / before));
        }

        /** The price some steps from the last (a step at least), "" past the daily limits. */
        private String level(int steps) {
            double p = Math.max(step, nominal + steps * step);
            return p > up + 1e-6 || p < down - 1e-6 ? "" : price(p);
        }

        /** Sets the next ex-dividend date, days from today (the ex-date reminder, 223). */
        synchronized void nextExDate(int days) {
            java.util.Calendar ex = java.util.Calendar.getInstance();
            ex.add(java.util.Calendar.DATE, days);
            ex.set(java.util.Calendar.HOUR_OF_DAY, 23);
            ex.set(java.util.Calendar.MINUTE, 59);
            if (exDate == 0 || ex.getTimeInMillis() < exDate) {
                exDate = ex.getTimeInMillis();
                update();
            }
        }

        /** The last trades, oldest first: time, price, volume, bid/ask mark, sequence. */
        public synchronized List<String[]> lastTrades() {
            return new ArrayList<String[]>(lastTrades);
        }

        private String price(double v) {
            String s = String.format(kind.equals("forex") ? "%.4f" : "%.3f", v);
            return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
        }
    }

    private static Instruments table;

    private final Map<String, Instrument> byCode = new LinkedHashMap<String, Instrument>();
    private final List<Consumer<Instrument>> listeners = new CopyOnWriteArrayList<Consumer<Instrument>>();
    private final Random random = new Random(7);

    /** The shared table, read from {@code standin.instruments} (default stubs/server/instruments.csv). */
    public static synchronized Instruments table() {
        if (table == null) {
            try {
                table = new Instruments(Files.readAllLines(Paths.get(System.getProperty("standin.instruments", "stubs/server/instruments.csv")), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return table;
    }

    Instruments(List<String> lines) {
        String[] ids = null;
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cols = line.split(",", -1);
            if (ids == null) {
                ids = cols;
                continue;
            }
            Map<String, String> seed = new LinkedHashMap<String, String>();
            for (int i = 1; i < cols.length && i < ids.length; i++) {
                seed.put(ids[i], cols[i]);
            }
            Instrument in = new Instrument(cols[0], seed);
            byCode.put(in.code, in);
        }
    }

    /** The instrument of a code as the app writes it ("700" and "00700" are the same), or null. */
    public Instrument find(String code) {
        if (code == null) {
            return null;
        }
        String c = code.trim().toUpperCase();
        if (c.matches("\\d{1,5}")) {
            c = String.format("%05d", Integer.parseInt(c));
        }
        Instrument in = byCode.get(c);
        // The futures market status (292) is asked of the bare index code "HSI"
        return in == null ? byCode.get("HSIS." + c) : in;
    }

    /** The value of a field of a code, "" when either is unknown. */
    public String value(String code, String fieldId) {
        Instrument in = find(code);
        return in == null ? "" : in.get(fieldId);
    }

    public List<Instrument> all() {
        return new ArrayList<Instrument>(byCode.values());
    }

    /** The instruments of the kinds given (hk, warrant, index, future, ashare, forex). */
    public List<Instrument> ofKind(String... kinds) {
        List<Instrument> list = new ArrayList<Instrument>();
        for (Instrument in : byCode.values()) {
            for (String k : kinds) {
                if (in.kind.equalsIgnoreCase(k)) {
                    list.add(in);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * The instruments a list request names: those of the kind it names, else the stocks and
     * warrants of the market it names, else the Hong Kong stocks and warrants.
     */
    public List<Instrument> named(String... names) {
        List<Instrument> list = ofKind(names);
        if (list.isEmpty()) {
            for (Instrument in : ofKind("hk", "warrant", "ashare")) {
                for (String n : names) {
                    if (in.get("market").equalsIgnoreCase(n) && !list.contains(in)) {
                        list.add(in);
                    }
                }
            }
        }
        return list.isEmpty() ? ofKind("hk", "warrant") : list;
    }

    /** The instruments ordered by a field (as numbers, or as text where a value is not one), descending or not. */
    public static List<Instrument> sort(List<Instrument> list, final String fieldId, boolean descending) {
        List<Instrument> sorted = new ArrayList<Instrument>(list);
        boolean text = false;
        for (Instrument in : list) {
            text |= !in.get(fieldId).matches("-?[0-9.]*");
        }
        final boolean byText = text;
        Comparator<Instrument> byField = new Comparator<Instrument>() {
            public int compare(Instrument a, Instrument b) {
                return byText ? a.get(fieldId).compareTo(b.get(fieldId)) : Double.compare(a.number(fieldId), b.number(fieldId));
            }
        };
        Collections.sort(sorted, descending ? Collections.reverseOrder(byField) : byField);
        return sorted;
    }

    /** Calls the listener with each instrument whose price moved. */
    public void addListener(Consumer<Instrument> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<Instrument> listener) {
        listeners.remove(listener);
    }

    /** Moves some prices by a step or two and adds trades; the listeners hear of each change. */
    public void tick() {
        List<Instrument> moved = new ArrayList<Instrument>();
        synchronized (random) {
            for (Instrument in : byCode.values()) {
                if (random.nextInt(3) == 0) {
                    continue;
                }
                int steps = random.nextInt(5) - 2;
                in.move(steps == 0 ? (random.nextBoolean() ? 1 : -1) : steps, 1 + random.nextInt(20)); // as often down as up
                moved.add(in);
            }
        }
        for (Instrument in : moved) {
            for (Consumer<Instrument> l : listeners) {
                l.accept(in);
            }
        }
    }
}
