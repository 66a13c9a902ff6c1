/*
 * Static helpers for chart screens that build future contract codes and their display names, fetch
 * quote JSON, request chart data, and manage quote subscriptions. init must run first: it reads
 * the futures options resource and fills futureCodes and codeNames, and only then sets appContext,
 * which fetchQuoteMap checks. toDisplayCode, isNextMonthContract and getFutureName read the
 * codeNames cache to label contracts. Chart data goes from buildChartRequest, which turns the
 * interval and chart type into a servlet URL and parameters, to requestChartData, which adds
 * credentials, posts, and may append one extra daily row. subscribeQuote and unsubscribeQuote
 * share two one-element buffers, guarded by the lock on pendingCodes.
 */
package app.chart;

import android.content.Context;

import app.chart.indicator.IndicatorUtils;
import app.fragment.RefreshContentFragment;
import json.JsonArray;
import json.JsonObject;
import app.util.MarketCodeUtil;
import app.server.ServerSession;
import app.server.StreamingManager;
import message.AppLog;
import com.talrotia.global.MQS;
import com.talrotia.network.http.HTTPConnectController;
import com.talrotia.network.http.HTTPConnectController.ReqTypeOfChart;
import com.telvezo.ssplus.android.huajin.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONException;

/**
 * Centralizes helper utilities used by chart.
 */
public class ChartHelper {
    static HTTPConnectController connectController = new HTTPConnectController();

    // Cache resolved future codes to their display names.
    private static HashMap<String, String> codeNames = new HashMap<String, String>();
    /**
     * Stays null until initCodeList runs, so getFutureCodes returns null before init.
     */
    private static ArrayList<String> futureCodes;
    /**
     * Written only after the code list is built, so any thread that sees it non-null also sees
     * futureCodes and codeNames filled; fetchQuoteMap returns an empty map while it is null.
     */
    static volatile Context appContext;

    // Reused buffers for single-code subscribe and unsubscribe requests.
    private static ArrayList<String> pendingCodes = new ArrayList<String>(1);
    /**
     * Both buffers are cleared and refilled inside synchronized (pendingCodes), so this list
     * relies on that same lock.
     */
    private static ArrayList<String> pendingIds = new ArrayList<String>(1);

    /**
     * Takes characters 1 to 3 of each option as the base code; from the eleventh option on, the
     * key becomes characters 1 to 2 plus "1" and the label "*". For each key it adds "key.month"
     * for at most the first two trading months and caches the names "F"+key+"1"/"2"+label.
     * Example: option index 0 with base HSI and months [a, b] gives HSI.a and HSI.b named FHSI1
     * and FHSI2; at index 12, base HHI gives key HH1, so HH1.a is named FHH11*.
     */
    public static ArrayList<String> buildCodeList(String[] options) {
        ArrayList<String> codes = new ArrayList<String>();
        ArrayList<String> seen = new ArrayList<String>();

        for (int i = 0; i < options.length; i++) {
            // Each option must be at least four characters long, or substring throws.
            String baseCode = options[i].substring(1, 4);
            String exchange = baseCode;
            String label = "";

            if (i > 9) {
                exchange = options[i].substring(1, 3) + "1";
                label = "*";
            }

            HashMap<String, ArrayList<String>> contracts = MQS.futuresTradingMonths;

            // With no trading-month table loaded, every option is skipped and the result is empty.
            if (contracts == null || contracts.size() <= 0) {
                continue;
            }

            ArrayList<String> months = null;

            // The derived key is tried first; the base code is the fallback, and for the first ten
            // options both are the same string.
            if (contracts.containsKey(exchange) && contracts.get(exchange) != null) {
                months = contracts.get(exchange);
            } else {
                months = contracts.get(baseCode);
            }

            // seen holds keys before any MCH renaming, so the same key from a later option is not
            // added twice.
            if (months == null || months.size() <= 0 || seen.contains(exchange)) {
                continue;
            }

            seen.add(exchange);

            if (months.size() > 1) {
                String firstCode = exchange + "." + months.get(0);
                String secondCode = exchange + "." + months.get(1);

                codes.add(firstCode);
                codes.add(secondCode);

                // From the seventeenth option on, only the cached display name uses MCH; the codes
                // already added keep the derived key.
                if (i >= 16) {
                    exchange = "MCH";
                }

                codeNames.put(firstCode, "F" + exchange + "1" + label);
                codeNames.put(secondCode, "F" + exchange + "2" + label);
            } else {
                String code = exchange + "." + months.get(0);

                codes.add(code);

                if (i >= 16) {
                    exchange = "MCH";
                }

                codeNames.put(code, "F" + exchange + "1" + label);
            }
        }

        return codes;
    }

