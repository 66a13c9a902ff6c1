/*
 * Reply of type "login" with no fields beyond its base.
 */
package com.telvezo.nstd.msg;

public class LoginResponse extends ResponseMsg {

    public LoginResponse() {
        setMsgType("login");
    }
}
