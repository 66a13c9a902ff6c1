package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the broker's securities search that the global order ticket's stock field asks
 * (R.string.securities_search): GET /securities/search?exchangeId=&key= answers
 * {returnCode, returnMsg, securities:[...]} with the securities of that exchange whose code or
 * English name starts with the key, from stubs/server/securities.csv; and for the security info
 * the app asks of codes outside HK and A-shares (Util.fetchSecurityInfo: POST /i/sec/info,
 * s=USA.AMZN,USA.AMD) the same reply with the securities of those exchange.code pairs.
 */
public final class TradePagesHandlers implements StandIn.Part {
    @Override
    public void install(StandIn standIn) throws Exception {
        final List<Map<String, Object>> table = securities();
        standIn.http("/securities/search", ex -> {
            Map<String, String> p = StandIn.params(ex);
            String exchange = p.getOrDefault("exchangeId", ""), key = p.getOrDefault("key", "").toUpperCase();
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : table) {
                boolean sameMarket = exchange.isEmpty() || exchange.equals(row.get("exchangeId"));
                boolean matches = ((String) row.get("secId")).toUpperCase().startsWith(key) || ((String) row.get("name")).toUpperCase().startsWith(key);
                if (sameMarket && !key.isEmpty() && matches) found.add(row);
            }
            reply(ex, found);
        });
        standIn.http("/i/sec/info", ex -> {
            List<String> codes = Arrays.asList(StandIn.params(ex).getOrDefault("s", "").split(","));
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : table) {
                if (codes.contains(row.get("exchangeId") + "." + row.get("secId"))) found.add(row);
            }
            reply(ex, found);
        });
    }

    /** The search's reply, {returnCode, returnMsg, securities}, with those rows. */
    private static void reply(HttpExchange ex, List<Map<String, Object>> found) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("returnCode", "0");
        reply.put("returnMsg", "");
        reply.put("securities", found);
        StandIn.reply(ex, new Gson().toJson(reply));
    }

    /** The rows of securities.csv, each with its nominal (its previous close); TradingHandlers trades these too. */
    static List<Map<String, Object>> securities() throws Exception {
        List<Map<String, Object>> table = new ArrayList<Map<String, Object>>();
        String[] head = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.securities", "stubs/server/securities.csv")), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] cols = line.split(",");
            if (head == null) { head = cols; continue; }
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 0; i < head.length; i++) {
                boolean number = head[i].equals("lotSize") || head[i].equals("spreadType") || head[i].equals("prevClose") || head[i].equals("ccyUnit");
                row.put(head[i], number ? (Object) Double.valueOf(cols[i]) : cols[i]);
            }
            row.put("nominal", row.get("prevClose"));
            table.add(row);
        }
        return table;
    }
}
