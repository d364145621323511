/*
 * Builds a lead search filter and returns it to the calling screen as result extras. The filter
 * covers name, number, serial number, statuses, tags, a reminder date range, a created date range
 * and a "not contacted since" date. onCreate binds the views and prefills them from the launching
 * intent through readIntentExtras. It also restores the not-contacted state from AppPreferences
 * and loads tags from the server when a connected SIM with a company code is found. The pickers
 * write into shared fields chosen by pickerType, and updateDateLabels draws those fields.
 * submitFilter packs every field into an Intent, saves the not-contacted choice to preferences,
 * sets the result and finishes.
 */
package com.rallevo.callyzerbiz.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.material.datepicker.MaterialCalendar;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.datepicker.OnSelectionChangedListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.FcmTokenReceiver;

import app.adapter.MultiSelectStatusAdapter;
import app.api.ApiCallServices;
import app.calllog.db.CallLogDbHelper;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.NetworkStatus;
import app.call.util.AppPreferences;
import app.dialer.MyLeadFragment;
import app.model.FilterItem;
import app.model.SimDetails;

import mabbas007.tagsedittext.TagsEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class MyLeadAdvanceSearchActivity extends BaseActivity {

    /**
     * Set only by the reset button. When true, back or up navigation calls submitFilter instead of
     * just finishing, as long as hasSavedFilters finds saved filters for the calling screen.
     */
    boolean filterReset = false;
    /**
     * Chosen statuses, sent unchanged in the result under "statusList". onCreate sets it to an
     * empty list, then readIntentExtras replaces it with the intent's list, which is null when the
     * intent has no "statusList" extra. It is public static, so its contents outlive this activity
     * and can be changed from outside it.
     */
    public static ArrayList<String> statusList;
    private String tag = MyLeadAdvanceSearchActivity.class.getSimpleName();
    private Snackbar snackbar;
    private FcmTokenReceiver connectivityReceiver;
    Button addButton, resetButton;
    private AppPreferences sessionPrefs;
    private LinearLayout callbackDateLayout;
    LinearLayout notContactedLayout;
    FrameLayout contentFrame;
    EditText firstNameField, lastNameField, numberField, serialNumberField;
    private ProgressDialog progressDialog;
    RelativeLayout sinceDateLayout;
    TextView sinceDateText;
    ImageView sinceDateIcon;
    private Calendar calendar;
    private RelativeLayout tagsLayout;
    private TextView selectedTagsText;

    RecyclerView notesStatusList;
    CheckBox notContactedCheckBox;
    private TagsEditText tagsEditText;
    /**
     * Tag names loaded from the server and kept across instances because the field is static. When
     * it is null or empty, a tap on the tags row shows a toast instead of opening the picker, and
     * fetchLeadTags may show a progress dialog.
     */
    public static ArrayList<String> tagList;
    private RelativeLayout reminderDateLayout, createdDateLayout;
    private TextView reminderDateText, createdDateText;
    /**
     * Reminder range in epoch millis, set by the range picker or parsed from the intent. Null
     * means that end is unset; submitFilter sends 0 in its place.
     */
    private Long reminderFromDate, reminderToDate;
    private Long createdFromDate, createdToDate;
    /**
     * 1 selects the reminder range, 2 the created range and 3 the not-contacted-since date. Click
     * handlers set it before opening a picker, and every picker callback reads it, so a result
     * lands in the fields of the picker that was opened.
     */
    private int pickerType = 0;
    /**
     * Kept so the Clear button handler can reach the dialog, and so onResume can dismiss a picker
     * still attached.
     */
    private MaterialDatePicker<Pair<Long, Long>> rangePicker;
    /**
     * readIntentExtras overwrites this with the intent's "fromScreen", or "" when that is blank.
     * It is compared with the lead_title and scheduled_calls_title strings to decide which
     * controls show, what reset does and which result code is used.
     */
    String fromScreen = "MyLeadTab";

    /**
     * Filled by loadPhoneAccounts from a connected SIM and sent as the parameters of the tag
     * request.
     */
    private String companyCode = "";
    private String mobileNumber = "";

    /**
     * Connectivity listener set in onResume. It shows the no-internet snackbar when offline and
     * dismisses it only if it is on screen.
     */
    private void updateSnackbar(final boolean isConnected) {
        if (isConnected) {
            if (snackbar.isShown())
                snackbar.dismiss();
        } else
            snackbar.show();
    }

    /**
     * The touch listener returns true for every event, so a touch never reaches the tags edit text
     * itself. A finger lift is passed on as a click on the surrounding layout, which is why the
     * accessibility lint is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTagListeners() {
        tagsLayout.setOnClickListener(this::onTagsClicked);
        tagsEditText.setOnTouchListener(this::onTagsTouched);
    }

    private void onTagsClicked(View v) {
        if (tagList != null && tagList.size() > 0) {
            // The row is made unclickable before the picker starts so another tap is ignored.
            // openTagPicker makes it clickable again right after startActivityForResult.
            tagsLayout.setClickable(false);
            openTagPicker();
        } else
            Toast.makeText(this, "No Tags available", Toast.LENGTH_SHORT).show();
    }

    private boolean onTagsTouched(View v, MotionEvent event) {
        // Acting only on ACTION_UP gives one click per gesture, not one per move event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            tagsEditText.setClickable(false);
            tagsLayout.performClick();
        }
        return true;
    }

    /**
     * Builds a two-column vertical staggered grid from MyLeadFragment.statusOptionsWithBlank. When
     * that list is null or empty, the RecyclerView keeps whatever adapter it had. Reset calls this
     * again so the grid gets a fresh adapter after statusList is cleared.
     */
    private void setupStatusList() {
        if (MyLeadFragment.statusOptionsWithBlank != null && MyLeadFragment.statusOptionsWithBlank.size() > 0) {
            StaggeredGridLayoutManager gaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            notesStatusList.setLayoutManager(gaggeredGridLayoutManager);
            MultiSelectStatusAdapter multiSelectStatusAdapter = new MultiSelectStatusAdapter(this, MyLeadFragment.statusOptionsWithBlank);
            notesStatusList.setAdapter(multiSelectStatusAdapter);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow follows the same submit-or-finish rule as the back button.
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        setTitle(getString(R.string.search));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorWhite));
    }

    /**
     * After a reset, when saved filters exist, this submits the now-cleared filter so the caller
     * receives it. Otherwise it finishes without calling setResult, so the caller gets the default
     * cancelled result.
     */
    private void onNavigationClicked(View v) {
        if (filterReset && hasSavedFilters())
            submitFilter();
        else
            finish();
    }

    /**
     * Called with false before a range picker opens and with true when it is dismissed. This keeps
     * a second tap from stacking another picker on the first.
     */
    private void setDateFieldsEnabled(boolean enabled) {
        reminderDateLayout.setClickable(enabled);
        createdDateLayout.setClickable(enabled);
    }

    /**
     * Only pickerType 3 uses the chosen day. It writes the day into sinceDateText as yyyy-MM-dd
     * when it is not later than the current time, and shows a toast otherwise.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month,
                              int dayOfMonth) {
            // Only the date parts are replaced, so the calendar keeps the time of day it held when
            // showSingleDatePicker built it. Picking today therefore gives a moment no later than
            // now and passes the check below.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String selectedDate = sdf.format(calendar.getTime());

            try {
                if (pickerType == 3) {
                    if (calendar.getTimeInMillis() <= DateUtils.currentMillis())
                        sinceDateText.setText(selectedDate);
                    else
                        Toast.makeText(MyLeadAdvanceSearchActivity.this, "please select past date or current date", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens a single-date dialog at today. When sinceDateText holds a value other than the "Select
     * Date" placeholder, the dialog is rebuilt to open on that stored day, because the starting
     * day is fixed at construction. For the since date, future days are also blocked in the
     * calendar, and onDateSet checks again.
     */
    private void showSingleDatePicker() {
        calendar = Calendar.getInstance();
        DatePickerDialog singleDateSelector = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (pickerType == 3) {
            String since = sinceDateText.getText().toString();
            if (since != null && !since.isEmpty() && !since.equalsIgnoreCase("Select Date")) {
                // The same calendar is later written by onDateSet, so the picked date starts from
                // the parsed value.
                calendar.setTimeInMillis(DateUtils.parseMillis("yyyy-MM-dd", since));
                singleDateSelector = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
            singleDateSelector.getDatePicker().setMaxDate(System.currentTimeMillis());
        }

        // The neutral button clears the date instead of picking one.
        singleDateSelector.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", this::onDateCleared);
        singleDateSelector.show();

    }

    /**
     * Resets the calendar and, for the since date, empties its text. submitFilter then saves an
     * empty NOT_CONTACTED_SINCE.
     */
    private void onDateCleared(DialogInterface dialogInterface, int i) {
        calendar = Calendar.getInstance();
        if (pickerType == 3)
            sinceDateText.setText("");
    }

    private final MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> rangeSelectionListener =
            this::onRangeSelected;

    /**
     * Cancel needs no handling here because the dismiss listener re-enables the date rows and
     * redraws the label.
     */
    private final View.OnClickListener emptyClickListener = v -> {
    };


    /**
     * Opens a Material date range picker preselected with the stored range for the current
     * pickerType. It then edits the dialog's internal views to tighten the header and add a Clear
     * button, which is why RestrictedApi is suppressed.
     */
    @SuppressLint({"RestrictedApi", "NotifyDataSetChanged"})
    private void showRangePicker() {
        Long startDate = null, endDate = null;
        startDate = pickerType == 1 ? reminderFromDate : createdFromDate;
        endDate = pickerType == 1 ? reminderToDate : createdToDate;

        // A range whose end is before its start is dropped entirely. For example, start 2000 and
        // end 1000 become null and null, and the picker opens with nothing selected.
        if (startDate != null && endDate != null && endDate.compareTo(startDate) < 0) {
            endDate = null;
            startDate = null;
        }

        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        builder.setTheme(R.style.AppTheme_DateRangePicker);
        // With both ends null the pair means no preselection.
        builder.setSelection(new Pair<>(startDate, endDate));

        rangePicker = builder.build();
        rangePicker.addOnPositiveButtonClickListener(rangeSelectionListener);
        rangePicker.addOnNegativeButtonClickListener(emptyClickListener);
        // showNow commits the dialog fragment at once, so getDialog() and the internal views below
        // are available right away.
        rangePicker.showNow(getSupportFragmentManager(), rangePicker.getTag());

        // Adjust the picker header and add a Clear button to its action bar
        if (rangePicker.getDialog() != null) {
            try {
                // These views are found by Material's internal ids. If one is missing, the
                // resulting exception is caught below and sent to Crashlytics, and the picker
                // works without the Clear button and header changes.
                TextView textView = rangePicker.getDialog().findViewById(R.id.mtrl_picker_header_selection_text);
                textView.setPadding(0, 0, 0, 0);
                LinearLayout linearLayout = rangePicker.getDialog().findViewById(R.id.mtrl_picker_header);
                // Keeps the header's existing width but lets its height wrap the content, then
                // sets the top padding to 10dp.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(linearLayout.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(params);
                linearLayout.setPadding(linearLayout.getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen._10dp), linearLayout.getPaddingRight(), linearLayout.getPaddingBottom());
                LinearLayout datePickerActions = rangePicker.getDialog().findViewById(R.id.date_picker_actions);
                Button clearButton = addClearButton(rangePicker.getContext(), datePickerActions);
                Button btnSelect = rangePicker.getDialog().findViewById(R.id.confirm_button);

                // With a stored range, confirm and Clear start enabled. Without one, Clear stays
                // disabled until a day is picked.
                if (startDate != null) {
                    btnSelect.setEnabled(true);
                    clearButton.setEnabled(true);
                } else
                    clearButton.setEnabled(false);

                // Only the first child fragment is checked. If it is not a MaterialCalendar, no
                // selection callback is added and the Clear button gets no click handler.
                if (rangePicker.getChildFragmentManager().getFragments().get(0) instanceof MaterialCalendar) {
                    MaterialCalendar picker = (MaterialCalendar) rangePicker.getChildFragmentManager().getFragments().get(0);
                    OnSelectionChangedListener<Pair<Long, Long>> callback = new OnSelectionChangedListener<Pair<Long, Long>>() {
                        @Override
                        public void onSelectionChanged(Pair<Long, Long> selection) {
                            // For the reminder picker, confirm is enabled as soon as a start day
                            // exists, so a range with only a start can be confirmed. For the
                            // created picker, the code here leaves the confirm button's state
                            // unchanged.
                            if (selection.first != null) {
                                if (pickerType == 1)
                                    btnSelect.setEnabled(true);
                                clearButton.setEnabled(true);
                            } else
                                clearButton.setEnabled(false);
                        }

                        @Override
                        public void onIncompleteSelectionChanged() {
                            super.onIncompleteSelectionChanged();
                        }
                    };
                    picker.addOnSelectionChangedListener(callback);

                    // The handler captures the header text, calendar and confirm button so it can
                    // reset all of them.
                    clearButton.setOnClickListener(v -> onRangeClearClicked(clearButton, picker, textView, btnSelect, v));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Runs on every dismissal, whether by confirm, cancel, Clear or a tap outside. It
            // re-enables the date rows and redraws the label for the current pickerType.
            rangePicker.addOnDismissListener(dialog -> onPickerDismissed(dialog));

        } else {
            // When there is no dialog, the exception is thrown and caught at once. The catch
            // re-enables the date rows if the picker is not attached, so they are not left
            // unclickable.
            try {
                throw new CustomException("materialDatePicker Dialog object is null", new NullPointerException());
            } catch (Exception e) {
                if (!rangePicker.isAdded())
                    setDateFieldsEnabled(true);
            }
        }
    }

    /**
     * Runs on confirm and copies both ends into the fields chosen by pickerType; the second end
     * may be null. The label is redrawn by onPickerDismissed, which follows the positive click.
     */
    private void onRangeSelected(Pair selection) {
        switch (pickerType) {
            case 1:
                reminderFromDate = (Long) selection.first;
                reminderToDate = (Long) selection.second;
                String log1 = "reminderDate : " + reminderFromDate + "\t " + reminderToDate;
                break;
            case 2:
                createdFromDate = (Long) selection.first;
                createdToDate = (Long) selection.second;
                String log = "createdDate : " + createdFromDate + "\t " + createdToDate;
                break;
        }
    }

    /**
     * Makes a button styled like the dialog's bar buttons and wraps it in a horizontal layout with
     * weight 1 and a 7dp left padding. Inserting the wrapper at index 0 puts Clear at the start of
     * the action row, and the weight pushes the existing buttons toward the end.
     */
    private Button addClearButton(Context context, LinearLayout datePickerActions) {
        Button clearButton = new Button(context, null, R.attr.buttonBarNegativeButtonStyle);
        clearButton.setText("Clear");
        clearButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        LinearLayout background = new LinearLayout(context);
        background.setLayoutParams(params);
        background.setOrientation(LinearLayout.HORIZONTAL);
        background.setPadding(getResources().getDimensionPixelSize(R.dimen._7dp), background.getTop(), background.getPaddingRight(), background.getPaddingBottom());
        background.addView(clearButton);

        datePickerActions.addView(background, 0);
        return clearButton;
    }

    /**
     * Empties the picker's selection, redraws the months and the header, disables both buttons,
     * nulls the active range fields and dismisses the dialog. The dismissal then shows the
     * placeholder label. If the month list is not found, only the selection is cleared, and the
     * stored fields and open dialog stay as they are.
     */
    private void onRangeClearClicked(Button clearButton, MaterialCalendar picker, TextView textView, Button btnSelect, View v) {
        // Taps are ignored while the handler runs. Clickability is restored at the end, even after
        // a caught exception.
        clearButton.setClickable(false);
        try {
            picker.getDateSelector().setSelection(new Pair(null, null));
            RecyclerView recyclerView = ((RecyclerView) rangePicker.getDialog().findViewById(R.id.mtrl_calendar_months));
            if (recyclerView != null) {
                // Redrawing every month removes the highlight from days that were selected before.
                Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
                // The header text comes from the emptied selection, and the content description
                // uses Material's announcement template so accessibility services read the new
                // header.
                String headerText = picker.getDateSelector().getSelectionDisplayString(rangePicker.getContext());
                textView.setContentDescription(String.format(
                        getString(R.string.mtrl_picker_announce_current_selection), headerText));
                textView.setText(headerText);
                clearButton.setEnabled(false);
                btnSelect.setEnabled(false);
                switch (pickerType) {
                    case 1:
                        reminderFromDate = null;
                        reminderToDate = null;
                        break;
                    case 2:
                        createdFromDate = null;
                        createdToDate = null;
                        break;
                }
                rangePicker.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearButton.setClickable(true);
    }

    private void onPickerDismissed(DialogInterface dialog) {
        setDateFieldsEnabled(true);
        updateDateLabels(pickerType);
    }

    /**
     * Shows "from - to" as placeholder text when no start is set. It shows the start alone, as
     * yyyy-MM-dd, when only the start exists, and "start - end" when both exist. An end without a
     * start is not shown.
     */
    private void updateDateLabels(int type) {
        String emptyText = getString(R.string.from_date) + " - " + getString(R.string.to_date);
        switch (type) {
            case 1:
                String text1 = "";
                if (reminderFromDate != null) {
                    text1 = DateUtils.formatMillis(reminderFromDate, "yyyy-MM-dd");
                    emptyText = text1;
                    if (reminderToDate != null) {
                        text1 = DateUtils.formatMillis(reminderToDate, "yyyy-MM-dd");
                        emptyText = emptyText + " - " + text1;
                    }
                }
                reminderDateText.setText(emptyText);
                break;
            case 2:
                String text2 = "";
                if (createdFromDate != null) {
                    text2 = DateUtils.formatMillis(createdFromDate, "yyyy-MM-dd");
                    emptyText = text2;
                    if (createdToDate != null) {
                        text2 = DateUtils.formatMillis(createdToDate, "yyyy-MM-dd");
                        emptyText = emptyText + " - " + text2;
                    }
                }
                createdDateText.setText(emptyText);
                break;
        }
    }

    /**
     * Sends "status" always as "". Reminder dates go as longs, with 0 when unset. Tags are added
     * only when non-empty, and a created end date is added only alongside a created start date.
     */
    private void submitFilter() {
        Intent intent = new Intent();
        intent.putExtra("status", "");
        // Checked: saves the flag as true and the trimmed since date, or "" when none. Unchecked
        // on the lead screen with no reminder range: saves the flag as false and clears the date.
        // Every other case leaves both preferences as they were.
        if (notContactedCheckBox.isChecked()) {
            sessionPrefs.saveBoolean("VIEW_NOT_CONTACTED_LEAD", true);
            if (sinceDateText != null && !sinceDateText.getText().toString().equals(""))
                sessionPrefs.saveString("NOT_CONTACTED_SINCE", sinceDateText.getText().toString().trim());
            else
                sessionPrefs.saveString("NOT_CONTACTED_SINCE", "");

        } else if (fromScreen.equals(getString(R.string.lead_title))) {
            if (reminderFromDate == null && reminderToDate == null) {
                sessionPrefs.saveBoolean("VIEW_NOT_CONTACTED_LEAD", false);
                sessionPrefs.saveString("NOT_CONTACTED_SINCE", "");
            }
        }

        intent.putExtra("first_name", firstNameField.getText().toString().trim());
        intent.putExtra("last_name", lastNameField.getText().toString().trim());
        intent.putExtra("number", numberField.getText().toString().trim());
        intent.putExtra("serialNumber", serialNumberField.getText().toString().trim());

        // Null when the launching intent had no status list and reset has not run.
        intent.putExtra("statusList", statusList);
        // The ternary mixes Long and int, so both branches are promoted to long and the long
        // overload of putExtra is used.
        intent.putExtra("fromDate", reminderFromDate != null ? reminderFromDate : 0);
        intent.putExtra("toDate", reminderToDate != null ? reminderToDate : 0);

        TagsEditText editText = tagsEditText;
        List<String> tags = editText.getTags();
        if (tags != null && tags.size() > 0)
            intent.putStringArrayListExtra("selectedTagList", new ArrayList<>(tags));

        if (createdFromDate != null) {
            intent.putExtra("fromCreatedDate", createdFromDate);
            if (createdToDate != null) {
                intent.putExtra("toCreatedDate", createdToDate);
            }
        }

        // A separate result code tells the lead screen that a reminder date range was applied
        if (fromScreen.equals(getString(R.string.lead_title)) && (reminderFromDate != null || reminderToDate != null))
            setResult(7430, intent);
        else
            setResult(RESULT_OK, intent);
        // setResult comes first so the result is attached before the activity closes.
        finish();
    }

    /**
     * On a touch down outside the on-screen bounds of the focused EditText, it clears focus and
     * hides the keyboard. The event is still passed on, so the tapped view also gets it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                if (!rect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                    view.clearFocus();
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null)
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Shows a non-cancelable "please wait" dialog, but not while the activity is finishing.
     */
    private void showProgress() {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Dismisses the dialog only if it is showing and the activity is not finishing.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            if (!isFinishing())
                progressDialog.dismiss();
        }
    }

    /**
     * Same rule as the toolbar up arrow.
     */
    @Override
    public void onBackPressed() {
        if (filterReset && hasSavedFilters())
            submitFilter();
        else
            finish();
    }

    /**
     * Views must be bound before updateDateLabels and readIntentExtras write to them.
     * readIntentExtras must run before setupStatusList and the fromScreen checks, because it sets
     * statusList and fromScreen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mylead_advance_search);
        // Created here, registered in onResume and unregistered in onPause.
        connectivityReceiver = new FcmTokenReceiver();
        NestedScrollView nestedScrollView;
        progressDialog = new ProgressDialog(MyLeadAdvanceSearchActivity.this);
        firstNameField = findViewById(R.id.ed_first_name);
        lastNameField = findViewById(R.id.ed_last_name);
        numberField = findViewById(R.id.ed_number);
        callbackDateLayout = findViewById(R.id.ll_callback_date_range);

        addButton = findViewById(R.id.btn_add);
        resetButton = findViewById(R.id.btn_reset);
        tagsLayout = findViewById(R.id.relTags);
        selectedTagsText = findViewById(R.id.txtSelectedTags);
        notesStatusList = findViewById(R.id.gv_notes_status);
        notContactedCheckBox = findViewById(R.id.ch_not_contacted_lead);
        sinceDateLayout = findViewById(R.id.layout_since_date);
        sinceDateText = findViewById(R.id.tv_since_date);
        sinceDateIcon = findViewById(R.id.iv_since_date);

        notContactedLayout = findViewById(R.id.layout_not_contacted_leads);
        nestedScrollView = findViewById(R.id.layout_scroll);
        serialNumberField = findViewById(R.id.ed_serial_number);
        tagsEditText = findViewById(R.id.tagsEditText);
        createdDateLayout = findViewById(R.id.rl_created_date);
        reminderDateLayout = findViewById(R.id.rl_reminder_date);
        createdDateText = findViewById(R.id.tv_created_date);
        reminderDateText = findViewById(R.id.tv_reminder_date);
        // Shows the placeholder labels at first; readIntentExtras redraws them when it parses
        // dates.
        updateDateLabels(1);
        updateDateLabels(2);

        sessionPrefs = new AppPreferences(MyLeadAdvanceSearchActivity.this);
        statusList = new ArrayList<>();

        // The snackbar must exist before onResume attaches updateSnackbar to the receiver.
        snackbar = CallUtils.makeCustomSnackbar(MyLeadAdvanceSearchActivity.this,
                findViewById(R.id.show_snackbar), getString(R.string.no_internet));
        setupToolbar();
        readIntentExtras();
        setupStatusList();

        // The scheduled calls screen hides the not-contacted controls. Other screens restore the
        // checkbox from preferences and show either the since-date row or the callback date row.
        if (fromScreen != null && fromScreen.trim().equalsIgnoreCase(getString(R.string.scheduled_calls_title))) {
            notContactedLayout.setVisibility(View.GONE);
            sinceDateLayout.setVisibility(View.GONE);
        } else {
            notContactedCheckBox.setChecked(sessionPrefs.getFlag("VIEW_NOT_CONTACTED_LEAD"));
            if (notContactedCheckBox.isChecked()) {
                callbackDateLayout.setVisibility(View.GONE);
                sinceDateLayout.setVisibility(View.VISIBLE);
            } else {
                sinceDateLayout.setVisibility(View.GONE);
                callbackDateLayout.setVisibility(View.VISIBLE);
            }
            // A stored "null" string counts as no date, the same as an empty one.
            String notContactedSince = sessionPrefs.getString("NOT_CONTACTED_SINCE");
            if (notContactedSince != null && !notContactedSince.equals("null") && !notContactedSince.equals(""))
                sinceDateText.setText(notContactedSince);
        }

        // When tags are already loaded, the listeners are attached now. Otherwise
        // loadPhoneAccounts attaches them after the tag request, or when offline.
        if (tagList != null && tagList.size() > 0) {
            setupTagListeners();
        }
        loadPhoneAccounts();

        addButton.setOnClickListener(this::onApplyClicked);
        resetButton.setOnClickListener(this::onResetClicked);
        // Attached only after the checkbox state is restored, so restoring it does not run the
        // handler that clears the since date.
        notContactedCheckBox.setOnCheckedChangeListener(this::onSinceCheckChanged);
        sinceDateIcon.setOnClickListener(this::onSinceDateClicked);
        createdDateLayout.setOnClickListener(this::onCreatedDateClicked);
        reminderDateLayout.setOnClickListener(this::onReminderDateClicked);
    }

    /**
     * In not-contacted mode the reminder range is not checked. Otherwise the only case blocked is
     * an end date without a start date; for example, from null and to 1000 shows the toast.
     */
    private void onApplyClicked(View v) {
        if (notContactedCheckBox.isChecked())
            checkNetworkAndSubmit();
        else {
            if ((reminderFromDate == null && reminderToDate == null) || (reminderFromDate != null && reminderToDate == null) || (reminderToDate != null && reminderFromDate != null))
                checkNetworkAndSubmit();
            else
                Toast.makeText(this, "Please select Reminder from date", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears every field and marks filterReset so leaving the screen resubmits. On the scheduled
     * calls screen the reminder start becomes the current moment in millis instead of null.
     */
    private void onResetClicked(View view) {
        if (statusList != null)
            statusList.clear();
        setupStatusList();
        // Unchecking runs onSinceCheckChanged, which shows the callback date row and empties the
        // since date.
        notContactedCheckBox.setChecked(false);
        serialNumberField.setText("");
        firstNameField.setText("");
        lastNameField.setText("");
        numberField.setText("");
        selectedTagsText.setText("Select Tag");
        filterReset = true;
        // A null array clears all chips; the placeholder text is shown in their place.
        tagsEditText.setTags((String[]) null);
        tagsEditText.setVisibility(View.GONE);
        selectedTagsText.setVisibility(View.VISIBLE);
        createdFromDate = null;
        createdToDate = null;
        if (fromScreen.equals(getString(R.string.scheduled_calls_title))) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(DateUtils.currentMillis());
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            reminderFromDate = calendar.getTimeInMillis();
        } else
            reminderFromDate = null;
        reminderToDate = null;
        updateDateLabels(1);
        updateDateLabels(2);
    }

    /**
     * Switches between the since-date row and the callback date row. Unchecking also empties the
     * since date.
     */
    private void onSinceCheckChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
            callbackDateLayout.setVisibility(View.GONE);
            sinceDateLayout.setVisibility(View.VISIBLE);
        } else {
            callbackDateLayout.setVisibility(View.VISIBLE);
            sinceDateLayout.setVisibility(View.GONE);
            sinceDateText.setText("");
        }
    }

    private void onSinceDateClicked(View v) {
        // Set before the dialog opens so onDateSet and onDateCleared act on the since date.
        pickerType = 3;
        showSingleDatePicker();
    }

    private void onCreatedDateClicked(View v) {
        // The rows are disabled before opening; the picker's dismiss listener re-enables them.
        setDateFieldsEnabled(false);
        pickerType = 2;
        showRangePicker();
    }

    private void onReminderDateClicked(View v) {
        setDateFieldsEnabled(false);
        pickerType = 1;
        showRangePicker();
    }

    /**
     * True when the preferences hold a non-empty saved filter list for the calling screen:
     * MY_LEAD_FILTER for the lead screen and CALL_BACK_LEAD_FILTER for scheduled calls. Any other
     * screen gives false.
     */
    private boolean hasSavedFilters() {
        Intent intent = getIntent();
        if (intent != null) {
            if (fromScreen.equals(getString(R.string.lead_title))) {
                ArrayList<FilterItem> currentFilterList =
                        sessionPrefs.getItemList("MY_LEAD_FILTER");
                if (currentFilterList != null && currentFilterList.size() > 0) {
                    return true;
                }
            } else if (fromScreen.equals(getString(R.string.scheduled_calls_title))) {
                ArrayList<FilterItem> currentFilterList =
                        sessionPrefs.getItemList("CALL_BACK_LEAD_FILTER");
                if (currentFilterList != null && currentFilterList.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs READ_PHONE_STATE. Without it, nothing is fetched and no tag listeners are attached
     * unless onCreate already did so.
     */
    private void loadPhoneAccounts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            List<SimDetails> simDetails = CallLogDbHelper.getInstance(this).getConnectedLeadSims();
            if (simDetails != null && simDetails.size() > 0) {
                for (SimDetails details : simDetails) {
                    // Each connected SIM with a non-blank number and company code starts its own
                    // request or listener setup. The request parameters are built at call time, so
                    // each request carries that SIM's values, and the last SIM's values stay in
                    // the fields.
                    if (details != null && !CallUtils.isBlankText(details.getPhoneNumber()) && !CallUtils.isBlankText(details.getCompanyCode()) && details.isConnect()) {
                        companyCode = details.getCompanyCode().trim();
                        mobileNumber = details.getPhoneNumber().trim();
                        if (!CallUtils.isBlankText(companyCode) && !CallUtils.isBlankText(mobileNumber)) {
                            if (new NetworkStatus(this).isConnected())
                                fetchLeadTags();
                            else
                                setupTagListeners();
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefills the form from the launching intent. Reminder and created dates are read as
     * yyyy-MM-dd strings parsed in UTC, and the created range is applied only when both ends are
     * present.
     */
    private void readIntentExtras() {
        Intent extras = getIntent();
        if (extras != null) {
            String first_name = extras.getStringExtra("first_name");
            String last_name = extras.getStringExtra("last_name");
            String phone_number = extras.getStringExtra("number");
            statusList = extras.getStringArrayListExtra("statusList");
            String fromDate = extras.getStringExtra("fromDate");
            String toDate = extras.getStringExtra("toDate");
            fromScreen = extras.getStringExtra("fromScreen");
            String serialNumber = extras.getStringExtra("serialNumber");
            String createdFromDate_ = extras.getStringExtra("fromCreateDate");
            String createdToDate_ = extras.getStringExtra("toCreateDate");

            if (CallUtils.isBlankText(fromScreen))
                fromScreen = "";
            if (!CallUtils.isBlankText(first_name))
                firstNameField.setText(first_name);
            if (!CallUtils.isBlankText(last_name))
                lastNameField.setText(last_name);

            if (!CallUtils.isBlankText(phone_number))
                numberField.setText(phone_number);

            if (!CallUtils.isBlankText(toDate))
                reminderToDate = DateUtils.parseUtcMillis("yyyy-MM-dd", toDate);

            if (!CallUtils.isBlankText(fromDate)) {
                reminderFromDate = DateUtils.parseUtcMillis("yyyy-MM-dd", fromDate);
                updateDateLabels(1);
            }

            if (!CallUtils.isBlankText(serialNumber))
                serialNumberField.setText(serialNumber);

            ArrayList<String> selectedTagList = extras.getStringArrayListExtra("selectedTagList");
            if (selectedTagList != null && selectedTagList.size() > 0) {
                // The chips are set after a 100 ms delay posted on the view's queue, while the
                // visibility switch happens at once.
                tagsEditText.postDelayed(() -> applyTagsFromIntent(selectedTagList), 100);
                tagsEditText.setVisibility(View.VISIBLE);
                selectedTagsText.setVisibility(View.GONE);
            } else {
                selectedTagsText.setVisibility(View.VISIBLE);
                tagsEditText.setVisibility(View.GONE);
                tagsEditText.setTags((String[]) null);
            }

            if (!CallUtils.isBlankText(createdToDate_) && !CallUtils.isBlankText(createdFromDate_)) {
                createdToDate = DateUtils.parseUtcMillis("yyyy-MM-dd", createdToDate_);
                String toDate_ = "getDataFromIntent: " + createdToDate;
                createdFromDate = DateUtils.parseUtcMillis("yyyy-MM-dd", createdFromDate_);
                updateDateLabels(2);
                String fromDate_ = "getDataFromIntent: " + createdFromDate;
            }
        }
    }

    /**
     * Requests tags for the stored company code and number. A progress dialog is shown only when
     * no tags are loaded yet. It also depends on contentFrame not being shown or, when
     * contentFrame is null, on the NOTCONTACTEDSHOW preference being false.
     */
    private void fetchLeadTags() {
        Map<String, String> params = new HashMap<>();
        params.put("companyCode", companyCode.trim());
        params.put("mobile", mobileNumber.trim());
        String log = "apiGetLeagTagList: params " + params;

        if (tagList == null || tagList.size() == 0) {
            if (contentFrame != null) {
                if (!contentFrame.isShown())
                    showProgress();
            } else {
                boolean isNotContactedLeadShowing = sessionPrefs.getFlagOrTrue("NOTCONTACTEDSHOW");
                if (!isNotContactedLeadShowing)
                    showProgress();
            }
        }

        ApiCallServices.getLeadTags(MyLeadAdvanceSearchActivity.this, params, this::onTagListResponse, this::onTagListError);
    }

    /**
     * Acts on the body only when errorCode is "-1". It then replaces tagList's contents in place
     * with the trimmed non-blank entries of "data"; for example, ["Hot ", "Cold"] becomes [Hot,
     * Cold]. Empty data clears the list. Tag listeners are attached afterward in every case, even
     * after a parse failure.
     */
    private void onTagListResponse(String response) {
        hideProgress();
        if (response != null) {
            try {
                JSONObject jObj = new JSONObject(response);
                String errorCode = jObj.optString("errorCode");
                if (errorCode.equals("-1")) {
                    JSONArray array = jObj.getJSONArray("data");
                    if (array != null && array.length() > 0) {
                        if (tagList != null)
                            tagList.clear();
                        else
                            tagList = new ArrayList<>();
                        for (int index = 0; index < array.length(); index++) {
                            if (!CallUtils.isBlankText(array.get(index).toString()))
                                tagList.add(array.get(index).toString().trim());
                        }
                    } else {
                        if (tagList != null)
                            tagList.clear();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setupTagListeners();
    }

    /**
     * Hides the progress dialog and attaches the tag listeners first, so the tag row still works
     * with any loaded list. For a Volley ClientError, the response body is decoded with its header
     * charset, parsed as JSON and passed to ErrorLogger. For other errors, only the message is
     * logged.
     */
    private void onTagListError(VolleyError error) {
        hideProgress();
        setupTagListeners();
        String err = "onError: new handle " + error.getMessage();
        NetworkResponse response = error.networkResponse;
        if (error instanceof ClientError) {
            try {
                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                JSONObject obj = new JSONObject(res);
                String errr = "onError: " + obj.toString();
                String tagss = tag + " APi appGetLeadTags  " + obj.toString();
                new ErrorLogger(MyLeadAdvanceSearchActivity.this, tagss);
                String erro = "onError: " + obj.toString();
                String errorCode = obj.optString("errorCode");
                if (errorCode.equals("3")) {
                    String message = obj.optString("message");
                    String data_null = "onError: " + message;
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                new ErrorLogger(MyLeadAdvanceSearchActivity.this,
                        tag + " >> appGetLeadTags >> onError >> " + error.getMessage());
            } catch (Exception excep) {
                excep.printStackTrace();
            }
        }
    }

    /**
     * Submits only when online; otherwise it shows the no-internet toast and keeps the screen
     * open.
     */
    private void checkNetworkAndSubmit() {
        boolean isNetwork = new NetworkStatus(MyLeadAdvanceSearchActivity.this).isConnected();
        if (isNetwork)
            submitFilter();
        else
            Toast.makeText(MyLeadAdvanceSearchActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the current chips as the preselection, with adding disabled, under request code 111,
     * which onActivityResult handles. Both views are made clickable again at once, undoing the
     * changes made by the click and touch handlers.
     */
    private void openTagPicker() {
        ArrayList<String> selectedTags = new ArrayList<>(tagsEditText.getTags());
        Intent intent = new Intent(MyLeadAdvanceSearchActivity.this, MyLeadGetTag.class);
        intent.putStringArrayListExtra("selectedtaglist", selectedTags);
        intent.putExtra("canadd", false);
        intent.putExtra("from", "searchActivity");
        startActivityForResult(intent, 111);
        tagsEditText.setClickable(true);
        tagsLayout.setClickable(true);
    }

    private void applyTagsFromIntent(ArrayList<String> mSelectedTagItems) {
        // Posted from readIntentExtras with the intent's tag list.
        tagsEditText.setTags(mSelectedTagItems.toArray(new String[0]));
    }

    /**
     * A RESULT_OK result with a non-empty "taglist" replaces the chips and shows them. An empty or
     * missing list shows the placeholder and clears the chips. A cancelled result leaves
     * everything as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> mSelectedTagItems = data.getStringArrayListExtra("taglist");
                String[] strings = new String[0];
                if (mSelectedTagItems != null && mSelectedTagItems.size() > 0) {
                    strings = new String[mSelectedTagItems.size()];
                    int i = 0;
                    for (String str : mSelectedTagItems) {
                        strings[i] = str;
                        i++;
                    }
                }
                if (mSelectedTagItems != null && mSelectedTagItems.size() > 0 && strings.length > 0) {
                    selectedTagsText.setVisibility(View.GONE);
                    tagsEditText.setVisibility(View.VISIBLE);

                    tagsEditText.setTags(strings);
                } else {
                    selectedTagsText.setVisibility(View.VISIBLE);
                    tagsEditText.setTags((String[]) null);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pairs with the registration in onResume. Unregistering a receiver that was never registered
     * throws, and that exception is caught here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (connectivityReceiver != null)
                unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the receiver for connectivity changes on each resume and sets updateSnackbar as
     * its listener. A range picker still attached is dismissed, which also runs onPickerDismissed
     * and re-enables the date rows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (connectivityReceiver == null)
                connectivityReceiver = new FcmTokenReceiver();
            if (connectivityReceiver != null) {
                registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                connectivityReceiver.setListener(this::updateSnackbar);
            }

            if (rangePicker != null && rangePicker.getDialog() != null && rangePicker.isAdded())
                rangePicker.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
