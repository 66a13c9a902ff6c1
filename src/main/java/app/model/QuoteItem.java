/*
 * Quote record with the same fields as PriceItem: code, timestamp, open, close, high, low, last,
 * volume, trades and shares. Each value is written through its own setter and stays null until
 * set. No getters are defined, so the values can only be read by code that reaches the fields
 * directly.
 */
package app.model;

public class QuoteItem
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

	public void setCode(String code )
	{
		this.code = code;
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

	public void setOpen(Double value )
	{
		this.open = value;
	}

	public void setTimestamp(Long value )
	{
		this.timestamp = value;
	}

}
