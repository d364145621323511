/*
 * Shows a pie chart of call counts and talk time for one Sunday-to-Saturday week or a user-chosen
 * date range, and exports that range's call log to a CSV file the user picks. The range is kept in
 * shared string fields (fromDateTime, toDateTime and the selected dates). The week arrows, reset
 * and the filter dialog rewrite those fields. refreshAsync or loadCallStats then fetch six totals
 * from CallLogDbHelper, and drawChart renders them. Background queries post back through a
 * main-looper Handler and drop results whose range has since changed. Export copies the range into
 * static query fields, asks the system for a target document, writes the rows on a worker thread,
 * then offers share or view.
 */
package app.dialer;

import static android.app.Activity.RESULT_OK;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.com.bytecode.opencsv.CSVWriter;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.calllog.db.CallLogDbHelper;
import app.call.util.AppPreferences;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.ChartValueFormatter;
import app.model.CallLogDetailsItem;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;

public class
CallReportFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated layout; bindViews, which looks up chart, label and arrows, needs it.
     */
    private View rootView;
    /**
     * Database helper behind every count, duration and CSV query. It is set in initServices and
     * set again in applyFilter if it is null.
     */
    CallLogDbHelper callLogDatabase;
    private PieChart chart;
    private ImageView nextButton;
    private TextView rangeLabel;
    /**
     * Counts from the last applied stats array; drawChart, startExport and applyFilter all decide
     * "no data" by testing that all four are zero.
     */
    private long incomingCount, outgoingCount, missedCount, rejectedCount;
    /**
     * Summed talk time in whatever unit CallFormatUtils.formatDuration expects, shown in the
     * chart's centre text.
     */
    private long incomingDuration, outgoingDuration;
    /**
     * Calendar for the shown week, with Sunday as first day; setWeekRange moves it to that week's
     * Saturday, and the arrows then shift it by whole weeks.
     */
    private Calendar weekCalendar;
    /**
     * Parses and formats ISO dates ("yyyy-MM-dd"); built in initWeek, so the methods that parse or
     * format with it depend on initWeek having run first.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Time text appended after the ISO date to make toDateTime; changeWeek swaps in "23:59 Pm",
     * and the time picker writes its own form.
     */
    private String toTime = "23:59";
    private String fromTime = "00:00";
    /**
     * Month and year of each range end; updateRangeLabel compares them to choose the label format.
     */
    private int fromMonth;
    private int fromYear;
    private int toMonth;
    private int toYear;
    private TextView fromDateView;
    private TextView toDateView;
    private TextView fromTimeView;
    private TextView toTimeView;
    private MenuItem filterMenuItem;
    Context context;
    /**
     * Range handed to writeCsv; static, so every instance of this fragment shares it. startExport
     * sets it just before the document request.
     */
    public static String queryFromDate = "";
    public static String queryToDate = "";
    /**
     * Display forms of the chosen times, each with a leading space when set by default or reset;
     * the filter dialog's time fields show them.
     */
    private String selectedDate, toTimeDisplay = " 11:59 PM", fromTimeDisplay = " 12:00 AM";
    /**
     * Static, so shared across instances: the ISO range ends, the full date-time query strings and
     * the current week's default ends shown by an unfiltered filter dialog.
     */
    private static String selectedFromDate, selectedToDate, fromDateTime, toDateTime, defaultFromDate, defaultToDate;
    /**
     * Main-looper handler; worker threads post results through it so views are touched only on the
     * UI thread.
     */
    Handler uiHandler;
    /**
     * Which filter field the shared date listener fills: 0 none, 1 the from field, 2 the to field.
     */
    private int pickerTarget = 0;
    /**
     * Non-null only while a filter is applied. The names are crossed: appliedFromFilter holds the
     * to-date text and appliedToFilter the from-date text, and showFilterDialog reads them back in
     * that same crossed pairing.
     */
    private String appliedFromFilter = null;
    private String appliedToFilter = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps menu items from other sources from stacking with this menu.
        menu.clear();
        inflater.inflate(R.menu.menu, menu);
        filterMenuItem = menu.findItem(R.id.action_filter);
        // The export item stays visible only when the "isExportReport" preference flag is set.
        if (getActivity() != null && !AppPreferences.getInstance(getActivity()).getFlag("isExportReport")) {
            MenuItem cal = menu.findItem(R.id.action_dat);
            cal.setVisible(false);
        }
        // Keeps the filled filter icon while a filter is applied, since the menu can be rebuilt
        // after applyFilter set it.
        if (appliedFromFilter != null && appliedToFilter != null) {
            filterMenuItem.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_filter_fill));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so this fragment claims all option selections, including
        // unknown ones.
        int id = item.getItemId();
        if (id == R.id.action_dat) {
            onExportClick();
        } else if (id == R.id.action_filter) {
            showFilterDialog();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the result for request code 12900 is handled, and only the first grant result is
        // checked.
        if (requestCode == 12900) {
            // A denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startExport();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: views are bound before initWeek, whose updateRangeLabel and
        // setArrowEnabled use them. initServices supplies the database and uiHandler that
        // refreshAsync needs.
        rootView = inflater.inflate(R.layout.report__weekly_calls, container, false);
        setHasOptionsMenu(true);
        bindViews();
        weekCalendar = Calendar.getInstance();
        // Sunday as first day makes DAY_OF_WEEK changes stay inside a Sunday-to-Saturday week.
        weekCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
        initWeek();
        initServices();
        refreshAsync();
        return rootView;
    }

    private void bindViews() {
        chart = rootView.findViewById(R.id.chart);
        rangeLabel = rootView.findViewById(R.id.tv_date);
        nextButton = rootView.findViewById(R.id.iv_next);
        rootView.findViewById(R.id.iv_prev).setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    private void onExportClick() {
        startExport();
    }

    private void startExport() {
        // writeCsv reads these static copies, so the export uses the range as it stood at this
        // moment.
        queryFromDate = fromDateTime;
        queryToDate = toDateTime;
        // The counts are those last applied to the chart, not a new query; if all four are zero,
        // an alert is shown instead of the document prompt.
        if (incomingCount <= 0 && outgoingCount <= 0 && missedCount <= 0 && rejectedCount <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
            builder.setMessage(MainActivity.appContext.getString(R.string.data_not_available));
            builder.setCancelable(true);
            builder.setPositiveButton(MainActivity.appContext.getString(R.string.btn_ok), (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            createDocument();
        }
    }

    // Request code for creating the CSV report document.
    private static final int CREATE_FILE = 137;

    private void createDocument() {
        // The system file creator returns the chosen location as a content Uri in
        // onActivityResult; the suggested name is "Report <from> to <to>.csv" from the ISO range
        // ends.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, "Report " + selectedFromDate + " to " + selectedToDate + ".csv");
        startActivityForResult(intent, CREATE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a result without a Uri does nothing.
        if (requestCode == CREATE_FILE && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                exportReport(data.getData());
            }
        }
    }

    private void exportReport(Uri uri) {
        // The progress dialog cannot be cancelled, and it is passed to the worker so the posted
        // completion can dismiss it.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.export_report));
        dialog.setCancelable(false);
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();
        // Each export makes a new single-thread executor, so the query and file write run off the
        // UI thread.
        Executors.newSingleThreadExecutor().execute(() -> writeCsv(uri, dialog));
    }

    /**
     * Calendar for the date picker now showing; btnFrom or pickToDate replaces it before each
     * picker opens.
     */
    private Calendar pickerCalender;
    /**
     * Shared by both filter date pickers. It accepts a date only if it lies between the earliest
     * stored call date and today, both inclusive. It then opens a 12-hour time picker starting at
     * midnight for the field named by pickerTarget.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            pickerCalender.set(Calendar.YEAR, year);
            pickerCalender.set(Calendar.MONTH, monthOfYear);
            pickerCalender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Formatting and re-parsing as ISO dates drops the time of day, so today or the
            // earliest call day counts as in range.
            selectedDate = dateFormat.format(pickerCalender.getTime());
            String date = dateFormat.format(new Date(System.currentTimeMillis()));
            String contactDate = callLogDatabase.getEarliestCallDate();
            try {
                Date currentDate = dateFormat.parse(date);
                Date minDate = dateFormat.parse(contactDate);
                if (currentDate != null && minDate != null) {
                    if ((!currentDate.before(dateFormat.parse(selectedDate)) && (!minDate.after(dateFormat.parse(selectedDate))))) {
                        if (pickerTarget == 1) {
                            new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hour, int minute) {
                                    // Runs only once a time is chosen; the chosen date shows in
                                    // the field only after a time is set.
                                    fromMonth = pickerCalender.get(Calendar.MONTH);
                                    fromYear = pickerCalender.get(Calendar.YEAR);
                                    fromDateView.setText(DateUtils.formatDateLocale(getContext(), selectedDate));
                                    fromDateView.setTextColor(Color.GRAY);
                                    String dateAm = DateUtils.amPmMarker(hour);
                                    String dateZone = DateUtils.formatHour24(hour);
                                    String minuteZone = DateUtils.padTwoDigits(minute);
                                    String timeZone = DateUtils.formatHour12(hour);
                                    // fromTime becomes the DateUtils hour string, colon, padded
                                    // minute, space and marker. fromTimeDisplay uses the
                                    // formatHour12 result as its hour, e.g. "HH:05 AM".
                                    fromTime = dateZone + ":" + minuteZone + " " + dateAm;
                                    fromTimeDisplay = timeZone + ":" + minuteZone + " " + dateAm;
                                    fromTimeView.setText(fromTimeDisplay);
                                    fromTimeView.setTextColor(Color.GRAY);
                                }
                            }, 0, 0, false).show();
                        } else if (pickerTarget == 2) {
                            new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hour, int minute) {
                                    toMonth = pickerCalender.get(Calendar.MONTH);
                                    toYear = pickerCalender.get(Calendar.YEAR);
                                    toDateView.setText(DateUtils.formatDateLocale(getContext(), selectedDate));
                                    toDateView.setTextColor(Color.GRAY);
                                    String amOrPm = DateUtils.amPmMarker(hour);
                                    String newHour = DateUtils.formatHour24(hour);
                                    String newMinute = DateUtils.padTwoDigits(minute);
                                    String newTimeDisplay = DateUtils.formatHour12(hour);
                                    toTime = newHour + ":" + newMinute + " " + amOrPm;
                                    toTimeDisplay = newTimeDisplay + ":" + newMinute + " " + amOrPm;
                                    toTimeView.setText(toTimeDisplay);
                                    toTimeView.setTextColor(Color.GRAY);
                                }
                            }, 0, 0, false).show();
                        }
                    } else {
                        if (pickerTarget == 1) {
                            fromDateView.setText(DateUtils.formatDateLocale(getContext(), contactDate));
                            fromDateView.setTextColor(Color.RED);
                            Toast.makeText(getActivity(), MainActivity.appContext.getString(R.string.select_between) + DateUtils.formatDateLocale(getContext(), contactDate) + " " + MainActivity.appContext.getString(R.string.txt_and) + " " + DateUtils.formatDateLocale(getContext(), date), Toast.LENGTH_LONG).show();
                        } else if (pickerTarget == 2) {
                            toDateView.setText(DateUtils.formatDateLocale(getContext(), date));
                            toDateView.setTextColor(Color.RED);
                            Toast.makeText(getActivity(), MainActivity.appContext.getString(R.string.select_between) + DateUtils.formatDateLocale(getContext(), contactDate) + " " + MainActivity.appContext.getString(R.string.txt_and) + " " + DateUtils.formatDateLocale(getContext(), date), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on the export worker. It fetches the rows for the static query range (excluding
     * MainActivity.excludeNames), writes them through the file descriptor, then posts back to the
     * UI thread. When the activity is gone or no descriptor is returned, nothing is written and
     * the finish path still runs.
     */
    private void writeCsv(Uri uri, ProgressDialog dialog) {
        try {
            if (getActivity() != null) {
                List<CallLogDetailsItem> callLogDetailsItems = callLogDatabase.getCallLogsInRange(queryFromDate, queryToDate, MainActivity.excludeNames);
                ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "w");
                if (pfd != null) {
                    FileWriter fileWriter = new FileWriter(pfd.getFileDescriptor());
                    CSVWriter csvWriter = new CSVWriter(fileWriter);
                    // Eight columns; each row array below fills the same eight positions in this
                    // order.
                    String[] header = "Sr.No,Name,From Number,To Number,Date,Time,Duration,Type".split(",");
                    csvWriter.writeNext(header);
                    int i = 0;
                    while (i < callLogDetailsItems.size()) {
                        CallLogDetailsItem item = callLogDetailsItems.get(i);
                        String[] row = new String[8];
                        // Incrementing before writing the serial makes numbering start at 1.
                        i++;
                        row[0] = "" + i;
                        row[1] = item.getName();
                        row[2] = item.getSimPhoneNumber();
                        String code = "";
                        // The to-number gets a country prefix only when the code is positive and
                        // the number has no "+", e.g. code 44 and "12345" give "+44 12345";
                        // otherwise the number is written after a single space.
                        if (item.getCountryCode() > 0 && !item.getPhoneNumber().contains("+")) {
                            code = "+" + item.getCountryCode() + " " + item.getPhoneNumber();
                        } else {
                            code = " " + item.getPhoneNumber();
                        }
                        row[3] = code;
                        row[4] = item.getDate();
                        row[5] = item.getTime();
                        row[6] = item.getDuration();
                        row[7] = item.getCallType();
                        csvWriter.writeNext(row);
                    }
                    // Closing the CSV writer flushes the buffered rows; the descriptor is closed
                    // after it.
                    csvWriter.close();
                    pfd.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            uiHandler.post(() -> {
                if (getActivity() != null && !getActivity().isFinishing() && dialog.isShowing())
                    dialog.dismiss();
                Toast.makeText(MainActivity.appContext, "Could not write the report", Toast.LENGTH_LONG).show();
            });
            return;
        }
        // Completion is posted to the main looper so the progress dialog is dismissed on the UI
        // thread.
        uiHandler.post(() -> onExportFinished(dialog, uri));
    }

    /**
     * Dismisses the progress dialog only while the activity is alive and the dialog is still
     * showing, then shows the share/view choice for the written file.
     */
    private void onExportFinished(ProgressDialog dialog, Uri uri) {
        if (getActivity() != null && !getActivity().isFinishing() && dialog.isShowing())
            dialog.dismiss();
        showExportDialog(uri);
    }

    private void showExportDialog(Uri uri) {
        final Dialog dialog = new Dialog(MainActivity.appContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_report);

        TextView tvPath = dialog.findViewById(R.id.tvPath);
        TextView tvReport = dialog.findViewById(R.id.btn_view_report);
        TextView tvShare = dialog.findViewById(R.id.btn_share);

        // The ISO range ends are converted to a display format for the dialog text.
        String formattedFromDate = DateUtils.convertIsoToDmy(getContext(), selectedFromDate);
        String formattedToDate = DateUtils.convertIsoToDmy(getContext(), selectedToDate);
        tvPath.setText(
                formattedFromDate + " " + MainActivity.appContext.getString(R.string.text_to) + " " +
                        formattedToDate + "\n " + MainActivity.appContext.getString(R.string.compare_report_path)
        );

        tvShare.setOnClickListener(v -> shareReport(uri, dialog, v));
        tvReport.setOnClickListener(v -> viewReport(uri, dialog, v));

        if (getActivity() != null && !requireActivity().isFinishing())
            dialog.show();
    }

    private void shareReport(Uri uri, Dialog dialog, View view) {
        MainActivity.shareFile(getActivity(), uri, dialog, "text/csv");
    }

    private void viewReport(Uri uri, Dialog dialog, View view) {
        MainActivity.openFolderInFileManager(getActivity(), uri, dialog, "text/csv");
    }

    /**
     * Builds a fresh filter dialog each time and rebinds the date and time field references to it,
     * so the picker listeners always write into the dialog now open. Fields show the applied
     * filter text if there is one; otherwise they show the default week.
     */
    private void showFilterDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.menu_filter);
        dialog.setTitle("Filter By Date");
        ImageView btnFrom = dialog.findViewById(R.id.btnFrom);
        fromDateView = dialog.findViewById(R.id.edtFrom);
        fromTimeView = dialog.findViewById(R.id.edtFromTime);
        ImageView btnTo = dialog.findViewById(R.id.btnTo);
        toDateView = dialog.findViewById(R.id.edtTo);
        toTimeView = dialog.findViewById(R.id.edtToTime);
        Button btnDismiss = dialog.findViewById(R.id.btnOK);
        Button btnReset = dialog.findViewById(R.id.btnReset);
        toTimeView.setText(toTimeDisplay);
        fromTimeView.setText(fromTimeDisplay);
        // appliedToFilter holds the from-date text (see applyFilter), so it goes into the from
        // field.
        if (appliedToFilter == null)
            fromDateView.setText(DateUtils.formatDateLocale(getContext(), defaultFromDate));
        else
            fromDateView.setText(appliedToFilter);
        Date today = new Date(System.currentTimeMillis());
        // selectedDate is reset to today; the date listener overwrites it on each pick.
        selectedDate = dateFormat.format(today);
        if (appliedFromFilter == null)
            toDateView.setText(DateUtils.formatDateLocale(getContext(), defaultToDate));
        else
            toDateView.setText(appliedFromFilter);
        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerCalender = Calendar.getInstance();
                String fromDate = fromDateView.getText().toString();
                if (fromDate != null && !fromDate.isEmpty()) {
                    // The field holds locale-formatted text, so it is converted to ISO before
                    // parsing; the picker then opens on the date already shown.
                    long locationTime = DateUtils.parseMillis("yyyy-MM-dd", DateUtils.convertLocalToIsoDate(getContext(), fromDate));
                    pickerCalender.setTimeInMillis(locationTime);
                }
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, pickerCalender.get(Calendar.YEAR), pickerCalender.get(Calendar.MONTH), pickerCalender.get(Calendar.DAY_OF_MONTH));
                // Future dates cannot be picked; the listener also checks the lower bound against
                // the earliest call.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();
                // The listener runs only after the user confirms a date, so setting the target
                // after show() still comes before it.
                pickerTarget = 1;
            }
        });
        btnTo.setOnClickListener(v -> pickToDate(v));
        btnReset.setOnClickListener(v -> resetFilter(dialog, v));
        btnDismiss.setOnClickListener(v -> applyFilter(dialog, v));
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();
    }

    /**
     * Opens the to-date picker on today, capped at today. Its minimum is the from field's date, so
     * the to-date cannot come before it in the picker.
     */
    private void pickToDate(View v) {
        pickerCalender = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, pickerCalender.get(Calendar.YEAR), pickerCalender.get(Calendar.MONTH), pickerCalender.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        String fromDate = fromDateView.getText().toString();
        if (fromDate != null && !fromDate.isEmpty()) {
            long locationTime = DateUtils.parseMillis("yyyy-MM-dd", DateUtils.convertLocalToIsoDate(getContext(), fromDate));
            dialog.getDatePicker().setMinDate(locationTime);
        }
        dialog.show();
        pickerTarget = 2;
    }

    /**
     * Restores the default time labels and the current week. changeWeek clears the applied filter,
     * resets the query times and starts a background refresh; the filter fields are nulled again
     * after the dialog is dismissed.
     */
    private void resetFilter(Dialog dialog, View view) {
        toTimeDisplay = " 11:59 PM";
        fromTimeDisplay = " 12:00 AM";
        filterMenuItem.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_filter));
        weekCalendar.setTimeInMillis(System.currentTimeMillis());
        changeWeek(weekCalendar);
        if (getActivity() != null && !getActivity().isFinishing() && dialog.isShowing())
            dialog.dismiss();
        appliedFromFilter = null;
        appliedToFilter = null;
    }

    /**
     * Reads both dialog fields, stores them as the applied filter and rebuilds the ISO range and
     * query strings. If from is on or before to, it queries synchronously on the UI thread and
     * either redraws or clears the chart with a no-data alert. Only the dates are compared; the
     * times are not.
     */
    private void applyFilter(Dialog dialog, View view) {
        if (!CallUtils.isBlankText(toDateView.getText().toString())) {
        // Parse a date string to milliseconds
            long timeInMillis = DateUtils.parseMillis(DateUtils.getDatePattern(getActivity()), toDateView.getText().toString());
            // A positive parse moves the week calendar to the to-date, and the next arrow is
            // disabled when that date is today or later.
            if (timeInMillis > 0) {
                weekCalendar.setTimeInMillis(timeInMillis);
                setArrowEnabled(nextButton, !DateUtils.isTodayOrFuture(weekCalendar));
            }
        }
        filterMenuItem.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_filter_fill));
        if (callLogDatabase == null) {
            callLogDatabase = CallLogDbHelper.getInstance(getActivity());
        }
        appliedFromFilter = toDateView.getText().toString();
        appliedToFilter = fromDateView.getText().toString();
        String toFilterDate = DateUtils.convertLocalToIsoDate(getContext(), toDateView.getText().toString());
        String fromFilterDate = DateUtils.convertLocalToIsoDate(getContext(), fromDateView.getText().toString());
        selectedFromDate = fromFilterDate;
        selectedToDate = toFilterDate;
        // Times are trimmed so the query strings hold a single space between date and time.
        fromDateTime = fromFilterDate + " " + fromTime.trim();
        toDateTime = toFilterDate + " " + toTime.trim();
        updateRangeLabel();
        try {
            Date fromDate = dateFormat.parse(fromFilterDate);
            // Example: from "2" and to "2" of the same month pass as equal dates; a from-date
            // after the to-date shows the invalid-date toast and keeps the dialog open.
            if (fromDate != null && (fromDate.before(dateFormat.parse(toFilterDate)) || fromDate.equals(dateFormat.parse(toFilterDate)))) {
                loadCallStats();
                if (getActivity() != null && !getActivity().isFinishing() && dialog.isShowing())
                    dialog.dismiss();
                if (incomingCount == 0 && outgoingCount == 0 && missedCount == 0 && rejectedCount == 0) {
                    // Clearing removes the previous range's slices when the new range has no
                    // calls.
                    chart.clear();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(MainActivity.appContext.getString(R.string.data_not_available));
                    builder.setCancelable(true);
                    builder.setPositiveButton(MainActivity.appContext.getString(R.string.btn_ok), (dialog1, id) -> dialog1.cancel());
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    drawChart();
                }
            } else {
                Toast.makeText(getActivity(), MainActivity.appContext.getString(R.string.select_valid_date), Toast.LENGTH_LONG).show();
                if (getActivity() != null && !getActivity().isFinishing())
                    dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the database singleton, replaces the attached context with the activity when
     * present, and creates the main-looper handler used by both worker paths.
     */
    private void initServices() {
        callLogDatabase = CallLogDbHelper.getInstance(getActivity());
        if (getActivity() != null) {
            context = getActivity();
        }
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronous variant of refreshAsync that skips the stale-range check; applyFilter calls it
     * on the UI thread.
     */
    private void loadCallStats() {
        setStats(queryStats(fromDateTime, toDateTime));
    }

    /**
     * Adds a slice only for each category whose count is positive and packs its colour into the
     * same index. For example, incoming 5, outgoing 0, missed 2, rejected 0 give two slices with
     * colours[0] green and colours[1] red, and the other two slots stay 0. The centre text shows
     * incoming, outgoing and total durations.
     */
    private void drawChart() {
        ArrayList<PieEntry> values = new ArrayList<>();
        int[] colors = new int[4];
        int idx = 0;
        if (incomingCount > 0) {
            values.add(new PieEntry(incomingCount, MainActivity.appContext.getString(R.string.incoming), 0));
            colors[idx++] = ContextCompat.getColor(context,R.color.incoming_call_green);
        }
        if (outgoingCount > 0) {
            values.add(new PieEntry(outgoingCount, MainActivity.appContext.getString(R.string.outgoing), 1));
            colors[idx++] = ContextCompat.getColor(context, R.color.outgoing_call_orange);
        }
        if (missedCount > 0) {
            values.add(new PieEntry(missedCount, MainActivity.appContext.getString(R.string.missed), 2));
            colors[idx++] = ContextCompat.getColor(context, R.color.missed_call_red);
        }
        if (rejectedCount > 0) {
            values.add(new PieEntry(rejectedCount, MainActivity.appContext.getString(R.string.rejected), 3));
            colors[idx++] = ContextCompat.getColor(context, R.color.rejected_call);
        }
        PieDataSet dataSet = new PieDataSet(values, "");
        PieData data = new PieData(dataSet);
        data.setValueFormatter(new ChartValueFormatter(new DecimalFormat("###,###,###")));
        dataSet.setColors(colors);
        data.setValueTextColor(Color.BLACK);
        // This formatter prints slice values with no decimals, e.g. 7.0 becomes "7".
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                DecimalFormat format = new DecimalFormat("#");
                return format.format(value);
            }
        });
        long totalDuration = incomingDuration + outgoingDuration;
        String total = CallFormatUtils.formatDuration(totalDuration);
        chart.getDescription().setEnabled(false);
        chart.setData(data);
        chart.animateY(3000);
        chart.setEntryLabelColor(Color.BLACK);
        // With all counts zero the chart is cleared after setData, so no empty pie or centre text
        // stays visible.
        if (incomingCount <= 0 && outgoingCount <= 0 && missedCount <= 0 && rejectedCount <= 0) {
            chart.clear();
        } else {
            chart.setCenterText(MainActivity.appContext.getString(R.string.duration) + System.getProperty("line.separator") + MainActivity.appContext.getString(R.string.incoming) + ": " + CallFormatUtils.formatDuration(incomingDuration) + System.getProperty("line.separator") + MainActivity.appContext.getString(R.string.outgoing) + ": " + CallFormatUtils.formatDuration(outgoingDuration) + System.getProperty("line.separator") + MainActivity.appContext.getString(R.string.total) + ": " + total);
        }
    }

    /**
     * Moves the given calendar to the Sunday and then the Saturday of its own week; a Wednesday
     * goes back three days and then forward six. It sets every range field and the default filter
     * dates from those ends, then refreshes in the background. The passed calendar is left on
     * Saturday.
     */
    private void setWeekRange(Calendar calendar) {
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        long fromMillis = calendar.getTimeInMillis();
        fromMonth = calendar.get(Calendar.MONTH);
        fromYear = calendar.get(Calendar.YEAR);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        long toMillis = calendar.getTimeInMillis();
        toMonth = calendar.get(Calendar.MONTH);
        toYear = calendar.get(Calendar.YEAR);
        defaultFromDate = dateFormat.format(fromMillis);
        defaultToDate = dateFormat.format(toMillis);
        selectedFromDate = dateFormat.format(fromMillis);
        selectedToDate = dateFormat.format(toMillis);
        // fromTime and toTime are appended here as they stand, without trimming.
        fromDateTime = dateFormat.format(fromMillis) + " " + fromTime;
        toDateTime = dateFormat.format(toMillis) + " " + toTime;
        updateRangeLabel();
        refreshAsync();
    }

    /**
     * Same month gives "dd to dd MMMM"; different years give both full dates, each with its year;
     * otherwise both get the month name. A year is added to the first and last forms only when it
     * is not the current year. Example: days 03 and 09 of one month in the current year give "03
     * to 09 <month>".
     */
    private void updateRangeLabel() {
        // Only the months are compared, which is enough for a week's two ends, but a filtered
        // range with the same month in different years also takes this form.
        if (fromMonth == toMonth) {
            rangeLabel.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd", selectedFromDate) + " " + MainActivity.appContext.getString(R.string.text_to) + " " + DateUtils.reformatDate("yyyy-MM-dd", "dd MMMM", selectedToDate) + " " + dayLabel(fromYear));
        } else if (fromYear != toYear) {
            rangeLabel.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd MMMM", selectedFromDate) + " " + fromYear + " " + MainActivity.appContext.getString(R.string.text_to) + " " + DateUtils.reformatDate("yyyy-MM-dd", "dd MMMM", selectedToDate) + " " + toYear);
        } else {
            rangeLabel.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd MMMM", selectedFromDate) + " " + MainActivity.appContext.getString(R.string.text_to) + " " + DateUtils.reformatDate("yyyy-MM-dd", "dd MMMM", selectedToDate) + " " + dayLabel(toYear));
        }
    }

    /**
     * Sets up the current week the same way as setWeekRange but without starting a query;
     * onCreateView calls refreshAsync afterwards. The next arrow starts disabled because the
     * current week is the latest.
     */
    private void initWeek() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        setArrowEnabled(nextButton, false);
        try {
            weekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            long fromMillis = weekCalendar.getTimeInMillis();
            fromMonth = weekCalendar.get(Calendar.MONTH);
            fromYear = weekCalendar.get(Calendar.YEAR);
            weekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            selectedDate = dateFormat.format(weekCalendar.getTimeInMillis());
            toMonth = weekCalendar.get(Calendar.MONTH);
            toYear = weekCalendar.get(Calendar.YEAR);
            selectedFromDate = dateFormat.format(fromMillis);
            selectedToDate = selectedDate;
            fromDateTime = dateFormat.format(fromMillis);
            fromDateTime = fromDateTime + " " + fromTime;
            toDateTime = selectedDate + " " + toTime;
            defaultFromDate = dateFormat.format(fromMillis);
            defaultToDate = selectedDate;
            updateRangeLabel();
        } catch (Exception e) {
            e.printStackTrace();
            selectedFromDate = dateFormat.format(weekCalendar.getTimeInMillis());
            selectedToDate = dateFormat.format(weekCalendar.getTimeInMillis());
            fromDateTime = selectedFromDate;
            toDateTime = selectedFromDate;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iv_prev) {
            // WEEK_OF_MONTH steps move the calendar by seven days across month ends; changeWeek
            // then snaps it to that week's Sunday and Saturday.
            weekCalendar.add(Calendar.WEEK_OF_MONTH, -1);
            changeWeek(weekCalendar);
        } else if (id == R.id.iv_next) {
            weekCalendar.add(Calendar.WEEK_OF_MONTH, 1);
            changeWeek(weekCalendar);
        }
    }

    /**
     * Any week change drops the applied filter and restores the default times. isTodayOrFuture is
     * tested before setWeekRange moves the calendar to Saturday, so the check uses the date
     * reached by the arrow or reset.
     */
    private void changeWeek(Calendar cal) {
        appliedFromFilter = null;
        appliedToFilter = null;
        toTime = "23:59 Pm";
        fromTime = "00:00 Am";
        toTimeDisplay = " 11:59 PM";
        fromTimeDisplay = " 12:00 AM";
        filterMenuItem.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_filter));
        if (DateUtils.isTodayOrFuture(cal)) {
            setArrowEnabled(nextButton, false);
            setWeekRange(cal);
        } else {
            setWeekRange(cal);
            setArrowEnabled(nextButton, true);
        }
    }

    /**
     * Disabling only makes the arrow not clickable and greys its tint; the listener stays
     * attached.
     */
    private void setArrowEnabled(ImageView arrow, boolean enabled) {
        arrow.setClickable(enabled);
        if (enabled) {
            arrow.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorBlack)));
        } else {
            arrow.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray)));
        }
    }

    /**
     * Empty for the current year, so labels name the year only for other years.
     */
    private String dayLabel(int year) {
        return year == DateUtils.currentYear() ? "" : String.valueOf(year);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for colour and drawable lookups; initServices may replace it with the activity.
        this.context = context;
    }

    /**
     * Captures the range before going to the worker so the result can be matched against it later.
     * Each call makes its own single-thread executor, so several queries can run at once after
     * quick arrow taps.
     */
    public void refreshAsync() {
        final String from = fromDateTime;
        final String to = toDateTime;
        Executors.newSingleThreadExecutor().execute(() -> {
            final long[] stats = queryStats(from, to);
            uiHandler.post(() -> applyStats(from, to, stats));
        });
    }

    /**
     * The order is fixed: two durations, then incoming, outgoing, missed and rejected counts;
     * setStats reads the same indexes.
     */
    private long[] queryStats(String from, String to) {
        return new long[]{
                callLogDatabase.getTotalDuration("Incoming", from, to, MainActivity.excludeNames),
                callLogDatabase.getTotalDuration("Outgoing", from, to, MainActivity.excludeNames),
                callLogDatabase.countCallsByType("Incoming", from, to, MainActivity.excludeNames),
                callLogDatabase.countCallsByType("Outgoing", from, to, MainActivity.excludeNames),
                callLogDatabase.countCallsByType("Missed", from, to, MainActivity.excludeNames),
                callLogDatabase.countCallsByType("Rejected", from, to, MainActivity.excludeNames)};
    }

    private void applyStats(String from, String to, long[] stats) {
        // Results for a range that is no longer selected are dropped.
        if (!Objects.equals(from, fromDateTime) || !Objects.equals(to, toDateTime)) return;
        setStats(stats);
        drawChart();
    }

    /**
     * Expects the six-slot layout from queryStats; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setStats(long[] stats) {
        incomingDuration = stats[0];
        outgoingDuration = stats[1];
        incomingCount = stats[2];
        outgoingCount = stats[3];
        missedCount = stats[4];
        rejectedCount = stats[5];
    }
}
