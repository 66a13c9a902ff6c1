package model;

/** The "|"-separated parts of a value. */
public class SegmentData {

	private String[] fields;

	public void setFields(String[] fields) { this.fields = fields; }
}
