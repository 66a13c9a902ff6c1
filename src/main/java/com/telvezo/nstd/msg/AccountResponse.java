/*
 * Reply of type "accountInfo" carrying the account list; the list is null until setAccounts is
 * called.
 */
package com.telvezo.nstd.msg;

import java.util.List;

public class AccountResponse extends ResponseMsg {
    private List<Account> accounts;

    public AccountResponse() {
        setMsgType("accountInfo");
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
    }
}
