package app.model;

/** Two shares of a total. */
public class RatioPair {

	private double first, second;

	public void setFirst(double first) { this.first = first; }
	public void setSecond(double second) { this.second = second; }
}
