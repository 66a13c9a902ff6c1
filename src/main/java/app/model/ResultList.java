/*
 * List of ResultItem entries paired with an index that can be set but is not read here.
 */
package app.model;

import java.util.Vector;

public class ResultList
{
	public ResultList()
	{		
		this.items = new Vector<ResultItem>();
	}
	
	private int index;
	public Vector<ResultItem> items;
	
	public void setIndex( int index )
	{
		this.index = index;
	}
	
	public void addItem( ResultItem item )
	{
		this.items.add( item );
	}
}
