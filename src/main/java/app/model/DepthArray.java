package app.model;

import java.util.HashMap;

/** Price levels of a depth by position. */
public class DepthArray extends HashMap<Integer, PriceLevel> {

	public boolean has(int position) {
		return containsKey(position);
	}

	public boolean hasLevel(int position) {
		return containsKey(position);
	}

	public PriceLevel getLevel(int position) {
		return get(position);
	}
}
