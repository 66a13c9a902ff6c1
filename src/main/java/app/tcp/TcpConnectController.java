/*
 * Keeps a single connection to the quote server and drives its login handshake and recovery.
 * connect opens the socket to ServerSession's host and port, creates a QuoteCommandSender, sends
 * the access token, and starts a TcpReceiveThread. It then waits on this object, up to 10 s each,
 * first for connected and then, after the heartbeat subscription, for loggedIn. A network error on
 * the receive thread reaches onConnectionError, which calls reconnect. closeConnection tears
 * everything down and clears the static instance, and reconnect puts the instance back on success.
 */
package app.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import app.server.ServerSession;
import app.server.StreamingManager;
import message.AppLog;
import quote.QuoteSession;
import app.quote4.AppLogger;
import app.quote4.SubscriptionManager;

public class TcpConnectController {

    /**
     * Created lazily by getInstance, set to null by closeConnection, and set back to this
     * controller by a successful reconnect.
     */
    private static TcpConnectController instance = null;
    SubscriptionManager heartbeat;
    /**
     * These flags are static, so they are shared by every controller object. initConnection clears
     * both before connecting, and closeConnection clears connected.
     */
    public static boolean connected = false;
    public static boolean loggedIn = false;
    public static boolean reconnectEnabled = true;
    String loginUrl = "http://login.example/HttpServer/LoginServlet";
    String loginParams = "&uid=USER_ID&pwd=PASSWORD";
    Socket socket = null;
    TcpReceiveThread receiveThread;
    QuoteCommandSender commandSender;

    QuoteSession session;
    boolean socketOpen = true;
    AppLog messageHandler;
    Map requestMap;
    int retryCount = 0;

    private TcpConnectController() {
        this.heartbeat = new SubscriptionManager(this);
    }

    public static TcpConnectController getInstance() {
        if (instance == null)
            instance = new TcpConnectController();
        return instance;
    }

    /**
     * messageHandler must be set before this runs, since the finally block calls it
     * unconditionally. Steps: clear connected, interrupt the receive thread, close the socket,
     * stop the session with status 2, stop the receive loop, and drop every reference, including
     * the static instance.
     */
    public void closeConnection() {
        connected = false;
        try {
            // not when the receive thread itself reconnects: its own waits in connect() would end at once
            if (receiveThread != null && receiveThread != Thread.currentThread()) {
                receiveThread.interrupt();
                Thread.currentThread().yield();
            }
        } catch (Exception e) {
            System.err.println("cleaning...");
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    // The receive thread's blocked read then fails. readPacket sees the socket
                    // closed and returns false instead of throwing, so a deliberate close does not
                    // itself call onConnectionError.
                    socket.close();
                    System.err.println("clearOldConection");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            session = messageHandler.getQuoteSession();
            if (session != null) {
                session.stop();
                session.setStatus(2);
            }
            if (receiveThread != null) {
                receiveThread.destroy();
            }

            requestMap = null;
            socket = null;
            receiveThread = null;
            commandSender = null;
            instance = null;
            System.gc();
        }
    }

    public SubscriptionManager getHeartbeat() {
        return heartbeat;
    }

    /**
     * This and the four getters below it all return the same sender, which is null before connect
     * and after closeConnection.
     */
    public QuoteCommandSender getCommandSender() {
        return commandSender;
    }

    public QuoteCommandSender getConnection() {
        return commandSender;
    }

    public QuoteCommandSender getQuoteService() {
        return commandSender;
    }

    public QuoteCommandSender getSender() {
        return commandSender;
    }

    public QuoteCommandSender startClient() {
        return commandSender;
    }

    /** True once the server accepted the token and answered the static-data subscription. */
    public boolean isConnected() {
        return connected && loggedIn;
    }

    /**
     * Holding this object's monitor makes the synchronized blocks in initConnection reentrant.
     * Each wait releases the monitor so that another thread can notify it.
     */
    public synchronized boolean connect() {
        return initConnection();
    }

