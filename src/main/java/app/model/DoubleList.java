/*
 * Collects Double values in a Vector; no method here reads them back.
 */
package app.model;

import java.util.Vector;

public class DoubleList
{
	Vector<Double> values;
	
	public DoubleList()
	{		
		this.values = new Vector<Double>();
	}
	
	public void addValue( Double value )
	{
		values.add( value );
	}
}
