package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * Momentum settings holding one day interval, 10 by default, stored unchecked.
 */
public class MomParameter extends TiParameter {
    /**
     * The momentum day interval.
     */
    int dayInterval = 10;

    /**
     * Constructor.
     */
    public MomParameter() {
    }

    /**
     * Constructor.
     *
     * @param dayInterval The momentum day interval.
     */
    public MomParameter(int dayInterval) {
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
     * @param dayInterval The dayInterval.
     */
    public void setDayInterval(int dayInterval) {
        this.dayInterval = dayInterval;
    }
}