    public boolean initConnection() {
        AppLogger.log("TCPConnectController", "initNorConnection() was called");
        try {
            connected = false;
            loggedIn = false;
            long start = System.currentTimeMillis();
            socket = new Socket();
            InetSocketAddress address = new InetSocketAddress(ServerSession.ssipHost, Integer.valueOf(ServerSession.ssipPort));
            // A timeout of 0 blocks until the connect succeeds or fails. A port string that is not
            // a number throws NumberFormatException, which is caught below.
            socket.connect(address, 0);
            long end = System.currentTimeMillis();
            socket.setTcpNoDelay(true);
            socket.setSoLinger(true, 1);
            socket.setSoTimeout(0);
            socket.setKeepAlive(false);
            socket.setReceiveBufferSize(10240);
            socketOpen = true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            socketOpen = false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            socketOpen = false;
        } catch (IOException e) {
            socketOpen = false;
        }

        if (!socketOpen) return false;

        long startLogin = System.currentTimeMillis();

        commandSender = new QuoteCommandSender(socket);
        // setSocket is what binds the output stream and zeroes sequence, so it has to precede
        // sendRawPayload.
        commandSender.setSocket(socket);
        commandSender.sendRawPayload(ServerSession.accessToken);
        messageHandler.getQuoteSession().onConnected();
        //Create receive thread
        receiveThread = new TcpReceiveThread(socket);
        receiveThread.setMessageHandler(messageHandler);
        receiveThread.setSocket(socket);
        receiveThread.setName("TCP Receive Thread");
        receiveThread.setConnectController(this);
        receiveThread.start();

        long startLoginConfirmation = System.currentTimeMillis();
        synchronized (this) {
            try {
                // Returns on notify or after 10 s. Either way, the connected flag alone decides
                // whether the login goes on.
                wait(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!connected) {
            return false;
        }

        long startSocketOpen = System.currentTimeMillis();
        long endSocketOpen = System.currentTimeMillis();

        if (connected) {
            synchronized (this) {
                try {
                    // The heartbeat subscription is sent while the monitor is held, then the wait
                    // gives loggedIn up to 10 s to become true.
                    heartbeat.subscribe();
                    wait(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!loggedIn) {
            return false;
        }


        return true;
    }

    /**
     * Called from the receive thread that hit the error, so the whole reconnect loop runs on that
     * thread, including its 15 s sleeps.
     */
    public void onConnectionError(long time) {
        session = messageHandler.getQuoteSession();
        if (session != null) {
            session.stop();
            session.setStatus(2);
        }
        reconnect();
    }

    /**
     * Makes up to three connect attempts, 15 s apart. closeConnection runs before each attempt and
     * once more after the third failure, so an unsuccessful run always ends closed. A new stream
     * gets the subscriptions the pages held on the old one, and this controller stays the instance.
     */
    public boolean reconnect() {
        // Captured before closeConnection sets commandSender to null, so the counts of the old
        // connection survive the teardown.
        Map<String, HashMap<String, Integer>> counts = commandSender == null ? null : commandSender.subscriptionCounts;
        // This local hides the static connected field, so the loop follows only the result of
        // connect.
        boolean connected = false;
        for (int i = 0; ; i++) {
            closeConnection();
            if (i >= 3 || StreamingManager.client != this) break; // released meanwhile (a logout): no new stream
            connected = connect();
            if (connected) break;
            else {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (connected) {
            // closeConnection set the static instance to null on every pass, so a success makes
            // this controller the instance again.
            instance = this;
        }
        if (!connected) {
            System.err.println("It has reconnected 3 times.");
        } else if (counts != null) {
            // The new sender continues with the old counts, so later unsubscribes decrement from
            // the earlier totals; QuoteSession then refreshes.
            commandSender.subscriptionCounts.putAll(counts);
            QuoteSession.getInstance().refresh();
        }
        return connected;
    }

    public void requestRefresh(boolean request) {
        // receiveThread is null after closeConnection, so this needs a live connection. The
        // dispatcher does the refresh after it handles its next packet.
        receiveThread.requestRefresh(request);
    }

    public void setMessageHandler(AppLog messageHandler) {
        this.messageHandler = messageHandler;
    }

}
