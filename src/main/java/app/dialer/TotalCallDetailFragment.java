/*
 * Shows call totals for one contact. For each call type listed in ContactReportFragment.callTypes
 * it reveals that row, reads the count and, for incoming and outgoing, the summed duration for the
 * contact's number and date range, then fills the text views and a pie chart. The order in
 * onCreateView matters: all counters are zeroed and all rows hidden before loading, so unselected
 * types read zero and stay hidden, and the texts and chart are built only after the counts are
 * known. The counters and the chart are static, so every instance shares them.
 */
package app.dialer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.rallevo.callyzerbiz.R;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.CallFormatUtils;
import app.call.util.ColorUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TotalCallDetailFragment extends Fragment {

    private View rootView;

    private LinearLayout llOutgoing;
    private LinearLayout llIncoming;
    private LinearLayout llReject;
    private LinearLayout llMissed;

    private TextView tvInDuration;
    private TextView tvOutDuration;
    private TextView tvTotalDuration;

    private TextView tvTotalCall;
    private TextView tvTotalIncoming;
    private TextView tvTotalOutgoing;
    private TextView tvTotalMissed;
    private TextView tvTotalRejected;

    /**
     * Public static counters shared across instances; resetCounts zeroes them each time a view is
     * created.
     */
    public static int incomingCount = 0;
    public static int outgoingCount = 0;
    public static int missedCount = 0;
    public static int rejectedCount = 0;
    public static int totalCount = 0;

    public static long incomingDuration = 0;
    public static long outgoingDuration = 0;
    public static long totalDuration = 0;

    private CallLogDbHelper callLogDatabase;
    public static PieChart pieChart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.total_calllog_detail_fragment, container, false);

        bindViews();
        initCallLogDatabase();
        resetCounts();
        initExtras();
        hideCallTypeLayouts();

        loadCounts();
        updateTexts();
        setupPieChart();

        return rootView;
    }

    private void bindViews() {
        tvTotalIncoming = rootView.findViewById(R.id.tvtotalIncoming);
        tvTotalOutgoing = rootView.findViewById(R.id.tvtotalOutgoing);
        tvTotalMissed = rootView.findViewById(R.id.tvtotalMissed);
        tvTotalRejected = rootView.findViewById(R.id.tvtotalRejected);

        tvInDuration = rootView.findViewById(R.id.tv_inDuration);
        tvOutDuration = rootView.findViewById(R.id.tv_outDuration);

        tvTotalCall = rootView.findViewById(R.id.tv_totalCall);
        tvTotalDuration = rootView.findViewById(R.id.tv_totalDuration);

        llIncoming = rootView.findViewById(R.id.ll_incoming);
        llOutgoing = rootView.findViewById(R.id.ll_outgoing);
        llMissed = rootView.findViewById(R.id.ll_missed);
        llReject = rootView.findViewById(R.id.ll_reject);

        pieChart = rootView.findViewById(R.id.chart);
    }

    private void resetCounts() {
        incomingCount = 0;
        outgoingCount = 0;
        missedCount = 0;
        rejectedCount = 0;
        totalCount = 0;

        incomingDuration = 0;
        outgoingDuration = 0;
        totalDuration = 0;
    }

    /**
     * One slice is added per selected type that has a count above zero. colorIndex packs the
     * colors in the same order as the entries, so with only Outgoing and Missed present, slot 0
     * gets orange and slot 1 gets red.
     */
    private void setupPieChart() {
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        int[] colors = new int[4];
        int colorIndex = 0;

        if (ContactReportFragment.callTypes.contains("Incoming") && incomingCount > 0) {
            pieEntries.add(new PieEntry(incomingCount, "Incoming", 0));
            colors[colorIndex++] = getResources().getColor(R.color.incoming_call_green);
        }

        if (ContactReportFragment.callTypes.contains("Outgoing") && outgoingCount > 0) {
            pieEntries.add(new PieEntry(outgoingCount, "Outgoing", colorIndex));
            colors[colorIndex++] = getResources().getColor(R.color.outgoing_call_orange);
        }

        if (ContactReportFragment.callTypes.contains("Missed") && missedCount > 0) {
            pieEntries.add(new PieEntry(missedCount, "Missed", colorIndex));
            colors[colorIndex++] = getResources().getColor(R.color.missed_call_red);
        }

        if (ContactReportFragment.callTypes.contains("Rejected") && rejectedCount > 0) {
            pieEntries.add(new PieEntry(rejectedCount, "Rejected", colorIndex));
            // Rejected is the last possible slice, so the index is not advanced.
            colors[colorIndex] = getResources().getColor(R.color.rejected_call);
        }

        PieDataSet dataSet = new PieDataSet(pieEntries, "");

        ArrayList<Integer> colorList = ColorUtils.toIntegerList(getContext(), colors);
        PieData pieData = new PieData(dataSet);
        // The "#" pattern prints slice values as whole numbers, so 7.0 shows as "7".
        pieData.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return new DecimalFormat("#").format(value);
            }
        });
        pieData.setValueTextColor(Color.BLACK);

        dataSet.setColors(colorList);
        dataSet.setValueTextColor(Color.BLACK);

        pieChart.getDescription().setEnabled(false);
        pieChart.setData(pieData);
        pieChart.setEntryLabelColor(Color.BLACK);
        pieChart.animateY(2000);

        Legend legend = pieChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setDrawInside(false);

        // When every count is zero the chart's data is cleared rather than drawing an empty pie
        // with a center label.
        if (incomingCount > 0 || outgoingCount > 0 || rejectedCount > 0 || missedCount > 0) {
            pieChart.setCenterText("Calls");
            pieChart.invalidate();
        } else {
            pieChart.clear();
        }
    }

    private void hideCallTypeLayouts() {
        llIncoming.setVisibility(View.GONE);
        llOutgoing.setVisibility(View.GONE);
        llMissed.setVisibility(View.GONE);
        llReject.setVisibility(View.GONE);
    }

    private void updateTexts() {
        tvTotalIncoming.setText(incomingCount + "");
        tvInDuration.setText(CallFormatUtils.formatDuration(incomingDuration));

        tvTotalOutgoing.setText(outgoingCount + "");
        tvOutDuration.setText(CallFormatUtils.formatDuration(outgoingDuration));

        tvTotalMissed.setText(missedCount + "");
        tvTotalRejected.setText(rejectedCount + "");

        tvTotalCall.setText(totalCount + "");
        tvTotalDuration.setText(CallFormatUtils.formatDuration(totalDuration));
    }

    private void initExtras() {
    }

    /**
     * Only incoming and outgoing calls get durations; missed and rejected add to the count alone.
     * For example, 3 incoming calls lasting 120 in total, 2 outgoing lasting 60 and 1 missed give
     * a totalCount of 6 and a totalDuration of 180.
     */
    private void loadCounts() {
        for (Object callType : ContactReportFragment.callTypes) {
            if (callType.equals("Incoming")) {
                llIncoming.setVisibility(View.VISIBLE);
                incomingCount = callLogDatabase.getCallCountByNumberTypeAndDate(ContactReportFragment.phoneNumber, "Incoming", ContactReportFragment.startDate, ContactReportFragment.endDate);
                incomingDuration = callLogDatabase.getDurationSumByNumberTypeAndDate(ContactReportFragment.phoneNumber, "Incoming", ContactReportFragment.startDate, ContactReportFragment.endDate);
            }
            if (callType.equals("Outgoing")) {
                llOutgoing.setVisibility(View.VISIBLE);
                outgoingCount = callLogDatabase.getCallCountByNumberTypeAndDate(ContactReportFragment.phoneNumber, "Outgoing", ContactReportFragment.startDate, ContactReportFragment.endDate);
                outgoingDuration = callLogDatabase.getDurationSumByNumberTypeAndDate(ContactReportFragment.phoneNumber, "Outgoing", ContactReportFragment.startDate, ContactReportFragment.endDate);
            }
            if (callType.equals("Missed")) {
                llMissed.setVisibility(View.VISIBLE);
                missedCount = callLogDatabase.getCallCountByNumberTypeAndDate(ContactReportFragment.phoneNumber, "Missed", ContactReportFragment.startDate, ContactReportFragment.endDate);
            }
            if (callType.equals("Rejected")) {
                llReject.setVisibility(View.VISIBLE);
                rejectedCount = callLogDatabase.getCallCountByNumberTypeAndDate(ContactReportFragment.phoneNumber, "Rejected", ContactReportFragment.startDate, ContactReportFragment.endDate);
            }
        }

        totalCount = incomingCount + outgoingCount + missedCount + rejectedCount;
        totalDuration = incomingDuration + outgoingDuration;
    }

    /**
     * Uses the host activity as context, so it must run while the fragment is attached, before
     * loadCounts.
     */
    public void initCallLogDatabase() {
        callLogDatabase = CallLogDbHelper.getInstance(getActivity());
    }
}
