/*
 * Reply of type "logout" with no fields beyond its base.
 */
package com.telvezo.nstd.msg;

public class LogoutResponse extends ResponseMsg {

    public LogoutResponse() {
        setMsgType("logout");
    }
}
