package com.telvezo.util;

/**
 * One price band of a tick-size ladder: prices from lowerPrice to upperPrice move in steps of step.
 */
class TickSizeBand {

	int tableId;
	double lowerPrice;
	double upperPrice;
	double step;
	int decimals;
	String exchange;
	boolean first;

	TickSizeBand(int tableId, double lowerPrice, double upperPrice, double step, int decimals, String exchange, boolean first) {
		this.tableId = tableId;
		this.lowerPrice = lowerPrice;
		this.upperPrice = upperPrice;
		this.step = step;
		this.decimals = decimals;
		this.exchange = exchange;
		this.first = first;
	}
}
