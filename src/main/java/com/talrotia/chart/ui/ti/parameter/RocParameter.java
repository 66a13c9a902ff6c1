package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * Rate-of-change settings with one day interval, 10 by default, stored unchecked.
 */
public class RocParameter extends TiParameter {
	/**
	 * The rate of change day interval.
	 */
	int dayInterval = 10;

	/**
	 * Constructor.
	 */
	public RocParameter() {
	}

	/**
	 * Constructor.
	 * 
	 * @param dayInterval
	 *            The rate of change day interval.
	 */
	public RocParameter(int dayInterval) {
		this.dayInterval = dayInterval;
	}

	/**
	 * Gets the day interval.
	 * 
	 * @return The dayInterval.
	 */
	public int getDayInterval() {
		return dayInterval;
	}

	/**
	 * Sets the dayInterval.
	 * 
	 * @param dayInterval
	 *            The dayInterval.
	 */
	public void setDayInterval(int dayInterval) {
		this.dayInterval = dayInterval;
	}
}
