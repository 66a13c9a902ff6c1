/*
 * Turns a JSON array body into a list whose first element is the first object's "Timestamp" string
 * and whose second is a list of string maps, one per object in that object's "MultiQuote" array.
 * On a JSONException the stack trace is printed and the elements gathered so far are returned, so
 * callers can get zero, one or two elements.
 */
package app.watchlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

import json.JsonArray;
import json.JsonObject;

public class QuoteParser {
	public ArrayList<Object> parseMultiQuote(String body) {
		ArrayList<Object> items = new ArrayList<Object>();
		ArrayList<HashMap<String, String>> quoteMaps = new ArrayList<HashMap<String, String>>();
		try {
			JsonArray jsonArray = new JsonArray(body);
			if (jsonArray.length() > 0) {
				JsonObject topObject = jsonArray.getObject(0);
				items.add(topObject.getString("Timestamp"));
				JsonArray jArray = topObject.getArray("MultiQuote");
				for (int i = 0; i < jArray.length(); i++) {
					HashMap<String, String> maps = new HashMap<String, String>();
					JsonObject object = jArray.getObject(i);
					@SuppressWarnings("rawtypes")
					Iterator iterator = object.keys();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						String value = object.getString(key);
						maps.put(key, value);
					}
					quoteMaps.add(maps);
				}
				// The map list is added only after the loop finishes, so a failure on any quote
				// leaves the result holding just the timestamp.
				items.add(quoteMaps);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return items;
	}

}
