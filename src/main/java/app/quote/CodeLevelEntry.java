package app.quote;

/**
 * The fields are package-private, so code in this package can set them without the setters.
 */
public class CodeLevelEntry {
	String code;
    String enName;
    String level;
    String tcName;
    String scName;
	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}
	/**
	 * @return the enName
	 */
	public String getEnName() {
		return enName;
	}
	/**
	 * @return the level
	 */
	public String getLevel() {
		return level;
	}
	/**
	 * @return the scName
	 */
	public String getScName() {
		return scName;
	}
	/**
	 * @return the tcName
	 */
	public String getTcName() {
		return tcName;
	}
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * @param enName the enName to set
	 */
	public void setEnName(String enName) {
		this.enName = enName;
	}
	/**
	 * @param level the level to set
	 */
	public void setLevel(String level) {
		this.level = level;
	}
	/**
	 * @param scName the scName to set
	 */
	public void setScName(String scName) {
		this.scName = scName;
	}
	/**
	 * @param tcName the tcName to set
	 */
	public void setTcName(String tcName) {
		this.tcName = tcName;
	}
    /**
     * Every field is printed, and unset ones appear as "null".
     */
    public String toString(){
       String ret="";
       ret += "level = "+getLevel();
       ret += ", code = "+getCode();
       ret += ", enName = "+getEnName();
       ret += ", tcName = "+getTcName();
       ret += ", scName = "+getScName();
       return ret;									
    }

	// The forex code loader names the level the group, and the names local (tc), short (sc)
	// and full (en).
	public void setGroup(String group) { setLevel(group); }
	public void setLocalName(String name) { setTcName(name); }
	public void setShortName(String name) { setScName(name); }
	public void setFullName(String name) { setEnName(name); }
}
