/*
 * Response of type "zalteFen" returning a list of Trade objects with a total page count. The list
 * is stored as given, and totalPage is 0 until set.
 */
package com.telvezo.nstd.msg;

import java.util.List;

public class ZalteFenResponse extends ResponseMsg {
    private int totalPage;
    private List<Trade> trades;

    public ZalteFenResponse() {
        setMsgType("zalteFen");
    }

    public int getTotalPage() {
        return this.totalPage;
    }

    public List<Trade> getTrades() {
        return this.trades;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public void setTrades(List<Trade> trades) {
        this.trades = trades;
    }
}
