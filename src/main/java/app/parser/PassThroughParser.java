/*
 * Returns each item string unchanged and yields null for lists; one shared instance is created on
 * the first getInstance call and then reused.
 */
package app.parser;

import java.util.List;

public class PassThroughParser extends ParserBase {
	private static PassThroughParser instance;

	private PassThroughParser() {
	}

	public static PassThroughParser getInstance() {
		if (instance == null)
			instance = new PassThroughParser();
		return instance;
	}

	@Override
	public Object parseList(List resultList) {
		return null;
	}

	@Override
	public Object parseItem(String resultString) {
		return resultString;
	}

}
