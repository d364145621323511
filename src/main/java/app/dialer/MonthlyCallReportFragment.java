package app.dialer;

import static android.app.Activity.RESULT_OK;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;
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
import app.model.CallLogDetailsItem;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Month tab of ReportFragment: a pie chart of incoming, outgoing, missed and rejected counts for one
 * calendar month, with arrows to the previous and next month and CSV export of that month's calls,
 * in the way of the day and week tabs.
 */
public class MonthlyCallReportFragment extends Fragment implements View.OnClickListener {

    // Request code for creating the CSV report document (the day tab uses 135, the week tab 137).
    private static final int CREATE_FILE = 139;

    private View rootView;
    private PieChart chart;
    private TextView monthLabel;
    private ImageView nextButton;
    private Calendar monthCalendar;
    private SimpleDateFormat dateFormat;
    private String fromDateTime, toDateTime;
    private long incomingCount, outgoingCount, missedCount, rejectedCount;
    private long incomingDuration, outgoingDuration;
    private CallLogDbHelper callLogDatabase;
    private Handler uiHandler;
    private Context context;
    // Loads run one at a time; only the newest one is drawn.
    private final ExecutorService statsExecutor = Executors.newSingleThreadExecutor();
    private volatile int loadGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The month tab shows the same views as the week tab: arrows, a label and the chart.
        rootView = inflater.inflate(R.layout.report__weekly_calls, container, false);
        setHasOptionsMenu(true);
        chart = rootView.findViewById(R.id.chart);
        monthLabel = rootView.findViewById(R.id.tv_date);
        nextButton = rootView.findViewById(R.id.iv_next);
        rootView.findViewById(R.id.iv_prev).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        context = getActivity();
        callLogDatabase = CallLogDbHelper.getInstance(getActivity());
        uiHandler = new Handler(Looper.getMainLooper());
        // Locale.ENGLISH keeps the yyyy-MM-dd digits ASCII, since these strings bound the queries.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        monthCalendar = Calendar.getInstance();
        setMonthRange();
        return rootView;
    }

    /**
     * Sets the range from the first day of the calendar's month at 00:00 to its last day at 23:59,
     * in the "yyyy-MM-dd hh:mm Am" form the day tab queries with, then reloads the chart. The next
     * arrow works only for a month before the current one.
     */
    private void setMonthRange() {
        Calendar first = (Calendar) monthCalendar.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = (Calendar) monthCalendar.clone();
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        fromDateTime = dateFormat.format(first.getTime()) + " 00:00 Am";
        toDateTime = dateFormat.format(last.getTime()) + " 23:59 Pm";
        monthLabel.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(first.getTime()));

        Calendar now = Calendar.getInstance();
        boolean beforeCurrentMonth = monthCalendar.get(Calendar.YEAR) < now.get(Calendar.YEAR)
                || (monthCalendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) && monthCalendar.get(Calendar.MONTH) < now.get(Calendar.MONTH));
        setArrowEnabled(nextButton, beforeCurrentMonth);
        refreshAsync();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iv_prev) {
            monthCalendar.add(Calendar.MONTH, -1);
            setMonthRange();
        } else if (id == R.id.iv_next) {
            monthCalendar.add(Calendar.MONTH, 1);
            setMonthRange();
        }
    }

    private void setArrowEnabled(ImageView arrow, boolean enabled) {
        arrow.setClickable(enabled);
        arrow.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, enabled ? R.color.colorBlack : R.color.gray)));
    }

    private void refreshAsync() {
        // Counts are loaded on a worker thread, and the chart is drawn back on the main thread.
        final int generation = ++loadGeneration;
        statsExecutor.execute(() -> {
            if (generation != loadGeneration) {
                return;
            }
            loadCallStats();
            uiHandler.post(() -> {
                if (generation == loadGeneration) {
                    drawChart();
                }
            });
        });
    }

    private void loadCallStats() {
        incomingDuration = callLogDatabase.getTotalDuration("Incoming", fromDateTime, toDateTime, MainActivity.excludeNames);
        outgoingDuration = callLogDatabase.getTotalDuration("Outgoing", fromDateTime, toDateTime, MainActivity.excludeNames);
        incomingCount = callLogDatabase.countCallsByType("Incoming", fromDateTime, toDateTime, MainActivity.excludeNames);
        outgoingCount = callLogDatabase.countCallsByType("Outgoing", fromDateTime, toDateTime, MainActivity.excludeNames);
        missedCount = callLogDatabase.countCallsByType("Missed", fromDateTime, toDateTime, MainActivity.excludeNames);
        rejectedCount = callLogDatabase.countCallsByType("Rejected", fromDateTime, toDateTime, MainActivity.excludeNames);
    }

    /**
     * Only call types with calls get a slice, each with its own colour; a month without calls
     * clears the chart.
     */
    private void drawChart() {
        if (getActivity() == null) {
            return;
        }
        ArrayList<PieEntry> values = new ArrayList<>();
        int[] colors = new int[4];
        int idx = 0;
        if (incomingCount > 0) {
            values.add(new PieEntry(incomingCount, getString(R.string.incoming), 0));
            colors[idx++] = ContextCompat.getColor(context, R.color.incoming_call_green);
        }
        if (outgoingCount > 0) {
            values.add(new PieEntry(outgoingCount, getString(R.string.outgoing), 1));
            colors[idx++] = ContextCompat.getColor(context, R.color.outgoing_call_orange);
        }
        if (missedCount > 0) {
            values.add(new PieEntry(missedCount, getString(R.string.missed), 2));
            colors[idx++] = ContextCompat.getColor(context, R.color.missed_call_red);
        }
        if (rejectedCount > 0) {
            values.add(new PieEntry(rejectedCount, getString(R.string.rejected), 3));
            colors[idx] = ContextCompat.getColor(context, R.color.rejected_call);
        }
        if (values.isEmpty()) {
            chart.clear();
            return;
        }
        PieDataSet dataSet = new PieDataSet(values, "");
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        data.setValueTextColor(Color.BLACK);
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return new DecimalFormat("#").format(value);
            }
        });
        chart.getDescription().setEnabled(false);
        chart.setData(data);
        chart.animateY(3000);
        chart.setEntryLabelColor(Color.BLACK);
        String lineSeparator = System.getProperty("line.separator");
        chart.setCenterText(getString(R.string.duration) + lineSeparator
                + getString(R.string.incoming) + ": " + CallFormatUtils.formatDuration(incomingDuration) + lineSeparator
                + getString(R.string.outgoing) + ": " + CallFormatUtils.formatDuration(outgoingDuration) + lineSeparator
                + getString(R.string.total) + ": " + CallFormatUtils.formatDuration(incomingDuration + outgoingDuration));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu, menu);
        // The arrows pick the month, so the month tab has no date filter.
        menu.findItem(R.id.action_filter).setVisible(false);
        // The export item stays visible only when the isExportReport preference flag is set.
        if (getActivity() != null && !AppPreferences.getInstance(getActivity()).getFlag("isExportReport")) {
            menu.findItem(R.id.action_dat).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_dat) {
            startExport();
        }
        return true;
    }

    /** A month without calls shows "data not available" instead of the document picker. */
    private void startExport() {
        if (incomingCount <= 0 && outgoingCount <= 0 && missedCount <= 0 && rejectedCount <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
            builder.setMessage(getString(R.string.data_not_available));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.btn_ok), (dialog, id) -> dialog.cancel());
            builder.create().show();
        } else {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, "Report " + monthLabel.getText() + ".csv");
            startActivityForResult(intent, CREATE_FILE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CREATE_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.export_report));
            dialog.setCancelable(false);
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
            Executors.newSingleThreadExecutor().execute(() -> writeCsv(uri, dialog));
        }
    }

    /** Writes one row per call of the month, with the same columns as the day and week reports. */
    private void writeCsv(Uri uri, ProgressDialog dialog) {
        try {
            if (getActivity() != null) {
                List<CallLogDetailsItem> calls = callLogDatabase.getCallLogsInRange(fromDateTime, toDateTime, MainActivity.excludeNames);
                ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "w");
                if (pfd != null) {
                    CSVWriter csvWriter = new CSVWriter(new FileWriter(pfd.getFileDescriptor()));
                    csvWriter.writeNext(new String[]{"Sr.No", "Name", "From Number", "To Number", "Date", "Time", "Duration", "Type"});
                    for (int i = 0; i < calls.size(); i++) {
                        CallLogDetailsItem call = calls.get(i);
                        String toNumber = call.getCountryCode() > 0 && !call.getPhoneNumber().contains("+")
                                ? "+" + call.getCountryCode() + " " + call.getPhoneNumber() : " " + call.getPhoneNumber();
                        csvWriter.writeNext(new String[]{String.valueOf(i + 1), call.getName(), call.getSimPhoneNumber(), toNumber,
                                call.getDate(), call.getTime(), call.getDuration(), call.getCallType()});
                    }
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
        uiHandler.post(() -> onExportFinished(dialog, uri));
    }

    private void onExportFinished(ProgressDialog dialog, Uri uri) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        final Dialog reportDialog = new Dialog(MainActivity.appContext);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.setContentView(R.layout.custom_report);
        TextView tvPath = reportDialog.findViewById(R.id.tvPath);
        tvPath.setText(monthLabel.getText() + "\n " + getString(R.string.compare_report_path));
        reportDialog.findViewById(R.id.btn_share).setOnClickListener(v -> MainActivity.shareFile(getActivity(), uri, reportDialog, "text/csv"));
        reportDialog.findViewById(R.id.btn_view_report).setOnClickListener(v -> MainActivity.openFolderInFileManager(getActivity(), uri, reportDialog, "text/csv"));
        reportDialog.show();
    }

    @Override
    public void onDestroy() {
        statsExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
