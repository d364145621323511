/*
 * Provides a pager with IncomingFrequentFragment at position 0 and OutgoingFrequentFragment at
 * position 1, and null for any other position. Each fragment the superclass attaches is recorded
 * in a position map and dropped when destroyed. getRegisteredFragment therefore returns the live
 * page or null.
 */
package app.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dialer.IncomingFrequentFragment;
import app.dialer.OutgoingFrequentFragment;

public class StatusPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only pages currently instantiated. A page that the pager destroys is removed.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    int count;
    public StatusPagerAdapter(FragmentManager fm,  int count) {
        super(fm);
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
        // The superclass may hand back a restored fragment, so its result is what gets recorded.
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, f);
        return f;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new IncomingFrequentFragment();
            case 1:
                return new OutgoingFrequentFragment();
        }
        return null;
    }

    public Fragment getRegisteredFragment(int position) {
        return fragments.get(position);
    }
}
