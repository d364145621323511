/*
 * Builds a per-contact call analysis screen from state held in static fields of
 * ContactReportFragment: the selected call types, the date range, the phone number and the loaded
 * call logs. onCreateView runs a fixed sequence. It resets the summary values, parses the range
 * and picks a grouping unit, loads longest-call and busiest-day figures from CallLogDbHelper, and
 * fills the summary views. It then makes one zero-count record per day, tallies the call logs into
 * those records, and folds the days into day, week or month groups as bar entries and labels. The
 * labels list is shared by these steps: it first holds raw yyyy-MM-dd keys for tallying and is
 * then rebuilt as display labels for the chart's x-axis and marker.
 */
package app.dialer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.rallevo.callyzerbiz.R;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.ChartLabelFormatter;
import app.call.util.CallMarkerView;
import app.model.CallLogDetailsItem;
import app.model.CallStatsItem;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The summary values below are static, so every instance shares them; bindViews resets them each
 * time a view is created, before loadSummary refills them.
 */
public class ContactAnalysisFragment extends Fragment {
    View rootView;
    String tag = ContactAnalysisFragment.class.getSimpleName();


    /**
     * One CallStatsItem per day of the range, in date order; while countCallsPerDay runs, index i
     * here matches index i of labels because populateDays fills both in the same loop.
     */
    ArrayList<CallStatsItem> dailyRecords = new ArrayList<>();
    Calendar calendar;
    SimpleDateFormat dateFormat;
    /**
     * Inclusive number of days from start to end, set by computeDateRange; it sizes populateDays,
     * feeds averageDay and is shown in the parent's day-count view.
     */
    static int dayCount;

    static long longestDuration;
    static String callDate = "";
    static String callType = "";
    /**
     * Filled from the JSON stats returned by the repository; "-" marks no value, and
     * updateSummaryViews treats both "-" and an empty string as missing.
     */
    static String talkedDay;
    static String incomingTotal;
    static String outgoingTotal;

    static String callsCount;

    /**
     * Durations passed to CallFormatUtils.formatDuration; they stay 0 when loadSummary does not
     * run or fails.
     */
    static long averageDay, averageCall;

    private BarChart barChart;
    private Date startDate;
    private CallLogDbHelper callLogRepo;
    /**
     * Month of the group being summed in groupByPeriod; onCreateView seeds it, and lastWeek, from
     * the start date so the first day joins the first group instead of closing an empty one.
     */
    private int lastMonth = 0;

    private TextView longestDurationView, talkedDayView, callTypeView, callDateView, callsCountView, averageCallView, averageDayView, longestHelpView, frequentHelpView;
    Context context;

    /**
     * Holds raw yyyy-MM-dd day keys after populateDays, which countCallsPerDay searches;
     * groupByPeriod then clears it and refills it with one display label per bar group, which
     * ChartLabelFormatter receives.
     */
    private final ArrayList labels = new ArrayList();
    /**
     * Bar entries per call type, one per group with the group index as x; lists for unselected
     * types stay empty, so their data sets draw nothing.
     */
    private final ArrayList incomingList = new ArrayList();
    private final ArrayList outgoingList = new ArrayList();
    private final ArrayList missedList = new ArrayList();
    private final ArrayList rejectedList = new ArrayList();

    /**
     * Running totals for the group being built: incrementTotalCount adds to them, updateTotalCount
     * restarts them from one day, and addChartEntries copies them into bar entries.
     */
    private int incomingTotalCount;
    private int outgoingTotalCount;
    private int missedTotalCount;
    private int rejectedTotalCount;
    private int lastWeek;
    /**
     * DAYS, WEEK or MONTH as chosen by computeDateRange; groupByPeriod treats any value other than
     * WEEK or MONTH as DAYS.
     */
    private String rangeUnit = "DAYS";
    /**
     * Built in onCreateView from the final labels and shared by the x-axis and the marker view.
     */
    private ValueFormatter formatter;


