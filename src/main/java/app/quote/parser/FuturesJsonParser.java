/*
 * Parses futures JSON replies into plain Java collections. parseTradeMonths maps each contract
 * code to its trading months. parseTimestampedQuotes reads only the first element of an array,
 * giving a timestamp followed by quote maps. parseMarketStatus and parseList copy every field of
 * each "content" object as a string, and parseMarketStatus also stamps the top-level market status
 * onto each row. Each method catches JSONException, prints it and returns what it built before the
 * failure.
 */
package app.quote.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import json.JsonArray;
import json.JsonObject;

import org.json.JSONException;

public class FuturesJsonParser
{
    /**
     * Static, unlike the other methods here, so it can be called without an instance.
     */
    public static HashMap<String, ArrayList<String>> parseTradeMonths(String json)
    {
        HashMap<String, ArrayList<String>> returnMap = new HashMap();
        try {
            JsonObject jsonObject = new JsonObject(json);
            JsonArray contentArray = jsonObject.getArray("content");
            int size = contentArray.length();
            for (int i = 0; i < size; i++) {
                ArrayList<String> monthList = new ArrayList();
                jsonObject = contentArray.getObject(i);
                String code = jsonObject.getString("FutCode");
                JsonArray monthArray = jsonObject.getArray("TradeMthList");
                int mSize = monthArray.length();
                for (int j = 0; j < mSize; j++) {
                    String month = monthArray.getString(j);
                    monthList.add(month);
                }
                // A FutCode that appears twice keeps only the months of its last entry.
                returnMap.put(code, monthList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnMap;
    }

    public ArrayList<Object> parseTimestampedQuotes(String json)
    {
        ArrayList<Object> returnArray = new ArrayList();
        ArrayList<HashMap<String, String>> quotesArray = new ArrayList();
        try {
            JsonArray superJsonArray = new JsonArray(json);
            // An empty outer array skips everything and returns an empty list; otherwise the
            // result is [timestamp, quote list], and only element 0 of the outer array is read.
            if (superJsonArray.length() > 0) {
                JsonObject jsonObject = superJsonArray.getObject(0);

                String timestamp = jsonObject.getString("Timestamp");
                returnArray.add(timestamp);

                JsonArray jsonArray = jsonObject.getArray("MultiQuote");
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> quoteMap = new HashMap();
                    JsonObject quote = jsonArray.getObject(i);
                    Iterator<String> keys = quote.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        quoteMap.put(key, quote.getString(key));
                    }
                    quotesArray.add(quoteMap);
                }
                // The quote list is added only after every quote has parsed, so a failure inside
                // the loop leaves a result holding just the timestamp.
                returnArray.add(quotesArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    public ArrayList<HashMap<String, String>> parseMarketStatus(String json) {
        ArrayList<HashMap<String, String>> returnList = new ArrayList();
        try {
            JsonObject jsonObject = new JsonObject(json);
            String marketStatus = jsonObject.getString("FutMktStatus");
            // A missing or empty status becomes "0", so every row gets a non-empty value.
            if ((marketStatus == null) || (marketStatus.equals(""))) marketStatus = "0";
            JsonArray jsonArray = jsonObject.getArray("content");
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap();
                JsonObject content = jsonArray.getObject(i);
                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, content.getString(key));
                }
                // This is put after the row's own keys, so it replaces any FutMktStatus field the
                // row already carried.
                map.put("FutMktStatus", marketStatus);
                returnList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnList;
    }

    public ArrayList<HashMap<String, String>> parseList(String json) {
        ArrayList<HashMap<String, String>> outerList = new ArrayList();
        try {
            JsonObject jsonObject = new JsonObject(json);
            JsonArray contentArray = jsonObject.getArray("content");
            for (int i = 0; i < contentArray.length(); i++) {
                HashMap<String, String> contentMap = new HashMap();
                JsonObject content = contentArray.getObject(i);
                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values are stored through getString, so numbers and nested values reach the
                    // caller as strings.
                    contentMap.put(key, content.getString(key));
                }
                outerList.add(contentMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return outerList;
    }
}
