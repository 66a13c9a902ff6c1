package app.quote4;

import java.util.Vector;

/** A comma-separated list: "a, b,,c" gives [a, b, c]; blank text gives an empty list. */
public class ListParser {

	public Vector<String> parse(String content) {
		Vector<String> list = new Vector<String>();
		for (String s : content.split(",")) {
			if (!s.trim().equals("")) {
				list.add(s.trim());
			}
		}
		return list;
	}
}
