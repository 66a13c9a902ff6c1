/*
 * Holds one instrument's code, its names in three languages, a level and a position; instances
 * sort by position and are identified by code. Each setFull*Name setter keeps the full name and
 * splits it on " - " into a short name and a shared prefix. equals and hashCode compare only the
 * code, so two details with the same code are equal whatever their names. The alias setters at the
 * end forward to the core setters.
 */
package app.quote;

public class InstrumentDetail implements Comparable {
	String code;
	/**
	 * enName starts as an empty string, while the other names start as null.
	 */
	String enName = "";
	String tcName;
	String scName;
	String level;
	String position;

    String fullEnName = null;
    String fullTcName = null;
    String fullScName = null;
    Integer underlyingStockCode = 0;

	/**
	 * Shared by the three setFull*Name setters: the first value that splits into two or more parts
	 * sets it, and later values leave it as it is.
	 */
	String prefix = "";

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return the position
	 */
	public String getPosition() {
		return position;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Positions compare as integers, not as text, so "12" sorts after "3". A null position, or one
	 * that is not a whole number, counts as 0, so "abc" and "0" compare as equal.
	 */
	public int compareTo(Object obj) {
		InstrumentDetail other = (InstrumentDetail) obj;
		int result = 0;

		Integer a = 0;
		try {
			a = Integer.parseInt(position);
		} catch (Exception e) {
		}
		Integer b = 0;
		try {
			b = Integer.parseInt(other.getPosition());
		} catch (Exception e) {
		}

		result = a.compareTo(b);

		return result;
	}

	public void setEnName(String enName) {
		this.enName = enName;
	}

	public void setFullEnName(String val) {
        fullEnName = val;
        enName = fullEnName;
        // Example: "HSI - Hang Seng Index" gives enName "Hang Seng Index" and, if prefix is still
        // empty, prefix "HSI". A value without " - " becomes enName unchanged, and "A - B - C"
        // keeps only "B".
        if (val != null) {
            String[] arr = val.split(" - ");
            if (arr.length >= 2) {
                enName = arr[1];

                if (prefix == null || prefix.length() < 1)
                	prefix = arr[0];
            }
        }
    }

    public void setFullScName(String val) {
        fullScName = val;
        scName = fullScName;
        if (val != null) {
            String[] arr = val.split(" - ");
            if (arr.length >= 2) {
                scName = arr[1];

                if (prefix == null || prefix.length() < 1)
                	prefix = arr[0];
            }
        }
    }

    public void setFullTcName(String val) {
        fullTcName = val;
        tcName = fullTcName;
        if (val != null) {
            String[] arr = val.split(" - ");
            if (arr.length >= 2) {
            	tcName = arr[1];

                if (prefix == null || prefix.length() < 1)
                	prefix = arr[0];
            }
        }
    }

	public void setLevel(String level) {
		this.level = level;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setScName(String scName) {
		this.scName = scName;
	}

	public void setTcName(String tcName) {
		this.tcName = tcName;
	}

	@Override
	public boolean equals(Object o) {

		boolean bRet = false;
		if (o instanceof InstrumentDetail) {
			InstrumentDetail secName = (InstrumentDetail) o;
			// Two details whose codes are both null are equal to each other.
			bRet = code == null ? secName.code == null : code.equals(secName.code);
		}
		return bRet;
	}

	@Override
	public int hashCode() {
		return code == null ? 0 : code.hashCode();
	}

	public String toString() {
		String ret = "";

		ret += "level: " + level;
		ret += " ,code: " + code;
		ret += " ,enName: " + enName;
		ret += " ,tcName: " + tcName;
		ret += " ,scName: " + scName;

        ret += " ,position: " + position;
        // This segment is fixed text naming the separator that the setFull*Name setters split on.
        ret += " ,SpererateString:  - ";
        ret += " ,fullEnName: " + fullEnName;
        ret += " ,fullTcName: " + fullTcName;
        ret += " ,fullScName: " + fullScName;
        ret += " ,underlyingStockCode: " + underlyingStockCode;

		ret += "\n";
		return ret;
	}

	// The loaders name the level the group, the position the label (key), and the tc, sc and en
	// names local, short and full, or title, subtitle and remark.
	public void setGroup(String group) { setLevel(group); }
	public void setLabel(String label) { setPosition(label); }
	/**
	 * Returns the position, which setLabel sets.
	 */
	public String getKey() { return position; }
	public void setLocalName(String name) { setTcName(name); }
	public void setShortName(String name) { setScName(name); }
	public void setFullName(String name) { setEnName(name); }
	public void setTitle(String name) { setTcName(name); }
	public void setSubtitle(String name) { setScName(name); }
	public void setRemark(String name) { setEnName(name); }
}
