/*
 * Hosts a two-tab pager of leads and scheduled calls, with a button that opens the form for adding
 * a lead. onCreateView adds the tabs before building the adapter, since the adapter is sized by
 * the tab count. It then links the tabs and the pager to each other and records each chosen tab in
 * the static selectedTabPosition. setChildUserVisible and refreshCurrentPage pass work to the page
 * on screen, casting page 0 to MyLeadFragment and page 1 to LeadCallbackFragment. onDestroyView
 * clears the static lead lists of both page classes.
 */
package app.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MyLeadEditFormActivity;

import app.adapter.TwoTabPagerAdapter;

public class MyLeadContainerFragment extends Fragment {
    protected ViewPager viewPager;
    /**
     * Static, so it points to the tab layout of the most recently created view.
     */
    public static TabLayout tabLayout;
    private TwoTabPagerAdapter pagerAdapter;
    private View rootView;
    FloatingActionButton addLeadButton;
    /**
     * Request code for the add-lead form; a RESULT_OK reply under it refreshes the current page.
     */
    private int addLeadRequestCode = 100;
    /**
     * Index of the last tab chosen; it is reset to 0 each time the view is created.
     */
    public static int selectedTabPosition;

    static int pendingFlag;

    private void bindViews() {
        viewPager = rootView.findViewById(R.id.pager);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        addLeadButton = rootView.findViewById(R.id.floating_add_lead);
    }

    /**
     * Started from this fragment, so the reply comes to this fragment's onActivityResult, with
     * from set to AddLead.
     */
    private void openAddLead(View view) {
        Intent intent = new Intent(getActivity(), MyLeadEditFormActivity.class);
        intent.putExtra("from", "AddLead");
        startActivityForResult(intent, addLeadRequestCode);
    }

    private void setupTabs() {
        TabLayout.Tab firstTab = MyLeadContainerFragment.tabLayout.newTab();
        // Both titles start with a count of zero in parentheses.
        firstTab.setText(getString(R.string.lead_title) + " (0)");
        MyLeadContainerFragment.tabLayout.addTab(firstTab);

        TabLayout.Tab secondTab = MyLeadContainerFragment.tabLayout.newTab();
        secondTab.setText(getString(R.string.scheduled_calls_title) + " (0)");
        MyLeadContainerFragment.tabLayout.addTab(secondTab);

        MyLeadContainerFragment.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /**
     * Must run after setupTabs, because the adapter is sized by getTabCount, which is two at that
     * point.
     */
    private void setupPager() {
        pagerAdapter = new TwoTabPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.mylead_container_fragment, viewGroup, false);

        bindViews();
        setupTabs();
        setupPager();

        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        selectedTabPosition = 0;

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                selectedTabPosition = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        addLeadButton.setOnClickListener(view -> openAddLead(view));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Nulling the pager and adapter makes the guards in the methods below skip their work once
        // the view is gone.
        viewPager = null;
        pagerAdapter = null;
        MyLeadFragment.clearLeadCache();
        LeadCallbackFragment.clearLeads();
        super.onDestroyView();
    }

    public void setChildUserVisible(boolean isVisible) {
        try {
            // Passes visibility only to the current page, and only when that page exists. Page 0
            // and page 1 each get their own loader, and any exception, such as a failed cast, is
            // printed.
            if (pagerAdapter != null && viewPager != null && pagerAdapter.getFragment(viewPager.getCurrentItem()) != null) {
                if (viewPager.getCurrentItem() == 0) {
                    ((MyLeadFragment) pagerAdapter.getFragment(viewPager.getCurrentItem())).loadLeadsIfEmpty(isVisible);
                }

                if (viewPager.getCurrentItem() == 1) {
                    ((LeadCallbackFragment) pagerAdapter.getFragment(viewPager.getCurrentItem())).loadIfEmpty(isVisible);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void refreshCurrentPage() {
        // Page 0 refreshes its leads; any other current page is treated as the second tab and
        // reloaded.
        if (pagerAdapter != null && viewPager != null && pagerAdapter.getFragment(viewPager.getCurrentItem()) != null) {
            if (viewPager.getCurrentItem() == 0) {
                ((MyLeadFragment) pagerAdapter.getFragment(viewPager.getCurrentItem())).refreshLeads();
            } else {
                ((LeadCallbackFragment) pagerAdapter.getFragment(viewPager.getCurrentItem())).reloadLeads();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An add-lead reply refreshes the current page. A reply under 7431 is passed on only while
        // the second tab is current and is dropped otherwise; both need RESULT_OK.
        if (requestCode == addLeadRequestCode && resultCode == Activity.RESULT_OK) {
            try {
                refreshCurrentPage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == 7431 && resultCode == Activity.RESULT_OK) {
            try {
                if (pagerAdapter != null && viewPager != null && pagerAdapter.getFragment(viewPager.getCurrentItem()) != null) {
                    if (viewPager.getCurrentItem() == 1) {
                        // Hand the result on to the second tab under request code 112
                        pagerAdapter.getFragment(viewPager.getCurrentItem()).onActivityResult(112, resultCode, data);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
