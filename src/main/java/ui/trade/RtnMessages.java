/*
 * Maps server return codes to Android string resource ids and turns a code into display text. A
 * static block fills the table once, when the class loads. getMessage looks up the code and reads
 * the matching string from the given Resources. Codes not in the table fall back to the
 * unknown-result text with the code appended in brackets. Several codes share one resource, and
 * the 004xx codes point to differently named strings.
 */
package ui.trade;

import android.content.res.Resources;

import com.telvezo.ssplus.android.huajin.R;

import java.util.HashMap;

public class RtnMessages {

    /**
     * The keys are code strings and the values are R.string ids. The map is public, static and
     * mutable, so any entry put here later takes part in getMessage lookups. It is a plain HashMap
     * with no synchronization.
     */
    public static HashMap<String, Integer> resourceIdsByCode = new HashMap<>();

    static {
        // Each RTN00000 to RTN00221 code listed here maps to the string resource of the same name.
        // Codes in the range that are not listed, such as RTN00101, get no entry and fall through
        // to the fallback in getMessage.
        resourceIdsByCode.put("RTN00000", R.string.RTN00000);
        resourceIdsByCode.put("RTN00001", R.string.RTN00001);
        resourceIdsByCode.put("RTN00002", R.string.RTN00002);
        resourceIdsByCode.put("RTN00003", R.string.RTN00003);
        resourceIdsByCode.put("RTN00004", R.string.RTN00004);
        resourceIdsByCode.put("RTN00005", R.string.RTN00005);
        resourceIdsByCode.put("RTN00006", R.string.RTN00006);
        resourceIdsByCode.put("RTN00100", R.string.RTN00100);
        resourceIdsByCode.put("RTN00102", R.string.RTN00102);
        resourceIdsByCode.put("RTN00103", R.string.RTN00103);
        resourceIdsByCode.put("RTN00201", R.string.RTN00201);
        resourceIdsByCode.put("RTN00202", R.string.RTN00202);
        resourceIdsByCode.put("RTN00203", R.string.RTN00203);
        resourceIdsByCode.put("RTN00204", R.string.RTN00204);
        resourceIdsByCode.put("RTN00205", R.string.RTN00205);
        resourceIdsByCode.put("RTN00206", R.string.RTN00206);
        resourceIdsByCode.put("RTN00207", R.string.RTN00207);
        resourceIdsByCode.put("RTN00208", R.string.RTN00208);
        resourceIdsByCode.put("RTN00209", R.string.RTN00209);
        resourceIdsByCode.put("RTN00210", R.string.RTN00210);
        resourceIdsByCode.put("RTN00211", R.string.RTN00211);
        resourceIdsByCode.put("RTN00212", R.string.RTN00212);
        resourceIdsByCode.put("RTN00213", R.string.RTN00213);
        resourceIdsByCode.put("RTN00214", R.string.RTN00214);
        resourceIdsByCode.put("RTN00215", R.string.RTN00215);
        resourceIdsByCode.put("RTN00216", R.string.RTN00216);
        resourceIdsByCode.put("RTN00217", R.string.RTN00217);
        resourceIdsByCode.put("RTN00218", R.string.RTN00218);
        resourceIdsByCode.put("RTN00219", R.string.RTN00219);
        resourceIdsByCode.put("RTN00220", R.string.RTN00220);
        resourceIdsByCode.put("RTN00221", R.string.RTN00221);

        // Four aliases (unknown, RTN_UNKNOWN, connection and RTN_CONNECTION) all resolve to the
        // one RTN_UNKNOWN text, so connection failures show the same message as unknown results.
        // Only timeout has its own string.
        resourceIdsByCode.put("unknown", R.string.RTN_UNKNOWN);
        resourceIdsByCode.put("RTN_UNKNOWN", R.string.RTN_UNKNOWN);
        resourceIdsByCode.put("connection", R.string.RTN_UNKNOWN);
        resourceIdsByCode.put("RTN_CONNECTION", R.string.RTN_UNKNOWN);
        resourceIdsByCode.put("timeout", R.string.RTN_TIMEOUT);

        // Codes RTN00401 to RTN00407 map to eipoalert message strings, not to resources named
        // after the code.
        resourceIdsByCode.put("RTN00401", R.string.eipoalert_message_closed);
        resourceIdsByCode.put("RTN00402", R.string.eipoalert_message_subscribed);
        resourceIdsByCode.put("RTN00403", R.string.eipoalert_message_maginexceed);
        resourceIdsByCode.put("RTN00404", R.string.eipoalert_message_postponed);
        resourceIdsByCode.put("RTN00405", R.string.eipoalert_message_infoupdated);
        resourceIdsByCode.put("RTN00406", R.string.eipoalert_message_maxloanexceed);
        resourceIdsByCode.put("RTN00407", R.string.eipoalert_message_validationfailed);
    }

    /**
     * The lookup is a single HashMap.get, which accepts a null key and returns null. For example,
     * getMessage("RTN00101", res) finds no id and returns the RTN_UNKNOWN text followed by ":
     * [RTN00101]". A null code gives the same text with "[null]". A null resources throws
     * NullPointerException, because getText is reached on every path.
     */
    public static String getMessage(final String code, final Resources resources) {
        final Integer resourceId = resourceIdsByCode.get(code);
        String message = resourceId != null
                ? resources.getText(resourceId).toString()
                : null;
        // message is null only when the code had no table entry. A mapped id goes through getText,
        // which returns text rather than null.
        if (message == null) {
            message = resources.getText(R.string.RTN_UNKNOWN) + ": " + "[" + code + "]";
        }
        return message;
    }
}
