package reconnect;

import java.util.Vector;

import app.tcp.TcpConnectController;
import app.handler.BaseLoginHandler;

/**
 * Login handler that reports EveryDay reconnects.
 */
public class Reconnector extends BaseLoginHandler {

    TcpConnectController connection;
    /*
     * Field 1 holds the message type; its first character is compared
     * against the EveryDay prefix.
     */
    @Override
    public void onFieldsReceived(Vector<String> sFields) {
    	processFields(sFields);
    	if (sFields.get(1).substring(0, 1).equals(EVERYDAY_PREFIX)) {
    		System.err.println("EveryDay Reconnect...");
    	}
    }

    public void setConnection(TcpConnectController connection) {
        this.connection = connection;
    }
}
