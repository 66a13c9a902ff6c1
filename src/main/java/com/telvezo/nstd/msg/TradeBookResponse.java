/*
 * Reply to a tradeBook request. msgType is fixed to "tradeBook", and trades holds the returned
 * Trade list, null until set.
 */
package com.telvezo.nstd.msg;

import java.util.List;

public class TradeBookResponse extends ResponseMsg {
    private List<Trade> trades;

    public TradeBookResponse() {
        setMsgType("tradeBook");
    }

    public List<Trade> getTrades() {
        return trades;
    }

    public void setTrades(List<Trade> trades) {
        this.trades = trades;
    }
}
