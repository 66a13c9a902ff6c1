package app.server;

import app.tcp.TcpConnectController;
import message.AppLog;

public class StreamingManager {

    public static AppLog session;
    public static TcpConnectController client;

    public static void release() {
        if (client != null) {
            client.closeConnection();
        }
        client = null;
        session = null;
    }

    /**
     * References are kept, so startClient will not create a new pair until release() is called.
     */
    public static void stopClient() {
        if (client != null)
            client.closeConnection();
    }

    /**
     * return TRUE if AppLog and TcpConnectController are both set and the client reports it is connected
     */
    public static boolean isActive() {
        return (client != null && session != null && client.isConnected());
    }

    /**
     * create and link an AppLog and a TcpConnectController if neither is set yet
     */
    public static void startClient() {
        // Both must be unset; if only one is set, nothing happens.
        if (session == null && client == null) {
            session = new AppLog();
            client = TcpConnectController.getInstance();
            // Both are linked to each other before start.
            client.setMessageHandler(session);
            session.setClient(client);
            session.start();
            client.connect();
        }
    }

    /**
     * ask the session to refresh
     */
    public static void requestRefresh() {
        if (session != null) {
            session.getRequester().refresh();
        }
    }

}
