/*
 * Binds TabClickListener's click handling to a given TradeLandscapeFM instance.
 */
package com.telvezo.tradeland;

class DefaultTabClickListener extends TradeLandscapeFM.TabClickListener {
    
    DefaultTabClickListener(TradeLandscapeFM fragment){
        fragment.super();
    }

    
}
