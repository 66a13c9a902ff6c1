/*
 * Turns JSON array text from the server into plain Java maps, reading only the first object of the
 * array. An empty array gives an empty map. A JSONException is printed and the method returns
 * whatever was collected before the error. parseStringMap and parseStringMapLogged copy every key
 * as a string. parseQuote sorts known quote keys into lists and broker queues, and gathers every
 * other key under "hs".
 */
package app.quote2;

import android.util.Log;

import json.JsonArray;
import json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public class QuoteJsonParser {
    /**
     * Each key of the first object maps to jb.getString of its value, so a nested value ends up in
     * its text form only if the JsonObject library gives one.
     */
    public HashMap<String, String> parseStringMap(String result) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JsonArray ja = new JsonArray(result);
            // Extra objects after index 0 are ignored.
            if (ja.length() > 0) {
                JsonObject jb = ja.getJsonObject(0);
                Iterator<String> iter = jb.keys();
                while (iter.hasNext()) {
                    String k = iter.next();
                    String v = jb.getString(k);
                    map.put(k, v);
                }
            }
        } catch (JSONException e) {
            // Entries put before the failure stay in the returned map.
            e.printStackTrace();
        }
        return map;
    }

    /**
     * The result holds one ArrayList per trade or order key that appears, plus "hs", "brkQue_ask"
     * and "brkQue_bid". Those last three are added only after the whole loop ends, so after a
     * parse error they are missing.
     */
    public HashMap<String, Object> parseQuote(String result) {
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> hsMap = new HashMap<String, Object>();
        // LinkedHashMap keeps the broker queue levels in array order, keyed "0s", "1s" and so on.
        Map<String, Object> brkQue_ask = new LinkedHashMap<>();
        Map<String, Object> brkQue_bid = new LinkedHashMap<>();
        try {
            JsonArray ja = new JsonArray(result);
            if (ja.length() > 0) {
                JsonObject jb = ja.getJsonObject(0);
                Iterator<String> iter = jb.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Each inner array of the ask queue becomes an ArrayList of its elements cast
                    // to String. For example [["a","b"],["c"]] gives "0s" to [a, b] and "1s" to
                    // [c].
                    if (key.equals("brkQue_ask")) {
                        JsonArray ba = jb.getJsonArray(key);
                        for (int i = 0; i < ba.length(); i++) {
                            JsonArray ia = (JsonArray) ba.get(i);
                            ArrayList<String> array = new ArrayList<>();
                            for (int j = 0; j < ia.length(); j++) {
                                array.add((String) ia.get(j));
                            }
                            brkQue_ask.put(i + "s", array);
                        }
                    } else if (key.equals("brkQue_bid")) {
                        JsonArray ba = jb.getJsonArray(key);
                        for (int i = 0; i < ba.length(); i++) {
                            JsonArray ia = (JsonArray) ba.get(i);
                            ArrayList<String> array = new ArrayList<>();
                            for (int j = 0; j < ia.length(); j++) {
                                array.add((String) ia.get(j));
                            }
                            brkQue_bid.put(i + "s", array);
                        }
                    } else if (key.equals("lastTxn_time")) {
                        // The trade and order arrays are copied element by element with opt(i),
                        // keeping each element's type and giving null for an index that has no
                        // value.
                        JsonArray ba = jb.getJsonArray(key);
                        ArrayList<Object> array = new ArrayList<>();
                        for (int i = 0; i < ba.length(); i++){
                            array.add(ba.opt(i));
                        }
                        map.put("lastTxn_time", array);
                    } else if (key.equals("lastTxn_bidAskMark")) {
                        JsonArray ba = jb.getJsonArray(key);
                        ArrayList<Object> array = new ArrayList<>();
                        for (int i = 0; i < ba.length(); i++){
                            array.add(ba.opt(i));
                        }
                        map.put("lastTxn_bidAskMark", array);
                    } else if (key.equals("lastTxn_price")) {
                        JsonArray ba = jb.getJsonArray(key);
                        ArrayList<Object> array = new ArrayList<>();
                        for (int i = 0; i < ba.length(); i++){
                            array.add(ba.opt(i));
                        }
                        map.put("lastTxn_price", array);
                    } else if (key.equals("lastTxn_type")) {
                        JsonArray ba = jb.getJsonArray(key);
                        ArrayList<Object> array = new ArrayList<>();
                        for (int i = 0; i < ba.length(); i++){
                            array.add(ba.opt(i));
                        }
                        map.put("lastTxn_type", array);
                    } else if (key.equals("lastTxn_volume")) {
                        JsonArray ba = jb.getJsonArray(key);
                        ArrayList<Object> array = new ArrayList<>();
                        for (int i = 0; i < ba.length(); i++){
                            array.add(ba.opt(i));
                        }
                        map.put("lastTxn_volume", array);
                    } else if (key.equals("bidOrdq")) {
                        JsonArray ba = jb.getJsonArray(key);
                        ArrayList<Object> array = new ArrayList<>();
                        for (int i = 0; i < ba.length(); i++){
                            array.add(ba.opt(i));
                        }
                        map.put("bidOrdq", array);
                    } else if (key.equals("bidOrds")) {
                        JsonArray ba = jb.getJsonArray(key);
                        ArrayList<Object> array = new ArrayList<>();
                        for (int i = 0; i < ba.length(); i++){
                            array.add(ba.opt(i));
                        }
                        // Unlike the other lists, bidOrds is stored only when it has a first
                        // element that is not null. Otherwise the key is simply missing from the
                        // result.
                        if (!array.isEmpty() && array.get(0) != null) {
                            map.put("bidOrds", array);
                        }
                    } else if (key.equals("askOrdq")) {
                        JsonArray ba = jb.getJsonArray(key);
                        ArrayList<Object> array = new ArrayList<>();
                        for (int i = 0; i < ba.length(); i++){
                            array.add(ba.opt(i));
                        }
                        map.put("askOrdq", array);
                    } else if (key.equals("askOrds")) {
                        JsonArray ba = jb.getJsonArray(key);
                        ArrayList<Object> array = new ArrayList<>();
                        for (int i = 0; i < ba.length(); i++){
                            array.add(ba.opt(i));
                        }
                        map.put("askOrds", array);
                    } else {
                        // Every key not matched above is kept as a string in hsMap.
                        hsMap.put(key, jb.getString(key));
                    }
                }
                // With an empty array, none of these three keys is added and the map stays empty.
                map.put("hs", hsMap);
                map.put("brkQue_ask", brkQue_ask);
                map.put("brkQue_bid", brkQue_bid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Same as parseStringMap, except that it first logs the raw input at error level under the tag
     * "result1".
     */
    public HashMap<String, String> parseStringMapLogged(String result) {
        Log.e("result1", result);
        HashMap<String, String> map = new HashMap<>();
        try {
            JsonArray ja = new JsonArray(result);
            if (ja.length() > 0) {
                JsonObject jb = ja.getJsonObject(0);
                Iterator<String> iter = jb.keys();
                while (iter.hasNext()) {
                    String k = iter.next();
                    String v = jb.getString(k);
                    map.put(k, v);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
}
