package stubs;

import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.Instruments.Instrument;

/**
 * Stand-in for the content host's market pages (menus 6, 1111, 13, 14, 7, 8): index list, top 20,
 * index constituents, A/H premium, the all-market-time quote posts, sorted code lists, industry
 * up/down, forex rates, broker flows and dividends. Every answer is computed from the shared
 * instrument table ({@link Instruments}); the groupings the table has no column for (index
 * members, A/H pairs, brokers, market totals and quotas, dividends) are seeded from
 * stubs/server/market.csv, the industries and Stock Connect flags from the streaming server's
 * static data (63 and 61).
 */
public final class MarketHandlers implements StandIn.Part {

    private static final Instruments table = Instruments.table();
    /** Seed rows by kind: members, ah, broker, total, quota, dividend. */
    private static Map<String, List<String[]>> seed;
    /** The streaming server, whose static data lists the industries (63) and the Stock Connect flags (61). */
    private static StreamServer stream;

    @Override
    public void install(StandIn standIn) throws Exception {
        stream = standIn.stream;
        for (String[] d : seed("dividend")) { // the ex-date reminder (223) of a stock: its next ex date
            Instrument in = table.find(d[1]);
            if (in != null && Integer.parseInt(d[5]) >= 0) {
                in.nextExDate(Integer.parseInt(d[5]));
            }
        }
        standIn.http("/market/index", json(q -> indexes(q)));
        standIn.http("/market/top20", json(q -> top20(q)));
        standIn.http("/market/constituents", json(q -> constituents(q)));
        standIn.http("/market/ah", json(q -> ah()));
        standIn.http("/market/chinaindex", json(q -> quoteLines(q)));
        standIn.http("/market/amt", json(q -> quoteLines(q)));
        standIn.http("/market/quota", json(q -> quoteLines(q)));
        standIn.http("/market/sort", json(q -> sorted(q)));
        standIn.http("/industry/", json(q -> industries(q)));
        standIn.http("/forex/rates", json(q -> forex()));
        standIn.http("/broker/trans", json(q -> brokerFlows(q)));
        standIn.http("/dividend/newest", json(q -> dividendPage(q)));
        standIn.http("/dividend/personal", json(q -> dividendsOf(q)));
    }

    interface Answer {
        String answer(Map<String, String> query) throws Exception;
    }

    private static HttpHandler json(Answer a) {
        return ex -> {
            Map<String, String> q = StandIn.params(ex);
            q.put("path", ex.getRequestURI().getPath());
            try {
                StandIn.reply(ex, a.answer(q));
            } catch (Exception e) {
                StandIn.reply(ex, "");
            }
        };
    }

