/*
 * Converts one result string to a Long, returning null for blank input; list input always yields
 * null, and one shared instance is created lazily.
 */
package app.parser;

import java.util.List;

public class LongParser extends ParserBase{
	private static LongParser instance;
	private LongParser(){		
	}
	
	public static LongParser getInstance(){
		if(instance == null){
			instance = new LongParser();
		}
		return instance;
	}

	@Override
	public Object parseList(List resultList) {
		return 	null;
	}

	@Override
	public Object parseItem(String resultString) {
		if(resultString.trim().equals("")){
			return null;
		}
		Long output;
		try{
			 output = Long.parseLong(resultString);
		}catch(NumberFormatException e){
			// A decimal such as "12.7" fails Long.parseLong, so the text is cut at its first dot
			// and "12" gives 12.
			resultString = resultString.substring(0, resultString.indexOf("."));
			 output = Long.parseLong(resultString);
		}
		return output;
		
	}
}
