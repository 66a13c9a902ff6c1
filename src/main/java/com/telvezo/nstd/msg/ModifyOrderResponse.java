/*
 * Reply of type "modOrder" that echoes origOrderId, with ccAvailable as a string and the exchange
 * rate and consideration amount as doubles.
 */
package com.telvezo.nstd.msg;

public class ModifyOrderResponse extends ResponseMsg {
    private String origOrderId;
    private String ccAvailable;
    /**
     * Both doubles read 0.0 until set, so here a zero cannot be told apart from a missing value.
     */
    private double exRate;
    private double considerationAmount;

    public ModifyOrderResponse() {
        setMsgType("modOrder");
    }

    public String getOrigOrderId() {
        return origOrderId;
    }

    public void setOrigOrderId(String origOrderId) {
        this.origOrderId = origOrderId;
    }

    public String getCcAvailable() {
        return ccAvailable;
    }

    public void setCcAvailable(String ccAvailable) {
        this.ccAvailable = ccAvailable;
    }

    public double getExRate() {
        return exRate;
    }

    public void setExRate(double exRate) {
        this.exRate = exRate;
    }

    public double getConsiderationAmount() {
        return considerationAmount;
    }

    public void setConsiderationAmount(double considerationAmount) {
        this.considerationAmount = considerationAmount;
    }
}
