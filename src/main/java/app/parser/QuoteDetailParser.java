package app.parser;

import app.cache.CacheHolder;
import app.model.AskBidData;
import app.model.AskBidEntry;

import java.util.List;

public class QuoteDetailParser extends ParserBase{
	private static QuoteDetailParser instance;
	private QuoteDetailParser(){		
	}
	
	public static QuoteDetailParser getInstance(){
		if(instance == null){
			instance = new QuoteDetailParser();
		}
		return instance;
	}

	@Override
	public Object parseList(List resultList) {
		return 	null;
	}

	@Override
	public Object parseItem(String resultString) {
		// Entries are "#"-separated, each "|"-delimited as
		// price|volume|firmCode|firmName|tag|sequence.
		String[] resultList = resultString.split("#");
		String[] records;
		AskBidEntry item;
		// The result lives in the CacheHolder under cacheKey and msgType, so both must be set
		// before this call. A missing entry is created and stored.
		AskBidData result = (AskBidData) CacheHolder.forKey(cacheKey).getMap().get(msgType);
		if(result == null){
			result = new AskBidData();
			CacheHolder.forKey(cacheKey).getMap().put(msgType, result);
		}
		// latest is read once before the loop, so entries are compared only with the sequence
		// stored before this call, not with earlier ones in the same string.
		AskBidEntry latest = result.getLatest();
		for(int i=0; i<resultList.length; i++){
			records = resultList[i].split("\\|");
			if(records.length == 6){
				item  = new AskBidEntry();
				if(records[0]!=null&&records[0].equals("")==false)
				{
					item.setPrice(Double.parseDouble(records[0]));
				}
				if(records[1]!=null&&records[1].equals("")==false)
				{
					item.setVolume(Long.parseLong(records[1]));
				}
				if(records[2]!=null&&records[2].equals("")==false)
				{
					item.setFirmCode(records[2]);
				}
				if(records[3]!=null&&records[3].equals("")==false)
				{
					item.setFirmName(records[3]);
				}
				if(records[4]!=null&&records[4].equals("")==false)
				{
					item.setTag(records[4]);
				}
				if(records[5]!=null&&records[5].equals("")==false)
				{
					item.setSequence(records[5]);
				}
				// An entry whose sequence is not above the latest stored one is skipped as already
				// seen. A non-numeric sequence throws.
				if(latest!=null && Integer.parseInt(latest.getSequence())>=Integer.parseInt(records[5]))
				{
					continue;
				}
			} else if(records.length == 5){
				item  = new AskBidEntry();
				if(records[0]!=null&&records[0].equals("")==false)
				{
					item.setPrice(Double.parseDouble(records[0]));
				}
				if(records[1]!=null&&records[1].equals("")==false)
				{
					item.setVolume(Long.parseLong(records[1]));
				}
				if(records[2]!=null&&records[2].equals("")==false)
				{
					item.setFirmCode(records[2]);
				}
				if(records[3]!=null&&records[3].equals("")==false)
				{
					item.setFirmName(records[3]);
				}
				if(records[4]!=null&&records[4].equals("")==false)
				{
					item.setTag(records[4]);
				}
				if(latest!=null && Integer.parseInt(latest.getSequence())>=Integer.parseInt(records[5]))
				{
					continue;
				}
			} else {
				// Entries with other field counts are dropped.
				continue;
			}
			result.addEntry(item);
		}
		return result;
	}
}
