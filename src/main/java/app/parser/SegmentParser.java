/*
 * Overrides parse to return the "|"-separated fields of an ItemList's first value in a
 * SegmentData; null input or a blank first value gives null, while parseItem and parseList always
 * return null.
 */
package app.parser;

import model.ItemList;
import model.SegmentData;

import java.util.List;

public class SegmentParser extends ParserBase{
	private static SegmentParser instance;
	private SegmentParser(){	
		
	}
	
	public static SegmentParser getInstance(){
		if(instance == null){
			instance = new SegmentParser();
		}
		return instance;
	}
	
	@Override
	public Object parse(String key, String msgtype,  Object rawstr) {
		if(rawstr == null){
			return null;
		}
		final ItemList raw = (ItemList) rawstr;
		// Entries after the first are never read.
		String resultString = raw.get(0).getValue();
		if(resultString.trim().equals("")){
			return null;
		}
		String[] resultList = resultString.split("\\|");
		SegmentData data = new SegmentData();
		data.setFields(resultList);
		return data; 	
	}
	
	@Override
	public Object parseList(List resultList) {
		return 	null;
	}

	@Override
	public Object parseItem(String resultString) {
		return null;
	}

}
