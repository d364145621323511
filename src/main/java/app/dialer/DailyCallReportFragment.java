/*
 * Shows one day's call statistics as a pie chart with a date label and previous/next arrows, lets
 * the user narrow the day to a time window through a filter dialog, and exports that window's
 * calls to a CSV file the user picks. The currentDate Calendar is turned into selectedDate and
 * into the fromDateTime/toDateTime strings that every query uses. setSelectedDate then loadData
 * run the database queries on one worker thread and post the chart update back to the main looper.
 * filterText marks whether a filter is active: the arrows and Reset clear it and restore the
 * full-day window. Export runs through a create-document intent, a worker that writes the CSV, and
 * a dialog offering share and view.
 */
package app.dialer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewTreeObserver;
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
import app.call.util.ChartValueFormatter;
import app.call.util.ColorUtils;
import app.call.util.DateUtils;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements View.OnClickListener only for the two arrow images, which bindViews registers with
 * this fragment as the listener.
 */
public class DailyCallReportFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private PieChart pieChart;
    private TextView dateLabel;
    private ImageView prevButton;
    private ImageView nextButton;

    /**
     * Summed call durations for the current window, filled by queryCallStats and shown only in the
     * chart's centre text.
     */
    private long incomingTotal, outgoingTotal;
    /**
     * Despite their names, these hold call counts per type from countCallsExcluding; they size the
     * pie slices and decide whether any data exists, for both the chart and export.
     */
    private long incomingDuration, outgoingDuration, missedDuration, rejectedDuration;
    /**
     * Filled only by writeCsv at export time, on the export worker thread.
     */
    private List<CallLogDetailsItem> callRecords;

    /**
     * currentDate is the day being shown and is moved by the arrows; pickedDate is the day chosen
     * in the filter dialog and stays null until its calendar button is first pressed.
     */
    private Calendar currentDate, pickedDate;

    private CallLogDbHelper callLogDb;

    /**
     * Bound to the main looper in initHelpers, so posts from any worker run on the UI thread.
     */
    Handler mainHandler;
    /**
     * A single thread, so queries from quick successive loads run one after another and never
     * overlap on the shared count fields.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Incremented on the main thread by each loadData call, so only the newest load's result
     * reaches the chart.
     */
    private int loadGeneration;
    private String selectedDate;
    /**
     * Window bounds passed to every query, in the form selectedDate followed by a space and a time
     * such as "00:00 Am".
     */
    private String fromDateTime, toDateTime;
    /**
     * The value strings are stored with a leading space so plain concatenation with selectedDate
     * gives one separating space; the display strings are the 12-hour forms shown in the filter
     * dialog.
     */
    private String endTimeValue = " 23:59 Pm";
    private String startTimeValue = " 00:00 Am";
    private String endTimeDisplay = " 11:59 PM";
    private String startTimeDisplay = " 12:00 AM";
    /**
     * Null means no filter; otherwise holds the date text accepted in the filter dialog. When it
     * is non-null, an empty result raises a dialog and the menu keeps the filled filter icon.
     */
    private String filterText = null;

    private Context context;
    private MenuItem filterMenuItem;
    private TextView fromDateText, fromTimeText, toTimeText, toLabelText;

    private SimpleDateFormat dateFormat;

    /**
     * Needs currentDate, nextButton, dateLabel and context to be set first, so it must run after
     * bindViews and after onAttach.
     */
    private void initDate() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The yyyy-MM-dd format built here is reused by setSelectedDate and the date-set listener,
        // so this must run before either.
        selectedDate = dateFormat.format(currentDate.getTimeInMillis());
        fromDateTime = selectedDate + startTimeValue;
        toDateTime = selectedDate + endTimeValue;
        updateDateLabel();
        // The first day shown is today, so "next" starts disabled and grayed out.
        nextButton.setClickable(false);
        nextButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray)));

    }

    /**
     * Checks the counts from the last load rather than querying again. If all four are zero or
     * less the user gets a "no data" dialog; otherwise the document picker opens.
     */
    private void exportReport() {
        try {
            if (incomingDuration <= 0 && outgoingDuration <= 0 && missedDuration <= 0 && rejectedDuration <= 0) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                builderSingle.setMessage(getString(R.string.data_not_available));
                builderSingle.setCancelable(true);
                builderSingle.setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> dialog.cancel());
                builderSingle.create().show();
            } else {
                createDocument();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the system file picker to create a CSV, suggesting a name built from selectedDate. The
     * result comes back to onActivityResult under request code 135, which passes the chosen Uri to
     * exportCsvAsync.
     */
    private void createDocument() {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, "Report " + selectedDate + ".csv");
            startActivityForResult(intent, 135);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shown after a successful export; the user can share the file or open it, and both handlers
     * receive this dialog.
     */
    private void showExportDialog(Uri folderPath) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_report);

        TextView pathText = dialog.findViewById(R.id.tvPath);
        TextView viewReport = dialog.findViewById(R.id.btn_view_report);
        TextView shareReport = dialog.findViewById(R.id.btn_share);

        // The first line shows selectedDate converted from yyyy-MM-dd by DateUtils, followed by a
        // string resource.
        pathText.setText(DateUtils.convertIsoToDmy(getContext(), selectedDate) + "\n " + getString(R.string.compare_report_path));

        shareReport.setOnClickListener(view -> shareReport(folderPath, dialog, view));
        viewReport.setOnClickListener(view -> viewReport(folderPath, dialog, view));

        // A dialog cannot be shown for a destroyed activity, so it is skipped in that case.
        if (getActivity() != null && !getActivity().isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Runs the database queries on the fragment's single-thread executor, then posts the chart
     * update back to the main looper. Views must not be touched off the main thread. The "no data" dialog
     * appears only when a date filter is active; plain day navigation shows an empty chart
     * instead.
     */
    private void loadData() {
        // Capturing the incremented value lets a late result check whether a newer load has
        // started. For example, two quick arrow taps start loads 3 and 4; when load 3's result
        // arrives loadGeneration is already 4, so it returns without drawing.
        final int generation = ++loadGeneration;
        loadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread and writes the six shared count and total fields
                // that updatePieChart reads after the post.
                queryCallStats();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != loadGeneration) {
                            return;
                        }
                        if (filterText != null) {
                            // getActivity is checked because the fragment may have been detached
                            // while the query ran.
                            if (getActivity() != null && incomingDuration == 0 && outgoingDuration == 0 && missedDuration == 0 && rejectedDuration == 0) {
                                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                                builderSingle.setMessage(getString(R.string.data_not_available));
                                builderSingle.setCancelable(true);
                                builderSingle.setPositiveButton(getString(R.string.btn_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                builderSingle.create().show();
                            }
                        }
                        // Runs even when the dialog appears, so the chart is always redrawn, and
                        // cleared when there is no data.
                        updatePieChart();
                    }
                });
            }
        });
    }

    /**
     * Every query uses the current fromDateTime/toDateTime window and the global
     * MainActivity.excludeNames. Both must be set before this runs.
     */
    private void queryCallStats() {
        // The *Total fields receive summed durations; the *Duration fields receive call counts per
        // type.
        incomingTotal = callLogDb.sumDurationExcluding("Incoming", fromDateTime, toDateTime, MainActivity.excludeNames);
        outgoingTotal = callLogDb.sumDurationExcluding("Outgoing", fromDateTime, toDateTime, MainActivity.excludeNames);
        incomingDuration = callLogDb.countCallsExcluding("Incoming", fromDateTime, toDateTime, MainActivity.excludeNames);
        outgoingDuration = callLogDb.countCallsExcluding("Outgoing", fromDateTime, toDateTime, MainActivity.excludeNames);
        missedDuration = callLogDb.countCallsExcluding("Missed", fromDateTime, toDateTime, MainActivity.excludeNames);
        rejectedDuration = callLogDb.countCallsExcluding("Rejected", fromDateTime, toDateTime, MainActivity.excludeNames);
    }

    /**
     * Requires rootView to be inflated; fills the view fields that initDate and setSelectedDate
     * use.
     */
    private void bindViews() {
        pieChart = rootView.findViewById(R.id.chart);
        dateLabel = rootView.findViewById(R.id.tv_date);
        prevButton = rootView.findViewById(R.id.iv_prev);
        nextButton = rootView.findViewById(R.id.iv_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * The progress dialog cannot be cancelled, so it stays until writeCsv posts back. Each export
     * creates a fresh single-thread executor for the write.
     */
    private void exportCsvAsync(Uri folderPath) {
        ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.export_report));
        pDialog.setCancelable(false);
        // The dialog is built whatever the activity state but only shown while the activity is not
        // finishing; the later dismiss checks isShowing for this reason.
        if (getActivity() != null && !getActivity().isFinishing()) {
            pDialog.show();
        }
        Executors.newSingleThreadExecutor().execute(() -> writeCsv(folderPath, pDialog));
    }


    /**
     * Delegates to MainActivity with the CSV MIME type; the view argument is not used.
     */
    private void shareReport(Uri folderPath, Dialog dialog, View view) {
        MainActivity.shareFile(getActivity(), folderPath, dialog, "text/csv");
    }

    /**
     * Delegates to MainActivity with the CSV MIME type; the view argument is not used.
     */
    private void viewReport(Uri folderPath, Dialog dialog, View view) {
        MainActivity.openFolderInFileManager(getActivity(), folderPath, dialog, "text/csv");
    }

    /**
     * Runs on a worker thread. It re-reads the call list for the current window, so the file
     * reflects the data at export time. If writing fails, the progress dialog is closed and a
     * toast says so instead of the finish dialog.
     */
    private void writeCsv(Uri uri, ProgressDialog pDialog) {
        try {
            if (getActivity() != null) {
                // Queries with the same window and exclusion list as the chart, so the rows match
                // what the chart counted.
                callRecords = callLogDb.getCallLogsInRange(fromDateTime, toDateTime, MainActivity.excludeNames);
                ContentResolver resolver =
                        getActivity().getContentResolver();
                ParcelFileDescriptor pfd =
                        resolver.openFileDescriptor(uri, "w");
                if (pfd != null) {
                    // Wraps the descriptor in a FileWriter so the CSV library can write to the
                    // document.
                    CSVWriter csv = new CSVWriter(new FileWriter(pfd.getFileDescriptor()));
                    // Header of eight columns; each row below must keep the same order.
                    csv.writeNext(new String[]{"Sr.No",
                            "Name",
                            "From Number",
                            "To Number",
                            "Date",
                            "Time",
                            "Duration",
                            "Type"});

                    for (int i = 0; i < callRecords.size(); i++) {
                        CallLogDetailsItem call = callRecords.get(i);
                        // The row number is counted from 1, so the first call is row 1.
                        csv.writeNext(new String[]{String.valueOf(i + 1),
                                call.getName(),
                                call.getSimPhoneNumber(),
                                call.getCountryCode() > 0 && !call.getPhoneNumber().contains("+") ? ("+" + call.getCountryCode() + " " + call.getPhoneNumber()) : (" " + call.getPhoneNumber()),
                                call.getDate(),
                                call.getTime(),
                                call.getDuration(),
                                call.getCallType()
                        });
                    }
                    // Closing the writer flushes the buffered rows before the descriptor is
                    // closed.
                    csv.close();
                    pfd.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Error handling is posted to the main handler because dialogs and toasts must be
            // touched on the UI thread; MainActivity.appContext is used so the toast does not
            // depend on the fragment still being attached.
            mainHandler.post(() -> {
                if (getActivity() != null && !getActivity().isFinishing() && pDialog.isShowing())
                    pDialog.dismiss();
                Toast.makeText(MainActivity.appContext, "Could not write the report", Toast.LENGTH_LONG).show();
            });
            // Returning here stops the finish dialog from showing after a failed write.
            return;
        }


        // Also reached when getActivity() was null or no descriptor opened; the finish step then
        // runs with nothing written.
        mainHandler.post(() -> onExportFinished(pDialog, uri));
    }

    /**
     * Runs on the main thread. It dismisses progress only while the activity is alive and the
     * dialog is showing, then offers share and view for the written file.
     */
    private void onExportFinished(ProgressDialog pDialog, Uri folderPath) {
        if (getActivity() != null && !getActivity().isFinishing() && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        showExportDialog(folderPath);
    }

    // Callback register for date
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        // Receives the day chosen in the filter dialog's date picker, checks it lies between the
        // earliest logged call and today, then asks for a start time and an end time in turn.
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The month is 0-based, as DatePicker supplies it.
            pickedDate.set(Calendar.YEAR, year);
            pickedDate.set(Calendar.MONTH, monthOfYear);
            pickedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // selectedDate is updated before the range check, so it keeps the picked day even when
            // that day is rejected.
            selectedDate = DateUtils.formatMillis(pickedDate.getTimeInMillis(), "yyyy-MM-dd");

            // Today's date is formatted and parsed again through the same yyyy-MM-dd pattern, so
            // both bounds become midnight and the comparison is day-by-day.
            String currentDate = dateFormat.format(new Date(System.currentTimeMillis()));
            String oldestDateTime = callLogDb.getEarliestCallDate();
            try {
                Date endDate = dateFormat.parse(currentDate);
                // SimpleDateFormat.parse reads only the leading yyyy-MM-dd part, so any time text
                // after the date in the earliest call date is ignored.
                Date startDate = dateFormat.parse(oldestDateTime);

                if (endDate != null && startDate != null) {
                    // The day is rejected if it is after today or before the earliest call; both
                    // bounds themselves are allowed.
                    if (endDate.before(dateFormat.parse(selectedDate)) || startDate.after(dateFormat.parse(selectedDate))) {
                        // A rejected day is not stored in the text field; the field shows the
                        // earliest date in red, along with a toast giving the valid range.
                        fromDateText.setText(DateUtils.formatDateLocale(getContext(), oldestDateTime));
                        fromDateText.setTextColor(Color.RED);

                        Toast.makeText(getActivity(), "Select date between " + DateUtils
                                        .formatDateLocale(getContext(), oldestDateTime) + " and " + DateUtils.formatDateLocale(getContext(), currentDate),
                                Toast.LENGTH_LONG).show();

                    } else {
                        // The first picker, opened at 0:00 in 12-hour mode, chooses the start
                        // time; its listener then opens the second picker for the end time, so the
                        // two values are known together only inside the inner listener.
                        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                String endAMPM = DateUtils.amPmMarker(hourOfDay);
                                String endHours1 = DateUtils.formatHour24(hourOfDay);
                                String endMinuts1 = DateUtils.padTwoDigits(minute);
                                String endHours = DateUtils.formatHour12(hourOfDay);
                                // The 24-hour hour and padded minute are joined into one numeric
                                // string for the comparison below.
                                final String startTime1 = endHours1 + endMinuts1;
                                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int startHourOfDay, int startMinute) {
                                        String startAMPM = DateUtils.amPmMarker(startHourOfDay);
                                        String startHours1 = DateUtils.formatHour24(startHourOfDay);
                                        String startMinuts1 = DateUtils.padTwoDigits(startMinute);
                                        String startHours = DateUtils.formatHour12(startHourOfDay);
                                        final String endTime = startHours1 + startMinuts1;

                                        // Despite their names, eTime is the start time and sTime
                                        // the end time as integers. With a two-digit hour and
                                        // minute, 09:30 becomes 930 and 17:00 becomes 1700, so
                                        // integer order matches clock order within the day.
                                        int eTime = Integer.parseInt(startTime1);
                                        int sTime = Integer.parseInt(endTime);

                                        // Start at or before end is accepted and stored. Value
                                        // strings use the 24-hour hour with the AM/PM marker and
                                        // feed the query window; display strings use the 12-hour
                                        // hour and fill the dialog.
                                        if (eTime <= sTime) {
                                            fromDateText.setText(DateUtils.formatDateLocale(getContext(), selectedDate));
                                            startTimeValue = endHours1 + ":" + endMinuts1 + " " + endAMPM;
                                            startTimeDisplay = endHours + ":" + endMinuts1 + " " + endAMPM;
                                            fromTimeText.setText(startTimeDisplay);
                                            fromTimeText.setTextColor(Color.GRAY);
                                            endTimeValue = startHours1 + ":" + startMinuts1 + " " + startAMPM;
                                            endTimeDisplay = startHours + ":" + startMinuts1 + " " + startAMPM;
                                            toTimeText.setText(endTimeDisplay);
                                            // Equal times are still stored, but the time fields
                                            // and the "to" label turn red and a toast warns; only
                                            // a strictly later end restores gray.
                                            if (eTime == sTime) {
                                                Toast.makeText(getContext(), "End Time must be grater then Start time ", Toast.LENGTH_SHORT).show();
                                                fromTimeText.setTextColor(Color.RED);
                                                toTimeText.setTextColor(Color.RED);
                                                toLabelText.setTextColor(Color.RED);
                                            } else {
                                                fromTimeText.setTextColor(Color.GRAY);
                                                toTimeText.setTextColor(Color.GRAY);
                                                toLabelText.setTextColor(Color.GRAY);
                                            }

                                        } else {
                                            // A start after the end stores nothing, so the earlier
                                            // window values remain in effect.
                                            Toast.makeText(getContext(), "End Time must be grater then Start time ", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, 0, 0, false).show();
                            }
                        }, 0, 0, false).show();
                    }
                }

            } catch (Exception e) {
                // Covers a failed date parse; the dialog then simply stays without a time prompt.
                e.printStackTrace();
            }


        }
    };

    /**
     * Builds the filter dialog and assigns its text views to fragment fields, because
     * dateSetListener writes into them; the listener therefore works only after this dialog has
     * been created.
     */
    private void showDateFilterDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.single_datepicker);
        dialog.setTitle("Filter By Date");

        ImageView fromCal = dialog.findViewById(R.id.btnFrom);
        fromDateText = dialog.findViewById(R.id.edtFrom);
        fromTimeText = dialog.findViewById(R.id.edtFromTime);
        toTimeText = dialog.findViewById(R.id.edtToTime);
        toLabelText = dialog.findViewById(R.id.tv_to_label);

        Button btnOk = dialog.findViewById(R.id.btnOK);
        Button btnReset = dialog.findViewById(R.id.btnReset);

        // Reopening the dialog shows the last accepted times and, if a filter is active, the last
        // accepted date text.
        fromTimeText.setText(startTimeDisplay);
        toTimeText.setText(endTimeDisplay);
        if (filterText == null) {
            fromDateText.setText(DateUtils.formatDateLocale(getContext(), selectedDate));
        } else {
            fromDateText.setText(filterText);
        }
        // selectedDate is reset to today here; the OK button later replaces it with the date read
        // from the text field.
        selectedDate = DateUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd");
        fromCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh Calendar defaults to now; it moves to the date shown in the text field
                // when that field is not empty, so the picker opens on the current choice.
                pickedDate = Calendar.getInstance();
                String date = fromDateText.getText().toString();
                if (date != null) {
                    if (!date.isEmpty()) {
                        // The displayed date is in a local format, so it is converted to
                        // yyyy-MM-dd before parsing to millis.
                        pickedDate.setTimeInMillis(DateUtils.parseMillis("yyyy-MM-dd", DateUtils.convertLocalToIsoDate(getContext(), date)));
                    }
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener,
                        pickedDate.get(Calendar.YEAR),
                        pickedDate.get(Calendar.MONTH),
                        pickedDate.get(Calendar.DAY_OF_MONTH));
                // Days after today cannot be chosen in the picker.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        // Reset clears the filter, moves both calendars back to now and reloads with the full-day
        // window, since setSelectedDate with true restores the default time strings.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterMenuItem.setIcon(ContextCompat.getDrawable(context, 2131231200));
                filterText = null;
                currentDate.setTimeInMillis(System.currentTimeMillis());
                if (pickedDate != null) {
                    pickedDate.setTimeInMillis(System.currentTimeMillis());
                }
                setSelectedDate(currentDate, true);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });

        // OK records the filter, copies the picked day into currentDate and reloads with the
        // chosen time window; currentDate keeps its day if the calendar button was never pressed.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterMenuItem.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_filter_fill));
                // Setting filterText non-null makes loadData show the "no data" dialog when the
                // filtered window is empty.
                filterText = fromDateText.getText().toString();
                if (pickedDate != null) {
                    currentDate.setTime(pickedDate.getTime());
                }
                selectedDate = DateUtils.convertLocalToIsoDate(getContext(), fromDateText.getText().toString());
                try {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    // Passing false keeps the picked start and end times instead of restoring the
                    // full-day defaults.
                    setSelectedDate(currentDate, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                }
            }
        });
        // Showing is skipped while the activity is finishing, since a dialog cannot attach to it.
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Must run before loadData, which needs callLogDb for the queries and mainHandler for the post
     * back.
     */
    private void initHelpers() {
        callLogDb = CallLogDbHelper.getInstance(getActivity());
        if (getActivity() != null) {
            context = getActivity();
        }
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Derives selectedDate and the query window from the given Calendar, reloads the chart and
     * sets the "next" arrow state. A day later than now is not loaded at all.
     */
    private void setSelectedDate(Calendar currentDate, boolean isCurrentDate) {
        // Compares full timestamps, so any moment up to now on today's date passes.
        if (currentDate.getTimeInMillis() <= System.currentTimeMillis()) {
            selectedDate = dateFormat.format(currentDate.getTimeInMillis());
            if (isCurrentDate) {
                endTimeValue = " 23:59 Pm";
                startTimeValue = " 00:00 Am";
                endTimeDisplay = " 11:59 PM";
                startTimeDisplay = " 12:00 AM";
                // Plain concatenation works because the default value strings start with a space,
                // giving selectedDate followed by " 00:00 Am".
                fromDateTime = selectedDate + startTimeValue;
                toDateTime = selectedDate + endTimeValue;
            } else {
                // Trimming and adding one space gives the same single-space shape for both the
                // defaults and the picker values, which have no leading space.
                fromDateTime = selectedDate + " " + startTimeValue.trim();
                toDateTime = selectedDate + " " + endTimeValue.trim();
            }
            updateDateLabel();
            loadData();
            // Both moments are reduced to a date string, so "next" is disabled exactly when the
            // shown day is today, whatever the time of day.
            String cDate = DateUtils.formatMillisAsDate(String.valueOf(currentDate.getTimeInMillis()));
            String currentDateMillis = DateUtils.formatMillisAsDate(String.valueOf(System.currentTimeMillis()));
            if (cDate.equals(currentDateMillis)) {
                nextButton.setClickable(false);
                nextButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray)));
            } else {
                nextButton.setClickable(true);
                nextButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorBlack)));
            }
        } else {
            // A future date was requested: step back and keep "next" disabled
            currentDate.add(Calendar.DATE, -1);
            // The arrow stays gray and unclickable, matching its state on today.
            nextButton.setClickable(false);
            nextButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray)));
        }
    }


    /**
     * Builds one slice per call type with a count above zero. The colors array is filled at the
     * same running index as the entries, so each color matches its slice: with only outgoing and
     * missed calls, slot 0 is orange, slot 1 red, and slots 2 and 3 stay 0.
     */
    private void updatePieChart() {
        List<PieEntry> entries = new ArrayList<>();
        int[] colors = new int[4];
        int index = 0;
        if (incomingDuration > 0) {
            entries.add(new PieEntry(incomingDuration, "Incoming", index));
            colors[index] = ContextCompat.getColor(context, R.color.incoming_call_green);
            index++;
        }

        if (outgoingDuration > 0) {
            entries.add(new PieEntry(outgoingDuration, "Outgoing", index));
            colors[index] = ContextCompat.getColor(context, R.color.outgoing_call_orange);
            index++;
        }

        if (missedDuration > 0) {
            entries.add(new PieEntry(missedDuration, "Missed", index));
            colors[index] = ContextCompat.getColor(context, R.color.missed_call_red);
            index++;
        }

        if (rejectedDuration > 0) {
            entries.add(new PieEntry(rejectedDuration, "Rejected", index));
            colors[index] = ContextCompat.getColor(context, R.color.rejected_call);
        }

        PieDataSet pieData = new PieDataSet(entries, "");

        PieData set = new PieData(pieData);
        set.setValueFormatter(new ChartValueFormatter(new DecimalFormat("###,###,###")));
        pieData.setColors(ColorUtils.toIntegerList(context, colors));
        set.setValueTextColor(Color.BLACK);
        // Slice values are whole call counts, so they are shown with no decimals; a value of 12.0
        // reads "12".
        set.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return new DecimalFormat("#").format(value);
            }
        });
        // The centre text totals only incoming and outgoing durations; missed and rejected calls
        // do not add to it.
        long combined = incomingTotal + outgoingTotal;
        String totalString = CallFormatUtils.formatDuration(combined);
        pieChart.getDescription().setEnabled(false);
        pieChart.setData(set);
        // The Y animation runs on every reload, including each arrow tap.
        pieChart.animateY(3000);
        pieChart.setEntryLabelColor(Color.BLACK);
        pieChart.setDrawSliceText(true);

        // With no calls of any type the chart is cleared instead, leaving the library's
        // empty-chart state.
        if (incomingDuration > 0 || outgoingDuration > 0 || rejectedDuration > 0 || missedDuration > 0) {
            pieChart.setCenterText("Duration" + System.getProperty("line.separator")
                    + "Incoming: " + CallFormatUtils.formatDuration(incomingTotal) + System.getProperty("line.separator")
                    + "Outgoing: " + CallFormatUtils.formatDuration(outgoingTotal) + System.getProperty("line.separator")
                    + "Total: " + totalString);
            pieChart.invalidate();
        } else {
            pieChart.clear();
        }

    }


    /**
     * Leaves the year out when the selected day is in the current year; otherwise the label
     * includes it.
     */
    private void updateDateLabel() {
        String todaysDate = String.valueOf(DateUtils.currentYear());
        String selYear = DateUtils.reformatDate("yyyy-MM-dd", "yyyy", selectedDate);
        if (selYear.equalsIgnoreCase(todaysDate)) {
            dateLabel.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd MMMM", selectedDate));
        } else {
            dateLabel.setText(DateUtils.reformatDate("yyyy-MM-dd", "dd MMMM yyyy", selectedDate));
        }

    }

    private void requestExport() {
        exportReport();
    }

    /**
     * Clears any items left by other fragments before inflating this menu, then hides the export
     * item unless the "isExportReport" preference flag is set.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu, menu);
        filterMenuItem = menu.findItem(R.id.action_filter);

        if (getActivity() != null) {
            boolean isExportReport = AppPreferences.getInstance(getActivity()).getFlag("isExportReport");
            if (!isExportReport) {
                menu.findItem(R.id.action_dat).setVisible(false);
            }
        }
        // Keeps the filled icon when the menu is rebuilt while a filter is active.
        if (filterText != null) {
            filterMenuItem.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_filter_fill));
        }

        // Waits for the toolbar's next layout so the action views exist and have their final
        // visibility; the listener removes itself on the first call so it runs only once.
        MainActivity.toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainActivity.toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Looks up both action views in MainActivity's toolbar; either may be missing or
                // hidden.
                View reportActionView = MainActivity.toolbar.findViewById(R.id.action_dat);
                View filterActionView = MainActivity.toolbar.findViewById(R.id.action_filter);

                if (getActivity() != null) {
                    // The showcase calls are made only when the fragment in content_frame is a
                    // ReportFragment. Both views visible shows both showcases, one visible shows
                    // only that one's, and none visible shows nothing.
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (fragment instanceof ReportFragment) {
                        if (reportActionView != null && reportActionView.getVisibility() == View.VISIBLE && filterActionView != null && filterActionView.getVisibility() == View.VISIBLE) {
                            ((ReportFragment) fragment).showShowcases(filterActionView, reportActionView);
                        } else if (reportActionView != null && reportActionView.getVisibility() == View.VISIBLE && (filterActionView == null || filterActionView.getVisibility() != View.VISIBLE)) {
                            ((ReportFragment) fragment).showReportShowcase(reportActionView);
                        } else if ((reportActionView == null || reportActionView.getVisibility() != View.VISIBLE) && filterActionView != null && filterActionView.getVisibility() == View.VISIBLE) {
                            ((ReportFragment) fragment).showFilterShowcase(filterActionView);
                        }
                    }

                }


            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before initDate, which uses nextButton and dateLabel.
        rootView = inflater.inflate(R.layout.report__daily__calls, container, false);
        bindViews();
        currentDate = Calendar.getInstance();
        initDate();
        initHelpers();
        // The first load covers today's full day, as set up by initDate.
        loadData();
        // Lets the fragment supply the filter and export menu items.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_dat) {
            requestExport();
        } else if (id == R.id.action_filter) {
            showDateFilterDialog();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reacts only to request code 1290 with a non-empty result, and exports when its first
        // permission is granted.
        if (requestCode == 1290 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportReport();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_prev:
                currentDate.add(Calendar.DATE, -1);
                filterMenuItem.setIcon(ContextCompat.getDrawable(context, 2131231200));
                filterText = null;
                setSelectedDate(currentDate, true);
                break;
            case R.id.iv_next:
                currentDate.add(Calendar.DATE, 1);
                filterMenuItem.setIcon(ContextCompat.getDrawable(context, 2131231200));
                filterText = null;
                setSelectedDate(currentDate, true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 135 is the request code from createDocument; a cancelled picker or a result without a
        // Uri does nothing.
        if (requestCode == 135 && resultCode == Activity.RESULT_OK && resultData.getData() != null) {
            exportCsvAsync(resultData.getData());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

}
