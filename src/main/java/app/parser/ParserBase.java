/*
 * Template shared by the parsers. parse stores msgType and cacheKey in fields, then hands a List
 * payload to parseList, or feeds each non-blank ItemEntry string of an ItemList to parseItem. The
 * subclasses read these fields inside parseItem, and the whole call runs under synchronized(this)
 * so that concurrent calls on a singleton cannot swap them mid-parse.
 */
package app.parser;

import app.chart.indicator.IndicatorUtils;
import model.ItemEntry;
import model.ItemList;

import java.util.ArrayList;
import java.util.List;

public abstract class ParserBase implements DataParser
{
	protected String msgType;
	protected String itemCode;
	protected String cacheKey;
	
	@Override
	public Object parse(String cacheKey, String msgType, Object data) 
	{
		synchronized (this) 
		{
			// For long-period types, every item result is collected and the list is returned,
			// rather than only the last item's result.
			boolean trackList = IndicatorUtils.isLongPeriod(msgType);
			Object result = null;
			List list = null;
			if (trackList)
			{
				list = new ArrayList();
			}
			this.msgType = msgType;
			this.cacheKey = cacheKey;
			
			// Null data returns null even in list mode, after the fields have already been
			// updated.
			if (data == null) return null;
			
			if (data instanceof List)
			{
				result = parseList((List) data);
			}
			else
			{
				ItemList items = (ItemList) data;
				
				List<ItemEntry> entries = items.getItems();
				
				for (int i = 0; i < entries.size(); i++) 
				{
					ItemEntry entry = entries.get(i);
					String value = entry.getData();
					itemCode = entry.getItemCode();
					// Exceptions from parseItem are swallowed, so a failing item is simply left
					// out; without list mode, result keeps the last successful value.
					if (!(value.trim()).equals("")) {
					try {
						result = parseItem(value);
						if (trackList)
						{
							if (list != null)
							{
								list.add(result);
							}
						}
					}catch(Exception ex){
					}
				}
			}
			}
			if (trackList)
			{
				return list;
			}
			else
				return result;
		}
	}

	public abstract Object parseList(List<String> data);
	public abstract Object parseItem(String data);
	
}
