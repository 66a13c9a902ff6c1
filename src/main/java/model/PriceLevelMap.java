package model;

import java.util.HashMap;
import java.util.Map;

import app.model.PriceLevel;

/** Option price levels by strike price; the results are the levels this update changed. */
public class PriceLevelMap extends HashMap<Double, PriceLevel> {

	private final Map<Double, PriceLevel> results = new HashMap<Double, PriceLevel>();

	public void putResult(Double price, PriceLevel level) {
		results.put(price, level);
	}
}
