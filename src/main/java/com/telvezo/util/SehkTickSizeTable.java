/*
 * Fills the inherited ladders list with two SEHK tick-size ladders, ids 0 and 1, each holding one
 * band. Ladder 1 repeats ladder 0 with each decimal value one place finer (0.001 for 0.01,
 * 9999.999 for 9999.99).
 */
package com.telvezo.util;

import java.util.ArrayList;

public class SehkTickSizeTable extends TickSizeTable {

    // Two SEHK ladders (0 and 1), each with a single band
    public SehkTickSizeTable() {
        // Replaces any list set earlier, and adds the ladders in id order, so list index equals
        // ladder id.
        ladders=new ArrayList<TickSizeLadder> ();
        ArrayList<TickSizeBand> bands0 = new ArrayList<TickSizeBand>();
        TickSizeBand band00 = new TickSizeBand(0, 0.01, 9999.99, 0.01, 3, "SEHK", true);
        bands0.add(band00);
        TickSizeLadder ladder0 = new TickSizeLadder(0, bands0);
        ladders.add(ladder0);

        ArrayList<TickSizeBand> bands1 = new ArrayList<TickSizeBand>();
        TickSizeBand band10 = new TickSizeBand(1, 0.001, 9999.999, 0.001, 3, "SEHK", true);
        bands1.add(band10);
        TickSizeLadder ladder1 = new TickSizeLadder(1, bands1);
        ladders.add(ladder1);
    }
}
