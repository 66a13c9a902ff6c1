/*
 * Turns quote-server JSON strings into lists of HashMaps, one map per index or record, with every
 * field of each JSON object copied in as a map entry. Three rank tables are filled once in the
 * constructor from fixed code arrays. They decide which index codes are kept and the order they
 * are shown in. parseSortedIndexes uses the global table and parseLocal uses the local one, each
 * sorting through the inner IndexComparator. A JSONException is printed, and whatever was built so
 * far is returned.
 */
package app.quote.parser;

import com.talrotia.global.MQS;

import app.server.AppSettings;
import json.JsonArray;
import json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

public class IndexParser {

	/**
	 * Display order of the local indexes; a code's position here becomes its rank, so reordering
	 * this array reorders the parsed list.
	 */
	String[] primaryIndexes = new String[]{"AOI", "HSI", "CEI", "CCI", "FSI", "USI", "PSI", "CSI", "HSIVI"};
	String[] shanghaiIndexes = new String[]{"CS300", "SHCI", "SHEA", "SHEB"};
	String[] globalIndexes = new String[]{"NKI", "KSI", "TWI", "SETI", "DJI", "SPI", "NDI", "GDAX", "FCAC"};
	/**
	 * Used instead of globalIndexes when MQS.isRealtimeFlag is set, which adds KLSE, STI and FTSE
	 * to the accepted global codes.
	 */
	String[] extendedGlobalIndexes = new String[]{"NKI", "KSI", "TWI", "SETI", "KLSE", "STI", "DJI", "SPI", "NDI", "FTSE", "GDAX", "FCAC"};

	/**
	 * Maps each code to its position; the parsers drop any code missing from its map, which also
	 * keeps the comparator's lookups from returning null.
	 */
	HashMap<String, Integer> localRank = new HashMap<String, Integer>();
	HashMap<String, Integer> shRank = new HashMap<String, Integer>();
	HashMap<String, Integer> globalRank = new HashMap<String, Integer>();

	public IndexParser() {

		for(int i=0;i<primaryIndexes.length;i++) {
			localRank.put(primaryIndexes[i], i);
		}

		for(int i=0;i<shanghaiIndexes.length;i++) {
			shRank.put(shanghaiIndexes[i], i);
		}

		// The flag is read only here, so the global code set is fixed when the parser is built;
		// changing the flag later does not affect an existing instance.
		if(!MQS.isRealtimeFlag) {
			for(int i=0;i<globalIndexes.length;i++) {
				globalRank.put(globalIndexes[i], i);
			}
		} else {
			for(int i=0;i<extendedGlobalIndexes.length;i++) {
				globalRank.put(extendedGlobalIndexes[i], i);
			}
		}

	}

