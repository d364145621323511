package app.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dialer.DailyCallReportFragment;
import app.dialer.MonthlyCallReportFragment;
import app.dialer.CallReportFragment;

/**
 * Pager adapter for three fixed report tabs; like the two-tab adapter, it tracks which page
 * fragments are currently live.
 */
public class ThreeTabPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Filled in instantiateItem and cleared in destroyItem, so a lookup returns null for any page
     * that is not attached.
     */
    SparseArray<Fragment> fragments;
    int pageCount;

    /**
     * Create a new pager adapter
     *
     * @param fm        Fragment manager
     * @param pageCount Total pages
     */
    public ThreeTabPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        fragments = new SparseArray<>();
        // getItem covers only positions 0 to 2; a larger pageCount gives null fragments for the
        // extra pages.
        this.pageCount = pageCount;
    }

    /**
     * Destroy a page
     *
     * @param container View group
     * @param position  Page position
     * @param object    Fragment
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        /* Unregister fragment */
        fragments.remove(position);
        // Unregistering before the superclass detaches the page keeps getFragment from returning a
        // fragment mid-destruction.
        super.destroyItem(container, position, object);
    }

    /**
     * Total pages
     *
     * @return Page count
     */
    @Override
    public int getCount() {
        /* Return total pages */
        return pageCount;
    }


    /**
     * Instanciate page
     *
     * @param container View group
     * @param position  Page position
     * @return Fragment
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        /* Register current fragment */
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Registered here rather than in getItem because a fragment restored by the fragment
        // manager skips getItem but still passes through this method.
        fragments.put(position, fragment);
        return fragment;
    }

    /**
     * Get fragment for provided position
     *
     * @param position Fragment position
     * @return Fragment
     */
    @Override
    public Fragment getItem(int position) {

        /* Multi fragments here */
        switch (position) {
            // Tab order is daily, overall, monthly; callers that pass a position to getFragment
            // depend on this order.
            case 0:
                return new DailyCallReportFragment();

            case 1:
                return new CallReportFragment();

            case 2:
                return new MonthlyCallReportFragment();

        }
        /* No fragment here */
        return null;
    }


    /**
     * Get fragment with position
     *
     * @param position Fragment position
     * @return Fragment
     */
    public Fragment getFragment(int position) {
        /* Make sure you know what u are doing! */
        return fragments.get(position);
    }
}
