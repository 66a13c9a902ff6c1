/*
 * Pairs a numeric id with a list of price bands, keeping the list reference as passed.
 */
package com.telvezo.util;

import java.util.ArrayList;

class TickSizeLadder {
	
	int tableId;
	ArrayList<TickSizeBand> bands;
	
	public TickSizeLadder (int tableId, ArrayList<TickSizeBand> bands) {
		this.tableId = tableId;
		this.bands = bands;
	}
}
