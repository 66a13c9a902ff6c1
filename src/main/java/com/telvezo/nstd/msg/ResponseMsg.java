/*
 * Base for response messages: a string return code with an optional message. The constructor
 * presets the code to "0". The constants list the codes, with "0" for success and negative numbers
 * as strings for the errors.
 */
package com.telvezo.nstd.msg;

public class ResponseMsg extends MsgBase {
    public static final String ERR_GENERAL = "-1";
    public static final String ERR_MSG_FORMAT = "-2";
    public static final String ERR_NOT_READY_LOGIN_REJ = "-4";
    public static final String ERR_NOT_READY_TRADING_REJ = "-5";
    public static final String ERR_SESSION_EXPIRED = "-3";
    public static final String ERR_UNAUTHORIZED_OP = "-6";
    public static final String SUCCESS = "0";
    private String returnCode;
    private String returnMsg;

    public ResponseMsg() {
        this.returnCode = "0";
    }

    public String getReturnCode() {
        return this.returnCode;
    }

    public String getReturnMsg() {
        return this.returnMsg;
    }

    /**
     * Exact string match against "0", so "00" or " 0" count as failure. A null returnCode set
     * through setReturnCode makes this throw.
     */
    public boolean isSuccessful() {
        return getReturnCode().equals("0");
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public void setReturnMsg(String returnMsg) {
        this.returnMsg = returnMsg;
    }
}