    /**
     * Expects calendar at the start date and leaves it one day past the end, which is why
     * onCreateView moves it back before groupByPeriod reads week and month numbers.
     */
    private void populateDays() {
        dailyRecords.clear();
        labels.clear();
        incomingList.clear();
        outgoingList.clear();
        missedList.clear();
        rejectedList.clear();
        incomingTotalCount = 0;
        outgoingTotalCount = 0;
        missedTotalCount = 0;
        rejectedTotalCount = 0;

        for (int i = 0; i < dayCount; i++) {
            // Each pass adds one zero-count record and one label for the current calendar day,
            // then advances a day, so the loop yields dayCount entries starting at startDate.
            // The label text must match CallLogDetailsItem.getDate() exactly, because
            // countCallsPerDay looks calls up by this string.
            try {

                CallStatsItem callStatsItem = new CallStatsItem();
                callStatsItem.setTitle(dateFormat.format(calendar.getTimeInMillis()));
                callStatsItem.setIncoming(0);
                callStatsItem.setOutgoing(0);
                callStatsItem.setMissed(0);
                callStatsItem.setRejected(0);

                dailyRecords.add(callStatsItem);
                labels.add(dateFormat.format(calendar.getTimeInMillis()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Advancing outside the try keeps the day sequence intact even if building one record
            // fails.
            calendar.add(Calendar.DATE, 1);
        }

    }

    /**
     * Adds one to the matching counter of the day at index; the type strings must match exactly,
     * case included, and any other call type is ignored.
     */
    private void countCall(CallLogDetailsItem item, int index) {
        switch (item.getCallType()) {
            case "Incoming":
                dailyRecords.get(index).setIncoming(dailyRecords.get(index).getIncoming() + 1);
                break;
            case "Outgoing":
                dailyRecords.get(index).setOutgoing(dailyRecords.get(index).getOutgoing() + 1);
                break;
            case "Missed":
                dailyRecords.get(index).setMissed(dailyRecords.get(index).getMissed() + 1);
                break;
            case "Rejected":
                dailyRecords.get(index).setRejected(dailyRecords.get(index).getRejected() + 1);
                break;
        }
    }

    /**
     * Logs dated outside the range have no matching label and are skipped. Each lookup scans
     * labels, so the cost grows with logs times days. labels must still hold the raw keys here, so
     * this must run before groupByPeriod rebuilds them.
     */
    private void countCallsPerDay() {
        for (int i = 0; i < ContactReportFragment.callLogs.size(); i++) {
            CallLogDetailsItem callLogDetailsItem = ContactReportFragment.callLogs.get(i);
            if (labels.contains(callLogDetailsItem.getDate())) {
                int index = labels.indexOf(callLogDetailsItem.getDate());
                countCall(callLogDetailsItem, index);
            }
        }
    }

    /**
     * Copies the current running totals as one bar per selected type at x = timeIndex; unselected
     * types get no entry.
     */
    private void addChartEntries(int timeIndex) {

        if (ContactReportFragment.callTypes.contains("Incoming")) {
            incomingList.add(new BarEntry(timeIndex, incomingTotalCount));
        }
        if (ContactReportFragment.callTypes.contains("Outgoing")) {
            outgoingList.add(new BarEntry(timeIndex, outgoingTotalCount));
        }
        if (ContactReportFragment.callTypes.contains("Missed")) {
            missedList.add(new BarEntry(timeIndex, missedTotalCount));
        }
        if (ContactReportFragment.callTypes.contains("Rejected")) {
            rejectedList.add(new BarEntry(timeIndex, rejectedTotalCount));
        }
    }

    /**
     * Leaves calendar at the start date for populateDays. The count is inclusive: a start and end
     * six days apart give 6 + 1 = 7 days and DAYS, 8 to 44 days give WEEK, and 45 or more give
     * MONTH. If the end precedes the start the count is zero or less, the MONTH branch is taken
     * and populateDays makes no records.
     */
    private void computeDateRange() {

        try {
            startDate = dateFormat.parse(ContactReportFragment.startDate);
            Date endDate = dateFormat.parse(ContactReportFragment.endDate);
            calendar.setTime(startDate);


            // A DST shift inside the range can leave the difference an hour off, so it is
            // rounded to the nearest whole day.
            long difference = endDate.getTime() - startDate.getTime();
            dayCount = (int) Math.round(difference / (double) TimeUnit.DAYS.toMillis(1));
            dayCount = dayCount + 1;

            if (dayCount > 0 && dayCount < 8) {
                rangeUnit = "DAYS";
            } else if (dayCount > 7 && dayCount < 45) {
                rangeUnit = "WEEK";
            } else {
                rangeUnit = "MONTH";
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * With both Incoming and Outgoing selected the combined queries are used; otherwise only the
     * one selected direction is queried, since the else branch runs only when at most one of them
     * is present. Any exception is printed and the fields keep the defaults set in bindViews.
     */
    private void loadSummary() {
        CallLogDetailsItem beanObj = new CallLogDetailsItem();
        JSONObject object = new JSONObject();
        try {
            if (ContactReportFragment.callTypes.contains("Incoming") && ContactReportFragment.callTypes.contains("Outgoing")) {
                beanObj = callLogRepo.findLongestCall(ContactReportFragment.phoneNumber, ContactReportFragment.startDate, ContactReportFragment.endDate);
                object = callLogRepo.getConsecutiveCallStats(ContactReportFragment.phoneNumber, ContactReportFragment.startDate, ContactReportFragment.endDate);
            } else {
                if (ContactReportFragment.callTypes.contains("Incoming")) {
                    beanObj = callLogRepo.findLongestCallByType("Incoming", ContactReportFragment.phoneNumber, ContactReportFragment.startDate, ContactReportFragment.endDate);
                    object = callLogRepo.getConsecutiveCallStatsByType(ContactReportFragment.phoneNumber, "Incoming", ContactReportFragment.startDate, ContactReportFragment.endDate);
                }
                if (ContactReportFragment.callTypes.contains("Outgoing")) {
                    beanObj = callLogRepo.findLongestCallByType("Outgoing", ContactReportFragment.phoneNumber, ContactReportFragment.startDate, ContactReportFragment.endDate);
                    object = callLogRepo.getConsecutiveCallStatsByType(ContactReportFragment.phoneNumber, "Outgoing", ContactReportFragment.startDate, ContactReportFragment.endDate);
                }
            }


            // A blank duration means no call was found, so type and date stay "-" and
            // updateSummaryViews shows dashes.
            if (!CallUtils.isBlankText(beanObj.getDuration())) {
                longestDuration = Long.parseLong(beanObj.getDuration());
                callType = beanObj.getCallType();
                callDate = beanObj.getDate();
            }

            // optString returns an empty string for a missing key, so a missing date is caught as
            // empty later; the per-direction totals, under the keys "incomming" and "outgoing",
            // are read only in the combined case, matching the text built in updateSummaryViews.
            if (object != null) {
                talkedDay = object.optString("date");
                callsCount = object.optString("count");
                if (ContactReportFragment.callTypes.contains("Incoming") && ContactReportFragment.callTypes.contains("Outgoing")) {
                    incomingTotal = object.optString("incomming");
                    outgoingTotal = object.optString("outgoing");
                }
            }

            // Both averages read TotalCallDetailFragment's static counts and total duration at
            // this moment, not the logs tallied in this class; averageDay uses the inclusive
            // dayCount.
            averageCall = CallFormatUtils.ratio(TotalCallDetailFragment.incomingCount + TotalCallDetailFragment.outgoingCount, TotalCallDetailFragment.totalDuration);
            averageDay = CallFormatUtils.ratio(dayCount, TotalCallDetailFragment.totalDuration);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one day's counts to the group in progress, for selected types only.
     */
    private void incrementTotalCount(CallStatsItem callStatsItem) {
        if (ContactReportFragment.callTypes.contains("Incoming")) {
            incomingTotalCount += callStatsItem.getIncoming();
        }

        if (ContactReportFragment.callTypes.contains("Outgoing")) {
            outgoingTotalCount += callStatsItem.getOutgoing();
        }
        if (ContactReportFragment.callTypes.contains("Missed")) {
            missedTotalCount += callStatsItem.getMissed();
        }
        if (ContactReportFragment.callTypes.contains("Rejected")) {
            rejectedTotalCount += callStatsItem.getRejected();
        }

    }

    /**
     * Starts a new group: the totals are replaced by one day's counts rather than zeroed, because
     * that day is the first member of the new group.
     */
    private void updateTotalCount(CallStatsItem callStatsItem) {
        if (ContactReportFragment.callTypes.contains("Incoming")) {
            incomingTotalCount = callStatsItem.getIncoming();
        }

        if (ContactReportFragment.callTypes.contains("Outgoing")) {
            outgoingTotalCount = callStatsItem.getOutgoing();
        }
        if (ContactReportFragment.callTypes.contains("Missed")) {
            missedTotalCount = callStatsItem.getMissed();
        }
        if (ContactReportFragment.callTypes.contains("Rejected")) {
            rejectedTotalCount = callStatsItem.getRejected();
        }
    }

    /**
     * Besides finding views, resets the static summary values to "-" or 0 so figures from an
     * earlier screen never carry over; it must run before loadSummary.
     */
    private void bindViews() {
        longestDurationView = rootView.findViewById(R.id.tvLongestDuration);
        talkedDayView = rootView.findViewById(R.id.tvTalkedDay);
        callDateView = rootView.findViewById(R.id.tvCallDate);
        callTypeView = rootView.findViewById(R.id.tvCallType);
        callsCountView = rootView.findViewById(R.id.tvCallsCount);
        averageCallView = rootView.findViewById(R.id.tvAverageCall);
        averageDayView = rootView.findViewById(R.id.tvAverageDay);
        frequentHelpView = rootView.findViewById(R.id.tvFrequentHelp);
        longestHelpView = rootView.findViewById(R.id.tvLogestcallHelp);
        barChart = rootView.findViewById(R.id.barchart);


//        initialize
        longestDuration = 0;
        callDate = "-";
        talkedDay = "-";
        incomingTotal = "-";
        outgoingTotal = "-";
        callType = "-";
        callsCount = "-";

        averageDay = 0;
        averageCall = 0;

    }

    /**
     * Emits one bar group per day, week or month. A group closes when a day's week or month
     * differs from the one in progress: the previous group is emitted with the prior day as its
     * last day, then totals restart from the current day. Example in WEEK mode with 10 days, where
     * days 0–2 fall in one week and days 3–9 in the next: days 0–2 are summed, day 3 emits group 0
     * ending at day 2 and restarts from day 3, and day 9 emits group 1, giving 2 groups at x 0 and
     * 1.
     */
    private void groupByPeriod() {
        labels.clear();
        int labelCount = 0;

        for (int i = 0; i < dailyRecords.size(); i++) {
            CallStatsItem dayItem = dailyRecords.get(i);
            try {
                // Each title is a raw yyyy-MM-dd key written by populateDays, so it parses with
                // the same format.
                Date dayDate = dateFormat.parse(dayItem.getTitle());
                if (dayDate != null && rangeUnit != null) {
                    calendar.setTime(dayDate);

                    if (rangeUnit.equals("WEEK")) {
                        int weekDate = calendar.get(Calendar.WEEK_OF_YEAR);

                        if (lastWeek == weekDate) {
                            incrementTotalCount(dayItem);

                            if (i == dailyRecords.size() - 1) {
                                addWeekLabel(labelCount, dayItem.getTitle());
                            }
                        } else {
                            // i is at least 1 here, because day 0 always matches lastWeek, which
                            // was seeded from the start date.
                            addWeekLabel(labelCount, dailyRecords.get(i - 1).getTitle());

                            //                        reset total
                            updateTotalCount(dayItem);
                            lastWeek = weekDate;
                            labelCount++;
                            // The last day cannot reach the closing branch above, so a final group
                            // that starts on the last day is emitted here.
                            if (i == dailyRecords.size() - 1) {
                                addWeekLabel(labelCount, dayItem.getTitle());

                            }
                        }

                    } else if (rangeUnit.equals("MONTH")) {
                        int monthValue = calendar.get(Calendar.MONTH);


                        if (lastMonth == monthValue) {
                            incrementTotalCount(dayItem);

                            if (i == dailyRecords.size() - 1) {
                                addMonthLabel(labelCount, dayItem.getTitle());

                            }
                        } else {
                            // As in the week branch, i is at least 1 because lastMonth was seeded
                            // from the start date.
                            addMonthLabel(labelCount, dailyRecords.get(i - 1).getTitle());

                            lastMonth = monthValue;
//                        reset total
                            updateTotalCount(dayItem);
                            labelCount++;
                            if (i == dailyRecords.size() - 1) {
                                addMonthLabel(labelCount, dayItem.getTitle());

                            }
                        }

                    } else {
                        // Each day is its own group: the totals are replaced by that day's counts
                        // and emitted at once.
                        updateTotalCount(dayItem);
                        addChartEntries(labelCount);
                        labels.add(DateUtils.reformatDate("yyyy-MM-dd", "dd MMM", dayItem.getTitle()));
                        labelCount++;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * All four data sets are always added, so every group reserves four bar slots even when some
     * lists are empty. Must run after groupByPeriod has filled the entries and after formatter is
     * built from the final labels.
     */
    private void setupChart() {
        int chartSize = labels.size();

        BarDataSet incomingSet = new BarDataSet(incomingList, "Incoming");
        incomingSet.setColor(ContextCompat.getColor(context, R.color.incoming_call_green));
        incomingSet.setHighLightAlpha(0);

        BarDataSet outgoingSet = new BarDataSet(outgoingList, "Outgoing");
        outgoingSet.setColor(ContextCompat.getColor(context, R.color.outgoing_call_orange));
        outgoingSet.setHighLightAlpha(0);

        BarDataSet missedSet = new BarDataSet(missedList, "Missed");
        missedSet.setColor(ContextCompat.getColor(context, R.color.missed_call_red));
        missedSet.setHighLightAlpha(0);

        BarDataSet rejectedSet = new BarDataSet(rejectedList, "Rejected");
        rejectedSet.setColor(ContextCompat.getColor(context, R.color.rejected_call));
        rejectedSet.setHighLightAlpha(0);

        barChart.animateY(5000);

        BarData data = new BarData(incomingSet,
                outgoingSet, missedSet, rejectedSet);

        data.setValueTextSize(10f);
        // Zero values print as blank so empty bars carry no "0"; positive values print with no
        // decimals.
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (value > 0) {
                    return new DecimalFormat("#").format(value);
                } else {
                    return "";
                }
            }
        });
        data.setBarWidth(0.9f);

        barChart.setData(data);
        // With bar width 0.2, bar space 0.03 and group space 0.08, one group of the four data sets
        // is 4 × (0.2 + 0.03) + 0.08 = 1.0 wide, so the axis spans exactly chartSize units, one
        // unit per label.
        barChart.getBarData().setBarWidth(0.2f);
        barChart.getXAxis().setAxisMinimum(0);
        barChart.getXAxis().setAxisMaximum(0 + barChart.getBarData().getGroupWidth(0.08f, 0.03f) * chartSize);
        // groupBars moves the entries' x positions into groups starting at 0, so it needs the data
        // set and the bar width already in place.
        barChart.groupBars(0, 0.08f, 0.03f);
        barChart.invalidate();
        /// init Chart///

        barChart.getDescription().setEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);
        // At most 8 x units show at once, so longer ranges scroll; the visible range is computed
        // from loaded data, so this comes after setData.
        barChart.setVisibleXRangeMaximum(8);

        CallMarkerView mv = new CallMarkerView(requireContext(), R.layout.marker_view_for_barchart, formatter);
        mv.setChartView(barChart); // For bounds control
        barChart.setMarker(mv); // Set the marker to the chart

        /// init Legend///
        Legend lgend = barChart.getLegend();
        lgend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        lgend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        lgend.setDrawInside(false);

        XAxis xl = barChart.getXAxis();
        xl.setTypeface(Typeface.DEFAULT);
        xl.setGranularity(1f);
        xl.setCenterAxisLabels(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setLabelRotationAngle(45.0f);
        xl.setAxisMinimum(0.0f);
        xl.setValueFormatter(formatter);


        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setTypeface(Typeface.DEFAULT);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return new DecimalFormat("#").format(value);
            }
        });

        leftAxis.setDrawGridLines(false);

        // Leaves 35% headroom above the tallest bar for the value labels.
        leftAxis.setSpaceTop(35f);
        leftAxis.setAxisMinimum(0f);
        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        // With no call logs at all the chart is cleared, so it shows its no-data state instead of
        // empty groups.
        if (ContactReportFragment.callLogs.size() <= 0) {
            barChart.clear();
        }

    }

    /**
     * Also writes the parent's range and day-count views, held as static fields in
     * ContactReportFragment. It runs before the chart is built and needs only bindViews,
     * computeDateRange and loadSummary to have run.
     */
    private void updateSummaryViews() {

        longestDurationView.setText("" + CallFormatUtils.formatDuration(longestDuration));
        if (callType != null && !callType.equals("-")) {
            callTypeView.setText(callType);
            callDateView.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd MMM, yyyy", callDate));
        } else {
            callTypeView.setText("-");
            callDateView.setText("-");

        }

        // talkedDay is not null here: bindViews sets "-" and optString gives "" for a missing key,
        // which isEmpty catches.
        if (!talkedDay.equals("-") && !TextUtils.isEmpty(talkedDay)) {
            talkedDayView.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd MMM, yyyy", talkedDay));

            if (ContactReportFragment.callTypes.contains("Incoming") && ContactReportFragment.callTypes.contains("Outgoing")) {
                // For example, with incoming "3", outgoing "2" and count "5" this reads "3
                // Incoming calls + 2 Outgoing calls", then "Total 5 calls" on the next line.
                callsCountView.setText(incomingTotal + " Incoming calls + " + outgoingTotal + " Outgoing calls \n Total " + callsCount + " calls");
            } else {
                if (ContactReportFragment.callTypes.contains("Incoming")) {
                    callsCountView.setText(callsCount + " Incoming calls");

                }
                if (ContactReportFragment.callTypes.contains("Outgoing")) {
                    callsCountView.setText(callsCount + " Outgoing calls");

                }
                if (!ContactReportFragment.callTypes.contains("Incoming") && !ContactReportFragment.callTypes.contains("Outgoing")) {
                    callsCountView.setText(callsCount);
                }
            }

        } else {
            talkedDayView.setText("-");
            callsCountView.setText("-");

        }

        averageCallView.setText(CallFormatUtils.formatDuration(averageCall));
        averageDayView.setText(CallFormatUtils.formatDuration(averageDay));


        ContactReportFragment.dateView.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd-MM-yyyy", ContactReportFragment.startDate)
                + " To " + DateUtils.reformatDate("yyyy-MM-dd", "dd-MM-yyyy", ContactReportFragment.endDate));
        // dayCount is inclusive, so a range whose start and end are equal shows 1.
        ContactReportFragment.daysCountView.setText(dayCount + " days");
        //set help text
        if (ContactReportFragment.callTypes.contains("Incoming") && !ContactReportFragment.callTypes.contains("Outgoing")) {
            longestHelpView.setText("Longest call duration among incoming calls.");
            frequentHelpView.setText("A day in which you have maximum number of incoming calls.");
        }
        if (ContactReportFragment.callTypes.contains("Outgoing") && !ContactReportFragment.callTypes.contains("Incoming")) {
            longestHelpView.setText("Longest call duration among outgoing calls.");
            frequentHelpView.setText("A day in which you have maximum number of outgoing calls.");
        }
    }

    /**
     * Emits the current totals at x = labelCount and labels the group with the month and year of
     * the given day, which is the group's last day.
     */
    private void addMonthLabel(int labelCount, String dayItemTitle) {
        addChartEntries(labelCount);
        labels.add(DateUtils.reformatDate("yyyy-MM-dd", "MMM yyyy", dayItemTitle));
    }

    /**
     * The label runs from the locale's first day of the given day's week to that day, for example
     * "3 - 09 Mar". When that first day falls in an earlier month, both ends are shown with their
     * month names.
     */
    private void addWeekLabel(int labelCount, String dayItemTitle) {
        try {
            Date lastDayDate = dateFormat.parse(dayItemTitle);
            // A separate Calendar leaves the shared calendar, which groupByPeriod is iterating
            // with, untouched.
            Calendar lastDayCalendar = Calendar.getInstance();
            lastDayCalendar.setTime(lastDayDate);
            int lastDayMonth = lastDayCalendar.get(Calendar.MONTH);
            // Setting DAY_OF_WEEK moves the calendar within its current week as defined by the
            // locale, so setting it to the locale's first day of the week gives the week's start.
            lastDayCalendar.set(Calendar.DAY_OF_WEEK, lastDayCalendar.getFirstDayOfWeek());
            int weekStart = lastDayCalendar.get(Calendar.DATE);
            int weekStartMonth = lastDayCalendar.get(Calendar.MONTH);
            // The entry is added before the label, so the label at index labelCount names this
            // group's bars.
            addChartEntries(labelCount);


            if (weekStartMonth == lastDayMonth) {
                labels.add(weekStart + " - " + DateUtils.reformatDate("yyyy-MM-dd", "dd MMM", dayItemTitle));

            } else {
                String labelDate = dateFormat.format(lastDayCalendar.getTimeInMillis());
                labels.add(DateUtils.reformatDate("yyyy-MM-dd", "dd MMM", labelDate) + " - " + DateUtils.reformatDate("yyyy-MM-dd", "dd MMM", dayItemTitle));

            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Everything runs only when the parent has supplied call types, both dates and a phone number;
     * otherwise the layout is returned showing the defaults from bindViews. Order matters:
     * initState must precede computeDateRange, countCallsPerDay must see the raw labels before
     * groupByPeriod rebuilds them, and formatter must come from the rebuilt labels before
     * setupChart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.fragment_contact_analysis_tab, container, false);

        bindViews();
        initState();
        if (ContactReportFragment.callTypes != null && ContactReportFragment.callTypes.size() > 0
                && ContactReportFragment.startDate != null && !ContactReportFragment.startDate.equals("")
                && ContactReportFragment.endDate != null && !ContactReportFragment.endDate.equals("") &&
                ContactReportFragment.phoneNumber != null && !ContactReportFragment.phoneNumber.equals("")) {
//            call methods
            computeDateRange();
            if (ContactReportFragment.callTypes.contains("Incoming") || ContactReportFragment.callTypes.contains("Outgoing")) {
                loadSummary();
            }
            updateSummaryViews();
            populateDays();
            countCallsPerDay();
            try {
                // populateDays left calendar past the end date, so it is moved back before the
                // first group's month and week are read.
                calendar.setTime(startDate);

                lastMonth = calendar.get(Calendar.MONTH);
                lastWeek = calendar.get(Calendar.WEEK_OF_YEAR);
            } catch (Exception e) {
                e.printStackTrace();
            }

            groupByPeriod();
            formatter = new ChartLabelFormatter(labels);
//            call chart
            setupChart();

        }

        return rootView;
    }


    /**
     * Creates the repository, the shared calendar and a yyyy-MM-dd parser with an English locale,
     * so parsing and formatting do not follow the device locale; it must run before
     * computeDateRange.
     */
    public void initState() {

        callLogRepo = CallLogDbHelper.getInstance(getActivity());
        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // context is also set in onAttach; this sets it again whenever an activity is available.
        if (getActivity() != null) {
            context = getActivity();
        }
    }

    /**
     * Stores the context that setupChart uses for colour lookups.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


}
