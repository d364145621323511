package app.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dialer.LeadCallbackFragment;
import app.dialer.MyLeadFragment;

/**
 * Pager adapter for two fixed tabs that keeps its own map from position to the live fragment, so
 * callers can reach a page that is currently attached.
 */
public class TwoTabPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds only fragments between instantiateItem and destroyItem; a position absent here has no
     * live fragment.
     */
    SparseArray<Fragment> fragments;
    int pageCount;

    /**
     * Create a new pager adapter
     *
     * @param fm        Fragment manager
     * @param pageCount Total pages
     */
    public TwoTabPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        fragments = new SparseArray<>();
        // Positions past the cases in getItem make it return null, so pageCount above 2 yields
        // pages with no fragment.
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
        // The entry is removed first so getFragment never hands out a fragment that is being torn
        // down.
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
        // The fragment manager may return an existing fragment restored after recreation instead
        // of calling getItem, so the map is filled here, not in getItem.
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
            // Each call builds a new instance; reuse across calls comes only through the map
            // filled in instantiateItem.
            case 0:
                return new MyLeadFragment();

            case 1:
                return new LeadCallbackFragment();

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
