/*
 * Parses '#'-separated depth rows into a fresh DepthArray of PriceLevels keyed by position, with
 * no caching. When msgType (set by ParserBase.parse) is "241", it switches to parseExtended, which
 * reads four-field rows and runs price and quantity through ShortNumberFormatter. Other types read
 * three-field rows in which price and quantity are packed into a single field. The parser is a
 * lazily created singleton, and list payloads give null.
 */
package app.parser;

import app.model.DepthArray;
import app.model.PriceLevel;
import app.quote4.ShortNumberFormatter;

import java.util.List;

public class QuoteDepthParser extends ParserBase
{

	private static QuoteDepthParser instance;
	
	public static QuoteDepthParser getInstance()
	{
		if (instance == null)
			instance = new QuoteDepthParser();
		return instance;
	}
	
	private QuoteDepthParser()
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
		if (msgType.equals("241"))
		{
			return parseExtended(data);
		}
		String[] rows = data.split("#");
		
		DepthArray result = new DepthArray();

		for (int i = 0; i < rows.length; i++) 
		{
			String row = rows[i];
			String[] parts = row.split("\\|");
			
			// Only rows of exactly three fields (packed value, side, position) are used, and every
			// other row is skipped.
			if (parts.length == 3)
			{
				PriceLevel level = new PriceLevel();
				
				String positionStr = parts[2];

				if (positionStr != null)
				{
					positionStr = positionStr.trim();
					// Rows with a blank position are dropped, but a blank packed value still
					// stores a level with an empty price and quantity.
					if (!positionStr.equals(""))
					{
						String price = "";
						String quantity = "";
						String priceAll = parts[0];
						if (priceAll != null)
						{
							// For example, "12345" gives the price "12" and the quantity "345". A
							// non-blank value shorter than three characters makes substring throw,
							// and ParserBase.parse then drops the whole item.
							if (!priceAll.trim().equals(""))
							{
								// the last three characters carry the quantity
								price = priceAll.substring(0, priceAll.length() - 3);
								quantity = priceAll.substring(priceAll.length() - 3);
							}
						}
						
						String type = parts[1].trim();
						
						// A side other than B or A stores a level that has only its position set.
						if (type.equals("B"))
						{
							level.setBidVolume(quantity);
							level.setBidAmount(price);
						}
						else if (type.equals("A"))
						{
							level.setAskVolume(quantity);
							level.setAskAmount(price);
						}

						// A non-numeric position throws, and the whole item is lost through the
						// catch in ParserBase.parse.
						Integer position = Integer.parseInt(positionStr);
						level.setPosition(position);
						
						result.put(position, level);
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Parses rows of the form price|quantity|side|position.
	 * @param data
	 * @return DepthArray
	 */
	public Object parseExtended(String data) 
	{
		String[] rows = data.split("#");
		
		DepthArray result = new DepthArray();

		for (int i = 0; i < rows.length; i++) 
		{
			String row = rows[i];
			String[] parts = row.split("\\|");
			
			// Rows of any other length are skipped, so a packed three-field row is ignored on this
			// path.
			if (parts.length == 4)
			{
				PriceLevel level = new PriceLevel();
				
				String positionStr = parts[3];

				if (positionStr != null)
				{
					positionStr = positionStr.trim();
					if (!positionStr.equals(""))
					{
						String price = parts[0];
						String quantity = parts[1];
						String type = parts[2].trim();
						
						if (type.equals("B"))
						{
							// The raw strings go through ShortNumberFormatter instead of being
							// stored as they are.
							level.setBidVolume(ShortNumberFormatter.parseVolumeShort(quantity));
							level.setBidAmount(ShortNumberFormatter.parseAmountShort(price));
						}
						else if (type.equals("A"))
						{
							level.setAskVolume(ShortNumberFormatter.parseVolumeShort(quantity));
							level.setAskAmount(ShortNumberFormatter.parseAmountShort(price));
						}
						
						Integer position = Integer.parseInt(positionStr);
						level.setPosition(position);
						
						result.put(position, level);
					}
				}
			}
		}

		return result;
	}	

}
