package stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the watch list, holdings, price-alert and notification-monitor endpoints of the
 * content host (mcontent.example) and for the push gateway (gateway2.push-server.example
 * /MessageManager/). Holdings, alerts, monitored stocks and push devices are kept in memory, per
 * user id (and holdings list: cpcode 1 HK, 6 A-share); names and prices come from
 * {@link Instruments}.
 */
public final class WatchlistHandlers implements StandIn.Part {

    /** One holding: a row of the sync reply. */
    public static final class Holding {
        public String code, shares, avgPrice, fee, date, remarks = "";
    }

    /** One price alert. Status U until the instrument meets it, then SS with the trigger time and value; times in epoch milliseconds. */
    public static final class Alert {
        public String aid, uid, pid, code, type, value, status = "U", time, triggerTime = "", triggerValue = "";
    }

    /** uid/cpcode -> holdings in display order. */
    public final Map<String, List<Holding>> holdings = new ConcurrentHashMap<String, List<Holding>>();
    public final Map<String, Alert> alerts = new LinkedHashMap<String, Alert>();
    /** pid/uid -> monitored codes. */
    final Map<String, List<String>> monitored = new ConcurrentHashMap<String, List<String>>();
    /** push token -> its registration (product, uid, lang, message type -> on|off). */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();
    private int nextAid = 1;
    private Instruments instruments;
    /** The installed instance, for tests that look at what the app sent. */
    public static volatile WatchlistHandlers current;

    @Override
    public void install(StandIn standIn) {
        instruments = standIn.instruments;
        current = this;
        standIn.http("/portfolio/delayed", ex -> StandIn.reply(ex, multiQuote(StandIn.params(ex).get("code"))));
        standIn.http("/portfolio/realtime", ex -> StandIn.reply(ex, multiQuote(StandIn.params(ex).get("code"))));
        standIn.http("/portfolio/sync", ex -> StandIn.reply(ex, sync(StandIn.params(ex))));
        standIn.http("/portfolio/add", ex -> StandIn.reply(ex, String.valueOf(save(StandIn.params(ex), true))));
        standIn.http("/portfolio/update", ex -> StandIn.reply(ex, String.valueOf(save(StandIn.params(ex), false))));
        standIn.http("/portfolio/delete", ex -> StandIn.reply(ex, String.valueOf(delete(StandIn.params(ex)))));
        standIn.http("/portfolio/order", ex -> StandIn.reply(ex, String.valueOf(reorder(StandIn.params(ex)))));
        standIn.http("/quote/free", ex -> StandIn.reply(ex, basicInfo(StandIn.params(ex).get("code"))));
        standIn.http("/alert/search", ex -> StandIn.reply(ex, searchAlerts(StandIn.params(ex))));
        standIn.http("/alert/add", ex -> StandIn.reply(ex, addAlerts(StandIn.params(ex))));
        standIn.http("/alert/modify", ex -> StandIn.reply(ex, modifyAlert(StandIn.params(ex))));
        standIn.http("/alert/del", ex -> StandIn.reply(ex, deleteAlert(StandIn.params(ex))));
        standIn.http("/monitor/select", ex -> StandIn.reply(ex, monitorSelect(StandIn.params(ex))));
        standIn.http("/monitor/add", ex -> StandIn.reply(ex, monitorChange(StandIn.params(ex), true)));
        standIn.http("/monitor/del", ex -> StandIn.reply(ex, monitorChange(StandIn.params(ex), false)));
        standIn.http("/MessageManager/MobileInfoServlet", ex -> StandIn.reply(ex, mobileInfo(StandIn.params(ex))));
        standIn.http("/MessageManager/DeleteDeviceServlet", ex -> StandIn.reply(ex, deleteDevice(StandIn.params(ex))));
    }

