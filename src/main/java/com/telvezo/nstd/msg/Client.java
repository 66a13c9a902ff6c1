/*
 * One entry in ClientInfoResponse's list, holding only a client id.
 */
package com.telvezo.nstd.msg;

public class Client {
    private String clientId;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
