package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (quote, content, trading, push and 2FA hosts): one small program
 * that listens on 127.0.0.1 and keeps its state in memory. Tests start it in-process with
 * {@link #start()}; {@code main} starts it alone. Each part adds its handlers in a file of its own
 * under stubs/server/stubs and names it in {@link #PARTS}; a part registers its HTTP paths with
 * {@link #http(String, HttpHandler)}, which serves it over HTTP and HTTPS alike.
 * <p>
 * HTTPS: a TLS front on {@code standin.httpsPort} (443) with the stand-in's own certificate
 * (stubs/server/standin-keystore.p12; the app side trusts stubs/server/standin-truststore.p12)
 * relays each connection to the plain HTTP server, or, for a WebSocket upgrade of a path given to
 * {@link #webSocket(String, int)}, to that WebSocket server.
 * {@link #instruments} is the shared market data table, {@link #stream} the streaming quote
 * server (its port is ephemeral unless {@code standin.streamPort} is set), and {@link #tokens} the
 * quote tokens the stand-in has issued. Prices move every {@code standin.tickMillis} ms (1000).
 */
public final class StandIn {

    /** One part's handlers: installs its endpoints on the shared servers. */
    public interface Part {
        void install(StandIn standIn) throws Exception;
    }

    /** The parts' handler classes, each implementing {@link Part}. */
    static final String[] PARTS = {
        "stubs.ShellHandlers",
        "stubs.ChartsHandlers",
        "stubs.QuoteLinkHandlers",
        "stubs.TradingHandlers",
        "stubs.MarketHandlers",
        "stubs.WatchlistHandlers",
        "stubs.QuotePagesHandlers",
        "stubs.TradePagesHandlers",
        "stubs.AccountHandlers",
        "stubs.IpoNewsHandlers",
    };

    private static StandIn running;
    /** The quote tokens issued before {@link #stop()}: servers up again still know them. */
    private static final Set<String> issued = ConcurrentHashMap.newKeySet();
    /** Stops this stand-in's servers (see {@link #start()}). */
    private final Runnable stop = this::stopServers;
    private ServerSocket tlsFront;

    /** Plain HTTP on 127.0.0.1, port {@code standin.httpPort} (80 by default, as the app's http URLs name). */
    public final HttpServer httpServer;
    private final Map<String, Integer> webSockets = new ConcurrentHashMap<String, Integer>();
    public final Instruments instruments = Instruments.table();
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final StreamServer stream;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in price ticker");
        t.setDaemon(true);
        return t;
    });

    private StandIn() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        httpServer = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.httpPort", 80)), 50);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        stream = new StreamServer(instruments, tokens);
    }

    /** Serves the path (and the paths below it) on the stand-in's HTTP server, and so over HTTPS. */
    public void http(String path, HttpHandler handler) {
        httpServer.createContext(path, handler);
    }

    /** Over HTTPS, WebSocket upgrades of the path go to the plain WebSocket server on the port. */
    public void webSocket(String path, int port) {
        webSockets.put(path, port);
    }

    /** The TLS front on standin.httpsPort; if the port is taken it says so and serves no HTTPS. */
    private void startTlsFront() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] pass = "standin".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server/standin-keystore.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("standin.httpsPort", 443);
        final ServerSocket front;
        try {
            front = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (BindException e) {
            System.err.println("stand-in: port " + port + " is taken, no HTTPS front");
            return;
        }
        tlsFront = front;
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = front.accept();
                    new Thread(() -> relay(client), "stand-in TLS relay").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in TLS front");
        accept.setDaemon(true);
        accept.start();
    }

    /** Reads the request head, picks the server by it, then copies bytes both ways. */
    private void relay(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while ((b = in.read()) != -1) {
                head.append((char) b);
                if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                    break;
                }
            }
            String h = head.toString();
            int target = httpServer.getAddress().getPort();
            for (Map.Entry<String, Integer> ws : webSockets.entrySet()) {
                if (h.startsWith("GET " + ws.getKey()) && h.toLowerCase().contains("upgrade: websocket")) {
                    target = ws.getValue();
                }
            }
            try (Socket server = new Socket(InetAddress.getByName("127.0.0.1"), target)) {
                server.getOutputStream().write(h.getBytes(StandardCharsets.ISO_8859_1));
                Thread back = new Thread(() -> pipe(server, c, true));
                back.start();
                pipe(c, server, false);
                back.join();
            }
        } catch (Exception e) {
            // either side went away
        }
    }

    /**
     * The JDK's HTTP server writes header names lower-cased after the first letter; replies go
     * out with "Set-Cookie" as servers write it, which the JVM's HttpURLConnection (unlike a
     * device's) looks up case-sensitively.
     */
    private static void pipe(Socket from, Socket to, boolean replies) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                if (replies) {
                    byte[] b = new String(buf, 0, n, StandardCharsets.ISO_8859_1).replace("\r\nSet-cookie:", "\r\nSet-Cookie:").getBytes(StandardCharsets.ISO_8859_1);
                    System.arraycopy(b, 0, buf, 0, n);
                }
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    /** A new quote token, accepted by the streaming server's login. */
    public String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    /** The request's parameters: the query string's, then a form body's. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            } else if (!part.isEmpty()) {
                map.put(URLDecoder.decode(part, "UTF-8"), "");
            }
        }
        return map;
    }

    /** Answers 200 with the text (UTF-8). */
    public static void reply(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private void stopServers() {
        httpServer.stop(0);
        try {
            if (tlsFront != null) {
                tlsFront.close();
            }
        } catch (IOException e) {
            // closed already
        }
        stream.stop();
        ticker.shutdownNow();
    }

    /**
     * Starts the stand-ins once. Robolectric loads this class again in each of its sandboxes; the
     * stand-in that another sandbox started holds the ports, so it is stopped first (its stop is
     * kept in the system properties, which every class loader sees).
     */
    public static synchronized StandIn start() throws Exception {
        Object other = System.getProperties().get("standin.stop");
        if (running != null && other != running.stop) {
            issued.addAll(running.tokens); // stopped by another sandbox's stand-in: its tokens stay known too
            running = null;
        }
        if (running == null) {
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            StandIn standIn = new StandIn();
            standIn.tokens.addAll(issued);
            for (String part : PARTS) {
                ((Part) Class.forName(part).getDeclaredConstructor().newInstance()).install(standIn);
            }
            standIn.httpServer.start();
            standIn.startTlsFront();
            standIn.stream.start();
            long tick = Long.getLong("standin.tickMillis", 1000);
            standIn.ticker.scheduleAtFixedRate(standIn.instruments::tick, tick, tick, TimeUnit.MILLISECONDS);
            running = standIn;
            System.getProperties().put("standin.stop", standIn.stop);
        }
        return running;
    }

    /** Stops the running stand-ins: the servers are down until the next {@link #start()}. */
    public static synchronized void stop() {
        if (running != null) issued.addAll(running.tokens);
        Object other = System.getProperties().remove("standin.stop");
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        running = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers running on 127.0.0.1; Ctrl-C stops them");
        Thread.currentThread().join();
    }
}
