/*
 * Shows the per-contact comparison rows held in CompareCallsFragment.compareRows as a list under a
 * from/to date caption, and exports them to a CSV document the user picks. Export runs in steps:
 * the report menu item calls checkDataAndExport, which either shows a no-data alert or opens a
 * create-document picker with request code 148. onActivityResult then hands the chosen Uri to
 * writeCsv, which writes a header and the rows and then opens a dialog to share or view the file.
 * The rows and selected names are static state kept by CompareCallsFragment and CompareFragment,
 * so they must be filled before this fragment builds its view or exports.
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
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import au.com.bytecode.opencsv.CSVWriter;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.CompareCallAdapter;
import app.call.util.AppPreferences;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.model.CallRecordItem;

import java.io.FileWriter;
import java.io.IOException;

public class CompareCallFragment extends Fragment {

    View rootView;
    private ListView listView;
  private TextView dateText;
    private String fromDate, toDate;
    /**
     * Set from the inflated menu in onCreateOptionsMenu, so it stays null while the options menu
     * is not enabled.
     */
    MenuItem reportItem;
    /**
     * Created in onCreateView and read later by the toolbar layout listener, so that listener
     * depends on onCreateView having run first.
     */
    AppPreferences prefs;

    private void checkDataAndExport() {
        // Export needs at least one selected name and at least one row; otherwise an alert built
        // on MainActivity.appContext tells the user no data is available and nothing is written.
        if (CompareFragment.selectedNames != null && CompareFragment.selectedNames.size() > 0 && CompareCallsFragment.compareRows.size() > 0) {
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
            // The extension is appended only when ".csv" is absent, so a second export keeps
            // "A.csv" instead of producing "A.csv.csv"; the result is written back into the shared
            // static field.
            if (!CompareCallsFragment.selectedNamesText.contains(".csv"))
                CompareCallsFragment.selectedNamesText = CompareCallsFragment.selectedNamesText + ".csv";
        }
        // The picker only chooses where to save; its result returns to onActivityResult under the
        // same request code 148, and no file is written before then.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, "Compare Call" + " " +
                CompareCallsFragment.selectedNamesText);
        startActivityForResult(intent, 148);
    }


    private void readDateArgs() {
        // Without arguments both date fields stay null and the caption is built from them as they
        // are.
        if (getArguments() != null) {
            fromDate = getArguments().getString("fromdate_str");
            toDate = getArguments().getString("todate_str");
        }
    }


    private void bindViews(View v) {

        listView = (ListView) v.findViewById(R.id.lvCall);
        dateText = (TextView) v.findViewById(R.id.txtDate);
    }

    // This function writes the data into spreadsheet
    private void writeCsv(Uri uri) {

        try {
            // Nothing is written if the fragment is detached or the shared row list is null or
            // empty; the picked document is then left untouched here.
            if (getActivity() != null && CompareCallsFragment.compareRows != null && CompareCallsFragment.compareRows.size() > 0) {
                // Mode "w" opens the picked document for writing; a null descriptor skips the
                // export and the report dialog.
                ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "w");

                if (pfd != null) {
                    CSVWriter writer = new CSVWriter(new FileWriter(pfd.getFileDescriptor()));

                    //writing first row : field names
                    writer.writeNext(new String[]{"Name", "Total Call", "incoming call", "outgoing call", "Missed call", "Total Duration", "Incoming Duration", "Outgoing Duration", "Last interacted"});

                    //writing data

                    for (int i = 0; i < CompareFragment.selectedNames.size() && i < CompareCallsFragment.compareRows.size(); i++) {

                        // The loop stops at the shorter of the selected-name list and the row
                        // list, so with 3 selected names and 5 rows only rows 0 to 2 are written.
                        CallRecordItem model = CompareCallsFragment.compareRows.get(i);
                        // The last column is "-" when the upload id is null or exactly "-"; any
                        // other value is passed through DateUtils.formatDateLocale.
                        writer.writeNext(new String[]{model.getFilePath(), model.getContactName(), model.getDuration(), model.getDate(), model.getTime(), model.getCallType(),
                                model.getRecordingUrl(), model.getStatus(),
                                model.getUploadId() == null || model.getUploadId().equals("-") ? "-" : DateUtils.formatDateLocale(MainActivity.appContext, model.getUploadId())});
                    }

                    //Closing writer connection

                    writer.close();
                    // The writer is closed before the descriptor so buffered text reaches the
                    // document; the dialog appears only after both closes succeed, because an
                    // IOException jumps straight to the catch.
                    pfd.close();
                    showReportDialog(uri);
                }

            }
        } catch (IOException e) {
            // Failures are only printed to the log; the user gets no dialog or message.
            e.printStackTrace();
        }
    }

    private void shareReport(Uri uri, Dialog dialog, View v) {

        // The Uri, the report dialog and the CSV MIME type are all forwarded to
        // MainActivity.shareFile.
        MainActivity.shareFile(getActivity(), uri, dialog, "text/csv");
    }

    private void viewReport(Uri uri, Dialog dialog, View v) {

        MainActivity.openFolderInFileManager(getActivity(), uri, dialog, "text/csv");
    }

    private void setupAdapter() {

        // The adapter is bound directly to the shared static list, so it shows whatever
        // CompareCallsFragment holds when this view is created.
        CompareCallAdapter adapter = new CompareCallAdapter(getActivity(), CompareCallsFragment.compareRows

        );
        listView.setAdapter(adapter);
    }

    private void showReportDialog(Uri uri) {

        // The dialog is built on MainActivity.appContext and is shown only while the host activity
        // exists and is not finishing.
        final Dialog dialog = new Dialog(MainActivity.appContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_report);
        TextView tvPath = (TextView) dialog.findViewById(R.id.tvPath);
        TextView btnViewReport = (TextView) dialog.findViewById(R.id.btn_view_report);
        TextView btnShare = (TextView) dialog.findViewById(R.id.btn_share);
        tvPath.setText(MainActivity.appContext.getString(R.string.compare_report_path));

        // Both buttons capture the same Uri and dialog, so sharing and viewing act on the file
        // just written.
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
        // Clearing first drops any items already in the menu, leaving only the compare menu
        // entries.
        menu.clear();
        inflater.inflate(R.menu.compare_menu, menu);
        reportItem = menu.findItem(R.id.action_compare_report);

        // The toolbar view for the menu item can only be found after layout, so the tooltip waits
        // for the next global layout pass; the listener removes itself first so it runs once per
        // menu creation.
        MainActivity.toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainActivity.toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                View targetView = MainActivity.toolbar.findViewById(R.id.action_compare_report);
                // The tooltip needs the item's view to exist and the "Report_show" flag; saving
                // the flag as false afterwards keeps later menu creations from showing it again.
                if (targetView != null && prefs.getFlagOrTrue("Report_show")) {
                    DialogHelper.showTooltip(getActivity(), targetView, getString(R.string.report_show_case_title));
                    prefs.saveBoolean("Report_show", false);

                }
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,

                             ViewGroup container,

                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.compare_call, container, false);

        bindViews(rootView);
        prefs = new AppPreferences(getActivity());
        boolean isExportReport = prefs.getFlag("isExportReport");
        // The options menu, and with it the export item, is enabled only when the "isExportReport"
        // preference flag is set.
        setHasOptionsMenu(isExportReport);
        readDateArgs();
        // The caption joins the from and to strings with the localized "from" and "to" words and
        // single spaces.
        dateText.setText(getString(R.string.from) + " " + fromDate + " " +
                getString(R.string.text_to) + " "
                + toDate);
        // setupAdapter uses listView, so bindViews must run before it.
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
        // Returns true for every item, so any menu selection is reported as handled.
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted first result for request code 133 reruns the export check; an empty result
        // array, which Android delivers when a request is interrupted, is ignored.
        if (requestCode == 133 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkDataAndExport();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful result for request code 148 writes the file; a cancelled picker does
        // nothing.
        if (requestCode == 148 && resultCode == Activity.RESULT_OK) {

            Uri uri;
            if (resultData.getData() != null) {
                uri = resultData.getData();
                writeCsv(uri);
            }
        }
    }
}
