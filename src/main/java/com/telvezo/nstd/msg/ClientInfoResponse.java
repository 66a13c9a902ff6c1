/*
 * Reply of type "clientInfo", the same string its request uses, carrying a list of Client entries
 * that is null until set.
 */
package com.telvezo.nstd.msg;

import java.util.List;

public class ClientInfoResponse extends ResponseMsg {
    private List<Client> clients;

    public ClientInfoResponse() {
        setMsgType("clientInfo");
    }

    public List<Client> getClients() {
        return clients;
    }

    public void setClients(List<Client> clients) {
        this.clients = clients;
    }
}
