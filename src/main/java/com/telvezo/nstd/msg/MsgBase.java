package com.telvezo.nstd.msg;

/**
 * Base of every trading message. msgType names the message (MessageRegistry maps it to a class);
 * msgRef is the client's counter, echoed by replies.
 */
public class MsgBase {
    protected String msgType;
    protected String msgRef;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgRef() {
        return msgRef;
    }

    public void setMsgRef(String msgRef) {
        this.msgRef = msgRef;
    }
}
