/*
 * Turns item entries into PriceLevelMap results that attach call or put values to prices. parse
 * walks the ItemList and stores the key, message type, item code and dollar-format flag in shared
 * fields, then calls parseItem for each non-blank entry. parseItem reads those fields, so it
 * depends on parse having set them first. In dollar format the type and price come from each
 * segment of the value; otherwise they come from the cache key's part after the first underscore.
 */
package app.parser;

import model.ItemEntry;
import model.ItemList;
import app.model.PriceLevel;
import model.PriceLevelMap;

import java.util.List;

public class PriceLevelParser extends ParserBase{
	private static PriceLevelParser instance;
	/**
	 * Set for each entry by parse and read by parseItem to choose between the two input layouts.
	 */
	boolean dollarFormat;
	private PriceLevelParser(){
	}
	
	public static PriceLevelParser getInstance(){
		if(instance == null){
			instance = new PriceLevelParser();
		}
		return instance;
	}
	
	@Override
	public Object parse(String key, String msgtype, Object rawstr) {
		msgType = msgtype;
		cacheKey = key;
		Object ret = null;
		final ItemList	codeEntries = (ItemList) rawstr;
		if(rawstr == null){
			return null;
		}
		List<ItemEntry> entries = codeEntries.getEntries();
		
		String itemstr;
		for(int i=0; i<entries.size(); i++){
			ItemEntry entry = entries.get(i);
			itemstr = entry.getValue();
			itemCode = entry.getCode();	
			dollarFormat = entry.isDollarFormat();
			if(itemstr.trim().equals("")){
				continue;
			}
			ret = parseItem(itemstr);
			
		}
		/*
		 * Only the result of the last non-empty entry is returned;
		 * results of earlier entries are discarded.
		 */
		return ret;
	}

	@Override
	public Object parseList(List resultList) {
		return 	null;
	}

	@Override
	public Object parseItem(String resultString) {
		
		if(resultString.trim().equals("")){
			return null;
		}
		String filter=null;
		if (cacheKey.length()> 14 && cacheKey.indexOf(".")!=-1 && cacheKey.indexOf("_")!=-1) {
			 filter = cacheKey.substring(0,cacheKey.indexOf("_") + 1);
		}
		PriceLevelMap result = new PriceLevelMap();
		PriceLevelMap map = new PriceLevelMap();
		String[] resultList;
		if(dollarFormat){
			// Each "$"-separated segment is a type letter followed by a price and an optional
			// value, so "C12.5:30" gives call "30" at price 12.5; a segment without ":" adds
			// nothing to the result.
			resultList = resultString.split("\\$");
			for(int i=0; i<resultList.length; i++){
				final String line = resultList[i];
				
				final String typestr = line.substring(0, 1);
				final String[] priceStr =  line.substring(1, line.length()).split(":");
				final Double price = Double.valueOf(priceStr[0]);
				PriceLevel cache = map.get(price);
				PriceLevel outputLevel = new PriceLevel();
				if(cache == null){
					cache = new PriceLevel();
					map.put(price, cache);
				}
				if(priceStr.length == 2){
					final String value = priceStr[1];
					if(typestr.equals("C")){
						cache.setCall(value);
						outputLevel.setCall(value);
					} else if(typestr.equals("P")){
						cache.setPut(value);
						outputLevel.setPut(value);
					}
					result.putResult(price, outputLevel);
				}	
			}
		} else {
			// For a key such as "X_P20.0", the part after the underscore gives type "P" and price
			// 20.0, and the whole item string becomes the put value.
			final String[] codeStr = cacheKey.split("_");
			final String typeStr = codeStr[1].substring(0,1);
			final String priceStr = codeStr[1].substring(1, codeStr[1].length());
			final Double price = Double.valueOf(priceStr);
			PriceLevel cache = map.get(price);
			if(cache == null){
				cache = new PriceLevel();
				map.put(price, cache);
			}
			final PriceLevel outputLevel = new PriceLevel();
			if(typeStr.equals("C")){
				cache.setCall(resultString);
				outputLevel.setCall(resultString);
			} else if(typeStr.equals("P")){
				cache.setPut(resultString);
				outputLevel.setPut(resultString);
			}
			result.putResult(price, outputLevel);
		}
		return result;
	}
}
