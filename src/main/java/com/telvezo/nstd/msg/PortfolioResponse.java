/*
 * Reply carrying a list of Portfolio records. The constructor fixes msgType to "portfolio", and
 * portfolios stays null until set.
 */
package com.telvezo.nstd.msg;

import java.util.List;

public class PortfolioResponse extends ResponseMsg {
    private List<Portfolio> portfolios;

    public PortfolioResponse() {
        setMsgType("portfolio");
    }

    public List<Portfolio> getPortfolios() {
        return portfolios;
    }

    public void setPortfolios(List<Portfolio> portfolios) {
        this.portfolios = portfolios;
    }
}
