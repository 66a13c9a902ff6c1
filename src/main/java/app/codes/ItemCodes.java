package app.codes;

/** Field ids of the quote stream by name. */
public class ItemCodes {

	public static String codeFor(String name) {
		if (name.equals("high")) return "41";
		if (name.equals("low")) return "42";
		if (name.equals("close")) return "49";
		return null;
	}
}
