/*
 * Shows the per-contact comparison rows from CompareCallsFragment.compareRows as a duration list
 * and exports them to a CSV document the user picks. Before binding, setupAdapter scans the rows'
 * upload ids for the latest parsed date and hands it to the adapter as a yyyy-MM-dd string. Export
 * runs in steps: the report menu item triggers checkDataAndExport, a create-document picker
 * returns through request code 146, writeCsv fills the file and a dialog offers sharing or viewing
 * it. The row list and selected names are static state filled elsewhere, and the fragment needs
 * both date strings in its arguments.
 */
package app.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import au.com.bytecode.opencsv.CSVWriter;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.CompareDurationAdapter;
import app.call.util.AppPreferences;
import app.call.util.DateUtils;
import app.model.CallRecordItem;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

public class CompareDurationFragment extends Fragment {
    /**
     * maxDate stays null until setupAdapter finds at least one dated row, and is handed to the
     * adapter in either case.
     */
    private String fromDate, toDate, maxDate = null;
    View rootView;
    private ListView listView;
    private TextView dateText;


    private void checkDataAndExport() {
        // Export needs at least one selected name and at least one row; otherwise an alert on
        // MainActivity.appContext reports that no data is available.
        if (CompareFragment.selectedNames != null && CompareFragment.selectedNames.size() > 0 &&
                CompareCallsFragment.compareRows.size() > 0) {
            startCreateDocument();
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.appContext);
            ad.setMessage(MainActivity.appContext.getString(R.string.data_not_available));
            ad.setCancelable(true);
            ad.setPositiveButton(MainActivity.appContext.getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog al = ad.create();
            al.show();
        }
    }

    private void startCreateDocument() {
        if (CompareCallsFragment.selectedNamesText != null) {
            // The extension is added only when ".csv" is missing, so "A" becomes "A.csv" and
            // "A.csv" stays as it is; the shared static text is updated in place.
            if (!CompareCallsFragment.selectedNamesText.contains(".csv"))
                CompareCallsFragment.selectedNamesText = CompareCallsFragment.selectedNamesText + ".csv";
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, "Compare Duration" + " " +
                CompareCallsFragment.selectedNamesText);
        // The picker's result comes back to onActivityResult under request code 146, where the
        // file is actually written.
        startActivityForResult(intent, 146);
    }


    private void readDateArgs() {
        // The fragment must be created with arguments holding "fromdate_str" and "todate_str",
        // since getArguments() is used without a check.
        fromDate = getArguments().getString("fromdate_str");
        toDate = getArguments().getString("todate_str");
    }


    private void bindViews(View v) {
        listView = (ListView) v.findViewById(R.id.lvDuration);
        dateText = (TextView) v.findViewById(R.id.txtDate);
    }

