/*
 * Serves the host's pages list to the ViewPager, taking both the count and each position's
 * fragment straight from that shared list.
 */
package ui.trade;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.quote3.AShareQuoteFragment;

import java.util.ArrayList;

public class TradePagerAdapter extends FragmentPagerAdapter{
	ArrayList<AShareQuoteFragment> pages;
	public TradePagerAdapter(FragmentManager fm, ArrayList<AShareQuoteFragment> pages) {
		super(fm);
		this.pages = pages;
	}
	@Override
	public int getCount() {
		return pages.size();
	}
	@Override
	public int getItemPosition(Object object) {
		// The default return value is POSITION_UNCHANGED, so the pager never moves or drops an
		// existing page.
		return super.getItemPosition(object);
	}
	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}
}
