/*
 * Result record with a code, a label, a single value, a list of values, and high and low bounds,
 * all write-only here.
 */
package app.model;

import java.util.List;

public class ResultItem
{
	private String code;
	private Double value;
	private List<Double> values;
	private String label;
	private Double high;
	private Double low;
	
	public void setLow(Double low )
	{
		this.low = low;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setValue(Double value )
	{
		this.value = value;
	}

	public void setCode(String code )
	{
		this.code = code;
	}
	
	/**
	 * The caller's list reference is stored as it is, so later changes to that list are visible
	 * through this item.
	 */
	public void setValues(List<Double> values )
	{
		this.values = values;
	}

	public void setHigh(Double high )
	{
		this.high = high;
	}

}
