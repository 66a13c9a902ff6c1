/*
 * Binds an OrderBookFM.TabClickListener to a given fragment through a qualified super call.
 */
package com.telvezo.orderbook;

class TabClickListenerSub extends OrderBookFM.TabClickListener {
    final OrderBookFM fragment;

    TabClickListenerSub(OrderBookFM fragment) {
        fragment.super();
        this.fragment = fragment;
    }
}
