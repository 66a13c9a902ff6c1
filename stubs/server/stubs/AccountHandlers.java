/*
 * Serves JSON and HTML replies for account and two-factor calls through the handlers that install
 * registers on the StandIn, after reading the user data file named by the standin.accountData
 * property; contact and str read that data, so install has to run before them. All state sits in
 * static in-memory maps that the handlers share, and a caller's user is found by looking up its
 * SESSION cookie in sessions, which this code only reads. Registration takes two calls:
 * totpStartRegistration keeps a device id, a letter prefix and a six-digit code and puts the code
 * in mailbox, then totpRegister checks the device and code, stores a new Base32 key in
 * ShellHandlers.totpDevices, and returns that key encrypted with a password made of the device id
 * and the first label of the request's host. A browser login posted to /i/webLogin stays pending
 * for 120 seconds, during which pendingWebLogin reports it, and /i/totpAuthByTokenDevice marks it
 * approved once the device's one-time password verifies.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the broker's two-factor and account services: the TfaApi endpoints on
 * https://[DOMAIN].trading.example/i/ (userInfo, totpStartRegistration, totpRegister, tfaRevoke,
 * totpResend, csHotline), the broker host's 2FA calls (/i/totpAuthAfterLogin,
 * /i/totpAuthByTokenDevice), a browser login waiting for approval on the phone (/i/webLogin), and
 * the web tabs' pages (fund in/out /i/acctrans/, e-statements /i/estmt/ and /i/dlStmt,
 * corporate actions /i/corpaction/). Users' contact data come from stubs/server/account.json;
 * sessions, activation codes, one-time login PINs, device keys (ShellHandlers.totpDevices), web
 * logins, requests and the "mailbox" of sent codes live in memory. One-time passwords are checked
 * with ShellHandlers.verifyTotp, the algorithm of app.totp (HMAC-SHA256, 30 s step, Base32 key).
 */
public final class AccountHandlers implements StandIn.Part {

    /** Logged-in sessions, sessionId (the SESSION cookie) to loginId; the login endpoints add to it. */
    public static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The last code "sent" to each user (email or SMS), by loginId. */
    public static final Map<String, String> mailbox = new ConcurrentHashMap<>();
    /** Pushes a totpAuth result to the user's trading connection: (loginId, returnCode). */
    public static volatile BiConsumer<String, String> totpAuthPush;

    private static final Map<String, String[]> regCodes = new ConcurrentHashMap<>();   // loginId -> {deviceId, prefix, code}
    private static final Map<String, String> loginPins = new ConcurrentHashMap<>();     // loginId -> prefix + PIN
    private static final Map<String, JsonObject> webLogins = new ConcurrentHashMap<>(); // randomAuthKey -> request
    private static final SecureRandom random = new SecureRandom();
    private static final long WEB_LOGIN_SECONDS = 120;

    private static JsonObject data;

