/*
 * Feeds a pager with TotalCallDetailFragment, ContactAnalysisFragment and ContactHistoryFragment
 * at positions 0, 1 and 2, building a new instance on each request. The caller's count sets how
 * many tabs exist, and any other position yields null.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dialer.ContactAnalysisFragment;
import app.dialer.ContactHistoryFragment;
import app.dialer.TotalCallDetailFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    int count;
    public TabPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TotalCallDetailFragment();

            case 1:
                return new ContactAnalysisFragment();

            case 2:
                return new ContactHistoryFragment();
        }
        return null;
    }
}
