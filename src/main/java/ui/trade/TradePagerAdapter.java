package ui.trade;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.p_2;

import app.quote3.AShareQuoteFragment;

import java.util.ArrayList;

/**
 * Holds the caller's list itself, not a copy, so page indexes follow the order in which
 * TradeMenuFragment added them.
 */
public class TradePagerAdapter extends p_2{
	ArrayList<AShareQuoteFragment> pages;
	public TradePagerAdapter(FragmentManager fm, ArrayList<AShareQuoteFragment> pages) {
		super(fm);
		this.pages = pages;
	}
	@Override
	public int c() {
		return pages.size();
	}
	@Override
	public int d(Object object) {
		return super.d(object);
	}
	@Override
	public Fragment n(int position) {
		return pages.get(position);
	}
}
