package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * Settings of 14 days, a 5-day SMA and the SMA shown by default. The fields are private.
 */
public class WillianParameter extends TiParameter {
	// 天数参数
	private int n_diff = 14;
	// sma参数
	private int smaDay = 5;
	// 是否显示sma
	private boolean bShowSma = true;

	/**
	 * Constructor.
	 */
	public WillianParameter() {
	}

	/**
	 * Constructor.
	 * 
	 * @param days
	 *            The day interval.
	 * @param smaDay
	 *            The sma interval.
	 * @param showSma
	 *            whether to show the sma.
	 */
	public WillianParameter(int days, int smaDay, boolean showSma) {
		// The argument order is days, smaDay, showSma. SriParameter and VolParameter put the
		// flag second instead.
		this.n_diff = days;
		this.smaDay = smaDay;
		this.bShowSma = showSma;
	}

	/**
	 * Gets the day interval.
	 * 
	 * @return The day.
	 */
	public int getN_diff() {
		return n_diff;
	}

	/**
	 * Gets showSma.
	 * 
	 * @return The showSma.
	 */
	public boolean getShowSma() {
		return bShowSma;
	}

	/**
	 * Gets the smaDay.
	 * 
	 * @return The smaDay.
	 */
	public int getSmaDay() {
		return smaDay;
	}

	/**
	 * Sets the days.
	 * 
	 * @param days
	 *            The days.
	 */
	public void setN_diff(int days) {
		this.n_diff = days;
	}

	/**
	 * Sets the showSma.
	 * 
	 * @param showSma
	 *            whether to show the sma.
	 */
	public void setShowSma(boolean showSma) {
		this.bShowSma = showSma;
	}

	/**
	 * Sets the smaDay.
	 * 
	 * @param smaDay
	 *            The smaDay.
	 */
	public void setSmaDay(int smaDay) {
		this.smaDay = smaDay;
	}
}
