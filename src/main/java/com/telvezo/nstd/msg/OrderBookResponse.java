/*
 * Reply to an orderBook request. The constructor fixes msgType to "orderBook", and orders holds
 * the returned Order list, null until set.
 */
package com.telvezo.nstd.msg;

import java.util.List;

public class OrderBookResponse extends ResponseMsg {
    private List<Order> orders;

    public OrderBookResponse() {
        setMsgType("orderBook");
    }

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }
}