    @Override
    public void install(StandIn standIn) throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                System.getProperty("standin.accountData", "stubs/server/account.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
        standIn.http("/i/userInfo", ex -> {
            StandIn.params(ex);
            String loginId = user(ex);
            if (loginId == null) {
                reply(ex, result("userInfo", "-3", "Session expired."));
                return;
            }
            JsonObject u = contact(loginId);
            JsonObject r = result("userInfo", "0", "");
            r.addProperty("maskedEmail", mask(str(u, "email"), 2));
            r.addProperty("maskedPhone", mask(str(u, "phone"), 4));
            r.addProperty("sendOtpType", str(u, "sendOtpType").isEmpty() ? "E" : str(u, "sendOtpType"));
            r.addProperty("username", str(u, "name"));
            reply(ex, r);
        });
        standIn.http("/i/totpStartRegistration", ex -> {
            Map<String, String> p = StandIn.params(ex);
            String loginId = user(ex);
            if (loginId == null || p.getOrDefault("deviceId", "").isEmpty()) {
                reply(ex, result("totpStartRegistration", loginId == null ? "-3" : "1", loginId == null ? "Session expired." : "No device."));
                return;
            }
            String prefix = letters(4), code = digits(6);
            regCodes.put(loginId, new String[]{p.get("deviceId"), prefix, code});
            mailbox.put(loginId, "Your activation code is " + prefix + "-" + code);
            JsonObject r = result("totpStartRegistration", "0", "");
            r.addProperty("otRegCodePrefix", prefix);
            reply(ex, r);
        });
        standIn.http("/i/totpRegister", ex -> {
            Map<String, String> p = StandIn.params(ex);
            String loginId = user(ex);
            String[] reg = loginId == null ? null : regCodes.get(loginId);
            String deviceId = p.getOrDefault("deviceId", "");
            if (reg == null || !reg[0].equals(deviceId) || !reg[2].equals(p.get("otRegCode"))) {
                reply(ex, result("totpRegister", loginId == null ? "-3" : "ATH00011", loginId == null ? "Session expired." : "The activation code is not correct."));
                return;
            }
            regCodes.remove(loginId);
            String key = base32(bytes(20));
            ShellHandlers.totpDevices.put(deviceId, new String[]{loginId, key});
            ShellHandlers.setTfaStatus(loginId, "R"); // the next login takes this device's one-time passwords
            JsonObject r = result("totpRegister", "0", "");
            r.addProperty("mobileSecurityKey", aes(deviceId + "|" + domain(ex), key));
            reply(ex, r);
        });
        standIn.http("/i/tfaRevoke", ex -> {
            StandIn.params(ex);
            String loginId = user(ex);
            if (loginId == null) {
                reply(ex, result("tfaRevoke", "-3", "Session expired."));
                return;
            }
            ShellHandlers.totpDevices.values().removeIf(d -> d[0].equals(loginId));
            ShellHandlers.setTfaStatus(loginId, "NR"); // no device left: the next login registers one
            reply(ex, result("tfaRevoke", "0", ""));
        });
        standIn.http("/i/totpResend", ex -> {
            StandIn.params(ex);
            String loginId = user(ex);
            if (loginId == null) {
                reply(ex, result("totpResend", "-3", "Session expired."));
                return;
            }
            mailbox.put(loginId, "A login is waiting for your approval on your registered device.");
            reply(ex, result("totpResend", "0", ""));
        });
        standIn.http("/i/csHotline", ex -> {
            StandIn.params(ex);
            JsonObject r = result("csHotline", "0", "");
            r.addProperty("cs_hotline", str(data, "csHotline"));
            reply(ex, r);
        });
        // the PIN of the login challenge, or a one-time password of one of the user's devices
        standIn.http("/i/totpAuthAfterLogin", ex -> {
            Map<String, String> p = StandIn.params(ex);
            String loginId = user(ex);
            String totp = p.getOrDefault("totp", "");
            String pin = loginId == null ? null : loginPins.get(loginId);
            boolean ok = loginId != null && ((pin != null && pin.endsWith(totp) && totp.length() == 6) || deviceTotp(loginId, totp));
            if (!ok) {
                reply(ex, result("totpAuth", loginId == null ? "-3" : "ATH00010", loginId == null ? "Session expired." : "The one-time password is not correct."));
                return;
            }
            loginPins.remove(loginId);
            reply(ex, result("totpAuth", "0", ""));
            BiConsumer<String, String> push = totpAuthPush;
            if (push != null) {
                push.accept(loginId, "0");
            }
        });
        standIn.http("/i/totpAuthByTokenDevice", ex -> {
            Map<String, String> p = StandIn.params(ex);
            String[] device = ShellHandlers.totpDevices.get(p.getOrDefault("deviceId", ""));
            JsonObject req = webLogins.get(p.getOrDefault("randomAuthKey", ""));
            if (device == null || req == null || !str(req, "loginId").equals(device[0])) {
                reply(ex, result("totpAuth", "ATH00012", "There is no login to authorize."));
            } else if (req.get("expiryTime").getAsLong() < now() || !str(req, "status").equals("pending")) {
                reply(ex, result("totpAuth", "-7", ""));
            } else if (!ShellHandlers.verifyTotp(device[1], p.get("totp"))) {
                reply(ex, result("totpAuth", "ATH00010", "The one-time password is not correct."));
            } else {
                req.addProperty("status", "approved");
                reply(ex, result("totpAuth", "0", ""));
            }
        });
        // a browser login that waits for approval on the phone (POST loginId, os, browser,
        // locationInfo); GET ?randomAuthKey= tells its status
        standIn.http("/i/webLogin", ex -> {
            Map<String, String> p = StandIn.params(ex);
            if (p.containsKey("randomAuthKey")) {
                JsonObject req = webLogins.get(p.get("randomAuthKey"));
                JsonObject r = result("webLogin", req == null ? "1" : "0", "");
                r.addProperty("status", req == null ? "" : str(req, "status"));
                reply(ex, r);
                return;
            }
            String loginId = p.getOrDefault("loginId", "");
            if (!ShellHandlers.totpDevices.values().stream().anyMatch(d -> d[0].equals(loginId))) {
                reply(ex, result("webLogin", "1", "No registered device."));
                return;
            }
            JsonObject req = new JsonObject();
            String key = letters(16);
            req.addProperty("loginId", loginId);
            req.addProperty("os", p.getOrDefault("os", "Unknown"));
            req.addProperty("browser", p.getOrDefault("browser", "Unknown"));
            req.addProperty("locationInfo", p.getOrDefault("locationInfo", ""));
            req.addProperty("latitude", p.getOrDefault("latitude", ""));
            req.addProperty("longitude", p.getOrDefault("longitude", ""));
            req.addProperty("randomAuthKey", key);
            req.addProperty("expiryTime", now() + WEB_LOGIN_SECONDS);
            req.addProperty("status", "pending");
            webLogins.put(key, req);
            JsonObject r = result("webLogin", "0", "");
            r.addProperty("randomAuthKey", key);
            reply(ex, r);
        });
        standIn.http("/i/acctrans/", ex -> page(ex, "acctrans"));
        standIn.http("/i/estmt/", ex -> page(ex, "estmt"));
        standIn.http("/i/corpaction/", ex -> page(ex, "corpaction"));
        standIn.http("/i/dlStmt", ex -> {
            Map<String, String> p = StandIn.params(ex);
            if (!sessions.containsKey(p.getOrDefault("sessionId", ""))) {
                html(ex, 403, "text/plain", "Session expired.");
                return;
            }
            html(ex, 200, "application/pdf", pdf("Statement " + p.getOrDefault("month", "") + " of " + p.getOrDefault("clientId", "")));
        });
    }

