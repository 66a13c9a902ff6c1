package app.quote;

/**
 * Holds five optional texts; blank input is always stored as null.
 */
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

	public void setSecondary(String vel) {
		// A null, empty or whitespace-only value becomes null. Other values are kept untrimmed, so
		// " a " stays " a ".
		this.secondary = vel != null && vel.trim().equals("") ? null : vel;
	}

	public void setPrimary(String vel) {
		this.primary = vel != null && vel.trim().equals("") ? null : vel;
	}

	public void setTertiary(String vel) {
		this.tertiary = vel != null && vel.trim().equals("") ? null : vel;
	}

	public void setQuinary(String vel) {
		this.quinary = vel != null && vel.trim().equals("") ? null : vel;
	}

	public void setQuaternary(String vel) {
		this.quaternary = vel != null && vel.trim().equals("") ? null : vel;
	}

	/**
	 * Joins the five values with commas, and null ones print as "null".
	 */
	public String toString() {
		return this.primary + "," + this.secondary + "," + tertiary + "," + quaternary + "," + quinary;
	}

	// The trading hours loader names the five times open, close, session, resume and end.
	public void setOpenTime(String time) { setPrimary(time); }
	public void setCloseTime(String time) { setSecondary(time); }
	public void setSessionTime(String time) { setTertiary(time); }
	public void setResumeTime(String time) { setQuaternary(time); }
	public void setEndTime(String time) { setQuinary(time); }
}
