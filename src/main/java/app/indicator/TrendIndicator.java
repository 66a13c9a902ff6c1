package app.indicator;

import app.parser.ParserBase;
import app.model.ScaledValue;
import app.cache.CacheHolder;

import java.util.List;

public class TrendIndicator extends ParserBase{
	private static TrendIndicator instance = null;
	
	private TrendIndicator() {
		super();
	}

	public static TrendIndicator getInstance() {
		if(instance==null) 
			instance = new TrendIndicator();
		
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

		}else if(itemCode.equals("118")){
			// The payload is a percentage taken off 1: 20 gives factor 0.8, so an amount of 50
			// yields 40.
			subValue.setFactor(1-Double.valueOf(snapShotPayload)/100);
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
