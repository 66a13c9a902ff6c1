/*
 * Converts a top-level JSON array of flat objects into maps of string values. parseRecords copies
 * every object, while filterRecords keeps only the objects whose "hl" field contains the given
 * text. On a JSONException the first prints it and the second drops it without output; both return
 * the records collected up to that point.
 */
package app.quote.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import json.JsonArray;
import json.JsonObject;

import org.json.JSONException;

public class JsonRecordParser
{
    public ArrayList<HashMap<String, String>> parseRecords(String json)
    {
        ArrayList<HashMap<String, String>> returnList = new ArrayList();
        try {
            JsonArray jsonArray = new JsonArray(json);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JsonObject jsonObject = jsonArray.getObject(i);
                Iterator<String> keys = jsonObject.keys();
                HashMap<String, String> map = new HashMap();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, jsonObject.getString(key));
                }
                returnList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnList;
    }

    // Keeps only records whose "hl" value contains the filter.
    public ArrayList<HashMap<String, String>> filterRecords(String json, String filter) {
        ArrayList<HashMap<String, String>> returnList = new ArrayList();
        try {
            JsonArray jsonArray = new JsonArray(json);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JsonObject jsonObject = jsonArray.getObject(i);
                Iterator<String> keys = jsonObject.keys();

                HashMap<String, String> map = new HashMap();

                boolean put = true;
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The match is a substring test: with filter "AB", hl "XABY" gives indexOf 1
                    // and is kept, "XYZ" gives -1 and is dropped, and an empty filter matches
                    // every value. An object without an "hl" key keeps put true and is added.
                    if ((key.equals("hl")) &&
                        (jsonObject.getString(key).indexOf(filter) < 0)) {
                        // Keys copied before "hl" are lost here, because the partial map is never
                        // added once put is false.
                        put = false;
                        break;
                    }

                    map.put(key, jsonObject.getString(key));
                }

                if (put) returnList.add(map);
            }
        } catch (JSONException e) {
        }
        return returnList;
    }
}
