/*
 * Hosts two swipeable pages, incoming and outgoing, in a ViewPager linked to a TabLayout through
 * StatusPagerAdapter. The selected tab is published in the static isIncomingTab so other code can
 * tell which page is active. Permission results are forwarded to the visible child page when the
 * request code matches that page. A one-shot toolbar layout listener can show a tooltip on the
 * date action while a stored preference flag allows it.
 */
package app.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.StatusPagerAdapter;
import app.call.util.AppPreferences;
import app.call.util.DialogHelper;

public class MostFrequentCallDetailsFragment extends Fragment {
    private View rootView;


    private ViewPager viewPager;

    private TabLayout tabLayout;
    private StatusPagerAdapter pagerAdapter;
    /**
     * True for tab 0 and false for tab 1. Being static, it starts true and keeps its value across
     * instances.
     */
    public static boolean isIncomingTab = true;
    AppPreferences prefs;

    /**
     * The adapter receives the tab count, 2, so it serves one page per tab. Swiping selects the
     * matching tab through the page change listener, and tapping a tab moves the pager through the
     * listener added in onCreateView, so tabs and pages stay in step.
     */
    private void setupTabs() {
        //Adding Tabs
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.incoming)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.outgoing)));


        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);



        //Creating our pager adapter
        pagerAdapter = new StatusPagerAdapter
                (
                        getChildFragmentManager(),
                        tabLayout.getTabCount()
                );

        //Adding the adapter to pager
        viewPager.setAdapter(pagerAdapter);

        //Adding onTabSelectedListener to swipe views
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }


    private void bindViews() {

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.most__frequent__call__details, container, false);
        bindViews();
        prefs = new AppPreferences(getActivity());
        // Keeps the soft keyboard hidden when this screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setupTabs();
        //choose a color
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    isIncomingTab = true;
                } else if (tab.getPosition() == 1) {
                    isIncomingTab = false;
                }
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {


            }
        });
        return rootView;
    }


    /**
     * Request code 12345 is forwarded only while page 1 is showing and 12340 only while page 0 is
     * showing; in any other case nothing is forwarded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 12345 && viewPager.getCurrentItem() == 1)

            pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 12340 && viewPager.getCurrentItem() == 0)

            pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Must be called after onCreateView, since it reads prefs. The listener removes itself on its
     * first layout pass, so it runs once per registration. The tooltip shows only if the date
     * action exists, is visible and the "Report_show" flag reads true. The flag is then saved as
     * false, so later registrations show nothing.
     */
    void registerLayoutListener() {

        MainActivity.toolbar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        MainActivity.toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        View startDatePickerAction = MainActivity.toolbar.findViewById(R.id.action_dat);
                        if (startDatePickerAction != null && startDatePickerAction.getVisibility() == View.VISIBLE && prefs.getFlagOrTrue("Report_show")) {
                            DialogHelper.showTooltip(getActivity(), startDatePickerAction, getString(R.string.report_show_case_title));
                            prefs.saveBoolean("Report_show", false);
                        }

                    }


                });

    }


}
