package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * Settings for the Bollinger Bands indicator. The no-argument constructor keeps the defaults of 20
 * days and 2.0 deviations. Values are stored as given, with no range check.
 */
public class BBollParameter extends TiParameter {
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
    public BBollParameter() {
    }

    /**
     * Constructor.
     *
     * @param bollDays The Bollinger Bands day interval.
     * @param noStdDev The number of standard deviations.
     */
    public BBollParameter(int bollDays, double noStdDev) {
        // Goes through the setters, so any logic added to them also applies on construction.
        setBollDays(bollDays);
        setNoStdDev(noStdDev);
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
     * @param bollDays BollDays.
     */
    public void setBollDays(int bollDays) {
        this.bollDays = bollDays;
    }

    /**
     * Sets the noStdDev.
     *
     * @param noStdDev noStdDev.
     */
    public void setNoStdDev(double noStdDev) {
        this.noStdDev = noStdDev;
    }
}
