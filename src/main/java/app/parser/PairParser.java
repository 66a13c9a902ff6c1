/*
 * Lazily created singleton parser that splits each item at its first '|' into a QuoteDetail key
 * and value, and returns null for list payloads.
 */
package app.parser;

import app.model.QuoteDetail;

import java.util.List;

public class PairParser extends ParserBase
{

	private static PairParser instance;
	
	public static PairParser getInstance()
	{
		if (instance == null)
			instance = new PairParser();
		return instance;
	}
	
	private PairParser()
	{
		
	}
	
	@Override
	public Object parseList(List list) 
	{
		return null;
	}

	@Override
	public Object parseItem(String data) 
	{
		QuoteDetail result = new QuoteDetail();
		int index = data.indexOf("|");
		// Input with no '|' gives an empty QuoteDetail, and "a|b|c" gives the key "a" and the
		// value "b|c".
		if (index != -1)
		{
			String key = data.substring(0, index);
			String value = data.substring(index + 1, data.length());
			result.setKey(key);
			result.setValue(value);
		}
		return result;
	}


}
