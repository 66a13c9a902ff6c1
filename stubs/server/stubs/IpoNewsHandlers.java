package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the content host's IPO and news endpoints (IPO and news part), seeded from
 * stubs/server/iponews.json:
 * /ipo/upcoming (IPOs not listed yet, for the calendar and the upcoming list),
 * /ipo/listed (IPOs listed already, with the last price and the change from the offer price),
 * /news/list (POST newstype: that category's news, newest first), /news/content (POST newsid: one
 * article or columnist comment), /news/comment/newest (all columnist comments, newest first) and
 * /news/comment/personal?author= (one columnist's comments). IPO dates are kept as day offsets
 * from today, so the calendar always has events around the current month.
 */
public final class IpoNewsHandlers implements StandIn.Part {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private JsonObject data;

    @Override
    public void install(final StandIn standIn) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                System.getProperty("standin.iponews", "stubs/server/iponews.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
        standIn.http("/ipo/upcoming", ex -> StandIn.reply(ex, ipos(standIn, false)));
        standIn.http("/ipo/listed", ex -> StandIn.reply(ex, ipos(standIn, true)));
        standIn.http("/news/list", ex -> StandIn.reply(ex, newsList(StandIn.params(ex).get("newstype"))));
        standIn.http("/news/content", ex -> StandIn.reply(ex, article(StandIn.params(ex).get("newsid"))));
        standIn.http("/news/comment/newest", ex -> StandIn.reply(ex, comments(null)));
        standIn.http("/news/comment/personal", ex -> StandIn.reply(ex, comments(StandIn.params(ex).get("author"))));
    }

    /**
     * {"content":[...]}: the IPOs listed by today (listed) or still to list, with their dates as of
     * today; a listed one carries nominal (the stand-in's price when the instrument table has the
     * code, else its last price) and percenchange against the offer price.
     */
    String ipos(StandIn standIn, boolean listed) {
        JsonArray rows = new JsonArray();
        LocalDate today = LocalDate.now();
        for (JsonElement e : data.getAsJsonArray("ipos")) {
            JsonObject ipo = e.getAsJsonObject();
            if ((ipo.get("listdate").getAsInt() <= 0) != listed) continue;
            JsonObject row = new JsonObject();
            for (String key : new String[] {"code", "name", "industry", "offerp", "boardlot", "admissionfee"}) {
                row.addProperty(key, ipo.get(key).getAsString());
            }
            for (String key : new String[] {"appstart", "append", "resdate", "listdate"}) {
                row.addProperty(key, today.plusDays(ipo.get(key).getAsInt()).format(DAY));
            }
            row.addProperty("appperiod", row.get("appstart").getAsString() + " - " + row.get("append").getAsString());
            if (listed) {
                Instruments.Instrument in = standIn.instruments.find(ipo.get("code").getAsString());
                double last = in != null ? in.nominal() : Double.parseDouble(ipo.get("last").getAsString());
                double offer = Double.parseDouble(ipo.get("offerp").getAsString().replaceAll("^.*-", ""));
                row.addProperty("nominal", String.format("%.2f", last));
                row.addProperty("percenchange", String.format("%.2f", (last / offer - 1) * 100));
            }
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("content", rows);
        return reply.toString();
    }

    /** [{newsid, timestamp, headline}] of the category, newest first. */
    String newsList(String newsType) {
        JsonArray rows = new JsonArray();
        for (JsonObject n : newest(data.getAsJsonArray("news"), "timestamp")) {
            if (!n.get("newstype").getAsString().equals(newsType)) continue;
            JsonObject row = new JsonObject();
            row.add("newsid", n.get("newsid"));
            row.add("timestamp", n.get("timestamp"));
            row.add("headline", n.get("headline"));
            rows.add(row);
        }
        return rows.toString();
    }

    /** [{newsid, timestamp, headline, content}] of a news item or a comment; [] for an unknown id. */
    String article(String newsId) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("news")) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("newsid").getAsString().equals(newsId)) rows.add(n);
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.get("newsid").getAsString().equals(newsId)) continue;
            JsonObject row = new JsonObject();
            row.add("newsid", c.get("newsid"));
            row.add("timestamp", c.get("time"));
            row.add("headline", c.get("hl"));
            row.add("content", c.get("content"));
            rows.add(row);
        }
        return rows.toString();
    }

    /** [{newsid, author, hl, time}] newest first: every columnist's, or the one author's. */
    String comments(String author) {
        JsonArray rows = new JsonArray();
        for (JsonObject c : newest(data.getAsJsonArray("comments"), "time")) {
            if (author != null && !c.get("author").getAsString().equals(author)) continue;
            JsonObject row = c.deepCopy();
            row.remove("content");
            rows.add(row);
        }
        return rows.toString();
    }

    private static List<JsonObject> newest(JsonArray array, String timeKey) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : array) list.add(e.getAsJsonObject());
        list.sort(Comparator.comparing((JsonObject o) -> o.get(timeKey).getAsString()).reversed());
        return list;
    }
}
