/*
 * Parses "a|b|c" into a TripleLongData holding three longs, so "1|2|3" sets first 1, second 2 and
 * third 3; any other part count returns the object unset.
 */
package app.parser;

import model.TripleLongData;

import java.util.List;

public class TripleLongParser extends ParserBase {
	String code = "92";
	private static TripleLongParser instance;
	private TripleLongParser(){		
	}
	
	public static TripleLongParser getInstance(){
		if(instance == null){
			instance = new TripleLongParser();
		}
		return instance;
	}

	@Override
	public Object parseList(List resultList) {
		return 	null;
	}

	@Override
	public Object parseItem(String resultString) {
		String[] parts = resultString.split("\\|");
		TripleLongData output = new TripleLongData();
		// Each part must be a plain integer, since Long.parseLong throws NumberFormatException on
		// anything else, including blanks.
		if(parts.length == 3)	{		
			long first = Long.parseLong(parts[0]);
			long second = Long.parseLong(parts[1]);
			long third = Long.parseLong(parts[2]);
			output.setFirst(first);
			output.setSecond(second);
			output.setThird(third);
		}
		return output;
	}
}
