package app.model;

/** High, low and previous close of a code; the value is the day's range over the close. */
public class HighLowCloseValues {

	private Double high, low, close, value;

	public void setHigh(Double high) { this.high = high; }
	public void setLow(Double low) { this.low = low; }
	public void setClose(Double close) { this.close = close; }

	/** The value stays null until all three are known and the close is not 0. */
	public void update() {
		if (high != null && low != null && close != null && close != 0) {
			value = (high - low) / close;
		}
	}

	public Double getValue() { return value; }
}