    /**
     * Copies every key of the first object in the JSON array as a string. An empty array gives an
     * empty map, and on a JSONException any entries copied before the failure stay in the map.
     */
    public static HashMap<String, String> parseQuoteJson(String json) {
        HashMap<String, String> quote = new HashMap();

        try {
            Iterator<String> keys;
            JsonArray jsonArray = new JsonArray(json);

            if (jsonArray.length() > 0) {
                JsonObject jsonObj = jsonArray.getJsonObject(0);
                for (keys = jsonObj.keys(); keys.hasNext();) {
                    String key = keys.next();
                    quote.put(key, jsonObj.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return quote;
    }

    public static HashMap<String, String> fetchQuoteMap(String code) {
        if (appContext != null) {
            // The quote endpoint comes from the free_quote string resource, with the code appended
            // as the code query parameter.
            String uri = appContext.getResources().getString(R.string.free_quote) + "?code=" + code;
            String jsonReturn = ChartHelper.requestJson(uri);
            return parseQuoteJson(jsonReturn);
        } else {
            return new HashMap<String, String>();
        }
    }

    /**
     * Returns the first response line that contains "{", or "" when the request gives no lines or
     * none of them contains a brace.
     */
    public static String requestJson(String url) {
        String strReturn = null;

        HTTPConnectController con = new HTTPConnectController();
        List<String> ret = con.getLines(url, null, false);

        if (ret != null && ret.size() > 0) {
            for (String s : ret) {
                // Ignore response lines that do not contain the JSON payload.
                if (s.indexOf("{") < 0) {
                    continue;
                }

                strReturn = s;
                break;
            }
        }

        if (strReturn == null) {
            strReturn = "";
        }

        return strReturn;
    }

    /**
     * Expects a display name from toDisplayCode: "FHSI2" has '2' at index 4 and gives 1, while
     * "FHSI1" gives 0. Null or codes of four characters or fewer give 0.
     */
    public static int isNextMonthContract(String code) {
        int isForNext = 0;

        // Next-month contracts are identified by the contract month character.
        if (code != null && code.length() > 4 && code.charAt(4) == '2') {
            isForNext = 1;
        }

        return isForNext;
    }

    public static ArrayList<String> getFutureCodes() {
        return futureCodes;
    }

    /**
     * Looks up the part before the first dot, with each "1"-suffixed key mapping to the same name
     * as its base (HS1 to HSI, and so on), then appends the spot or next month qualifier in
     * parentheses. A code without a dot returns ""; a null code throws.
     */
    public static String getFutureName(String code) {
        int[] nameIds = {
                R.string.future_hsi, R.string.future_mhi, R.string.future_hhi, R.string.future_mch, R.string.future_vhs };

        int endIndex = code.indexOf(".");
        if (endIndex < 0)
            return "";

        String futCode = code.substring(0, endIndex);
        int nameId = 0;

        if ("HSI".equalsIgnoreCase(futCode)) {
            nameId = nameIds[0];
        } else if ("MHI".equalsIgnoreCase(futCode)) {
            nameId = nameIds[1];
        } else if ("HHI".equalsIgnoreCase(futCode)) {
            nameId = nameIds[2];
        } else if ("MCH".equalsIgnoreCase(futCode)) {
            nameId = nameIds[3];
        } else if ("VHS".equalsIgnoreCase(futCode)) {
            nameId = nameIds[4];
        } else if ("HS1".equalsIgnoreCase(futCode)) {
            nameId = nameIds[0];
        } else if ("HH1".equalsIgnoreCase(futCode)) {
            nameId = nameIds[2];
        } else if ("MH1".equalsIgnoreCase(futCode)) {
            nameId = nameIds[1];
        } else if ("MC1".equalsIgnoreCase(futCode)) {
            nameId = nameIds[3];
        }

        String nameFut = MQS.appResources.getString(nameId);
        String monthQual = MQS.appResources.getString(R.string.future_spot_month);

        // A code missing from codeNames is checked as it stands, so its fifth character decides;
        // for a three-letter prefix that is the first character after the dot.
        if (ChartHelper.isNextMonthContract(ChartHelper.toDisplayCode(code)) == 1) {
            monthQual = MQS.appResources.getString(R.string.future_next_month);
        }
        nameFut = nameFut + "(" + monthQual + ")";

        return nameFut;
    }

    public static String[] getFuturesOptions(Context context) {
        return context.getResources().getStringArray(R.array.futures_options2);
    }

    /**
     * The four HSIS index codes lose their five-character "HSIS." prefix, so "HSIS.HSI" becomes
     * "HSI". Future codes cached by buildCodeList map to their names, and any other code is
     * returned unchanged.
     */
    public static String toDisplayCode(String code) {
        if ("HSIS.HSI".equals(code) || "HSIS.CEI".equals(code) || "HSIS.CCI".equals(code) || "HSIS.VHS".equals(code)) {
            return code.substring(5);
        }

        if (codeNames.containsKey(code)) {
            return codeNames.get(code);
        }

        return code;
    }

    /**
     * Market code 1 maps to Future, 0 and 10 map to Stock, and every other value maps to Index.
     */
    public static ReqTypeOfChart getChartType(String code) {
        int marketCode = MarketCodeUtil.getMarketCode(code);
        switch (marketCode) {
        case 1:
            return ReqTypeOfChart.Future;
        case 0:
        case 10:
            return ReqTypeOfChart.Stock;
        default:
            return ReqTypeOfChart.Index;
        }
    }

    /**
     * Replaces futureCodes but never clears codeNames, so names from earlier builds stay cached.
     */
    protected static void initCodeList(String[] options) {
        futureCodes = ChartHelper.buildCodeList(options);
    }

    /**
     * Double-checked locking, so the list is built once; later calls are ignored, even with a
     * different context.
     */
    public static void init(Context context) {
        if (appContext == null) {
            synchronized (ChartHelper.class) {
                if (appContext == null) {
                    ChartHelper.initCodeList(getFuturesOptions(context));
                    appContext = context;
                }
            }
        }
    }

    /**
     * Adds credentials to strParam: streaming users send their account id and access token, and
     * others send a fixed user with the cached token and isDelay=y. Streaming users and short
     * intervals get the posted lines unchanged. Otherwise a daily record is fetched and, if its
     * required values are present, appended as one extra comma-separated row.
     */
    protected static List<String> requestChartData(String code, String interval, ReqTypeOfChart chartReqType, String chartURL, String strParam, boolean isSupportCache) {
        List<String> chartLines = null;

        if (MQS.isStreamingUser()) {
            strParam += (HTTPConnectController.UID_PARAM + ServerSession.accountId + HTTPConnectController.TOKEN_PARAM + ServerSession.accessToken);
        } else {
            strParam += (HTTPConnectController.UID_PARAM + "BMPuser" + HTTPConnectController.TOKEN_PARAM + ServerSession.cachedToken + "&isDelay=y");
        }

        chartLines = HTTPConnectController.postForLines(chartURL, strParam, null, isSupportCache);

        if (MQS.isStreamingUser() || !IndicatorUtils.isLongPeriod(interval)) {
            return chartLines;
        }

        List<String> chartString = ServerSession.fetchList("http://mcontent.example/content/tq/daily_chart_data.php?code=" + code);
        if (null == chartString || chartString.size() <= 0) {
            return chartLines;
        }

        // The second, third and fourth entries of the daily response hold the date, the
        // comma-separated field ids and the matching values.
        String date = chartString.get(1);
        String fid = chartString.get(2);
        String fvalue = chartString.get(3);

        String[] fidArr = fid.split("\\,");
        String[] fvalueArr = fvalue.split("\\,");
        // Pads the values to seven entries with "", so fields with no value read as empty rather
        // than out of range.
        String[] fvalueStringArr = new String[7];

        for (int j = 0; j < fvalueStringArr.length; j++) {
            if (j < fvalueArr.length) {
                fvalueStringArr[j] = fvalueArr[j];
            } else {
                fvalueStringArr[j] = "";
            }
        }

        boolean isHasValue = true;

        // Dates look like "dd/MM/yyyy HH:mm" and are read in GMT+08:00; the first column becomes
        // epoch milliseconds, and a parse failure returns the server lines unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

        long dateLong;
        try {
            dateLong = sdf.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return chartLines;
        }

        String[] strArr = new String[6];
        strArr[0] = String.valueOf(dateLong);

        // Fields 54, 41, 42 and 34 fill columns 1 to 4, and an empty value in any of them drops
        // the row. Column 5 comes from field 37 for Index charts and 38 otherwise, and may be
        // empty.
        for (int i = 0; i < fidArr.length; i++) {
            String tid = fidArr[i];
            if (tid.equals("54")) {
                if (fvalueStringArr[i].equals("")) {
                    isHasValue = false;
                    break;
                } else {
                    strArr[1] = fvalueStringArr[i];
                }
            }
            if (tid.equals("41")) {
                if (fvalueStringArr[i].equals("")) {
                    isHasValue = false;
                    break;
                } else {
                    strArr[2] = fvalueStringArr[i];
                }
            }
            if (tid.equals("42")) {
                if (fvalueStringArr[i].equals("")) {
                    isHasValue = false;
                    break;
                } else {
                    strArr[3] = fvalueStringArr[i];
                }
            }
            if (tid.equals("34")) {
                if (fvalueStringArr[i].equals("")) {
                    isHasValue = false;
                    break;
                } else {
                    strArr[4] = fvalueStringArr[i];
                }
            }

            if (chartReqType.equals(ReqTypeOfChart.Index)) {
                if (tid.equals("37")) {
                    strArr[5] = fvalueStringArr[i];
                }
            } else {
                if (tid.equals("38")) {
                    strArr[5] = fvalueStringArr[i];
                }
            }
        }

        // Joins the six columns with commas and no trailing comma, for example "t,a,b,c,d,e", then
        // appends the row after the server lines, creating the list if the post returned null.
        if (isHasValue) {
            String str = "";
            for (int j = 0; j < strArr.length; j++) {
                if (5 == j) {
                    str += strArr[j];
                } else {
                    str += strArr[j] + ",";
                }
            }

            if (chartLines == null) {
                chartLines = new ArrayList<String>();
            }
            chartLines.add(str);
        }

        return chartLines;
    }

    /**
     * Drops the first character of the interval, so "I15" becomes "15", and picks the servlet for
     * the chart type. An interval that is null, empty or not in either recognised set makes no
     * request and returns null.
     */
    public static List<String> buildChartRequest(String code, String interval, ReqTypeOfChart chartReqType, boolean reqDelayData) {
        List<String> chartString = null;

        String intervalCode;
        if (null != interval && interval.length() > 0) {
            intervalCode = interval.substring(1);
        } else {
            intervalCode = null;
        }

        String chartURL = HTTPConnectController.SEC_SERVLET_URL;
        String urlTypePara = HTTPConnectController.MIN_TYPE_PARAM;
        String codeParam = code;

        String strParam;
        switch (chartReqType) {
        case Index:
            // Index codes send only the text after the first dot, so "HSIS.HSI" is sent as "HSI".
            String codeTemp = code;
            urlTypePara = HTTPConnectController.MIN_TYPE_PARAM;
            chartURL = HTTPConnectController.INDEX_SERVLET_URL;
            int pos = codeTemp.indexOf(".");
            codeTemp = codeTemp.substring(pos + 1);
            strParam = urlTypePara;
            codeParam = codeTemp;
            break;
        case Future:
            chartURL = HTTPConnectController.FUT_SERVLET_URL;
            urlTypePara = HTTPConnectController.MIN_TYPE_PARAM;
            strParam = urlTypePara;
            break;
        case Stock:
            urlTypePara = HTTPConnectController.MIN_TYPE_PARAM;
            chartURL = HTTPConnectController.SEC_SERVLET_URL;
            strParam = urlTypePara;
            break;
        default:
            strParam = "";
            break;
        }

        if ("100".equalsIgnoreCase(intervalCode) || "1".equalsIgnoreCase(intervalCode) || "5S2".equalsIgnoreCase(intervalCode)

        || "15".equalsIgnoreCase(intervalCode) || "30".equalsIgnoreCase(intervalCode) || "60".equalsIgnoreCase(intervalCode)

        || "101".equalsIgnoreCase(intervalCode) || "102".equalsIgnoreCase(intervalCode) || "103".equalsIgnoreCase(intervalCode) || "104".equalsIgnoreCase(intervalCode)
                || "105".equalsIgnoreCase(intervalCode)
                || "5".equalsIgnoreCase(intervalCode) || "3".equalsIgnoreCase(intervalCode) || "10".equalsIgnoreCase(intervalCode) || "1A".equalsIgnoreCase(intervalCode)
                || "3A".equalsIgnoreCase(intervalCode) || "5A".equalsIgnoreCase(intervalCode) || "10A".equalsIgnoreCase(intervalCode) || "15A".equalsIgnoreCase(intervalCode) || "30A".equalsIgnoreCase(intervalCode)

                || "60A".equalsIgnoreCase(intervalCode)) {
            // "5S2" is sent as 5; an "A" variant such as "15A" is sent as 15.
            if ("5S2".equalsIgnoreCase(intervalCode)) {
                intervalCode = "5";
            }

            // Send "A" intervals without the trailing "A".
            if (intervalCode.endsWith("A")) {
                intervalCode = intervalCode.substring(0, intervalCode.length() - 1);
            }

            // reqDelayData picks TODAY_PARAM; otherwise NOT_TODAY_PARAM is sent.
            if (reqDelayData) {
                strParam += (intervalCode + "&limit=200" + HTTPConnectController.CODE_PARAM + codeParam + HTTPConnectController.TODAY_PARAM);
            } else {
                strParam += (intervalCode + "&limit=200" + HTTPConnectController.CODE_PARAM + codeParam + HTTPConnectController.NOT_TODAY_PARAM);

            }

            // Removes the first character of the assembled string, which comes from
            // MIN_TYPE_PARAM.
            strParam = strParam.substring(1);
            chartString = requestChartData(code, interval, chartReqType, chartURL, strParam, true);

        } else if ("5S1".equalsIgnoreCase(intervalCode) || "1001".equalsIgnoreCase(intervalCode)) {
            String txnInterval = intervalCode;
            if ("5S1".equalsIgnoreCase(intervalCode)) {
                txnInterval = "5";
            }
            // These two intervals always send TODAY_PARAM whatever reqDelayData is, and "5S1" is
            // sent as 5.
            strParam += (txnInterval + "&limit=200" + HTTPConnectController.CODE_PARAM + codeParam + HTTPConnectController.TODAY_PARAM);

            strParam = strParam.substring(1);
            chartString = requestChartData(code, interval, chartReqType, chartURL, strParam, true);

        }

        return chartString;
    }

    /**
     * Does nothing, apart from a log entry, when the session is not ready, and does nothing for a
     * null or empty code. The subscribe call stays inside the lock because it receives the shared
     * buffers themselves.
     */
    public static void subscribeQuote(String code, String indexId, String callbackVar) {
        if (!ServerSession.isSessionReady()) {
            AppLog.d(1, "ChartCommandsubscribeSSData()");
            return;
        }

        if (code != null && code.length() != 0) {
            Vector<String> dataCodeGroups;
            synchronized (pendingCodes) {
                pendingCodes.clear();
                pendingIds.clear();
                pendingCodes.add(code);
                pendingIds.add(indexId);
                dataCodeGroups = MQS.expandCodeGroups(pendingIds, false, pendingCodes);

                StreamingManager.client.getConnection().subscribe("1", pendingCodes, dataCodeGroups, callbackVar);
            }
        }

    }

    /**
     * Skips the server call when there is no connection but still prunes sharedSubscriptions. It
     * removes every entry equal to indexId, drops a group whose list becomes empty, then drops
     * the code when it has no groups left.
     */
    public static void unsubscribeQuote(String code, String indexId) {
        if (code == null || code.length() == 0) {
            return;
        }

        synchronized (pendingCodes) {
            pendingCodes.clear();
            pendingIds.clear();
            pendingCodes.add(code);
            pendingIds.add(indexId);
            Vector<String> dataCodeGroups = MQS.expandCodeGroups(pendingIds, false, pendingCodes);
            // The server unsubscribe is skipped without a connection, but the shared subscription
            // map below is still pruned.
            if (StreamingManager.client.getConnection() != null) {
                StreamingManager.client.getConnection().unsubscribe(pendingCodes, dataCodeGroups);
            }

            // Each expanded group is pruned on its own, and the code's entry is looked up again
            // each time because an earlier pass may have removed it.
            for (int s = 0; s < dataCodeGroups.size(); s++) {
                if ((RefreshContentFragment.sharedSubscriptions.get(code)) != null) {
                    List<String> associates = RefreshContentFragment.sharedSubscriptions.get(code).get(dataCodeGroups.get(s));
                    if (associates != null) {
                        int index = associates.indexOf(indexId);

                        // Repeats indexOf so duplicate entries of indexId are all removed.
                        while (index >= 0) {
                            associates.remove(index);
                            index = associates.indexOf(indexId);
                        }

                        if (associates.isEmpty()) {
                            RefreshContentFragment.sharedSubscriptions.get(code).remove(dataCodeGroups.get(s));
                        }

                        if (RefreshContentFragment.sharedSubscriptions.get(code).isEmpty())
                            RefreshContentFragment.sharedSubscriptions.remove(code);
                    }
                }

            }
        }

    }
}
