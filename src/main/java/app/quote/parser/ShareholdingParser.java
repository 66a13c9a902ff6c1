/*
 * Builds holding and name data from two sources. parseHoldingRecords splits comma-separated asset
 * strings into named fields. parseNamePairs reads the first element of a quote array and flattens
 * each quote's Name and NameEng into one list. Both return null rather than a partial result when
 * an input record is unusable, so callers must check for null as well as for an empty list.
 */
package app.quote.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import json.JsonArray;
import json.JsonObject;

import org.json.JSONException;

public class ShareholdingParser
{
    // Each asset is a comma-separated record of at least 7 fields; any shorter record yields null.
    public static ArrayList<HashMap<String, String>> parseHoldingRecords(ArrayList<String> assets)
    {
        ArrayList<HashMap<String, String>> returnList = null;
        if (assets == null) return null;

        returnList = new ArrayList();
        for (String asset : assets) {
            HashMap<String, String> assetMap = new HashMap();
            // split drops trailing empty strings, so a line ending in commas can fall short;
            // "700,100,3.5,0,x,,," splits into 5 fields and fails the check below. Fields after
            // the seventh are ignored.
            String[] attributes = asset.split(",");
            // A single short record discards every record already parsed, not only itself.
            if (attributes.length < 7) return null;
            assetMap.put("code", attributes[0]);
            assetMap.put("shrHld", attributes[1]);
            assetMap.put("priceAvg", attributes[2]);
            assetMap.put("handingfee", attributes[3]);
            assetMap.put("date", attributes[4]);
            assetMap.put("remarks", attributes[5]);
            assetMap.put("corderNO", attributes[6]);
            returnList.add(assetMap);
        }
        return returnList;
    }

    public ArrayList<String> parseNamePairs(String json) {
        ArrayList<String> returnList = new ArrayList();
        ArrayList<HashMap<String, String>> quotesArray = new ArrayList();
        try {
            JsonArray superJsonArray = new JsonArray(json);
            if (superJsonArray.length() > 0) {
                JsonObject jsonObject = superJsonArray.getObject(0);

                String timestamp = jsonObject.getString("Timestamp");
                // A missing or empty timestamp rejects the whole reply with null.
                if ((timestamp == null) || (timestamp.equals(""))) return null;
                JsonArray jsonArray = jsonObject.getArray("MultiQuote");
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> quoteMap = new HashMap();
                    JsonObject quote = jsonArray.getObject(i);
                    Iterator<String> keys = quote.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        quoteMap.put(key, quote.getString(key));
                    }
                    quotesArray.add(quoteMap);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException, over whatever quotes were read before it; an empty or
        // failed parse yields an empty list, not null.
        for (HashMap<String, String> map : quotesArray) {
            // Fails only when neither name is usable.
            if (((map.get("Name") == null) || (map.get("Name").equals("-")) || (map.get("Name").equals("--")))
                    && ((map.get("NameEng") == null) || (map.get("NameEng").equals("-")) || (map.get("NameEng").equals("--")))) {
                return null;
            }

            // Names are added in pairs, so quote n's names sit at indexes 2n and 2n+1; a quote
            // with one usable name still adds both, and the other may be null or a dash.
            returnList.add(map.get("Name"));
            returnList.add(map.get("NameEng"));
        }
        return returnList;
    }
}
