/*
 * Message of type "sysStatus" carrying a system id and a status string. As a ResponseMsg it also
 * has a return code, which is preset to "0".
 */
package com.telvezo.nstd.msg;

public class SystemStatusUpdate extends ResponseMsg {
    private String sysId;
    private String sysStatus;

    public SystemStatusUpdate() {
        this.msgType = "sysStatus";
    }

    public String getSysId() {
        return this.sysId;
    }

    public String getSysStatus() {
        return this.sysStatus;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public void setSysStatus(String sysStatus) {
        this.sysStatus = sysStatus;
    }
}
