/*
 * Ordered list of PriceItem entries, appended through addItem.
 */
package app.model;

import java.util.Vector;

public class ItemList
{
	public ItemList()
	{		
		this.items = new Vector<PriceItem>();
	}
	public Vector<PriceItem> items;
	
	public void addItem( PriceItem item )
	{
		this.items.add( item );
	}
}
