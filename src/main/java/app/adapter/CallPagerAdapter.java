/*
 * Supplies a view pager with up to seven pages. Positions 0 to 4 are CallHistoryFragment instances
 * that differ only in their "CallType" argument, and positions 5 and 6 are CallListFragment
 * instances told which screen to show through "screen_name". The caller supplies the page count,
 * but getItem builds a fragment only for positions 0 to 6. instantiateItem and destroyItem keep a
 * position-to-fragment map in step with what the pager has attached, so getCachedFragment lets
 * other code reach a live page without creating one.
 */
package app.adapter;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dialer.CallListFragment;
import app.dialer.CallHistoryFragment;

public class CallPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds only the fragments the pager currently has attached. instantiateItem fills it and
     * destroyItem empties it per position, so a lookup for a detached page yields null.
     */
    SparseArray<Fragment> fragments = new SparseArray<Fragment>();
    private int pageCount;

    public CallPagerAdapter(FragmentManager fragmentManager, int pageCount) {
        // The second argument is the behavior mode passed to FragmentStatePagerAdapter. pageCount
        // is stored as given, while getItem can build pages only for positions 0 to 6.
        super(fragmentManager, 1);
        this.pageCount = pageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a fragment it already holds instead of calling getItem, so
        // the map records whatever it returns rather than a new instance.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0: {
                CallHistoryFragment callHistoryFragment = new CallHistoryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("CallType", "All");
                callHistoryFragment.setArguments(bundle);
                return callHistoryFragment;
            }
            case 1: {
                CallHistoryFragment callHistoryFragment = new CallHistoryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("CallType", "Incoming");
                callHistoryFragment.setArguments(bundle);
                return callHistoryFragment;
            }
            case 2: {
                CallHistoryFragment callHistoryFragment = new CallHistoryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("CallType", "Outgoing");
                callHistoryFragment.setArguments(bundle);
                return callHistoryFragment;
            }
            case 3: {
                CallHistoryFragment callHistoryFragment = new CallHistoryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("CallType", "Missed");
                callHistoryFragment.setArguments(bundle);
                return callHistoryFragment;
            }
            case 4: {
                CallHistoryFragment callHistoryFragment = new CallHistoryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("CallType", "Rejected");
                callHistoryFragment.setArguments(bundle);
                return callHistoryFragment;
            }
            case 5: {
                CallListFragment callListFragment = new CallListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "ATTENDED_CALLS");
                bundle.putBoolean("info_icon", true);
                callListFragment.setArguments(bundle);
                return callListFragment;
            }
            case 6: {
                CallListFragment callListFragment = new CallListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "RECEIVED_CALLS");
                bundle.putBoolean("info_icon", true);
                callListFragment.setArguments(bundle);
                return callListFragment;
            }
            // Positions outside 0 to 6 reach this branch, and the method returns null.
            default:
                break;
        }
        return null;
    }


    public Fragment getCachedFragment(int position) {
        return fragments.get(position);
    }


}
