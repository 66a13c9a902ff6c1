package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the quote link's HTTP hosts: the entitlement servers of config/login.properties
 * (CAMS, SSIP, iqtoken, quote_url and its keep-alive twin), the trade-date servlet, the spread
 * table and the content host's line formats (all-market-time quotes, localized names, sorted
 * codes). Every answer is computed from {@link Instruments} and the tokens the stand-in issued.
 */
public final class QuoteLinkHandlers implements StandIn.Part {

    /** Quotes served per login timestamp (quote_url's quotecount is what is left of the allowance). */
    private final Map<String, AtomicInteger> quoteCounts = new ConcurrentHashMap<String, AtomicInteger>();
    /** Real-time snapshots a login may take; after them its quotes are delayed (snapshot "D"). */
    static final int REALTIME_SNAPSHOTS = 100;

    /** The A-share quote lines: 315, the risk status, is the prefix the quote page puts before the name (and what tells it the name came). */
    private static final String QUOTE_FIELDS = "1,2,3,4,315,34,40,36,49,41,42,54,37,38,52,53,84,85";

    @Override
    public void install(final StandIn standIn) {
        // the user of Userid (a quoteId of shell.json's users) whose Digest is SHA-256 of Userid + Company gets
        // the product of the data (1 delayed, 3 basic, else streaming; 41 A-share streaming, 11 to 22 with futures); a device
        // logged out (Userid its id, Digest SHA-256 of it, no Company) gets the guest's product
        standIn.http("/cams/CompanyInfo", ex -> {
            Map<String, String> p = StandIn.params(ex);
            com.google.gson.JsonObject u = ShellHandlers.camsUser(p.getOrDefault("Company", ""), p.getOrDefault("Userid", ""), p.get("Digest"));
            if (u == null) {
                StandIn.reply(ex, "[{\"error\":\"Unknown user or wrong digest.\"}]");
                return;
            }
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            StandIn.reply(ex, "[{\"productid\":\"" + u.get("product").getAsString() + "\",\"timestamp\":\"" + timestamp + "\",\"token\":\"" + standIn.issueToken() + "\"}]");
        });
        standIn.http("/ssip", ex -> {
            String token = StandIn.params(ex).get("token");
            StandIn.reply(ex, token != null && standIn.tokens.contains(token) ? "mcontent.example:" + standIn.stream.port() : "invalid token");
        });
        standIn.http("/iqtoken", ex -> {
            Map<String, String> p = StandIn.params(ex);
            StandIn.reply(ex, ShellHandlers.quotePassword(p.getOrDefault("uid", ""), p.get("pwd")) ? "0|" + standIn.issueToken() : "1|");
        });
        standIn.http("/quote", ex -> quote(standIn, ex));
        standIn.http("/quotation/DLQuotationAction.do", ex -> quote(standIn, ex));
        standIn.http("/HttpServer/TransServer/TradeDateServlet", ex -> {
            String token = StandIn.params(ex).get("token");
            if (token == null || !standIn.tokens.contains(token)) {
                StandIn.reply(ex, "");
                return;
            }
            // the current trade date: today, or the last weekday before it
            Calendar c = Calendar.getInstance();
            while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                c.add(Calendar.DAY_OF_MONTH, -1);
            }
            StandIn.reply(ex, new SimpleDateFormat("yyyyMMdd").format(c.getTime()));
        });
        standIn.http("/content/app/commonList.php", ex -> {
            String code = StandIn.params(ex).get("code");
            String data = standIn.stream.staticData(code);
            StandIn.reply(ex, head() + "1,108\n" + (data == null ? "" : code + "," + StreamServer.csv(data)));
        });
        standIn.http("/ashare/", ex -> {
            Map<String, String> p = StandIn.params(ex);
            StandIn.reply(ex, head() + rows(standIn, p.getOrDefault("code", "").split(","), QUOTE_FIELDS));
        });
        // the A-share pages without streaming: the quote (QuoteFragment) also takes 324 for the turnover rate (324S1 = 38,324) and
        // the figures of the streamed page (limits, order ratio, those of the daily bars), the depth page (QuoteDepthFragment)
        // the depth (318) and the last trades (82S1)
        standIn.http("/ashare/quote", ex -> StandIn.reply(ex, head() + rows(standIn, StandIn.params(ex).getOrDefault("code", "").split(","), QUOTE_FIELDS + ",39,43,86,11,12,18,324,9,10,325,326,59,OrderRatioAH,237,323,238,239,5,6,7,8")));
        standIn.http("/ashare/depthTrans", ex -> StandIn.reply(ex, head() + rows(standIn, StandIn.params(ex).getOrDefault("code", "").split(","), "1,34,36,40,53,52,318,82S1")));
        // the A-share tickets', price picker's and holdings' quote search (AShareQuoteFragment.sendSearchRequest),
        // https://<the login's ccds>/<domain>/StreamServer/QuoteSearchServlet: for a token a login issued, the time,
        // an empty line, the field ids asked (1, the code, first) and a row per known code; 311 is the minutes the
        // A-share quotes are delayed by (the holdings' remark), 0 for a user with A-share streaming (product 41); 201 is the
        // spread table id as its parser keeps it, 1 + the stream's (Util numbers the tables of field 108's 7 from 1)
        standIn.http("/", ex -> {
            Map<String, String> p = StandIn.params(ex);
            com.google.gson.JsonObject u = ShellHandlers.tokenUser(p.getOrDefault("token", ""));
            if (!ex.getRequestURI().getPath().endsWith("/StreamServer/QuoteSearchServlet") || u == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            List<String> ids = new ArrayList<String>(new java.util.LinkedHashSet<String>(java.util.Arrays.asList(("1," + p.getOrDefault("fieldid", "")).split(","))));
            ids.remove("");
            StringBuilder out = new StringBuilder(time() + "\n\n" + String.join(",", ids));
            for (String code : p.getOrDefault("code", "").split(",")) {
                Instruments.Instrument in = standIn.instruments.find(code);
                for (int i = 0; in != null && i < ids.size(); i++) {
                    String value = ids.get(i).equals("311") ? ("41".equals(u.get("product").getAsString()) ? "0" : "15") : in.get(ids.get(i));
                    value = ids.get(i).equals("201") ? String.valueOf(1 + Integer.parseInt(value)) : value;
                    out.append(i == 0 ? "\n" + code : "," + StreamServer.csv(value));
                }
            }
            StandIn.reply(ex, out.toString());
        });
        standIn.http("/ashare/sort", ex -> {
            Map<String, String> p = StandIn.params(ex);
            List<Instruments.Instrument> list = standIn.instruments.named(p.getOrDefault("category", "ashare"));
            list = Instruments.sort(list, p.getOrDefault("sortFieldID", "36"), !"A".equalsIgnoreCase(p.get("sort")));
            int from = Integer.parseInt(p.getOrDefault("from", "0").isEmpty() ? "0" : p.get("from"));
            int size = Integer.parseInt(p.getOrDefault("size", "20").isEmpty() ? "20" : p.get("size"));
            List<String> codes = new ArrayList<String>();
            for (int i = Math.max(0, from); i < list.size() && codes.size() < size; i++) {
                codes.add(list.get(i).code);
            }
            StandIn.reply(ex, time() + "\n" + list.size() + "\n" + String.join(",", codes));
        });
    }

