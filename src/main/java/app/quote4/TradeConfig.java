/*
 * Holds fixed code lists and lookup maps in public static fields filled once when the class loads,
 * and maps the language setting to a trade mode letter.
 */
package app.quote4;

import app.server.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeConfig {

	public static boolean enabled = true;
	public static List<String> flagCodes = new ArrayList<String>();
	public static List<String> cnCodes = new ArrayList<String>();
	public static List<String> statusCodes = new ArrayList<String>();
	public static List<String> stateCodes = new ArrayList<String>();

	public static Map<String, String> brokerGroups;
	public static Map<String, String> currencyCodes;
	public static List<String> hkCodes;
	public static List<String> notifyCodes;
	public static List<String> errorCodes;
	public static List<String> hiddenCodes;

	static {
		// flagCodes receives "F" twice, so it has two entries; notifyCodes, errorCodes and
		// hiddenCodes start empty.
		flagCodes.add("F");
		flagCodes.add("F");
		cnCodes.add("CN");
		statusCodes.add("X");
		statusCodes.add("Rej");
		statusCodes.add("SRej");
		stateCodes.add("P");
		stateCodes.add("Q");
		stateCodes.add("I");
		stateCodes.add("W");
		stateCodes.add("WConfirm");
		brokerGroups = new HashMap<String, String>();
		// HKG maps to an empty string and ASHG to "ASHG.".
		brokerGroups.put("HKG", "");
		brokerGroups.put("ASHG", "ASHG.");
		currencyCodes = new HashMap<String, String>();
		currencyCodes.put("RMB", "CNY");
		hkCodes = new ArrayList<String>();
		hkCodes.add("HKG");
		notifyCodes = new ArrayList<String>();
		errorCodes = new ArrayList<String>();
		hiddenCodes = new ArrayList<String>();
	}

	public static String getTradeMode() {
		// Language "0", "1" and "2" give B, G and E; any other integer gives B, and non-numeric or
		// null text makes parseInt throw NumberFormatException.
		switch (Integer.parseInt(AppSettings.language)) {
		case 0:
			return "B";
		case 1:
			return "G";
		case 2:
			return "E";
		default:
			return "B";
		}
	}

}
