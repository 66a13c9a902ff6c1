/*
 * Holds the server's reply to a newly placed order on top of ResponseMsg's common reply fields.
 * The constructor fixes msgType to "newOrder". The other members are plain getters and setters
 * that store values without checks.
 */
package com.telvezo.nstd.msg;

/**
 * Reply to newOrder. returnCode "-100" asks the client to confirm the consideration amount and resend with considerationWarning "N".
 */
public class NewOrderResponse extends ResponseMsg {
    private String origOrderId;
    private String ccAvailable;
    /**
     * As primitive doubles, exRate and considerationAmount read 0.0 until set, never null, so a
     * zero cannot be told apart from a missing value.
     */
    private double exRate;
    private double considerationAmount;

    public NewOrderResponse() {
        setMsgType("newOrder");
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
