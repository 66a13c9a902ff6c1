package app.indicator;

import app.parser.ParserBase;
import app.model.ScaledValue;
import app.cache.CacheHolder;

import java.util.List;

public class GrowthIndicator extends ParserBase{
	private static GrowthIndicator instance = null;
	
	private GrowthIndicator() {
		super();
	}

	public static GrowthIndicator getInstance() {
		if(instance==null) 
			instance = new GrowthIndicator();
		
		return instance;
	}
	
	@Override
	public Object parseList(List snapShotList){
		return null;
				
	}

	@Override
	public Object parseItem(String snapShotPayload){
		// One ScaledValue is kept per code and field across calls and only one of its fields is set
		// here; a result is returned only when both getters give non-null.
		ScaledValue subValue = (ScaledValue)CacheHolder.get(cacheKey).getMap().get(msgType);
		if(subValue==null)
		{
			subValue = new ScaledValue();
			CacheHolder.get(cacheKey).getMap().put(msgType,subValue);
		}
			
		if(itemCode.equals("49")){
			subValue.setAmount(Double.valueOf(snapShotPayload));
		} else if(itemCode.equals("117")){
			// The payload is a percentage added to 1: 20 gives factor 1.2, so an amount of 50
			// yields 60.
			subValue.setFactor(Double.valueOf(snapShotPayload)/100 + 1);
		}
		
		
		
		Double amount = subValue.getAmount();
		Double factor = subValue.getFactor();
		
		
		if(amount!=null && factor!=null){
			subValue.setResult(amount * factor);
			return subValue;
		}
		
		return null;
	}

}
