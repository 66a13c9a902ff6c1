/*
 * Builds code-to-member groups from "$"-separated entries and keeps them in fields that grow
 * across calls. Each call merges members into the code's group or pending list, sorts the list,
 * and moves it to groups once it is large enough. Smaller lists wait in pendingGroups for later
 * calls. The returned list holds the codes, groups and suffixes fields themselves.
 */
package app.quote4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SymbolGroupParser {
	
	private List<String> codes = new ArrayList<String>();
	private Map<String, List<String>> groups = new HashMap<String, List<String>>();
	private Map<String, String> suffixes = new HashMap<String, String>();
	private Map<String, List<String>> pendingGroups = new HashMap<String, List<String>>();
	public ArrayList<Object> parseSymbols(String symbols) {
		if (symbols == null)
			return null;
		else if (symbols.trim().equals(""))
			return null;
		ArrayList<Object> result = new ArrayList<Object>();
		
		// Each entry reads "code:ids", with ids separated by "|" and each id holding a dot. The
		// part after the dot is the member, optionally as "member,suffix", so "AB:x.1|x.2,S" adds
		// 1 and 2 to AB and stores S as AB's suffix, the last one seen winning. A missing colon or
		// dot throws.
		String[] allSymbols = symbols.split("\\$");
		List<String> tempList = null;
		for (int i = 0; i < allSymbols.length; i++) {
			String code = allSymbols[i].split(":")[0];
			if (!codes.contains(code))
				codes.add(code);
			String[] ids = allSymbols[i].split(":")[1].split("\\|");
			if (groups.get(code) != null){
				tempList = groups.get(code);
			}else{
				tempList = pendingGroups.get(code);
				if(tempList==null)
					tempList = new ArrayList<String>();
				else
					pendingGroups.remove(code);
			}
			for(int j=0; j<ids.length; j++) {
				String id = ids[j].split("\\.")[1];
				if (id.split("\\,").length == 2) {
					String stockId = id.split("\\,")[0];
					String suffix = id.split("\\,")[1];
					suffixes.put(code, suffix);
					if (!tempList.contains(stockId))
						tempList.add(stockId);
				}else {
					if (!tempList.contains(id))
						tempList.add(id);
				}
			}
			// The sort compares strings, so "10" comes before "9".
			Collections.sort(tempList);
			// These seven codes need three members to become a group; every other code needs four.
			if(code.equals("GLD") || code.equals("HKA") || code.equals("HLA") || code.equals("SWB") || code.equals("BCA") || code.equals("VHS") || code.equals("CUS")){
				if(tempList.size()>=3){
					groups.put(code, tempList);
				}else
					pendingGroups.put(code, tempList);
			}else{
				if(tempList.size()>=4){
					groups.put(code, tempList);
				}else
					pendingGroups.put(code, tempList);
			}
		}
		result.add(codes);
		result.add(groups);
		result.add(suffixes);
		return result;
	}
}
