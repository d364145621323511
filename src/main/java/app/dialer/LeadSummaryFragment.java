/*
 * Shows call counts, durations, a date range and a pie chart for one lead. The data comes as a
 * Bundle of strings that the host MyLeadDetailActivity passes to a callback registered in
 * onCreateView. The chart is first drawn from zero counts, then rebuilt by loadFromBundle each
 * time details arrive. Several views and both seconds totals are public static, so other classes
 * can read or write them, and they refer to the views of whichever instance was created last. The
 * host must be a MyLeadDetailActivity, or the cast in onCreateView throws.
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
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MyLeadDetailActivity;

import app.call.util.CallFormatUtils;
import app.call.util.ColorUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LeadSummaryFragment extends Fragment {
    //  Call log totals
    private long
            incomingCount = 0,
            outgoingCount = 0,
            missedCount = 0,
            rejectedCount = 0,
            totalCount = 0;
    private PieChart callPieChart;
    /**
     * Static, so it holds the view from the instance that most recently ran onCreateView.
     */
    public static TextView totalCallView;
    //  Empty data view
    private TextView noDataView;
    //  Call counts
    private TextView rejectedView, missedView, incomingView;
    public static TextView outgoingView;
    //  Call duration labels
    private TextView incomingDurationView;
    public static TextView outgoingDurationView;
    public static TextView totalDurationView;
    //  Duration in seconds
    public static int totalCallSeconds = 0, outgoingSeconds = 0;
    /**
     * Shows the callDateRange value, or stays blank.
     */
    private TextView dateRangeView;
    /**
     * Set in onAttach and used to fetch the chart colors.
     */
    Context context;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binding XML layout file resource
        View v = inflater.inflate(R.layout.fragment_summary_of_my_lead, container, false);

        //  Retrieving the count textviews
        totalCallView = v.findViewById(R.id.tv_totalCall);
        noDataView = v.findViewById(R.id.tv_no_data);
        rejectedView = v.findViewById(R.id.tvtotalRejected);
        missedView = v.findViewById(R.id.tvtotalMissed);
        outgoingView = v.findViewById(R.id.tvtotalOutgoing);
        incomingView = v.findViewById(R.id.tvtotalIncoming);

        //  Retrieving call duration views
        incomingDurationView = v.findViewById(R.id.tv_inDuration);
        outgoingDurationView = v.findViewById(R.id.tv_outDuration);
        totalDurationView = v.findViewById(R.id.tv_totalDuration);

        //  Retrieve the date range view
        dateRangeView = v.findViewById(R.id.tv_date_between);

        //  Retrieve the pie chart
        callPieChart = v.findViewById(R.id.chart);

        // Draws an initial chart while all counts are still zero, before any details arrive.
        setupChart();

        //  Reload the summary whenever the activity delivers lead details
        ((MyLeadDetailActivity) getActivity()).setDetailsCallback(new MyLeadDetailActivity.DetailsCallback() {
            @Override
            public void onDetailsLoaded(Bundle result) {
                // Runs each time the activity delivers details, replacing the previous counts and
                // views.
                loadFromBundle(result);
            }
        });

        return v;
    }

    //  Configure pie chart
    private void setupChart() {
        // Always adds four entries in the fixed order incoming, outgoing, missed, rejected, tagged
        // 0 to 3, even when a count is zero.
        List<PieEntry> entries = new ArrayList<>();

        //  Populating the received data
        entries.add(new PieEntry(CallFormatUtils.percentage(incomingCount, totalCount), "%", 0));
        entries.add(new PieEntry(CallFormatUtils.percentage(outgoingCount, totalCount), "%", 1));
        entries.add(new PieEntry(CallFormatUtils.percentage(missedCount, totalCount), "%", 2));
        entries.add(new PieEntry(CallFormatUtils.percentage(rejectedCount, totalCount), "%", 3));

        //  Instantiating the pie data set
        PieDataSet dataSet = new PieDataSet(entries, "");

        //  Retrieving the list of colors to be used
        ArrayList<Integer> colors = ColorUtils.getCallColors(context);

        //  Instantiating a PieData object;
        PieData data = new PieData(dataSet);

        // Colors are assigned by position, so getCallColors must list them in the entry order
        // above.
        dataSet.setColors(colors);

        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(10f);

        //  Format pie slice label values
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float entryLabel) {
                DecimalFormat dec = new DecimalFormat("#");
                // Zero slices get an empty label; 12.6 becomes "13%", with half-even rounding at
                // exactly .5.
                if (entryLabel > 0)
                    return dec.format(entryLabel) + "%";
                else return "";
            }
        });

        //  Configure legend
        Legend legend = callPieChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setEnabled(true);
        legend.setFormSize(10f);

        //  Set custom legend entries list
        List<LegendEntry> legendEntries = new ArrayList<>();

        // The legend pairs color i with label i, so these names follow the entry order.
        String[] labelNames = new String[]{"Incoming",
                "Outgoing",
                "Missed",
                "Rejected"};

        // The loop count comes from the color list, which must therefore hold at most four colors
        // to stay within labelNames.
        for (int i = 0; i < colors.size(); i++) {
            LegendEntry entry = new LegendEntry();
            entry.formColor = colors.get(i);
            entry.label = labelNames[i];
            legendEntries.add(entry);
        }

        // Custom entries replace the automatic legend, and each rebuild sets them again.
        legend.setCustom(legendEntries);

        callPieChart.setTransparentCircleRadius(1f);
        // Slice names are hidden; the legend carries the type names while the slices show only
        // percentages.
        callPieChart.setDrawEntryLabels(false);

        //  Disable description
        callPieChart.getDescription().setEnabled(false);

        callPieChart.setEntryLabelColor(Color.WHITE);
        callPieChart.setEntryLabelTextSize(10f);

        // setData replaces any earlier data, so a repeat call redraws with the current counts.
        callPieChart.setData(data);
        callPieChart.animateY(3000);
        callPieChart.setDrawHoleEnabled(true);
    }

    //  Extract data from the passed bundle object
    private void loadFromBundle(Bundle details) {
        // Counts arrive as strings. A missing key makes requireNonNull throw and a non-numeric
        // value makes parseLong throw; either jumps to the outer catch and leaves the later views
        // and the chart unchanged.
        try {
            // A null bundle skips the update but still runs the empty-history check below.
            if (details != null) {
                //  Loading call count from result bundle
                totalCount = Long.parseLong(Objects.requireNonNull(details.getString("totalCall")));
                incomingCount = Long.parseLong(Objects.requireNonNull(details.getString("totalIncoming")));
                outgoingCount = Long.parseLong(Objects.requireNonNull(details.getString("totalOutgoing")));
                missedCount = Long.parseLong(Objects.requireNonNull(details.getString("totalMissed")));
                rejectedCount = Long.parseLong(Objects.requireNonNull(details.getString("totalRejected")));

                //  Set count values
                totalCallView.setText(totalCount + "");
                rejectedView.setText(rejectedCount + "");
                missedView.setText(missedCount + "");
                outgoingView.setText(outgoingCount + "");
                incomingView.setText(incomingCount + "");

                //  Set call duration
                incomingDurationView.setText(details.getString("totalIncomingDuration"));
                // Duration fields show the strings delivered in the bundle as they are; nothing is
                // computed here.
                outgoingDurationView.setText(details.getString("totalOutgoingDuration"));
                totalDurationView.setText(details.getString("totalCallDuration"));

                // Rebuild pie chart
                setupChart();

                //  Retrieving the date range
                try {
                    String dateRange = details.getString("callDateRange");
                    // A missing value, an empty one, or the text "null" in any letter case leaves
                    // the date field blank.
                    if (dateRange != null && !dateRange.equalsIgnoreCase("null") && dateRange.length() > 0) {
                        dateRangeView.setText(details.getString("callDateRange"));
                    } else {
                        dateRangeView.setText("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //  Total call and outgoing duration in seconds
                try {
                    //  Set the values if they can be parsed
                    totalCallSeconds = Integer.parseInt(details.getString("totalCallDurationSeconds"));
                    // If the total parses but this value fails, totalCallSeconds keeps its new
                    // value and outgoingSeconds its old one. The inner catch keeps such failures
                    // from affecting the rest of the update.
                    outgoingSeconds = Integer.parseInt(details.getString("totalOutgoingDurationSeconds"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            //  If empty data show auxiliary text
            if (MyLeadDetailActivity.callHistoryList != null && MyLeadDetailActivity.callHistoryList.size() == 0) {
                // Only a non-null, empty history list gets this center message; a null list takes
                // the else branch and hides the no-data text.
                callPieChart.setCenterText("No chart data available");
                callPieChart.setCenterTextColor(ContextCompat.getColor(getActivity(), R.color.holo_orange_dark));
            } else {
                noDataView.setText("");
                noDataView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
