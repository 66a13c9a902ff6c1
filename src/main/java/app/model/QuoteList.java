/*
 * Ordered list of QuoteItem entries, filled through addItem.
 */
package app.model;

import java.util.Vector;

public class QuoteList
{
	public QuoteList()
	{
		this.items = new Vector<QuoteItem>();
	}

	public Vector<QuoteItem> items;

	public void addItem( QuoteItem item )
	{
		this.items.add( item );
	}
}
