/*
 * Shows outgoing call groups from the local call-log database in a searchable, sortable list, and
 * exports outgoing calls to a CSV document the user picks. onCreateView counts the outgoing
 * groups, then startLoading runs loadCalls on a background executor, which copies the grouped rows
 * into allCalls and posts showList back to the UI thread. Typing in the search box rebuilds
 * filteredCalls from allCalls and installs a new adapter. The duration and count buttons sort
 * allCalls when the search box is blank and filteredCalls otherwise, driven by the static
 * countSortActive flag and two direction flags. Export goes through the system create-document
 * picker and onActivityResult, then a worker thread writes the CSV and posts dialog updates back
 * through uiHandler.
 */
package app.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.com.bytecode.opencsv.CSVWriter;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.TopListAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.DateUtils;
import app.model.CallLogDetailsItem;

import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class OutgoingFrequentFragment extends Fragment{
	private ListView listView;
	private EditText searchBox;
	private ProgressBar progressBar;
    private ImageView cancelImage;
	private TopListAdapter listAdapter;
	private Button  durationButton,countButton;
	/**
	 * Main-looper handler created in initDependencies; exportCsv uses it to post dialog work from
	 * its worker thread back to the UI thread.
	 */
	Handler uiHandler;
	private View rootView;
	
	/**
	 * Static, so its value is shared by every instance and outlives any one fragment. True means
	 * count sort was chosen last, so the next count click flips direction instead of only
	 * switching modes.
	 */
	public static boolean countSortActive=false;
	TextView emptyView;
	private  ArrayList<CallLogDetailsItem> filteredCalls;
	
	/**
	 * Count sort starts descending; the first count click only switches modes and keeps this
	 * direction.
	 */
	private boolean countDescending = true;
	/**
	 * Starts false because showList fires a duration click that flips it to true, so the first
	 * display is descending.
	 */
	private boolean durationDescending = false;
    /**
     * Final and refilled in place by loadCalls on the executor thread; the search code and the
     * sort helpers all read this one list.
     */
    private final ArrayList<CallLogDetailsItem> allCalls=new ArrayList<>();
    private int totalCount;
    private int rowOffset;
    private CallLogDbHelper dbHelper;
    private List<CallLogDetailsItem> pagedCalls;
    /**
     * Set in onAttach and again in initDependencies; the click handlers use it to resolve the
     * button colors.
     */
    Context context;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu, so only the entries from
        // R.menu.main appear.
        menu.clear();
        inflater.inflate(R.menu.main, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView=inflater.inflate(R.layout.activity_outgoing_frequentfragment, container, false);
		bindViews();
        initDependencies();
        boolean isExport = AppPreferences.getInstance(getActivity()).getFlag("isExportReport");
        // The options menu, and with it the export action, exists only when the isExportReport
        // preference flag is set.
        setHasOptionsMenu(isExport);
        rowOffset = 0;
        // Must be set before startLoading, because loadCalls passes it as the row limit.
        totalCount = dbHelper.countCallsByType("Outgoing");
        startLoading();

		searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, including spaces alone, shows the clear icon; the icon is
                // hidden only when the box is empty.
                if (searchBox.getText().toString().length() > 0) {
                    cancelImage.setVisibility(View.VISIBLE);
                } else if (searchBox.getText().toString().trim().length() == 0) {
                    cancelImage.setVisibility(View.GONE);
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final int searchLength = s.length();
            	// An empty query puts back an adapter over the full allCalls list, which keeps the
            	// last sort order.
            	if (searchLength == 0) {

            		listAdapter = new TopListAdapter(getActivity(), allCalls, "Outgoing");
                    listView.setAdapter(listAdapter);
            	} else {
            		// A fresh list on every keystroke, filled in the current order of allCalls, so
            		// results appear in the active sort order.
            		filteredCalls = new ArrayList<>();
            		for (CallLogDetailsItem wp:allCalls) {
                        final String searchText = s.toString().toLowerCase(Locale.getDefault());
                        final String name = wp.getName();
                        final String number = wp.getPhoneNumber();
                        // Skips items whose name and number are both shorter than the query, since
                        // neither can contain it. For example, the query "abcdef" (6 chars) skips
                        // name "Al" with number "1234".
                        if(searchLength>name.length()  && searchLength>number.length())
                        {
                            // Length of search key is greater than name and number.
                        }
                        else{
                            // Matching is case-insensitive, and all whitespace is removed from the
                            // number, so "98 76" matches the query "9876". The query keeps its own
                            // spaces, and the name is not stripped.
                            String cleanedNumber = wp.getPhoneNumber().toLowerCase(Locale.getDefault()).replaceAll("\\s+","");
                            if (wp.getName().toLowerCase(Locale.getDefault()).contains(searchText)|| cleanedNumber.contains(searchText)) {
                                filteredCalls.add(wp);
                            }
                        }
					}

                    listAdapter = new TopListAdapter(getActivity(), filteredCalls, "Outgoing");
                    listView.setAdapter(listAdapter);
            	}
            }
        });

		durationButton.setOnClickListener(this::onDurationClick);
		countButton.setOnClickListener(this::onCountClick);

		cancelImage.setVisibility(View.GONE);
		cancelImage.setOnClickListener(this::clearSearch);

		return rootView;
	}

    private void loadCalls(Handler uiHandler) {
        // Passes totalCount as the row limit and rowOffset as the start, so with rowOffset 0 this
        // asks for every outgoing group counted in onCreateView.
        pagedCalls = dbHelper.getGroupedCallLogs("Outgoing", totalCount,rowOffset);
        // Runs on the executor thread. The list is cleared first, so a reload replaces the rows
        // rather than appending to them.
        allCalls.clear();
        for (int i = 0; i < pagedCalls.size(); i++) {
            // Each row is rebuilt field by field into a new item, so allCalls holds its own
            // objects rather than those returned by the helper.
            CallLogDetailsItem copy = new CallLogDetailsItem();
            copy.setRecordId(pagedCalls.get(i).getRecordId());
            copy.setName(pagedCalls.get(i).getName());
            copy.setPhoneNumber(pagedCalls.get(i).getPhoneNumber());
            copy.setDate(pagedCalls.get(i).getDate());
            copy.setDuration(pagedCalls.get(i).getDuration());
            copy.setCallType(pagedCalls.get(i).getCallType());
            copy.setTime(pagedCalls.get(i).getTime());
            copy.setCount(pagedCalls.get(i).getCount());
            copy.setDurationList(pagedCalls.get(i).getDurationList());
            copy.setCountryCode(pagedCalls.get(i).getCountryCode());
            allCalls.add(copy);

        }
        // The view work is posted to the handler captured in startLoading, because adapters and
        // views may only be touched on the UI thread.
        uiHandler.post(()->showList());

    }
    private void showList() {
        // Hide Loading UI
        hideLoading();

        listAdapter = new TopListAdapter(getActivity(), allCalls, "Outgoing");
        listView.setAdapter(listAdapter);
        // With countSortActive forced to false, performClick runs onDurationClick's toggle branch:
        // durationDescending goes from false to true, and the list is sorted largest duration
        // value first. This is skipped when there are no rows.
        if (pagedCalls.size() > 0) {
            countSortActive = false;
            durationButton.performClick();
        }
    }

    private void startLoading() {

        // A new single-thread executor is created on each call and is only used for this one load.
        Executor executor = Executors.newSingleThreadExecutor();
        // Captures the calling thread's looper, which is the main looper because this runs from
        // onCreateView; loadCalls posts showList back through it so adapter and view changes happen on the
        // UI thread.
        Handler uiHandler = new Handler(Looper.myLooper());

        // Hides the list and empty view before the background load starts; showList calls
        // hideLoading to undo this.
        showLoading();
        // Run background task
        executor.execute(() -> loadCalls(uiHandler));
    }

    private void bindViews() {
        listView = rootView.findViewById(R.id.lvOutgoingFrequentCalls);
        searchBox = rootView.findViewById(R.id.edtsearch);
        cancelImage = rootView.findViewById(R.id.imgCancel);
        durationButton = rootView.findViewById(R.id.btnDuration);
        countButton = rootView.findViewById(R.id.btnCount);
        emptyView = rootView.findViewById(R.id.tv_empty_list);
        // Lets the ListView itself show the empty message when its adapter has no rows.
        listView.setEmptyView(emptyView);
        progressBar = rootView.findViewById(R.id.progress_more);
    }

    private void initDependencies() {

        // Fetched here, before onCreateView calls countCallsByType on it.
        dbHelper = CallLogDbHelper.getInstance(getActivity());

        if (getActivity() != null) {
            context = getActivity();
        }
        uiHandler = new Handler(Looper.getMainLooper());

    }

    private void sortCallsByCount() {
        // Sorts in place, then asks the current adapter to redraw; the redraw is skipped if no
        // adapter has been created yet.
        Collections.sort(allCalls, this::compareByCount);
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    private void sortCallsByDuration() {
        Collections.sort(allCalls, this::compareByDuration);
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    private void sortFilteredByCount() {
        // Same as the allCalls sort but on the search results. It is only reached when the search
        // box has non-blank text.
        Collections.sort(filteredCalls, this::compareFilteredByCount);
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    private void sortFilteredByDuration() {
        Collections.sort(filteredCalls, this::compareFilteredByDuration);
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    private int compareByCount(CallLogDetailsItem a, CallLogDetailsItem b) {
        // Counts are strings parsed as BigInteger, so "12" sorts above "9" when descending, where
        // plain string order would put "9" first. A null on either side counts as equal, and text
        // that is not a number makes BigInteger throw NumberFormatException.
        if (a.getCount() == null || b.getCount() == null) return 0;
        return countDescending ? new BigInteger(b.getCount()).compareTo(new BigInteger(a.getCount())) : new BigInteger(a.getCount()).compareTo(new BigInteger(b.getCount()));    }

    private int compareFilteredByCount(CallLogDetailsItem a, CallLogDetailsItem b) {
        if (a.getCount() == null || b.getCount() == null) return 0;
        return countDescending ? new BigInteger(b.getCount()).compareTo(new BigInteger(a.getCount())) : new BigInteger(a.getCount()).compareTo(new BigInteger(b.getCount()));    }

    private int compareByDuration(CallLogDetailsItem a, CallLogDetailsItem b) {
        // Same rule as the count comparators, applied to the getDurationList string and driven by
        // durationDescending.
        if (a.getDurationList() == null || b.getDurationList() == null) return 0;
        return durationDescending ? new BigInteger(b.getDurationList()).compareTo(new BigInteger(a.getDurationList())) : new BigInteger(a.getDurationList()).compareTo(new BigInteger(b.getDurationList()));    }

    private int compareFilteredByDuration(CallLogDetailsItem a, CallLogDetailsItem b) {
        if (a.getDurationList() == null || b.getDurationList() == null) return 0;
        return durationDescending ? new BigInteger(b.getDurationList()).compareTo(new BigInteger(a.getDurationList())) : new BigInteger(a.getDurationList()).compareTo(new BigInteger(b.getDurationList()));    }

    private void showLoading() {
        // Skipped while the fragment has no activity or the activity is finishing, so a late call
        // does not change views being torn down.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }

    private void hideLoading() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Makes the empty view visible along with the list; the ListView empty-view link set in
        // bindViews decides what shows once the adapter is set.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        }
    }
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // handle item selection
	        int id = item.getItemId();
	        if (id == R.id.action_dat) {
                onExportRequested();
			}
	        // Returns true for every item, so no other handler receives menu selections made in
	        // this fragment.
	        return true;
	    }

    private void onExportRequested() {
        exportIfHasData();
    }

    private void exportIfHasData() {
        // Checks the loaded group list only; the export itself queries the database again in
        // exportCsv.
        if (allCalls.size() > 0) {
            launchSaveDialog();
        } else {
            // Built on MainActivity.appContext rather than this fragment's activity.
            AlertDialog.Builder dat = new AlertDialog.Builder(MainActivity.appContext);
            dat.setMessage(MainActivity.appContext.getString(R.string.data_not_available));
            dat.setCancelable(true);
            dat.setPositiveButton(MainActivity.appContext.getString(R.string.btn_ok), (dialog, which) -> dialog.cancel());
            AlertDialog dialog3 = dat.create();
            dialog3.show();
        }
    }

    private void launchSaveDialog() {
        // The system picker lets the user choose where to save; the URI it returns is what
        // exportCsv writes to.
        Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
        saveIntent.setType("text/csv");
        saveIntent.putExtra(Intent.EXTRA_TITLE, "Most Frequent Outgoing.csv");
        // Request code 144 must match the check in onActivityResult.
        startActivityForResult(saveIntent, 144);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only acts on this fragment's save request when the user confirmed and a document URI
        // came back.
        if (requestCode == 144 &&
                resultCode == Activity.RESULT_OK && resultIntent.getData() != null) {

            Uri docUri = resultIntent.getData();
            exportReport(docUri);
        }
    }

    private void exportReport(Uri documentUri) {
        // Not cancelable, so it stays up until exportCsv posts its dismissal. It is only shown if
        // the activity is still alive.
        ProgressDialog prog = new ProgressDialog(getActivity());
        prog.setMessage(getString(R.string.export_report));
        prog.setCancelable(false);
        if (getActivity() != null && !getActivity().isFinishing()) {
            prog.show();
        }

        // The database query and the file writes run off the UI thread.
        Thread thread = new Thread(() -> exportCsv(documentUri, prog));
        thread.start();
    }

    private void onDurationClick(View view) {
        countButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
        durationButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppTheamGreen));

        // Coming from count sort, this keeps the current duration direction and label; only a
        // second duration click in a row flips it. For example, count, then duration sorts
        // descending, and a further duration click changes it to ascending.
        if (countSortActive) {
            countSortActive = false;
            if (searchBox.getText().toString().trim().length() == 0)
                sortCallsByDuration();
            else
                sortFilteredByDuration();
        } else {
            // The direction flips before sorting, and the label is updated afterwards to match the
            // new direction.
            durationDescending = !durationDescending;
            if (searchBox.getText().toString().trim().length() == 0)
                sortCallsByDuration();
            else
                sortFilteredByDuration();
            if (durationDescending) {
                durationButton.setText(AppConstants.durationDescLabel);
            } else {
                durationButton.setText(AppConstants.durationAscLabel);
            }
        }
    }

    private void onCountClick(View view) {
        durationButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
        countButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppTheamGreen));

        // Mirrors onDurationClick: a repeat count click flips countDescending and relabels, while
        // switching from duration keeps the current count direction.
        if (countSortActive) {
            countDescending = !countDescending;
            if (searchBox.getText().toString().trim().length() == 0)
                sortCallsByCount();
            else
                sortFilteredByCount();
            if (countDescending) {
                countButton.setText(AppConstants.countDescLabel);
            } else {
                countButton.setText(AppConstants.countAscLabel);
            }
        } else {
            countSortActive = true;
            if (searchBox.getText().toString().trim().length() == 0)
                sortCallsByCount();
            else
                sortFilteredByCount();
        }
    }

    private void clearSearch(View view) {
        // Setting empty text fires the TextWatcher, which restores the full list and hides the
        // clear icon.
        searchBox.setText("");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {

        // Retries export only for request code 12345 when the first permission in the result was
        // granted.
        if (requestCode == 12345 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onExportRequested();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    private void exportCsv(Uri documentUri, ProgressDialog prog) {
        try
        {
            // Queries outgoing calls directly rather than reusing the grouped allCalls list, so
            // the CSV has its own row set.
            List<CallLogDetailsItem> exportCalls = dbHelper.getCallsByType("Outgoing");
            // With no activity or no rows, nothing is written, and only the progress dismissal
            // below is posted.
            if(getActivity()!=null && exportCalls!=null && exportCalls.size()>0) {
                ParcelFileDescriptor pfd = getActivity().getContentResolver().
                        openFileDescriptor(documentUri, "w");
                if (pfd != null) {
                    // The writer wraps the picked document's file descriptor opened in "w" mode.
                    CSVWriter wr = new CSVWriter(new FileWriter(pfd.getFileDescriptor()));
                    wr.writeNext(new String[]{"Sr.No", "Name", "Number", "Date","Time", "Duration", "Type"});
                    for (int i = 0; i < exportCalls.size(); i++) {
                        CallLogDetailsItem wp = exportCalls.get(i);
                        String na = wp.getName();
                        String ph = wp.getPhoneNumber();
                        String dt = DateUtils.formatDateLocale(getContext(), wp.getDate());
                        String tim = wp.getTime();
                        String dur = wp.getDuration();
                        String logType = wp.getCallType();
                        // The serial number is 1-based: the first row gets "1", and the row at
                        // index 9 gets "10".
                        wr.writeNext(new String[]{"" + (i + 1), na, ph, dt,tim, dur, logType});
                    }
                    // The writer is closed before the descriptor, so buffered rows reach the file
                    // first.
                    wr.close();
                    pfd.close();
                    // Notify the main thread with the export result

                    uiHandler.post(() -> onExportFinished(prog, documentUri));
                }
            }
        } catch (IOException ioe) {
            // On an IOException the stack trace is printed and the report dialog is skipped.
            // Execution still reaches the dismissal below.
            ioe.printStackTrace();
        }
        // Notify the main thread that export is complete

        uiHandler.post(()->dismissProgress(prog));
    }

    private void onExportFinished(ProgressDialog prog, Uri documentUri) {
        // Dismisses only when the activity is alive and the dialog is still up; the report dialog
        // is still built either way.
        if (getActivity() != null && !getActivity().isFinishing() && prog.isShowing()) {
            prog.dismiss();
        }
        showReportDialog(documentUri);
    }

    private void dismissProgress(ProgressDialog prog) {
        if (getActivity() != null && !getActivity().isFinishing() && prog.isShowing()) {
            prog.dismiss();
        }
    }

    private void showReportDialog(final Uri documentUri) {

        // Built on MainActivity.appContext; it is only shown below if this fragment's activity is
        // still alive.
        final Dialog dialog = new Dialog(MainActivity.appContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_report);
        TextView bt_open_in_directory = dialog.findViewById(R.id.tvPath);
        TextView btn_view_report = dialog.findViewById(R.id.btn_view_report);
        TextView btn_share = dialog.findViewById(R.id.btn_share);
        // The path label shows a fixed string resource, not the picked document URI.
        bt_open_in_directory.setText(MainActivity.appContext.getString(R.string.compare_report_path));

        btn_share.setOnClickListener(v -> shareReport(documentUri, dialog, v));
        btn_view_report.setOnClickListener(v -> viewReport(documentUri, dialog, v));

        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.show();
        }
    }

    private void shareReport(final Uri documentUri, Dialog dialog, View view) {
        // Passes the document URI and the report dialog to MainActivity's shared helper, along
        // with the CSV MIME type.
        MainActivity.shareFile(getActivity(), documentUri, dialog, "text/csv");
    }

    private void viewReport(Uri documentUri, Dialog dialog, View v) {
        // Delegates opening the saved CSV to MainActivity, passing the report dialog along.
        MainActivity.openFolderInFileManager(getActivity(), documentUri, dialog, "text/csv");
    }

}
