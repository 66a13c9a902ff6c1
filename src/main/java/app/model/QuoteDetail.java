package app.model;

/** A pair of values "bid|ask" (bid and ask quantity): the parser names them key and value. */
public class QuoteDetail {

	private String key, value;

	public void setKey(String key) { this.key = key; }
	public void setValue(String value) { this.value = value; }
	public String getBidValue() { return key; }
	public String getAskValue() { return value; }
}
