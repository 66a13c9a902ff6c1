package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * Same fields and defaults as BBollParameter, 20 days and 2.0 deviations, but kept as a separate
 * type. Values are stored unchecked.
 */
public class BWParameter extends TiParameter {
	/**
	 * The Bollinger Bands day interval.
	 */
	int bollDays = 20;

	/**
	 * The number of standard deviations.
	 */
	double noStdDev = 2.0;

	/**
	 * Constructor.
	 */
	public BWParameter() {
	}

	/**
	 * Constructor.
	 * 
	 * @param bollDays
	 *            The Bollinger Bands day interval.
	 * @param noStdDev
	 *            The number of standard deviations.
	 */
	public BWParameter(int bollDays, double noStdDev) {
		// Assigns the fields directly, so changes to the setters do not reach this constructor.
		this.bollDays = bollDays;
		this.noStdDev = noStdDev;
	}

	/**
	 * Gets the day interval.
	 * 
	 * @return BollDays.
	 */
	public int getBollDays() {
		return bollDays;
	}

	/**
	 * Gets the number of standard deviations.
	 * 
	 * @return noStdDev.
	 */
	public double getNoStdDev() {
		return noStdDev;
	}

	/**
	 * Sets the BollDays.
	 * 
	 * @param bollDays
	 *            BollDays.
	 */
	public void setBollDays(int bollDays) {
		this.bollDays = bollDays;
	}

	/**
	 * Sets the noStdDev.
	 * 
	 * @param noStdDev
	 *            noStdDev.
	 */
	public void setNoStdDev(double noStdDev) {
		this.noStdDev = noStdDev;
	}
}