	/**
	 * Each element of the content array becomes one map with the same keys; no filtering or
	 * ordering is applied.
	 */
	public ArrayList<HashMap<String, Object>> parseContent(String jsonString) {
		ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String,Object>>();
		try {
			JsonObject results = new JsonObject(jsonString);
			JsonArray content = results.getJsonArray("content");
			for(int i=0; i<content.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JsonObject obj = content.getJsonObject(i);
				Iterator it = obj.keys();
				while(it.hasNext()) {
					String key = (String) it.next();
					map.put(key, obj.get(key));
				}
				array.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	public ArrayList<HashMap<String, Object>> parseSortedIndexes(String jsonString) {
		ArrayList<HashMap<String, Object>> arraylist = new ArrayList<HashMap<String,Object>>();
		try {
			JsonObject jsonObject = new JsonObject(jsonString);
			JsonObject jcontent = jsonObject.getJsonObject("content");
			// loop over index codes
			Iterator it = jcontent.keys();

			while(it.hasNext()) {
				String key = (String) it.next();

				// Only codes in globalRank pass, so with the realtime flag off, KLSE is dropped
				// even if the server sends it.
				if(!globalRank.containsKey(key))
					continue;

				HashMap<String, Object> map = new HashMap<String, Object>();
				String indexName = "";

				// The language setting picks column 0, 1 or 2 of the name entry; any other
				// setting, or a code without an entry, leaves the name empty.
				if(MQS.indexNameMap.get(key) != null) {
					if(AppSettings.language.equals("0"))
						indexName = MQS.indexNameMap.get(key)[0];
					else if(AppSettings.language.equals("1"))
						indexName = MQS.indexNameMap.get(key)[1];
					else if(AppSettings.language.equals("2"))
						indexName = MQS.indexNameMap.get(key)[2];
				}

				map.put("indexname", indexName);
				map.put("index", key);
				JsonObject obj = jcontent.getJsonObject(key);
				// copy every field of the index
				Iterator content = obj.keys();
				while(content.hasNext()){
					String indexKey = (String) content.next();
					map.put(indexKey, obj.get(indexKey));
				}
				arraylist.add(map);
				// Sorting after every add keeps the list ordered by globalRank throughout; the
				// final order is the same as one sort at the end.
				Collections.sort(arraylist, new IndexComparator("G"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arraylist;
	}

	// returns the sorted local index list under "local" and the timestamp
	public HashMap<String, Object> parseLocal(String jsonString){
		HashMap<String, Object> returnmap = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String,Object>>();
		// The list is stored before parsing, so callers always find a "local" key, empty on
		// failure, while "timestamp" appears only if the "local" object was read.
		returnmap.put("local", array);
		try {
			JsonObject jsonObject = new JsonObject(jsonString);
			JsonObject jcontent = jsonObject.getJsonObject("local");
			JsonObject jcontent2 = jcontent.getJsonObject("content");

			returnmap.put("timestamp", jcontent.getString("timestamp"));

			// loop over index codes
			Iterator it = jcontent2.keys();

			while(it.hasNext()) {
				String key = (String) it.next();

				if(!localRank.containsKey(key))
					continue;

				HashMap<String, Object> map = new HashMap<String, Object>();
				String indexName = "";

				if(MQS.indexNameMap.get(key) != null) {
					if(AppSettings.language.equals("0"))
						indexName = MQS.indexNameMap.get(key)[0];
					else if(AppSettings.language.equals("1"))
						indexName = MQS.indexNameMap.get(key)[1];
					else if(AppSettings.language.equals("2"))
						indexName = MQS.indexNameMap.get(key)[2];
				}

				map.put("indexname", indexName);
				map.put("index", key);
				JsonObject obj = jcontent2.getJsonObject(key);
				// copy every field of the index
				Iterator content = obj.keys();
				while(content.hasNext()){
					String indexKey = (String) content.next();
					map.put(indexKey, obj.get(indexKey));
					// for AOI, "nominal" takes the turnover value
					if (key.equals("AOI") && indexKey.equals("nominal")){
						map.put(indexKey, obj.get("turnover"));
					}
				}
				array.add(map);
				Collections.sort(array, new IndexComparator("L"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnmap;
	}

	public ArrayList<HashMap<String, Object>> parseLimitedContent(String jsonString) {
		ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String,Object>>();
		try {
			JsonObject results = new JsonObject(jsonString);
			JsonArray content = results.getJsonArray("content");
			for(int i=0; i<content.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JsonObject obj = content.getJsonObject(i);
				Iterator it = obj.keys();
				while(it.hasNext()) {
					String key = (String) it.next();
					map.put(key, obj.get(key));
				}
				array.add(map);
				// The check runs after adding, so once the array holds more than 20 entries the
				// list is returned with 21 maps.
				if(array.size() > 20) {
					return array;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	// orders index maps by the position of their code in the rank for the mode
	class IndexComparator implements Comparator {

		String sortMode = "";

		public IndexComparator(String mode) {
			this.sortMode = mode;
		}

		@Override
		public int compare(Object first, Object second) {

			HashMap<String, Object> m1 = (HashMap<String, Object>) first;
			HashMap<String, Object> m2 = (HashMap<String, Object>) second;

			int x, y;

			String s1 = (String) m1.get("index");
			String s2 = (String) m2.get("index");

			// The mode selects the rank table: L for local, C for Shanghai, G for global; any
			// other mode treats every pair as equal. Ranks are small positions, so subtracting
			// them cannot overflow.
			if(sortMode.equals("L")) {
				x = localRank.get(s1);
				y = localRank.get(s2);

				return x - y;

			} else if(sortMode.equals("C")) {
				x = shRank.get(s1);
				y = shRank.get(s2);

				return x- y;

			} else if(sortMode.equals("G")) {
				x = globalRank.get(s1);
				y = globalRank.get(s2);

				return x- y;
			}

			return 0;
		}
	}
}
