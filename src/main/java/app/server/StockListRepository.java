/*
 * Loads stock codes and names from raw resources into static parallel lists and maps names or
 * keywords to codes. The CN and HK loaders parse JSON arrays of objects with "Code" and "Name"
 * keys, and loadKeywords reads comma-separated lines. The lookups return the input unchanged when
 * it is already a code, the code at the same index as a matching name or keyword, or "" otherwise.
 * The lists stay null until their loader runs, so each lookup needs its loader called first.
 */
package app.server;

import android.content.Context;

import com.telvezo.ssplus.android.huajin.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import json.JsonArray;
import json.JsonObject;
import org.json.JSONException;

public class StockListRepository {
    /**
     * Code and name lists are paired by index, which holds only while every loaded entry supplies
     * both keys.
     */
    public static List<String> hkCodes;
    public static List<String> cnCodes;
    public static List<String> keywords;
    public static List<String> keywordCodes;
    public static List<String> keywordNames;
    public static List<String> cnNames;
    public static List<String> hkNames;

    public static void loadCnStocks(Context context) {
        // Fresh lists are made on each call, so the clear checks below find nothing.
        cnCodes = new ArrayList<String>();
        cnNames = new ArrayList<String>();
        InputStream is = null;
        try {
            if (!cnCodes.isEmpty())
                cnCodes.clear();
            if (!cnNames.isEmpty())
                cnNames.clear();
            is = context.getResources().openRawResource(R.raw.stocklistcn);
            // The buffer is sized from available(); each read that returns data is decoded with
            // the platform charset and parsed as a whole JSON array.
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) != -1) {
                String s = new String(buffer);
                JsonArray jsonArray = new JsonArray(s);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JsonObject entry = jsonArray.getObject(i);
                    Iterator<String> iterator = entry.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Keys match case-insensitively and values are trimmed; an object missing
                        // one key shifts the pairing of all later entries.
                        if ("Code".equalsIgnoreCase(key)) cnCodes.add(entry.get(key).toString().trim());
                        if ("Name".equalsIgnoreCase(key)) cnNames.add(entry.get(key).toString().trim());
                    }
                }
            }
        } catch (IOException e1) {
            // Errors are only printed; the lists keep whatever was parsed before the failure.
            e1.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Same steps as loadCnStocks, reading the HK resource into the HK lists.
     */
    public static void loadHkStocks(Context context) {
        hkCodes = new ArrayList<String>();
        hkNames = new ArrayList<String>();
        InputStream is = null;
        try {
            if (!hkCodes.isEmpty())
                hkCodes.clear();
            if (!hkNames.isEmpty())
                hkNames.clear();
            is = context.getResources().openRawResource(R.raw.stocklisthk);
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) != -1) {
                String s = new String(buffer);
                JsonArray jsonArray = new JsonArray(s);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JsonObject entry = jsonArray.getObject(i);
                    Iterator<String> iterator = entry.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if ("Code".equalsIgnoreCase(key)) hkCodes.add(entry.get(key).toString().trim());
                        if ("Name".equalsIgnoreCase(key)) hkNames.add(entry.get(key).toString().trim());
                    }
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        } finally {
            closeQuietly(is);
        }
    }

    public static void loadKeywords(Context context) {
        keywords = new ArrayList<String>();
        keywordNames = new ArrayList<String>();
        keywordCodes = new ArrayList<String>();
        InputStream is = context.getResources().openRawResource(R.raw.keyword);
        InputStreamReader isr = null;
        try {
            // The keyword resource is decoded as UTF-8.
            isr = new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader in = new BufferedReader(isr);
        String responseString;
        try {
            if (!keywords.isEmpty())
                keywords.clear();
            if (!keywordNames.isEmpty())
                keywordNames.clear();
            if (!keywordCodes.isEmpty())
                keywordCodes.clear();

            // Each line is "keyword,name,code"; a line with fewer than three fields is skipped.
            while ((responseString = in.readLine()) != null) {
                // Fields past the third are ignored: "abc,Name,00001,x" adds keyword "abc", name
                // "Name" and code "00001".
                String[] keywordAndNames = responseString.split("\\,");
                if (keywordAndNames.length < 3)
                    continue;
                keywords.add(keywordAndNames[0].toString().trim());
                keywordNames.add(keywordAndNames[1].toString().trim());
                keywordCodes.add(keywordAndNames[2].toString().trim());
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the reader and resource stream beneath it.
            closeQuietly(in);
        }
    }

    /**
     * Null is skipped and a close failure is only printed, so a finally block can call this
     * without throwing.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method for get the stock code by stock name.
     *
     * @param name the stock name
     * @return the stock code
     */
    public static String cnCodeOf(String name) {
        // An exact code passes through unchanged; otherwise the first equal name's index picks the
        // code, so a name at index 3 returns cnCodes.get(3); an unknown name gives "".
        if (cnCodes.contains(name)) {
            return name;
        } else if (cnNames.contains(name)) {
            for (int i = 0; i < cnNames.size(); i++) {
                if (cnNames.get(i).equals(name)) {
                    return cnCodes.get(i);
                }
            }

            return "";
        } else {
            return "";
        }
    }

    /**
     * Method for get the stock code by stock name.
     *
     * @param name the stock name
     * @return the stock code
     */
    public static String hkCodeOf(String name) {
        // Same lookup as cnCodeOf over the HK lists.
        if (hkCodes.contains(name)) {
            return name;
        } else if (hkNames.contains(name)) {
            for (int i = 0; i < hkNames.size(); i++) {
                if (hkNames.get(i).equals(name)) {
                    return hkCodes.get(i);
                }
            }

            return "";
        } else {
            return "";
        }
    }

    /**
     * Method for get the stock code by keyword.
     * <ul>
     * <li>keyword code pass directly.</li>
     * <li>keyword return specified code.</li>
     * <li>input stock name return specified code.</li>
     * <li>otherwise return empty string.</li>
     * </ul>
     *
     * @param keyword the keyword
     * @return the code
     */
    public static String keywordToCode(String keyword) {
        // Checks in order code, keyword, then name, and the first equal entry wins; keywords and
        // names both index into keywordCodes.
        if (keywordCodes.contains(keyword)) {
            return keyword;
        } else if (keywords.contains(keyword)) {
            for (int i = 0; i < keywords.size(); i++) {
                if (keywords.get(i).equals(keyword)) {
                    return keywordCodes.get(i);
                }
            }
        } else if (keywordNames.contains(keyword)) {
            for (int i = 0; i < keywordNames.size(); i++) {
                if (keywordNames.get(i).equals(keyword)) {
                    return keywordCodes.get(i);
                }
            }
            return "";
        } else {
            return "";
        }
        return "";
    }

}
