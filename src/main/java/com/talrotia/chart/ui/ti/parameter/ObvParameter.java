package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * Holds a single OBV flag, true by default: whether each bar's volume is weighted by where the
 * close sits in its range (see TiMath.onBalanceVolume).
 */
public class ObvParameter extends TiParameter {
	/**
	 * The OBV weighting flag.
	 */
	boolean bWc = true;

	/**
	 * Constructor.
	 */
	public ObvParameter() {
	}

	/**
	 * Constructor.
	 * 
	 * @param weighted
	 *            The OBV weighting flag.
	 */
	public ObvParameter(boolean weighted) {
		setbWc(weighted);
	}

	/**
	 * Gets the flag.
	 * 
	 * @return The bWc.
	 */
	public boolean getbWc() {
		return bWc;
	}

	/**
	 * Sets the flag.
	 * 
	 * @param weighted
	 *            The bWc.
	 */
	public void setbWc(boolean weighted) {
		this.bWc = weighted;
	}
}
