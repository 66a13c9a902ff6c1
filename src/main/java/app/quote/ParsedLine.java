/*
 * Builds a record from one line split into tokens: tokens[1] is the code, tokens[2] and tokens[3]
 * are the English and traditional names, and tokens from index 4 on are kept as extras. tokens[0]
 * is never read.
 */
package app.quote;

import java.util.ArrayList;
import java.util.List;

public class ParsedLine {
	private String code;
	private String tcName;
	private String enName;
	private List<String> extras;

	public ParsedLine(String[] tokens) {
		extras = new ArrayList<String>();

		setCode(tokens[1]);

		// With fewer than three tokens there are no names, so the code is used as both names.
		if (tokens.length < 3) {
			setEnName(tokens[1]);
			setTcName(tokens[1]);
		} else {
			setEnName(tokens[2]);
			setTcName(tokens[3]);
		}

		if (tokens.length > 4) {
			for (int index = 4; index < tokens.length; index++) {
				extras.add(tokens[index]);
			}
		}
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setTcName(String tcName) {
		this.tcName = tcName;
	}

	public void setEnName(String enName) {
		this.enName = enName;
	}
}
