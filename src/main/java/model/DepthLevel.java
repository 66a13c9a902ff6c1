package model;

/** One level of a futures depth: bid or ask price and volume, from a source code. */
public class DepthLevel {

	private String code, bidPrice, bidVolume, askPrice, askVolume;

	public void setCode(String code) { this.code = code; }
	public String getLevelIndex() { return code; }
	public String getBidPrice() { return bidPrice; }
	public void setBidPrice(String price) { bidPrice = price; }
	public String getBidCount() { return bidVolume; }
	public void setBidVolume(String volume) { bidVolume = volume; }
	public String getAskPrice() { return askPrice; }
	public void setAskPrice(String price) { askPrice = price; }
	public String getAskCount() { return askVolume; }
	public void setAskVolume(String volume) { askVolume = volume; }
}
