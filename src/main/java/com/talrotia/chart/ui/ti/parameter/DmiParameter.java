package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * DMI settings with 14 days and ADXR hidden by default. The fields are package-private, so classes
 * in this package can change them without going through the setters.
 */
public class DmiParameter extends TiParameter {
    /**
     * The DMI day interval.
     */
    int dayInterval = 14;

    /**
     * Whether to show ADXR.
     */
    boolean showADXR = false;

    /**
     * Constructor.
     */
    public DmiParameter() {
    }

    /**
     * Constructor.
     *
     * @param dayInterval The DMI day interval.
     * @param showADXR    show ADXR.
     */
    public DmiParameter(int dayInterval, boolean showADXR) {
        // Uses the setters, so the constructor and setter paths stay in step.
        setDayInterval(dayInterval);
        setShowADXR(showADXR);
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
     * Gets showADXR.
     *
     * @return The showADXR.
     */
    public boolean getShowADXR() {
        return showADXR;
    }

    /**
     * Sets the dayInterval.
     *
     * @param dayInterval The dayInterval.
     */
    public void setDayInterval(int dayInterval) {
        this.dayInterval = dayInterval;
    }

    /**
     * Sets the showADXR.
     *
     * @param showADXR show ADXR.
     */
    public void setShowADXR(boolean showADXR) {
        this.showADXR = showADXR;
    }
}
