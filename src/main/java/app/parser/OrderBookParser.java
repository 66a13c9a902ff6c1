/*
 * Parses '#'-separated broker-queue rows with the fields action|position[|brokers] into
 * BrokerEntry objects keyed by position. Each row updates a BrokerQueue held in
 * MQS.brokerQueueCache under cacheKey, which is created on first use. It also goes into a fresh
 * BrokerQueue holding only this call's entries, which is returned. The cache's max ask and bid
 * positions are copied into the result before each row is applied. A broker list of exactly "-1"
 * clears that side's position in both queues instead of storing an entry.
 */
package app.parser;

import com.talrotia.global.MQS;
import app.model.BrokerEntry;
import app.model.BrokerQueue;

import java.util.List;

public class OrderBookParser extends ParserBase
{

	private static OrderBookParser instance;
	
	public static OrderBookParser getInstance()
	{
		if (instance == null)
			instance = new OrderBookParser();
		return instance;
	}
	
	private OrderBookParser()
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
		String[] rows = data.split("#");
		
		BrokerQueue cache = MQS.brokerQueueCache.get(cacheKey);
		
		BrokerQueue result = new BrokerQueue();
		
		if (cache == null)
		{
			cache = new BrokerQueue();
			MQS.brokerQueueCache.put(cacheKey, cache);
		}
		
		for (int i = 0; i < rows.length; i++) 
		{
			String row = rows[i];
			String[] parts = row.split("\\|");
			
			// Only rows with two or three fields are used. A two-field row leaves brokers null, so
			// that side's broker array is set to null.
			if (parts.length == 2 || parts.length == 3)
			{
				String[] brokers = null;
				String action = parts[0];
				if(parts.length == 3)
				{
				    String upd = parts[2];
				    brokers = upd.split(",");
				}
				String position = parts[1];

				// A non-numeric position throws here and ParserBase.parse catches it, so the rows
				// before it stay in the cache.
				Integer pos = Integer.parseInt(position);
				// Reusing the cached entry means that updating one side keeps the brokers already
				// stored for the other side.
				BrokerEntry entry = cache.getEntry(pos);
				if (entry == null) entry = new BrokerEntry();
				
				// The values are copied before this row's change, so the result carries the
				// cache's maxima even for a side this call never touches.
				result.setMaxAskPosition(cache.getMaxAskPosition());
				result.setMaxBidPosition(cache.getMaxBidPosition());
				if (action.equals("A"))
				{
					// a single "-1" broker clears the position
					if(brokers != null && brokers.length == 1 && brokers[0].equals("-1"))
					{
					    // The clear index is pos minus one, so "A|3|-1" calls clearAskPosition(2)
					    // on both queues and skips storing the entry.
					    cache.clearAskPosition(pos.intValue() - 1);
					    result.clearAskPosition(pos.intValue() - 1);
					    continue;
					}
					else
					{
					    entry.setAskBrokers(brokers);
					    cache.setMaxAskPosition(pos);
					    result.setMaxAskPosition(pos);
					}
				}
				else if (action.equals("B"))
				{
				    if(brokers != null && brokers.length == 1 && brokers[0].equals("-1"))
				    {
                        cache.clearBidPosition(pos.intValue() - 1);
                        result.clearBidPosition(pos.intValue() - 1);
                        continue;
				    }
				    else
				    {
                        entry.setBidBrokers(brokers);
                        cache.setMaxBidPosition(pos);
                        result.setMaxBidPosition(pos);
				    }
				}
				else 
				{
					// Actions other than A or B are ignored, and nothing is stored for them.
					continue;
				}
				entry.setPosition(pos);

				cache.putEntry(pos, entry);
				result.putEntry(pos, entry);
			}
		}

		return result;
	}
	
}
