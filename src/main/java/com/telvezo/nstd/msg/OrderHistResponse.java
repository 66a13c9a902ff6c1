/*
 * Reply to an orderHist request. The constructor fixes msgType to "orderHist". orders holds one
 * page of Order records, and totalPage holds the page count, which stays 0 until set.
 */
package com.telvezo.nstd.msg;

import java.util.List;

public class OrderHistResponse extends ResponseMsg {
    private int totalPage;
    private List<Order> orders;

    public OrderHistResponse() {
        setMsgType("orderHist");
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }
}
