/*
 * Shows average call durations per day and per call for the dashboard's selected range.
 * onCreateView binds the views, gets the database helper, then sums incoming plus outgoing
 * durations and call counts. The queries use the range, exclude flag and excluded names held in
 * static fields of DashboardFragment and MainActivity, so those must be set before the view is
 * created. Six label views are measured after their first layout pass and then all given the
 * widest width, which keeps the label column aligned. When the query block throws, or the summed
 * duration is zero, every value field shows "-".
 */
package app.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.calllog.db.CallLogDbHelper;
import app.call.util.CallFormatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AverageDurationFragment extends Fragment {
    private View rootView;
    private TextView avgDayText,
            avgCallText,
            noDayText,
            noCallText,
            callDurationText,
            dayDurationText,
            callView, durView, avgView,
            dayView, durDayView, avgDayView;
    /**
     * Stays null unless the whole query block completes; the display step reads null as no data.
     */
    private String avgDur;
    //  Call log database
    CallLogDbHelper callLogDatabase;
    //  Total incoming and outgoing duration, and number of those calls
    private long totalCall, totalDur;
    //  Number of days
    private int dayCount;
    //  List of measured widths
    private List<Integer> measuredWidths = new ArrayList<>();

    /**
     * Registers a one-shot layout listener that fires once the view has been measured and appends
     * its width. The sixth width to arrive triggers applyMaxWidth, so the list must receive
     * exactly the six label widths that bindViews observes.
     */
    private void observeWidth(TextView textView) {

        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first stops later layout passes from adding more widths
                // and pushing the count past six, including the pass caused by applyMaxWidth
                // itself.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                measuredWidths.add(textView.getMeasuredWidth()); // Store measured width

                // If all views have been measured, apply the max width to all
                if (measuredWidths.size() == 6) { // Ensure all six fields have been measured
                    applyMaxWidth(); // Call method to apply max width
                }
            }
        });

    }

    /**
     * Must run after rootView is inflated; besides looking up views it starts width tracking on
     * the six label views.
     */
    private void bindViews() {
        avgCallText = rootView.findViewById(R.id.tv_avg_call);
        avgDayText = rootView.findViewById(R.id.tv_avg_day);

        noDayText = rootView.findViewById(R.id.tv_no_day);
        noCallText = rootView.findViewById(R.id.tv_no_call);

        callDurationText = rootView.findViewById(R.id.tv_call_duration);
        dayDurationText = rootView.findViewById(R.id.tv_day_duration);

        callView = rootView.findViewById(R.id.tvCall);
        durView = rootView.findViewById(R.id.tvDur);
        avgView = rootView.findViewById(R.id.tvAvg);
        dayView = rootView.findViewById(R.id.tvDay);
        durDayView = rootView.findViewById(R.id.tvDurDay);
        avgDayView = rootView.findViewById(R.id.tvAvgDay);

        // Observe and track widths of each  TextView
        observeWidth(callView);
        observeWidth(avgView);
        observeWidth(durView);
        observeWidth(dayView);
        observeWidth(durDayView);
        observeWidth(avgDayView);
    }


    /**
     * The helper comes from getInstance with the host activity, so the fragment must already be
     * attached.
     */
    private void initDatabase() {
        //  Init call db
        callLogDatabase = CallLogDbHelper.getInstance(getActivity());

        SimpleDateFormat examDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    /**
     * Runs only after all six widths are in, so Collections.max never sees an empty list. For
     * widths 120, 95, 140, 110, 88 and 130, every label gets a width of 140 pixels and a wrapped
     * height. One LayoutParams object is shared by all six views.
     */
    private void applyMaxWidth() {
        int maxWidth = Collections.max(measuredWidths);

        // Give each label the width of the widest one
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        callView.setLayoutParams(params);
        durView.setLayoutParams(params);
        avgView.setLayoutParams(params);
        dayView.setLayoutParams(params);
        durDayView.setLayoutParams(params);
        avgDayView.setLayoutParams(params);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_average_duration, container, false);

        bindViews();

        initDatabase();


        // Any exception here is printed and skipped. Fields assigned before the throw keep their
        // values, but avgDur stays null, which sends the display to the dash branch.
        try {
            //  Count the days in the selected range
            dayCount = callLogDatabase.countCallLogs(DashboardFragment.excludeFlag, DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames);

            //  Calculate total incoming and outgoing duration
            totalCall =
                    callLogDatabase.getTotalDuration(DashboardFragment.excludeFlag, "Incoming",
                            MainActivity.excludeNames, DashboardFragment.startDate, DashboardFragment.endDate)
                            + callLogDatabase.getTotalDuration(DashboardFragment.excludeFlag,
                            "Outgoing",
                            MainActivity.excludeNames, DashboardFragment.startDate, DashboardFragment.endDate);

            //  Count incoming and outgoing calls
            totalDur = callLogDatabase.countCallLogsInRange(DashboardFragment.excludeFlag, "Incoming", DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames) +
                    callLogDatabase.countCallLogsInRange(DashboardFragment.excludeFlag, "Outgoing", DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames);

            //  Calculate average duration per day
            avgDur = CallFormatUtils.formatDuration(CallFormatUtils.ratio(dayCount, totalCall));

        } catch (Exception e) {
            e.printStackTrace();
        }


        if (avgDur != null) {
            // A non-empty formatted average with no summed call time still shows dashes, so a
            // range that holds only zero-length calls reads as empty.
            if (!avgDur.equals("") && totalCall > 0) {

                // Here totalCall holds the summed incoming and outgoing duration and totalDur the
                // number of those calls. The per-call value passes the call count and the duration
                // to CallFormatUtils.ratio, the same argument order as the per-day value, which
                // passes the day count first.
                avgDayText.setText(avgDur);
                avgCallText.setText(CallFormatUtils.formatDuration(CallFormatUtils.ratio(totalDur, totalCall)));

                // Shows the day count, then a space, then the R.string.days text.
                noDayText.setText(dayCount + " " + getString(R.string.days));
                noCallText.setText(totalDur + "");

                dayDurationText.setText(CallFormatUtils.formatDuration(totalCall));
                // Both duration fields get the same formatted total.
                callDurationText.setText(CallFormatUtils.formatDuration(totalCall));

            } else {
                avgDayText.setText("-");
                avgCallText.setText("-");

                noDayText.setText("-");
                noCallText.setText("-");

                dayDurationText.setText("-");
                callDurationText.setText("-");
            }
        } else {
            avgDayText.setText("-");
            avgCallText.setText("-");

            noDayText.setText("-");
            noCallText.setText("-");

            dayDurationText.setText("-");
            callDurationText.setText("-");

        }

        return rootView;

    }
}
