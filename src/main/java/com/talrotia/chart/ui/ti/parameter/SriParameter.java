package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * RSI settings with 14 days, the SMA shown and a 5-day SMA by default. It has the
 * same shape as VolParameter.
 */
public class SriParameter extends TiParameter {
	/**
	 * The RSI interval.
	 */
	int day = 14;

	/**
	 * Whether to show Sma.
	 */
	boolean showSma = true;

	/**
	 * The show sma interval.
	 */
	int smaDay = 5;

	/**
	 * Constructor.
	 */
	public SriParameter() {
	}

	/**
	 * Constructor.
	 * 
	 * @param day
	 *            The RSI interval.
	 * @param showSma
	 *            whether to show the sma.
	 * @param smaDay
	 *            The sma interval.
	 */
	public SriParameter(int day, boolean showSma, int smaDay) {
		// The argument order is day, showSma, smaDay. WillianParameter takes the SMA interval
		// before the flag.
		setDay(day);
		setShowSma(showSma);
		setSmaDay(smaDay);
	}

	/**
	 * Gets the day interval.
	 * 
	 * @return The day.
	 */
	public int getDay() {
		return day;
	}

	/**
	 * Gets showSma.
	 * 
	 * @return The showSma.
	 */
	public boolean getShowSma() {
		return showSma;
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
	 * @param day
	 *            The days.
	 */
	public void setDay(int day) {
		this.day = day;
	}

	/**
	 * Sets the showSma.
	 * 
	 * @param showSma
	 *            whether to show the sma.
	 */
	public void setShowSma(boolean showSma) {
		this.showSma = showSma;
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
