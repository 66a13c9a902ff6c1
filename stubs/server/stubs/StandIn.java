package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers (quote, content, trading, push and 2FA hosts): one small program
 * that listens on 127.0.0.1 and keeps its state in memory. Tests start it in-process with
 * {@link #start()}; {@code main} starts it alone. Each part adds its handlers in a file of its own
 * under stubs/server/stubs and names it in {@link #PARTS}; a part registers its HTTP paths with
 * {@link #http(String, HttpHandler)}.
 */
public final class StandIn {

    /** One part's handlers: installs its endpoints on the shared servers. */
    public interface Part {
        void install(StandIn standIn) throws Exception;
    }

    /** The parts' handler classes, each implementing {@link Part}. */
    static final String[] PARTS = {
    };

    private static StandIn running;

    /** Plain HTTP on 127.0.0.1, port {@code standin.httpPort} (80 by default, as the app's http URLs name). */
    public final HttpServer httpServer;

    private StandIn() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        httpServer = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.httpPort", 80)), 50);
        httpServer.setExecutor(Executors.newCachedThreadPool());
    }

    /** Serves the path (and the paths below it) on the stand-in's HTTP server. */
    public void http(String path, HttpHandler handler) {
        httpServer.createContext(path, handler);
    }

    public static synchronized StandIn start() throws Exception {
        if (running == null) {
            StandIn standIn = new StandIn();
            for (String part : PARTS) {
                ((Part) Class.forName(part).getDeclaredConstructor().newInstance()).install(standIn);
            }
            standIn.httpServer.start();
            running = standIn;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers running on 127.0.0.1; Ctrl-C stops them");
        Thread.currentThread().join();
    }
}
