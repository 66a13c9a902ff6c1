/*
 * Request of type "modOrder" that names an existing order by origOrderId and carries its new price
 * and quantity. The session id, consideration warning and toCC travel as plain strings.
 */
package com.telvezo.nstd.msg;

public class ModifyOrderRequest extends MsgBase {
    private String sessionId;
    private String origOrderId;
    /**
     * price and qty are primitives, so an unset one reads 0 rather than null.
     */
    private double price;
    private int qty;
    private String considerationWarning;
    private String toCC;

    public ModifyOrderRequest() {
        setMsgType("modOrder");
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getOrigOrderId() {
        return origOrderId;
    }

    public void setOrigOrderId(String origOrderId) {
        this.origOrderId = origOrderId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getConsiderationWarning() {
        return considerationWarning;
    }

    public void setConsiderationWarning(String considerationWarning) {
        this.considerationWarning = considerationWarning;
    }

    public String getToCC() {
        return toCC;
    }

    public void setToCC(String toCC) {
        this.toCC = toCC;
    }
}
