package app.model;

/**
 * One price level of a depth: bid and ask price, volume and number of orders, at a position
 * (level). The parsers name the price also "code", the number of orders "amount" (the queue pages
 * merge it as "orders"), and the A-share depth's volume "extra".
 */
public class PriceLevel {

	private String bidPrice, askPrice, bidVolume, askVolume, bidCount, askCount;
	private String bidExchange, askExchange, call, put;
	private Integer position, level;

	public String getBidPrice() { return bidPrice; }
	public void setBidPrice(String v) { bidPrice = v; }
	public void setBidCode(String v) { bidPrice = v; }
	public String getAskPrice() { return askPrice; }
	public void setAskPrice(String v) { askPrice = v; }
	public void setAskCode(String v) { askPrice = v; }

	public String getBidVolume() { return bidVolume; }
	public void setBidVolume(String v) { bidVolume = v; }
	public String getAskVolume() { return askVolume; }
	public void setAskVolume(String v) { askVolume = v; }

	public String getBidCount() { return bidCount; }
	public void setBidCount(String v) { bidCount = v; }
	public void setBidAmount(String v) { bidCount = v; }
	public String getAskCount() { return askCount; }
	public void setAskCount(String v) { askCount = v; }
	public void setAskAmount(String v) { askCount = v; }

	public String getBidOrders() { return bidCount; }
	public void setBidOrders(String v) { bidCount = v; }
	public String getAskOrders() { return askCount; }
	public void setAskOrders(String v) { askCount = v; }

	public void setBidExchange(String v) { bidExchange = v; }
	public void setAskExchange(String v) { askExchange = v; }
	public void setBidExtra(String v) { bidVolume = v; }
	public void setAskExtra(String v) { askVolume = v; }
	public void setCall(String v) { call = v; }
	public void setPut(String v) { put = v; }
	public void setPosition(Integer v) { position = v; }
	public void setLevel(Integer v) { level = v; }
}
