/*
 * Supplies lead pages to a pager. Position 0 gets LeadDetailFragment, position 2 gets
 * LeadSummaryFragment, and position 1 or any other position gets LeadCallHistoryFragment. Each
 * time the pager asks, a new fragment is created. The fragments the superclass attaches are
 * recorded by position and removed when destroyed.
 */
package app.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dialer.LeadCallHistoryFragment;
import app.dialer.LeadDetailFragment;
import app.dialer.LeadSummaryFragment;

public class SummaryPagerAdapter extends FragmentStatePagerAdapter {
    private SparseArray<Fragment> fragments = new SparseArray<>();
    private int count;

    public SummaryPagerAdapter(FragmentManager fm, int count) {
        // behavior 1: only the current fragment is resumed
        super(fm, 1);
        this.count = count;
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
        // The result is recorded rather than the getItem instance because the superclass may
        // return a restored fragment.
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, f);
        return f;
    }

    @Override
    public Fragment getItem(int i) {
        // The default label sits between the cases, but case 2 still matches first. Positions 1, 3
        // and beyond get the call history page.
        switch (i) {
            case 0:
                return new LeadDetailFragment();
            default:
                return new LeadCallHistoryFragment();
            case 2:
                return new LeadSummaryFragment();
        }
    }
}
