/*
 * Builds the same two-tab incoming and outgoing layout for interacted calls, backed by a contact
 * pager adapter. onCreateView inflates and binds the tab strip and pager, and makes a tab
 * selection move the pager. setupTabs then adds both tabs, creates the adapter sized to the tab
 * count and makes page swipes update the selected tab. Because the listener and setupTabs read the
 * bound fields, bindViews must run before them.
 */
package app.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rallevo.callyzerbiz.R;

import app.adapter.ContactTabPagerAdapter;

public class InteractedCallTabsFragment extends Fragment {

    private ViewPager viewPager;
    static int defaultCount = 10;
    private TabLayout tabLayout;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        rootView= inflater.inflate(R.layout.tablayout_for_interated_call, container, false);

            //bindings
            bindViews();

            //tabs list listener
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }
                @Override
                public void onTabReselected(TabLayout.Tab tab) { }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) { }
            });

        setupTabs();
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        return rootView;
    }

    //Setup tabs with tab name and count
    private void setupTabs() {
        //Adding Tabs
        final TabLayout.Tab tab1 = tabLayout.newTab();
        // The count in each label is fixed text rather than a figure read from call data.
        // toUpperCase without a locale uses the device's default locale.
        tab1.setText(getActivity().getString(R.string.incoming).toUpperCase() +" (10)");
        tabLayout.addTab(tab1);

        final TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText(getActivity().getString(R.string.outgoing).toUpperCase()+" (10)");
        tabLayout.addTab(tab2);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // getTabCount is read after both tabs are added, so the adapter is given a count of 2
        // here.
        final ContactTabPagerAdapter adapter = new ContactTabPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    //Tabs ids binding
    private void bindViews() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
    }
}
