/*
 * Keeps one shared quote session, created lazily under the class lock, and its status number,
 * which is 0 until setStatus, stop (2) or onConnected (3) changes it.
 */
package quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.tcp.QuoteCommandSender;
import app.tcp.TcpConnectController;

/**
 * State of the streaming quote session: 0 new, 1 started, 2 stopped, 3 connected.
 * refresh() sends again every subscription the command sender still counts, as after a reconnect.
 */
public class QuoteSession {

	private static QuoteSession instance;
	private int status;

	public static synchronized QuoteSession getInstance() {
		if (instance == null) {
			instance = new QuoteSession();
		}
		return instance;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void onConnected() {
		status = 3;
	}

	public void stop() {
		status = 2;
	}

	public void refresh() {
		QuoteCommandSender sender = TcpConnectController.getInstance().getCommandSender();
		if (sender == null) {
			return;
		}
		// This is a shallow copy: the inner field maps are the same objects. The counts stay empty
		// during the resends, and putAll then restores the saved ones over anything the sends
		// added.
		Map<String, HashMap<String, Integer>> counts = new HashMap<String, HashMap<String, Integer>>(sender.subscriptionCounts);
		sender.subscriptionCounts.clear();
		for (Map.Entry<String, HashMap<String, Integer>> e : counts.entrySet()) {
			List<String> codes = new ArrayList<String>();
			codes.add(e.getKey());
			List<String> fields = new ArrayList<String>(e.getValue().keySet());
			// A code with no fields is skipped, but its entry is still restored.
			if (!fields.isEmpty()) {
				sender.sendAddQuote("1", codes, fields, "2");
			}
		}
		sender.subscriptionCounts.putAll(counts);
	}
}
