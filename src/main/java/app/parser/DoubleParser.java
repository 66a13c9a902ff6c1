/*
 * Lazily created singleton parser that turns each item string into a Double with
 * Double.parseDouble, and returns null for list payloads.
 */
package app.parser;

import java.util.List;

public class DoubleParser extends ParserBase
{

	private static DoubleParser instance;
	
	public static DoubleParser getInstance()
	{
		if (instance == null)
			instance = new DoubleParser();
		return instance;
	}
	
	private DoubleParser()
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
		// Unparsable text throws NumberFormatException, which ParserBase.parse catches, so that
		// item is dropped.
		return Double.parseDouble(data);
	}


}
