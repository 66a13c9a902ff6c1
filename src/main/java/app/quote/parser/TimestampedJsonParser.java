/*
 * Reads a JSON object holding a lowercase "timestamp" and a "content" array into a two-element
 * list: the timestamp, then one string-valued map per content element. An empty object yields an
 * empty list, and a JSONException after the timestamp is read leaves a list holding only the
 * timestamp.
 */
package app.quote.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import json.JsonArray;
import json.JsonObject;

import org.json.JSONException;

public class TimestampedJsonParser
{
    public ArrayList<Object> parseTimestampedContent(String json)
    {
        ArrayList<Object> returnArray = new ArrayList();
        ArrayList<HashMap<String, String>> quotesArray = new ArrayList();
        try {
            JsonObject jsonObject = new JsonObject(json);
            if (jsonObject.length() > 0) {
                String timestamp = jsonObject.getString("timestamp");
                returnArray.add(timestamp);

                JsonArray jsonArray = jsonObject.getArray("content");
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
                returnArray.add(quotesArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnArray;
    }
}