    // This function writes the data into spreadsheet
    private void writeCsv(Uri uri) {
        try {
            // Nothing is written when the fragment is detached or there are no rows.
            if (getActivity() != null && CompareCallsFragment.compareRows != null && CompareCallsFragment.compareRows.size() > 0) {
                // Mode "w" opens the chosen document for writing; a null descriptor ends the
                // export without the dialog.
                ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "w");

                if (pfd != null) {
                    CSVWriter writer = new CSVWriter(new FileWriter(pfd.getFileDescriptor()));

                    //writing first row : field names
                    writer.writeNext(new String[]{"Name", "Total Call", "incoming call", "outgoing call", "Missed call", "Total Duration", "Incoming Duration", "Outgoing Duration", "Last interacted"});

                    //writing data

                    for (int i = 0; i < CompareFragment.selectedNames.size() && i < CompareCallsFragment.compareRows.size(); i++) {

                        // Rows are written only up to the shorter of the two lists, so 2 selected
                        // names and 4 rows give 2 data lines after the header.
                        CallRecordItem model = CompareCallsFragment.compareRows.get(i);

                        // The last column is "-" for a null or "-" upload id, otherwise the id
                        // formatted by DateUtils.formatDateLocale.
                        writer.writeNext(new String[]{model.getFilePath(), model.getContactName(), model.getDuration(), model.getDate(), model.getTime(), model.getCallType(),
                                model.getRecordingUrl(), model.getStatus(),
                                model.getUploadId() == null || model.getUploadId().equals("-") ? "-" : DateUtils.formatDateLocale(MainActivity.appContext, model.getUploadId())});
                    }

                    //Closing writer connection

                    writer.close();
                    // Closing the writer first flushes its buffered text into the document before
                    // the descriptor is closed; the report dialog follows only when both succeed.
                    pfd.close();
                    showReportDialog(uri);
                }

            }
        } catch (IOException e) {
            // An IOException is only printed; the user sees neither a dialog nor an error.
            e.printStackTrace();
        }
    }

    private void shareReport(Uri uri, Dialog dialog, View v) {

        MainActivity.shareFile(getActivity(), uri, dialog, "text/csv");
    }

    private void viewReport(Uri uri, Dialog dialog, View v) {

        MainActivity.openFolderInFileManager(getActivity(), uri, dialog, "text/csv");

    }

    private void setupAdapter() {
        // A TreeSet keeps the dates sorted and drops duplicates, so first() is the earliest date
        // and last() the latest.
        SortedSet<Date> uploadDates = new TreeSet<>();
        for (CallRecordItem callRecordItem : CompareCallsFragment.compareRows) {

            // Rows whose upload id equals "-" in any letter case carry no date and are skipped.
            if (!callRecordItem.getUploadId().equalsIgnoreCase("-"))
                uploadDates.add(DateUtils.parseIsoDate(callRecordItem.getUploadId()));
        }

        try {
            // With no dated rows the set is empty and maxDate keeps its current value, which is
            // null on first creation.
            if (!uploadDates.isEmpty()) {
                final Date min = uploadDates.first();
                // The latest date is formatted with Locale.ENGLISH, so its digits do not change
                // with the device locale.
                final Date max = uploadDates.last();

                // The latest interaction date is passed to the adapter
                maxDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(max);
            }
        } catch (Exception e) {
            // Any exception while reading or formatting the dates is printed, and the adapter is
            // still built with the current maxDate.
            e.printStackTrace();
        }

        CompareDurationAdapter adapter = new CompareDurationAdapter(getActivity(), CompareCallsFragment.compareRows, maxDate
        );
        listView.setAdapter(adapter);


    }

    private void showReportDialog(Uri uri) {

        // The dialog is built on MainActivity.appContext and shown only while the host activity is
        // present and not finishing.
        final Dialog dialog = new Dialog(MainActivity.appContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_report);
        TextView tvPath = (TextView) dialog.findViewById(R.id.tvPath);
        TextView btnViewReport = (TextView) dialog.findViewById(R.id.btn_view_report);
        TextView btnShare = (TextView) dialog.findViewById(R.id.btn_share);
        tvPath.setText(MainActivity.appContext.getString(R.string.compare_report_path));

        // Both buttons capture the same Uri and dialog, so they act on the file just written.
        btnShare.setOnClickListener(v -> shareReport(uri, dialog, v));

        btnViewReport.setOnClickListener(v -> viewReport(uri, dialog, v));

        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();
    }

    private void exportReport() {
        checkDataAndExport();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing before inflating leaves only the compare menu; this runs only when
        // setHasOptionsMenu(true) was called in onCreateView.
        menu.clear();
        inflater.inflate(R.menu.compare_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public View onCreateView(LayoutInflater inflater,

                             ViewGroup container,

                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.compare_duration, container, false);
        AppPreferences prefs = AppPreferences.getInstance(getActivity());
        // The "isExportReport" flag from the shared preferences instance decides whether the
        // export menu exists at all.
        boolean isExportReport = prefs.getFlag("isExportReport");
        setHasOptionsMenu(isExportReport);
        // Views must be bound before the caption is set and before setupAdapter uses listView.
        bindViews(rootView);
        readDateArgs();
        dateText.setText(getString(R.string.from) + " " + fromDate + " " +
                getString(R.string.text_to) + " "
                + toDate);
        setupAdapter();
        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_compare_report) {
            // Export Code
            exportReport();

        }
        // Returns true for every item, so any selection counts as handled.
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted first result for request code 140 reruns the export check; an empty result
        // array is ignored.
        if (requestCode == 140 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkDataAndExport();
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful result for request code 146 with a returned Uri leads to writing the
        // CSV.
        if (requestCode == 146 && resultCode == Activity.RESULT_OK) {
            Uri uri;
            if (resultData.getData() != null) {
                uri = resultData.getData();
                writeCsv(uri);
            }
        }
    }
}
