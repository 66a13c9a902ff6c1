/*
 * Three long counts, each starting at zero and written by its own setter.
 */
package model;

/** Three counts. */
public class TripleLongData {

	private long first, second, third;

	public void setFirst(long first) { this.first = first; }
	public void setSecond(long second) { this.second = second; }
	public void setThird(long third) { this.third = third; }
}
