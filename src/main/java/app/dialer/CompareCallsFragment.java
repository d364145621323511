/*
 * Builds a per-contact comparison of call counts and durations for the contacts chosen on
 * CompareFragment, over a date range read from the fragment arguments, and shows it in two tabs.
 * onCreateView reads the range and starts loadDataInBackground, which runs computeRows on a worker
 * thread. computeRows fills the static compareRows list and selectedNamesText, then posts a step
 * back to the main thread. That step closes the progress dialog and calls setupTabs, so the tabs
 * and pager adapter are created only after the rows are built and any missing dates are filled in.
 */
package app.dialer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.DateRangePagerAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DialogHelper;
import app.model.CallRecordItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CompareCallsFragment extends Fragment {

    Context context;
    View rootView;
    CallLogDbHelper callDataStore;
    /**
     * Shared by every instance and cleared at the start of each load; it is filled on the worker
     * thread before the posted step creates the tabs on the main thread.
     */
    static ArrayList<CallRecordItem> compareRows = new ArrayList<>();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private DateRangePagerAdapter pagerAdapter;
    /**
     * Dates as yyyy-MM-dd strings. A null value from the arguments is replaced in computeRows, and
     * the adapter is given these final values.
     */
    private String startDateStr, endDateStr;
    /**
     * Comma-joined first words of the selected names, e.g. "Ann Lee" and "Bob" give "Ann,Bob"; it
     * is set as each row is built.
     */
    static String selectedNamesText;

    /**
     * Adds the calls and duration tabs, then sizes the adapter by the tab count, two here, and
     * hands it the date range. The page-change listener moves the tab strip when the user swipes;
     * the tab listener set in onCreateView handles the reverse direction.
     */
    private void setupTabs() {
        TabLayout.Tab firstTab = tabLayout.newTab();
        String callsText = context.getString(R.string.calls);
        firstTab.setText(callsText);
        tabLayout.addTab(firstTab);

        TabLayout.Tab secondTab = tabLayout.newTab();
        String durationText = context.getString(R.string.duration);
        secondTab.setText(durationText);

        tabLayout.addTab(secondTab);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        pagerAdapter = new DateRangePagerAdapter(getChildFragmentManager(), tabLayout.getTabCount(), startDateStr, endDateStr);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * The dialog is created here on the calling main thread, and that thread's Looper is captured
     * in the Handler so the worker can post UI steps back to it. Each call makes a new
     * single-thread executor.
     */
    private void loadDataInBackground() {
        Dialog dialog = DialogHelper.showProgressDialog(getActivity());
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.myLooper());

        executor.execute(() -> computeRows(handler, dialog));
    }

    private void bindViews(View view) {
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.pager);
    }

    /**
     * Runs on the worker thread, so any step that touches the dialog or the views is posted
     * through handler rather than run here.
     */
    private void computeRows(Handler handler, Dialog dialog) {
        handler.post(() -> showProgress(dialog));

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        // A missing start falls back to the earliest call date in the database, and to today if
        // that is also null. An empty log therefore gives a one-day range ending today.
        if (startDateStr == null) {
            startDateStr = callDataStore.getEarliestCallDate();

            if (startDateStr == null) {
                startDateStr = formatter.format(new Date(System.currentTimeMillis()));
            }
        }

        if (endDateStr == null) {
            endDateStr = formatter.format(new Date(System.currentTimeMillis()));
        }

        Date selectedFromDate;

        try {
            // Cleared first so a reload does not add to earlier results. The list stays empty when
            // a date fails to parse.
            compareRows.clear();
            selectedFromDate = formatter.parse(startDateStr);
            // Rows are built only when start is on or before end. Otherwise the rows stay empty,
            // and the tabs are still set up.
            if ((selectedFromDate != null && selectedFromDate.before(formatter.parse(endDateStr)))
                || (selectedFromDate != null && selectedFromDate.equals(formatter.parse(endDateStr)))) {
                StringBuilder names = new StringBuilder();
                // One row per selected name. selectedNumbers is read at the same index, so the two
                // lists must be in the same order and selectedNumbers at least as long.
                for (int index = 0; index < CompareFragment.selectedNames.size(); index++) {
                    // Blanked at the start of each pass and set to the names joined so far at its
                    // end, so after the loop it holds the full list.
                    selectedNamesText = "";
                    // Keeps only the first space-separated word of each trimmed name, e.g. "  Ann
                    // Lee " adds "Ann".
                    names.append(CompareFragment.selectedNames.get(index).trim().split(" ")[0]);

                    if (index < CompareFragment.selectedNames.size() - 1) {
                        names.append(",");
                    }

                    CallRecordItem callRecordItem = new CallRecordItem();

                    // The stored number goes through CallUtils.getValidNumber with
                    // MainActivity.userList. Its trimmed result keys every count and sum below,
                    // all over the same date range.
                    String callPhoneNumber = CallUtils.getValidNumber(context, CompareFragment.selectedNumbers.get(index).trim(), null, MainActivity.userList);
                    // The item's setters are used as slots. The full name goes in the file path,
                    // the total count in the contact name, and the incoming, outgoing, missed and
                    // rejected counts in duration, date, time and file name.
                    callRecordItem.setFilePath("" + CompareFragment.selectedNames.get(index));

                    int totalCalls = callDataStore.countCallsInRange(callPhoneNumber.trim(), startDateStr, endDateStr);
                    callRecordItem.setContactName("" + totalCalls);

                    callRecordItem.setDuration("" + callDataStore.getCallCountByNumberTypeAndDate(callPhoneNumber.trim(), "Incoming", startDateStr, endDateStr));
                    callRecordItem.setDate("" + callDataStore.getCallCountByNumberTypeAndDate(callPhoneNumber.trim(), "Outgoing", startDateStr, endDateStr));
                    callRecordItem.setTime("" + callDataStore.getCallCountByNumberTypeAndDate(callPhoneNumber.trim(), "Missed", startDateStr, endDateStr));
                    callRecordItem.setFileName("" + callDataStore.getCallCountByNumberTypeAndDate(callPhoneNumber.trim(), "Rejected", startDateStr, endDateStr));

                    // The total duration string goes in the call type.
                    String totalDuration = callDataStore.getTotalDuration(callPhoneNumber.trim(), startDateStr, endDateStr);
                    callRecordItem.setCallType("" + totalDuration);

                    long totalIncomingDuration = callDataStore.getDurationSumByNumberTypeAndDate(
                            callPhoneNumber.trim(), "Incoming", startDateStr, endDateStr);
                    // Incoming and outgoing sums are stored formatted for display in the recording
                    // URL and status, and below as raw numbers in the start and end times. The raw
                    // total over all call types goes in the file size.
                    callRecordItem.setRecordingUrl(CallFormatUtils.formatDuration(totalIncomingDuration));

                    long totalOutgoingDuration = callDataStore.getDurationSumByNumberTypeAndDate(
                            callPhoneNumber.trim(), "Outgoing", startDateStr, endDateStr);
                    callRecordItem.setStatus(CallFormatUtils.formatDuration(totalOutgoingDuration));

                    long incomingDurationRaw = callDataStore.getDurationSumByNumberTypeAndDate(
                            callPhoneNumber.trim(), "Incoming", startDateStr, endDateStr);
                    callRecordItem.setStartTime(incomingDurationRaw);

                    long outgoingDurationRaw = callDataStore.getDurationSumByNumberTypeAndDate(
                            callPhoneNumber.trim(), "Outgoing", startDateStr, endDateStr);
                    callRecordItem.setEndTime(outgoingDurationRaw);

                    long rawDuration = callDataStore.getDurationSumByNumber(callPhoneNumber.trim(), startDateStr, endDateStr);
                    callRecordItem.setFileSize(rawDuration);

                    String recordingId = callDataStore.findCallDateInRange(callPhoneNumber.trim(), startDateStr, endDateStr);
                    // A null or empty result from the range lookup is shown as a dash.
                    if (!TextUtils.isEmpty(recordingId)) {
                        callRecordItem.setUploadId("" + recordingId);
                    } else {
                        callRecordItem.setUploadId("-");
                    }

                    compareRows.add(callRecordItem);
                    selectedNamesText = names.toString();
                }
            }
        } catch (ParseException | NullPointerException ex) {
            // A parse failure or a null value stops row building; rows added before it stay in the
            // list.
            ex.printStackTrace();
        }

        // Posted even after a failure, so the dialog always closes and the tabs are created while
        // the screen is still shown.
        handler.post(() -> hideProgressAndSetup(dialog));
    }

    private void showProgress(Dialog dialog) {
        // Skips showing when the fragment has no activity or its activity is closing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.show();
        }
    }

    private void hideProgressAndSetup(Dialog dialog) {
        // Dismisses only a dialog that is showing on a live activity.
        if (getActivity() != null && !getActivity().isFinishing() && dialog.isShowing()) {
            dialog.dismiss();
        }

        // A screen left while the rows loaded has no child fragment manager to set the tabs up in.
        if (isAdded()) setupTabs();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Order matters here: the store, the views and both dates must be set before
        // loadDataInBackground starts the worker that reads them.
        rootView = layoutInflater.inflate(R.layout.new_compare_screen, viewGroup, false);

        context = getActivity();
        callDataStore = CallLogDbHelper.getInstance(getActivity());

        bindViews(rootView);

        // getArguments() must not be null. Either key may be absent, which leaves that date null
        // for computeRows to fill.
        startDateStr = getArguments().getString("fromdate_str");
        endDateStr = getArguments().getString("todate_str");

        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab taps move the pager. Together with the page-change listener added in
                // setupTabs, the tabs and pages stay in step.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        loadDataInBackground();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 133 is passed only to the first page and code 140 only to the second, each only
        // while that page is current. Results with other codes, or arriving while another page
        // shows, go nowhere.
        if (requestCode == 133) {
            if (viewPager.getCurrentItem() == 0) {
                pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem())
                        .onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        if (requestCode == 140) {
            if (viewPager.getCurrentItem() == 1) {
                pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem())
                        .onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
