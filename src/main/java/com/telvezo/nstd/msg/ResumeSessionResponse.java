/*
 * Response of type "resumeSession" with only the inherited return code and message.
 */
package com.telvezo.nstd.msg;

public class ResumeSessionResponse extends ResponseMsg {
    public ResumeSessionResponse() {
        this.msgType = "resumeSession";
    }
}
