/*
 * Turns JSON text into a flat string map.
 */
package app.info;

import java.util.HashMap;
import java.util.Iterator;

import json.JsonArray;
import json.JsonObject;
import org.json.JSONException;

public class JsonUtils {

    /**
     * Parses jsonStr as an array and copies every key of its first object into the map as a
     * string. On a JSONException it returns whatever was added before the failure, often an empty
     * map.
     */
    public static HashMap<String, String> parseToMap(String jsonStr) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JsonArray jsonArray = new JsonArray(jsonStr);
            JsonObject jsonObj = jsonArray.getJsonObject(0);

            Iterator keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                map.put(key, jsonObj.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
}
