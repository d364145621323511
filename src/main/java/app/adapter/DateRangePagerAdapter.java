/*
 * Feeds a pager with comparison pages for one date range. Position 1 gets CompareDurationFragment
 * and every other position gets CompareCallFragment, each given the from and to date strings as
 * arguments under the same keys. instantiateItem and destroyItem keep a map of the fragments
 * currently attached. getRegisteredFragment can therefore return the live page, or null once that
 * page is destroyed.
 */
package app.adapter;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dialer.CompareCallFragment;
import app.dialer.CompareDurationFragment;

public class DateRangePagerAdapter extends FragmentStatePagerAdapter {

    private int count;
    private String fromDate;
    private String toDate;
    /**
     * Map from position to fragment, kept in step with the pager's attach and destroy calls.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();


    public DateRangePagerAdapter(FragmentManager fm, int count, String fromDate, String toDate) {
        super(fm);
        this.count = count;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a restored fragment rather than a new one from getItem.
        // Recording its result here keeps the map pointing at the fragment actually shown.
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, f);
        return f;
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            // Although default is listed first, it matches only values other than 1, such as 0 or
            // 2.
            default:
                CompareCallFragment compareCallFragment = new CompareCallFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fromdate_str", fromDate);
                bundle.putString("todate_str",toDate);
                compareCallFragment.setArguments(bundle);
                return compareCallFragment;
            case 1:
                CompareDurationFragment compareDurationFragment = new CompareDurationFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putString("fromdate_str", fromDate);
                bundle2.putString("todate_str",toDate);
                compareDurationFragment.setArguments(bundle2);
                return compareDurationFragment;
        }
    }

    public Fragment getRegisteredFragment(int position) {
        return fragments.get(position);
    }
}
