/*
 * Builds the filter screen for a single-contact call report. The user picks one contact through a
 * searchable dialog, chooses either all dates or a custom from/to range kept between the earliest
 * logged call and today, and ticks call types. onCreateView wires the views, loads every contact
 * from CallLogDbHelper and applies the defaults. After that, clicks, checkbox changes and the date
 * callback keep the shared fields startDate, endDate, callTypes and selectedContacts up to date.
 * submitReport checks those fields, saves a custom range in static fields so a later instance can
 * restore it, and passes a Bundle to ContactReportFragment through MainActivity.
 */
package app.dialer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.adapter.ContactDisplayAdapter;
import app.adapter.ContactListAdapter;
import app.calllog.db.CallLogDbHelper;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.model.ContactDetailsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static app.call.util.DateUtils.convertLocalToIsoDate;
import static app.call.util.DateUtils.formatDateLocale;
import static app.call.util.DateUtils.formatNow;
import static app.call.util.DateUtils.parseIsoDate;

//**************************************** Contact Summary Report Fragment ********************************************

public class ContactSummaryFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Static, so the last submitted custom range outlives this fragment instance and
     * enableCustomRange can restore it on the next one; submitReport and the Reset button set it
     * and the two date strings below together.
     */
    public static boolean isCustomRange;
    public static String customStartDate;
    public static String customEndDate;
    /**
     * Call type labels in checkbox order, kept in step by onCheckedChanged and sent unchanged to
     * the report as "call_type"; the same label can appear twice if a checkbox is set checked
     * while its label is already present.
     */
    public ArrayList<String> callTypes = new ArrayList<>();
    /**
     * Holds at most one contact, because onContactSelected clears it before adding; submitReport
     * reads only index 0.
     */
    private final ArrayList<ContactDetailsItem> selectedContacts = new ArrayList<>();
    // ---------------- Views ----------------
    private View rootView;

    // Contact layout
    private LinearLayout contactListLayout;
    private LinearLayout addContactLayout;
    private ListView contactListView;

    // Date ranges
    private ImageView fromIcon, toIcon;
    private TextView fromDateView, toDateView;
    private LinearLayout fromLayout, toLayout;

    // Call type filters
    private CheckBox incomingCheck, outgoingCheck, missedCheck, rejectedCheck;


    // Actions
    private Button resetButton, viewButton;

    private RadioGroup rangeGroup;
    private RadioButton allRangeButton;

    /**
     * Adapter for the selected-contact row; it is given this fragment, and it shares the
     * selectedContacts list, so after the list changes it only needs notifyDataSetChanged.
     */
    private ContactListAdapter selectedAdapter;
    private ContactDisplayAdapter contactsAdapter;
    /**
     * Loaded once in onCreateView and never changed afterwards; the picker dialog filters copies
     * of it, so searching does not alter this list.
     */
    private ArrayList<ContactDetailsItem> allContacts = new ArrayList<>();
    private ContactSelectionDialog contactDialog;   // your custom picker dialog
    /**
     * Shared between onClick and dateSetListener: onClick seeds it from the current start or end
     * date, and the listener then overwrites year, month and day with the picked values.
     */
    private Calendar calendar;

    CallLogDbHelper callLogRepository;
    private String startDate, endDate;
    /**
     * Earliest call date, parsed from startDate in setDefaultDates; used as the lower bound of the
     * From picker, and of the To picker when no start date is set.
     */
    private Date minDate;

    /**
     * Checking the boxes fires onCheckedChanged, which may add labels. Clearing the list
     * afterwards and adding all four again leaves exactly one copy of each, whatever the list held
     * before.
     */
    private void selectAllCallTypes() {
        incomingCheck.setChecked(true);
        outgoingCheck.setChecked(true);
        missedCheck.setChecked(true);
        rejectedCheck.setChecked(true);

        callTypes.clear();
        callTypes.add("Incoming");
        callTypes.add("Outgoing");
        callTypes.add("Missed");
        callTypes.add("Rejected");
    }

    // ---------------- Lifecycle ----------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root must exist before findViews, and every later step here uses the fields
        // that findViews sets.
        rootView = inflater.inflate(R.layout.fragment_contact_summary, container, false);

        findViews();
        initCallLogRepository();
        // Needs callLogRepository, so initCallLogRepository must run first; the picker dialog
        // searches this list.
        allContacts = callLogRepository.getAllContacts();
        updateContactListVisibility();
        // Must come before disableCustomRange: setOnClickListener makes the From and To layouts
        // clickable again, and disableCustomRange then switches that back off for the All range.
        setClickListeners();

        selectedAdapter = new ContactListAdapter(getActivity(), selectedContacts, this);
        contactListView.setAdapter(selectedAdapter);
        // Sizes the list to its rows now, while selectedContacts is still empty; onContactSelected
        // and clearSelectedContacts size it again after each change.
        setListViewHeight(contactListView);

        setRangeListener();
        // Call types and range are set last, after all listeners exist, so the start state is four
        // checked types, the All range and default dates.
        selectAllCallTypes();
        disableCustomRange();
        return rootView;
    }

    /**
     * Greys out and locks the From and To fields, then resets both dates to earliest call through
     * today. If All was not already checked, setChecked fires the group listener and this method
     * runs once more; that nested call finds the button already checked, so it goes no deeper.
     */
    private void disableCustomRange() {
        allRangeButton.setChecked(true);
        toIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.disable));
        fromIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.disable));
        toLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorDullWhite));
        fromLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorDullWhite));
        toLayout.setClickable(false);
        fromLayout.setClickable(false);
        setDefaultDates();

    }

    /**
     * Colours and unlocks the date fields. It swaps in the saved custom range only when an earlier
     * submit stored one; otherwise the defaults set by disableCustomRange stay in place.
     */
    private void enableCustomRange() {
        toIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        fromIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        toLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.card_border));
        fromLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.card_border));
        toLayout.setClickable(true);
        fromLayout.setClickable(true);
        if (isCustomRange) {
            startDate = customStartDate;
            endDate = customEndDate;
            fromDateView.setText(DateUtils.formatDateLocale(getContext(), customStartDate));
            toDateView.setText(DateUtils.formatDateLocale(getContext(), customEndDate));
        }
    }

    private void setRangeListener() {
        rangeGroup.setOnCheckedChangeListener((group, checkedId) -> onRangeSelected(group, checkedId));
    }

    /**
     * Only the two known radio ids are handled; any other id does nothing.
     */
    private void onRangeSelected(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbAll:
                disableCustomRange();
                break;

            case R.id.rbCustom:
                enableCustomRange();
                break;
        }
    }

    /**
     * Obtained through getInstance with the activity; dateSetListener also creates it on demand if
     * it is still null when a date is picked.
     */
    private void initCallLogRepository() {
        callLogRepository = CallLogDbHelper.getInstance(getActivity());
    }


    private void setClickListeners() {
        addContactLayout.setOnClickListener(this);
        fromLayout.setOnClickListener(this);
        toLayout.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        viewButton.setOnClickListener(this);


        incomingCheck.setOnCheckedChangeListener(this);
        outgoingCheck.setOnCheckedChangeListener(this);
        missedCheck.setOnCheckedChangeListener(this);
        rejectedCheck.setOnCheckedChangeListener(this);
    }

    /**
     * Looks up every view by id in rootView. The custom radio button and card are looked up into
     * locals and not kept.
     */
    private void findViews() {
        // Contact layout
        addContactLayout = rootView.findViewById(R.id.llContactAdd);
        // Date layout
        fromIcon = rootView.findViewById(R.id.btnFrom);
        fromDateView = rootView.findViewById(R.id.edtFrom);
        toIcon = rootView.findViewById(R.id.btnTo);
        toDateView = rootView.findViewById(R.id.edtTo);
        fromLayout = rootView.findViewById(R.id.llFrom);
        toLayout = rootView.findViewById(R.id.llTo);
        // Actions
        viewButton = rootView.findViewById(R.id.btnView);
        resetButton = rootView.findViewById(R.id.btnReset);
        //list
        contactListView = rootView.findViewById(R.id.lst_selected_contact);
        rangeGroup = rootView.findViewById(R.id.radioGroup);
        allRangeButton = rootView.findViewById(R.id.rbAll);
        RadioButton customRangeButton = rootView.findViewById(R.id.rbCustom);
        CardView customRangeLayout = rootView.findViewById(R.id.custom_range);
        contactListLayout = rootView.findViewById(R.id.ll_contactList);

        incomingCheck = rootView.findViewById(R.id.chIncoming);
        outgoingCheck = rootView.findViewById(R.id.chOutgoing);
        missedCheck = rootView.findViewById(R.id.chMissed);
        rejectedCheck = rootView.findViewById(R.id.chRejected);
    }

    /**
     * Checks a date picked for the From or To field, chosen by pickerTarget. It works on
     * "yyyy-MM-dd" strings, parsed back to Dates, so every comparison is to the day. A date after
     * today or before the earliest call is replaced by the matching boundary, shown in red, and
     * explained in a toast. An in-range date is accepted in grey only if it keeps From on or
     * before To.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The listener can fire while the repository is still null, so it is fetched here
            // before getEarliestCallDate is called.
            if (callLogRepository == null) {
                callLogRepository = CallLogDbHelper.getInstance(getActivity());
            }
            // Formatting and then parsing with this one pattern drops the time of day, so the
            // equals checks below compare whole days.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String date = sdf.format(calendar.getTime());
            String todateString = sdf.format(new Date(System.currentTimeMillis()));
            String currentdate = sdf.format(new Date());

            // The earliest logged call date as an ISO string; the picked date may not fall before
            // it.
            String beforeTwoMonth = callLogRepository.getEarliestCallDate();
            try {
                Date tdate = sdf.parse(todateString);
                Date bdate = sdf.parse(beforeTwoMonth);
                // The picked date is out of range if today is before it or the earliest call is
                // after it; both boundary days themselves count as in range.
                if (tdate.before(sdf.parse(date)) || bdate.after(sdf.parse(date))) {

                    // An out-of-range From is clamped to the earliest call date, and an
                    // out-of-range To to today. startDate or endDate is read back from the shown
                    // text, so it always matches what the field displays.
                    if (pickerTarget == 1) {
                        fromDateView.setText(formatDateLocale(getContext(), beforeTwoMonth));
                        fromDateView.setTextColor(Color.RED);
                        startDate = convertLocalToIsoDate(getContext(), fromDateView.getText().toString());

                        Toast.makeText(getActivity(), "Select date between " + formatDateLocale(getContext(), beforeTwoMonth) + " and " + formatDateLocale(getContext(), todateString), Toast.LENGTH_LONG).show();

                    } else if (pickerTarget == 2) {
                        toDateView.setText(formatDateLocale(getContext(), todateString));
                        toDateView.setTextColor(Color.RED);
                        endDate = convertLocalToIsoDate(getContext(), toDateView.getText().toString());
                        Toast.makeText(getActivity(), "Select date between " + formatDateLocale(getContext(), beforeTwoMonth) + " and " + formatDateLocale(getContext(), todateString), Toast.LENGTH_LONG).show();

                    }
                } else {
                    // For From, the value named fromDate is parsed from the To field; the picked
                    // day is kept only if it is on or before that To day. For example, with To on
                    // day 20, picking day 20 or day 15 is accepted, and day 25 shows the toast and
                    // leaves From unchanged.
                    if (pickerTarget == 1) {

                        Date fromDate = sdf.parse(convertLocalToIsoDate(getContext(), toDateView.getText().toString().trim()));
                        if (fromDate.after(sdf.parse(date)) || fromDate.equals(sdf.parse(date))) {
                            fromDateView.setText(formatDateLocale(getContext(), date));
                            fromDateView.setTextColor(Color.GRAY);
                            startDate = convertLocalToIsoDate(getContext(), fromDateView.getText().toString());
                        } else {
                            Toast.makeText(getActivity(), "Select \"FromDate\" before todate " + formatDateLocale(getContext(), toDateView.getText().toString().trim()), Toast.LENGTH_LONG).show();
                        }

                    } else if (pickerTarget == 2) {
                        // For To, the value named toDate is parsed from the From field; the picked
                        // day is kept only if it is on or after that From day. A rejected pick
                        // keeps the old endDate.
                        Date toDate = sdf.parse(convertLocalToIsoDate(getContext(), fromDateView.getText().toString().trim()));
                        if (toDate.before(sdf.parse(date)) || toDate.equals(sdf.parse(date))) {

                            toDateView.setText(formatDateLocale(getContext(), date));
                            toDateView.setTextColor(Color.GRAY);
                            endDate = convertLocalToIsoDate(getContext(), toDateView.getText().toString());
                        } else {
                            Toast.makeText(getActivity(), "Select \"ToDate\" after fromDate " + formatDateLocale(getContext(), fromDateView.getText().toString().trim()), Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } catch (Exception e) {
                // Any parse failure is only logged; fields that were not yet updated keep their
                // earlier values.
                e.printStackTrace();
            }
        }
    };

    /**
     * Set by onClick just after the picker is shown, which still comes before the user can pick a
     * date; 0 matches neither branch of the listener.
     */
    int pickerTarget = 0; // 1 = from, 2 = to

    /*---------------------------- date picker ends ---------------------------------*/

    /*---------------------------- contact picker starts ---------------------------------*/
    public void showContactPicker() {
        // A new dialog object each time; onContactSelected dismisses the one held here.
        contactDialog = new ContactSelectionDialog();
        contactDialog.show(getActivity());
    }


    /**
     * Takes a chosen contact from outside this method and makes it the only selected contact.
     * contactDialog must already exist, because it is dismissed first.
     */
    public void onContactSelected(ContactDetailsItem contact) {

        contactDialog.dismissDialog();

        MainActivity.hideKeyboard(getActivity());
        addContactLayout.setVisibility(View.GONE);
        contactListLayout.setVisibility(View.VISIBLE);
        // Clearing before adding limits the selection to one contact, so picking again replaces
        // the earlier choice.
        if (selectedContacts != null && selectedContacts.size() > 0) {
            selectedContacts.clear();
        }
        selectedContacts.add(contact);
        selectedAdapter.notifyDataSetChanged();
        // Resizes the list after the adapter refresh so that the new row is fully visible.
        setListViewHeight(contactListView);

    }


    /*---------------------------- contact picker ends ---------------------------------*/

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {


        // Adds the label when a box is checked and removes it when unchecked. remove drops only
        // the first matching entry, so a label added twice needs two unchecks to disappear.
        switch (compoundButton.getId()) {
            case R.id.chIncoming:
                if (isChecked) {
                    callTypes.add("Incoming");
                } else {
                    if (callTypes != null) {
                        callTypes.remove("Incoming");
                    }
                }
                break;
            case R.id.chOutgoing:
                if (isChecked) {
                    callTypes.add("Outgoing");
                } else {
                    if (callTypes != null) {
                        callTypes.remove("Outgoing");
                    }
                }
                break;

            case R.id.chMissed:
                if (isChecked) {
                    callTypes.add("Missed");
                } else {
                    if (callTypes != null) {
                        callTypes.remove("Missed");
                    }
                }
                break;

            case R.id.chRejected:
                if (isChecked) {
                    callTypes.add("Rejected");
                } else {
                    if (callTypes != null) {
                        callTypes.remove("Rejected");
                    }
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 130: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    int i = grantResults[0];
                }
            }
        }
    }

    @Override
    public void onClick(View view) {


        // Each clickable view is told apart by its id; the date layouts only receive clicks while
        // the custom range is enabled.
        switch (view.getId()) {
            case R.id.llContactAdd:
                showContactPicker();
                break;

            // Reset empties the selection, returns to the All range with default dates, checks all
            // four types, and forgets the saved custom range so that a later enableCustomRange
            // keeps the defaults.
            case R.id.btnReset:
                clearSelectedContacts();
                disableCustomRange();
                selectAllCallTypes();
                isCustomRange =false;
                customStartDate="";
                customEndDate="";
                break;

            case R.id.btnView:

                submitReport();
                break;


            case R.id.llFrom:
                // A fresh Calendar starts at now and is moved to the current startDate when one
                // exists, so the picker opens on the date shown.
                calendar = Calendar.getInstance();

                if (startDate != null && !startDate.isEmpty()) {
                    calendar.setTimeInMillis(DateUtils.parseMillis("yyyy-MM-dd", startDate));
                }

                DatePickerDialog fromDatePicker = new DatePickerDialog(getActivity(), dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                // The From picker runs from the earliest call date through today; the listener
                // checks the picked date again against the same limits.
                if (minDate != null) {
                    fromDatePicker.getDatePicker().setMinDate(minDate.getTime());
                }
                fromDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
                fromDatePicker.show();

                // Set after show, which still comes before the user can pick, so the listener
                // knows which field to update.
                pickerTarget = 1; // mark as FROM picker
                break;

            case R.id.llTo:
                // Opens on the current endDate when one exists, otherwise on today.
                calendar = Calendar.getInstance();

                if (endDate != null && !endDate.isEmpty()) {
                    calendar.setTimeInMillis(DateUtils.parseMillis("yyyy-MM-dd", endDate));
                }
                DatePickerDialog toDatePicker = new DatePickerDialog(getActivity(), dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // The Calendar is used again after the dialog already took its opening date, so
                // moving it to startDate only sets the lower bound: To cannot go before From.
                // minDate is used only when no start date is set.
                if (startDate != null && !startDate.isEmpty()) {
                    calendar.setTimeInMillis(DateUtils.parseMillis("yyyy-MM-dd", startDate));
                    toDatePicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
                } else if (minDate != null) {
                    toDatePicker.getDatePicker().setMinDate(minDate.getTime());
                }
                toDatePicker.getDatePicker().setMaxDate(new Date().getTime());
                toDatePicker.show();
                pickerTarget = 2; // mark as TO picker
                break;

        }

    }

    /**
     * Checks, in order, that a contact is selected, that both dates are set and that at least one
     * call type is checked, and shows a toast for the first check that fails. When all pass, it
     * saves or clears the static custom range to match the radio choice and opens the report.
     */
    private void submitReport() {

        if (selectedContacts != null && selectedContacts.size() > 0) {
            // Only null is checked here; an empty string passes and is sent on unchanged.
            if (startDate == null || endDate == null) {
                showToast("Please select from date and to date");
            } else if (!(outgoingCheck.isChecked() || missedCheck.isChecked()
                    || incomingCheck.isChecked() || rejectedCheck.isChecked())) {

                showToast("Please select call type");
            } else {

                // Only a custom choice is saved in the statics; the All choice clears them so the
                // next enableCustomRange keeps the defaults.
                if (rangeGroup.getCheckedRadioButtonId() == R.id.rbCustom) {

                    isCustomRange = true;
                    customStartDate = startDate;
                    customEndDate = endDate;
                } else {
                    isCustomRange = false;
                    customStartDate = "";
                    customEndDate ="";

                }
                //   fragment call
                String phoneNO = selectedContacts.get(0).getPhoneNumber();
                Bundle bundle = new Bundle();

                // The raw number is passed through CallUtils.getValidNumber together with
                // MainActivity.userList before it is stored, so the report receives that
                // function's form of the number.
                bundle.putString("phoneNO", CallUtils.getValidNumber(getActivity(),phoneNO,null,MainActivity.userList));
                bundle.putString("name", selectedContacts.get(0).getName());
                bundle.putString("start_date", startDate);
                bundle.putString("end_date", endDate);
                bundle.putStringArrayList("call_type", callTypes);
                // A country code of 0 or below is sent as an empty string; any other value is sent
                // as its decimal text.
                bundle.putString("countryCode", selectedContacts.get(0).getCountryCode() > 0 ? String.valueOf(selectedContacts.get(0).getCountryCode()) : "");
                // The cast below requires the host activity to be MainActivity; the title shown is
                // the contact's name.
                Fragment fragment = new ContactReportFragment();
                fragment.setArguments(bundle);
                ((MainActivity) getActivity()).showFragment(fragment, false, selectedContacts.get(0).getName() + "", true);


            }
        } else {
            showToast("Please select contact");
        }

    }

    private void showToast(String str) {
        Toast.makeText(getActivity(), str + "", Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when no contact is selected; otherwise it empties the list, refreshes and
     * resizes it, and switches back to the add-contact layout.
     */
    private void clearSelectedContacts() {
        if (selectedContacts != null && selectedContacts.size() > 0) {
            selectedContacts.clear();
            selectedAdapter.notifyDataSetChanged();
            setListViewHeight(contactListView);
            updateContactListVisibility();
        }
    }

    // ---------------- UI Helpers ----------------

    private void setDefaultDates() {
        // From shows the earliest call date and To shows today, both in the locale display format.
        fromDateView.setText(formatDateLocale(getContext(), callLogRepository.getEarliestCallDate()));
        toDateView.setText(formatDateLocale(getContext(), formatNow("yyyy-MM-dd")));

        // startDate and endDate are read back from the shown text, so they pass through the same
        // display-to-ISO conversion that the listener uses.
        startDate = convertLocalToIsoDate(getContext(), fromDateView.getText().toString());
        endDate = convertLocalToIsoDate(getContext(), toDateView.getText().toString());
        // Computed from the freshly reset startDate, so every return to the All range updates the
        // picker lower bound to the current earliest call.
        minDate = parseIsoDate(startDate);
    }

    // ****************************************Contact Dialog ****************************************
    public class ContactSelectionDialog {
        /**
         * Each show call creates a new Dialog and new view references; dismissDialog and the
         * button handlers act on the latest one.
         */
        Dialog dialog;
        TextView emptyView;
        ListView contactListView;
        Button cancelButton, doneButton;
        EditText searchInput;
        ImageView clearSearchIcon;


        /**
         * Builds a title-less dialog listing all contacts, with a live search box. Every keystroke
         * rebuilds the adapter from the filtered results, and the empty view appears when nothing
         * matches.
         */
        void show(Activity activity) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_for_contact_selection);//set layout
            contactListView = dialog.findViewById(R.id.lvContact);
            searchInput = dialog.findViewById(R.id.etSelectContact);
            emptyView = dialog.findViewById(R.id.tv_empty_compare_contact);
            clearSearchIcon = dialog.findViewById(R.id.imgCancel);
            doneButton = dialog.findViewById(R.id.btn_done);
            cancelButton = dialog.findViewById(R.id.btn_cancel);
            // Both buttons are hidden, so the dialog closes through dismissDialog when a contact
            // is chosen, or by the usual Dialog means.
            doneButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Matches case-insensitively on name, or on phone number with whitespace
                    // removed. An empty query matches every non-null contact, because every string
                    // contains "".
                    int length = s.length();
                    ArrayList<ContactDetailsItem> self = new ArrayList<>();
                    for (ContactDetailsItem contactListItem : allContacts) {
                        if (contactListItem != null) {
                            String keyword = s.toString().toLowerCase(Locale.getDefault());
                            // Quick reject: a query longer than both the name and the raw number
                            // cannot be contained in either. For example, a 6-character query
                            // skips a contact with a 4-character name and a 5-character number.
                            if (length > contactListItem.getName().length() && length > contactListItem.getPhoneNumber().length())
                                continue;
                            // Whitespace is removed from the number only, so "98 76" matches the
                            // query "9876", while the query itself keeps any spaces.
                            String fixedNumber = contactListItem.getPhoneNumber().toLowerCase(Locale.getDefault()).replaceAll("\\s+", "");
                            if (contactListItem.getName().toLowerCase(Locale.getDefault()).contains(keyword) || fixedNumber.contains(keyword)) {
                                self.add(contactListItem);
                            }
                        }

                    }
                    // A new adapter on every change, rather than updating the old one; it gets
                    // this fragment, as in show.
                    contactsAdapter = new ContactDisplayAdapter(getActivity(), self, ContactSummaryFragment.this);

                    contactListView.setAdapter(contactsAdapter);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear icon shows only while the box has text.
                    if (searchInput.getText().toString().length() > 0) {
                        clearSearchIcon.setVisibility(View.VISIBLE);

                    } else if (searchInput.getText().toString().trim().length() == 0) {
                        clearSearchIcon.setVisibility(View.GONE);
                    }

                }
            });

            // The handlers run on the dialog instance built in this call.
            clearSearchIcon.setOnClickListener(v -> onClearClicked(v));
            cancelButton.setOnClickListener(v -> onCancelClicked(v));
            doneButton.setOnClickListener(v -> onDoneClicked(v));
            // Starts from a copy of allContacts, so the dialog opens with every contact listed.
            contactsAdapter = new ContactDisplayAdapter(getActivity(), new ArrayList<>(allContacts), ContactSummaryFragment.this);
            contactListView.setAdapter(contactsAdapter);
            contactListView.setEmptyView(emptyView);
            // Showing a dialog for a finishing or detached activity is skipped; dismissDialog and
            // the button handlers use the same guard.
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
        }

        /**
         * Closes the dialog only while the host activity is alive and the dialog is showing;
         * calling it twice is harmless.
         */
        void dismissDialog() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

        private void onDoneClicked(View v) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

        }

        private void onCancelClicked(View v) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

        }

        /**
         * Setting the text to empty already fires onTextChanged with the full list; the list is
         * then rebuilt from a fresh copy, and show is called again to keep the dialog on screen.
         */
        private void onClearClicked(View v) {

            searchInput.setText("");//delete searched text when user click on cancel button
            ArrayList<ContactDetailsItem> list = new ArrayList<>(allContacts);
            contactsAdapter = new ContactDisplayAdapter(getActivity(), list, ContactSummaryFragment.this);
            contactListView.setAdapter(contactsAdapter);

            contactListView.setEmptyView(emptyView);

            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

        }
    }

    /**
     * Sizes the ListView to the sum of its rows so that every row is visible without scrolling
     * inside the list. Each row is built and measured unconstrained, then one divider height is
     * added per gap. For example, 3 rows of 100 px with 2 px dividers give 300 + 2 × 2 = 304 px.
     */
    private static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        // getView is called with a null convertView, so a new row view is built for each position
        // just to measure it.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Exactly one of the two layouts is visible: the selected list when a contact is chosen,
     * otherwise the add-contact prompt.
     */
    private void updateContactListVisibility() {
        if (selectedContacts != null && selectedContacts.size() > 0) {
            contactListLayout.setVisibility(View.VISIBLE);
            addContactLayout.setVisibility(View.GONE);

        } else {
            contactListLayout.setVisibility(View.GONE);
            addContactLayout.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