    // ---- JSON helpers (the app's parsers read every value as a string) ----

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String obj(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            b.append(i == 0 ? "" : ",").append(str(kv[i])).append(':').append(kv[i + 1].startsWith("{") || kv[i + 1].startsWith("[") ? kv[i + 1] : str(kv[i + 1]));
        }
        return b.append('}').toString();
    }

    private static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
    }

    private static String color(Instrument in) {
        double c = in.number("40");
        return c > 0 ? "up" : c < 0 ? "down" : "";
    }

    private static String pct(Instrument in) {
        return (in.number("36") > 0 ? "+" : "") + in.get("36") + "%";
    }

    /** The list row of a stock: code, names, nominal, change, % change, turnover, colour. */
    private static String row(Instrument in) {
        return obj("code", in.code.replaceFirst("^0+(?=\\d)", ""), "nametc", in.get("2"), "namesc", in.get("3"), "nameeng", in.get("4"),
                "nominal", in.get("34"), "change", in.get("40"), "percentagechange", pct(in), "turnover", in.get("37"), "changecolor", color(in));
    }

    private static synchronized List<String[]> seed(String kind) {
        if (seed == null) {
            seed = new LinkedHashMap<String, List<String[]>>();
            try {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.market", "stubs/server/market.csv")), StandardCharsets.UTF_8)) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        String[] cols = line.split(",", -1);
                        seed.computeIfAbsent(cols[0], k -> new ArrayList<String[]>()).add(cols);
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        List<String[]> rows = seed.get(kind);
        return rows == null ? new ArrayList<String[]>() : rows;
    }

    /** The instruments a seed row lists from its column {@code from} on, those the table has. */
    private static List<Instrument> members(String[] row, int from) {
        List<Instrument> list = new ArrayList<Instrument>();
        for (int i = from; i < row.length; i++) {
            Instrument in = table.find(row[i]);
            if (in != null) {
                list.add(in);
            }
        }
        return list;
    }

    private static List<Instrument> membersOf(String kind, String key) {
        for (String[] row : seed(kind)) {
            if (row[1].equalsIgnoreCase(key)) {
                return members(row, 3);
            }
        }
        return new ArrayList<Instrument>();
    }

    /** The entry of a static data list (staticdata.txt, entries "key,..." joined by "|") whose key is given, or null. */
    private static String[] staticEntry(String list, String key) {
        String data = stream == null ? null : stream.staticData(list);
        for (String entry : data == null ? new String[0] : data.split("\\|")) {
            if (entry.split(",")[0].equals(key)) {
                return entry.split(",");
            }
        }
        return null;
    }

    // ---- indexes: {"local":{"timestamp":..,"content":{"HSI":{..}}}} or {"content":{"NKI":{..}}} ----

    private String indexes(Map<String, String> q) {
        List<String> entries = new ArrayList<String>();
        boolean global = "global".equals(q.get("type"));
        for (Instrument in : table.ofKind("index")) {
            boolean isGlobal = !in.code.startsWith("HSIS.") && !in.code.startsWith("CSI.");
            if (isGlobal != global || in.code.startsWith("CSI.")) {
                continue;
            }
            String key = in.code.substring(in.code.indexOf('.') + 1);
            entries.add(str(key) + ":" + obj("nominal", in.get("34"), "change", (in.number("40") > 0 ? "+" : "") + in.get("40"),
                    "percentagechange", pct(in), "turnover", in.get("37")));
        }
        if (!global) { // the market turnover, in hundred millions (the page shows it as billions)
            entries.add(0, str("AOI") + ":" + obj("nominal", "", "change", "", "percentagechange", "", "turnover", String.format("%.2f", derived("HSIS.AOI") / 1e8)));
        }
        String content = "{" + String.join(",", entries) + "}";
        return global ? obj("content", content) : obj("local", obj("timestamp", now(), "content", content));
    }

    // ---- top 20: subtype turnover|up|down, maintype war|cbbc (else stocks) ----

    private String top20(Map<String, String> q) {
        String main = q.getOrDefault("maintype", "stk");
        List<Instrument> pool = universe(main.equals("war") ? "3" : main.equals("cbbc") ? "2" : "1");
        String sub = q.getOrDefault("subtype", "turnover");
        List<Instrument> sorted = Instruments.sort(pool == null ? new ArrayList<Instrument>() : pool, sub.equals("turnover") ? "37" : "36", !sub.equals("down"));
        List<String> rows = new ArrayList<String>();
        for (Instrument in : sorted.subList(0, Math.min(20, sorted.size()))) {
            rows.add(row(in));
        }
        return obj("content", arr(rows));
    }

    // ---- constituents: POST subtype=HSI|CEI|CCI ----

    private String constituents(Map<String, String> q) {
        List<String> rows = new ArrayList<String>();
        for (Instrument in : membersOf("members", "HSIS." + q.getOrDefault("subtype", "HSI"))) {
            rows.add(row(in));
        }
        return obj("content", arr(rows));
    }

    // ---- A/H premium: premium = H price in CNY over A price ----

    /** The premium in % of an A share (with 2 decimals) over its H pair of market.csv, null for an A share without one. */
    static String premium(Instrument a) {
        double hkdCny = table.find("FOREX.USD/CNY") == null || table.find("FOREX.USD/HKD") == null ? 0.92
                : table.find("FOREX.USD/CNY").nominal() / table.find("FOREX.USD/HKD").nominal();
        for (String[] pair : seed("ah")) {
            Instrument h = table.find(pair[1]);
            if (h != null && a != null && a == table.find(pair[2])) {
                return String.format("%.2f", (h.nominal() * hkdCny / a.nominal() - 1) * 100);
            }
        }
        return null;
    }

    private String ah() {
        List<String> rows = new ArrayList<String>();
        for (String[] pair : seed("ah")) {
            Instrument h = table.find(pair[1]), a = table.find(pair[2]);
            if (h == null || a == null) {
                continue;
            }
            String premium = premium(a) + "%";
            rows.add(obj("code", h.code.replaceFirst("^0+(?=\\d)", ""), "acode", a.code, "nametc", h.get("2"), "namesc", h.get("3"),
                    "nameeng", h.get("4"), "nominal", h.get("34"), "anominal", a.get("34"), "premium", premium,
                    "changecolor", color(h), "achangecolor", color(a)));
        }
        return obj("content", arr(rows));
    }

    // ---- all-market-time quote lines: time, "hk,sh" times, field ids, rows ----

    private static final String[] QUOTE_FIELDS = {"1", "2", "3", "4", "34", "40", "36", "37", "38", "41", "42", "49", "315", "327"};

    private String quoteLines(Map<String, String> q) {
        StringBuilder b = new StringBuilder(now()).append('\n').append(now()).append(',').append(now()).append('\n');
        b.append(String.join(",", QUOTE_FIELDS)).append('\n');
        for (String code : q.getOrDefault("code", "").split(",")) {
            if (code.isEmpty()) {
                continue;
            }
            Instrument in = table.find(code);
            if (in != null) {
                List<String> values = new ArrayList<String>();
                for (String f : QUOTE_FIELDS) {
                    values.add(f.equals("1") ? code : in.get(f).replace(",", " "));
                }
                b.append(String.join(",", values)).append('\n');
            } else if (derived(code) != null) {
                // quota and total codes: 1 code, 37 amount, the other fields empty
                String[] values = new String[QUOTE_FIELDS.length];
                Arrays.fill(values, "");
                values[0] = code;
                values[7] = String.valueOf(derived(code));
                b.append(String.join(",", values)).append('\n');
            }
        }
        return b.toString();
    }

    /**
     * The amount (field 37) of a code market.csv derives from the day: a total (the market turnover) sums
     * the turnover of its kinds, a quota is an amount or what is left of one after its kinds' turnover.
     * Null for any other code.
     */
    public static Long derived(String code) {
        for (String[] row : seed("total")) {
            if (row[1].equals(code)) {
                return turnover(row[3]);
            }
        }
        for (String[] row : seed("quota")) {
            if (row[1].equals(code)) {
                return row.length < 5 ? Long.valueOf(row[3]) : derived(row[3]) - turnover(row[4]);
            }
        }
        return null;
    }

    private static long turnover(String kinds) {
        double sum = 0;
        for (Instrument in : table.ofKind(kinds.split(" "))) {
            sum += in.number("37");
        }
        return Math.round(sum);
    }

    // ---- sorted code lists (POST reqID, category, sortFieldID, sort, from, size, filters) ----

    /**
     * The instruments a ranking or sort covers, by the universe key the app sends (the sort
     * request's category, the stream sort command's third field): 9 all A shares, CSI.000002 the
     * Shanghai A shares, an index or industry code its members (an industry of the static data's
     * 63), 1/3/2 Hong Kong stocks, warrants, CBBCs. Null for a key it does not know.
     */
    public static List<Instrument> universe(String key) {
        List<Instrument> pool = new ArrayList<Instrument>();
        for (Instrument in : table.ofKind("hk", "warrant", "ashare")) {
            String type = in.get("16");
            boolean member = key.equals("9") ? in.kind.equals("ashare")
                    : key.equals("CSI.000002") ? in.code.startsWith("SH.")
                    : key.equals("1") ? in.kind.equals("hk") : key.equals("3") ? type.equals("WRNT") : key.equals("2") && type.equals("CBBC");
            if (member) {
                pool.add(in);
            }
        }
        if (pool.isEmpty()) {
            pool = membersOf("members", key);
            String[] industry = staticEntry("63", key);
            pool.addAll(industry == null || industry.length < 5 ? new ArrayList<Instrument>() : members(industry[4].split(" "), 0));
        }
        return pool.isEmpty() ? null : pool;
    }

    /** The instruments that match the filters. */
    public static List<Instrument> filtered(List<Instrument> list, String filters) {
        List<Instrument> kept = new ArrayList<Instrument>();
        for (Instrument in : list) {
            if (matches(in, filters == null ? "" : filters)) {
                kept.add(in);
            }
        }
        return kept;
    }

    private String sorted(Map<String, String> q) {
        List<Instrument> pool = universe(q.getOrDefault("category", "9"));
        pool = filtered(pool == null ? new ArrayList<Instrument>() : pool, q.getOrDefault("filters", ""));
        String field = q.getOrDefault("sortFieldID", "37");
        List<Instrument> sorted = Instruments.sort(pool, field.isEmpty() ? "37" : field, !"A".equals(q.get("sort")));
        int from = Integer.parseInt(q.getOrDefault("from", "0")), size = Integer.parseInt(q.getOrDefault("size", "20"));
        List<String> codes = new ArrayList<String>();
        for (int i = from; i < sorted.size() && i < from + size; i++) {
            codes.add(sorted.get(i).code);
        }
        return now() + "\n" + q.getOrDefault("reqID", "") + "," + sorted.size() + "\n" + String.join(",", codes) + "\n";
    }

    /**
     * Filters: terms joined by "," (HTTP) or "&" (the stream), each "field=value" or "(a=x|a=y)"; 319 is
     * the Stock Connect flag of the static data's 61, 315 the risk status. A term without "=" is no filter.
     */
    private static boolean matches(Instrument in, String filters) {
        for (String term : filters.split("[,&]")) {
            term = term.replace("(", "").replace(")", "").trim();
            if (!term.contains("=")) {
                continue;
            }
            boolean any = false;
            for (String alt : term.split("\\|")) {
                String[] kv = alt.split("=", 2);
                String[] connect = kv[0].equals("319") ? staticEntry("61", in.code) : null;
                String value = connect != null && connect.length > 2 ? connect[2] : in.get(kv[0]);
                any |= kv.length == 2 && value.equals(kv[1]);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    // ---- industries: average % change of the members, leader = best (up) or worst (down) ----

    private String industries(Map<String, String> q) {
        boolean up = q.get("path").endsWith("/up");
        List<double[]> order = new ArrayList<double[]>();
        List<String> rows = new ArrayList<String>();
        List<String[]> industries = new ArrayList<String[]>();
        for (String entry : stream.staticData("63").split("\\|")) { // those of Hong Kong stocks, whose leader the page opens as one
            String[] e = entry.split(",");
            if (e.length > 4 && !e[4].contains(".")) {
                industries.add(("industry," + e[0] + "," + e[3] + "," + e[4].replace(' ', ',')).split(","));
            }
        }
        for (int i = 0; i < industries.size(); i++) {
            List<Instrument> members = members(industries.get(i), 3);
            if (members.isEmpty()) {
                continue;
            }
            double sum = 0;
            Instrument lead = members.get(0);
            for (Instrument in : members) {
                sum += in.number("36");
                if (up ? in.number("36") > lead.number("36") : in.number("36") < lead.number("36")) {
                    lead = in;
                }
            }
            double avg = sum / members.size();
            if (up ? avg >= 0 : avg < 0) {
                order.add(new double[]{avg, i, table.all().indexOf(lead)});
            }
        }
        order.sort((x, y) -> up ? Double.compare(y[0], x[0]) : Double.compare(x[0], y[0]));
        for (double[] o : order) {
            String[] ind = industries.get((int) o[1]);
            Instrument lead = table.all().get((int) o[2]);
            rows.add(obj("IndustryName", ind[2], "IndustryCode", ind[1], "Average", String.format("%.2f%%", o[0]),
                    "LeadName", lead.get("4"), "PercentChange", pct(lead), "Code", lead.code));
        }
        return obj("timestamp", now(), "content", arr(rows));
    }

    // ---- forex: one row per pair, currCode = the non-USD side; plus USD for its names ----

    private String forex() {
        List<String> rows = new ArrayList<String>();
        rows.add(obj("currCode", "USD", "againCurrCode", "", "Name", "美元", "NameEng", "US Dollar"));
        for (Instrument in : table.ofKind("forex")) {
            String[] pair = in.code.substring("FOREX.".length()).split("/");
            String curr = pair[0].equals("USD") ? pair[1] : pair[0];
            rows.add(obj("currCode", curr, "againCurrCode", "USD", "Name", in.get("2"), "NameEng", in.get("4"),
                    "Bid", in.get("53"), "Ask", in.get("52"), "Close", in.get("49"), "Highestbid", in.get("41"),
                    "Lowestask", in.get("42"), "Change", in.get("40"), "PercentChange", in.get("36") + "%", "Time", now()));
        }
        return arr(rows);
    }

    // ---- broker flows: brokerType 2|3|4 rows per broker of a stock, 9|6|7 rows per stock of a broker ----

    private String brokerFlows(Map<String, String> q) {
        String type = q.getOrDefault("brokerType", "2");
        String code = q.getOrDefault("code", "");
        List<String[]> brokers = seed("broker");
        StringBuilder b = new StringBuilder();
        String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        boolean brokerMode = type.equals("9") || type.equals("6") || type.equals("7");
        List<String[]> pairs = new ArrayList<String[]>();
        if (brokerMode && brokerWeight(code) == null) {
            return ""; // no broker of that id
        }
        if (brokerMode) {
            for (Instrument in : table.ofKind("hk")) {
                pairs.add(new String[]{in.code, code});
            }
        } else {
            for (String[] broker : brokers) {
                pairs.add(new String[]{code, broker[1]});
            }
        }
        for (String[] p : pairs) {
            Instrument in = table.find(p[0]);
            if (in == null) {
                continue;
            }
            double weight = brokerWeight(p[1]);
            long lot = Math.max(1, (long) in.number("84"));
            long buy = Math.round(weight * 200) * lot, sell = Math.round(weight * 130) * lot;
            double price = in.nominal();
            String rowCode = brokerMode ? in.code : p[1];
            if (type.equals("2") || type.equals("9")) {
                b.append(String.join(",", rowCode, fmt((buy + sell) * price), String.valueOf(buy + sell), String.valueOf(sell), String.valueOf(buy),
                        fmt(sell * price), fmt(buy * price), fmt((buy - sell) * price), String.valueOf(buy - sell), in.get("34"), date));
                b.append(brokerMode ? ",STK\n" : "\n");
            } else {
                boolean buying = type.equals("3") || type.equals("6");
                long shares = buying ? buy : sell;
                b.append(String.join(",", rowCode, fmt(shares * price), fmt((buy + sell) * price), String.valueOf(buy + sell), in.get("34"),
                        String.format("%.2f", shares * 100.0 / (buy + sell)), String.format("%.2f", weight * 100), date, String.valueOf(buy - sell))).append('\n');
            }
        }
        return b.toString();
    }

    /** A broker's share of a stock's day, from market.csv; null for an unknown broker. */
    private static Double brokerWeight(String id) {
        for (String[] broker : seed("broker")) {
            if (broker[1].equals(id)) {
                return Double.valueOf(broker[3]);
            }
        }
        return null;
    }

    private static String fmt(double v) {
        return String.format("%.2f", v);
    }

    // ---- dividends: market.csv's, the newest announced first; pages of 5 ----

    private static String date(String daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, Integer.parseInt(daysFromToday));
        return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
    }

    /** The dividend rows of a stock (all stocks when null), the newest announced first. */
    private static List<String> dividendRows(Instrument of) {
        List<String[]> seeds = new ArrayList<String[]>(seed("dividend"));
        seeds.sort((x, y) -> Integer.parseInt(y[4]) - Integer.parseInt(x[4]));
        List<String> rows = new ArrayList<String>();
        for (String[] d : seeds) {
            Instrument in = table.find(d[1]);
            if (in == null || (of != null && in != of)) {
                continue;
            }
            String announced = date(d[4]), year = String.valueOf(Integer.parseInt(announced.substring(0, 4)) - (d[2].equals("Final") ? 1 : 0));
            rows.add(obj("code", in.code.replaceFirst("^0+(?=\\d)", ""), "nametc", in.get("2"), "namesc", in.get("3"), "nameeng", in.get("4"),
                    "anndate", announced, "exdate", date(d[5]), "paydate", date(d[8]), "payabledate", date(d[8]), "releasedate", announced,
                    "particulars", d[2] + " dividend " + in.get("85") + " " + d[3], "finyear", year,
                    "bkclsfrm", date(d[6]), "bkclsto", date(d[7]), "bclsdatefrom", date(d[6]), "bclsdatelo", date(d[7])));
        }
        return rows;
    }

    /** The yield (%) at the current price of the dividends that went ex in the last year; "" for none. */
    public static String dividendYield(Instrument in) {
        double paid = 0;
        for (String[] d : seed("dividend")) {
            int ex = Integer.parseInt(d[5]);
            paid += table.find(d[1]) == in && ex <= 0 && ex > -365 ? Double.parseDouble(d[3]) : 0;
        }
        return paid == 0 ? "" : String.format("%.3f", paid * 100 / in.nominal());
    }

    private String dividendPage(Map<String, String> q) {
        List<String> all = dividendRows(null);
        int pageSize = 5, pages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
        int page = Math.max(1, Math.min(pages, Integer.parseInt(q.getOrDefault("page", "1").trim())));
        return obj("pageno", String.valueOf(page), "noofpage", String.valueOf(pages),
                "content", arr(all.subList((page - 1) * pageSize, Math.min(all.size(), page * pageSize))));
    }

    private String dividendsOf(Map<String, String> q) {
        Instrument in = table.find(q.getOrDefault("code", ""));
        if (in == null) {
            return obj("code", q.getOrDefault("code", ""), "nametc", "", "namesc", "", "nameeng", "", "content", "[]");
        }
        return obj("code", in.code, "nametc", in.get("2"), "namesc", in.get("3"), "nameeng", in.get("4"), "content", arr(dividendRows(in)));
    }
}
