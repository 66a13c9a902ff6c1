/*
 * Parses pipe-separated broker records into one map returned under five fixed keys: a
 * key-to-record map, a child-code-to-record map, and three [key, title] lists for the tc, sc and
 * en titles. Each record is split on commas, and its sixth field holds space-separated child codes
 * that each get a copy of the parent's titles and style.
 */
package app.quote4;

import app.model.ResultText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrokerParser {

	public Map<String,Object> parse(String data){

		// Null or whitespace-only input yields null rather than an empty map, so callers must
		// check for null.
		if (null == data)
			return null;
		else if (data.trim().equals(""))
			return null;
		List<String[]> tcList = new ArrayList<String[]>();
		List<String[]> scList = new ArrayList<String[]>();
		List<String[]> enList = new ArrayList<String[]>();
		Map<String,Object> map = new HashMap<String, Object>();
		Map<String,ResultText> brokers_gp = new HashMap<String, ResultText>();
		Map<String,ResultText> brokers_child = new HashMap<String, ResultText>();
		String[] data_array = data.split("\\|");
		for (int i=0 ; i<data_array.length ; ++i) {
			// fields separated by ",", the last one holds the child codes separated by " "
			String[] temp = data_array[i].split(",");
			// Each record needs at least six comma fields; String.split drops trailing empty
			// strings, so a record ending in empty fields throws ArrayIndexOutOfBoundsException.
			String key = temp[0];
			String titleTc = temp[1];
			String titleSc = temp[2];
			String titleEn = temp[3];
			String style = temp[4];
			String[] temp_child = temp[5].split(" ");
			// Fields go to the setters as they stand: titleTc into summary, titleSc into date,
			// titleEn into title and style into url, and each child below gets the same.
			ResultText tmp = new ResultText();
			tmp.setKey(key);
			tmp.setSummary(titleTc);
			tmp.setDate(titleSc);
			tmp.setTitle(titleEn);
			tmp.setUrl(style);
			brokers_gp.put(key, tmp);
			// an empty title falls back to the one at index 1
			String[] sectionDataTC = new String[]{key,titleTc};
			String[] sectionDataSC = new String[]{key,titleTc};
			String[] sectionDataEN = new String[]{key,titleTc};
			// For "A,T1,,E1,s,c1 c2" the sc entry falls back to [A, T1] while the en entry becomes
			// [A, E1].
			if (null!=titleSc && !titleSc.equals(""))
				sectionDataSC[1] = titleSc;
			if (null!=titleEn && !titleEn.equals(""))
				sectionDataEN[1] = titleEn;
			tcList.add(sectionDataTC);
			scList.add(sectionDataSC);
			enList.add(sectionDataEN);
			for(int j=0 ; j<temp_child.length ; ++j){
				ResultText tmp_child = new ResultText();
				String quoteCode = temp_child[j];
				tmp_child.setKey(quoteCode);
				tmp_child.setSummary(titleTc);
				tmp_child.setDate(titleSc);
				tmp_child.setTitle(titleEn);
				tmp_child.setUrl(style);
				// A child code already seen in an earlier record is overwritten by the later
				// record, while the three lists keep duplicate keys.
				brokers_child.put(quoteCode, tmp_child);
			}
		}
		map.put("brokers_gp", brokers_gp);
		map.put("brokers_child", brokers_child);
		map.put("brokers_tc", tcList);
		map.put("brokers_sc", scList);
		map.put("brokers_en", enList);
		return map;
	}

}
