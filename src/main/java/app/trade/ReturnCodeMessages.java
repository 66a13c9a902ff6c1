/*
 * Turns server return codes into user-facing text by mapping code strings to Android string
 * resource IDs. The static block fills resourceIds once, when the class loads. resolveMessage
 * picks a key prefix from the message kind, looks up the resource, falls back to a general
 * message, and decides whether to append the code in parentheses. getNoTradeMessage is a shortcut
 * for the "noTrade" kind. A non-empty returnMsg from the caller always wins over any lookup.
 */
package app.trade;

import android.content.res.Resources;

import com.telvezo.ssplus.android.huajin.R;

import java.util.HashMap;

public class ReturnCodeMessages {
	
	/**
	 * Public and mutable, so entries added elsewhere are seen by resolveMessage. Keys are compared
	 * as exact text, so "007" does not match "7".
	 */
	public static HashMap<String, Integer> resourceIds;
	
	static {
		// Filled in the static initializer, so every key is present before any method of the class
		// can run. Negative codes are stored with their minus sign, "-1" through "-12".
		resourceIds = new HashMap<String, Integer>();

		
		//-1 ～ -12
		resourceIds.put("-1", R.string.returncode_n1);
		resourceIds.put("-2", R.string.returncode_n2);
		resourceIds.put("-3", R.string.returncode_n3);
		resourceIds.put("-4", R.string.returncode_n4);
		resourceIds.put("-5", R.string.returncode_n5);
		resourceIds.put("-6", R.string.returncode_n6);
		resourceIds.put("-7", R.string.returncode_n7);
		resourceIds.put("-8", R.string.returncode_n8);
		resourceIds.put("-9", R.string.returncode_n9);
		resourceIds.put("-10", R.string.returncode_n10);
		resourceIds.put("-11", R.string.returncode_n11);
		resourceIds.put("-12", R.string.returncode_n12);
		//1 or more
		resourceIds.put("1", R.string.returncode_1);
		// Codes without a prefix are looked up as their bare text. "4" has no entry, so it
		// resolves to the general message with " (4)" appended.
		resourceIds.put("2", R.string.returncode_2);
		resourceIds.put("3", R.string.returncode_3);
		resourceIds.put("5", R.string.returncode_5);
		resourceIds.put("6", R.string.returncode_6);
		resourceIds.put("7", R.string.returncode_7);
		resourceIds.put("8", R.string.returncode_8);
		resourceIds.put("9", R.string.returncode_9);
		//force logout
		resourceIds.put("forcelogout_1", R.string.returncode_forcelogout_1);
		// These keys are reached only when resolveMessage is called with "forceLogout", which
		// prepends "forcelogout_" to the code, so code "-4" becomes "forcelogout_-4". Only codes
		// 1, 2, 3 and -4 have forced-logout text.
		resourceIds.put("forcelogout_2", R.string.returncode_forcelogout_2);
		resourceIds.put("forcelogout_3", R.string.returncode_forcelogout_3);
		resourceIds.put("forcelogout_-4", R.string.returncode_forcelogout_n4);
		
		
		resourceIds.put("20001", R.string.returncode_20001);
		resourceIds.put("20002", R.string.returncode_20002);
		resourceIds.put("20003", R.string.returncode_20003);
		resourceIds.put("20004", R.string.returncode_20004);
		
		// A put for a key already in the HashMap replaces its value, so each code keeps one entry
		// however many times it is listed.
		resourceIds.put("20000", R.string.returncode_20000);
		resourceIds.put("20001", R.string.returncode_20001);
		resourceIds.put("20002", R.string.returncode_20002);
		resourceIds.put("20003", R.string.returncode_20003);
		resourceIds.put("20004", R.string.returncode_20004);
		

		
		resourceIds.put("20000", R.string.returncode_20000);
		resourceIds.put("20001", R.string.returncode_20001);
		resourceIds.put("20002", R.string.returncode_20002);
		resourceIds.put("20003", R.string.returncode_20003);
		resourceIds.put("20004", R.string.returncode_20004);
		resourceIds.put("20005", R.string.returncode_20005);
		resourceIds.put("20006", R.string.returncode_20006);
		resourceIds.put("20007", R.string.returncode_20007);
		resourceIds.put("20008", R.string.returncode_20008);
		resourceIds.put("20009", R.string.returncode_20009);
		resourceIds.put("20010", R.string.returncode_20010);
		resourceIds.put("20011", R.string.returncode_20011);
		resourceIds.put("20012", R.string.returncode_20012);
		resourceIds.put("20013", R.string.returncode_20013);
		resourceIds.put("20014", R.string.returncode_20014);
		resourceIds.put("20015", R.string.returncode_20015);
		resourceIds.put("20016", R.string.returncode_20016);
		resourceIds.put("20017", R.string.returncode_20017);
		resourceIds.put("20018", R.string.returncode_20018);
		resourceIds.put("20019", R.string.returncode_20019);
		resourceIds.put("20020", R.string.returncode_20020);
		resourceIds.put("20021", R.string.returncode_20021);
		resourceIds.put("20022", R.string.returncode_20022);
		resourceIds.put("20023", R.string.returncode_20023);
		resourceIds.put("20024", R.string.returncode_20024);
		resourceIds.put("20025", R.string.returncode_20025);
		resourceIds.put("20026", R.string.returncode_20026);
		resourceIds.put("20027", R.string.returncode_20027);
		resourceIds.put("20028", R.string.returncode_20028);
		resourceIds.put("20029", R.string.returncode_20029);
		resourceIds.put("20030", R.string.returncode_20030);
		resourceIds.put("20031", R.string.returncode_20031);
		resourceIds.put("20032", R.string.returncode_20032);
		resourceIds.put("20033", R.string.returncode_20033);
		resourceIds.put("20034", R.string.returncode_20034);
		resourceIds.put("20035", R.string.returncode_20035);
		resourceIds.put("20036", R.string.returncode_20036);
		resourceIds.put("20037", R.string.returncode_20037);
		resourceIds.put("20038", R.string.returncode_20038);
		resourceIds.put("20039", R.string.returncode_20039);
		resourceIds.put("20040", R.string.returncode_20040);
		resourceIds.put("20041", R.string.returncode_20041);
		resourceIds.put("20042", R.string.returncode_20042);
		resourceIds.put("20043", R.string.returncode_20043);
		resourceIds.put("20044", R.string.returncode_20044);
		resourceIds.put("20045", R.string.returncode_20045);
		resourceIds.put("20046", R.string.returncode_20046);
		resourceIds.put("20047", R.string.returncode_20047);
		resourceIds.put("20048", R.string.returncode_20048);
		resourceIds.put("20049", R.string.returncode_20049);
		resourceIds.put("20050", R.string.returncode_20050);
		resourceIds.put("20051", R.string.returncode_20051);
		resourceIds.put("20052", R.string.returncode_20052);
		resourceIds.put("20053", R.string.returncode_20053);
		resourceIds.put("20054", R.string.returncode_20054);
		resourceIds.put("20055", R.string.returncode_20055);
		resourceIds.put("20056", R.string.returncode_20056);
		resourceIds.put("20057", R.string.returncode_20057);
		resourceIds.put("20058", R.string.returncode_20058);
		resourceIds.put("20059", R.string.returncode_20059);
		resourceIds.put("20060", R.string.returncode_20060);
		resourceIds.put("20061", R.string.returncode_20061);
		resourceIds.put("20062", R.string.returncode_20062);
		resourceIds.put("20063", R.string.returncode_20063);
		resourceIds.put("20064", R.string.returncode_20064);
		resourceIds.put("20065", R.string.returncode_20065);
		resourceIds.put("20066", R.string.returncode_20066);
		resourceIds.put("20067", R.string.returncode_20067);
		resourceIds.put("20068", R.string.returncode_20068);
		resourceIds.put("20069", R.string.returncode_20069);
		resourceIds.put("20070", R.string.returncode_20070);
		resourceIds.put("20071", R.string.returncode_20071);
		resourceIds.put("20072", R.string.returncode_20072);
		resourceIds.put("20073", R.string.returncode_20073);
		resourceIds.put("20074", R.string.returncode_20074);
		resourceIds.put("20075", R.string.returncode_20075);
		resourceIds.put("20076", R.string.returncode_20076);
		resourceIds.put("20077", R.string.returncode_20077);
		resourceIds.put("20078", R.string.returncode_20078);
		resourceIds.put("20079", R.string.returncode_20079);
        resourceIds.put("20080", R.string.returncode_20080);
        resourceIds.put("20081", R.string.returncode_20081);
        resourceIds.put("20082", R.string.returncode_20082);
        resourceIds.put("20083", R.string.returncode_20083);
        resourceIds.put("20084", R.string.returncode_20084);

        resourceIds.put("20085", R.string.returncode_20085);
        resourceIds.put("20086", R.string.returncode_20086);
        resourceIds.put("20087", R.string.returncode_20087);
        resourceIds.put("20088", R.string.returncode_20088);
        resourceIds.put("20089", R.string.returncode_20089);
        resourceIds.put("20090", R.string.returncode_20090);
        resourceIds.put("20091", R.string.returncode_20091);
        resourceIds.put("20092", R.string.returncode_20092);
        resourceIds.put("20093", R.string.returncode_20093);
        // 20113 follows 20093 directly, so codes 20094 to 20112 have no entry and fall back to the
        // general message.
        resourceIds.put("20113", R.string.returncode_20113);
		
		// changepwd  
		resourceIds.put("changepwd_1", R.string.changepwd_1);
		// Reached through the "changePwd" kind, which supplies the "changepwd_" prefix. A bare
		// code such as "1" under another kind hits the unprefixed entries instead.
		resourceIds.put("changepwd_2", R.string.changepwd_2);
		resourceIds.put("changepwd_3", R.string.changepwd_3);
		resourceIds.put("changepwd_4", R.string.changepwd_4);
		resourceIds.put("changepwd_5", R.string.changepwd_5);
		resourceIds.put("changepwd_6", R.string.changepwd_6);
		
		// extra IPO msg
		resourceIds.put("IPO00200", R.string.IPO00200);
		// IPO codes carry their letters in the code itself, so they are found with an empty prefix
		// or through the "noTrade" kind.
		resourceIds.put("IPO00201", R.string.IPO00201);
		resourceIds.put("IPO00202", R.string.IPO00202);
		resourceIds.put("IPO00203", R.string.IPO00203);
		resourceIds.put("IPO00204", R.string.IPO00204);
		resourceIds.put("IPO00205", R.string.IPO00205);
		resourceIds.put("IPO00206", R.string.IPO00206);
		resourceIds.put("IPO00207", R.string.IPO00207);
		resourceIds.put("IPO00208", R.string.IPO00208);
		resourceIds.put("IPO00209", R.string.IPO00209);
		resourceIds.put("IPO00210", R.string.IPO00210);
		resourceIds.put("IPO00211", R.string.IPO00211);
		resourceIds.put("IPO00212", R.string.IPO00212);
		resourceIds.put("IPO00213", R.string.IPO00213);
		resourceIds.put("IPO00214", R.string.IPO00214);
		resourceIds.put("IPO00215", R.string.IPO00215);
		resourceIds.put("IPO00216", R.string.IPO00216);
		resourceIds.put("IPO00217", R.string.IPO00217);
		resourceIds.put("IPO00218", R.string.IPO00218);
		resourceIds.put("IPO00219", R.string.IPO00219);
		resourceIds.put("IPO00220", R.string.IPO00220);
		resourceIds.put("IPO00221", R.string.IPO00221);
		resourceIds.put("IPO00222", R.string.IPO00222);
		
		// two-factor authentication errors
		resourceIds.put("ATH00001", R.string.tfa_common_error_content_ATH00001);
		// As with the IPO codes, the letters are part of the code string, so no prefix is needed.
		resourceIds.put("ATH00002", R.string.tfa_common_error_content_ATH00002);
		resourceIds.put("ATH00003", R.string.tfa_common_error_content_ATH00003);
		resourceIds.put("ATH00004", R.string.tfa_common_error_content_ATH00004);
		resourceIds.put("ATH00005", R.string.tfa_common_error_content_ATH00005);
		resourceIds.put("ATH00006", R.string.tfa_common_error_content_ATH00006);
		resourceIds.put("ATH00007", R.string.tfa_common_error_content_ATH00007);
		resourceIds.put("ATH00008", R.string.tfa_common_error_content_ATH00008);
		resourceIds.put("ATH00009", R.string.tfa_common_error_content_ATH00009);
		resourceIds.put("ATH00010", R.string.tfa_common_error_content_ATH00010);
		resourceIds.put("ATH00011", R.string.tfa_common_error_content_ATH00011);
		resourceIds.put("ATH00012", R.string.tfa_common_error_content_ATH00012);
		resourceIds.put("ATH00013", R.string.tfa_common_error_content_ATH00013);
		resourceIds.put("ATH00014", R.string.tfa_common_error_content_ATH00014);
		resourceIds.put("ATH00015", R.string.tfa_common_error_content_ATH00015);
		resourceIds.put("ATH00016", R.string.tfa_common_error_content_ATH00016);
		resourceIds.put("ATH00017", R.string.tfa_common_error_content_ATH00017);
		resourceIds.put("ATH00018", R.string.tfa_common_error_content_ATH00018);
		resourceIds.put("ATH00019", R.string.tfa_common_error_content_ATH00019);
		resourceIds.put("ATH00020", R.string.tfa_common_error_content_ATH00020);
		resourceIds.put("ATH00021", R.string.tfa_common_error_content_ATH00021);
		resourceIds.put("ATH00022", R.string.tfa_common_error_content_ATH00022);
		resourceIds.put("ATH00023", R.string.tfa_common_error_content_ATH00023);
		resourceIds.put("ATH00024", R.string.tfa_common_error_content_ATH00024);
		resourceIds.put("ATH00025", R.string.tfa_common_error_content_ATH00025);
		resourceIds.put("ATH00026", R.string.tfa_common_error_content_ATH00026);
		resourceIds.put("ATH00027", R.string.tfa_common_error_content_ATH00027);
		resourceIds.put("ATH00028", R.string.tfa_common_error_content_ATH00028);
		resourceIds.put("ATH00029", R.string.tfa_common_error_content_ATH00029);
		resourceIds.put("ATH00030", R.string.tfa_common_error_content_ATH00030);
		resourceIds.put("ATH00031", R.string.tfa_common_error_content_ATH00031);
		resourceIds.put("ATH00032", R.string.tfa_common_error_content_ATH00032);
		resourceIds.put("ATH00033", R.string.tfa_common_error_content_ATH00033);
		// ATH00034 has no entry, so it resolves to the general message with the code appended.
		resourceIds.put("ATH00035", R.string.tfa_common_error_content_ATH00035);
		resourceIds.put("ATH00036", R.string.tfa_common_error_content_ATH00036);
		resourceIds.put("ATH00037", R.string.tfa_common_error_content_ATH00037);
		resourceIds.put("ATH00038", R.string.tfa_common_error_content_ATH00038);

	}// end static block
	
