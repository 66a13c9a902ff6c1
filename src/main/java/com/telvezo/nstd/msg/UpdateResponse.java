/*
 * Response that can carry an account list, an alert list, an order, a portfolio holding, a trade
 * and a session id, each null until set, alongside the inherited return code. It relies on the
 * default constructor, so unlike the other responses here it sets no message type of its own. The
 * lists are stored as given, not copied.
 */
package com.telvezo.nstd.msg;

import java.util.List;

public class UpdateResponse extends ResponseMsg {
    private List<Account> accounts;
    private List<Alert> alerts;
    private Order order;
    private Portfolio portfolio;
    private String sessionId;
    private Trade trade;

    public List<Account> getAccounts() {
        return this.accounts;
    }

    public List<Alert> getAlerts() {
        return this.alerts;
    }

    public Order getOrder() {
        return this.order;
    }

    public Portfolio getPortfolio() {
        return this.portfolio;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public Trade getTrade() {
        return this.trade;
    }

    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
    }

    public void setAlerts(List<Alert> alerts) {
        this.alerts = alerts;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setPortfolio(Portfolio portfolio) {
        this.portfolio = portfolio;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTrade(Trade trade) {
        this.trade = trade;
    }
}
