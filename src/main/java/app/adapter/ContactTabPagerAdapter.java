/*
 * Supplies a pager with a new TopCallsFragment at position 0 and a new
 * TopInteractedCallOutgoingFragment at position 1 whenever the pager asks. The tab count comes
 * from the caller, and any other position yields null.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dialer.TopCallsFragment;
import app.dialer.TopInteractedCallOutgoingFragment;

public class ContactTabPagerAdapter extends FragmentStatePagerAdapter {
    private int count;
    public ContactTabPagerAdapter(FragmentManager fm, int count) {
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
                return new TopCallsFragment();
            case 1:
                return new TopInteractedCallOutgoingFragment();
        }
        return null;
    }
}
