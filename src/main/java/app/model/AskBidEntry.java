package app.model;

/**
 * One trade of the trade record, from "price|volume|time|time suffix|flag|sequence": the parser
 * names the time and its suffix firm code and firm name, and the flag (A ask, B bid) its tag.
 */
public class AskBidEntry {

	private Double price;
	private Long volume;
	private String time, timeSuffix, flag, sequence;

	public void setPrice(Double price) { this.price = price; }
	public Double getPrice() { return price; }
	public void setVolume(Long volume) { this.volume = volume; }
	public Long getVolume() { return volume; }
	public void setFirmCode(String time) { this.time = time; }
	public String getTime() { return time; }
	public void setFirmName(String timeSuffix) { this.timeSuffix = timeSuffix; }
	public String getTimeSuffix() { return timeSuffix; }
	public void setTag(String flag) { this.flag = flag; }
	public String getFlag() { return flag; }
	public void setSequence(String sequence) { this.sequence = sequence; }
	public String getSequence() { return sequence; }
}
