/*
 * Shows the records of one call type from the local call database for the dashboard's date range,
 * with text search and date or duration sorting. onCreateView wires the views and starts
 * loadCalls, which queries on a background thread into callRecords and copies them into
 * displayedRecords. It then binds the list on the looper of the thread that called it. Searching
 * builds filteredRecords from displayedRecords and binds that list instead. The sort buttons
 * reorder whichever list is active in place and refresh the adapter, with button colour, button
 * label and sortFlag holding the current sort state.
 */
package app.dialer;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.CallLogAdapter2;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppPreferences;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.model.CallLogDetailsItem;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CallListFragment2 extends Fragment {

    /**
     * Given to the ListView as its empty view each time an adapter is bound.
     */
    TextView emptyView;

    // View references
    private View rootView;
    private ListView listView;
    private EditText searchEditText;
    private ImageView clearButton;
    private Button dateFilterButton;
    private Button durationFilterButton;

    private CallLogDbHelper callDatabase;
    /**
     * Rows as returned by the database query, in query order; written only on the loader thread.
     */
    private ArrayList<CallLogDetailsItem> callRecords;
    /**
     * Field-by-field copies of callRecords, so sorting never reorders callRecords and sortByDate
     * can rebuild query order from it.
     */
    private ArrayList<CallLogDetailsItem> displayedRecords = new ArrayList<CallLogDetailsItem>();
    /**
     * Search results taken from displayedRecords; null until the first non-empty query and
     * replaced on every keystroke.
     */
    private ArrayList<CallLogDetailsItem> filteredRecords;
    private CallLogAdapter2 adapter;

    /**
     * Read from the "CallType" argument and passed to both the query and the adapter; stays null
     * when no arguments were given.
     */
    private String callType;

    private View dividerView;

    private AppPreferences prefs;
    /**
     * True once the duration button has been pressed and the date button not since; it decides
     * whether the next click keeps or toggles the label.
     */
    private boolean sortFlag = false;

    /**
     * Restores the order of the full list after a search is cleared, using the highlighted (green)
     * button. Duration gets sorted by its label and then reversed; anything else falls back to a
     * date re-copy.
     */
    private void applySort() {
        if (durationFilterButton.getCurrentTextColor() == getResources().getColor(R.color.colorAppTheamGreen)) {
            sortByDuration(durationFilterButton.getText().toString());
            Collections.reverse(displayedRecords);
        } else {
            sortByDate(dateFilterButton.getText().toString());
        }
        // A new adapter is bound to displayedRecords, because the search may have left the list
        // showing filteredRecords.
        updateAdapter(true);
    }

    /**
     * Clears the list before refilling it, so repeated calls never duplicate rows; only these
     * eight fields carry over to the copies.
     */
    private void copyRecords() {
        // Copy the loaded records into the displayed list
        if (displayedRecords != null) displayedRecords.clear();
        for (int i = 0; i < callRecords.size(); i++) {
            CallLogDetailsItem FR = new CallLogDetailsItem();
            FR.setRecordId(callRecords.get(i).getRecordId());
            FR.setName(callRecords.get(i).getName());
            FR.setPhoneNumber(callRecords.get(i).getPhoneNumber());
            FR.setDate(callRecords.get(i).getDate());
            FR.setDuration(callRecords.get(i).getDuration());
            FR.setCallType(callRecords.get(i).getCallType());
            FR.setTime(callRecords.get(i).getTime());
            FR.setCountryCode(callRecords.get(i).getCountryCode());
            displayedRecords.add(FR);
        }
    }

    /**
     * Rebuilds query order from callRecords and reverses it only when the label equals
     * action_date; with the action_date_desd label the query order is kept.
     */
    private void sortByDate(String txt) {
        copyRecords();
        if (txt.equalsIgnoreCase(getString(R.string.action_date))) {
            Collections.reverse(displayedRecords);
        }

    }

    /**
     * Greys both buttons and then colours the chosen one green; applySort later reads that colour
     * back as the active sort.
     */
    private void highlightButton(Button selectedButton) {
        dateFilterButton.setTextColor(getResources().getColor(R.color.gray));
        durationFilterButton.setTextColor(getResources().getColor(R.color.gray));
        selectedButton.setTextColor(getResources().getColor(R.color.colorAppTheamGreen));
    }

    /**
     * DateComparator gives oldest first, so the action_date_desd label reverses to newest first;
     * any other label keeps oldest first.
     */
    private void sortFilteredByDate(String txt) {
        Collections.sort(filteredRecords, new DateComparator());
        if (txt.equalsIgnoreCase(getString(R.string.action_date_desd))) {
            Collections.reverse(filteredRecords);
        }
    }

    /**
     * Both buttons start on their "desd" labels, which the toggles in the click handlers flip.
     */
    private void setFilterLabels() {
        dateFilterButton.setText(getString(R.string.action_date_desd));
        durationFilterButton.setText(getString(R.string.action_duration_desd));
    }

    /**
     * True binds displayedRecords and false binds filteredRecords. A fresh adapter is built each
     * time, and the list scrolls back to the top.
     */
    private void updateAdapter(boolean count) {
        if (count) {
            adapter = new CallLogAdapter2(getActivity(), displayedRecords, callType);
        } else {
            adapter = new CallLogAdapter2(getActivity(), filteredRecords, callType);
        }
        listView.setAdapter(adapter);
        listView.setSelection(0);
        listView.setEmptyView(emptyView); // For empty list view
    }

    /**
     * With no records the sort buttons become INVISIBLE, which keeps their layout space. Missed
     * and Rejected calls get no duration sort, so that button and its divider are removed.
     */
    private void updateVisibility() {
        if (displayedRecords.size() == 0) {
            dateFilterButton.setVisibility(View.INVISIBLE);
            durationFilterButton.setVisibility(View.INVISIBLE);
            dividerView.setVisibility(View.GONE);
        } else {
            dateFilterButton.setVisibility(View.VISIBLE);
            if (callType.equals("Missed") || callType.equals("Rejected")) {
                // Hide duration sorting for missed and rejected calls
                durationFilterButton.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
                durationFilterButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupSearch() {
        searchEditText.addTextChangedListener(new TextWatcher() {

            // A non-empty query shows the clear icon; an empty one hides it.
            public void afterTextChanged(Editable s) {
                if (searchEditText.getText().toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else if (searchEditText.getText().toString().trim().length() == 0) {
                    clearButton.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // An empty query rebinds the full list. Otherwise a row is kept when its lowercased
            // name, or its number with all whitespace removed, contains the lowercased query. For
            // example, query "98" matches number "+91 98" through "+9198".
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                int txtLength = charSequence.length();
                if (txtLength == 0) {
                    updateAdapter(true);
                } else {
                    filteredRecords = new ArrayList<>();
                    for (CallLogDetailsItem c : displayedRecords) {
                        String filter = charSequence.toString().toLowerCase(Locale.getDefault());
                        // A row is tested only when the query is no longer than its name or its
                        // raw number, spaces included.
                        if ((c != null && txtLength <= c.getName().length()) || (c != null && txtLength <= c.getPhoneNumber().length())) {
                            String number = c.getPhoneNumber().toLowerCase(Locale.getDefault()).replaceAll("\\s+", "");
                            if (c.getName().toLowerCase(Locale.getDefault()).contains(filter)
                                    || number.contains(filter)) {
                                filteredRecords.add(c);
                            }
                        }
                    }

                    // Results stay in displayedRecords' current order until a sort button is
                    // pressed.
                    updateAdapter(false);
                }

            }
        });
    }

    private void setupClickListeners() {
        // An empty listener makes the root clickable, so taps on blank areas are consumed here
        // rather than passing to views behind the fragment.
        rootView.setOnClickListener(v -> {
            // Do nothing.
        });

        clearButton.setOnClickListener(this::onClearClick);
        dateFilterButton.setOnClickListener(this::onDateFilterClick);
        durationFilterButton.setOnClickListener(this::onDurationFilterClick);
    }

    /**
     * Sorts displayedRecords in place by duration, read as an integer string through BigInteger. A
     * non-numeric duration makes BigInteger throw NumberFormatException.
     */
    private void sortByDuration(String txt) {
        Collections.sort(displayedRecords, new Comparator<CallLogDetailsItem>() {
            @Override
            public int compare(CallLogDetailsItem lhs, CallLogDetailsItem rhs) {
                if (lhs.getDuration() != null && rhs.getDuration() != null) {
                    // With the action_duration label the order is longest first, otherwise
                    // shortest first. Callers then reverse it, so durations 30, 120, 5 under
                    // action_duration end as 5, 30, 120.
                    if (txt.equalsIgnoreCase(getString(R.string.action_duration))) {
                        return new BigInteger(rhs.getDuration()).compareTo(new BigInteger(lhs.getDuration()));
                    } else {
                        String debugText = "Txt >> " + txt;
                        return new BigInteger(lhs.getDuration()).compareTo(new BigInteger(rhs.getDuration()));
                    }
                }
                // A row with a null duration compares equal to every other row and is not moved by
                // the sort.
                return 0;
            }

        });

    }

    /**
     * Same ordering rules as sortByDuration, applied to the search results.
     */
    private void sortFilteredByDuration(String txt) {
        Collections.sort(filteredRecords, new Comparator<CallLogDetailsItem>() {

            @Override
            public int compare(CallLogDetailsItem lhs, CallLogDetailsItem rhs) {
                if (lhs.getDuration() != null && rhs.getDuration() != null) {
                    if (txt.equalsIgnoreCase(getString(R.string.action_duration))) {
                        return new BigInteger(rhs.getDuration()).compareTo(new BigInteger(lhs.getDuration()));
                    } else {
                        String debugText = "Txt >> " + txt;
                        return new BigInteger(lhs.getDuration()).compareTo(new BigInteger(rhs.getDuration()));
                    }
                }
                return 0;
            }

        });

    }

    /**
     * Orders rows oldest first by the value DateUtils.parseIsoDate returns for each date string.
     */
    public class DateComparator implements Comparator<CallLogDetailsItem> {
        @Override
        public int compare(CallLogDetailsItem object1, CallLogDetailsItem object2) {
            return DateUtils.parseIsoDate(object1.getDate()).compareTo(DateUtils.parseIsoDate(object2.getDate()));
        }
    }

    /**
     * The progress dialog is shown only while the activity is alive. The Handler captures the
     * looper of the calling thread, so the posted UI work runs back on that thread.
     */
    private void loadCalls() {
        Dialog dialogProgress = DialogHelper.showProgressDialog(getActivity());
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialogProgress.show();
        }
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.myLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The date range and exclusion settings come from static fields of other classes
                // and are read at load time.
                callRecords = callDatabase.getCallDetailsByType(callType, DashboardFragment.startDate, DashboardFragment.endDate, MainActivity.excludeNames, DashboardFragment.excludeFlag);
                copyRecords();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Binding, visibility and dismissal run only after the background copy
                        // into displayedRecords is finished.
                        updateAdapter(true);
                        updateVisibility();
                        // The filter tooltip is scheduled only when the dialog is still showing
                        // and the activity is alive.
                        if (dialogProgress.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
                            dialogProgress.dismiss();
                            // Show Filter Case
                            MainActivity.toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Removes itself first so the tooltip check runs on the first
                                    // layout pass only.
                                    MainActivity.toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    View iconCoin = MainActivity.toolbar.findViewById(R.id.action_filter);
                                    if (iconCoin != null && prefs.getFlagOrTrue("Filter_show")) {
                                        DialogHelper.showTooltip(getActivity(), iconCoin, getString(R.string.filter_show_case_title));
                                        // Clearing the flag keeps the tooltip from appearing on
                                        // later loads.
                                        prefs.saveBoolean("Filter_show", false);
                                    }
                                }
                            });
                        }
                        
                    }
                });
            }
        });
    }

    private void readArguments() {
        if (getArguments() != null) {
            callType = getArguments().getString("CallType");
        }
    }

    /**
     * The search field and clear icon are looked up inside the search_bar view rather than the
     * root.
     */
    private void bindViews() {
        listView = rootView.findViewById(R.id.lvIncomingCallDisplay);

        View searchView = rootView.findViewById(R.id.search_bar);
        searchEditText = searchView.findViewById(R.id.edtsearch);
        clearButton = searchView.findViewById(R.id.imgCancel);

        emptyView = rootView.findViewById(R.id.tv_empty_list);
        dateFilterButton = rootView.findViewById(R.id.btnDateFilter);
        durationFilterButton = rootView.findViewById(R.id.btnDurationFilter);
        dividerView = rootView.findViewById(R.id.dividerCount);
    }

    /**
     * Clearing the text runs onTextChanged with length 0, which rebinds the full list. applySort
     * then re-sorts it by the highlighted button.
     */
    private void onClearClick(View view) {
        searchEditText.setText("");
        applySort();
    }

    private void onDateFilterClick(View view) {
        final String dateText = dateFilterButton.getText().toString();
        highlightButton(dateFilterButton);
        // Toggle the date sort order and update the button label

        if (sortFlag) {
            // Coming from a duration sort, the date label is kept and that order is reapplied, not
            // toggled.
            sortFlag = false;
            // The sort is applied to the search results when a query is present; otherwise the
            // full list is rebuilt in the current label's order.
            if (searchEditText.getText().toString().trim().length() > 0) {
                sortFilteredByDate(dateText);
            } else {
                sortByDate(dateFilterButton.getText().toString());
            }
            refreshAdapter();
        } else {
            // Flips the label between action_date_desd and action_date.
            if (dateText.equalsIgnoreCase(getString(R.string.action_date_desd))) {
                dateFilterButton.setText(getString(R.string.action_date));
            } else {
                dateFilterButton.setText(getString(R.string.action_date_desd));
            }
            String newDateText = dateFilterButton.getText().toString();
            if (searchEditText.getText().toString().trim().length() <= 0) {
                // The full list is already in date order here, so reversing it matches the flipped
                // label.
                Collections.reverse(displayedRecords);
            } else {
                sortFilteredByDate(newDateText);
            }
            refreshAdapter();
        }
    }

    /**
     * The first press after a date sort only sets sortFlag and keeps the label; later presses flip
     * it between action_duration_desd and action_duration. Either list is then sorted and
     * reversed, so action_duration_desd gives longest first.
     */
    private void onDurationFilterClick(View view) {
        final String durationText = durationFilterButton.getText().toString();
        highlightButton(durationFilterButton);
        // Toggle the duration sort order and update the button label
        if (!sortFlag) {
            sortFlag = true;
        } else {
            if (durationText.equalsIgnoreCase(getString(R.string.action_duration_desd))) {
                durationFilterButton.setText(getString(R.string.action_duration));
            } else {
                durationFilterButton.setText(getString(R.string.action_duration_desd));
            }
        }

        String newDurationText = durationFilterButton.getText().toString();
        if (searchEditText.getText().toString().trim().length() <= 0) {
            sortByDuration(newDurationText);
            Collections.reverse(displayedRecords);
        } else {
            sortFilteredByDuration(newDurationText);
            Collections.reverse(filteredRecords);
        }
        refreshAdapter();
    }

    /**
     * Refreshes the adapter already bound to the list that was just reordered in place, then
     * scrolls to the top.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
        listView.setSelection(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // readArguments must run before loadCalls and updateVisibility, which both read callType.
        // bindViews must run before any listener or sort uses the views.
        rootView = inflater.inflate(R.layout.common_call_list_fragment, container, false);
        readArguments();
        bindViews();
        setFilterLabels();
        initServices();
        loadCalls();
        setupSearch();
        // The clear icon starts hidden because the search field is empty.
        clearButton.setVisibility(View.GONE);
        setupClickListeners();
        return rootView;
    }

    /**
     * Gets the database helper instance and the preferences used for the one-time filter tooltip.
     */
    public void initServices() {
        callDatabase = CallLogDbHelper.getInstance(getActivity());
        prefs = new AppPreferences(getActivity());
    }
}
