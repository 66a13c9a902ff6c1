package app.quote;

/**
 * The int fields start at -1, and no setter in this class changes them.
 */
public class ContractSpec {
	private String[] aliases;
	private String code;
	private String enName;
	private String level;
	private String tcName;
	private String scName;
	private int sortOrder = -1;
	private int decimalPlaces = -1;
	private int priceScale = -1;
	private int lotSize = -1;

	public void setAliases(String[] aliases) {
		this.aliases = aliases;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setEnName(String enName) {
		this.enName = enName;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setTcName(String tcName) {
		this.tcName = tcName;
	}

	public void setScName(String scName) {
		this.scName = scName;
	}

	// The sector group loader names the en name short, the sc and tc names local short and local
	// full, the level the description, and the aliases the members.
	public void setShortName(String name) { enName = name; }
	public void setLocalShortName(String name) { scName = name; }
	public void setLocalFullName(String name) { tcName = name; }
	public void setDescription(String description) { level = description; }
	public void setMembers(String[] members) { aliases = members; }
}
