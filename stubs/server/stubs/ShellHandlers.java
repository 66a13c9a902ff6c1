package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the broker's start and login REST endpoints (https://[DOMAIN].trading.example/i/...:
 * checkVersion, tfaLogin, totpLogin, loginStatus, sysSettings, passwdExt) and its resource host
 * (/mobile/resources/[DOMAIN]/version.txt and disclaimer texts, and the plain web pages the home page
 * opens, device registration at /mobile/reg/, and stock names and the futures' trading months on the content host). Users, server settings, versions and texts live in memory, seeded from
 * stubs/server/shell.json; every answer is computed from that state and the request. Its users are
 * the one user store: the login, CAMS and iqtoken (QuoteLinkHandlers) and changePwd (TradingHandlers) read it.
 */
public final class ShellHandlers implements StandIn.Part {

    /** Devices registered for one-time-password login: deviceId to {loginId, Base32 key}. */
    public static final Map<String, String[]> totpDevices = new ConcurrentHashMap<>();

    private static JsonObject data;
    /** The users, by loginId: the one store the login, the trading server and the quote entitlement read. */
    private static final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** The running stand-in's shell handlers. */
    public static volatile ShellHandlers current;

    /** Changes a server setting (P-TS-81, the app timeout in minutes, ...), as the broker's console does. */
    public void setting(String id, String value) {
        data.getAsJsonObject("settings").addProperty(id, value);
    }

    @Override
    public void install(StandIn standIn) throws Exception {
        current = this;
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                System.getProperty("standin.shellData", "stubs/server/shell.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
        long day = 24L * 3600 * 1000;
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            // pwdChanged in the file counts days before the start; kept as a time from here on
            u.addProperty("pwdChanged", System.currentTimeMillis() - u.get("pwdChanged").getAsLong() * day);
            users.put(u.get("loginId").getAsString(), u);
        }
        standIn.http("/i/checkVersion", ex -> StandIn.reply(ex, checkVersion(StandIn.params(ex))));
        standIn.http("/i/tfaLogin", ex -> {
            Map<String, String> p = StandIn.params(ex);
            JsonObject u = users.get(p.getOrDefault("loginId", ""));
            login(ex, p, u != null && str(u, "password").equals(p.get("pwd")) ? u : null);
        });
        standIn.http("/i/totpLogin", ex -> {
            Map<String, String> p = StandIn.params(ex);
            String[] device = totpDevices.get(p.getOrDefault("deviceId", ""));
            login(ex, p, device != null && verifyTotp(device[1], p.get("totp")) ? users.get(device[0]) : null);
        });
        standIn.http("/i/loginStatus", ex -> {
            JsonObject r = result("0", "");
            JsonObject webLogin = AccountHandlers.pendingWebLogin(StandIn.params(ex).getOrDefault("deviceId", ""));
            if (webLogin != null) {
                webLogin.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
            }
            StandIn.reply(ex, r.toString());
        });
        standIn.http("/i/sysSettings", ex -> StandIn.reply(ex, sysSettings(StandIn.params(ex))));
        standIn.http("/i/passwdExt", ex -> {
            JsonObject u = users.get(StandIn.params(ex).getOrDefault("userId", ""));
            if (u == null || !"Y".equals(str(data, "passwordExtension"))) {
                StandIn.reply(ex, result("1", "Password extension is not available.").toString());
                return;
            }
            u.addProperty("pwdChanged", System.currentTimeMillis());
            StandIn.reply(ex, result("0", "").toString());
        });
        standIn.http("/mobile/reg/", ex -> {
            String deviceId = StandIn.params(ex).getOrDefault("deviceId", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            if (deviceId.isEmpty() || host == null || !host.contains(".broker.")) {
                StandIn.reply(ex, result("1", "Registration failed.").toString());
                return;
            }
            StandIn.reply(ex, result("0", "").toString());
        });
        standIn.http("/mobile/resources/", this::resource);
        // a stock's names (MQS.getStockName), from the instrument table
        standIn.http("/content/app/stockName.php", ex -> {
            Instruments.Instrument in = standIn.instruments.find(StandIn.params(ex).getOrDefault("code", ""));
            JsonObject r = new JsonObject();
            if (in != null) {
                r.addProperty("nametc", in.get("2"));
                r.addProperty("namesc", in.get("3"));
                r.addProperty("nameeng", in.get("4"));
            }
            StandIn.reply(ex, r.toString());
        });
        // the futures' trading months (MQS.loadFuturesTradingMonths), from the instrument table
        standIn.http("/content/app/futuresTradingMonth.php", ex -> {
            Map<String, JsonArray> months = new java.util.TreeMap<>();
            for (Instruments.Instrument in : standIn.instruments.ofKind("future")) {
                int dot = in.code.indexOf('.');
                months.computeIfAbsent(in.code.substring(0, dot), k -> new JsonArray()).add(in.code.substring(dot + 1));
            }
            JsonArray content = new JsonArray();
            for (Map.Entry<String, JsonArray> e : months.entrySet()) {
                JsonObject f = new JsonObject();
                f.addProperty("FutCode", e.getKey());
                f.add("TradeMthList", e.getValue());
                content.add(f);
            }
            JsonObject r = new JsonObject();
            r.add("content", content);
            StandIn.reply(ex, r.toString());
        });
        standIn.http("/mobile/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/mobile/".length());
            JsonObject pages = data.getAsJsonObject("pages");
            if (!pages.has(name)) {
                notFound(ex);
                return;
            }
            String title = pages.get(name).getAsString();
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            byte[] b = ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    /** The user whose session the token is (the login reply's authToken, Base64 of loginId:sessionId), or null. */
    static JsonObject tokenUser(String authToken) {
        String[] s;
        try {
            s = new String(Base64.getDecoder().decode(authToken.replace(' ', '+')), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return s.length == 2 && s[0].equals(AccountHandlers.sessions.get(s[1])) ? user(s[0]) : null;
    }

    /** The user of the login id, or null. */
    public static JsonObject user(String loginId) {
        return users.get(loginId == null ? "" : loginId);
    }

    /** Sets the user's two-factor status (R registered, NR to register), if the user is in the store. */
    static void setTfaStatus(String loginId, String status) {
        JsonObject u = user(loginId);
        if (u != null) u.addProperty("tfAuthStatus", status);
    }

    /** The user whose quote id (the login reply's quoteId, CAMS' Userid) it is, or null. */
    public static JsonObject quoteUser(String quoteId) {
        for (JsonObject u : users.values()) if (str(u, "quoteId").equals(quoteId)) return u;
        return null;
    }

    /**
     * The user of CAMS' Userid when Company is the broker's (shell.json's company) and Digest is SHA-256 of Userid + Company, in hex;
     * logged out the app asks with its device id as Userid and no Company, and gets shell.json's guest.
     */
    public static JsonObject camsUser(String company, String userid, String digest) {
        try {
            byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest((userid + company).getBytes(StandardCharsets.UTF_8));
            boolean ok = company.equals(str(data, "company")) && String.format("%064x", new java.math.BigInteger(1, h)).equals(digest);
            JsonObject u = ok ? quoteUser(userid) : null;
            return u == null && ok && company.isEmpty() && !userid.isEmpty() ? data.getAsJsonObject("guest") : u;
        } catch (java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Does the quote account (a user's quoteId and quotePwd, or one of iqAccounts) have this password? */
    public static boolean quotePassword(String uid, String pwd) {
        JsonObject u = quoteUser(uid);
        if (u != null) return !str(u, "quotePwd").isEmpty() && str(u, "quotePwd").equals(pwd);
        for (JsonElement e : data.getAsJsonArray("iqAccounts"))
            if (str(e.getAsJsonObject(), "uid").equals(uid)) return str(e.getAsJsonObject(), "pwd").equals(pwd);
        return false;
    }

    /** returnCode 7 below the minimum version (forced update), 6 below the latest, else 0. */
    private String checkVersion(Map<String, String> p) {
        String ver = p.getOrDefault("ver", "");
        JsonObject r = result(older(ver, str(data, "minVersion")) ? "7" : older(ver, str(data, "latestVersion")) ? "6" : "0", "");
        r.addProperty("url", str(data, "upgradeUrl"));
        return r.toString();
    }

    private void login(HttpExchange ex, Map<String, String> p, JsonObject u) throws IOException {
        if (older(p.getOrDefault("ver", ""), str(data, "minVersion"))) {
            StandIn.reply(ex, result("7", "Please update the app.").toString());
            return;
        }
        if (u == null) {
            StandIn.reply(ex, result("1", "Invalid login ID or password.").toString());
            return;
        }
        String loginId = str(u, "loginId");
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        AccountHandlers.sessions.put(sessionId, loginId);
        long age = (System.currentTimeMillis() - u.get("pwdChanged").getAsLong()) / (24L * 3600 * 1000);
        long left = data.get("passwordExpiryDays").getAsLong() - age;
        JsonObject r = result("0", "");
        r.addProperty("clientId", str(u, "clientId"));
        r.addProperty("userId", loginId);
        r.addProperty("sessionId", sessionId);
        r.addProperty("authToken", Base64.getEncoder().encodeToString((loginId + ":" + sessionId).getBytes(StandardCharsets.UTF_8)));
        r.addProperty("quoteId", str(u, "quoteId"));
        r.addProperty("quotePwd", str(u, "quotePwd"));
        r.addProperty("ccds", "mcontent.example"); // the A-share quote search's host
        r.addProperty("tradeDate", new SimpleDateFormat("yyyyMMdd000000").format(new Date())); // as the tickets and history parse it
        r.add("supportedExch", u.getAsJsonArray("supportedExch"));
        r.add("modules", u.getAsJsonArray("modules"));
        r.addProperty("settleCcyMode", "");
        r.add("supportedOrderType", new JsonArray());
        r.addProperty("pwdExpDays", left <= data.get("passwordRemindDays").getAsLong() ? String.valueOf(Math.max(left, 0)) : "-1");
        r.addProperty("pwdRemindDays", "-1");
        r.addProperty("passwordExt", str(data, "passwordExtension"));
        r.addProperty("firstLogin", str(u, "firstLogin"));
        r.addProperty("tfAuthStatus", str(u, "tfAuthStatus"));
        // the device counts as registered when this user registered it; a user whose 2FA is on ("R") and who logs
        // in from another device gets the PIN challenge, sent as the user's sendOtpType (E email, S SMS) says
        String[] device = totpDevices.get(p.getOrDefault("deviceId", ""));
        boolean registered = device != null && device[0].equals(loginId);
        r.addProperty("isRegDevice", registered ? "Y" : "N");
        boolean pin = "R".equals(str(u, "tfAuthStatus")) && !registered;
        r.addProperty("totpPrefix", pin ? AccountHandlers.issueLoginPin(loginId) : "");
        JsonObject contact = AccountHandlers.contact(loginId);
        r.addProperty("authTimeoutDuration", str(contact, "authTimeout"));
        r.addProperty("authType", str(contact, "sendOtpType"));
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + sessionId + "; Path=/; Secure");
        StandIn.reply(ex, r.toString());
    }

    /** The requested settings (settingList={"P-TS-81":"",...}) with the server's values. */
    private String sysSettings(Map<String, String> p) {
        if (!"GET".equals(p.get("action"))) return result("1", "Unknown action.").toString();
        JsonObject wanted;
        try {
            wanted = JsonParser.parseString(p.getOrDefault("settingList", "{}")).getAsJsonObject();
        } catch (RuntimeException e) {
            return result("1", "Bad setting list.").toString();
        }
        JsonObject all = data.getAsJsonObject("settings");
        JsonObject list = new JsonObject();
        for (String key : wanted.keySet()) {
            if (all.has(key)) list.add(key, all.get(key));
        }
        JsonObject r = result("0", "");
        r.add("settingList", list);
        return r.toString();
    }

    /** /mobile/resources/[DOMAIN]/version.txt and /mobile/resources/[DOMAIN]/disclaimer/disclaimer_XX.txt and ipo_disclaimer_XX.txt. */
    private void resource(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject d = data.getAsJsonObject("disclaimer");
        if (path.endsWith("/version.txt")) {
            JsonObject v = new JsonObject();
            for (String k : new String[]{"disVer", "ipoDisVer", "imgVer"}) v.add(k, d.get(k));
            StandIn.reply(ex, v.toString());
            return;
        }
        // disclaimer_XX.txt the app's, ipo_disclaimer_XX.txt the IPO application's (its "ipo" texts)
        boolean ipo = path.contains("/disclaimer/ipo_disclaimer_");
        int i = path.lastIndexOf("disclaimer_");
        String lang = !path.contains("/disclaimer/") || i < 0 ? "" : path.substring(i + "disclaimer_".length()).replace(".txt", "");
        JsonObject texts = ipo ? d.getAsJsonObject("ipo") : d;
        if (lang.isEmpty() || !texts.has(lang) || (!ipo && !path.contains("/disclaimer/disclaimer_"))) {
            notFound(ex);
            return;
        }
        StandIn.reply(ex, texts.get(lang).getAsString());
    }

    /** A six-digit TOTP (HMAC-SHA256 over the 30 s step) of the Base32 key, this step or the one before. */
    public static boolean verifyTotp(String base32Key, String code) {
        if (code == null) return false;
        long step = System.currentTimeMillis() / 1000 / 30;
        return code.equals(totp(base32Key, step)) || code.equals(totp(base32Key, step - 1));
    }

    private static String totp(String base32Key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(base32(base32Key), "HmacSHA256"));
            byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : s.replace(" ", "").replace("=", "").toUpperCase().toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    /** a < b, comparing dot-separated numbers; an empty or unreadable version counts as oldest. */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p, q;
            try {
                p = i < x.length ? Integer.parseInt(x[i]) : 0;
                q = i < y.length ? Integer.parseInt(y[i]) : 0;
            } catch (NumberFormatException e) {
                return true;
            }
            if (p != q) return p < q;
        }
        return false;
    }

    private static JsonObject result(String code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("returnCode", code);
        r.addProperty("returnMsg", msg);
        return r;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static void notFound(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }
}
