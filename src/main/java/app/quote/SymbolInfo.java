package app.quote;

/**
 * Holds one symbol's codes and names. setCodes stores the array passed in, not a copy.
 */
public class SymbolInfo {
	private String[] codes;
	private String code;
	private String tcName;
	private String scName;
	private String enName;
	
	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}
	/**
	 * @return the scName
	 */
	public String getScName() {
		return scName;
	}
	
	public String getEnName() {
		return enName;
	}
	
	/**
	 * @param codes the codes to set
	 */
	public void setCodes(String[] codes) { 
		this.codes = codes;
	}
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * @param tcName the tcName to set
	 */
	public void setTcName(String tcName) {
		this.tcName = tcName;
	}
	/**
	 * @param scName the scName to set
	 */
	public void setScName(String scName) {
		this.scName = scName;
	}
	/**
	 * @param enName the enName to set
	 */
	public void setEnName(String enName) {
		this.enName = enName;
	}

	// The contract loader names the tc, sc and en names Chinese, short and English, and the codes
	// the symbols; getContractField reads them as primary, secondary and tertiary.
	public void setChineseName(String name) { setTcName(name); }
	public void setShortName(String name) { setScName(name); }
	public void setEnglishName(String name) { setEnName(name); }
	public void setSymbols(String[] symbols) { setCodes(symbols); }
	public String getPrimaryName() { return tcName; }
	public String getSecondaryName() { return scName; }
	public String getTertiaryName() { return enName; }
}
