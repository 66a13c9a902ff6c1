/*
 * Lazily created singleton parser that turns "a|b" into a RatioPair holding each value's share of
 * a+b, rounded by DisplayRounder.roundPercent; list payloads give null.
 */
package app.parser;

import app.model.RatioPair;
import app.quote4.DisplayRounder;

import java.util.List;

public class RatioParser extends ParserBase
{

	private static RatioParser instance;
	
	public static RatioParser getInstance()
	{
		if (instance == null)
			instance = new RatioParser();
		return instance;
	}
	
	private RatioParser()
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
		RatioPair result = new RatioPair();

		String[] parts = data.split("\\|");

		if (parts.length == 2) 
		{
			double first = 0.0;
			double second = 0.0;
			
			// The order is reversed, so first comes from parts[1]. For example, "30|10" gives a
			// sum of 40, first 0.25 and second 0.75, while a zero sum leaves both at 0.0.
			double raw1 = Double.parseDouble(parts[1]);
			double raw2 = Double.parseDouble(parts[0]);
			
			double sumRaw = raw1 + raw2;
			
			if (sumRaw != 0.0)
			{
				first = raw1 / sumRaw;
				second = raw2 / sumRaw;
			}
			first = DisplayRounder.roundPercent(first);
			second = DisplayRounder.roundPercent(second);
			result.setFirst(first);
			result.setSecond(second);
		}
		return result;
	}


}
