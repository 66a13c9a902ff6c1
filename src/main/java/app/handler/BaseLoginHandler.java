package app.handler;

import java.util.Vector;

/**
 * Base of the stream's packet handlers. A packet is a Vector: the header line
 * "bodyLength,type,requestId[,start,size]" (a push names its tag as a sixth field), then the
 * body lines. Each handler overrides the one entry method its packet type is dispatched to.
 */
public class BaseLoginHandler {

	public static final String EVERYDAY_PREFIX = "E";

	public String statusSuccess = "1";
	public String statusFail = "0";
	public String statusOtherLogin = "2";

	public String messageType = "";
	public String requestId = "";
	public String listStart = "0";
	public String listSize = "0";
	public String pushTag = "";
	/** Position of the code (field id "1") among a push's field ids. */
	public int codeIndex = 0;

	public void onLoginResult(Vector<String> msg) {
	}

	public void process(Vector<String> msg) {
	}

	public void processPush(Vector<String> msg) {
	}

	public void onFieldsReceived(Vector<String> msg) {
	}

	public void parseHeader(Vector<String> msg) {
		String[] head = msg.get(0).trim().split(",");
		messageType = head.length > 1 ? head[1] : "";
		requestId = head.length > 2 ? head[2] : "";
		listStart = head.length > 3 ? head[3] : "0";
		listSize = head.length > 4 ? head[4] : "0";
		pushTag = head.length > 5 ? head[5] : "";
	}

	public void parseMessage(Vector<String> msg) {
		parseHeader(msg);
	}

	public void processFields(Vector<String> msg) {
		parseHeader(msg);
	}

	/** Reads the header and finds the code's column in the field-id line. */
	public void notifyPush(Vector<String> msg) {
		parseHeader(msg);
		codeIndex = msg.size() > 1 ? Math.max(0, splitFields(msg.get(1)).indexOf("1")) : 0;
	}

	/** "a,b,,c" gives [a, b, "", c]. */
	public Vector<String> splitFields(String line) {
		Vector<String> v = new Vector<String>();
		for (String s : line.trim().split(",", -1)) {
			v.add(s);
		}
		return v;
	}

	/** A list push body: the codes in list order, comma separated. */
	public Vector<String> parseRows(String line) {
		return splitFields(line);
	}
}
