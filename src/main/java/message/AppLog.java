package message;

import java.util.Vector;

import android.app.Activity;
import android.util.Log;

import java.io.Writer;

import app.login.LoginReplyHandler;
import app.quote4.SubscriptionManager;
import app.quote5.QuoteBatcher;
import app.server.ServerSession;
import app.tcp.TcpConnectController;
import com.talrotia.global.MQS;
import push.PushMessageHandler;
import quote.QuoteSession;
import reconnect.Reconnector;

/**
 * The streaming session's message handler: each packet from the quote server (a header line
 * "bodyLength,type,requestId[,start,size]" followed by the body lines) goes to the handler of its
 * type: 8 login reply, 1 quote push, 3/6/14/15 sorted list, 0 daily reconnect notice.
 * The static methods are the session's log.
 */
public class AppLog {

	public static Activity currentActivity;
	public static Activity foregroundActivity;
	public static Writer logWriter;

	LoginReplyHandler loginHandler;
	QuoteBatcher quoteHandler;
	PushMessageHandler listHandler;
	Reconnector reconnectHandler;
	TcpConnectController client;
	SubscriptionManager cache;

	public static void log(int level, String msg) {
		Log.d("AppLog", level + " " + msg);
	}

	public static void write(int level, String msg) {
		log(level, msg);
	}

	public static void debug(int level, String msg) {
		log(level, msg);
	}

	public static void d(int level, String msg) {
		log(level, msg);
	}

	/**
	 * Creates the handlers. Static data codes in quote pushes go to the registered cache, else to
	 * the client's, else to ServerSession.fetcher. The start's loader threads share one log, so a
	 * packet waits until its handlers are all made.
	 */
	public synchronized void init() {
		loginHandler = new LoginReplyHandler();
		quoteHandler = new QuoteBatcher();
		listHandler = new PushMessageHandler();
		reconnectHandler = new Reconnector();
		quoteHandler.setCache(cache != null ? cache : client != null ? client.getHeartbeat() : ServerSession.fetcher);
		if (client != null) {
			loginHandler.setWaiter(client);
			reconnectHandler.setConnection(client);
		}
	}

	public void setClient(TcpConnectController client) {
		this.client = client;
	}

	public TcpConnectController getConnection() {
		return client;
	}

	/** Static data codes arriving in quote pushes are handed to this cache. */
	public void register(SubscriptionManager cache) {
		this.cache = cache;
		if (quoteHandler != null) {
			quoteHandler.setCache(cache);
		}
	}

	public void start() {
		init();
		getQuoteSession().setStatus(1);
	}

	public QuoteSession getQuoteSession() {
		return QuoteSession.getInstance();
	}

	public QuoteSession getRequester() {
		return QuoteSession.getInstance();
	}

	/** Lines fetched over HTTP, laid out as a quote push: header, field ids, then rows. */
	public void update(Vector<String> records) {
		handleMessage(records);
	}

	public void handleMessage(Vector v) {
		synchronized (this) {
			if (loginHandler == null) {
				init();
			}
		}
		String[] head = ((String) v.get(0)).trim().split(",");
		String type = head.length > 1 ? head[1] : "";
		// The static data the stream sends at login (and the start's list tables) arrive while no
		// page sits in MQS.currentFragment yet: their hand-over fails, and the session goes on with the
		// next packet. Any other failure is not hidden.
		try {
			if (type.equals("8")) {
				loginHandler.onLoginResult(v);
			} else if (type.equals("1")) {
				quoteHandler.processPush(v);
			} else if (type.equals("3") || type.equals("6") || type.equals("14") || type.equals("15")) {
				listHandler.process(v);
			} else if (type.equals("0")) {
				reconnectHandler.onFieldsReceived(v);
			} else {
				log(1, "unknown message type " + type);
			}
		} catch (NullPointerException e) {
			if (MQS.currentFragment != null) {
				throw e;
			}
			log(1, "message type " + type + " not handed on: no page");
		}
	}
}
