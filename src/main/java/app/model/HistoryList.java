/*
 * Ordered list of HistoryItem entries; addItem appends to the public items Vector.
 */
package app.model;

import java.util.Vector;

public class HistoryList
{
	public HistoryList()
	{		
		this.items = new Vector<HistoryItem>();
	}
	public Vector<HistoryItem> items;

	public void addItem( HistoryItem item )
	{
		this.items.add( item );
	}
}
