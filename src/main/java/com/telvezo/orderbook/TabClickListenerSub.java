package com.telvezo.orderbook;

/**
 * TabClickListener is an inner class of OrderBookFM, so it needs an enclosing fragment instance.
 */
class TabClickListenerSub extends OrderBookFM.TabClickListener {
    final OrderBookFM fgm;

    TabClickListenerSub(OrderBookFM fgm) {
        // The qualified super call binds the listener to the given fragment.
        fgm.super();
        this.fgm = fgm;
    }
}
