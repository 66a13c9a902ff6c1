package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * Stochastic settings with a %K and %D interval, a type, and a second %K/%D pair. Both pairs
 * default to 18 and 5, and type defaults to 0.
 */
public class StcParameter extends TiParameter {
	/**
	 * The %K day interval.
	 */
	int kDay = 18;

	/**
	 * The %D day interval.
	 */
	int dDay = 5;

	/**
	 * type.
	 */
	int type = 0;

	/**
	 * The second %K day interval.
	 */
	int pKDay = 18;

	/**
	 * The second %D day interval.
	 */
	int pDDay = 5;

	/**
	 * Constructor.
	 */
	public StcParameter() {
	}

	/**
	 * Constructor.
	 * 
	 * @param kDay
	 *            The %K day interval.
	 * @param dDay
	 *            The %D day interval.
	 * @param type
	 *            The type.
	 * @param pKDay
	 *            The second %K day interval.
	 * @param pDDay
	 *            The second %D day interval.
	 */
	public StcParameter(int kDay, int dDay, int type, int pKDay, int pDDay) {
		// The arguments go kDay, dDay, type, pKDay, pDDay. All five are ints, so putting them in
		// the wrong order still compiles.
		this.kDay = kDay;
		this.dDay = dDay;
		this.type = type;
		this.pKDay = pKDay;
		this.pDDay = pDDay;
	}

	/**
	 * Gets the day interval.
	 * 
	 * @return The DDay.
	 */
	public int getDDay() {
		return dDay;
	}

	/**
	 * Gets the day interval.
	 * 
	 * @return The KDay.
	 */
	public int getKDay() {
		return kDay;
	}

	/**
	 * Gets the type.
	 * 
	 * @return The type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Gets the day interval.
	 * 
	 * @return The pDDay.
	 */
	public int getpDDay() {
		// The accessor names keep the lowercase p, as in getpDDay and getpKDay.
		return pDDay;
	}

	/**
	 * Gets the day interval.
	 * 
	 * @return The pKDay.
	 */
	public int getpKDay() {
		return pKDay;
	}

	/**
	 * Sets the DDay value.
	 * 
	 * @param dDay
	 *            The DDay value.
	 */
	public void setDDay(int dDay) {
		this.dDay = dDay;
	}

	/**
	 * Sets the KDay value.
	 * 
	 * @param kDay
	 *            The KDay value.
	 */
	public void setKDay(int kDay) {
		this.kDay = kDay;
	}

	/**
	 * Sets the type value.
	 * 
	 * @param type
	 *            The type value.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Sets the pDDay value.
	 * 
	 * @param pDDay
	 *            The pDDay value.
	 */
	public void setpDDay(int pDDay) {
		this.pDDay = pDDay;
	}

	/**
	 * Sets the pKDay value.
	 * 
	 * @param pKDay
	 *            The pKDay value.
	 */
	public void setpKDay(int pKDay) {
		this.pKDay = pKDay;
	}

}
