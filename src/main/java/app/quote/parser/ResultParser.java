/*
 * Pulls result codes and stock lists out of server responses. extractCodes reads the first field
 * of comma-separated records, and the JSON methods read resultCode and, on success, the result
 * array.
 */
package app.quote.parser;

import json.JsonArray;
import json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class ResultParser {

 	public ArrayList<String> extractCodes(ArrayList<String> resultList){
 		if(resultList == null){
 			return null;
 		}else{
 			ArrayList<String> codeList = new ArrayList<String>();
 			for(String record : resultList){
 				String split[] = record.split(",");
 				// One short record makes the whole result null and discards the codes already
 				// collected; split drops trailing empty fields, so "A,,,,,," has length 1 and
 				// fails.
 				if(split.length < 7)
 					return null;
 				codeList.add(split[0].toString());
 			}
 			return codeList;
 		}
	}

 	public HashMap<String, String> parseResultCode(String result){
 		HashMap<String, String> hm = null;
 		if (result != null && !result.equals("")){
				try {
					JsonObject obj = new JsonObject(result);
					hm = new HashMap<String, String>();
		 			hm.put("resultCode", obj.getString("resultCode"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
 		}
 		return hm;
 	}


 	public HashMap<String, Object> parseResultList(String resultJson){
 		HashMap<String, Object> result = null;
 		if(resultJson!= null && !resultJson.equals("")){
				try {
					JsonObject jo = new JsonObject(resultJson);
					result = new HashMap<String, Object>();
					result.put("resultCode", jo.getString("resultCode"));
					// Only code "0" adds totalCount and the stock list; any other code returns a
					// map holding resultCode alone.
					if (jo.getString("resultCode").equals("0")){
						result.put("totalCount", jo.getString("totalCount"));
						JsonArray resultArray = jo.getJsonArray("result");
						int s = resultArray.length();
						// entries that cannot be read are logged and skipped
						ArrayList<String> arr = new ArrayList<String>();
						for (int i = 0; i<s; i++){
							try {
								JsonObject j = (JsonObject) resultArray.get(i);
								// Empty stock values are skipped, and an entry that fails to read
								// is printed and skipped without ending the loop.
								if(!j.getString("stock").toString().equals("")) {
									arr.add(j.getString("stock").toString());
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						result.put("result", arr);
					} else if(jo.getString("resultCode").equals("-1")) {
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
 		}
 		return result;
 	}

 }
