/*
 * Builds a fixed set of five price ladders, each an ordered list of TickSizeBand entries whose
 * ranges join end to end. The constructor fills a local band list, wraps it with an id in a
 * TickSizeLadder, and appends it to the public ladders list, doing this for ids 1 through 5 in
 * that order. The class holds no lookup logic of its own; it only builds and stores the bands, so
 * all behaviour depends on the values written here. Within each ladder, each band's upper bound
 * equals the next band's lower bound, so the ranges leave no gaps.
 */
package com.telvezo.util;

import java.util.ArrayList;

public class TickSizeTable {
    
	/**
	 * Holds the five ladders in id order, so the ladder with id n sits at index n - 1 (id 3 at
	 * index 2); the field is public and mutable, so adding, removing or reordering entries breaks
	 * that mapping.
	 */
	public ArrayList<TickSizeLadder> ladders;
	
	/**
	 * Each construction allocates fresh band and ladder objects, so separate TickSizeTable
	 * instances share no state; the order of the five blocks below fixes each ladder's index.
	 */
	public TickSizeTable () {
		
		// Must exist before the first block runs, since every block appends exactly one ladder to
		// it.
		ladders = new ArrayList<TickSizeLadder>();
		
		// Base_Ladder_Table
		ArrayList<TickSizeBand> baseLadderTable = new ArrayList<TickSizeBand>();
		// Every band in every ladder uses one argument layout: ladder id, lower bound, upper
		// bound, fourth value (0.001 here), 3, "SEHK", and a flag. The flag is true only on this
		// first band, and likewise only on the first band of ladders 2 and 3; the 3 and "SEHK" are
		// the same on all bands.
		baseLadderTable.add(new TickSizeBand(1,0.01,0.1,0.001, 3, "SEHK", true));
		baseLadderTable.add(new TickSizeBand(1,0.1,0.2,0.001, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,0.2,0.25,0.001, 3, "SEHK", false));
		// The fourth value steps from 0.001 to 0.005 at 0.25, then to 0.01 at 0.5; bands split
		// finer than that, such as 0.25 to 0.4 and 0.4 to 0.5, still share one value, so changing
		// one band alters only its own sub-range.
		baseLadderTable.add(new TickSizeBand(1,0.25,0.4,0.005, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,0.4,0.5,0.005, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,0.5,0.75,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,0.75,1.0,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,1.0,1.25,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,1.25,1.5,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,1.5,1.75,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,1.75,2.0,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,2.0,2.5,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,2.5,3.0,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,3.0,3.5,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,3.5,4.0,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,4.0,4.5,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,4.5,5.0,0.01, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,5.0,10.0,0.01, 3, "SEHK", false));
		// From 10.0 the fourth value doubles to 0.02; a price of exactly 10.0 is both the previous
		// band's upper bound and this band's lower bound, so which band claims it depends on how
		// the bounds are compared when read.
		baseLadderTable.add(new TickSizeBand(1,10.0,15.0,0.02, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,15.0,20.0,0.02, 3, "SEHK", false));
		// Over the whole base ladder the fourth value only rises: 0.05 from 20 to 100, 0.1 to 200,
		// 0.2 to 500, 0.5 to 1000, 1.0 to 2000, 2.0 to 5000, 5.0 above.
		baseLadderTable.add(new TickSizeBand(1,20.0,25.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,25.0,30.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,30.0,35.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,35.0,40.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,40.0,45.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,45.0,50.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,50.0,55.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,55.0,60.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,60.0,65.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,65.0,70.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,70.0,75.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,75.0,80.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,80.0,85.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,85.0,90.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,90.0,95.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,95.0,100.0,0.05, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,100.0,150.0,0.1, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,150.0,200.0,0.1, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,200.0,300.0,0.2, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,300.0,400.0,0.2, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,400.0,500.0,0.2, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,500.0,750.0,0.5, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,750.0,1000.0,0.5, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,1000.0,1500.0,1.0, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,1500.0,2000.0,1.0, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,2000.0,3000.0,2.0, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,3000.0,4000.0,2.0, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,4000.0,5000.0,2.0, 3, "SEHK", false));
		baseLadderTable.add(new TickSizeBand(1,5000.0,7500.0,5.0, 3, "SEHK", false));
		// The ladder stops at 9995.0, which is 10000 minus this band's fourth value of 5.0; no
		// band covers prices above it.
		baseLadderTable.add(new TickSizeBand(1,7500.0,9995.0,5.0, 3, "SEHK", false));
		
		// The id given here matches the first argument of every band in the list, and the ladder
		// stores the same list object rather than a copy.
		TickSizeLadder baseLadder = new TickSizeLadder(1, baseLadderTable);
		// Appended first, so index 0 holds id 1.
		ladders.add(baseLadder);
		
		// Fraction_Table
		ArrayList<TickSizeBand> fractionTable = new ArrayList<TickSizeBand>();
		// Starts at 0.5 rather than 0.01 like the base ladder, and every band in this ladder
		// carries the same fourth value 0.125, so the many splits change only the bounds.
		fractionTable.add(new TickSizeBand(2,0.5,20.0,0.125, 3, "SEHK", true));
		fractionTable.add(new TickSizeBand(2,20.0,30.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,30.0,40.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,40.0,50.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,50.0,60.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,60.0,65.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,65.0,70.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,70.0,75.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,75.0,80.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,80.0,85.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,85.0,90.0,0.125, 3, "SEHK", false));
		// Bands narrow to one unit wide from 90.0 to 105.0, then widen again to 2.5, 5, 10, 50 and
		// larger steps toward the top.
		fractionTable.add(new TickSizeBand(2,90.0,91.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,91.0,92.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,92.0,93.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,93.0,94.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,94.0,95.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,95.0,96.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,96.0,97.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,97.0,98.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,98.0,99.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,99.0,100.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,100.0,101.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,101.0,102.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,102.0,103.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,103.0,104.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,104.0,105.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,105.0,107.5,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,107.5,110.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,110.0,112.5,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,112.5,115.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,115.0,120.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,120.0,125.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,125.0,130.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,130.0,140.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,140.0,150.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,150.0,200.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,200.0,300.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,300.0,400.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,400.0,500.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,500.0,1000.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,1000.0,2000.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,2000.0,3000.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,3000.0,4000.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,4000.0,5000.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,5000.0,6000.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,6000.0,7000.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,7000.0,8000.0,0.125, 3, "SEHK", false));
		fractionTable.add(new TickSizeBand(2,8000.0,9000.0,0.125, 3, "SEHK", false));
		// The upper bound 9999.875 is 10000 minus 0.125, the single fourth value used throughout
		// this ladder.
		fractionTable.add(new TickSizeBand(2,9000.0,9999.875,0.125, 3, "SEHK", false));
		
		// Id 2 matches every band above and lands at index 1 once appended.
		TickSizeLadder fractionLadder = new TickSizeLadder(2, fractionTable);
		ladders.add(fractionLadder);
		
		// Derivative_Table
		ArrayList<TickSizeBand> derivativeTable = new ArrayList<TickSizeBand>();
		// Also begins at 0.5 with the flag set on its first band only, and every band uses the
		// fourth value 0.05.
		derivativeTable.add(new TickSizeBand(3,0.5,10.0,0.05, 3, "SEHK", true));
		derivativeTable.add(new TickSizeBand(3,10.0,20.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,20.0,30.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,30.0,40.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,40.0,50.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,50.0,55.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,55.0,60.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,60.0,65.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,65.0,70.0,0.05, 3, "SEHK", false));
		// Band widths vary though the fourth value does not: 2.5 wide from 70.0 to 90.0, 2.0 wide
		// from 90.0 to 110.0, 2.5 again up to 130.0, then 5.0 and 10.0 wide up to 200.0.
		derivativeTable.add(new TickSizeBand(3,70.0,72.5,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,72.5,75.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,75.0,77.5,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,77.5,80.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,80.0,82.5,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,82.5,85.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,85.0,87.5,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,87.5,90.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,90.0,92.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,92.0,94.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,94.0,96.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,96.0,98.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,98.0,100.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,100.0,102.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,102.0,104.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,104.0,106.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,106.0,108.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,108.0,110.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,110.0,112.5,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,112.5,115.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,115.0,117.5,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,117.5,120.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,120.0,122.5,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,122.5,125.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,125.0,127.5,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,127.5,130.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,130.0,135.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,135.0,140.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,140.0,145.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,145.0,150.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,150.0,160.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,160.0,170.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,170.0,180.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,180.0,190.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,190.0,200.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,200.0,300.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,300.0,400.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,400.0,500.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,500.0,1000.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,1000.0,2500.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,2500.0,5000.0,0.05, 3, "SEHK", false));
		derivativeTable.add(new TickSizeBand(3,5000.0,9000.0,0.05, 3, "SEHK", false));
		// The upper bound 9999.95 is 10000 minus 0.05, this ladder's fourth value.
		derivativeTable.add(new TickSizeBand(3,9000.0,9999.95,0.05, 3, "SEHK", false));
		
		// Id 3 goes to index 2 of ladders.
		TickSizeLadder derivativeLadder = new TickSizeLadder(3, derivativeTable);
		ladders.add(derivativeLadder);
		
		// Small_Cap_Table
		ArrayList<TickSizeBand> smallCapTable = new ArrayList<TickSizeBand>();
		// Covers only 0.01 to 1.0 in three bands, with the flag false on all of them; its fourth
		// values 0.001, 0.005 and 0.01 match the base ladder's values over the same three ranges.
		smallCapTable.add(new TickSizeBand(4,0.01,0.25,0.001, 3, "SEHK", false));
		smallCapTable.add(new TickSizeBand(4,0.25,0.5,0.005, 3, "SEHK", false));
		smallCapTable.add(new TickSizeBand(4,0.5,1.0,0.01, 3, "SEHK", false));
		
		// Id 4 goes to index 3 of ladders.
		TickSizeLadder smallCapLadder = new TickSizeLadder(4, smallCapTable);
		ladders.add(smallCapLadder);
		
		// PD_Table
		ArrayList<TickSizeBand> PDTable = new ArrayList<TickSizeBand>();
		// Ten wide bands, each with a larger fourth value than the one before: 0.001, 0.002,
		// 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1.0. No band in this ladder has the flag set.
		PDTable.add(new TickSizeBand(5,0.01,1.0,0.001, 3, "SEHK", false));
		PDTable.add(new TickSizeBand(5,1.0,5.0,0.002, 3, "SEHK", false));
		PDTable.add(new TickSizeBand(5,5.0,10.0,0.005, 3, "SEHK", false));
		PDTable.add(new TickSizeBand(5,10.0,20.0,0.01, 3, "SEHK", false));
		PDTable.add(new TickSizeBand(5,20.0,100.0,0.02, 3, "SEHK", false));
		PDTable.add(new TickSizeBand(5,100.0,200.0,0.05, 3, "SEHK", false));
		PDTable.add(new TickSizeBand(5,200.0,500.0,0.1, 3, "SEHK", false));
		PDTable.add(new TickSizeBand(5,500.0,1000.0,0.2, 3, "SEHK", false));
		PDTable.add(new TickSizeBand(5,1000.0,2000.0,0.5, 3, "SEHK", false));
		// The upper bound 9999.0 is 10000 minus this band's fourth value of 1.0.
		PDTable.add(new TickSizeBand(5,2000.0,9999.0,1.0, 3, "SEHK", false));
		
		TickSizeLadder PDLadder = new TickSizeLadder(5, PDTable);
		// Appended last, so ladders ends with five entries whose ids run 1 to 5 by index.
		ladders.add(PDLadder);
		
	}
	
    
}