	/**
	 * For code "20001" and an empty returnMsg, this returns only the 20001 resource text, with no
	 * " (20001)" suffix. An unknown code still gets the suffix.
	 */
	public static String getNoTradeMessage(String returnCode,
			Resources resources, String returnMsg) {
		return resolveMessage("noTrade", returnCode, resources, returnMsg);
	}

	/**
	 * Resolves display text for a return code of the given message kind. Resources is used only
	 * when returnMsg is null or empty, so callers passing server text may pass null for it.
	 */
	public static String resolveMessage(String message, String returnCode,
			Resources resources, String returnMsg) {
		// A null or empty returnMsg triggers the lookup. Any other text skips it and is returned
		// unchanged at the end.
		if (returnMsg == null || returnMsg.equals("")) {
			// try to get the resource id of the returnCode in a resource HashMap;
			// the "no_" prefix is not part of the key
			String prefix = getKeyPrefix(message);
			// Kind "changePwd" with code "3" looks up "changepwd_3", while kind "noTrade" with
			// code "3" looks up "3".
			Integer resId = resourceIds.get((prefix.equals("no_") ? "" : prefix)  + returnCode);
			// if the resource id exists
			if (resId != null) {
				// get the message of the return code
				returnMsg = resources.getText(resId).toString();
			}
			// no message is known for this return code
			else {
				// This also turns an empty string into null, which the branches below read as "not
				// found".
				returnMsg = null;
			}
			
			if (!prefix.equals("")) {
				// prefixed messages are returned without the return code
				if (returnMsg != null) {
					return returnMsg;
				}
				// A prefixed kind with an unknown code gets the general text with the code
				// appended. For example, "forceLogout" with "9" gives the general text plus "
				// (9)".
				returnMsg = resources.getText(R.string.returncode_general)
						.toString();
			} else if (returnMsg == null) {
				// With no prefix, the general text stands in only when the lookup failed; found
				// text is kept.
				returnMsg = resources.getText(R.string.returncode_general)
						.toString();
			}
			// Unprefixed results always show the code: kind "login" with code "-1" gives the -1
			// resource text plus " (-1)".
			return returnMsg + " (" + returnCode + ")";
			
		}
		
		return returnMsg;
	}

	/**
	 * Maps a message kind to its key prefix. Matching is exact and case-sensitive, any other kind
	 * gets "", and a null kind throws NullPointerException.
	 */
	private static String getKeyPrefix(String message) {
		if (message.equals("forceLogout"))
			return "forcelogout_";
		if (message.equals("changePwd"))
			return "changepwd_";
		// "no_" is never used as key text; resolveMessage only needs it to be non-empty so that
		// found text is returned without the code.
		if (message.equals("noTrade"))
			return "no_";
		return "";
	}
}
