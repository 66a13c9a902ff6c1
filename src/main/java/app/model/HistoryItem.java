/*
 * Holds one history entry for a code: open, close, high, low, last and volume. Each value is set
 * separately, and because the fields are boxed, any value not set stays null. No getters are
 * defined.
 */
package app.model;

public class HistoryItem
{
	private String code;

	private Double open;
	private Double close;
	private Long volume;
	private Double high;
	private Double low;
	private Double last;

	public void setClose(Double value )
	{
		this.close = value;
	}

	public void setCode(String code )
	{
		this.code = code;
	}

	public void setOpen(Double value )
	{
		this.open = value;
	}

	public void setLow(Double value )
	{
		this.low = value;
	}

	public void setLast(Double value )
	{
		this.last = value;
	}

	public void setVolume(Long value )
	{
		this.volume = value;
	}
	
	public void setHigh(Double value )
	{
		this.high = value;
	}

}
