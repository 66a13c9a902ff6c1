package app.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.talrotia.android.MenuFragment;
import com.talrotia.global.MQS;

import java.util.List;

/**
 * Pages are fragments from a list owned by the caller. The list is shared, not copied, so slots
 * nulled here also change the caller's list.
 */
public class IndexPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;

    private FragmentTransaction transaction = null;

    private List<Fragment> fragments;

    private Fragment currentFragment;
    private Fragment parentFragment;
    public IndexPagerAdapter(Fragment f, FragmentManager fm, List<Fragment> fragmentList) {
        this.currentFragment = null;
        this.fragmentManager = fm;
        this.fragments = fragmentList;
        parentFragment = f;
    }

    // Drops the page's fragment from the list and removes it in the pending transaction
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // One pending transaction is created on demand and shared across calls until finishUpdate sends it
        // and clears the field. This way, a whole pass of page changes goes together.
        if (this.transaction == null)
            this.transaction = this.fragmentManager.beginTransaction();
        // The slot is set to null rather than removed, so the other pages keep their positions and
        // the count does not change.
        this.fragments.set(position, null);
        this.transaction.remove(fragment);
    }

    // Commits the pending transaction, reattaching the parent fragment first if needed
    @Override
    public void finishUpdate(ViewGroup container) {
        if (this.transaction != null) {
            if (this.parentFragment.getActivity() == null)
                MQS.reassociateActivity(parentFragment, MQS.mainActivity);
            try {
                this.transaction.commitAllowingStateLoss();
                this.transaction = null;
                fragmentManager.executePendingTransactions();
            } catch (Exception exception) {
                MenuFragment.switchMenu(22);
                exception.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    // POSITION_NONE: pages are always recreated
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (this.transaction == null)
            this.transaction = this.fragmentManager.beginTransaction();
        // The list must already hold a fragment at this position, since it is read before any
        // padding.
        Fragment fragment = getFragment(position);
        while (this.fragments.size() <= position)
            this.fragments.add(null);
        // New pages start hidden. setPrimaryItem makes the current one visible.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        this.fragments.set(position, fragment);
        this.transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (((Fragment)object).getView() == view);
    }

    // Makes the given fragment the visible page
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // This acts only when the page changes, so repeated calls for the same page do nothing.
        // The old page is hidden before the new one is shown.
        if (fragment != this.currentFragment) {
            if (this.currentFragment != null) {
                this.currentFragment.setMenuVisibility(false);
                this.currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            this.currentFragment = fragment;
        }
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
