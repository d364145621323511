/*
 * Shows incoming calls grouped per number in a list that can be searched, sorted by duration or by
 * count, and exported to CSV. onCreateView binds the views, reads rowCount and starts a background
 * load; the load copies database rows into allCalls on the UI thread, and updateListUi then sets
 * the adapter and clicks the duration button to apply a first sort. Each keystroke rebuilds
 * filteredCalls from allCalls, and each sort button sorts allCalls or filteredCalls depending on
 * whether the trimmed search text is blank. Export goes from the options menu to a create-document
 * picker (request 142) and then to a worker thread that writes every row from
 * database.getCallsByType, not the grouped list. Sort direction lives in two instance flags plus
 * the static countSortActive, which all instances share.
 */
package app.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import app.call.util.AppPreferences;
import app.call.util.AppConstants;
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

public class IncomingFrequentFragment extends Fragment {
	/**
	 * Final list that is only cleared and refilled on the UI thread; it feeds the unfiltered
	 * adapter, the search filter and the export check.
	 */
	private final ArrayList<CallLogDetailsItem> allCalls = new ArrayList<>();
	CallLogDbHelper database;
	Handler uiHandler;
	private TopListAdapter adapter;
	private View rootView;
	private ListView callList;
	private EditText searchField;
	private Button durationButton, countButton;
	private ImageView clearSearchButton;
	private List<CallLogDetailsItem> dbCalls;
	/**
	 * Null until the first non-empty search, after which it holds the current matches and backs
	 * the adapter.
	 */
	private ArrayList<CallLogDetailsItem> filteredCalls;
	private List<CallLogDetailsItem> exportedCalls;
	/**
	 * Read from countCallsByType before loading and passed unchanged to getGroupedCallLogs;
	 * pageOffset is only ever set to 0 here.
	 */
	private int rowCount;
	private int pageOffset;
	private ProgressBar loadingBar;

	/**
	 * Starts false so that the initial programmatic duration click flips it to true and the first
	 * load shows the longest durations first.
	 */
	private boolean durationDescending = false;
	private boolean countDescending = true;