    /**
     * A new one-time login PIN for the user, "sent" to the mailbox; returns its prefix (the
     * challenge shows it before the six digits the user types).
     */
    public static String issueLoginPin(String loginId) {
        String prefix = letters(4), pin = digits(6);
        loginPins.put(loginId, prefix + pin);
        mailbox.put(loginId, "Your one-time password is " + prefix + "-" + pin);
        return prefix;
    }

    /**
     * The browser login waiting for approval by the device (loginStatus reply fields: os,
     * browser, locationInfo, latitude, longitude, randomAuthKey, currentTime, expiryTime, in
     * seconds), or null.
     */
    public static JsonObject pendingWebLogin(String deviceId) {
        String[] device = ShellHandlers.totpDevices.get(deviceId);
        if (device == null) {
            return null;
        }
        for (JsonObject req : webLogins.values()) {
            if (str(req, "loginId").equals(device[0]) && str(req, "status").equals("pending") && req.get("expiryTime").getAsLong() > now()) {
                JsonObject r = req.deepCopy();
                r.remove("loginId");
                r.remove("status");
                r.addProperty("currentTime", now());
                return r;
            }
        }
        return null;
    }

    // ---- the web tabs' pages ----------------------------------------------------------------

    private void page(HttpExchange ex, String tab) throws IOException {
        Map<String, String> p = StandIn.params(ex);
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/submit")) {
            String loginId = sessions.get(p.getOrDefault("sessionId", ""));
            JsonObject r = result(tab, loginId == null ? "-3" : "0", loginId == null ? "Session expired." : "");
            if (loginId != null) {
                r.addProperty("refNo", digits(8));
            }
            reply(ex, r);
            return;
        }
        if (!path.endsWith("/main")) {
            html(ex, 404, "text/plain", "");
            return;
        }
        String title = tab.equals("acctrans") ? "Fund in / out" : tab.equals("estmt") ? "E-statements" : "Corporate actions";
        String form = tab.equals("acctrans")
                ? "<select id='dir'><option value='in'>Fund in</option><option value='out'>Fund out</option></select>"
                + " <input id='amount' type='number' placeholder='Amount'> <input id='file' type='file'>"
                + " <button onclick='submitForm()'>Submit</button>"
                : tab.equals("estmt")
                ? "<ul id='list'></ul>"
                : "<p id='actions'>No pending corporate actions.</p><button onclick='submitForm()'>Submit instruction</button>";
        String done = tab.equals("acctrans") ? "Your request has been submitted." : "Your instruction has been submitted.";
        String body = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title>"
                + "<meta name='viewport' content='width=device-width'></head><body><h3>" + title + "</h3>"
                + "<p id='client'></p>" + form + "<script>\n"
                + "function getSessionStorage(){return window.sessionStorage;}\n"
                + "function init(){return JSON.parse(window.jsonFromMobile || prompt('initData'));}\n"
                + "var upload=null;\n"
                + "function readBase64ToFileFromMobile(b64,type,name){upload={data:b64,type:type,name:name};}\n"
                + "function submitForm(){var d=init();var x=new XMLHttpRequest();x.open('POST','/i/" + tab + "/submit');"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){var r=JSON.parse(x.responseText);alert(r.returnCode=='0'?'" + done + "':r.returnMsg);"
                + "if(window.AndroidFund)AndroidFund.feedbackJSParams(x.responseText);};"
                + "var a=document.getElementById('amount'),s=document.getElementById('dir');"
                + "x.send('sessionId='+encodeURIComponent(d.sessionId)+'&clientId='+encodeURIComponent(d.clientId)"
                + "+(a?'&amount='+a.value+'&dir='+s.value:'')+(upload?'&fileName='+encodeURIComponent(upload.name):''));}\n"
                + "window.onload=function(){var d=init();document.getElementById('client').textContent='Client '+d.clientId+' ('+d.clientIds+')';"
                + "var l=document.getElementById('list');if(l){['01','02','03'].forEach(function(m){var i=document.createElement('li');"
                + "i.innerHTML=\"<a href='#' onclick='openStatement(\\\"\"+m+\"\\\");return false;'>Statement \"+m+\"</a>\";l.appendChild(i);});}};\n"
                // the statement is fetched here and handed to the app, which saves and opens it
                + "function openStatement(m){var d=init();var x=new XMLHttpRequest();"
                + "x.open('GET','/i/dlStmt?month='+m+'&clientId='+encodeURIComponent(d.clientId)+'&sessionId='+encodeURIComponent(d.sessionId));"
                + "x.responseType='arraybuffer';x.onload=function(){if(x.status!=200){alert('The statement is not available.');return;}"
                + "AndroidFund.mobileDisplayFile(Array.from(new Uint8Array(x.response)),'statement_'+m+'.pdf','application/pdf');};x.send();}\n"
                + "</script></body></html>";
        html(ex, 200, "text/html; charset=utf-8", body);
    }

    /** A one-page PDF showing the text. */
    static String pdf(String text) {
        String stream = "BT /F1 14 Tf 40 780 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            out.append(String.format("%010d 00000 n \n", o));
        }
        out.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString();
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The session's user, from the SESSION cookie the login set. */
    private static String user(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String c = part.trim();
            if (c.startsWith("SESSION=")) {
                return sessions.get(c.substring("SESSION=".length()));
            }
        }
        return null;
    }

    private static boolean deviceTotp(String loginId, String totp) {
        for (String[] d : ShellHandlers.totpDevices.values()) {
            if (d[0].equals(loginId) && ShellHandlers.verifyTotp(d[1], totp)) {
                return true;
            }
        }
        return false;
    }

    /** The broker's domain: the first label of the host the request named. */
    private static String domain(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.split("[.:]")[0];
    }

    /** The user's contact and 2FA data (email, phone, name, sendOtpType, authTimeout) from account.json. */
    static JsonObject contact(String loginId) {
        JsonObject users = data.getAsJsonObject("users");
        return users.has(loginId) ? users.getAsJsonObject(loginId) : new JsonObject();
    }

    /** Keeps the first n characters before any '@' and the domain, or the last n digits. */
    private static String mask(String s, int n) {
        if (s.isEmpty()) {
            return "";
        }
        int at = s.indexOf('@');
        if (at > 0) {
            return s.substring(0, Math.min(n, at)) + "****" + s.substring(at);
        }
        return "****" + s.substring(Math.max(0, s.length() - n));
    }

    /** AES/CBC/PKCS5Padding, key SHA-256 of the password, zero IV, Base64: as app.trade.AesCipher. */
    private static String aes(String password, String text) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base32(byte[] b) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder out = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte x : b) {
            buffer = (buffer << 8) | (x & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(alphabet.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            out.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        }
        return out.toString();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    private static String letters(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append((char) ('A' + random.nextInt(26)));
        return s.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonObject result(String msgType, String code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("msgType", msgType);
        r.addProperty("returnCode", code);
        r.addProperty("returnMsg", msg);
        return r;
    }

    private static void reply(HttpExchange ex, JsonObject r) throws IOException {
        StandIn.reply(ex, r.toString());
    }

    private static void html(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            ex.getResponseBody().write(b);
        }
        ex.close();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
