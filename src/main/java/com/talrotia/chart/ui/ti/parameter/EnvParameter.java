package com.talrotia.chart.ui.ti.parameter;

import com.talrotia.chart.ui.ti.TiParameter;

/**
 * Envelope settings around a 20-day EMA, with an envelope value of 5 by default. Both values are
 * stored unchecked.
 */
public class EnvParameter extends TiParameter {
    /**
     * The EMA day interval.
     */
    int ema = 20;

    /**
     * The envelope value.
     */
    double env = 5;

    /**
     * Constructor.
     */
    public EnvParameter() {
    }

    /**
     * Constructor.
     *
     * @param ema The EMA day interval.
     * @param env The envelope value.
     */
    public EnvParameter(int ema, double env) {
        this.ema = ema;
        this.env = env;
    }

    /**
     * Gets the EMA day interval.
     *
     * @return ema.
     */
    public int getEma() {
        return ema;
    }

    /**
     * Gets the envelope value.
     *
     * @return env.
     */
    public double getEnv() {
        return env;
    }

    /**
     * Sets the ema.
     *
     * @param ema ema.
     */
    public void setEma(int ema) {
        this.ema = ema;
    }

    /**
     * Sets the env.
     *
     * @param env env.
     */
    public void setEnv(double env) {
        this.env = env;
    }
}
