/*
 * Reply to totpAuth, with no fields beyond ResponseMsg's.
 */
package com.telvezo.nstd.msg;

public class TOTPAuthResponse extends ResponseMsg {

    public TOTPAuthResponse() {
        setMsgType("totpAuth");
    }
}
