package app.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.v;

import app.dialer.IncomingFrequentFragment;
import app.dialer.OutgoingFrequentFragment;

/**
 * Incoming/outgoing pager that keeps a position-to-fragment map for the pages now attached.
 */
public class StatusPagerAdapter extends v {
    SparseArray<Fragment> fragments = new SparseArray<>();
    int count;
    public StatusPagerAdapter(FragmentManager fm,  int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Removed before the base destroy so lookups never return a detached page.
        fragments.remove(position);
        super.a(container, position, object);
    }

    @Override
    public int d() {
        return count;
    }

    @Override
    public Object h(ViewGroup container, int position) {
        Fragment f = (Fragment) super.h(container, position);
        fragments.put(position, f);
        return f;
    }

    @Override
    public Fragment s(int position) {
        switch (position) {
            case 0:
                return new IncomingFrequentFragment();
            case 1:
                return new OutgoingFrequentFragment();
        }
        // Only positions 0 and 1 are valid; the count must be 2 or less.
        return null;
    }

    public Fragment getRegisteredFragment(int position) {
        return fragments.get(position);
    }
}
