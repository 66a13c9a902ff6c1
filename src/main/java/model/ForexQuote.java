/*
 * Holds one currency pair's row as display strings: name, bid, ask, change and change percent,
 * each kept as given and returned unchanged.
 */
package model;

/** One currency pair's quote as the forex list shows it. */
public class ForexQuote {

	private String name, bid, ask, change, changePercent;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getBid() { return bid; }
	public void setBid(String bid) { this.bid = bid; }
	public String getAsk() { return ask; }
	public void setAsk(String ask) { this.ask = ask; }
	public String getChange() { return change; }
	public void setChange(String change) { this.change = change; }
	public String getChangePercent() { return changePercent; }
	/**
	 * Fills the value getChangePercent returns; the setter and getter names differ but share the
	 * changePercent field.
	 */
	public void setPercentChange(String changePercent) { this.changePercent = changePercent; }
}
