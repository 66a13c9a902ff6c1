/*
 * Collects the high, low and close figures for one cache entry across separate calls: each
 * parseItem call parses one number, stores it in the HighLowCloseValues kept in CacheHolder under
 * cacheKey and msgType, and returns whatever value that object reports after recomputing.
 * getInstance hands out one lazily created instance.
 */
package app.indicator;

import app.parser.ParserBase;
import app.model.HighLowCloseValues;
import app.codes.ItemCodes;
import app.cache.CacheHolder;

import java.util.List;

public class HighLowCloseIndicator extends ParserBase{
	private static HighLowCloseIndicator instance = null;
	
	private HighLowCloseIndicator() {
		super();
	}

	public static HighLowCloseIndicator getInstance() {
		if(instance==null) 
			instance = new HighLowCloseIndicator();
		
		return instance;
	}
	
	@Override
	public Object parseList(List<String> snapShotList){
		return null;
				
	}

	@Override
	public Object parseItem(String snapShotPayload){
		
		// A blank payload returns null before the cache is touched, so no empty entry is created
		// for it.
		if(snapShotPayload==null || snapShotPayload.trim().equals(""))
			return null;
			
		HighLowCloseValues values = (HighLowCloseValues)CacheHolder.get(cacheKey).getMap().get(msgType);
		
		if(values==null)
		{
			values = new HighLowCloseValues();
			CacheHolder.get(cacheKey).getMap().put(msgType,values);
		}
		
		if(itemCode.equals(ItemCodes.codeFor("high")))
		{
			values.setHigh(Double.valueOf(snapShotPayload));
		}
		else if(itemCode.equals(ItemCodes.codeFor("low")))
		{
			values.setLow(Double.valueOf(snapShotPayload));
		}
		else if(itemCode.equals(ItemCodes.codeFor("close")))
		{
			values.setClose(Double.valueOf(snapShotPayload));
		}
		
		values.update();
		
		return values.getValue();
	}

}
