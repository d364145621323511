/*
 * Shows call totals by type for the dashboard's selected range as a pie chart plus counts and
 * durations. onCreateView runs a fixed sequence: it binds the views and gets the database helper.
 * It then loads four counts and two durations into fields, and only after that builds the chart
 * and the text fields from them. Query ranges and exclusions come from static fields on
 * DashboardFragment and MainActivity. The Context saved in onAttach supplies the slice colors.
 */
package app.dialer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.calllog.db.CallLogDbHelper;
import app.call.util.CallFormatUtils;
import app.call.util.ColorUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CallLogTotalFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so it is non-null while the chart is built.
     */
    Context context;

    private PieChart callPieChart;

    private TextView
            incomingCountText,
            outgoingCountText,
            missedCountText,
            rejectedCountText,
            totalCountText,
            incomingDurationText,
            outgoingDurationText,
            totalDurationText;

    /**
     * These keep their earlier values, zero on a new instance, when the queries fail.
     */
    private long incomingCount, incomingDuration;

    private long outgoingCount, outgoingDuration;

    private long missedCount;

    private long rejectedCount;

    /**
     * Derived in loadCallCounts: totalCount sums all four call types, while totalDuration sums
     * only incoming and outgoing durations.
     */
    private long totalCount, totalDuration;

    private CallLogDbHelper callLogDatabase;

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.total_calllog_detail_fragment, container, false);
        bindViews();
        initDatabase();
        loadCallCounts();
        buildChart();
        fillTexts();
        // Empty listener keeps clicks from reaching the views below
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return rootView;
    }

    /**
     * Runs six queries with the same exclude flag, excluded names and date range, differing only
     * by call type. If any query throws, the remaining ones and the total sums are skipped, so the
     * fields may mix new and old values.
     */
    private void loadCallCounts() {
        try {
            incomingCount =
                    callLogDatabase.getCallCountByTypeAndDate(DashboardFragment.excludeFlag,
                            "Incoming", MainActivity.excludeNames, DashboardFragment.startDate, DashboardFragment.endDate);

            incomingDuration =
                    callLogDatabase.getTotalDuration(DashboardFragment.excludeFlag,
                            "Incoming", MainActivity.excludeNames, DashboardFragment.startDate, DashboardFragment.endDate);

            outgoingCount =
                    callLogDatabase.getCallCountByTypeAndDate(DashboardFragment.excludeFlag,
                            "Outgoing", MainActivity.excludeNames, DashboardFragment.startDate, DashboardFragment.endDate);

            outgoingDuration =
                    callLogDatabase.getTotalDuration(DashboardFragment.excludeFlag, "Outgoing",
                            MainActivity.excludeNames, DashboardFragment.startDate, DashboardFragment.endDate);

            missedCount =
                    callLogDatabase.getCallCountByTypeAndDate(DashboardFragment.excludeFlag,
                            "Missed", MainActivity.excludeNames, DashboardFragment.startDate, DashboardFragment.endDate);

            rejectedCount =
                    callLogDatabase.getCallCountByTypeAndDate(DashboardFragment.excludeFlag,
                            "Rejected", MainActivity.excludeNames, DashboardFragment.startDate, DashboardFragment.endDate);

            // Example: 10 incoming, 5 outgoing, 3 missed and 2 rejected give a total of 20, the
            // denominator for each slice percentage.
            totalCount = incomingCount + outgoingCount + missedCount + rejectedCount;

            totalDuration = incomingDuration + outgoingDuration;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Besides the lookups, fixes the two section titles at 15 sp, since the single-argument
     * setTextSize uses scaled pixels.
     */
    private void bindViews()
    {
        callPieChart = rootView.findViewById(R.id.chart);
        incomingCountText = rootView.findViewById(R.id.tvtotalIncoming);

        outgoingCountText = rootView.findViewById(R.id.tvtotalOutgoing);
        missedCountText = rootView.findViewById(R.id.tvtotalMissed);
        rejectedCountText = rootView.findViewById(R.id.tvtotalRejected);

        incomingDurationText = rootView.findViewById(R.id.tv_inDuration);
        outgoingDurationText = rootView.findViewById(R.id.tv_outDuration);

        totalCountText = rootView.findViewById(R.id.tv_totalCall);
        totalDurationText = rootView.findViewById(R.id.tv_totalDuration);
        TextView callDetailsTitleText=rootView.findViewById(R.id.tvCallTitle);
        TextView durationTitle=rootView.findViewById(R.id.tvDurationTitle);

        callDetailsTitleText.setTextSize(15f);
        durationTitle.setTextSize(15f);
    }

    /**
     * Adds a slice only for a type with a positive count, in the fixed order incoming, outgoing,
     * missed, rejected, and tags each entry 0 to 3. When every count is zero the chart gets no
     * slices; any positive count makes totalCount positive.
     */
    private void buildChart() {
        List<PieEntry> entries = new ArrayList<>();

        int[] colorsArray = new int[4];
        // Next free slot in colorsArray, which keeps colors aligned with the slices actually
        // added. With only missed and rejected calls, slots 0 and 1 hold the missed and rejected
        // colors and slots 2 and 3 stay zero.
        int dataSetIndex = 0;
        if (incomingCount > 0) {
            entries.add(new PieEntry(CallFormatUtils.percentage(incomingCount, totalCount), getString(R.string.incoming) + "(%)", 0));

            colorsArray[dataSetIndex] = ContextCompat.getColor(context, R.color.incoming_call_green);
            dataSetIndex++;
        }

        if (outgoingCount > 0) {
            entries.add(new PieEntry(CallFormatUtils.percentage(outgoingCount, totalCount), getString(R.string.outgoing) + "(%)", 1));

            colorsArray[dataSetIndex] = ContextCompat.getColor(context, R.color.outgoing_call_orange);
            dataSetIndex++;
        }

        if (missedCount > 0) {
            entries.add(new PieEntry(CallFormatUtils.percentage(missedCount, totalCount), getString(R.string.missed) + "(%)", 2));

            colorsArray[dataSetIndex] = ContextCompat.getColor(context, R.color.missed_call_red);

            dataSetIndex++;
        }

        if (rejectedCount > 0) {

            entries.add(new PieEntry(CallFormatUtils.percentage(rejectedCount, totalCount), getString(R.string.rejected) + "(%)", 3));
            // No increment follows the last type, since no slot is filled after it.
            colorsArray[dataSetIndex] = ContextCompat.getColor(context, R.color.rejected_call);
        }

        PieDataSet dataSet = new PieDataSet(entries, "");

        ArrayList<Integer> colors = ColorUtils.toIntegerList(context, colorsArray);

        PieData data = new PieData(dataSet);

        dataSet.setColors(colors);

        data.setValueTextColor(Color.BLACK);

        // DecimalFormat "#" drops the decimals with half-even rounding, so 42.7 shows as 43 and
        // 42.5 as 42.
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float entryLabel) {
                DecimalFormat dec = new DecimalFormat("#");

                return dec.format(entryLabel);
            }
        });

        callPieChart.getDescription().setEnabled(false);

        callPieChart.setEntryLabelColor(Color.BLACK);

        callPieChart.setData(data);
        // Slices animate in along the Y axis over 3000 ms.
        callPieChart.animateY(3000);

        // getActivity is non-null here because this runs during onCreateView.
        callPieChart.setCenterText(getActivity().getResources().getString(R.string.calls));
    }

    /**
     * Counts are shown as plain numbers and durations through CallFormatUtils.formatDuration. The
     * total duration is the sum of incoming and outgoing.
     */
    private void fillTexts() {
        incomingCountText.setText(incomingCount + "");

        incomingDurationText.setText(CallFormatUtils.formatDuration(incomingDuration));

        outgoingCountText.setText(outgoingCount + "");

        outgoingDurationText.setText(CallFormatUtils.formatDuration(outgoingDuration));

        missedCountText.setText(missedCount + "");
        rejectedCountText.setText(rejectedCount + "");
        totalCountText.setText(totalCount + "");

        totalDurationText.setText(CallFormatUtils.formatDuration(totalDuration));
    }


    /**
     * Must run before loadCallCounts, which queries through this helper.
     */
    public void initDatabase() {
        //  Init db
        callLogDatabase = CallLogDbHelper.getInstance(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
