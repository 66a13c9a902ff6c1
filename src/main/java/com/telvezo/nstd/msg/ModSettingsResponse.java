/*
 * Reply of type "modSettings" with no fields beyond its base.
 */
package com.telvezo.nstd.msg;

public class ModSettingsResponse extends ResponseMsg {

    public ModSettingsResponse() {
        setMsgType("modSettings");
    }
}
