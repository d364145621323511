/*
 * Feeds a view pager two fixed pages, frequent incoming at position 0 and frequent outgoing at
 * position 1, with the page count supplied by the caller.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dialer.FrequentIncomingFragment;
import app.dialer.FrequentOutgoingFragment;

public class LeadPagerAdapter extends FragmentStatePagerAdapter {

    int pageCount;

    public LeadPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;

    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new FrequentIncomingFragment();
            case 1:
                return new FrequentOutgoingFragment();
            // Any position other than 0 or 1 returns null.
            default:
                break;
        }
        return null;
    }
}
