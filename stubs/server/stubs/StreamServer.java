package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the streaming quote server (SSIP host:port). The app sends text lines
 * "reqId,cmd,seq,fields..."; the server answers with packets: a header line
 * "bodyLength,type,requestId[,start,size]" and bodyLength bytes of UTF-8 lines. Commands:
 * 8 login with a token the stand-in issued; 1 add (item 1 snapshot, 2 subscribe, 3 remove) of
 * codes and field ids, answered with a field-id line and one row per code (a market total or quota of
 * market.csv its amount, 37; a code the stand-in doesn't hold empty values; an A share with an H pair its
 * A/H premium as 107, {@link MarketHandlers#premium}; the depth, 241 or 318, a side a
 * packet: bids in the row, asks in a packet of their own; a chart interval id, I5 or I100, the live bar
 * {@link ChartsHandlers#liveBar} builds); 3/6/14/15 sort, answered
 * with the codes of the asked universe that pass its filter, ordered by the asked field (removed with
 * "...,reqId,3,fieldID"). Subscribed codes
 * and sorts are pushed again when {@link Instruments#tick()} moves their prices (an A share's premium, 107, also when
 * its H share or the exchange rate moves). Static data
 * (field 108) comes from stubs/server/staticdata.txt.
 */
public final class StreamServer {

    private final ServerSocket serverSocket;
    private final Instruments instruments;
    private final Set<String> tokens;
    private final Map<String, String> staticData = new LinkedHashMap<String, String>();
    /** The clients' open connections. */
    public final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    StreamServer(Instruments instruments, Set<String> tokens) throws IOException {
        this.instruments = instruments;
        this.tokens = tokens;
        serverSocket = new ServerSocket(Integer.getInteger("standin.streamPort", 0), 50, InetAddress.getByName("127.0.0.1"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.staticData", "stubs/server/staticdata.txt")), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (!line.startsWith("#") && tab > 0) {
                staticData.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
    }

    /** The static data (field 108) of a reference code such as "60", or null. */
    public String staticData(String code) {
        String data = staticData.get(code);
        return data == null ? null : data.replace("${now}", String.valueOf(System.currentTimeMillis()));
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /** Closes every client's stream, as the server does when it restarts. */
    public void closeClients() throws IOException {
        for (Socket s : clients) {
            s.close();
        }
    }

    void start() {
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    Thread t = new Thread(new Session(s), "stand-in stream session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in stream accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** A value as one CSV field: quoted when it holds a comma or quote. */
    static String csv(String v) {
        return v.contains(",") || v.contains("\"") ? "\"" + v.replace("\"", "\"\"") + "\"" : v;
    }

    /** One client connection and its subscriptions. */
    final class Session implements Runnable, Consumer<Instruments.Instrument> {
        private final Socket socket;
        private OutputStream out;
        private boolean loggedIn;
        /** code as the client wrote it -> subscribed field ids */
        private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<String, Set<String>>();
        /** sort request id -> the sort command's fields */
        private final Map<String, String[]> sorts = new ConcurrentHashMap<String, String[]>();
        private final Map<String, List<String>> lastOrder = new ConcurrentHashMap<String, List<String>>();
        /** The amounts last sent of the market totals and quotas asked for */
        private final Map<String, Long> derived = new ConcurrentHashMap<String, Long>();
        /** The A/H premiums (107) last sent of the A shares asked for */
        private final Map<String, String> premiums = new ConcurrentHashMap<String, String>();

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                clients.add(socket);
                out = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                instruments.addListener(this);
                String line;
                while ((line = in.readLine()) != null) {
                    handle(new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                instruments.removeListener(this);
                clients.remove(socket);
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }

        void handle(String line) throws IOException {
            String[] p = line.split(",", -1);
            if (p.length < 3) {
                return;
            }
            String cmd = p[1];
            if (cmd.equals("8")) {
                String token = line.substring(Math.min(line.length(), p[0].length() + p[1].length() + p[2].length() + p[3].length() + 4));
                loggedIn = tokens.contains(token);
                send("8", p[0], "", Arrays.asList(loggedIn ? "1" : "0"));
            } else if (!loggedIn) {
                return;
            } else if (cmd.equals("1") && p.length >= 6) {
                List<String> codes = Arrays.asList(p[4].split("\\|"));
                List<String> fields = Arrays.asList(p[5].split("\\|"));
                if (p[3].equals("3")) {
                    for (String code : codes) {
                        Set<String> f = subscriptions.get(code);
                        if (f != null) {
                            f.removeAll(fields);
                            if (f.isEmpty()) {
                                subscriptions.remove(code);
                            }
                        }
                    }
                    return;
                }
                if (p[3].equals("2")) {
                    for (String code : codes) {
                        subscriptions.computeIfAbsent(code, c -> ConcurrentHashMap.newKeySet()).addAll(fields);
                    }
                }
                sendRows(p[2], codes, fields);
            } else if (p.length <= 5 && p[3].equals("3")) {
                sorts.remove(p[2]);
                lastOrder.remove(p[2]);
            } else if (p.length >= 9) {
                sorts.put(p[2], p);
                sendSort(p, true);
            }
        }

        /** A quote packet: field ids (code first), then one row per known code. */
        void sendRows(String reqId, List<String> codes, List<String> fields) throws IOException {
            Set<String> ids = new LinkedHashSet<String>();
            ids.add("1");
            ids.addAll(fields);
            List<String> body = new ArrayList<String>(), asks = new ArrayList<String>();
            body.add(String.join(",", ids));
            String depth = ids.contains("318") ? "318" : "241";
            asks.add("1," + depth);
            for (String code : codes) {
                StringBuilder row = new StringBuilder(code);
                if (ids.contains("108")) {
                    if (staticData(code) == null) {
                        continue;
                    }
                    row.append(',').append(csv(staticData(code)));
                } else if (instruments.find(code) == null && MarketHandlers.derived(code) != null) {
                    // a market total or quota (market.csv): its amount (37), the other fields empty
                    derived.put(code, MarketHandlers.derived(code));
                    for (String id : ids) {
                        row.append(id.equals("1") ? "" : "," + (id.equals("37") ? derived.get(code) : ""));
                    }
                } else {
                    Instruments.Instrument in = instruments.find(code);
                    for (String id : ids) {
                        if (in == null) { // a code the feed doesn't hold: the code and empty values
                            row.append(id.equals("1") ? "" : ",");
                        } else if (id.equals(depth)) {
                            // the depth goes out one side a packet: the bids here, the asks next
                            row.append(',').append(csv(side(in.get(id), "B")));
                            asks.add(code + "," + csv(side(in.get(id), "A")));
                        } else if (id.matches("I\\d+A?")) {
                            row.append(',').append(csv(ChartsHandlers.liveBar(in, id, java.util.Calendar.getInstance(ChartsHandlers.HK))));
                        } else if (!id.equals("1")) {
                            String premium = id.equals("107") ? MarketHandlers.premium(in) : null; // an A share with an H pair: the A/H premium
                            if (premium != null) {
                                premiums.put(code, premium);
                            }
                            // 311: the minutes the quote is delayed by, 0 on the stream (a streaming login's)
                            row.append(',').append(csv(premium != null ? premium : id.equals("311") ? "0" : in.get(id)));
                        }
                    }
                }
                body.add(row.toString());
            }
            if (body.size() > 1) {
                send("1", reqId, "", body);
            }
            if (asks.size() > 1) {
                send("1", reqId, "", asks);
            }
        }

        /** The rows of one side ("B" or "A") of a depth value "x|y|side|pos#...". */
        static String side(String depth, String side) {
            List<String> rows = new ArrayList<String>();
            for (String row : depth.split("#")) {
                if (row.split("\\|").length > 2 && row.split("\\|")[2].equals(side)) {
                    rows.add(row);
                }
            }
            return String.join("#", rows);
        }

        /**
         * Sort fields: vm (category), field id, market (the universe, {@link MarketHandlers#universe}), A|D, start, size,
         * start code, filter ({@link MarketHandlers#filtered}).
         */
        void sendSort(String[] p, boolean always) throws IOException {
            List<Instruments.Instrument> list = MarketHandlers.universe(p[5]);
            list = MarketHandlers.filtered(list == null ? instruments.named(p[3], p[5]) : list, p.length > 10 ? p[10] : "");
            list = Instruments.sort(list, p[4], !"A".equalsIgnoreCase(p[6]));
            int start = parse(p[7], 0), size = parse(p[8], list.size());
            List<String> codes = new ArrayList<String>();
            for (int i = Math.max(0, start); i < list.size() && codes.size() < size; i++) {
                codes.add(list.get(i).code);
            }
            if (!always && codes.equals(lastOrder.get(p[2]))) {
                return;
            }
            lastOrder.put(p[2], codes);
            send(p[1], p[2], "," + start + "," + codes.size(), Arrays.asList(String.join(",", codes)));
        }

        private int parse(String s, int otherwise) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        /**
         * Pushes the subscribed fields of a moved instrument, an A share's premium (107) that its H share or the
         * exchange rate moved, and sorts whose order changed.
         */
        public void accept(Instruments.Instrument in) {
            try {
                for (Map.Entry<String, Set<String>> e : subscriptions.entrySet()) {
                    Long amount = derived.get(e.getKey());
                    String premium = premiums.get(e.getKey());
                    if (in == instruments.find(e.getKey()) || (amount != null && !amount.equals(MarketHandlers.derived(e.getKey())))) {
                        sendRows("-1", Arrays.asList(e.getKey()), new ArrayList<String>(e.getValue()));
                    } else if (premium != null && e.getValue().contains("107") && !premium.equals(MarketHandlers.premium(instruments.find(e.getKey())))) {
                        sendRows("-1", Arrays.asList(e.getKey()), Arrays.asList("107"));
                    }
                }
                for (String[] p : sorts.values()) {
                    sendSort(p, false);
                }
            } catch (IOException e) {
                // the client went away; run() ends the session
            }
        }

        private synchronized void send(String type, String reqId, String extra, List<String> body) throws IOException {
            byte[] b = String.join("\n", body).getBytes(StandardCharsets.UTF_8);
            out.write((b.length + "," + type + "," + reqId + extra + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(b);
            out.flush();
        }
    }
}
