/*
 * Holds five optional text values and stores any blank one as null. Each setter turns an empty or
 * whitespace-only value into null and keeps anything else exactly as given, without trimming. The
 * named time setters at the end forward to the five setters in order.
 */
package app.quote;

public class NullableTextRecord {
	private String primary;
	private String secondary;
	private String tertiary;
	private String quaternary;
	private String quinary;

	public NullableTextRecord() {
		this.primary = null;
		this.secondary = null;
		this.tertiary = null;
		this.quaternary = null;
		this.quinary = null;
	}

	public String getSecondary() {
		return this.secondary;
	}

	public String getPrimary() {
		return this.primary;
	}

	public String getTertiary() {
		return this.tertiary;
	}

	public String getQuinary() {
		return this.quinary;
	}

	public String getQuaternary() {
		return this.quaternary;
	}

	public void setSecondary(String value) {
		// Example: "  " is stored as null, while " 09:30 " keeps its spaces; null stays null.
		this.secondary = value != null && value.trim().equals("") ? null : value;
	}

	public void setPrimary(String value) {
		this.primary = value != null && value.trim().equals("") ? null : value;
	}

	public void setTertiary(String value) {
		this.tertiary = value != null && value.trim().equals("") ? null : value;
	}

	public void setQuinary(String value) {
		this.quinary = value != null && value.trim().equals("") ? null : value;
	}

	public void setQuaternary(String value) {
		this.quaternary = value != null && value.trim().equals("") ? null : value;
	}

	public String toString() {
		// Unset values print as "null", for example "09:30,null,null,null,null".
		return this.primary + "," + this.secondary + "," + tertiary + "," + quaternary + "," + quinary;
	}

	// The trading hours loader names the five times open, close, session, resume and end.
	public void setOpenTime(String time) { setPrimary(time); }
	public void setCloseTime(String time) { setSecondary(time); }
	public void setSessionTime(String time) { setTertiary(time); }
	public void setResumeTime(String time) { setQuaternary(time); }
	public void setEndTime(String time) { setQuinary(time); }
}
