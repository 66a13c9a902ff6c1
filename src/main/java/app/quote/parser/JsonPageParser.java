/*
 * Unpacks paged and coded JSON replies into positional lists whose last element is the content
 * rows, each a map of raw values. parsePage yields [pageno, noofpage, rows]. parseCodeList yields
 * [code, name, rows] and picks the name field from the language MQS reports. Entries are appended
 * as they are read, so after a JSONException the list can hold fewer than three items and callers
 * must check its size.
 */
package app.quote.parser;

import com.talrotia.global.MQS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import json.JsonArray;
import json.JsonObject;

import org.json.JSONException;

public class JsonPageParser
{
    public ArrayList<Object> parsePage(String json)
    {
        ArrayList<Object> returnList = new ArrayList();
        ArrayList<HashMap<String, Object>> list = new ArrayList();
        try {
            JsonObject jsonObject = new JsonObject(json);
            returnList.add(jsonObject.getString("pageno"));
            returnList.add(jsonObject.getString("noofpage"));
            JsonArray jsonArray = jsonObject.getArray("content");
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, Object> map = new HashMap();
                JsonObject content = jsonArray.getObject(i);
                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, content.get(key));
                }
                list.add(map);
            }
            // Rows are appended only after the whole content array is read, so a failure partway
            // through the array leaves no row list at all.
            returnList.add(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnList;
    }

    public ArrayList<Object> parseCodeList(String json) {
        ArrayList<Object> returnList = new ArrayList();
        ArrayList<HashMap<String, Object>> list = new ArrayList();
        try {
            JsonObject jsonObject = new JsonObject(json);
            returnList.add(jsonObject.getString("code"));
            // "sc" selects namesc, "en" selects nameeng, and any other language falls through to
            // nametc.
            returnList.add(MQS.isLanguage("sc") ? jsonObject.getString("namesc") : MQS.isLanguage("en") ? jsonObject.getString("nameeng") : jsonObject.getString("nametc"));

            JsonArray jsonArray = jsonObject.getArray("content");
            for (int i = 0; i < jsonArray.length(); i++)
            {
                HashMap<String, Object> map = new HashMap();
                JsonObject content = jsonArray.getObject(i);
                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, content.get(key));
                }
                list.add(map);
            }
            returnList.add(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnList;
    }
}
