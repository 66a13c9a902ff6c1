/*
 * Mutable price record for one code: timestamp, open, close, high, low, last, volume, trade count
 * and shares. It can only be written through setters. The boxed field types let an unset value
 * stay null rather than zero, so an absent figure can be told apart from a real zero.
 */
package app.model;

public class PriceItem
{
	private String code;
	private Long timestamp;

	private Double open;
	private Double close;
	private Long volume;
	private Long trades;
	private Long shares;
	private Double high;
	private Double low;
	private Double last;

	public void setClose(Double value )
	{
		this.close = value;
	}

	public void setHigh(Double value )
	{
		this.high = value;
	}

	public void setVolume(Long value )
	{
		this.volume = value;
	}

	public void setLast(Double value )
	{
		this.last = value;
	}
	
	public void setShares(Long value )
	{
		this.shares = value;
	}

	public void setLow(Double value )
	{
		this.low = value;
	}

	public void setTrades(Long value )
	{
		this.trades = value;
	}

	public void setCode(String code )
	{
		this.code = code;
	}
	
	public void setOpen(Double value )
	{
		this.open = value;
	}

	public void setTimestamp(Long value )
	{
		this.timestamp = value;
	}

}
