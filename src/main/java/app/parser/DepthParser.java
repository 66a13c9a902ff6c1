/*
 * Parses '#'-separated depth rows with the fields ?|count|side|position[|extra] into PriceLevel
 * entries keyed by position. Each level goes into a fresh DepthArray, which is returned. It also
 * goes into a DepthArray kept in CacheHolder for the current cacheKey under msgType, which is
 * created on first use. parseItem reads the cacheKey and msgType fields that ParserBase.parse sets
 * before each call. The parser is a lazily created singleton reached through getInstance.
 */
package app.parser;

import app.cache.CacheHolder;
import app.model.DepthArray;
import app.model.PriceLevel;

import java.util.List;

public class DepthParser extends ParserBase
{

	private static DepthParser instance;
	
	public static DepthParser getInstance()
	{
		if (instance == null)
			instance = new DepthParser();
		return instance;
	}
	
	private DepthParser()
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
		// Rows are split on '#' and fields on '|', so "x|100|B|3#x|50|A|4" gives two rows of four
		// fields each.
		String[] rows = data.split("#");
		
		DepthArray cache = (DepthArray) CacheHolder.forKey(cacheKey).getMap().get(msgType);
		
		if (cache == null)
		{
			cache = new DepthArray();
			CacheHolder.forKey(cacheKey).getMap().put(msgType, cache);
		}
		
		DepthArray result = new DepthArray();

		for (int i = 0; i < rows.length; i++) 
		{
			String row = rows[i];
			String[] parts = row.split("\\|");
			
			// Rows with fewer than four fields are skipped, and parts[0] is never read.
			if (parts.length >= 4)
			{
				PriceLevel level = new PriceLevel();
				
				String positionStr = parts[3];

				if (positionStr != null)
				{
					positionStr = positionStr.trim();
					// Rows whose position is blank after trimming are skipped entirely, so they
					// add nothing to the cache or the result.
					if (!positionStr.equals(""))
					{
						String count = parts[1];
						String type = parts[2].trim();
						String positionRemote = "";
						
						// An optional fifth field fills the bid or ask extra and otherwise stays
						// "". For example, "x|100|B|3|7" gives a bid amount of 100 and an extra of
						// 7 at position 3.
						if (parts.length == 5)
						{
							positionRemote = parts[4];
						}
						
						// A side other than B or A still stores a level, with only its position
						// set.
						if (type.equals("B"))
						{
							level.setBidAmount(count);
							level.setBidExtra(positionRemote);
						}
						else if (type.equals("A"))
						{
							level.setAskAmount(count);
							level.setAskExtra(positionRemote);
						}

						// This parses the trimmed position. A non-numeric value throws and ends
						// the loop, keeping the rows already put in the cache.
						Integer position = Integer.parseInt(positionStr);
						level.setPosition(position);
						// The cache keeps levels across calls, while result holds only the rows of
						// this call.
						cache.put(position, level);
						result.put(position, level);
					}
				}
			}
		}

		return result;
	}


}
