/*
 * Parses a depth snapshot into one ListUtils cached per cacheKey and msgType, created with
 * capacity 5 on first use. Each parseItem call writes the levels it finds into that object's
 * DepthArray, keyed by level number so a later entry for a level replaces the earlier one, then
 * calls finish and returns the same ListUtils.
 */
package app.indicator;

import app.parser.ParserBase;
import app.model.DepthArray;
import app.model.ListUtils;
import app.model.PriceLevel;
import app.cache.CacheHolder;

import java.util.List;

public class SeriesIndicator extends ParserBase{
	private static SeriesIndicator instance = null;
	
	private SeriesIndicator() {
		super();
	}

	public static SeriesIndicator getInstance() {
		if(instance==null) 
			instance = new SeriesIndicator();
		
		return instance;
	}
	
	@Override
	public Object parseList(List<String> snapShotList){
		return null;
				
	}

	@Override
	public Object parseItem(String snapShotPayload){
		ListUtils depthList = (ListUtils)CacheHolder.get(cacheKey).getMap().get(msgType);
		
		if(depthList==null)
		{
			depthList = new ListUtils(5);
			depthList.setDepth(new DepthArray());
			
			CacheHolder.get(cacheKey).getMap().put(msgType,depthList);
		}
		
		// entries are separated by '#', their fields by '|'
		String[] tick = snapShotPayload.split("#");
		for(int j = 0; j<tick.length; j++){
			// split takes a regex, so the bar is escaped; trailing empty fields are dropped, so an
			// entry ending in an empty volume has four fields and is skipped.
			String[] element = tick[j].split("\\|");					
			if(element.length == 5){
				PriceLevel level = new PriceLevel();
				String levelText = element[3];					
				if(levelText==null || levelText.trim().equals(""))
					continue;
				
				String price = element[1];
				String type = element[2].trim();
				String volume = element[4];
				// For example "x|10.5|B|1|200" stores bid 10.5 with volume 200 at level 1; field 0
				// is unused, and a side other than B or A stores only the level number.
				if(type.equals("B")){
					level.setBidCode(price);
					level.setBidVolume(volume);
				}else if(type.equals("A")){
					level.setAskCode(price);
					level.setAskVolume(volume);
				}
				
				Integer levelInt = Integer.parseInt(element[3]);
				level.setLevel(levelInt);
				
				depthList.getDepth().put(levelInt, level);
			}
		}
		
		depthList.finish();	
		
		return depthList;
		
	}

}
