/*
 * Reads the "content" array of a JSON object into one map per element. Each value is kept as the
 * object returned by get rather than converted to a string. Both public methods do this same work:
 * they return an empty list for an empty array and, after printing the exception, a partial list
 * if parsing fails.
 */
package app.quote.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import json.JsonArray;
import json.JsonObject;

import org.json.JSONException;

public class JsonHashMapParser
{
    public ArrayList<HashMap<String, Object>> parseRecordMaps(String json)
    {
        ArrayList<HashMap<String, Object>> returnList = new ArrayList();
        try {
            JsonObject jsonObject = new JsonObject(json);
            JsonArray contentArray = jsonObject.getArray("content");
            for (int i = 0; i < contentArray.length(); i++) {
                HashMap<String, Object> contentMap = new HashMap();
                JsonObject content = contentArray.getObject(i);
                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Raw values are kept, so callers must cast each field according to its JSON
                    // type.
                    contentMap.put(key, content.get(key));
                }
                returnList.add(contentMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnList;
    }

    public ArrayList<HashMap<String, Object>> parseContentMaps(String json) {
        ArrayList<HashMap<String, Object>> returnList = new ArrayList();
        try {
            JsonObject jsonObject = new JsonObject(json);
            JsonArray contentArray = jsonObject.getArray("content");
            for (int i = 0; i < contentArray.length(); i++) {
                HashMap<String, Object> contentMap = new HashMap();
                JsonObject content = contentArray.getObject(i);
                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Same copying as parseRecordMaps: each key of the element keeps its raw
                    // value.
                    contentMap.put(key, content.get(key));
                }
                returnList.add(contentMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnList;
    }
}
