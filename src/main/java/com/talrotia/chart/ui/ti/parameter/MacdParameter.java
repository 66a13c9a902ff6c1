package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * MACD settings with defaults of 12 and 26 for the two intervals and 9 for the diff interval. The
 * fields are private, so only the constructor and setters change them.
 */
public class MacdParameter extends TiParameter {
	/**
	 * The first MACD day interval.
	 */
	private int iMacd1 = 12;

	/**
	 * The second MACD day interval.
	 */
	private int iMacd2 = 26;

	/**
	 * The diff day interval.
	 */
	private int iDiff = 9;

	/**
	 * Constructor.
	 */
	public MacdParameter() {
	}

	/**
	 * Constructor.
	 * 
	 * @param iMacd1
	 *            The first MACD day interval.
	 * @param iMacd2
	 *            The second MACD day interval.
	 * @param iDiff
	 *            The diff day interval.
	 */
	public MacdParameter(int iMacd1, int iMacd2, int iDiff) {
		this.iMacd1 = iMacd1;
		this.iMacd2 = iMacd2;
		this.iDiff = iDiff;
	}

	/**
	 * Gets the diff day interval.
	 * 
	 * @return iDiff value.
	 */
	public int getDiff() {
		return iDiff;
	}

	/**
	 * Gets the first MACD day interval.
	 * 
	 * @return iMacd1 value.
	 */
	public int getMacd1() {
		return iMacd1;
	}

	/**
	 * Gets the second MACD day interval, which is 26 by default.
	 */
	public int getMacd2() {
		return iMacd2;
	}

	/**
	 * Sets the diff value.
	 * 
	 * @param iDiff
	 *            The diff value.
	 */
	public void setDiff(int iDiff) {
		this.iDiff = iDiff;
	}

	/**
	 * Sets the first MACD value.
	 * 
	 * @param iMacd1
	 *            The first MACD value.
	 */
	public void setMacd1(int iMacd1) {
		this.iMacd1 = iMacd1;
	}

	/**
	 * Sets the second MACD value.
	 * 
	 * @param iMacd2
	 *            The second MACD value.
	 */
	public void setMacd2(int iMacd2) {
		this.iMacd2 = iMacd2;
	}

}
