/*
 * Converts JSON array text, or an object holding a content array, into HashMaps with one entry per
 * JSON field; parse failures are printed and the maps built so far are returned.
 */
package app.quote.parser;

import android.text.TextUtils;

import json.JsonArray;
import json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

public class RecordParser {

	public RecordParser(){

	}

	public HashMap<String, Object> parseObject(String jsonArrayString){
		if(jsonArrayString == null)
			return null;

		HashMap<String, Object> newMap = new HashMap<String, Object>();
		try {
			// Turns <br> tags followed by the given spaces into CRLF line breaks that keep that
			// indent, then drops any remaining <br>; the order matters, because the bare <br>
			// replacement would otherwise strip those tags first.
			jsonArrayString = jsonArrayString.replaceAll("<br>\u3000\u3000", "\r\n\u3000\u3000").replaceAll("<br>  ", "\r\n  ").replaceAll("<br>", "");
			JsonArray jsonArray = new JsonArray(jsonArrayString);
			// Only the first element is read; an empty array yields an empty map, unlike null
			// input, which yields null.
			if(jsonArray.length() > 0){
				JsonObject result = jsonArray.getJsonObject(0);
				Iterator it = result.keys();
				while(it.hasNext()){
					String key = (String) it.next();
					newMap.put(key, result.get(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return newMap;
	}

	public ArrayList<HashMap<String, Object>> parseObjectList(String jsonArrayString){
		ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String,Object>>();

		if(TextUtils.isEmpty(jsonArrayString)) {
			return arraylist;
		}

		try {
			JsonArray jsonArray = new JsonArray(jsonArrayString);
			for(int i=0; i<jsonArray.length(); i++){
				JsonObject result = jsonArray.getJsonObject(i);
				HashMap<String, Object> newMap = new HashMap<String, Object>();
				Iterator it = result.keys();
				while(it.hasNext()){
					String key = (String) it.next();
					// Keys are lowercased, so "Name" and "name" in one object collide, and the one
					// iterated later wins.
					newMap.put(key.toLowerCase(), result.get(key));
				}
				arraylist.add(newMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arraylist;
	}

	public ArrayList<HashMap<String, Object>> parseContentList(String jsonObjectString){
		ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String,Object>>();

		try {

			JsonObject jsonObject = new JsonObject(jsonObjectString);
			// Uses the same lowercased copying as parseObjectList, but reads the array under
			// content of a wrapping object.
			JsonArray jcontent = (JsonArray) jsonObject.get("content");

			for(int i=0; i<jcontent.length(); i++){
				JsonObject result = jcontent.getJsonObject(i);
				HashMap<String, Object> newMap = new HashMap<String, Object>();
				Iterator it = result.keys();
				while(it.hasNext()){
					String key = (String) it.next();
					newMap.put(key.toLowerCase(), result.get(key));
				}
				arraylist.add(newMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arraylist;
	}

}
