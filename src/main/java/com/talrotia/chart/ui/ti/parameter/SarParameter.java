package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * SAR settings with a default maximum of 0.2 and minimum of 0.02.
 */
public class SarParameter extends TiParameter {
    /**
     * MaxSpeed.
     */
    double maxSpeed = 0.2f;

    /**
     * MinSpeed.
     */
    double minSpeed = 0.02f;

    /**
     * Constructor.
     */
    public SarParameter() {
    }

    /**
     * Constructor.
     *
     * @param maxSpeed The MaxSpeed.
     * @param minSpeed The MinSpeed.
     */
    public SarParameter(double maxSpeed, double minSpeed) {
        setMaxSpeed(maxSpeed);
        setMinSpeed(minSpeed);
    }

    /**
     * Gets the MaxSpeed.
     *
     * @return The MaxSpeed.
     */
    public double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * Gets the MinSpeed.
     *
     * @return The MinSpeed.
     */
    public double getMinSpeed() {
        return minSpeed;
    }

    /**
     * Sets the MaxSpeed.
     *
     * @param maxSpeed MaxSpeed
     */
    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /**
     * Sets the MinSpeed.
     *
     * @param minSpeed MinSpeed.
     */
    public void setMinSpeed(double minSpeed) {
        this.minSpeed = minSpeed;
    }
}
