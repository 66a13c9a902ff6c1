package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the content host's quote-page endpoints (quote pages part): the index bar and its
 * futures rows, the futures market status, stock news (list and article) and the company-information
 * pages. Quotes come from {@link Instruments}; news from stubs/server/news.csv.
 */
public final class QuotePagesHandlers implements StandIn.Part {

    /** Futures market status the stand-in reports ("1" while the night session trades). */
    public static volatile String futuresMarketStatus = "0";

    private final List<String[]> news = new ArrayList<String[]>();

    @Override
    public void install(final StandIn standIn) throws IOException {
        Path file = Paths.get(System.getProperty("standin.news", "stubs/server/news.csv"));
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                news.add(line.split("\\|", 5));
            }
        }
        standIn.http("/quote/indexbar", ex -> StandIn.reply(ex, indexBar(standIn, StandIn.params(ex).get("code"))));
        standIn.http("/quote/simpleFuture", ex -> StandIn.reply(ex, futures(standIn, StandIn.params(ex).get("futcode"))));
        standIn.http("/quote/futuresMarketStatus", ex -> StandIn.reply(ex, "{\"futMktStatus\":\"" + futuresMarketStatus + "\"}"));
        standIn.http("/news/stock/rt", ex -> StandIn.reply(ex, "{\"content\":" + newsList(standIn, StandIn.params(ex).get("code")) + "}"));
        standIn.http("/news/stock/dl", ex -> StandIn.reply(ex, newsList(standIn, StandIn.params(ex).get("code"))));
        standIn.http("/news/stock/content", ex -> StandIn.reply(ex, article(StandIn.params(ex).get("newsid"))));
        standIn.http("/company/", ex -> companyPage(standIn, ex));
    }

    /** {"content":[{Code, Last, Change, Turnover}]} for index codes such as HSI, CEI (HSIS.x). */
    static String indexBar(StandIn standIn, String codes) {
        StringBuilder rows = new StringBuilder();
        for (String code : split(codes)) {
            Instruments.Instrument in = standIn.instruments.find("HSIS." + code);
            if (in == null) continue;
            double turnover = in.number("37") / 1e9;
            rows.append(rows.length() == 0 ? "" : ",").append("{\"Code\":\"").append(code)
                    .append("\",\"Last\":\"").append(in.get("34")).append("\",\"Change\":\"").append(in.get("40"))
                    .append("\",\"Turnover\":\"").append(String.format("%.2f", turnover)).append("\"}");
        }
        return "{\"content\":[" + rows + "]}";
    }

    /**
     * {"FutMktStatus":..,"content":[{FutCode, Last, Change, Turnover}]}: each futures code (HSI,
     * HHI, or the night codes HS1, HH1) from the table's first contract of that index.
     */
    static String futures(StandIn standIn, String codes) {
        StringBuilder rows = new StringBuilder();
        for (String code : split(codes)) {
            String prefix = code.endsWith("1") ? code.substring(0, code.length() - 1) + "I." : code + ".";
            for (Instruments.Instrument in : standIn.instruments.ofKind("future")) {
                if (!in.code.startsWith(prefix)) continue;
                rows.append(rows.length() == 0 ? "" : ",").append("{\"FutCode\":\"").append(code)
                        .append("\",\"Last\":\"").append(in.get("34")).append("\",\"Change\":\"").append(in.get("40"))
                        .append("\",\"Turnover\":\"").append(in.get("38")).append("\"}");
                break;
            }
        }
        return "{\"FutMktStatus\":\"" + futuresMarketStatus + "\",\"content\":[" + rows + "]}";
    }

    /** The news of a code, newest first: [{newsid, timestamp, headline}]. */
    String newsList(StandIn standIn, String code) {
        Instruments.Instrument asked = standIn.instruments.find(code);
        StringBuilder rows = new StringBuilder();
        for (String[] n : news) {
            if (asked == null || !asked.code.equals(n[1])) continue;
            rows.append(rows.length() == 0 ? "" : ",").append("{\"newsid\":\"").append(n[0])
                    .append("\",\"timestamp\":\"").append(n[2]).append("\",\"headline\":").append(quote(n[3])).append('}');
        }
        return "[" + rows + "]";
    }

    /** One article: [{newsid, timestamp, headline, content}], or [] for an unknown id. */
    String article(String newsId) {
        for (String[] n : news) {
            if (n[0].equals(newsId)) {
                return "[{\"newsid\":\"" + n[0] + "\",\"timestamp\":\"" + n[2] + "\",\"headline\":" + quote(n[3])
                        + ",\"content\":" + quote(n[4]) + "}]";
            }
        }
        return "[]";
    }

    /** A small HTML page naming the page and the instrument's English name and fields. */
    private static void companyPage(StandIn standIn, HttpExchange ex) throws IOException {
        Map<String, String> p = StandIn.params(ex);
        String page = ex.getRequestURI().getPath().substring("/company/".length());
        Instruments.Instrument in = standIn.instruments.find(p.get("code"));
        String body = in == null ? "<p>No data for " + html(p.get("code")) + "</p>"
                : "<h3>" + html(in.get("4")) + " (" + html(in.code) + ")</h3><p>" + html(page) + "</p>"
                + "<p>Previous close " + html(in.get("49")) + ", lot " + html(in.get("84")) + ", " + html(in.get("85")) + "</p>";
        byte[] b = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static List<String> split(String codes) {
        List<String> list = new ArrayList<String>();
        if (codes != null) {
            for (String c : codes.split(",")) {
                if (!c.trim().isEmpty()) list.add(c.trim().toUpperCase());
            }
        }
        return list;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
