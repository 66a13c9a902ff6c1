/*
 * Holds a security's code and its names in three languages, and derives a key and a search string
 * from each name. Each set*Name setter stores the name, then a key with separators removed and a
 * search string with a wider set of punctuation removed.
 */
package app.quote;

public class SecurityName {
	private String code;
	private String enName;
	private String tcName;
	private String scName;
	private String enKey;
	private String scKey;
	private String tcKey;
	private String enSearch;
	private String scSearch;
	private String tcSearch;
	private String remarks;
	private int sortOrder = -1;
	private int spare1 = -1;
	private int spare2 = -1;
	private int spare3 = -1;
	private int spare4 = -1;

	public void setScName(String scName) {
		this.scName = scName;

		setScKey(stripSeparators(scName));
		this.scSearch = stripPunctuation(scName);
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setScKey(String scKey) {
		this.scKey = scKey;
	}

	public void setTcKey(String tcKey) {
		this.tcKey = tcKey;
	}

	public void setEnKey(String enKey) {
		this.enKey = enKey;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setTcName(String tcName) {
		this.tcName = tcName;

		setTcKey(stripSeparators(tcName));

		this.tcSearch = stripPunctuation(tcName);
	}

	public void setEnName(String enName) {
		this.enName = enName;

		this.setEnKey(stripSeparators(enName));

		this.enSearch = stripPunctuation(enName);
	}

	public void setSortOrder(int value) {
		this.sortOrder = value;
	}

	/**
	 * Splitting the list on commas gives "/", "*", "+", "-", space characters and "."; each one is
	 * removed wherever it appears, so "HSBC Holdings-A" becomes "HSBCHoldingsA". A comma cannot
	 * appear in the list, so commas are never removed.
	 */
	public String stripSeparators(String src) {
		String separatorString = "/,*,+,-, , ,.";
		String[] listSeparators = separatorString.split(",");
		for (String seps : listSeparators) {
			src = src.replace(seps, "");
		}
		return src;
	}

	public String stripPunctuation(String src) {
		// Works like stripSeparators with a longer list that also removes brackets, quotes, colons
		// and other symbols, including full-width forms. The final double quote is added outside
		// the literal.
		String punctuationStr = "/,*,+,-, ,.,!,@,#,%,^,&,（,）,<,>,?,：,“,‘,{,},_,',﹒,(,)," + "\"";
		String[] listPunctuations = punctuationStr.split(",");
		for (String seps : listPunctuations) {
			src = src.replace(seps, "");
		}
		return src;
	}

	// The loaders name the names English, traditional and simplified, the remarks the remark, the
	// code the product code, and the sort order the kind.
	public void setEnglishName(String name) { setEnName(name); }
	public void setTraditionalName(String name) { setTcName(name); }
	public void setSimplifiedName(String name) { setScName(name); }
	public void setRemark(String remark) { setRemarks(remark); }
	public void setProductCode(String code) { setCode(code); }
	public void setKind(int kind) { setSortOrder(kind); }
}
