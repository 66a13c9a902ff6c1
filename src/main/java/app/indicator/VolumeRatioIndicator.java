/*
 * Pairs two numbers that arrive in separate calls, chosen by item code "38" (a whole-number
 * volume) and "324" (a price), in a VolumeData cached per cacheKey and msgType, and returns it
 * once both are known.
 */
package app.indicator;

import app.parser.ParserBase;
import app.model.VolumeData;
import app.cache.CacheHolder;

import java.util.List;

public class VolumeRatioIndicator extends ParserBase{
	private static VolumeRatioIndicator instance = null;
	
	private VolumeRatioIndicator() {
		super();
	}

	public static VolumeRatioIndicator getInstance() {
		if(instance==null) 
			instance = new VolumeRatioIndicator();
		
		return instance;
	}
	
	@Override
	public Object parseList(List snapShotList){
		return null;
				
	}

	@Override
	public Object parseItem(String snapShotPayload){
		VolumeData subValue = (VolumeData)CacheHolder.get(cacheKey).getMap().get(msgType);
		
		if(subValue==null){
			subValue = new VolumeData();
			CacheHolder.get(cacheKey).getMap().put(msgType,subValue);
		}
			
			
		if(itemCode.equals("38")){
			subValue.setVolume(Long.valueOf(snapShotPayload));

		}else if(itemCode.equals("324")){
			subValue.setPrice(Double.valueOf(snapShotPayload));
		}

		
		Long volume = subValue.getVolume();
		Double price = subValue.getPrice();
		
		// Until both have arrived the result is null; after that every call recomputes, so volume
		// 1000 and price 4 give ratio 250.0, and a zero price gives infinity rather than an
		// exception.
		if(volume!=null && price!=null){
			subValue.setRatio(volume.doubleValue() / price);
			return subValue;
		}
		
		return null;
	}

}
