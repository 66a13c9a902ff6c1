package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * Holds a single OBV flag, which is true by default.
 */
public class ObvParameter extends TiParameter {
	/**
	 * The OBV flag.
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
	 * @param bWc
	 *            The OBV flag.
	 */
	public ObvParameter(boolean bWc) {
		setbWc(bWc);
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
	 * @param bWc
	 *            The bWc.
	 */
	public void setbWc(boolean bWc) {
		this.bWc = bWc;
	}
}
