/*
 * Reads the status fields of server responses, mainly resultCode plus totalCount, result, time or
 * a result array, from JSON text into maps or an int. Most methods return null, or -1, for null or
 * empty input, and a failed read returns whatever map was already filled.
 */
package app.quote.parser;

import json.JsonArray;
import json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

public class ResponseParser {

	public HashMap<String, String> parseResultAndTotal(String result) {
		HashMap<String, String> hm = null;
		if (result != null && !result.equals("")) {
			try {
				JsonObject obj = new JsonObject(result);
				// The map is created before the fields are read, so a missing totalCount returns a
				// map holding only resultCode.
				hm = new HashMap<String, String>();
				hm.put("resultCode", obj.getString("resultCode"));
				hm.put("totalCount", obj.getString("totalCount"));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return hm;
	}

	public int parseResultCodeInt(String result) {
		int code = -1;
		if (result != null && !result.equals("")) {
			try {
				JsonObject obj = new JsonObject(result);
				// A missing resultCode and a non-numeric one such as "OK" both give -1, the same
				// value as empty input.
				code = Integer.valueOf(obj.getString("resultCode"));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return code;
	}

	public HashMap<String, String> parseResultTime(String jsonResult){
		HashMap<String, String> hm = null;
		if (jsonResult != null && !jsonResult.equals("")){
			try {
				JsonObject obj = new JsonObject(jsonResult);
				hm = new HashMap<String, String>();
				hm.put("resultCode", obj.getString("resultCode"));
				hm.put("result", obj.getString("result"));
				hm.put("time", obj.getString("time"));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return hm;
	}

	public HashMap<String, Object> parseResultItems(String result){
		HashMap<String, Object> map = null;
		if(result!= null && !result.equals("")){
			try {
				JsonObject jo = new JsonObject(result);
				map = new HashMap<String, Object>();
				map.put("resultCode", jo.getString("resultCode"));

				JsonArray subKey = jo.getJsonArray("result");
				ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();

				// The list goes into the map before it is filled, so a failure midway returns the
				// entries converted up to that point.
				map.put("list", data);

				for (int i=0; i<subKey.length(); i++) {
					JsonObject subresult = subKey.getJsonObject(i);
					Iterator it = subKey.getJsonObject(i).keys();

					HashMap<String, Object> newMap = new HashMap<String, Object>();
					data.add(newMap);

					while(it.hasNext()){
						String code = (String) it.next();
						newMap.put(code, subresult.get(code));
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	public HashMap<String, String> parseBasicInfo(String result) {
		HashMap<String, String> hm = new HashMap<String, String>();
		try {
			JsonArray arr = new JsonArray(result);
			if (arr.length() > 0) {
				JsonObject obj = arr.getJsonObject(0);
				Iterator it = obj.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					// Only these four keys are copied from the first element; an empty array gives
					// an empty map.
					if (key.equals("Code") || key.equals("Type") || key.equals("Name") || key.equals("NameEng"))
						hm.put(key, obj.getString(key));
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return hm;
	}
}
