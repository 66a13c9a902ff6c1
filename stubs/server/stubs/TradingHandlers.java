package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stands in for the broker's trading server: the WebSocket that app.trade.TradeConnection opens at
 * ServerSession.tradeSocketUrl (wss://[DOMAIN].broker.example/api). One JSON object a frame, msgType
 * naming the message; replies echo msgRef. Clients, accounts, cash, positions, orders, trades and
 * IPO applications live in memory, seeded from stubs/server/trading.json (logins and passwords are
 * ShellHandlers' users; a session is one the login issued); its stocks are the instrument table's and
 * securities.csv's (those the global ticket's search offers); every reply is computed from that state
 * and the request. A new order, a modify and a cancel are pushed pending first, then decided: a buy
 * above the account's buying power is rejected (a margin account's new order asks for approval and,
 * sent with toCC, waits for it), else the order is queued and fills at once, at the stand-in's price
 * rounded to the tick, when its limit crosses it. Each change is pushed as tradeUpdate to the
 * client's connections. Also serves the IPOs' prospectuses at /ipo/prospectus/.
 */
public final class TradingHandlers implements StandIn.Part {

    /** The key DesCipher uses for the passwords of changePwd. */
    private static final String PWD_KEY = "PLACEHOLDER_CIPHER_KEY";

    private JsonObject data;
    private Instruments instruments;
    private final Map<String, JsonObject> sessions = new HashMap<>();      // sessionId -> client
    private final Map<WebSocket, JsonObject> connections = new HashMap<>(); // socket -> client
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> trades = new ArrayList<>();
    private final List<JsonObject> ipoRequests = new ArrayList<>();
    private final Map<String, JsonObject> settings = new HashMap<>();      // clientId -> settings
    private final List<String> disclaimersAccepted = new ArrayList<>();
    private long nextId = 1000;

    /** Port of the plain WebSocket server (127.0.0.1); StandIn's TLS front relays wss://.../api to it. */
    public static int wsPort;

