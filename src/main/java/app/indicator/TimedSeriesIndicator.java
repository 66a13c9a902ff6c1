/*
 * Parses a price-only depth snapshot into a ListUtils cached per cacheKey and msgType. Each entry
 * has three fields (price joined to an exchange code, side, level) and is written into the
 * DepthArray keyed by level. After finish, the list's getResult is returned rather than the list
 * itself.
 */
package app.indicator;

import app.parser.ParserBase;
import app.model.DepthArray;
import app.model.ListUtils;
import app.model.PriceLevel;
import app.cache.CacheHolder;

import java.util.List;

public class TimedSeriesIndicator extends ParserBase{
	private static TimedSeriesIndicator instance = null;
	
	private TimedSeriesIndicator() {
		super();
	}

	public static TimedSeriesIndicator getInstance() {
		if(instance==null) 
			instance = new TimedSeriesIndicator();
		
		return instance;
	}
	
	@Override
	public Object parseList(List snapShotList){
		return null;
				
	}

	@Override
	public Object parseItem(String snapShotPayload){
		ListUtils seriesValues = (ListUtils)CacheHolder.get(cacheKey).getMap().get(msgType);
		
		if(seriesValues==null)
		{
			seriesValues = new ListUtils();
			seriesValues.setDepth(new DepthArray());
			
			CacheHolder.get(cacheKey).getMap().put(msgType,seriesValues);
		}
		
		// entries are separated by '#', their fields by '|'
		String[] tick = snapShotPayload.split("#");
		for(int j = 0; j<tick.length; j++){
			String[] element = tick[j].split("\\|");					
			// Entries that do not split into exactly three fields are ignored; a blank level skips
			// the entry, and a non-numeric level makes parseInt throw out of the method.
			if(element.length == 3){
				PriceLevel level = new PriceLevel();
				String levelText = element[2];					
				if(levelText==null || levelText.trim().equals(""))
					continue;
				
				String price = "";
				String mic = "";
				String priceCheck = element[0];
				// A blank first field leaves price and exchange empty; otherwise "10.50ABC" splits
				// into price "10.50" and exchange "ABC".
				if(priceCheck!=null && !priceCheck.trim().equals("")){
					// the last three characters hold the exchange code
					price = priceCheck.substring(0,priceCheck.length()-3);
					mic = priceCheck.substring(priceCheck.length()-3);
				}
				
				String type = element[1].trim();
				if(type.equals("B")){
					level.setBidExchange(mic);
					level.setBidCode(price);
					
				}else if(type.equals("A")){
					level.setAskExchange(mic);
					level.setAskCode(price);
				}
				
				Integer levelInt = Integer.parseInt(element[2]);
				level.setLevel(levelInt);

				// Because the list is cached, an entry for a level number seen in an earlier call
				// replaces that earlier level.
				seriesValues.getDepth().put(levelInt, level);

				
			}
		}
		
		seriesValues.finish();	
		
		return seriesValues.getResult();
		
	}

}