	/**
	 * Static, so its value survives across fragment instances; updateListUi resets it before each
	 * automatic duration click.
	 */
	public static boolean countSortActive;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops any items already in the menu, so inflating main does not add
		// duplicates.
		menu.clear();
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.incoming_frequent_fragment, container, false);
		findViews();
		initDatabase();
		boolean isExport = AppPreferences.getInstance(getActivity()).getFlag("isExportReport");
		// The export menu appears only when the stored isExportReport flag is set.
		setHasOptionsMenu(isExport);
		pageOffset = 0;
		// Must be set before loadCallsInBackground, because loadCallsFromDb reads rowCount on the
		// executor thread.
		rowCount = database.countCallsByType("Incoming");
		loadCallsInBackground();

		searchField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int length = s.length();

				// An empty query restores the full list by building a new adapter over allCalls
				// instead of reusing the filtered one.
				if (length == 0) {
					adapter = new TopListAdapter(getActivity(), allCalls, "Incoming");
					callList.setAdapter(adapter);
				} else {
					filteredCalls = new ArrayList<>();
					for (CallLogDetailsItem recentCallDetailsItem : allCalls) {
						String str = s.toString().toLowerCase(Locale.getDefault());

						//Filter logic
						if (length > recentCallDetailsItem.getName().length() && length > recentCallDetailsItem.getPhoneNumber().length()) {
							continue;
						}
						// Whitespace is stripped from the number only, so a query that contains a
						// space can match a name but never a number; for example, the number "98
						// 76" becomes "9876" and matches the query "987".
						String name = recentCallDetailsItem.getPhoneNumber().toLowerCase(Locale.getDefault()).replaceAll("\\s+", "");
						if (recentCallDetailsItem.getName().toLowerCase(Locale.getDefault()).contains(str)
								|| name.contains(str)) {
							filteredCalls.add(recentCallDetailsItem);
						}
					}
					// A new adapter is built on every keystroke, so the adapter field always
					// points at the list that sortFilteredBy* later notifies.
					adapter = new TopListAdapter(getActivity(), filteredCalls, "Incoming");
					callList.setAdapter(adapter);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Shows the clear icon for any non-empty text, including text made only of spaces.
				if (searchField.getText().toString().length() > 0) {
					clearSearchButton.setVisibility(View.VISIBLE);
				} else if (searchField.getText().toString().trim().length() == 0) {
					clearSearchButton.setVisibility(View.GONE);
				}
			}
		});

		durationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				countButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
				durationButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAppTheamGreen));
				// When the count sort was active, this click only switches back to duration order
				// and leaves the direction and the label as they were; otherwise the direction
				// flips and the label is updated.
				if (countSortActive) {
					countSortActive = false;
					if (searchField.getText().toString().trim().length() == 0) {
						sortAllByDuration();
					} else {
						sortFilteredByDuration();
					}
				} else {
					durationDescending = !durationDescending;
					if (searchField.getText().toString().trim().length() == 0) {
						sortAllByDuration();
					} else {
						sortFilteredByDuration();
					}
					if (durationDescending) {
						durationButton.setText(AppConstants.durationDescLabel);
					} else {
						durationButton.setText(AppConstants.durationAscLabel);
					}
				}
			}
		});

		countButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				durationButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
				countButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAppTheamGreen));

				// Mirrors the duration handler: the first click switches to count order, and each
				// later click reverses it.
				if (countSortActive) {
					// second click: toggle asc/desc
					countDescending = !countDescending;
					if (searchField.getText().toString().trim().length() == 0) {
						sortAllByCount();
					} else {
						sortFilteredByCount();
					}
					if (countDescending) {
						countButton.setText(AppConstants.countDescLabel);
					} else {
						countButton.setText(AppConstants.countAscLabel);
					}
				} else {
					// first click: switch to count sorting
					countSortActive = true;
					if (searchField.getText().toString().trim().length() == 0) {
						sortAllByCount();
					} else {
						sortFilteredByCount();
					}
				}
			}
		});

		clearSearchButton.setVisibility(View.GONE);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchField.setText("");
			}
		});
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every item, so this fragment consumes all option selections, not only
		// the export item.
		if (item.getItemId() == R.id.action_dat) {
			exportCalls();

		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// After the permission for request 12340 is granted, the export flow restarts from the
		// data check.
		if (requestCode == 12340 && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				exportCalls();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 142 is the request code used by createCsvDocument; the chosen document Uri is written to
		// directly.
		if (requestCode == 142 && resultCode == Activity.RESULT_OK) {
			if (data.getData() != null) {
				exportToCsv(data.getData());
			}
		}
	}

	private void sortAllByCount() {
		// Sorts in place, and the adapter, which holds this same list when no search is active, is
		// notified to redraw.
		Collections.sort(allCalls, this::compareByCount);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}


	/**
	 * Counts are strings parsed as BigInteger so that they compare numerically: "10" sorts ahead
	 * of "9" in descending order, where a plain string comparison would put "9" first. If either
	 * value is null, the pair compares as equal, and a non-numeric string throws
	 * NumberFormatException.
	 */
	private int compareByCount(CallLogDetailsItem item1, CallLogDetailsItem item2) {
		if (item1.getCount() != null && item2.getCount() != null) {
			if (countDescending) {
				return new BigInteger(item2.getCount())
						.compareTo(new BigInteger(item1.getCount()));
			} else {
				return new BigInteger(item1.getCount())
						.compareTo(new BigInteger(item2.getCount()));
			}
		}
		return 0;
	}

	private void sortFilteredByCount() {
		Collections.sort(filteredCalls, this::compareFilteredByCount);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same ordering as compareByCount, applied to the filtered list.
	 */
	private int compareFilteredByCount(CallLogDetailsItem item1, CallLogDetailsItem item2) {
		if (item1.getCount() != null && item2.getCount() != null) {
			if (countDescending) {
				return new BigInteger(item2.getCount())
						.compareTo(new BigInteger(item1.getCount()));
			} else {
				return new BigInteger(item1.getCount())
						.compareTo(new BigInteger(item2.getCount()));
			}
		}
		return 0;
	}

	private void sortAllByDuration() {
		Collections.sort(allCalls, this::compareByDuration);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Orders by getDurationList, not getDuration, using the same BigInteger parsing and null rule
	 * as the count comparators.
	 */
	private int compareByDuration(CallLogDetailsItem item1, CallLogDetailsItem item2) {
		if (item1.getDurationList() != null && item2.getDurationList() != null) {
			if (durationDescending) {
				return new BigInteger(item2.getDurationList())
						.compareTo(new BigInteger(item1.getDurationList()));
			} else {
				return new BigInteger(item1.getDurationList())
						.compareTo(new BigInteger(item2.getDurationList()));
			}
		}
		return 0;
	}

	private void sortFilteredByDuration() {
		Collections.sort(filteredCalls, this::compareFilteredByDuration);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same ordering as compareByDuration, applied to the filtered list.
	 */
	private int compareFilteredByDuration(CallLogDetailsItem item1, CallLogDetailsItem item2) {
		if (item1.getDurationList() != null && item2.getDurationList() != null) {
			if (durationDescending) {
				return new BigInteger(item2.getDurationList())
						.compareTo(new BigInteger(item1.getDurationList()));
			} else {
				return new BigInteger(item1.getDurationList())
						.compareTo(new BigInteger(item2.getDurationList()));
			}
		}
		return 0;
	}

	/**
	 * Must run before any listener is attached; the search field and the clear icon are looked up
	 * inside the search_bar view, not the root.
	 */
	private void findViews() {
		callList = (ListView) rootView.findViewById(R.id.lvIncomingFrequentCalls);
		View searchBar = rootView.findViewById(R.id.search_bar);
		searchField = (EditText) searchBar.findViewById(R.id.edtsearch);
		clearSearchButton = (ImageView) searchBar.findViewById(R.id.imgCancel);
		durationButton = (Button) rootView.findViewById(R.id.btnDuration);
		countButton = (Button) rootView.findViewById(R.id.btnCount);
		TextView emptyView = (TextView) rootView.findViewById(R.id.tv_empty_list);
		// The list shows the empty-list text whenever its adapter has no rows.
		callList.setEmptyView(emptyView);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.progress_more);
	}

	private void loadCallsInBackground() {
		showLoading();
		Executor executor = Executors.newSingleThreadExecutor();
		// onCreateView runs on the main thread, so this handler posts the load result back to the
		// main looper.
		Handler handler = new Handler(Looper.myLooper());
		executor.execute(() -> loadCallsFromDb(handler));
	}

	private void loadCallsFromDb(Handler handler) {
		// This runs on the executor thread and builds a separate list, which is copied into
		// allCalls on the UI thread. Each call also creates a new
		// single-thread executor that is never shut down.
		dbCalls = database.getGroupedCallLogs("Incoming", rowCount, pageOffset);
		// Builds fresh items field by field, so the objects in allCalls are separate from those
		// returned by the database helper.
		ArrayList<CallLogDetailsItem> loadedCalls = new ArrayList<>();
		for (int i = 0; i < dbCalls.size(); i++) {
			CallLogDetailsItem callLogItem = new CallLogDetailsItem();
			callLogItem.setRecordId(dbCalls.get(i).getRecordId());
			callLogItem.setName(dbCalls.get(i).getName());
			callLogItem.setPhoneNumber(dbCalls.get(i).getPhoneNumber());
			callLogItem.setDate(dbCalls.get(i).getDate());
			callLogItem.setDuration(dbCalls.get(i).getDuration());
			callLogItem.setCallType(dbCalls.get(i).getCallType());
			callLogItem.setTime(dbCalls.get(i).getTime());
			callLogItem.setCount(dbCalls.get(i).getCount());
			callLogItem.setDurationList(dbCalls.get(i).getDurationList());
			callLogItem.setCountryCode(dbCalls.get(i).getCountryCode());
			loadedCalls.add(callLogItem);
		}
		// The swap into allCalls happens on the UI thread, the same thread where filtering and
		// sorting read it.
		handler.post(() -> {
			allCalls.clear();
			allCalls.addAll(loadedCalls);
			updateListUi();
		});
	}

	private void updateListUi() {
		try {
			// getParentFragment(), requireContext() and requireActivity() are used as they stand. Any exception here is printed and
			// swallowed, and the finally block still hides the loading bar.
			if (getParentFragment() != null) {
				((MostFrequentCallDetailsFragment) getParentFragment()).registerLayoutListener();
			}
			durationButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAppTheamGreen));
			adapter = new TopListAdapter(requireActivity(), allCalls, "Incoming");
			callList.setAdapter(adapter);
			// The click runs the duration handler. With countSortActive reset, which is static and
			// may be left true by another instance, it flips durationDescending, so a second load
			// reverses the previous duration order.
			if (dbCalls.size() > 0) {
				countSortActive = false;
				durationButton.performClick();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hideLoading();
		}

	}

	private void initDatabase() {
		if (getActivity() != null) {
			database = CallLogDbHelper.getInstance(getActivity());
		}
		// The export worker thread uses this main-looper handler to dismiss dialogs and show the
		// report dialog.
		uiHandler = new Handler(Looper.getMainLooper());
	}

	private void createCsvDocument() {
		// Opens the system document picker so the user chooses where the CSV goes; the result
		// comes back in onActivityResult with code 142.
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/csv");
		intent.putExtra(Intent.EXTRA_TITLE, "Most Frequent Incoming.csv");
		startActivityForResult(intent, 142);
	}

	private void exportCalls() {
		checkDataAndExport();
	}

	private void checkDataAndExport() {
		// Export is offered only when the grouped list has rows, even though the exported rows
		// come from a different query.
		if (allCalls != null && allCalls.size() > 0) {
			createCsvDocument();
		} else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.appContext);
			dialogBuilder.setMessage(MainActivity.appContext.getString(R.string.data_not_available));
			dialogBuilder.setCancelable(true);
			dialogBuilder.setPositiveButton(MainActivity.appContext.getString(R.string.btn_ok), (dialog, which) -> dialog.cancel());
			dialogBuilder.create().show();
		}
	}

	private void exportToCsv(Uri uri) {
		ProgressDialog exportDialog = new ProgressDialog(getActivity());
		exportDialog.setMessage(getString(R.string.export_report));
		exportDialog.setCancelable(false);
		// Shown only while the activity is alive, since showing a dialog on a finishing activity
		// can fail.
		if (getActivity() != null && !getActivity().isFinishing()) {
			exportDialog.show();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Exports every incoming call row, not the grouped and possibly filtered rows
					// on screen.
					exportedCalls = database.getCallsByType("Incoming");
					if (getActivity() != null && exportedCalls != null && exportedCalls.size() > 0) {
						ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "w");
						if (pfd != null) {
							CSVWriter csvWriter = new CSVWriter(new FileWriter(pfd.getFileDescriptor()));
							// A header row comes first, and data rows are numbered from 1 in the
							// Sr.No column.
							String arrStr1[] = {"Sr.No", "Name", "Number", "Date", "Time", "Duration", "Type"};
							csvWriter.writeNext(arrStr1);
							for (int i = 0; i < exportedCalls.size(); i++) {
								CallLogDetailsItem eachCall = exportedCalls.get(i);
								// Dates are formatted for the current locale, while the time and
								// duration strings are written exactly as stored.
								String arrStr[] = {"" + (i + 1), eachCall.getName(), eachCall.getPhoneNumber(),
										DateUtils.formatDateLocale(getContext(), eachCall.getDate()), eachCall.getTime(),
										eachCall.getDuration(), eachCall.getCallType()};
								csvWriter.writeNext(arrStr);
							}

							// Closing the writer flushes the buffered text before the file
							// descriptor is closed.
							csvWriter.close();
							pfd.close();
							// Success posts both the dismissal and the report dialog; the post
							// after the try also runs, but its isShowing check makes the second
							// dismissal a no-op.
							uiHandler.post(() -> {
								if (getActivity() != null && !getActivity().isFinishing() && exportDialog.isShowing()) {
									exportDialog.dismiss();
								}
								showReportDialog(uri);
							});
						}
					}

				} catch (IOException e) {
					// On an I/O failure, nothing tells the user; the post below still clears the
					// progress dialog.
					e.printStackTrace();
				}

				// Runs on every path, including an empty export or a null descriptor, so the
				// progress dialog never stays open.
				uiHandler.post(() -> {
					if (getActivity() != null && !getActivity().isFinishing() && exportDialog.isShowing()) {
						exportDialog.dismiss();
					}
				});

			}
		}).start();
	}

	private void showReportDialog(Uri uri) {
		// The dialog uses MainActivity.appContext rather than this fragment's activity. It is only
		// shown while getActivity() is present and not finishing.
		final Dialog customDialog = new Dialog(MainActivity.appContext);
		// Must be requested before setContentView for the title bar to be removed.
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setContentView(R.layout.custom_report);
		TextView tvPath = (TextView) customDialog.findViewById(R.id.tvPath);
		TextView btnOpen = (TextView) customDialog.findViewById(R.id.btn_view_report);
		TextView btnShare = (TextView) customDialog.findViewById(R.id.btn_share);
		tvPath.setText(MainActivity.appContext.getString(R.string.compare_report_path));
		btnShare.setOnClickListener(v -> shareReport(uri, customDialog, v));
		btnOpen.setOnClickListener(v -> viewReport(uri, customDialog, v));
		if (getActivity() != null && !getActivity().isFinishing()) {
			customDialog.show();
		}
	}

	/**
	 * Delegates to MainActivity, which receives the dialog together with the Uri and the CSV MIME
	 * type.
	 */
	private void shareReport(Uri uri, Dialog customDialog, View v) {
		MainActivity.shareFile(getActivity(), uri, customDialog, "text/csv");
	}

	/**
	 * Delegates to MainActivity with the same arguments as sharing, passing the CSV MIME type.
	 */
	private void viewReport(Uri uri, Dialog customDialog, View v) {
		MainActivity.openFolderInFileManager(getActivity(), uri, customDialog, "text/csv");
	}

	/**
	 * Swaps the list for the progress bar, but only while the activity is alive and the bar has
	 * been found.
	 */
	private void showLoading() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
				callList.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reverses showLoading under the same guards; it runs from updateListUi's finally block even
	 * when that method threw.
	 */
	private void hideLoading() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
				callList.setVisibility(View.VISIBLE);
			}
		}
	}
}
