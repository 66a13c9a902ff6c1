/*
 * Turns a JSON array of currency rows into a two-element list. The first element maps each
 * currCode to its Name and NameEng. The second is a list of rate maps, holding only rows with a
 * non-empty againCurrCode. The constructor builds currencyIndex from the currencies array, and
 * CurrencyOrderComparator reads both fields through the outer instance to keep the rate list in
 * that fixed order.
 */
package app.quote.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import json.JsonArray;
import json.JsonObject;

import org.json.JSONException;

public class CurrencyRateParser
{
    /**
     * Array position is the sort rank, so reordering these codes reorders every parsed rate list.
     */
    String[] currencies = { "HKD", "CNY", "JPY", "EUR", "GBP", "CHF", "AUD", "NZD", "CAD" };
    /**
     * Filled once in the constructor, for example HKD to 0, CNY to 1 and CAD to 8; any other code
     * has no entry.
     */
    HashMap<String, Integer> currencyIndex = new HashMap();

    public CurrencyRateParser() {
        for (int i = 0; i < this.currencies.length; i++) {
            this.currencyIndex.put(this.currencies[i], Integer.valueOf(i));
        }
    }

    public ArrayList<Object> parseRates(String json) {
        ArrayList<Object> masterArray = new ArrayList();
        HashMap<String, HashMap<String, String>> currencyInfo = new HashMap();
        ArrayList<HashMap<String, String>> currencyArray = new ArrayList();
        // Both slots are added before parsing starts, so even when the JSON fails partway the
        // caller still gets both containers, filled with the rows read before the failure.
        masterArray.add(currencyInfo);
        masterArray.add(currencyArray);
        try {
            JsonArray jsonArray = new JsonArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> currencyMap = new HashMap();
                HashMap<String, String> nameMap = new HashMap();
                JsonObject jsonObject = jsonArray.getObject(i);
                nameMap.put("Name", jsonObject.getString("Name"));
                nameMap.put("NameEng", jsonObject.getString("NameEng"));
                // Every row adds a name entry, including rows without a quote pair; a repeated
                // currCode keeps the names from its last row.
                currencyInfo.put(jsonObject.getString("currCode"), nameMap);
                if ((jsonObject.getString("againCurrCode") != null) && (!jsonObject.getString("againCurrCode").equals(""))) {
                    currencyMap.put("currCode", jsonObject.getString("currCode"));
                    currencyMap.put("againCurrCode", jsonObject.getString("againCurrCode"));
                    currencyMap.put("Bid", jsonObject.getString("Bid"));
                    currencyMap.put("Ask", jsonObject.getString("Ask"));
                    currencyMap.put("Close", jsonObject.getString("Close"));
                    currencyMap.put("Highestbid", jsonObject.getString("Highestbid"));
                    currencyMap.put("Lowestask", jsonObject.getString("Lowestask"));
                    currencyMap.put("Change", jsonObject.getString("Change"));
                    currencyMap.put("PercentChange", jsonObject.getString("PercentChange"));
                    currencyMap.put("Time", jsonObject.getString("Time"));
                    currencyArray.add(currencyMap);
                    // Sorting after each add keeps the list ordered as it grows; Collections.sort
                    // is stable, so two rows with the same currCode stay in input order.
                    Collections.sort(currencyArray, new CurrencyOrderComparator());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return masterArray;
    }

    // Orders rates by the position of their currency code in the currencies list.
    class CurrencyOrderComparator implements Comparator {
        CurrencyOrderComparator() {}

        @Override
        public int compare(Object first, Object second) { HashMap<String, String> map1 = (HashMap)first;
            HashMap<String, String> map2 = (HashMap)second;
            String str1 = (String)map1.get("currCode");
            String str2 = (String)map2.get("currCode");

            // Indexes span 0..9, with codes not in the list at 9, so the subtraction cannot
            // overflow. For example, JPY (2) sorts before EUR (3).
            int p1 = indexOf(str1);
            int p2 = indexOf(str2);
            return p1 - p2;
        }

        /**
         * A code that is unlisted, or null, maps to currencies.length, which places it after every
         * listed code.
         */
        private int indexOf(String code) {
            Integer index = CurrencyRateParser.this.currencyIndex.get(code);
            return index == null ? CurrencyRateParser.this.currencies.length : index.intValue();
        }
    }
}