    @Override
    public void install(StandIn standIn) throws Exception {
        instruments = standIn.instruments;
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                System.getProperty("standin.tradingData", "stubs/server/trading.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
        // the other markets' stocks: those the global ticket's search offers (TradePagesHandlers), at their nominal
        JsonArray stocks = new JsonArray();
        for (Map<String, Object> row : TradePagesHandlers.securities()) {
            JsonObject s = new Gson().toJsonTree(row).getAsJsonObject();
            s.add("ccy", s.get("currency"));
            s.add("price", s.get("nominal"));
            stocks.add(s);
        }
        data.add("stocks", stocks);
        for (JsonElement e : data.getAsJsonArray("history")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            JsonObject stock = stock(str(o, "exchangeId"), str(o, "secId"));
            // dated daysAgo days before today, so it falls in the app's history window
            o.addProperty("orderTime", java.time.LocalDate.now().minusDays(o.remove("daysAgo").getAsLong()).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + str(o, "time"));
            o.remove("time");
            o.addProperty("origOrderId", String.valueOf(nextId++));
            o.addProperty("stockName", str(stock, "name"));
            o.addProperty("ccy", str(stock, "ccy"));
            o.addProperty("osQty", 0);
            o.addProperty("requestType", "A_NEW");
            o.addProperty("requestStatus", "Acpt");
            o.addProperty("goodtillDate", "");
            o.addProperty("settleCcy", "");
            o.addProperty("systemCancelFlag", "N");
            o.addProperty("accType", account(str(o, "accId"), str(stock, "ccy")).get("accType").getAsString());
            orders.add(o);
            if (o.get("fillQty").getAsInt() > 0) {
                trades.add(trade(o, o.get("fillQty").getAsInt(), Double.parseDouble(str(o, "price")), str(o, "orderTime")));
            }
        }
        Server server = new Server(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                Integer.getInteger("standin.wsPort", 0)));
        server.setReuseAddr(true);
        server.start();
        synchronized (server) {
            while (server.getPort() == 0 || !server.started) server.wait(50);
        }
        wsPort = server.getPort();
        standIn.webSocket("/api", wsPort);
        // an IPO's prospectus (its propspectusURL): a PDF where the URL ends in .pdf, else a web page
        standIn.http("/ipo/prospectus/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/ipo/prospectus/".length());
            JsonObject ipo = find(data.getAsJsonArray("ipos"), "ipoId", name.replace(".pdf", ""));
            String text = ipo == null ? "" : str(ipo, "name") + " (" + str(ipo, "secId") + ") prospectus: offer price " + str(ipo, "offerPriceFrom")
                    + " to " + str(ipo, "offerPriceTo") + " " + str(ipo, "ccy") + ", " + str(ipo, "lotSize") + " shares a lot";
            boolean pdf = name.endsWith(".pdf");
            byte[] b = (pdf ? AccountHandlers.pdf(text) : "<html><head><title>Prospectus</title></head><body><h1>" + text + "</h1></body></html>").getBytes(StandardCharsets.ISO_8859_1);
            ex.getResponseHeaders().set("Content-Type", pdf ? "application/pdf" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(ipo == null ? 404 : 200, ipo == null ? -1 : b.length);
            if (ipo != null) ex.getResponseBody().write(b);
            ex.close();
        });
        // the 2FA result of a login reaches the app as a totpAuth push on that login's connections
        AccountHandlers.totpAuthPush = (loginId, code) -> {
            synchronized (this) {
                for (Map.Entry<WebSocket, JsonObject> e : connections.entrySet())
                    if (str(e.getValue(), "loginId").equals(loginId) && e.getKey().isOpen())
                        e.getKey().send("{\"msgType\":\"totpAuth\",\"returnCode\":\"" + code + "\"}");
            }
        };
    }

    // ---- transport ------------------------------------------------------------------------

    private final class Server extends WebSocketServer {
        boolean started;

        Server(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            synchronized (this) {
                started = true;
                notifyAll();
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (TradingHandlers.this) {
                connections.remove(conn);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            synchronized (TradingHandlers.this) {
                handle(conn, JsonParser.parseString(message).getAsJsonObject());
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }
    }

    // ---- messages -------------------------------------------------------------------------

    private void handle(WebSocket conn, JsonObject req) {
        String type = str(req, "msgType");
        JsonObject r = new JsonObject();
        r.addProperty("msgType", type);
        r.addProperty("msgRef", str(req, "msgRef"));
        r.addProperty("returnCode", "0");
        r.addProperty("returnMsg", "");
        JsonObject client = type.equals("resumeSession") || type.equals("checkVersion") ? null : session(conn, req);
        if (client == null && !type.equals("resumeSession") && !type.equals("checkVersion")) {
            r.addProperty("returnCode", "-3");
            conn.send(r.toString());
            return;
        }
        String clientId = client == null ? null : str(client, "clientId");
        List<JsonObject> pushes = new ArrayList<>();
        switch (type) {
            case "resumeSession": {
                // a session the login issued (AccountHandlers.sessions) to this loginId
                JsonObject c = find(data.getAsJsonArray("clients"), "loginId", str(req, "loginId"));
                if (c == null || !str(req, "loginId").equals(AccountHandlers.sessions.get(str(req, "sessionId")))) {
                    r.addProperty("returnCode", "-3");
                } else {
                    sessions.put(str(req, "sessionId"), c);
                    connections.put(conn, c);
                }
                break;
            }
            case "heartbeat":
            case "modSettings": {
                if (req.has("settings")) for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("settings").entrySet())
                    settings(clientId).add(e.getKey(), e.getValue());
                break;
            }
            case "userSettings": {
                JsonObject s = settings(clientId);
                if ("SET".equals(str(req, "action")) && req.has("settings"))
                    for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("settings").entrySet()) s.add(e.getKey(), e.getValue());
                JsonObject out = new JsonObject();
                out.addProperty("tradeNotifEnabled", s.has("tradeNotifEnabled") ? s.get("tradeNotifEnabled").getAsString() : "Y");
                out.addProperty("ipoNotifEnabled", s.has("ipoNotifEnabled") ? s.get("ipoNotifEnabled").getAsString() : "Y");
                r.add("settings", out);
                break;
            }
            case "checkVersion": {
                String ver = str(req, "ver");
                if (compareVersion(ver, str(data, "minVersion")) < 0) r.addProperty("returnCode", "7");
                else if (compareVersion(ver, str(data, "latestVersion")) < 0) r.addProperty("returnCode", "6");
                r.addProperty("url", str(data, "upgradeUrl"));
                break;
            }
            case "logout":
                sessions.keySet().stream().filter(id -> sessions.get(id) == client).forEach(AccountHandlers.sessions::remove); // the login's session ends
                sessions.values().removeIf(c -> c == client);
                connections.remove(conn);
                break;
            case "changePwd": {
                String oldPwd = decryptPwd(str(req, "oldPwd"));
                String newPwd = decryptPwd(str(req, "newPwd"));
                JsonObject user = ShellHandlers.user(str(client, "loginId")); // the login's user store
                if (user == null || !str(user, "password").equals(oldPwd)) r.addProperty("returnCode", "1");
                else if (oldPwd.equals(newPwd)) r.addProperty("returnCode", "2");
                else {
                    user.addProperty("password", newPwd);
                    user.addProperty("pwdChanged", System.currentTimeMillis());
                }
                break;
            }
            case "accountInfo":
                r.add("accounts", accounts(clientId, "ALL".equals(str(req, "consolidateCcy"))));
                break;
            case "portfolio": {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("positions")) {
                    JsonObject p = e.getAsJsonObject();
                    if (!str(p, "clientId").equals(clientId)) continue;
                    if (!str(req, "exchangeId").isEmpty() && !str(req, "exchangeId").equals(str(p, "exchangeId"))) continue;
                    if (!str(req, "secId").isEmpty() && !str(req, "secId").equals(str(p, "secId"))) continue;
                    list.add(portfolio(p));
                }
                r.add("portfolios", list);
                break;
            }
            case "exRate":
                r.add("exRates", data.getAsJsonArray("exRates"));
                break;
            case "clientInfo": {
                JsonArray list = new JsonArray();
                JsonObject c = new JsonObject();
                c.addProperty("clientId", clientId);
                c.addProperty("name", str(client, "name"));
                list.add(c);
                r.add("clients", list);
                break;
            }
            case "orderBook": {
                JsonObject from = req.has("fromOrderId") && req.get("fromOrderId").isJsonObject() ? req.getAsJsonObject("fromOrderId") : null;
                JsonObject os = req.has("osOrderId") && req.get("osOrderId").isJsonObject() ? req.getAsJsonObject("osOrderId") : null;
                JsonArray list = new JsonArray();
                String today = today();
                for (JsonObject o : orders) {
                    if (!str(o, "clientId").equals(clientId) || !str(o, "orderTime").startsWith(today)) continue;
                    String exch = str(o, "exchangeId");
                    boolean newer = from == null || !from.has(exch) || Long.parseLong(str(o, "origOrderId")) > Long.parseLong(from.get(exch).getAsString());
                    boolean listed = os != null && os.has(exch) && (", " + os.get(exch).getAsString() + ",").contains(" " + str(o, "origOrderId") + ",");
                    if (newer || listed) list.add(o);
                }
                r.add("orders", list);
                break;
            }
            case "tradeBook": {
                JsonArray list = new JsonArray();
                for (JsonObject t : trades)
                    if (str(t, "clientId").equals(clientId) && str(t, "fillTime").startsWith(today())) list.add(t);
                r.add("trades", list);
                break;
            }
            case "orderHist":
            case "zalteFen": {
                boolean hist = type.equals("orderHist");
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject o : hist ? orders : trades) {
                    String date = str(o, hist ? "orderTime" : "fillTime").substring(0, 8);
                    String who = str(req, "clientId");
                    if (!str(o, "clientId").equals(clientId)) continue;
                    if (!who.isEmpty() && !who.equals(str(o, "clientId")) && !who.equals(str(o, "accId"))) continue;
                    if (date.compareTo(str(req, "dateFrom")) >= 0 && date.compareTo(str(req, "dateTo")) <= 0) rows.add(o);
                }
                rows.sort((a, b) -> str(b, hist ? "orderTime" : "fillTime").compareTo(str(a, hist ? "orderTime" : "fillTime")));
                int size = Math.max(1, req.get("pageSize").getAsInt());
                int page = Math.max(1, req.get("page").getAsInt());
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
                    JsonObject row = rows.get(i).deepCopy();
                    row.addProperty("curPage", page);
                    list.add(row);
                }
                r.addProperty("totalPage", (rows.size() + size - 1) / size);
                r.add(hist ? "orders" : "trades", list);
                break;
            }
            case "newOrder":
            case "modOrder": {
                boolean isNew = type.equals("newOrder");
                JsonObject o = isNew ? null : order(clientId, str(req, "origOrderId"));
                JsonObject acc = isNew ? find(data.getAsJsonArray("accounts"), "accId", str(req, "accId")) : null;
                JsonObject stock = isNew ? stock(str(req, "exchangeId"), str(req, "secId")) : (o == null ? null : stock(str(o, "exchangeId"), str(o, "secId")));
                int qty = req.get("qty").getAsInt();
                double price = req.get("price").getAsDouble();
                r.addProperty("ccAvailable", "N");
                if (stock == null || qty <= 0 || (isNew ? acc == null || !str(acc, "clientId").equals(clientId)
                        : o == null || !active(o) || qty < o.get("fillQty").getAsInt())) {
                    r.addProperty("returnCode", isNew ? "20001" : "20002");
                    break;
                }
                boolean market = isNew && (str(req, "orderType").equals("M") || str(req, "orderType").equals("A"));
                double exRate = exRate(str(stock, "ccy"));
                double limit = data.get("considerationLimit").getAsDouble();
                r.addProperty("exRate", exRate);
                r.addProperty("considerationAmount", limit);
                if ("Y".equals(str(req, "considerationWarning"))
                        && qty * (market ? stock.get("price").getAsDouble() : price) * exRate > limit) {
                    r.addProperty("returnCode", "-100");
                    break;
                }
                // the buying power (HKD) a buy needs: above the account's, a margin account's new order needs approval
                // (sent again with toCC Y it waits for it, W), any other is rejected after its pending step
                double mkt = stock.get("price").getAsDouble();
                boolean buy = str(isNew ? req : o, "orderSide").equals("B");
                String accId = isNew ? str(acc, "accId") : str(o, "accId");
                double held = isNew ? 0 : o.get("osQty").getAsInt() * Double.parseDouble(str(o, "price")) * exRate;
                boolean over = buy && (qty - (isNew ? 0 : o.get("fillQty").getAsInt())) * (market ? mkt : price) * exRate > buyingPower(clientId, accId) + held;
                boolean approval = isNew && over && "M".equals(str(acc, "accType"));
                if (approval && !"Y".equals(str(req, "toCC"))) {
                    r.addProperty("returnCode", "20008");
                    r.addProperty("ccAvailable", "Y");
                    break;
                }
                if (isNew) {
                    o = new JsonObject();
                    o.addProperty("exchangeId", str(stock, "exchangeId"));
                    o.addProperty("origOrderId", String.valueOf(nextId++));
                    o.addProperty("secId", str(stock, "secId"));
                    o.addProperty("stockName", str(stock, "name"));
                    o.addProperty("orderSide", str(req, "orderSide"));
                    o.addProperty("orderType", str(req, "orderType"));
                    o.addProperty("fillQty", 0);
                    o.addProperty("ccy", str(stock, "ccy"));
                    o.addProperty("requestType", "A_NEW");
                    o.addProperty("goodtillDate", str(req, "goodtillDate"));
                    o.addProperty("settleCcy", str(req, "settleCcy"));
                    o.addProperty("accId", str(acc, "accId"));
                    o.addProperty("accType", str(acc, "accType"));
                    o.addProperty("clientId", clientId);
                    o.addProperty("orderTime", now());
                    o.addProperty("systemCancelFlag", "N");
                    o.addProperty("price", market ? "0" : String.valueOf(price));
                    o.addProperty("qty", qty);
                    o.addProperty("osQty", qty);
                    o.addProperty("status", "P");
                    orders.add(o);
                } else {
                    o.addProperty("requestType", "A_MOD");
                }
                // the pending step, then the server's decision
                o.addProperty("requestStatus", "Pend");
                r.addProperty("origOrderId", str(o, "origOrderId"));
                pushes.add(update(o, null, null, null));
                if (over && !approval) {
                    if (isNew) {
                        o.addProperty("status", "Rej");
                        o.addProperty("osQty", 0);
                    }
                    o.addProperty("requestStatus", "Rej");
                    pushes.add(update(o, null, null, null));
                    break;
                }
                o.addProperty("price", market ? "0" : String.valueOf(price));
                o.addProperty("qty", qty);
                o.addProperty("osQty", qty - o.get("fillQty").getAsInt());
                o.addProperty("status", approval ? "W" : "Q");
                o.addProperty("requestStatus", "Acpt");
                pushes.add(update(o, null, null, null));
                if (!approval && (market || (buy ? price >= mkt : price <= mkt))) pushes.add(fill(o, stock, mkt));
                break;
            }
            case "cancelOrder": {
                JsonObject o = order(clientId, str(req, "origOrderId"));
                if (o == null || !active(o)) {
                    r.addProperty("returnCode", "20003");
                    break;
                }
                o.addProperty("requestType", "A_CNL");
                o.addProperty("requestStatus", "Pend");
                pushes.add(update(o, null, null, null));
                o.addProperty("status", "CN");
                o.addProperty("osQty", 0);
                o.addProperty("requestStatus", "Acpt");
                r.addProperty("exchangeId", str(o, "exchangeId"));
                r.addProperty("origOrderId", str(o, "origOrderId"));
                pushes.add(update(o, null, null, null));
                break;
            }
            case "ipoBook": {
                JsonArray current = new JsonArray(), future = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("ipos")) {
                    JsonObject ipo = e.getAsJsonObject();
                    String now = now();
                    if (str(ipo, "offerStartTime").compareTo(now) > 0) future.add(ipo);
                    else if (str(ipo, "offerCloseTime").compareTo(now) >= 0) current.add(ipo);
                }
                r.add("currentIPOs", current);
                r.add("futureIPOs", future);
                r.addProperty("dayFuture", 30);
                break;
            }
            case "ipoHist": {
                JsonArray past = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("ipos"))
                    if (str(e.getAsJsonObject(), "offerCloseTime").compareTo(now()) < 0) past.add(e);
                r.add("pastIPOs", past);
                r.addProperty("dayFrom", req.has("dayFrom") ? req.get("dayFrom").getAsLong() : 0);
                r.addProperty("dayHist", 365);
                break;
            }
            case "ipoDetail": {
                JsonArray list = new JsonArray();
                for (String id : str(req, "ipoIds").split(",")) {
                    JsonObject ipo = find(data.getAsJsonArray("ipos"), "ipoId", id.trim());
                    if (ipo != null) list.add(ipo);
                }
                r.add("ipos", list);
                break;
            }
            case "ipoDisclaimer":
                if (find(data.getAsJsonArray("ipos"), "ipoId", str(req, "ipoId")) == null) r.addProperty("returnCode", "IPO00200");
                else disclaimersAccepted.add(clientId + "/" + str(req, "ipoId"));
                break;
            case "subscribeIPO": {
                JsonObject ipo = find(data.getAsJsonArray("ipos"), "ipoId", str(req, "ipoId"));
                JsonObject tier = ipo == null ? null : find(ipo.getAsJsonArray("appQtyAmt"), "appQty", str(req, "appQty"));
                if (ipo == null || tier == null) {
                    r.addProperty("returnCode", "IPO00201");
                } else if (!disclaimersAccepted.contains(clientId + "/" + str(req, "ipoId"))) {
                    r.addProperty("returnCode", "IPO00202");
                } else {
                    double amt = tier.get("appAmt").getAsDouble();
                    double margin = "M".equals(str(req, "reqType")) && req.has("marginRate") ? req.get("marginRate").getAsDouble() : 0;
                    JsonObject q = new JsonObject();
                    q.addProperty("reqId", "R" + nextId++);
                    q.addProperty("ipoId", str(ipo, "ipoId"));
                    q.addProperty("secId", str(ipo, "secId"));
                    q.addProperty("exchangeId", str(ipo, "exchangeId"));
                    q.addProperty("name", str(ipo, "name"));
                    q.addProperty("tcName", str(ipo, "tcName"));
                    q.addProperty("scName", str(ipo, "scName"));
                    q.addProperty("clientId", clientId);
                    q.addProperty("accId", str(req, "accId"));
                    q.addProperty("accType", str(req, "accType"));
                    q.addProperty("status", "P");
                    q.addProperty("allowCancel", "Y");
                    q.addProperty("reqType", str(req, "reqType"));
                    q.addProperty("appQty", tier.get("appQty").getAsLong());
                    q.addProperty("appAmt", amt);
                    // a margin application: deposit and loan to the cent, the fee of financing, interest at the loan's tier
                    // rate (first tier the loan exceeds, else the basic rate) for clientIntDay days on an interestCalcDay-day basis
                    double deposit = Math.round(amt * (1 - margin) * 100) / 100.0, loan = Math.round((amt - deposit) * 100) / 100.0;
                    double rate = ipo.has("basicIntRate") ? ipo.get("basicIntRate").getAsDouble() : 0;
                    for (JsonElement t : ipo.getAsJsonArray("amtIntRate"))
                        if (loan > t.getAsJsonObject().get("loanAmt").getAsDouble()) {
                            rate = t.getAsJsonObject().get("intRate").getAsDouble();
                            break;
                        }
                    long days = ipo.has("clientIntDay") ? ipo.get("clientIntDay").getAsLong() : 0;
                    int basis = ipo.get("interestCalcDay").getAsInt();
                    q.addProperty("marginRate", margin);
                    q.addProperty("loanAmt", loan);
                    q.addProperty("depositAmt", deposit);
                    q.addProperty("intRate", margin > 0 ? rate : 0);
                    q.addProperty("clientIntDay", margin > 0 ? days : 0);
                    q.addProperty("intAmt", margin > 0 ? Math.round(loan * rate * days / Math.max(1, basis) * 100) / 100.0 : 0);
                    String fee = margin > 0 ? "finHandlingFee" : "handlingFee";
                    q.addProperty("handlingFee", ipo.has(fee) ? ipo.get(fee).getAsDouble() : 0);
                    q.addProperty("handlingFeeCcy", str(ipo, "handlingFeeCcy"));
                    q.addProperty("currency", str(ipo, "ccy"));
                    q.addProperty("listingDate", str(ipo, "listingDate"));
                    q.addProperty("reqTime", now());
                    q.addProperty("lastActionId", "1");
                    q.addProperty("rejectReason", "");
                    ipoRequests.add(q);
                    r.addProperty("reqId", str(q, "reqId"));
                    r.addProperty("reqActionId", "1");
                }
                break;
            }
            case "ipoReqQuery":
            case "ipoReqBook":
            case "ipoReqDetail": {
                JsonArray list = new JsonArray();
                String ids = "," + str(req, "reqIds").replace(" ", "") + ",";
                for (JsonObject q : ipoRequests)
                    if (str(q, "clientId").equals(clientId) && (!type.equals("ipoReqDetail") || ids.contains("," + str(q, "reqId") + ",")))
                        list.add(q);
                r.add("ipoRequests", list);
                break;
            }
            case "cancelIPOReq": {
                JsonObject q = find(ipoRequests, "reqId", str(req, "reqId"));
                if (q == null || !str(q, "clientId").equals(clientId) || !"Y".equals(str(q, "allowCancel"))) {
                    r.addProperty("returnCode", "IPO00203");
                } else {
                    q.addProperty("status", "C");
                    q.addProperty("allowCancel", "N");
                    r.addProperty("reqId", str(q, "reqId"));
                }
                break;
            }
            default:
                r.addProperty("returnCode", "-2");
        }
        conn.send(r.toString());
        for (JsonObject p : pushes) {
            for (Map.Entry<WebSocket, JsonObject> e : connections.entrySet())
                if (str(e.getValue(), "clientId").equals(clientId) && e.getKey().isOpen()) e.getKey().send(p.toString());
        }
    }

    /** Fills the whole outstanding quantity at the stand-in's price: trade, cash and position. */
    private JsonObject fill(JsonObject o, JsonObject stock, double price) {
        int qty = o.get("osQty").getAsInt();
        boolean buy = str(o, "orderSide").equals("B");
        o.addProperty("fillQty", o.get("fillQty").getAsInt() + qty);
        o.addProperty("osQty", 0);
        o.addProperty("status", "F");
        JsonObject t = trade(o, qty, price, now());
        trades.add(t);
        JsonObject acc = account(str(o, "accId"), str(o, "ccy"));
        double amount = qty * price * (str(acc, "ccy").equals(str(o, "ccy")) ? 1 : exRate(str(o, "ccy")));
        acc.addProperty("cash", acc.get("cash").getAsDouble() + (buy ? -amount : amount));
        JsonObject p = null;
        for (JsonElement e : data.getAsJsonArray("positions")) {
            JsonObject x = e.getAsJsonObject();
            if (str(x, "accId").equals(str(o, "accId")) && str(x, "exchangeId").equals(str(o, "exchangeId")) && str(x, "secId").equals(str(o, "secId"))) p = x;
        }
        if (p == null) {
            p = new JsonObject();
            p.addProperty("accId", str(o, "accId"));
            p.addProperty("clientId", str(o, "clientId"));
            p.addProperty("accType", str(acc, "accType"));
            p.addProperty("exchangeId", str(o, "exchangeId"));
            p.addProperty("secId", str(o, "secId"));
            p.addProperty("ccy", str(stock, "ccy"));
            p.addProperty("qty", 0);
            p.addProperty("cost", 0.0);
            data.getAsJsonArray("positions").add(p);
        }
        int held = p.get("qty").getAsInt();
        int now = held + (buy ? qty : -qty);
        if (buy) p.addProperty("cost", (p.get("cost").getAsDouble() * held + price * qty) / now);
        p.addProperty("qty", now);
        JsonObject alert = new JsonObject();
        alert.addProperty("accountId", str(o, "accId"));
        alert.addProperty("alertType", "FF");
        alert.addProperty("stockCode", str(o, "secId"));
        alert.addProperty("side", str(o, "orderSide"));
        alert.addProperty("qty", String.valueOf(qty));
        alert.addProperty("price", plain(price));
        alert.addProperty("ccy", str(o, "ccy"));
        alert.addProperty("newStatus", "F");
        alert.addProperty("origOrderId", str(o, "origOrderId"));
        alert.addProperty("time", now());
        alert.add("trade", t);
        return update(o, t, portfolio(p), alert);
    }

    private JsonObject update(JsonObject order, JsonObject trade, JsonObject portfolio, JsonObject alert) {
        JsonObject u = new JsonObject();
        u.addProperty("msgType", "tradeUpdate");
        u.addProperty("returnCode", "0");
        u.addProperty("returnMsg", "");
        u.add("order", order.deepCopy());
        if (trade != null) u.add("trade", trade);
        if (portfolio != null) u.add("portfolio", portfolio);
        u.add("accounts", accounts(str(order, "clientId"), true));
        JsonArray alerts = new JsonArray();
        if (alert != null) alerts.add(alert);
        u.add("alerts", alerts);
        return u;
    }

    private JsonObject trade(JsonObject o, int qty, double price, String time) {
        JsonObject t = new JsonObject();
        t.addProperty("tradeRef", "T" + nextId++);
        t.addProperty("exchangeId", str(o, "exchangeId"));
        t.addProperty("origOrderId", str(o, "origOrderId"));
        t.addProperty("secId", str(o, "secId"));
        t.addProperty("stockName", str(o, "stockName"));
        t.addProperty("orderSide", str(o, "orderSide"));
        t.addProperty("fillPrice", plain(price));
        t.addProperty("fillQty", qty);
        t.addProperty("fillTime", time);
        t.addProperty("exchFillTime", time);
        t.addProperty("accId", str(o, "accId"));
        t.addProperty("accType", str(o, "accType"));
        t.addProperty("clientId", str(o, "clientId"));
        t.addProperty("ccy", str(o, "ccy"));
        t.addProperty("cancel", "N");
        t.addProperty("bookInFlag", "N");
        t.addProperty("transferParentFlag", "N");
        return t;
    }

    /** The client's account rows; with all, one "ALL" row an account, in HKD. */
    private JsonArray accounts(String clientId, boolean all) {
        JsonArray list = new JsonArray();
        Map<String, JsonObject> totals = new HashMap<>();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (!str(a, "clientId").equals(clientId)) continue;
            String ccy = str(a, "ccy");
            double cash = a.get("cash").getAsDouble();
            double hold = 0, value = 0;
            for (JsonObject o : orders)
                if (str(o, "accId").equals(str(a, "accId")) && str(o, "ccy").equals(ccy) && active(o) && str(o, "orderSide").equals("B"))
                    hold += o.get("osQty").getAsInt() * Double.parseDouble(str(o, "price"));
            for (JsonElement pe : data.getAsJsonArray("positions")) {
                JsonObject p = pe.getAsJsonObject();
                if (str(p, "accId").equals(str(a, "accId")) && str(p, "ccy").equals(ccy))
                    value += p.get("qty").getAsInt() * stock(str(p, "exchangeId"), str(p, "secId")).get("price").getAsDouble();
            }
            JsonObject row = accountRow(a, ccy, cash, hold, value, a.get("creditLimit").getAsDouble());
            list.add(row);
            if (all) {
                double x = exRate(ccy);
                JsonObject t = totals.get(str(a, "accId"));
                totals.put(str(a, "accId"), t == null ? accountRow(a, "ALL", cash * x, hold * x, value * x, a.get("creditLimit").getAsDouble())
                        : accountRow(a, "ALL", t.get("cashBal").getAsDouble() + cash * x, t.get("holdFund").getAsDouble() + hold * x,
                        t.get("total_mk_value").getAsDouble() + value * x, t.get("creditLimit").getAsDouble() + a.get("creditLimit").getAsDouble()));
            }
        }
        for (JsonObject t : totals.values()) list.add(t);
        return list;
    }

    /** The account's purchase power over all its currencies, in HKD. */
    private double buyingPower(String clientId, String accId) {
        JsonObject all = null;
        for (JsonElement e : accounts(clientId, true))
            if (str(e.getAsJsonObject(), "accId").equals(accId) && str(e.getAsJsonObject(), "ccy").equals("ALL")) all = e.getAsJsonObject();
        return all == null ? 0 : all.get("purchasePower").getAsDouble();
    }

    private static JsonObject accountRow(JsonObject a, String ccy, double cash, double hold, double value, double credit) {
        JsonObject row = new JsonObject();
        row.addProperty("accId", str(a, "accId"));
        row.addProperty("clientId", str(a, "clientId"));
        row.addProperty("accType", str(a, "accType"));
        row.addProperty("ccy", ccy);
        row.addProperty("cashT0", cash);
        row.addProperty("cashT1", cash);
        row.addProperty("cashT2", cash);
        row.addProperty("tradingLimit", cash + credit - hold);
        row.addProperty("holdFund", hold);
        row.addProperty("ipoHoldFund", 0);
        row.addProperty("creditLimit", credit);
        row.addProperty("depositAmt", 0);
        row.addProperty("purchasePower", cash + credit - hold);
        row.addProperty("marginValue", 0);
        row.addProperty("withdrawalAmt", cash - hold);
        row.addProperty("cashBal", cash);
        row.addProperty("total_mk_value", value);
        row.addProperty("currentBal", cash);
        row.addProperty("currentBalAdj", cash - hold);
        row.addProperty("ledgerBal", cash);
        row.addProperty("canSettle", "Y");
        return row;
    }

    private JsonObject portfolio(JsonObject p) {
        int qty = p.get("qty").getAsInt();
        int selling = 0;
        for (JsonObject o : orders)
            if (str(o, "accId").equals(str(p, "accId")) && str(o, "secId").equals(str(p, "secId")) && active(o) && str(o, "orderSide").equals("S"))
                selling += o.get("osQty").getAsInt();
        JsonObject out = new JsonObject();
        for (String k : new String[]{"accId", "accType", "clientId", "exchangeId", "secId", "ccy"}) out.addProperty(k, str(p, k));
        out.addProperty("cost", p.get("cost").getAsDouble());
        out.addProperty("mk_value", String.valueOf(Math.round(qty * stock(str(p, "exchangeId"), str(p, "secId")).get("price").getAsDouble() * 100) / 100.0));
        out.addProperty("onHandQty", qty);
        out.addProperty("sellableQty", qty - selling);
        out.addProperty("osBuyExchQty", 0);
        out.addProperty("osBuyPendQty", 0);
        out.addProperty("osSellExchQty", selling);
        out.addProperty("osSellPendQty", 0);
        return out;
    }

    // ---- helpers --------------------------------------------------------------------------

    /** The client of the request's sessionId, or of the connection's resumed session. */
    private JsonObject session(WebSocket conn, JsonObject req) {
        JsonObject c = sessions.get(str(req, "sessionId"));
        return c != null ? c : connections.get(conn);
    }

    private JsonObject settings(String clientId) {
        return settings.computeIfAbsent(clientId, k -> new JsonObject());
    }

    private JsonObject order(String clientId, String origOrderId) {
        for (JsonObject o : orders)
            if (str(o, "clientId").equals(clientId) && str(o, "origOrderId").equals(origOrderId)) return o;
        return null;
    }

    private static boolean active(JsonObject o) {
        return str(o, "status").equals("Q") || str(o, "status").equals("P") || str(o, "status").equals("W");
    }

    /** The stock's name, currency and price: the shared instrument table's, else the securities search's. */
    private JsonObject stock(String exchangeId, String secId) {
        Instruments.Instrument in = instruments.find(secId);
        if (in == null && exchangeId.equals("ASHG")) in = instruments.find("SH." + secId);
        if (in == null && exchangeId.equals("ASHG")) in = instruments.find("SZ." + secId);
        if (in != null) {
            JsonObject s = new JsonObject();
            s.addProperty("exchangeId", exchangeId);
            s.addProperty("secId", secId);
            s.addProperty("name", in.get("4"));
            s.addProperty("ccy", in.get("85"));
            // the moving price rounded to the instrument's tick (86: bid|ask spread)
            java.math.BigDecimal tick = new java.math.BigDecimal(in.get("86").split("\\|")[0]);
            s.addProperty("price", java.math.BigDecimal.valueOf(Math.round(in.nominal() / tick.doubleValue())).multiply(tick).doubleValue());
            return s;
        }
        for (JsonElement e : data.getAsJsonArray("stocks")) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "exchangeId").equals(exchangeId) && str(s, "secId").equals(secId)) return s;
        }
        return null;
    }

    /** The account row in the stock's currency, else the account's HKD row. */
    private JsonObject account(String accId, String ccy) {
        JsonObject hkd = null;
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (!str(a, "accId").equals(accId)) continue;
            if (str(a, "ccy").equals(ccy)) return a;
            if (str(a, "ccy").equals("HKD")) hkd = a;
        }
        return hkd;
    }

    private double exRate(String ccy) {
        JsonObject x = find(data.getAsJsonArray("exRates"), "fromCcy", ccy);
        return x == null ? 1 : x.get("exRate").getAsDouble();
    }

    private static JsonObject find(Iterable<? extends JsonElement> list, String key, String value) {
        for (JsonElement e : list)
            if (e.isJsonObject() && str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static String decryptPwd(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(PWD_KEY.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return base64;
        }
    }

    /** A price as its shortest decimal text (66.95, not 66.9999999999999). */
    private static String plain(double price) {
        return java.math.BigDecimal.valueOf(price).stripTrailingZeros().toPlainString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private static String today() {
        return now().substring(0, 8);
    }
}