    /** Lines 0 and 1 of the content host's answers: update time, then the hk,sh market times (the pages show the part before or after the comma). */
    private static String head() {
        String t = time();
        return t + "\n" + t + "," + t + "\n";
    }

    private static String time() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
    }

    /**
     * A quote push body: the field ids, then a row per known code (two when the ids hold the depth 318:
     * the bids, then the asks, one side a value as the stream sends it); reference codes give field 108.
     */
    private static String rows(StandIn standIn, String[] codes, String fields) {
        StringBuilder quotes = new StringBuilder(fields);
        StringBuilder statics = new StringBuilder("1,108");
        for (String code : codes) {
            String data = standIn.stream.staticData(code);
            Instruments.Instrument in = standIn.instruments.find(code);
            if (data != null) {
                statics.append('\n').append(code).append(',').append(StreamServer.csv(data));
            } else if (in != null) {
                for (String side : fields.contains(",318") ? new String[] {"B", "A"} : new String[] {""}) {
                    quotes.append('\n').append(code);
                    for (String id : fields.substring(2).split(",")) {
                        quotes.append(',').append(StreamServer.csv(id.equals("318") ? StreamServer.Session.side(in.get(id), side) : in.get(id)));
                    }
                }
            }
        }
        return statics.indexOf("\n") > 0 ? statics.toString() : quotes.toString();
    }

    /**
     * quote_url: code 0 gives the login's quote status (the real-time snapshots it has left, and "R" while
     * it has some, else "D"), a code its snapshot as JSON, which takes one of them.
     */
    private void quote(StandIn standIn, HttpExchange ex) throws IOException {
        Map<String, String> p = StandIn.params(ex);
        AtomicInteger count = quoteCounts.computeIfAbsent(p.getOrDefault("LOGIN_TIMESTAMP", ""), k -> new AtomicInteger());
        String code = p.getOrDefault("code", "0");
        if (code.equals("0")) {
            StandIn.reply(ex, "[{" + status(count.get() < REALTIME_SNAPSHOTS, count.get()) + "}]");
            return;
        }
        Instruments.Instrument in = standIn.instruments.find(code);
        if (in == null) {
            StandIn.reply(ex, "[]");
            return;
        }
        int served = count.incrementAndGet();
        String[][] keys = {{"name", "2"}, {"nameeng", "4"}, {"nominal", "34"}, {"chg", "40"}, {"perchg", "36"},
                {"prevcls", "49"}, {"open", "54"}, {"high", "41"}, {"low", "42"}, {"bid", "53"}, {"ask", "52"},
                {"volume", "38"}, {"turnover", "37"}, {"lot", "84"}, {"currency", "85"}, {"NoOfTrans", "39"},
                {"timestamp", "311"}, {"52weekhigh", "11"}, {"52weeklow", "12"}, {"p/er", "43"}};
        StringBuilder json = new StringBuilder("[{\"code\":\"" + in.code + "\"");
        for (String[] k : keys) {
            json.append(",\"").append(k[0]).append("\":\"").append(in.get(k[1]).replace("\"", "\\\"")).append('"');
        }
        // a warrant's strike, IV and call price (instruments.csv), the dividend yield (market.csv), the spread (86)
        // and its table, the app's id being field 201's plus one
        String type = !in.kind.equals("warrant") ? "Stock" : in.get("16").equals("CBBC") ? "CBBC" : "Warrant";
        String[] spread = (in.get("86") + "|").split("\\|");
        String[][] more = {{"type", type}, {"IV", in.get("IV")}, {"strike", in.get("strike")}, {"callprice", in.get("callprice")},
                {"peryield", MarketHandlers.dividendYield(in)}, {"spreadbid", spread[0]}, {"spreadask", spread[1]},
                {"spreadtype", String.valueOf(1 + (int) in.number("201"))}};
        for (String[] k : more) {
            if (!k[1].isEmpty()) {
                json.append(",\"").append(k[0]).append("\":\"").append(k[1]).append('"');
            }
        }
        // the broker queues (83) as [position, broker] rows, the depth (241) and the last trades
        List<String> bid = new ArrayList<String>(), ask = new ArrayList<String>();
        for (String row : in.get("83").split("#")) {
            String[] r = row.split("\\|");
            for (String broker : r.length == 3 ? r[2].split(",") : new String[0]) {
                (r[0].equals("B") ? bid : ask).add("[\"" + r[1] + "\",\"" + broker + "\"]");
            }
        }
        json.append(",\"brkQue_bid\":[").append(String.join(",", bid)).append("],\"brkQue_ask\":[").append(String.join(",", ask)).append(']');
        List<List<String>> depth = new ArrayList<List<String>>();
        for (int i = 0; i < 4; i++) {
            depth.add(new ArrayList<String>());
        }
        for (String row : in.get("241").split("#")) {
            String[] r = row.split("\\|");
            int side = r[2].equals("B") ? 0 : 2;
            depth.get(side).add("\"" + r[0] + "\"");
            depth.get(side + 1).add("\"" + r[1] + "\"");
        }
        String[] depthKeys = {"bidOrdq", "bidOrds", "askOrdq", "askOrds"};
        for (int i = 0; i < 4; i++) {
            json.append(",\"").append(depthKeys[i]).append("\":[").append(String.join(",", depth.get(i))).append(']');
        }
        List<String[]> trades = in.lastTrades();
        String[] txnKeys = {"lastTxn_time", "lastTxn_price", "lastTxn_volume", "lastTxn_bidAskMark", "lastTxn_type"};
        for (int k = 0; k < txnKeys.length; k++) {
            List<String> values = new ArrayList<String>();
            for (int i = trades.size() - 1; i >= 0; i--) {
                values.add("\"" + (k < 4 ? trades.get(i)[k] : " ") + "\"");
            }
            json.append(",\"").append(txnKeys[k]).append("\":[").append(String.join(",", values)).append(']');
        }
        json.append(',').append(status(served <= REALTIME_SNAPSHOTS, served)).append("}]");
        StandIn.reply(ex, json.toString());
    }

    /** The snapshot flag (real-time or delayed) and the real-time snapshots left after so many quotes. */
    private static String status(boolean realtime, int served) {
        return "\"snapshot\":\"" + (realtime ? "R" : "D") + "\",\"quotecount\":\"" + Math.max(0, REALTIME_SNAPSHOTS - served) + "\"";
    }
}