    private static String q(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    private static List<String> list(String csv) {
        List<String> l = new ArrayList<String>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    l.add(s.trim());
                }
            }
        }
        return l;
    }

    private static boolean numbers(List<String> values) {
        for (String v : values) {
            if (!v.matches("-?\\d+(\\.\\d+)?")) {
                return false;
            }
        }
        return true;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** [{"Timestamp":..,"MultiQuote":[..]}] for the known codes among those asked. */
    String multiQuote(String codes) {
        StringBuilder sb = new StringBuilder("[{\"Timestamp\":" + q(now("yyyy/MM/dd HH:mm:ss")) + ",\"MultiQuote\":[");
        String sep = "";
        for (String c : list(codes)) {
            Instruments.Instrument in = instruments.find(c);
            if (in == null) {
                continue;
            }
            sb.append(sep).append("{\"Code\":").append(q(in.code)).append(",\"code\":").append(q(in.code))
                    .append(",\"stknametc\":").append(q(in.get("2"))).append(",\"stknamesc\":").append(q(in.get("3")))
                    .append(",\"stknameeng\":").append(q(in.get("4"))).append(",\"Name\":").append(q(in.get("2")))
                    .append(",\"NameEng\":").append(q(in.get("4"))).append(",\"nominal\":").append(q(in.get("34")))
                    .append(",\"chg\":").append(q(in.get("40"))).append(",\"perchg\":").append(q(in.get("36"))).append('}');
            sep = ",";
        }
        return sb.append("]}]").toString();
    }

    /** [{"Code","Type","Name","NameEng"}], or [] for an unknown code. */
    String basicInfo(String code) {
        Instruments.Instrument in = instruments.find(code);
        if (in == null) {
            return "[]";
        }
        return "[{\"Code\":" + q(in.code) + ",\"Type\":" + q(in.get("16")) + ",\"Name\":" + q(in.get("2"))
                + ",\"NameEng\":" + q(in.get("4")) + "}]";
    }

    private List<Holding> holdingsOf(Map<String, String> p) {
        List<String> cp = list(p.get("cpcode"));
        String key = p.get("uid") + "/" + (cp.isEmpty() ? "1" : cp.get(0));
        List<Holding> l = holdings.get(key);
        if (l == null) {
            l = new ArrayList<Holding>();
            holdings.put(key, l);
        }
        return l;
    }

    private static Holding find(List<Holding> l, String code) {
        for (Holding h : l) {
            if (h.code.equals(code)) {
                return h;
            }
        }
        return null;
    }

    /** Lines code,shares,avgPrice,fee,date,remarks,order. */
    synchronized String sync(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        List<Holding> l = holdingsOf(p);
        for (int i = 0; i < l.size(); i++) {
            Holding h = l.get(i);
            sb.append(h.code).append(',').append(h.shares).append(',').append(h.avgPrice).append(',').append(h.fee)
                    .append(',').append(h.date).append(',').append(h.remarks).append(',').append(i).append('\n');
        }
        return sb.toString();
    }

    /** Adds one holding (add) or replaces each listed one (update); codes must be known instruments. */
    synchronized boolean save(Map<String, String> p, boolean add) {
        List<String> codes = list(p.get("ccode"));
        String[] shares = p.getOrDefault("choldingshares", "").split(",", -1);
        String[] prices = p.getOrDefault("cavgprice", "").split(",", -1);
        String[] fees = p.getOrDefault("chandingfee", "").split(",", -1);
        String[] dates = p.getOrDefault("yyyyMMdd", "").split(",", -1);
        if (codes.isEmpty() || (add && codes.size() != 1)) {
            return false;
        }
        List<Holding> l = holdingsOf(p);
        for (int i = 0; i < codes.size(); i++) {
            String code = codes.get(i);
            if (instruments.find(code) == null && instruments.find(code.replaceFirst("^(SH|SZ)\\.", "")) == null
                    && instruments.find("SH." + code) == null && instruments.find("SZ." + code) == null) {
                return false;
            }
            Holding h = find(l, code);
            if (h == null) {
                if (!add) {
                    return false;
                }
                h = new Holding();
                h.code = code;
                l.add(h);
            }
            h.shares = i < shares.length ? shares[i] : "";
            h.avgPrice = i < prices.length ? prices[i] : "";
            h.fee = i < fees.length ? fees[i] : "";
            h.date = i < dates.length ? dates[i] : "";
        }
        return true;
    }

    synchronized boolean delete(Map<String, String> p) {
        List<Holding> l = holdingsOf(p);
        boolean removed = false;
        for (String code : list(p.get("ccode"))) {
            Holding h = find(l, code);
            removed |= h != null && l.remove(h);
        }
        return removed;
    }

    /** Puts each listed code at its new position (corderno). */
    synchronized boolean reorder(Map<String, String> p) {
        List<Holding> l = holdingsOf(p);
        List<String> codes = list(p.get("ccode"));
        List<String> order = list(p.get("corderno"));
        if (codes.size() != order.size()) {
            return false;
        }
        Holding[] placed = new Holding[l.size()];
        List<Holding> rest = new ArrayList<Holding>(l);
        for (int i = 0; i < codes.size(); i++) {
            Holding h = find(l, codes.get(i));
            int at = Integer.parseInt(order.get(i));
            if (h == null || at < 0 || at >= placed.length || placed[at] != null) {
                return false;
            }
            placed[at] = h;
            rest.remove(h);
        }
        Iterator<Holding> it = rest.iterator();
        for (int i = 0; i < placed.length; i++) {
            if (placed[i] == null) {
                placed[i] = it.next();
            }
        }
        l.clear();
        l.addAll(Arrays.asList(placed));
        return true;
    }

    /** Whether the instrument's current value of the alert's field meets the alert. */
    private boolean met(Alert a) {
        Instruments.Instrument in = instruments.find(a.code);
        if (in == null || in.get(a.type).isEmpty()) {
            return false;
        }
        double now = in.number(a.type), target = Double.parseDouble(a.value);
        switch (a.type) {
            case "52": // ask falls to the value
                return now <= target;
            case "40":
            case "36":
                return target >= 0 ? now >= target : now <= target;
            default: // 53 bid, 38 volume, 202 rise to the value
                return now >= target;
        }
    }

    synchronized String searchAlerts(Map<String, String> p) {
        StringBuilder sb = new StringBuilder("{\"resultCode\":\"0\",\"result\":[");
        String sep = "";
        for (Alert a : alerts.values()) {
            if (!a.uid.equals(p.get("uid"))) {
                continue;
            }
            if (a.status.equals("U") && met(a)) {
                a.status = "SS";
                a.triggerTime = String.valueOf(System.currentTimeMillis());
                a.triggerValue = instruments.value(a.code, a.type);
            }
            sb.append(sep).append("{\"aid\":").append(q(a.aid)).append(",\"alerttype\":").append(q(a.type))
                    .append(",\"stock\":").append(q(a.code)).append(",\"pid\":").append(q(a.pid))
                    .append(",\"status\":").append(q(a.status)).append(",\"triggerTime\":").append(q(a.triggerTime))
                    .append(",\"triggerValue\":").append(q(a.triggerValue)).append(",\"time\":").append(q(a.time))
                    .append(",\"value\":").append(q(a.value)).append('}');
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    private int countOf(String uid) {
        int n = 0;
        for (Alert a : alerts.values()) {
            n += a.uid.equals(uid) && a.status.equals("U") ? 1 : 0;
        }
        return n;
    }

    /** One alert per listed type/value pair; at most 20 waiting alerts a user. */
    synchronized String addAlerts(Map<String, String> p) {
        String uid = p.get("uid");
        List<String> types = list(p.get("alerttype"));
        List<String> values = list(p.get("value"));
        Instruments.Instrument in = instruments.find(p.get("code"));
        if (uid == null || in == null || types.isEmpty() || types.size() != values.size() || !numbers(values)) {
            return "{\"resultCode\":\"-1\",\"totalCount\":\"" + countOf(uid) + "\"}";
        }
        if (countOf(uid) + types.size() > 20) {
            return "{\"resultCode\":\"-2\",\"totalCount\":\"" + countOf(uid) + "\"}";
        }
        for (int i = 0; i < types.size(); i++) {
            Alert a = new Alert();
            a.aid = String.valueOf(nextAid++);
            a.uid = uid;
            a.pid = p.getOrDefault("pid", "");
            a.code = in.code;
            a.type = types.get(i);
            a.value = values.get(i);
            a.time = String.valueOf(System.currentTimeMillis());
            alerts.put(a.aid, a);
        }
        return "{\"resultCode\":\"0\",\"totalCount\":\"" + countOf(uid) + "\"}";
    }

    synchronized String modifyAlert(Map<String, String> p) {
        Alert a = alerts.get(p.get("aid"));
        String time = now("yyyy/MM/dd HH:mm:ss");
        if (a == null || !a.uid.equals(p.get("uid")) || !numbers(list(p.get("value")))) {
            return "{\"resultCode\":\"-1\",\"result\":\"no such alert\",\"time\":" + q(time) + "}";
        }
        a.type = p.getOrDefault("alerttype", a.type);
        a.value = p.get("value");
        a.status = "U";
        a.triggerTime = "";
        a.triggerValue = "";
        a.time = String.valueOf(System.currentTimeMillis());
        return "{\"resultCode\":\"0\",\"result\":\"modified\",\"time\":" + q(time) + "}";
    }

    synchronized String deleteAlert(Map<String, String> p) {
        String aid = p.get("aid");
        if (aid == null || aid.isEmpty()) {
            return "{\"resultCode\":\"-3\"}";
        }
        return alerts.remove(aid) != null ? "{\"resultCode\":\"0\"}" : "{\"resultCode\":\"-1\"}";
    }

    private List<String> monitoredOf(Map<String, String> p) {
        String key = p.get("pid") + "/" + p.get("uid");
        List<String> l = monitored.get(key);
        if (l == null) {
            l = new ArrayList<String>();
            monitored.put(key, l);
        }
        return l;
    }

    synchronized String monitorSelect(Map<String, String> p) {
        StringBuilder sb = new StringBuilder("{\"resultCode\":\"0\",\"result\":[");
        String sep = "";
        for (String c : monitoredOf(p)) {
            sb.append(sep).append(q(c));
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    synchronized String monitorChange(Map<String, String> p, boolean add) {
        List<String> l = monitoredOf(p);
        List<String> codes = list(p.get("stock"));
        for (String c : codes) {
            Instruments.Instrument in = instruments.find(c);
            if (in == null) {
                return "{\"resultCode\":\"-1\"}";
            }
            if (add && !l.contains(in.code)) {
                l.add(in.code);
            } else if (!add) {
                l.remove(in.code);
            }
        }
        return codes.isEmpty() ? "{\"resultCode\":\"-1\"}" : "{\"resultCode\":\"0\"}";
    }

    /** Registers the device (token) and turns the listed message types on or off (all off when none is listed). */
    String mobileInfo(Map<String, String> p) {
        String token = p.get("token");
        List<String> types = list(p.get("messageTypeID"));
        List<String> states = list(p.get("status"));
        if (token == null || token.isEmpty() || p.get("product") == null || types.size() != states.size()) {
            return "{\"resultCode\":\"-1\"}";
        }
        Map<String, String> device = devices.computeIfAbsent(token, t -> new ConcurrentHashMap<String, String>());
        device.put("product", p.get("product"));
        device.put("lang", p.getOrDefault("lang", "tc"));
        device.put("clientChannel", p.getOrDefault("clientChannel", ""));
        if (p.containsKey("uid")) {
            device.put("uid", p.get("uid"));
        }
        if (types.isEmpty()) { // no types named: the device is unregistered from all of them
            for (Map.Entry<String, String> e : device.entrySet()) {
                if (e.getKey().startsWith("type.")) {
                    e.setValue("off");
                }
            }
        }
        for (int i = 0; i < types.size(); i++) {
            device.put("type." + types.get(i), states.get(i));
        }
        return "{\"resultCode\":\"0\"}";
    }

    String deleteDevice(Map<String, String> p) {
        Map<String, String> device = devices.get(p.getOrDefault("token", ""));
        if (device == null || !device.get("product").equals(p.get("product"))) {
            return "{\"resultCode\":\"-1\"}";
        }
        devices.remove(p.get("token"));
        return "{\"resultCode\":\"0\"}";
    }
}
