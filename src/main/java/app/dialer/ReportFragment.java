/*
 * Hosts three report pages in a ViewPager under a TabLayout whose tab titles come from txt_day,
 * txt_week and txt_month. Selecting a tab moves the pager and swiping the pager moves the tab, so
 * the two stay in step. It also forwards permission results to the page that asked for them and
 * shows one-time tooltips whose shown state lives in AppPreferences.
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

import app.adapter.ThreeTabPagerAdapter;
import app.call.util.AppPreferences;
import app.call.util.DialogHelper;

public class ReportFragment extends Fragment {
    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ThreeTabPagerAdapter pagerAdapter;

    AppPreferences prefs;

    private void bindViews() {
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
    }

    /**
     * Must run before setupViewPager, which sizes the adapter from the tab count, here 3.
     */
    private void addTabs() {
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText(getString(R.string.txt_day));
        tabLayout.addTab(tab1);
        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText(getString(R.string.txt_week));
        tabLayout.addTab(tab2);
        TabLayout.Tab tab3 = tabLayout.newTab();
        tab3.setText(getString(R.string.txt_month));
        tabLayout.addTab(tab3);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    private void setupViewPager() {
        pagerAdapter = new ThreeTabPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        // A limit of 3 covers more than the two neighbours of the middle page, so all three pages
        // stay created and keep their state.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.report_fragment, container, false);

        prefs = new AppPreferences(getActivity());
        bindViews();
        addTabs();
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        setupViewPager();
        return rootView;
    }

    // Forwards the permission result to the visible tab that asked for it.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request code belongs to one page: 1290 to page 0, 12900 to page 1 and 129 to page
        // 2. A result is passed on only while its page is current, so any other pairing is
        // dropped.
        if (requestCode == 1290 && viewPager.getCurrentItem() == 0)
            pagerAdapter.getFragment(viewPager.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 12900 && viewPager.getCurrentItem() == 1)
            pagerAdapter.getFragment(viewPager.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 129 && viewPager.getCurrentItem() == 2)
            pagerAdapter.getFragment(viewPager.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Flags default to true through getFlagOrTrue and are saved as false once shown, so each
     * tooltip appears at most once.
     */
    public void showFilterShowcase(View v) {
        if (prefs.getFlagOrTrue("Filter_show")) {
            DialogHelper.showTooltip(getActivity(), v, getString(R.string.filter_show_case_title));
            prefs.saveBoolean("Filter_show", false);
        }
    }

    public void showReportShowcase(View v) {
        if (prefs.getFlagOrTrue("Report_show")) {
            DialogHelper.showTooltip(getActivity(), v, getString(R.string.report_show_case_title));
            prefs.saveBoolean("Report_show", false);
        }
    }

    /**
     * Chooses by the two flags. When both are pending, one combined tooltip call covers both views
     * and marks both as shown. When only one is pending, only that tooltip shows, and when neither
     * is pending nothing shows. For example, Report_show false with Filter_show true shows only
     * the filter tooltip.
     */
    public void showShowcases(View filterView, View reportView) {

        if (prefs.getFlagOrTrue("Report_show") && prefs.getFlagOrTrue("Filter_show")) {
            DialogHelper.showTooltipWithAction(getActivity(), filterView, getString(R.string.filter_show_case_title), reportView, getString(R.string.report_show_case_title));
            prefs.saveBoolean("Filter_show", false);
            prefs.saveBoolean("Report_show", false);
        } else if (!prefs.getFlagOrTrue("Report_show") && prefs.getFlagOrTrue("Filter_show")) {
            showFilterShowcase(filterView);
        } else if (prefs.getFlagOrTrue("Report_show") && !prefs.getFlagOrTrue("Filter_show")) {
            showReportShowcase(reportView);
        }

    }
}
