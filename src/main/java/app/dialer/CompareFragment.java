/*
 * Lets the user pick contacts from the call-log contact list in a dialog, choose a date range, and
 * open CompareCallsFragment for that range. The dialog gathers picks in the static
 * ContactSelectionAdapter.selectedContacts list. On Done, with at least two picks, they are copied
 * into this class's static selectedContacts list, and updateSelectionView shows or hides controls
 * based on how many there are. The range spinner and the two date pickers write ISO "yyyy-MM-dd"
 * strings into the static fromDate and toDate fields. On Compare, loadCompareContacts fills any
 * null dates, and the dates go to the next fragment in a Bundle. Most views are static fields, so
 * onCreateView must bind them before any static method here runs.
 */
package app.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.SelectedContactAdapter;
import app.adapter.ContactSelectionAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.DateUtils;
import app.model.ContactDetailsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CompareFragment extends Fragment implements View.OnClickListener {
    /**
     * The view fields are static so the public static methods updateSelectionView and
     * refreshContactList can reach them without an instance. They hold whichever view was bound
     * last.
     */
    public static Spinner dateRangeSpinner;
    private static LinearLayout spinnerLayout;
    private static RelativeLayout mainLayout;
    private static LinearLayout compareLayout;
    private static Button compareButton;
    private static ListView selectedContactList;
    private static SelectedContactAdapter selectedContactAdapter;
    /**
     * Start of the range as "yyyy-MM-dd". Null means "Till date" until loadCompareContacts
     * replaces it with the earliest call date.
     */
    private static String fromDate;
    /**
     * End of the range as "yyyy-MM-dd". Null means "Till date" until loadCompareContacts replaces
     * it with today.
     */
    private static String toDate;
    private static LinearLayout contactAddLayout;
    public static CallLogDbHelper callData;
    private static String todayDate;
    public static TextView fromDateView;
    public static TextView toDateView;
    public static CardView cardView;
    public static Button doneButton;
    /**
     * Filled by loadCompareContacts in the same order as selectedNumbers, so index i of both lists
     * belongs to the same contact.
     */
    static List<String> selectedNames = new ArrayList<>();
    static List<String> selectedNumbers = new ArrayList<>();
    /**
     * Contacts confirmed in the picker, kept sorted by name. Its size drives which controls
     * updateSelectionView shows.
     */
    public static ArrayList<ContactDetailsItem> selectedContacts = new ArrayList<>();
    private String todayDateStr;
    private ImageView toDateIcon;
    public static Button resetButton;
    private View rootView;
    private LinearLayout contactSelectLayout;
    private ImageView fromDateIcon;
    private Calendar calendar;
    private String selectedRangeLabel;
    /**
     * Earliest call date, computed once in setupDateButtons and used as the lowest day the "from"
     * picker allows.
     */
    private Date minDate;
    /**
     * The custom range remembered when Compare is pressed with "Custom" selected. The spinner
     * listener restores it when Custom is chosen again, and resetSelection and non-custom compares
     * clear it.
     */
    public static String savedFromDate = "";
    public static String savedToDate = "";
    public static boolean hasSavedRange = false;
    private ContactSelectionAdapter contactAdapter;
    /**
     * Full contact list loaded in onCreateView. The picker dialog and its search always work on
     * copies or filtered subsets of it.
     */
    private ArrayList<ContactDetailsItem> allContacts = new ArrayList<>();
    // 1 while the "from" date is being picked, 2 for the "to" date
    private int pickingField = 0;

    /**
     * Sorts selectedContacts in place by name, ignoring case, so "bob" comes before "Carol".
     */
    private void sortContactsByName() {

        Collections.sort(selectedContacts, new Comparator<ContactDetailsItem>() {
            public int compare(ContactDetailsItem obj1, ContactDetailsItem obj2) {
                return obj1.getName().compareToIgnoreCase(obj2.getName());
            }
        });
    }

    /**
     * The listener matches the selected item against these exact label strings, so renaming a
     * label here also requires changing the matching string in setupSpinnerListener.
     */
    private void setupRangeSpinner() {
        List<String> dateRanges = new ArrayList<String>();
        dateRanges.add("Last 7 days");
        dateRanges.add("Last 15 days");
        dateRanges.add("Last 30 days");
        dateRanges.add("Custom");
        dateRanges.add("Till date");

        ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, dateRanges);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateRangeSpinner.setAdapter(dataAdapter);

        // Index 4 is "Till date", the default, which leaves both dates null.
        dateRangeSpinner.setSelection(4);
        setupSpinnerListener();
    }

    /**
     * Hides every compare control at the end of onCreateView; updateSelectionView then shows back
     * only what the current selection needs.
     */
    private void hideCompareViews() {
        AppConstants.selectedIndex = 0;
        spinnerLayout.setVisibility(View.GONE);
        compareButton.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        compareLayout.setVisibility(View.GONE);
        cardView.setVisibility(View.GONE);
    }

    private void setupSpinnerListener() {
        dateRangeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    // Recomputes fromDate and toDate each time an item is chosen. Presets count
                    // back from the current day, and only "Custom" shows the date card.
                    public void onItemSelected(AdapterView<?> arg0,
                                               View arg1, int arg2, long arg3) {

                        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        Calendar cal = Calendar.getInstance();

                        todayDateStr = outputFormat.format(new Date(System.currentTimeMillis()));
                        cal.setTime(new Date(System.currentTimeMillis()));

                        if (dateRangeSpinner.getSelectedItem().equals("Last 7 days")) {
                            compareLayout.setVisibility(View.GONE);
                            cardView.setVisibility(View.GONE);
                            // fromDate is the day seven days before today and toDate is today.
                            cal.add(Calendar.DATE, -7);
                            selectedRangeLabel = "Last 7 days";
                            fromDate = outputFormat.format(cal.getTime());
                            toDate = todayDateStr;
                        } else if (dateRangeSpinner.getSelectedItem().equals("Last 15 days")) {
                            compareLayout.setVisibility(View.GONE);
                            cardView.setVisibility(View.GONE);
                            selectedRangeLabel = "Last 15 days";
                            cal.add(Calendar.DATE, -15);
                            fromDate = outputFormat.format(cal.getTime());
                            toDate = todayDateStr;
                        } else if (dateRangeSpinner.getSelectedItem().equals("Last 30 days")) {
                            compareLayout.setVisibility(View.GONE);
                            cardView.setVisibility(View.GONE);
                            selectedRangeLabel = "Last 30 days";
                            // This goes back one calendar month, not exactly 30 days. From the
                            // 31st of a month that follows a 30-day month, Calendar clamps the
                            // result to that month's 30th.
                            cal.add(Calendar.MONTH, -1);
                            fromDate = outputFormat.format(cal.getTime());
                            toDate = todayDateStr;
                        } else if (dateRangeSpinner.getSelectedItem().equals("Custom")) {
                            compareLayout.setVisibility(View.VISIBLE);
                            cardView.setVisibility(View.VISIBLE);
                            selectedRangeLabel = "Custom";
                            // When there is no saved range, Custom takes fromDate and toDate from
                            // the dates shown in the fields.
                            if (hasSavedRange) {
                                // Restores the range saved at the last Custom compare and shows it
                                // in the fields in locale format.
                                fromDate = savedFromDate;
                                toDate = savedToDate;
                                fromDateView.setText(DateUtils.formatDateLocale(getActivity(), savedFromDate));
                                toDateView.setText(DateUtils.formatDateLocale(getActivity(), savedToDate));
                            } else {
                                // Converts the locale text shown in the fields back to ISO, so
                                // Custom starts from whatever the fields currently display.
                                fromDate = DateUtils.convertLocalToIsoDate(getContext(), fromDateView.getText().toString());
                                toDate = DateUtils.convertLocalToIsoDate(getContext(), toDateView.getText().toString());
                            }
                        } else if (dateRangeSpinner.getSelectedItem().equals("Till date")) {
                            compareLayout.setVisibility(View.GONE);
                            cardView.setVisibility(View.GONE);
                            // Both null stands for an unbounded range; loadCompareContacts later
                            // turns them into the earliest call date and today.
                            fromDate = null;
                            toDate = null;
                            selectedRangeLabel = "Till date";
                        }


                    }


                    public void onNothingSelected(AdapterView<?> arg0) {


                    }
                });

    }

    /**
     * Inner (non-static) class, so it can reach the fragment's allContacts and contactAdapter.
     * show must run first, because it assigns the view fields that the other methods use.
     */
    public class ContactPicker {
        ListView contactListView;
        EditText searchInput;
        TextView emptyView;
        ImageView clearButton;
        Button cancelButton;

        /**
         * Emptying the search box runs the TextWatcher with empty text. The adapter is then
         * rebuilt over a full copy of allContacts and the dialog is shown again.
         */
        private void clearSearch(Dialog dialog, View view) {
            searchInput.setText("");
            contactAdapter = new ContactSelectionAdapter(getActivity(), new ArrayList<>(allContacts), dialog);
            contactListView.setAdapter(contactAdapter);
            contactListView.setEmptyView(emptyView);

            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
        }

        /**
         * Dismisses only when the activity is alive and the dialog is showing. Picks made so far
         * stay in the static list until the next show clears them.
         */
        private void closeDialog(Dialog dialog, View view) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        }

        /**
         * With fewer than two picks it only shows a message and keeps the dialog open. Otherwise
         * the picks replace selectedContacts completely, and the list and controls are refreshed.
         */
        private void confirmSelection(Dialog dialog, View v) {
            List<ContactDetailsItem> listCselectedContacts = ContactSelectionAdapter.selectedContacts;

            if (listCselectedContacts != null && listCselectedContacts.size() < 2) {
                Toast.makeText(getContext(), getResources().getString(R.string.msg_min_contacts), Toast.LENGTH_SHORT).show();
            } else {
                selectedContacts.clear();
                selectedContacts.addAll(ContactSelectionAdapter.selectedContacts);
                // selectedContacts already holds its own copies of the references, so clearing the
                // shared list here leaves the confirmed selection intact.
                ContactSelectionAdapter.selectedContacts.clear();

                sortContactsByName();
                refreshContactList();
                updateSelectionView(getContext());

                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (dialog.isShowing()) dialog.dismiss();
                }
            }
        }

        /**
         * Builds a fresh dialog each time, wires the search and buttons, clears picks left from an
         * earlier dialog, and lists a copy of every contact.
         */
        void show(Activity activity) {

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_for_contact_selection);

            contactListView = (ListView) dialog.findViewById(R.id.lvContact);
            searchInput = (EditText) dialog.findViewById(R.id.etSelectContact);
            searchInput.requestFocus();
            emptyView = (TextView) dialog.findViewById(R.id.tv_empty_compare_contact);
            clearButton = (ImageView) dialog.findViewById(R.id.imgCancel);
            // doneButton is a static fragment field, so it always points at the button of the most
            // recently opened dialog.
            doneButton = (Button) dialog.findViewById(R.id.btn_done);
            cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

            searchInput.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // A contact is skipped when the typed text is longer than both its name and
                    // its number, since it cannot be a substring of either.
                    int textlength = s.length();
                    ArrayList<ContactDetailsItem> tempArrayList = new ArrayList<ContactDetailsItem>();
                    for (ContactDetailsItem c : allContacts) {
                        if (c != null) {
                            String input = s.toString().toLowerCase(Locale.getDefault());
                            if ((textlength > c.getName().length()) && (textlength > c.getPhoneNumber().length())) {
                                continue;
                            }
                            // Whitespace is removed from the number only, so typing "98765"
                            // matches a number stored as "98 765".
                            String phoneNumber = c.getPhoneNumber().toLowerCase(Locale.getDefault()).replaceAll("\\s+", "");
                            if (c.getName().toLowerCase(Locale.getDefault()).contains(input) || phoneNumber.contains(input)) {
                                tempArrayList.add(c);
                            }
                        }
                    }


                    // A new adapter is built on every keystroke. The empty view set in show stays
                    // attached, so a search with no matches shows it.
                    contactAdapter = new ContactSelectionAdapter(getActivity(), tempArrayList, dialog);
                    contactListView.setAdapter(contactAdapter);

                }

                // The clear icon is visible whenever the box holds any text, including only
                // spaces, and hidden only when it is empty.
                public void afterTextChanged(Editable s) {
                    if (searchInput.getText().toString().length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else if (searchInput.getText().toString().trim().length() == 0) {
                        clearButton.setVisibility(View.GONE);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }
            });

            clearButton.setOnClickListener(v -> clearSearch(dialog, v));
            cancelButton.setOnClickListener(v -> closeDialog(dialog, v));
            doneButton.setOnClickListener(v -> confirmSelection(dialog, v));

            // Each dialog session starts with no picks, so Done counts only what was ticked in
            // this dialog.
            if (ContactSelectionAdapter.selectedContacts != null && ContactSelectionAdapter.selectedContacts.size() > 0) {
                ContactSelectionAdapter.selectedContacts.clear();
            }
            contactAdapter = new ContactSelectionAdapter(getActivity(), new ArrayList<>(allContacts), dialog);
            contactListView.setAdapter(contactAdapter);
            contactListView.setEmptyView(emptyView);

            // Showing a dialog for an activity that is finishing or gone can fail with a window
            // error, so it is skipped in that case.
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

        }
    }

    /**
     * Fills null dates first, so after this call fromDate and toDate are concrete. For example,
     * "Till date" becomes the earliest call date through today. The name and number lists are
     * refilled only when from is on or before to; otherwise, or when parsing fails, they stay
     * empty after the clear.
     */
    private void loadCompareContacts() {
        selectedNames.clear();
        selectedNumbers.clear();

        // collect names and numbers only when fromDate <= toDate
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        if (callData == null) callData = CallLogDbHelper.getInstance(getActivity());
        if (fromDate == null) fromDate = callData.getEarliestCallDate();
        if (toDate == null) toDate = outputFormat.format(new Date(System.currentTimeMillis()));

        try {
            // This local minDate shadows the field of the same name and holds the parsed fromDate.
            Date minDate = outputFormat.parse(fromDate.toString());
            if (minDate.before(outputFormat.parse(toDate.toString())) || minDate.equals(outputFormat.parse(toDate.toString()))) {
                for (int i = 0; i < selectedContacts.size(); i++) {
                    selectedNames.add(selectedContacts.get(i).getName());
                    selectedNumbers.add(selectedContacts.get(i).getPhoneNumber());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * minDate is computed once, by converting the earliest call date to locale text and back to
     * ISO before parsing. The two icons then open pickers with the bounds described below.
     */
    private void setupDateButtons() {
        if (minDate == null) {
            if (callData == null) callData = CallLogDbHelper.getInstance(getContext());
            minDate = DateUtils.parseIsoDate(DateUtils.convertLocalToIsoDate(getContext(), DateUtils.formatDateLocale(getContext(),callData.getEarliestCallDate())));
        }

        fromDateIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar = Calendar.getInstance();

                // The "from" picker opens at the day shown in the from field. If that text cannot
                // be converted, the calendar stays at the current time.
                String fromDateText = DateUtils.convertLocalToIsoDate(getContext(), fromDateView.getText().toString()); // "yyyy-MM-dd"
                if (fromDateText != null && !fromDateText.isEmpty()) {
                    long m = DateUtils.parseMillis("yyyy-MM-dd", fromDateText);
                    calendar.setTimeInMillis(m);
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                // The allowed "from" range runs from the earliest call date to now.
                if (minDate != null)
                    datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
                // Set after show. dateSetListener reads it to know which field the picked day
                // belongs to.
                pickingField = 1;
            }
        });
        toDateIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar = Calendar.getInstance();

                // The "to" picker opens at toDate, or at the current time when toDate is null or
                // empty.
                if (toDate != null && !toDate.isEmpty()) {
                    long m = DateUtils.parseIsoDate(toDate).getTime();
                    calendar.setTimeInMillis(m);
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

                // restrict minDate to the selected fromDate ("yyyy-MM-dd")
                if (fromDate != null && !fromDate.isEmpty()) {
                    long fromMillis = DateUtils.parseMillis("yyyy-MM-dd", fromDate);
                    // This reuses the shared calendar field, which dateSetListener later writes
                    // the picked year, month and day into. Only the day matters, because the
                    // result is formatted as "yyyy-MM-dd".
                    calendar.setTimeInMillis(fromMillis);
                    datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
                } else if (minDate != null) {
                    // fallback: earliest call date
                    datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
                }

                datePickerDialog.show();
                pickingField = 2;
            }
        });

    }

    /**
     * Shared by both pickers, it writes the picked day into the calendar field created when an
     * icon was tapped. A day after today or before the earliest call date resets the active field
     * to that boundary in red and shows a hint. A day on the wrong side of the other field is
     * refused with a hint and the field keeps its value. An accepted day is shown in gray and
     * written to fromDate or toDate.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            if (callData == null) callData = CallLogDbHelper.getInstance(getActivity());
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            String date = outputFormat.format(calendar.getTime());
            String todayDate = outputFormat.format(new Date(System.currentTimeMillis()));
            String dateLocal = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
            // Lower bound for both fields; for example, picking any day before it for "from" sets
            // the from field to this day.
            String storedCallLogDate = callData.getEarliestCallDate();

            try {
                Date today = outputFormat.parse(todayDate);
                Date earliestDate = outputFormat.parse(storedCallLogDate);
                if (today.before(outputFormat.parse(date)) || earliestDate.after(outputFormat.parse(date))) {
                    if (pickingField == 1) {
                        fromDateView.setText(DateUtils.formatDateLocale(getContext(), storedCallLogDate));
                        fromDateView.setTextColor(Color.RED);
                        fromDate = DateUtils.convertLocalToIsoDate(getContext(), fromDateView.getText().toString());
                        Toast.makeText(getActivity(), "Select date between " + DateUtils.formatDateLocale(getContext(), storedCallLogDate) + " and " + DateUtils.formatDateLocale(getContext(), todayDate), Toast.LENGTH_LONG).show();

                    } else if (pickingField == 2) {
                        // For "to", an out-of-range pick falls back to today.
                        toDateView.setText(DateUtils.formatDateLocale(getContext(), todayDate));
                        toDateView.setTextColor(Color.RED);
                        toDate = DateUtils.convertLocalToIsoDate(getContext(), toDateView.getText().toString());
                        Toast.makeText(getActivity(), "Select date between " + DateUtils.formatDateLocale(getContext(), storedCallLogDate) + " and " + DateUtils.formatDateLocale(getContext(), todayDate), Toast.LENGTH_LONG).show();

                    }
                } else {
                    if (pickingField == 1) {
                        // This local minDate shadows the field and holds the current "to" day;
                        // "from" is accepted when it is on or before that day.
                        Date minDate = outputFormat.parse(DateUtils.convertLocalToIsoDate(getContext(), toDateView.getText().toString().trim()));
                        if (minDate.after(outputFormat.parse(date)) || minDate.equals(outputFormat.parse(date))) {
                            fromDateView.setText(DateUtils.formatDateLocale(getContext(), date));
                            fromDateView.setTextColor(Color.GRAY);
                            fromDate = DateUtils.convertLocalToIsoDate(getContext(), fromDateView.getText().toString());
                        } else {
                            Toast.makeText(getActivity(), "Select \"FromDate\" before todate " + DateUtils.formatDateLocale(getContext(), toDateView.getText().toString().trim()), Toast.LENGTH_LONG).show();
                        }
                    } else if (pickingField == 2) {
                        // Here the local holds the current "from" day; "to" is accepted when it is
                        // on or after that day.
                        Date minDate = outputFormat.parse(DateUtils.convertLocalToIsoDate(getContext(), fromDateView.getText().toString().trim()));
                        if (minDate.before(outputFormat.parse(date)) || minDate.equals(outputFormat.parse(date))) {
                            toDateView.setText(DateUtils.formatDateLocale(getContext(), date));
                            toDateView.setTextColor(Color.GRAY);
                            toDate = DateUtils.convertLocalToIsoDate(getContext(), toDateView.getText().toString());
                        } else {
                            Toast.makeText(getActivity(), "Select \"ToDate\" after fromDate " + DateUtils.formatDateLocale(getContext(), fromDateView.getText().toString().trim()), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    };

    /**
     * Used when only one contact is selected, because a comparison needs at least two.
     */
    private static void hideCompareControls() {
        compareButton.setVisibility(View.GONE);
        spinnerLayout.setVisibility(View.GONE);
        cardView.setVisibility(View.GONE);
    }

    /**
     * Chooses the visible controls from the selection size. More than four contacts hides the add
     * row. Two to four show both the add row and the date inputs, one hides the compare controls,
     * and zero hides only reset. todayDate and callData are set first because showDateInputs reads
     * both.
     */
    public static void updateSelectionView(Context context) {

        callData = CallLogDbHelper.getInstance(context);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        todayDate = outputFormat.format(new Date(System.currentTimeMillis()));

        if (selectedContacts.size() > 4) {
            contactAddLayout.setVisibility(View.GONE);
            resetButton.setVisibility(View.VISIBLE);
            // For example, with five contacts the add row disappears but compare and the dates
            // stay available.
            showDateInputs(context); // show the date and spinner layout
        } else if (selectedContacts.size() > 1) {
            contactAddLayout.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            showDateInputs(context); // show the date and spinner layout
        } else if (selectedContacts.size() == 1) {
            contactAddLayout.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            hideCompareControls(); // hide the compare button and date layout
        } else {
            resetButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resets both fields to the earliest call date and today each time, and keeps the custom card
     * hidden until "Custom" is chosen.
     */
    private static void showDateInputs(Context context) {
        compareButton.setVisibility(View.VISIBLE);
        spinnerLayout.setVisibility(View.VISIBLE);
        cardView.setVisibility(View.GONE);
        fromDateView.setText(DateUtils.formatDateLocale(context, callData.getEarliestCallDate()));
        toDateView.setText(DateUtils.formatDateLocale(context, todayDate));
    }

    /**
     * Must run before any other setup, since the static helpers and listeners dereference these
     * fields.
     */
    private void bindViews() {
        selectedContactList = rootView.findViewById(R.id.lst_selected_contact);
        ViewPager viewPager = rootView.findViewById(R.id.pager);
        contactAddLayout = rootView.findViewById(R.id.llContactAdd);
        cardView = rootView.findViewById(R.id.card_view);
        compareLayout = rootView.findViewById(R.id.llCompare);
        fromDateIcon = rootView.findViewById(R.id.btnFrom);
        fromDateView = rootView.findViewById(R.id.edtFrom);
        toDateIcon = rootView.findViewById(R.id.btnTo);
        toDateView = rootView.findViewById(R.id.edtTo);
        dateRangeSpinner = rootView.findViewById(R.id.spinner);
        spinnerLayout = rootView.findViewById(R.id.llSpinner);
        compareButton = rootView.findViewById(R.id.btnCompare);
        resetButton = rootView.findViewById(R.id.btnReset);
        contactSelectLayout = rootView.findViewById(R.id.llContactSelect);
        mainLayout = rootView.findViewById(R.id.llMain);

    }

    /**
     * Requires selectedContactAdapter, which onCreateView creates. The height refit is repeated
     * because the row count may have changed.
     */
    public static void refreshContactList() {
        selectedContactAdapter.notifyDataSetChanged();
        fitListViewHeight(selectedContactList);
    }

    /**
     * Returns the screen to its starting state. Moving the spinner back to "Till date" makes the
     * listener null both dates when the selection actually changes.
     */
    private void resetSelection() {
        selectedContacts.clear();

        refreshContactList();
        contactSelectLayout.setVisibility(View.VISIBLE);
        contactAddLayout.setVisibility(View.VISIBLE);
        spinnerLayout.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        compareLayout.setVisibility(View.GONE);
        cardView.setVisibility(View.GONE);
        compareButton.setVisibility(View.GONE);

        //setting defaulted index of Date dropdown
        dateRangeSpinner.setSelection(4);

        // Clear remembered custom range
        hasSavedRange = false;
        savedFromDate = "";
        savedToDate = "";
    }

    /**
     * Measures every row unconstrained and adds dividers between rows. For example, three 60px
     * rows with 2px dividers give 60×3 + 2×2 = 184. With no rows the height is 0, because Math.max
     * keeps the divider count from going negative.
     */
    private static void fitListViewHeight(ListView listView) {

        // sum the heights of all list items
        int totalHeight = 0;
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // Change Height of ListView
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order below matters: views are bound before listeners, the spinner and the adapters
        // use them, and hideCompareViews runs before updateSelectionView re-shows what the
        // selection needs.
        rootView = inflater.inflate(R.layout.compare_fragment, container, false);

        bindViews();
        contactAddLayout.setOnClickListener(CompareFragment.this);
        setupRangeSpinner();
        resetButton.setOnClickListener(CompareFragment.this);
        compareButton.setOnClickListener(CompareFragment.this);
        mainLayout.setOnClickListener(CompareFragment.this);
        hideCompareViews();

        // Loaded each time the view is created, so the picker reflects the database at that
        // moment.
        allContacts = CallLogDbHelper.getInstance(getActivity()).getAllContacts();

        // The adapter wraps the static selectedContacts list itself, so clear and addAll on it
        // appear after notifyDataSetChanged.
        selectedContactAdapter = new SelectedContactAdapter(getActivity(), selectedContacts);
        selectedContactList.setAdapter(selectedContactAdapter);
        fitListViewHeight(selectedContactList);
        updateSelectionView(getContext());
        setupDateButtons();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 131 && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Dispatches clicks from the reset button, the add-contact row and the compare button.
        // mainLayout is registered too, but no case here handles it.
        switch (v.getId()) {
            case R.id.btnReset:
                resetSelection();
                break;
            case R.id.llContactAdd:
                ContactPicker contactSelect = new ContactPicker();
                contactSelect.show(getActivity());
                // Opening the picker moves the range back to "Till date".
                dateRangeSpinner.setSelection(4);

                break;
            case R.id.btnCompare:
                // collect the selected names and numbers
                loadCompareContacts();

                // remember custom range if Custom selected
                if (dateRangeSpinner.getSelectedItem().equals("Custom")) {
                    // Saved so that choosing "Custom" again restores this range instead of the
                    // field defaults.
                    hasSavedRange = true;
                    savedFromDate = fromDate;
                    savedToDate = toDate;
                } else {
                    hasSavedRange = false;
                    savedFromDate = "";
                    savedToDate = "";
                }

                Fragment currentFragment = new CompareCallsFragment();
                Bundle args1 = new Bundle();
                // Only the two dates travel in the Bundle, as "yyyy-MM-dd" strings. The contacts
                // are left in the static selectedNames and selectedNumbers lists.
                args1.putString("fromdate_str", fromDate);
                args1.putString("todate_str", toDate);
                currentFragment.setArguments(args1);
                ((MainActivity) getActivity()).showFragment(currentFragment, false, "Compare", true);
                break;
        }
    }
}
