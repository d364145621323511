/*
 * Shows an after-call popup in one of two layouts, picked by the "notepopup" intent extra: a lead
 * form that posts note, status, duration and callback time to a server, or a general form that
 * writes note, SIM and call type into the local call-log database. The call being annotated comes
 * from the static callLogItem, filled by setCallLogItem or from a notification intent; lead data
 * comes from PhoneStateReceiver.leadList, whose lead path needs exactly one entry. Both paths
 * validate, save, broadcast update intents, then either close or swap the form for a connect card
 * with SMS, WhatsApp and email actions. Each call to finishAndRemoveTask is preceded by a request
 * to stop NotePopupService.
 */
package com.rallevo.callyzerbiz.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.Receiver.AlarmReceiver;
import com.rallevo.callyzerbiz.Receiver.PhoneStateReceiver;
import com.rallevo.callyzerbiz.services.NotePopupService;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import app.adapter.NotesStatusAdapter;
import app.adapter.NotesStatusAdapter2;
import app.calllog.db.CallLogDbHelper;
import app.dialer.LeadCallbackFragment;
import app.dialer.MyLeadFragment;
import app.call.util.ApiCallThreadPool;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.BaseActivity;
import app.call.util.CallFormatUtils;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.call.util.NetworkStatus;
import app.api.ApiCallServices;
import app.api.CallSyncApi;
import app.model.CallLogDetailsItem;
import app.model.LeadModel;
import app.model.LeadStatus;
import app.model.SimDetails;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup for adding a note, status and call-back time to a finished call.
 * <p>
 * Offers speech-to-text input for the note and, after saving, an optional
 * "connect" panel with email / SMS / WhatsApp actions.
 */
public class NotePopUpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * When true, the next onResume resets it to false and starts speech input if RECORD_AUDIO is
     * granted, otherwise it shows a permission toast. Being static, the flag is shared by every
     * instance of this activity.
     */
    public static boolean startSpeechOnResume = false;
    /**
     * Static, so it outlives any single instance. onCreate and onNewIntent only read the
     * "callLogItem" extra while this is still null, so a value handed in earlier through
     * setCallLogItem takes precedence over the intent.
     */
    private static CallLogDetailsItem callLogItem;
    /**
     * SIM rows from the last loadLeadsForList call. updateCallLogLocally and the save callback
     * scan it to append the call's SIM id to the matching SIM's comma-separated iccId.
     */
    List<SimDetails> leadList;
    /**
     * Still null while setupStatusSpinner first calls reloadStatusList, which is why
     * reloadStatusList only notifies it when it exists.
     */
    private NotesStatusAdapter statusAdapter;
    /**
     * Position 0 holds the "Select Sim " placeholder added by loadSimList, so spinner positions
     * index this list directly and position 0 means no SIM chosen.
     */
    private ArrayList<String> simNames = new ArrayList<>();
    private CallLogDbHelper leadRepository;
    private EditText notesInput, hoursInput, minutesInput, secondsInput;
    private TextView toNumberText,
            callDateText,
            callTimeText,
            callTypeText,
            durationText,
            fromNumberText,
            callTypeErrorText,
            fromNumberErrorText,
            callbackTimeText, callbackErrorText, durationErrorText, apiErrorText, statusErrorText, toNameText;
    /**
     * After reloadStatusList, index 0 is the "Select Status" placeholder whenever the list is
     * non-empty; selectedStatusIndex indexes into it and 0 means nothing picked.
     */
    private ArrayList<LeadStatus> statusList;
    /**
     * Call length for the lead popup; -1 means unknown, which shows the manual
     * hours/minutes/seconds entry, and validateDuration replaces it with the parsed entry before
     * saving.
     */
    private long duration;
    private String callbackDate = "";
    /**
     * Holds the callback as "yyyy-MM-dd HH:mm:ss" for the server and isDateInFuture; an empty
     * string means no callback was chosen. Changing the status, or pressing CLEAR in either
     * picker, empties it.
     */
    private String callbackTime = "";
    /**
     * Empty until a call type is known or picked; validateSimAndType and validateAndSubmit refuse
     * to save while it is empty.
     */
    private String callType = "";
    /**
     * Together with mobile, overwritten by every qualifying SIM inside loadLeadsForList, so after
     * the loop both hold the values of the last SIM with a company code and phone number.
     */
    private String companyCode = "";
    private String mobile = "";
    private int selectedStatusIndex = 0;
    /**
     * Set by the lead popup's save-with-action button; each failed validation resets it to false.
     * After a successful save it decides whether updateLeadFromNote shows the connect card or
     * closes the popup.
     */
    private boolean scheduleCallback = false;
    /**
     * Remembers that apiErrorText was already showing when listening began, so resetSpeechUi makes
     * it visible again afterwards.
     */
    private boolean errorWasVisible = false;
    private ImageView cancelIcon,
            smsIcon,
            whatsappIcon,
            mailIcon,
            actionCancelIcon,
            micIcon;
    private LinearLayout mainLayout, whatsappLayout, smsLayout, emailLayout, dialogLayout;
    private Button saveButton, saveActionButton, createLeadButton;
    private Spinner statusSpinner, callTypeSpinner, callFromSpinner;
    private RelativeLayout durationMissingLayout;
    private CardView actionCard;
    private FrameLayout callTypeContainer, callFromContainer;
    private Calendar reminderCalendar;
    private ProgressBar saveProgress;
    private View connectView;
    private ViewStub connectStub;
    private SpeechRecognizer speechRecognizer;
    private Intent speechIntent;
    /**
     * Two-second sideways shake of the mic icon while listening; it is built in
     * setupSpeechRecognizer, so resetSpeechUi and startListening need that method to have run
     * first.
     */
    private ObjectAnimator micAnimator;
    /**
     * Number of the SIM the call used; empty means not yet chosen. The lead request sends it as
     * both the call log's fromNumber and the top-level mobile.
     */
    private String fromNumber;
    /**
     * Text apiErrorText showed before it was borrowed for "Listening...", restored by
     * resetSpeechUi.
     */
    private String savedApiError;

    /**
     * Lets a caller supply the call before starting the activity; because onCreate only falls back
     * to the intent extra when this static is null, a value set here wins.
     */
    public static void setCallLogItem(CallLogDetailsItem item) {
        callLogItem = item;
    }

    /**
     * Requests the lead statuses from the server. A non-null response triggers reloadStatusList,
     * which rebuilds statusList from the local repository rather than from the response string
     * itself.
     */
    private void callLeadApi(Context context, Map<String, String> map) {
        ApiCallServices.getLeadStatus(context,
                map,
                s -> {
                    if (s != null) {
                        reloadStatusList();
                    }
                },
                error -> {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (error instanceof ClientError) {
                        try {
                            // Volley's parseCharset uses the charset from the Content-Type header
                            // and falls back to utf-8 when none is given; the body is then parsed
                            // as JSON only to be written to the error log.
                            String res = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            JSONObject errorObj = new JSONObject(res);
                            String resp = "NotesPopup APi appGetLeadStatus  " + errorObj;
                            new ErrorLogger(context, resp);
                        } catch (UnsupportedEncodingException | JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            new ErrorLogger(context, "NotesPopup >> appGetLeadStatus >> onError >> " + error.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Relies on companyCode and mobile having just been set by loadLeadsForList; both are trimmed
     * again before being sent.
     */
    private void loadStatusList(Context context) {
        Map<String, String> map = new HashMap<>();
        map.put("companyCode", companyCode.trim());
        map.put("mobile", mobile.trim());
        callLeadApi(context, map);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_cancel:
            case R.id.img_cancel:
            case R.id.img_action_cancel:
                // The recognizer is stopped and destroyed before finishing so no result callback
                // writes into views of a closing activity.
                try {
                    if (speechRecognizer != null) {
                        speechRecognizer.stopListening();
                        speechRecognizer.destroy();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopNotePopupService();
                finishAndRemoveTask();
                break;
            case R.id.ll_callback_time:
                try {
                    // The calendar starts at the current time; if a callback is already shown, its
                    // display text ("dd-MMM-yyyy hh:mm a") is parsed back so the picker reopens on
                    // that moment. A parse failure is swallowed and leaves the current time.
                    reminderCalendar = Calendar.getInstance();
                    if (!CallUtils.isBlankText(callbackTimeText.getText().toString())) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
                            reminderCalendar.setTime(Objects.requireNonNull(sdf.parse(callbackTimeText.getText().toString().trim())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // showDatePicker also uses this calendar as the minimum date, so a seeded
                    // earlier selection also becomes the earliest selectable day.
                    showDatePicker();
                } catch (Exception e) {
                    e.printStackTrace();
                    new ErrorLogger(this, "click on reminder date ");
                    new ErrorLogger(this, e);
                }
                break;

            // The bordered rows around the spinners forward taps so touching anywhere on the row
            // opens the dropdown.
            case R.id.relSpinner:
                statusSpinner.performClick();
                break;
            case R.id.relSpinner_call_type:
                callTypeSpinner.performClick();
                break;
            case R.id.relSpinner_call_from:
                callFromSpinner.performClick();
                break;
            case R.id.ll_action_email:
            case R.id.img_mail:
                sendEmail();
                break;
            case R.id.ll_action_wp:
            case R.id.img_whatsapp:
                openWhatsApp();
                break;
            case R.id.ll_action_sms:
            case R.id.img_sms:
                sendSms();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills callLogItem when nothing is set yet and the intent says it came from a
        // notification with a non-null parcel; otherwise the state of the extras is logged and the
        // static is left as is.
        if (callLogItem == null && getIntent() != null) {
            if (getIntent().hasExtra("isFromNotification")
                    && getIntent().getStringExtra("isFromNotification").equals("true")
                    && getIntent().hasExtra("callLogItem")
                    && getIntent().getParcelableExtra("callLogItem") != null) {
                callLogItem = getIntent().getParcelableExtra("callLogItem");
            } else {
                new ErrorLogger(this, "callLogItem setup isFromNotification:=" + getIntent().getStringExtra("isFromNotification") + "\t callLog item may be null");
            }
        }
        // checkPopupIntent then builds one of the two layouts, or closes the popup when the layout
        // extra is missing or unknown.
        checkPopupIntent(getIntent(), "OnCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (speechRecognizer != null) {
                // Frees the recognizer's connection to the speech service, then asks the popup
                // service to stop.
                speechRecognizer.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopNotePopupService();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same recovery as onCreate, then checkPopupIntent rebuilds the whole content view from
        // the new intent, so a second popup request replaces the current form and its entered
        // values.
        if (callLogItem == null && intent != null) {
            if (intent.hasExtra("isFromNotification") && intent.getStringExtra("isFromNotification").equals("true") && intent.hasExtra("callLogItem") && intent.getParcelableExtra("callLogItem") != null) {
                callLogItem = intent.getParcelableExtra("callLogItem");
            } else {
                new ErrorLogger(this, "callLogiIItem setup isFromNotification:=" + getIntent().getStringExtra("isFromNotification") + "\t callLog item may be null");
            }
        }
        checkPopupIntent(intent, "onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The UI reset runs first so the mic animation stops and the note field is re-enabled even
        // if no further recognizer callback arrives.
        resetSpeechUi();
        try {
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 is the request code used by requestRecordPermission. A grant starts listening at
        // once; a denial, with or without the rationale flag, shows the same microphone permission
        // dialog with argument 2.
        if (requestCode == 101) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startListening();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    DialogHelper.showMicrophonePermissionDialog(this, 2);
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    DialogHelper.showMicrophonePermissionDialog(this, 2);
                }
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Back is swallowed, so the popup only closes through its cancel icon, save buttons, connect
     * actions or failure handling.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Written on every resume, including after returning from another screen.
        AppPreferences.getInstance(this).saveBoolean("Is_popup_show", true);
        if (startSpeechOnResume) {
            startSpeechOnResume = false;
            if (hasRecordPermission()) {
                startListening();
            } else {
                Toast.makeText(this, R.string.permission_not_granted_text, Toast.LENGTH_SHORT).show();
            }
        }
        new ErrorLogger(this, "NotePopup >>> onResume");
    }

    /**
     * Picks the layout by the "notepopup" extra, compared ignoring case: "leadpopup" builds the
     * lead form, "generalpopup" the general form. A missing or unknown value, or any exception
     * while building, logs, stops the service and finishes. The closing log line runs in every
     * case, even after finishAndRemoveTask.
     */
    private void checkPopupIntent(Intent intent, String from) {
        try {
            if (intent.getStringExtra("notepopup") != null) {
                if (intent.getStringExtra("notepopup").equalsIgnoreCase("leadpopup")) {
                    showLeadPopup();
                } else if (intent.getStringExtra("notepopup").equalsIgnoreCase("generalpopup")) {
                    showGeneralPopup();
                } else {
                    new ErrorLogger(getApplicationContext(), "no data found from intent ,popup:=" + intent.getStringExtra("notepopup"));
                    Toast.makeText(this, "Something is wrong", Toast.LENGTH_SHORT).show();
                    stopNotePopupService();
                    finishAndRemoveTask();
                }

            } else {
                new ErrorLogger(getApplicationContext(), "no intent data found " + intent.getStringExtra("notepopup"));
                Toast.makeText(this, "Something is wrong", Toast.LENGTH_SHORT).show();
                stopNotePopupService();
                finishAndRemoveTask();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(this, e);
            stopNotePopupService();
            finishAndRemoveTask();
        }
        new ErrorLogger(this, "NotePopup >>> checkPopup >> from >>> " + from);
    }

    /**
     * Fills the call-type spinner with a "Select" placeholder at position 0 followed by four
     * types; the chosen text itself becomes callType, and the placeholder clears it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupCallTypeSpinner() {
        final ArrayList<String> callTypes = new ArrayList<>();
        callTypes.add("Select");
        callTypes.add("Incoming");
        callTypes.add("Outgoing");
        callTypes.add("Missed");
        callTypes.add("Rejected");
        NotesStatusAdapter2 adapter = new NotesStatusAdapter2(this, callTypes);
        callTypeSpinner.setAdapter(adapter);
        callTypeSpinner.setSelection(0);
        // Returning false leaves touch handling to the spinner, so taps still open the dropdown.
        callTypeSpinner.setOnTouchListener((v, event) -> false);
        callTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    if (position == 0) {
                        callType = "";
                    } else {
                        callTypeErrorText.setVisibility(View.GONE);
                        callType = callTypes.get(position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Builds the general form entirely from callLogItem: name, full number, date relabelled from
     * "yyyy-MM-dd" to "dd MMMM yyyy", time and formatted duration. Call type and SIM are shown as
     * text when known, otherwise as spinners that must be filled before saving. Saving writes to
     * the local database only.
     */
    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    private void showGeneralPopup() {
        setContentView(R.layout.general_call_notes_popup);
        leadRepository = CallLogDbHelper.getInstance(getApplicationContext());
        notesInput = findViewById(R.id.edt_notes_des);
        notesInput.setMovementMethod(new ScrollingMovementMethod());
        // While the note has focus the parent is told not to intercept touches, so drags scroll
        // the note instead of the popup; for ACTION_SCROLL (mouse wheel) the parent is released
        // and the event consumed.
        notesInput.setOnTouchListener((v, event) -> {
            if (notesInput.hasFocus()) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_SCROLL) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
            }
            return false;
        });
        notesInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // Posted so the caret moves to the end after the focus change has been processed,
                // rather than being overridden by the tap position.
                notesInput.post(() -> notesInput.setSelection(notesInput.getText().toString().length()));
            }
        });
        saveButton = findViewById(R.id.btn_save);
        saveActionButton = findViewById(R.id.btn_save_action);
        toNameText = findViewById(R.id.tv_to_name);
        toNumberText = findViewById(R.id.tv_to_number);
        callDateText = findViewById(R.id.tv_call_datetime);
        callTimeText = findViewById(R.id.tv_call_time);
        callTypeText = findViewById(R.id.tv_call_type);
        durationText = findViewById(R.id.tv_call_duration);
        fromNumberText = findViewById(R.id.tv_from_number);
        callTypeErrorText = findViewById(R.id.tv_call_type_error);
        fromNumberErrorText = findViewById(R.id.tv_from_number_error);
        callTypeSpinner = findViewById(R.id.spinner_call_type);
        callFromSpinner = findViewById(R.id.spinner_call_from);
        apiErrorText = findViewById(R.id.tv_api_error);
        cancelIcon = findViewById(R.id.img_cancel);
        mainLayout = findViewById(R.id.ll_main);
        dialogLayout = findViewById(R.id.ll_dialog);
        callTypeContainer = findViewById(R.id.relSpinner_call_type);
        callFromContainer = findViewById(R.id.relSpinner_call_from);
        toNameText.setText(callLogItem.getName());
        toNumberText.setText(CallUtils.getFullPhoneNumber(callLogItem));
        callDateText.setText(DateUtils.getDayLabel(callLogItem.getDate(), "yyyy-MM-dd", "dd MMMM yyyy"));
        callTimeText.setText(callLogItem.getTime());
        // callLogItem.getDuration() is a string; it is parsed as a whole number of seconds before
        // formatting.
        durationText.setText(CallFormatUtils.formatSeconds(Integer.parseInt(callLogItem.getDuration())));
        cancelIcon.setOnClickListener(this);
        micIcon = findViewById(R.id.iv_mic);
        setupSpeechRecognizer();
        // A known call type is shown as fixed text and the spinner row hidden; otherwise callType
        // starts empty and the spinner must be used.
        if (!CallUtils.isBlankText(callLogItem.getCallType())) {
            callType = callLogItem.getCallType();
            callTypeText.setText(callType);
            callTypeText.setVisibility(View.VISIBLE);
            callTypeContainer.setVisibility(View.GONE);
        } else {
            callType = "";
            callTypeText.setVisibility(View.GONE);
            callTypeContainer.setVisibility(View.VISIBLE);
            callTypeContainer.setOnClickListener(this);
            setupCallTypeSpinner();
        }
        // Same choice for the SIM: a known SIM number is shown as text, otherwise loadSimList
        // builds the SIM spinner from connected SIMs.
        if (!CallUtils.isBlankText(callLogItem.getSimPhoneNumber())) {
            fromNumber = callLogItem.getSimPhoneNumber();
            fromNumberText.setText(fromNumber);
            fromNumberText.setVisibility(View.VISIBLE);
            callFromContainer.setVisibility(View.GONE);
        } else {
            fromNumber = "";
            fromNumberText.setVisibility(View.GONE);
            callFromContainer.setVisibility(View.VISIBLE);
            callFromContainer.setOnClickListener(this);
            loadSimList();
        }
        saveButton.setOnClickListener(this::onSaveClick);
        saveActionButton.setOnClickListener(this::onSaveActionClick);
        // The create-lead check queries the database, so it runs on a plain thread and posts its
        // button changes back through runOnUiThread.
        new Thread(this::checkCreateLeadVisibility).start();
    }

    /**
     * Builds the adapter only when SIM names exist, but the selection listener is attached in
     * every case; position 0 clears fromNumber and any other position takes that SIM's number.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupSimSpinner() {
        if (simNames != null && simNames.size() > 0) {
            NotesStatusAdapter2 adapter = new NotesStatusAdapter2(this, simNames);
            callFromSpinner.setAdapter(adapter);
            callFromSpinner.setSelection(0);
        }
        callFromSpinner.setOnTouchListener((v, event) -> false);
        callFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    if (position == 0) {
                        fromNumber = "";
                    } else {
                        fromNumber = simNames.get(position);
                        fromNumberErrorText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Builds the lead form from the single entry of PhoneStateReceiver.leadList plus the date and
     * time of callLogItem. Any other list size logs a diagnostic, shows a toast and closes. The
     * status spinner and button listeners are wired after either branch.
     */
    private void showLeadPopup() {
        setContentView(R.layout.system_alert_notes_dialog);
        leadRepository = CallLogDbHelper.getInstance(getApplicationContext());
        bindViews();
        hoursInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                durationErrorText.setVisibility(View.GONE);
                // Moves focus to minutes once a second character is typed at index 1. Typing "0"
                // then "2" fires with start 1 and length 2, so focus jumps; editing the first
                // digit of "02" has start 0 and does not.
                if (s.length() > 1 && start == 1) {
                    minutesInput.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        minutesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                durationErrorText.setVisibility(View.GONE);
                // Same auto-advance from minutes to seconds; the seconds field has nowhere further
                // to go and only hides the duration error.
                if (charSequence.length() > 1 && start == 1) {
                    secondsInput.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        secondsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                durationErrorText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        setupSpeechRecognizer();
        if (PhoneStateReceiver.leadList != null && PhoneStateReceiver.leadList.size() == 1) {
            toNameText.setText(PhoneStateReceiver.leadList.get(0).firstName);
            if (!CallUtils.isBlankText(PhoneStateReceiver.leadList.get(0).lastName)) {
                toNameText.setText(PhoneStateReceiver.leadList.get(0).firstName + " " + PhoneStateReceiver.leadList.get(0).lastName);
            }
            // Prefixes the dialled number with "+" and a country code when it has no "+". If an
            // alternate number exists, the code is taken from whichever of number and alternate
            // number matches the dialled one; e.g. number "9876543210" with countryCode "91"
            // becomes "+919876543210".
            String toNumber = PhoneStateReceiver.leadList.get(0).toNumber;
            if (!CallUtils.isBlankText(PhoneStateReceiver.leadList.get(0).alterNumber)) {
                if (PhoneNumberUtils.compare(PhoneStateReceiver.leadList.get(0).number, toNumber)) {
                    if (!CallUtils.isBlankText(PhoneStateReceiver.leadList.get(0).countryCode) && !toNumber.contains("+")) {
                        toNumber = "+" + PhoneStateReceiver.leadList.get(0).countryCode + toNumber;
                    }
                } else if (PhoneNumberUtils.compare(PhoneStateReceiver.leadList.get(0).alterNumber, toNumber)) {
                    if (!CallUtils.isBlankText(PhoneStateReceiver.leadList.get(0).alterCountryCode) && !toNumber.contains("+")) {
                        toNumber = "+" + PhoneStateReceiver.leadList.get(0).alterCountryCode + toNumber;
                    }
                } else {
                    // Neither stored number matches, so the number is logged and displayed without
                    // a prefix.
                    new ErrorLogger(this, "ToNumber is not match with leadNumber or lead alterNumber," +
                            "toNumber:=" + toNumber +
                            "\tNumber:=" + PhoneStateReceiver.leadList.get(0).number + "\talterNumber" + PhoneStateReceiver.leadList.get(0).alterNumber);
                }
            } else if (!CallUtils.isBlankText(PhoneStateReceiver.leadList.get(0).countryCode) && !toNumber.contains("+")) {
                toNumber = "+" + PhoneStateReceiver.leadList.get(0).countryCode + toNumber;
            }
            toNumberText.setText(toNumber);
            callDateText.setText(DateUtils.getDayLabel(callLogItem.getDate(), "yyyy-MM-dd", "dd MMMM yyyy"));
            callTimeText.setText(callLogItem.getTime());
            // Same text-or-spinner choice as the general form, but driven by the lead entry's
            // callType and callerNumber.
            if (!CallUtils.isBlankText(PhoneStateReceiver.leadList.get(0).callType)) {
                callType = PhoneStateReceiver.leadList.get(0).callType;
                callTypeText.setText(callType);
                callTypeText.setVisibility(View.VISIBLE);
                callTypeContainer.setVisibility(View.GONE);
            } else {
                callType = "";
                callTypeText.setVisibility(View.GONE);
                callTypeContainer.setVisibility(View.VISIBLE);
                callTypeContainer.setOnClickListener(this);
                setupCallTypeSpinner();
            }
            if (!CallUtils.isBlankText(PhoneStateReceiver.leadList.get(0).callerNumber)) {
                fromNumber = PhoneStateReceiver.leadList.get(0).callerNumber;
                fromNumberText.setText(PhoneStateReceiver.leadList.get(0).callerNumber);
                fromNumberText.setVisibility(View.VISIBLE);
                callFromContainer.setVisibility(View.GONE);
            } else {
                fromNumber = "";
                fromNumberText.setVisibility(View.GONE);
                callFromContainer.setVisibility(View.VISIBLE);
                callFromContainer.setOnClickListener(this);
                loadSimList();
            }
            // Duration counts as known only when durationInSecond is 0 or more and the text form
            // is non-empty; otherwise duration becomes -1 and the manual entry row appears.
            if (PhoneStateReceiver.leadList.get(0).durationInSecond > -1 && PhoneStateReceiver.leadList.get(0).duration.length() > 0) {
                duration = PhoneStateReceiver.leadList.get(0).durationInSecond;
                durationText.setText(PhoneStateReceiver.leadList.get(0).duration);
                durationText.setVisibility(View.VISIBLE);
                durationMissingLayout.setVisibility(View.GONE);
            } else {
                duration = -1;
                durationText.setVisibility(View.GONE);
                durationText.setText(PhoneStateReceiver.leadList.get(0).duration);
                durationMissingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            try {
                StringBuilder builder = new StringBuilder();
                builder.append(">>>>>>>>>>>>>>>>NotePopup<<<<<<<<<<<\n");
                if (PhoneStateReceiver.leadList == null) {
                    builder.append("lead array is null");
                } else {
                    builder.append("lead array size is:=");
                    builder.append(PhoneStateReceiver.leadList.size());
                }
                builder.append("\tCallLogItem :=");
                builder.append(callLogItem != null ? callLogItem.toString() : "null");
                builder.append("\tisFromNotification:=");
                builder.append(getIntent().getStringExtra("isFromNotification"));
                new ErrorLogger(this, builder.toString());
                // Thrown only to fall into the catch below, which shows the toast and closes the
                // popup.
                throw new CustomException(builder.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Something is wrong...!", Toast.LENGTH_SHORT).show();
                stopNotePopupService();
                finishAndRemoveTask();
            }
        }
        // Runs after the failure branch too, so the lead layout's views are wired even while the
        // task is closing.
        setupStatusSpinner();
        saveButton.setOnClickListener(this::onSaveNote);
        saveActionButton.setOnClickListener(this::onSaveActionNote);
        cancelIcon.setOnClickListener(this);
    }

    /**
     * Only with a network connection is statusList filled from the local repository; if that
     * yields nothing, a server fetch for each connected SIM follows and its callback reloads the
     * list. Offline the list stays empty, and validateAndSubmit then does nothing.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupStatusSpinner() {
        findViewById(R.id.relSpinner).setOnClickListener(this);
        statusList = new ArrayList<>();
        if (new NetworkStatus(this).isAvailable()) {
            reloadStatusList();
            if (statusList.size() <= 0) {
                loadLeadsForList(this, "statusList");
            }
        }
        statusAdapter = new NotesStatusAdapter(this, statusList);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setOnTouchListener((v, event) -> false);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Picking any status clears the callback time, since whether a reminder is
                    // mandatory depends on the status.
                    selectedStatusIndex = position;
                    String s = "onItemSelected: " + statusList.get(position).getName();
                    callbackErrorText.setVisibility(View.GONE);
                    callbackTime = "";
                    callbackTimeText.setText("");
                    s = "onItemSelected: " + position;
                    if (position > 0) {
                        statusErrorText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
    }

    /**
     * Starts the list with its placeholder and collects SIM numbers; the spinner is only built
     * when at least one SIM was added after the placeholder.
     */
    private void loadSimList() {
        simNames = new ArrayList<>();
        simNames.add("Select Sim ");
        loadLeadsForList(this, "simList");
        if (simNames.size() > 1) {
            setupSimSpinner();
        }
    }

    /**
     * Reads connected SIMs and handles each one with both a company code and phone number:
     * "statusList" fires one status request per SIM, "simList" appends its number. Any other
     * action, such as the empty string from saveLeadNote, only refreshes companyCode and mobile.
     * With valid SIMs A then B, two status requests go out and the fields end holding B's values.
     */
    private void loadLeadsForList(Context context, String action) {
        leadList = leadRepository.getConnectedSims();
        if (leadList != null && leadList.size() > 0) {
            for (SimDetails e : leadList) {
                if (e != null && !CallUtils.isBlankText(e.getCompanyCode()) && !CallUtils.isBlankText(e.getPhoneNumber())) {
                    companyCode = e.getCompanyCode().trim();
                    mobile = e.getPhoneNumber().trim();
                    if (!CallUtils.isBlankText(companyCode) && !CallUtils.isBlankText(mobile)) {
                        if (action.equalsIgnoreCase("statusList")) {
                            loadStatusList(context);
                        } else if (action.equals("simList") && (!CallUtils.isBlankText(companyCode) && !CallUtils.isBlankText(mobile))) {
                            simNames.add(mobile);
                        }
                    }
                }
            }
        }
    }

    /**
     * View lookups for the lead layout only; the progress bar and API error line start hidden.
     */
    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    private void bindViews() {
        notesInput = findViewById(R.id.edt_notes_des);
        notesInput.setMovementMethod(new ScrollingMovementMethod());
        notesInput.setOnTouchListener((v, event) -> {
            if (notesInput.hasFocus()) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_SCROLL) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                }
            }
            return false;
        });
        saveButton = findViewById(R.id.btn_save);
        saveProgress = findViewById(R.id.progress_save);
        saveProgress.setVisibility(View.GONE);
        findViewById(R.id.ll_callback_time).setOnClickListener(this);
        callbackTimeText = findViewById(R.id.tv_callback_time);
        toNameText = findViewById(R.id.tv_to_name);
        callbackErrorText = findViewById(R.id.tv_select_callback_error);
        toNumberText = findViewById(R.id.tv_to_number);
        callDateText = findViewById(R.id.tv_call_datetime);
        callTimeText = findViewById(R.id.tv_call_time);
        callTypeText = findViewById(R.id.tv_call_type);
        callTypeErrorText = findViewById(R.id.tv_call_type_error);
        fromNumberErrorText = findViewById(R.id.tv_from_number_error);
        durationErrorText = findViewById(R.id.tv_call_duration_error);
        statusErrorText = findViewById(R.id.tv_select_status_error);
        durationText = findViewById(R.id.tv_call_duration);
        fromNumberText = findViewById(R.id.tv_from_number);
        statusSpinner = findViewById(R.id.spinner_status);
        callTypeSpinner = findViewById(R.id.spinner_call_type);
        callFromSpinner = findViewById(R.id.spinner_call_from);
        durationMissingLayout = findViewById(R.id.ll_duration_missing);
        apiErrorText = findViewById(R.id.tv_api_error);
        apiErrorText.setVisibility(View.GONE);
        callTypeContainer = findViewById(R.id.relSpinner_call_type);
        callFromContainer = findViewById(R.id.relSpinner_call_from);
        hoursInput = findViewById(R.id.ed_dh);
        minutesInput = findViewById(R.id.ed_dm);
        secondsInput = findViewById(R.id.ed_ds);
        micIcon = findViewById(R.id.iv_mic);
        dialogLayout = findViewById(R.id.ll_dialog);
        cancelIcon = findViewById(R.id.img_cancel);
        saveActionButton = findViewById(R.id.btn_save_action);
        mainLayout = findViewById(R.id.ll_main);
    }

    /**
     * Checks connectivity first and shows a red no-internet message instead of saving when
     * offline. Listening is stopped before the note is read, then the duration is validated before
     * the rest of the form.
     */
    private void onSaveNote(View view) {
        if (new NetworkStatus(getApplicationContext()).isAvailable()) {
            apiErrorText.setVisibility(View.GONE);
            try {
                if (speechRecognizer != null) {
                    speechRecognizer.stopListening();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String notes = notesInput.getText().toString().trim();
            if (!validateDuration()) {
                return;
            }
            validateAndSubmit(this, notes, callLogItem);
        } else {
            apiErrorText.setVisibility(View.VISIBLE);
            apiErrorText.setTextColor(Color.parseColor("#FF0000"));
            apiErrorText.setText(getString(R.string.no_internet));
        }
    }

    /**
     * Same as onSaveNote but sets scheduleCallback first; any failed validation inside
     * validateAndSubmit resets it, so the connect card only appears after a save that was sent.
     */
    private void onSaveActionNote(View view) {
        if (new NetworkStatus(getApplicationContext()).isAvailable()) {
            apiErrorText.setVisibility(View.GONE);
            try {
                if (speechRecognizer != null) {
                    speechRecognizer.stopListening();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String notes = notesInput.getText().toString().trim();
            if (!validateDuration()) {
                return;
            }
            scheduleCallback = true;
            validateAndSubmit(this, notes, callLogItem);
        } else {
            apiErrorText.setVisibility(View.VISIBLE);
            apiErrorText.setTextColor(Color.parseColor("#FF0000"));
            apiErrorText.setText(getString(R.string.no_internet));
        }
    }

    private void onMicClick(View view) {
        if (hasRecordPermission()) {
            startListening();
        } else {
            requestRecordPermission();
        }
    }

    /**
     * Saves the general form: validates SIM and type, patches the stored call log if needed,
     * fetches the stored row's record id by phone number and date-time, then writes the note and
     * name to that row. Database errors are logged, yet the broadcast and closing still happen.
     */
    private void onSaveClick(View view) {
        if (!validateSimAndType()) {
            return;
        }
        try {
            updateCallLogLocally(leadRepository);
            callLogItem.setRecordId(leadRepository.getCallLogEntry(callLogItem.getPhoneNumber(), callLogItem.getDateTime()).getRecordId());
            leadRepository.updateCallDetails(String.valueOf(callLogItem.getRecordId()), notesInput.getText().toString(), callLogItem.getName());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ErrorLogger(this, e);
                throw new CustomException(e);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        broadcastNoteUpdate();
        stopNotePopupService();
        finishAndRemoveTask();
    }

    /**
     * Returns true at once when duration is known. Otherwise at least one field must be filled;
     * blanks default to zero parts. Hours "2", minutes "5" and empty seconds build "2h 5m 00s ",
     * which CallFormatUtils.parseDuration turns into the value stored in duration.
     */
    private boolean validateDuration() {
        if (duration > -1) {
            return true;
        }
        if (hoursInput.getText().toString().trim().length() > 0 || minutesInput.getText().toString().trim().length() > 0 || secondsInput.getText().toString().trim().length() > 0) {
            durationErrorText.setVisibility(View.GONE);
            String hh = "00h ", mm = "00m ", ss = "00s ";
            if (hoursInput != null && !hoursInput.getText().toString().equals("")) {
                hh = hoursInput.getText().toString().trim() + "h ";
            }
            if (minutesInput != null && !minutesInput.getText().toString().equals("")) {
                mm = minutesInput.getText().toString().trim() + "m ";
            }
            if (secondsInput != null && !secondsInput.getText().toString().equals("")) {
                ss = secondsInput.getText().toString().trim() + "s";
            }
            String dur = hh + mm + ss;
            duration = CallFormatUtils.parseDuration(dur);
        } else {
            // All three fields empty: the error is shown and the save stops.
            durationErrorText.setText("Enter Duration");
            durationErrorText.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    /**
     * Checks SIM before call type, so only one error shows at a time; each failure also cancels a
     * pending scheduleCallback.
     */
    private boolean validateSimAndType() {
        if (CallUtils.isBlankText(fromNumber)) {
            fromNumberErrorText.setText("Select Sim");
            fromNumberErrorText.setVisibility(View.VISIBLE);
            scheduleCallback = false;
            return false;
        }
        fromNumberErrorText.setVisibility(View.GONE);
        if (CallUtils.isBlankText(callType)) {
            callTypeErrorText.setText("Select type");
            callTypeErrorText.setVisibility(View.VISIBLE);
            scheduleCallback = false;
            return false;
        }
        callTypeErrorText.setVisibility(View.GONE);
        return true;
    }

    /**
     * General form's save-with-action: prepares the connect card (with email hidden) before
     * saving, then reveals it with showSavedLayout instead of closing. If the card cannot be
     * built, a toast appears but the note is still saved.
     */
    private void onSaveActionClick(View view) {
        if (!validateSimAndType()) {
            return;
        }
        try {
            showConnectLayout();
        } catch (Exception e) {
            Toast.makeText(this, "Sorry,can't show connect screen", Toast.LENGTH_LONG).show();
            try {
                throw new CustomException(e);
            } catch (Exception e2) {

            }
        }
        try {
            updateCallLogLocally(leadRepository);
            callLogItem.setRecordId(leadRepository.getCallLogEntry(callLogItem.getPhoneNumber(), callLogItem.getDateTime()).getRecordId());
            leadRepository.updateCallDetails(String.valueOf(callLogItem.getRecordId()), notesInput.getText().toString(), callLogItem.getName());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ErrorLogger(this, e);
                throw new CustomException(e);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        broadcastNoteUpdate();
        showSavedLayout();
    }

    /**
     * Lead form checks, in order: SIM, call type, a status past the placeholder, then the
     * callback. When the status makes a reminder mandatory, the callback must be set and in the
     * future; otherwise it is optional but, if set, must be in the future. Every accepted path
     * prepares the action buttons when scheduleCallback is set and then calls saveLeadNote. An
     * empty statusList skips all of it.
     */
    private void validateAndSubmit(Context context, String notesText, CallLogDetailsItem callLogItem) {
        if (statusList != null && statusList.size() > 0) {
            if (CallUtils.isBlankText(fromNumber)) {
                fromNumberErrorText.setText("Select Sim");
                fromNumberErrorText.setVisibility(View.VISIBLE);
                scheduleCallback = false;
                return;
            }
            callTypeErrorText.setVisibility(View.GONE);
            if (callType.length() <= 0) {
                callTypeErrorText.setText("Select type");
                callTypeErrorText.setVisibility(View.VISIBLE);
                scheduleCallback = false;
                return;
            }
            callTypeErrorText.setVisibility(View.GONE);
            if (selectedStatusIndex <= 0) {
                statusErrorText.setText("Please select status");
                statusErrorText.setVisibility(View.VISIBLE);
                scheduleCallback = false;
                return;
            }
            statusErrorText.setVisibility(View.GONE);
            if (statusList != null && statusList.size() > 0) {
                // The status at selectedStatusIndex decides whether the callback is required;
                // index 0 is already excluded above.
                if (statusList.get(selectedStatusIndex).isReminderMandatory()) {
                    if (!CallUtils.isBlankText(callbackTime)) {
                        // isDateInFuture reads callbackTime in "yyyy-MM-dd HH:mm:ss", the format
                        // written by updateCallLogTimeValue.
                        if (isDateInFuture(callbackTime)) {
                            try {
                                if (scheduleCallback) {
                                    showActionButtons();
                                }
                            } catch (Exception e) {
                                Toast.makeText(this, "Sorry,can't show connect screen", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                try {
                                    throw new CustomException(e);
                                } catch (Exception ignored) {

                                }
                            }
                            saveLeadNote(context, notesText, callLogItem);
                        } else {
                            callbackErrorText.setVisibility(View.VISIBLE);
                            callbackErrorText.setText(context.getString(R.string.reminder_date_error));
                            callbackTimeText.setTextColor(ContextCompat.getColor(context, R.color.missed_call_red));
                            scheduleCallback = false;
                        }
                    } else {
                        // Mandatory reminder with no callback chosen; unlike the past-date case,
                        // the callback text colour is not changed.
                        callbackErrorText.setVisibility(View.VISIBLE);
                        callbackErrorText.setText(context.getString(R.string.reminder_date_error));
                        scheduleCallback = false;
                    }
                } else {
                    if (!CallUtils.isBlankText(callbackTime)) {
                        if (isDateInFuture(callbackTime)) {
                            try {
                                if (scheduleCallback) {
                                    showActionButtons();
                                }
                            } catch (Exception e) {
                                Toast.makeText(this, "Sorry,can't show connect screen", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                try {
                                    throw new CustomException(e);
                                } catch (Exception ignored) {

                                }
                            }
                            saveLeadNote(context, notesText, callLogItem);
                        } else {
                            callbackErrorText.setVisibility(View.VISIBLE);
                            callbackErrorText.setText(context.getString(R.string.reminder_date_error));
                            callbackTimeText.setTextColor(ContextCompat.getColor(context, R.color.missed_call_red));
                            scheduleCallback = false;
                        }
                    } else {
                        // No callback and none required: the note is sent with an empty
                        // callBackTime.
                        try {
                            if (scheduleCallback) {
                                showActionButtons();
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, "Sorry,can't show connect screen", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            try {
                                throw new CustomException(e);
                            } catch (Exception ignored) {

                            }
                        }
                        saveLeadNote(context, notesText, callLogItem);
                    }
                }
            }
        }
    }

    /**
     * Refreshes companyCode from the connected SIMs and returns silently when no SIM qualifies. It
     * builds a request with a nested callLog object from the single lead entry, duration, callType
     * and fromNumber, shows the progress bar, then runs CallSyncApi.saveLeadNote on the shared
     * thread pool; the anonymous Continuation handles the outcome on the main thread.
     */
    private void saveLeadNote(Context context, String notesText, CallLogDetailsItem callLogItem) {
        loadLeadsForList(context, "");
        if (CallUtils.isBlankText(companyCode) || CallUtils.isBlankText(mobile)) {
            return;
        }
        JSONObject callLog, jsonObject = new JSONObject();
        StringBuilder builder = new StringBuilder();
        try {
            if (PhoneStateReceiver.leadList != null && PhoneStateReceiver.leadList.size() == 1) {
                saveProgress.setVisibility(View.VISIBLE);
                callLog = new JSONObject();
                callLog.put("toNumber", PhoneStateReceiver.leadList.get(0).toNumber.trim());
                callLog.put("callType", callType.trim());
                callLog.put("duration", duration);
                callLog.put("callDateTime", PhoneStateReceiver.leadList.get(0).lastCallTime.trim());
                callLog.put("fromNumber", fromNumber.trim());
                callLog.put("toName", PhoneStateReceiver.leadList.get(0).firstName + PhoneStateReceiver.leadList.get(0).lastName.trim());
                callLog.put("fromName", PhoneStateReceiver.leadList.get(0).callerName.trim());
                callLog.put("countryCode", PhoneStateReceiver.leadList.get(0).countryCode);
                jsonObject.put("leadDataId", PhoneStateReceiver.leadList.get(0).leadId);
                jsonObject.put("companyCode", companyCode.trim());
                // The top-level mobile is the call's SIM number, not the mobile gathered from
                // connected SIMs.
                jsonObject.put("mobile", fromNumber.trim());
                jsonObject.put("leadNote", notesText.trim());
                jsonObject.put("leadStatus", statusList.get(selectedStatusIndex).getName().trim());
                // An empty string is sent when no callback was chosen.
                if (!CallUtils.isBlankText(callbackTime)) {
                    jsonObject.put("callBackTime", callbackTime);
                } else {
                    jsonObject.put("callBackTime", "");
                }
                jsonObject.put("callLog", callLog);
                builder.append("NotesPopup");
                builder.append(" saveLeadNote params ");
                builder.append(jsonObject);
                String resp = "apiForUpdateLeadNote params: " + jsonObject;
                new ErrorLogger(context, "Lead Note save API called >>> toNumber:- " + PhoneStateReceiver.leadList.get(0).toNumber.trim() + " >>> leadDateId:- " + PhoneStateReceiver.leadList.get(0).leadId);
            } else {
                new ErrorLogger(context, "save lead note >>> some wrong >>> check leadArray size >>> leadArray" + ((PhoneStateReceiver.leadList != null) ? PhoneStateReceiver.leadList.size() : "is null"));
                return;
            }
        } catch (JSONException e) {
            String resp = "apiForUpdateLeadNote params: ERROR" + jsonObject;
            e.printStackTrace();
            new ErrorLogger(context, e);
            return;
        }

        // The lambda runs the suspend call with the pool's continuation; the exception handler
        // logs the accumulated builder text and stack trace; the result is delivered to resumeWith
        // below.
        ApiCallThreadPool.Companion.getOrCreate(context).enqueueWithReturn(continuation -> {
            builder.append(" >>> in continuation");
            return CallSyncApi.INSTANCE.saveLeadNote(context, jsonObject, continuation);
        }, kotlinx.coroutines.CoroutineExceptionHandlerKt.CoroutineExceptionHandler((coroutineContext, throwable) -> {
            builder.append(" >>> in exceptionHandler >>> stackTrace:=");
            builder.append(Log.getStackTraceString(throwable));
            new ErrorLogger(context, builder.toString());
            ErrorLogger.logException(throwable);
            return null;
        }), new Continuation<Object>() {
            // Saves the note locally and marks the number as a lead with the given name.
            private void updateLocalNote(String notes, String leadName) {
                // Writes are keyed by the lead's last call time and dialled number, with duration
                // stored as text; called from a plain thread in resumeWith.
                leadRepository.updateCallNotesByKey(notes.trim(), PhoneStateReceiver.leadList.get(0).lastCallTime,
                        PhoneStateReceiver.leadList.get(0).toNumber, String.valueOf(duration), callType);
                leadRepository.markAsLead(PhoneStateReceiver.leadList.get(0).toNumber, leadName);
            }

            // Main immediate dispatcher, so resumeWith can touch views directly and runs without
            // re-dispatch when already on the main thread.
            @Override
            public CoroutineContext getContext() {
                return Dispatchers.getMain().getImmediate();
            }

            @Override
            public void resumeWith(Object result) {
                // The result arrives in one of four shapes: a thrown Exception (Volley errors get
                // special handling), a JSONObject response, a Kotlin Result.Failure wrapping a
                // throwable, or anything else, which is reported. Every branch except the last
                // hides the progress bar; the outer catch shows a toast.
                try {
                    if (result instanceof Exception) {
                        saveProgress.setVisibility(View.GONE);
                        if (result instanceof VolleyError) {
                            VolleyError error = (VolleyError) result;
                            NetworkResponse networkResponse = error.networkResponse;
                            builder.append(" saveLeadNote error ");
                            if (error instanceof ServerError) {
                                try {
                                    String res = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                    JSONObject resObject = new JSONObject(res);
                                    String resp = "onError: " + resObject;
                                    builder.append(resObject);
                                    new ErrorLogger(context, builder.toString());
                                    // For a ServerError the body is read as JSON and its message
                                    // is shown for errorCode "3", "0" and "8"; only "3" and "8"
                                    // switch the text to red here.
                                    if (resObject.optString("errorCode").equals("3")) {
                                        apiErrorText.setVisibility(View.VISIBLE);
                                        apiErrorText.setText(resObject.optString("message"));
                                        apiErrorText.setTextColor(Color.parseColor("#FF0000"));
                                    } else if (resObject.optString("errorCode").equals("0")) {
                                        apiErrorText.setVisibility(View.VISIBLE);
                                        apiErrorText.setText(resObject.optString("message"));
                                    } else if (resObject.optString("errorCode").equals("8")) {
                                        apiErrorText.setVisibility(View.VISIBLE);
                                        apiErrorText.setText(resObject.optString("message"));
                                        apiErrorText.setTextColor(Color.parseColor("#FF0000"));
                                    }
                                } catch (UnsupportedEncodingException | JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Connection and timeout failures show a toast; every non-server
                                // Volley error is logged with its message.
                                if (error instanceof NoConnectionError || error instanceof TimeoutError) {
                                    Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                                }
                                try {
                                    builder.append(error.getMessage());
                                    new ErrorLogger(context, builder.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Exception exception = (Exception) result;
                            builder.append(" >>> resumeWith >>> caught exception >>> ").append(exception.getMessage());
                            builder.append("\n >>> stackTrace:=").append(Log.getStackTraceString(exception));
                            new ErrorLogger(context, builder.toString());
                            ErrorLogger.logException(exception);
                        }
                    } else if (result instanceof JSONObject) {
                        JSONObject response = (JSONObject) result;
                        if (response != null) {
                            String resp = " saveLeadNote : response " + response;
                            // Only errorCode "-1" triggers the local updates and closing logic;
                            // other codes just hide the progress bar and leave the form open.
                            if (response.optString("errorCode").equals("-1")) {
                                // Same repair as updateCallLogLocally, except it also fills a
                                // missing duration with the value the user entered; it only runs
                                // for a stored row whose SIM number, call type or duration is
                                // empty.
                                if (callLogItem != null && callLogItem.getRecordId() > -1 && (TextUtils.isEmpty(callLogItem.getSimPhoneNumber()) || TextUtils.isEmpty(callLogItem.getCallType()) || TextUtils.isEmpty(callLogItem.getDuration()))) {
                                    ArrayList<CallLogDetailsItem> callLogDetailsItems = new ArrayList<>();
                                    CallLogDetailsItem item = new CallLogDetailsItem();
                                    item.setRecordId(callLogItem.getRecordId());
                                    item.setPhoneNumber(callLogItem.getPhoneNumber());
                                    item.setName(callLogItem.getName());
                                    item.setDateTime(callLogItem.getDateTime());
                                    item.setDate(callLogItem.getDate());
                                    item.setTime(callLogItem.getTime());
                                    item.setSimId(callLogItem.getSimId());
                                    item.setCallLogId(callLogItem.getCallLogId());
                                    item.setCountryCode(callLogItem.getCountryCode());
                                    if (TextUtils.isEmpty(callLogItem.getSimPhoneNumber())) {
                                        item.setSimPhoneNumber(fromNumber);
                                    } else {
                                        item.setSimPhoneNumber(callLogItem.getSimPhoneNumber());
                                    }
                                    if (TextUtils.isEmpty(callLogItem.getCallType())) {
                                        item.setCallType(callType);
                                    } else {
                                        item.setCallType(callLogItem.getCallType());
                                    }
                                    if (TextUtils.isEmpty(callLogItem.getDuration())) {
                                        item.setDuration(String.valueOf(duration));
                                    } else {
                                        item.setDuration(callLogItem.getDuration());
                                    }
                                    item.setLead(1);
                                    item.setFeatures(callLogItem.getFeatures());
                                    callLogDetailsItems.add(item);
                                    leadRepository.insertCallLogs(callLogDetailsItems);
                                    leadRepository.deleteCorruptLogs(callLogDetailsItems);
                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (notificationManager != null) {
                                        notificationManager.cancel(1700);
                                    }
                                    if (leadList != null && leadList.size() > 0) {
                                        for (SimDetails details : leadList
                                        ) {
                                            if (details.getPhoneNumber().equals(item.getSimPhoneNumber())) {
                                                if (CallUtils.isBlankText(details.getIccId())) {
                                                    details.setIccId(item.getSimId());
                                                } else {
                                                    // iccId is kept as a comma-separated list; adding
                                                    // "c" to "a,b" gives "a,b,c", while an id already
                                                    // listed leaves it unchanged.
                                                    List<String> simsIdsList = new ArrayList<>(Arrays.asList(details.getIccId().split(",")));
                                                    if (!simsIdsList.contains(item.getSimId())) {
                                                        simsIdsList.add(item.getSimId());
                                                        details.setIccId(TextUtils.join(",", simsIdsList));
                                                    }
                                                }
                                                leadRepository.updateSimDetails(String.valueOf(details.getId()), details);
                                            }
                                        }
                                    }
                                    Intent callLogsUpdateIntent = new Intent("com.biz.callLogs.update");
                                    context.sendBroadcast(callLogsUpdateIntent);
                                }
                                // Builds "first last" with a space, or just the first name when
                                // the last is blank.
                                String leadName = PhoneStateReceiver.leadList.get(0).firstName;
                                if (!CallUtils.isBlankText(PhoneStateReceiver.leadList.get(0).lastName)) {
                                    leadName = leadName + " " + PhoneStateReceiver.leadList.get(0).lastName;
                                }
                                String finalLeadName = leadName;
                                // The database writes run on a plain thread so the main-thread
                                // callback is not blocked.
                                new Thread(() -> updateLocalNote(notesText, finalLeadName)).start();
                                try {
                                    Intent intent = new Intent("com.biz.notes.update");
                                    intent.putExtra("phone_number", PhoneStateReceiver.leadList.get(0).toNumber);
                                    intent.putExtra("date_time", PhoneStateReceiver.leadList.get(0).lastCallTime);
                                    intent.putExtra("call_type", callType);
                                    context.sendBroadcast(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Must come last: updateLeadFromNote either shows the connect card
                                // or closes the popup.
                                updateLeadFromNote(notesText);
                            }
                        }
                        saveProgress.setVisibility(View.GONE);
                    } else if (result instanceof kotlin.Result.Failure) {
                        saveProgress.setVisibility(View.GONE);
                        builder.append(" saveLeadNote error >>> got kotlin result failed object with exception");
                        Throwable exception = ((kotlin.Result.Failure) result).exception;
                        // Kotlin boxes a failure as Result.Failure; connection and timeout errors
                        // only show a toast, a ServerError has its body parsed and its message
                        // shown in red for errorCode "3", "0" or "8", and any other throwable is
                        // reported.
                        if (!(exception instanceof NoConnectionError) && !(exception instanceof TimeoutError)) {
                            if (exception instanceof ServerError) {
                                try {
                                    String res = new String(((ServerError) exception).networkResponse.data,
                                            HttpHeaderParser.parseCharset(((ServerError) exception).networkResponse.headers, "utf-8"));
                                    JSONObject resObject = new JSONObject(res);
                                    String resp = "onError: " + resObject;
                                    builder.append(" >>> ").append(resObject);
                                    ErrorLogger.reportException(context, builder.toString(), exception, true);
                                    apiErrorText.setTextColor(Color.parseColor("#FF0000"));
                                    if (resObject.optString("errorCode").equals("3")) {
                                        apiErrorText.setVisibility(View.VISIBLE);
                                        apiErrorText.setText(resObject.optString("message"));
                                    } else if (resObject.optString("errorCode").equals("0")) {
                                        apiErrorText.setVisibility(View.VISIBLE);
                                        apiErrorText.setText(resObject.optString("message"));
                                    } else if (resObject.optString("errorCode").equals("8")) {
                                        apiErrorText.setVisibility(View.VISIBLE);
                                        apiErrorText.setText(resObject.optString("message"));
                                    }
                                } catch (UnsupportedEncodingException | JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                builder.append(" >>> printTrace := ").append(Log.getStackTraceString(exception));
                                ErrorLogger.reportException(context,
                                        "save lead note api >>> resumeWith >>> else if >>> coroutine return kotlin result class instead of desired class object >>> object class name:="
                                                + exception.getClass().getCanonicalName() + " >>> builder := " + String.valueOf(builder),
                                        new Exception("save lead note api  >>> note popup >>> api response is different than except"),
                                        true);
                            }
                        } else {
                            builder.append(" >>> connection error >>> ");
                            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                            try {
                                builder.append(exception.getMessage());
                                new ErrorLogger(context, builder.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        ErrorLogger.reportException(context,
                                "save lead note api >>> resumeWith >>> else >>> some Wrong >>> object class name:="
                                        + result.getClass().getCanonicalName() + " >>> builder := " + String.valueOf(builder),
                                new Exception("save lead note api  >>> note popup >>> api response is different than except"),
                                true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new ErrorLogger(context, e);
                    Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Finds the lead object currently held by whichever list screen is active, tested in order:
     * lead list, scheduled calls, due scheduled calls, then lead detail opened from "Notification"
     * or "MainActivity". A lead matches when its number or alternate number equals the dialled
     * number of leadList[0]. A match is patched with the saved values and broadcast, then the
     * popup either shows the connect card or closes.
     */
    private void updateLeadFromNote(String notesText) {
        try {
            boolean shallUpdate = false;
            LeadModel lead = null;
            if (MyLeadFragment.screenTitle != null && MyLeadFragment.screenTitle.equals(getString(R.string.lead_title))) {
                if (MyLeadFragment.leads != null && MyLeadFragment.leads.size() > 0) {
                    // Bounds are checked before indexing because selectedPosition comes from
                    // another screen and may not fit the list.
                    if (MyLeadFragment.leads.size() > MyLeadFragment.selectedPosition && MyLeadFragment.selectedPosition >= 0 && PhoneStateReceiver.leadList != null && PhoneStateReceiver.leadList.size() > 0) {
                        if (PhoneNumberUtils.compare(MyLeadFragment.leads.get(MyLeadFragment.selectedPosition).number, PhoneStateReceiver.leadList.get(0).toNumber) || (!CallUtils.isBlankText(MyLeadFragment.leads.get(MyLeadFragment.selectedPosition).alterNumber) && PhoneNumberUtils.compare(MyLeadFragment.leads.get(MyLeadFragment.selectedPosition).alterNumber, PhoneStateReceiver.leadList.get(0).toNumber))) {
                            shallUpdate = true;
                            lead = MyLeadFragment.leads.get(MyLeadFragment.selectedPosition);
                        }
                    }
                }
            } else if (LeadCallbackFragment.screenTitle != null && LeadCallbackFragment.screenTitle.equals(getString(R.string.scheduled_calls_title))) {
                if (LeadCallbackFragment.leads != null && LeadCallbackFragment.leads.size() > 0) {
                    if (LeadCallbackFragment.leads.size() > LeadCallbackFragment.selectedIndex && LeadCallbackFragment.selectedIndex >= 0 && PhoneStateReceiver.leadList != null && PhoneStateReceiver.leadList.size() > 0) {
                        if (PhoneNumberUtils.compare(LeadCallbackFragment.leads.get(LeadCallbackFragment.selectedIndex).number, PhoneStateReceiver.leadList.get(0).toNumber) || (!CallUtils.isBlankText(LeadCallbackFragment.leads.get(LeadCallbackFragment.selectedIndex).alterNumber) && PhoneNumberUtils.compare(LeadCallbackFragment.leads.get(LeadCallbackFragment.selectedIndex).alterNumber, PhoneStateReceiver.leadList.get(0).toNumber))) {
                            shallUpdate = true;
                            lead = LeadCallbackFragment.leads.get(LeadCallbackFragment.selectedIndex);
                        }
                    }
                }
            } else if (MyLeadCallbackDuaActivity.screenTitle != null && MyLeadCallbackDuaActivity.screenTitle.equals(getString(R.string.due_scheduled_calls_title))) {
                if (MyLeadCallbackDuaActivity.leads != null && MyLeadCallbackDuaActivity.leads.size() > MyLeadCallbackDuaActivity.selectedIndex && MyLeadCallbackDuaActivity.selectedIndex >= 0 && PhoneStateReceiver.leadList != null && PhoneStateReceiver.leadList.size() > 0) {
                    if (PhoneNumberUtils.compare(MyLeadCallbackDuaActivity.leads.get(MyLeadCallbackDuaActivity.selectedIndex).number, PhoneStateReceiver.leadList.get(0).toNumber) || (!CallUtils.isBlankText(MyLeadCallbackDuaActivity.leads.get(MyLeadCallbackDuaActivity.selectedIndex).alterNumber) && PhoneNumberUtils.compare(MyLeadCallbackDuaActivity.leads.get(MyLeadCallbackDuaActivity.selectedIndex).alterNumber, PhoneStateReceiver.leadList.get(0).toNumber))) {
                        shallUpdate = true;
                        lead = MyLeadCallbackDuaActivity.leads.get(MyLeadCallbackDuaActivity.selectedIndex);
                    }
                }
            } else if (MyLeadDetailActivity.screenName != null && (MyLeadDetailActivity.screenName.equalsIgnoreCase("Notification") || MyLeadDetailActivity.screenName.equalsIgnoreCase("MainActivity"))) {
                if ((MyLeadDetailActivity.leadDetailsList != null && MyLeadDetailActivity.leadDetailsList.size() > 0) && (PhoneStateReceiver.leadList != null && PhoneStateReceiver.leadList.size() > 0)) {
                    // The detail branch compares the primary number with leadList[0].number, but
                    // the alternate number with toNumber.
                    if (PhoneNumberUtils.compare(MyLeadDetailActivity.leadDetailsList.get(0).number, PhoneStateReceiver.leadList.get(0).number) || (!CallUtils.isBlankText(MyLeadDetailActivity.leadDetailsList.get(0).alterNumber) && PhoneNumberUtils.compare(MyLeadDetailActivity.leadDetailsList.get(0).alterNumber, PhoneStateReceiver.leadList.get(0).toNumber))) {
                        shallUpdate = true;
                        lead = MyLeadDetailActivity.leadDetailsList.get(0);
                    }
                }
            }
            if (shallUpdate && lead != null) {
                lead.duration = PhoneStateReceiver.leadList.get(0).duration;
                lead.durationInSecond = duration;
                lead.callerName = PhoneStateReceiver.leadList.get(0).callerName;
                lead.callType = callType;
                lead.callerNumber = fromNumber;
                lead.lastCallTime = PhoneStateReceiver.leadList.get(0).lastCallTime;
                lead.toNumber = PhoneStateReceiver.leadList.get(0).toNumber;
                lead.note = notesText;
                lead.status = statusList.get(selectedStatusIndex).getName();
                lead.modifiedDate = DateUtils.nowUtcIso();
                if (!CallUtils.isBlankText(callbackTime)) {
                    // callbackTime is converted with DateUtils.formatDateTime12h before being
                    // stored on the lead.
                    lead.callBackTime = DateUtils.formatDateTime12h(callbackTime);
                } else {
                    lead.callBackTime = "";
                }
                lead.callStatus = statusList.get(selectedStatusIndex).getName();
                try {
                    Intent intent = new Intent("com.biz.lead.update");
                    intent.putExtra("lead_obj", lead);
                    sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // scheduleCallback is still true only when the save-with-action button passed every
            // check.
            if (scheduleCallback) {
                showSavedLayout();
            } else {
                stopNotePopupService();
                finishAndRemoveTask();
            }

        } catch (Exception e) {
            // Any failure here is logged to Crashlytics and the error logger and closes the popup.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            new ErrorLogger(this, e);
            stopNotePopupService();
            finishAndRemoveTask();
        }
    }

    /**
     * Only acts for a stored row (record id 0 or above) whose SIM number or call type is empty. It
     * writes a copy with the user's choices filled in and marked as a lead, inserts it, calls
     * deleteCorruptLogs with the same list, cancels notification 1700, adds the call's SIM id to
     * the matching SIM's iccId and broadcasts a call-log update.
     */
    private void updateCallLogLocally(CallLogDbHelper leadRepository) {
        if (callLogItem != null && callLogItem.getRecordId() > -1 && (TextUtils.isEmpty(callLogItem.getSimPhoneNumber()) || TextUtils.isEmpty(callLogItem.getCallType()))) {
            ArrayList<CallLogDetailsItem> callLogDetailsItems = new ArrayList<>();
            CallLogDetailsItem item = new CallLogDetailsItem();
            item.setRecordId(callLogItem.getRecordId());
            item.setPhoneNumber(callLogItem.getPhoneNumber());
            item.setName(callLogItem.getName());
            item.setDateTime(callLogItem.getDateTime());
            item.setDate(callLogItem.getDate());
            item.setTime(callLogItem.getTime());
            item.setSimId(callLogItem.getSimId());
            item.setDuration(callLogItem.getDuration());
            item.setCallLogId(callLogItem.getCallLogId());
            item.setCountryCode(callLogItem.getCountryCode());
            if (TextUtils.isEmpty(callLogItem.getSimPhoneNumber())) {
                item.setSimPhoneNumber(fromNumber);
            } else {
                item.setSimPhoneNumber(callLogItem.getSimPhoneNumber());
            }
            if (TextUtils.isEmpty(callLogItem.getCallType())) {
                item.setCallType(callType);
            } else {
                item.setCallType(callLogItem.getCallType());
            }
            item.setLead(1);
            item.setFeatures(callLogItem.getFeatures());
            callLogDetailsItems.add(item);
            leadRepository.insertCallLogs(callLogDetailsItems);
            leadRepository.deleteCorruptLogs(callLogDetailsItems);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1700);
            }
            if (leadList != null && leadList.size() > 0) {
                for (SimDetails details : leadList
                ) {
                    if (details.getPhoneNumber().equals(item.getSimPhoneNumber())) {
                        if (CallUtils.isBlankText(details.getIccId())) {
                            details.setIccId(item.getSimId());
                        } else {
                            List<String> simsIdsList = new ArrayList<>(Arrays.asList(details.getIccId().split(",")));
                            if (!simsIdsList.contains(item.getSimId())) {
                                simsIdsList.add(item.getSimId());
                                details.setIccId(TextUtils.join(",", simsIdsList));
                            }
                        }
                        leadRepository.updateSimDetails(String.valueOf(details.getId()), details);
                    }
                }
            }
            Intent callLogsUpdateIntent = new Intent("com.biz.callLogs.update");
            sendBroadcast(callLogsUpdateIntent);
        }
    }

    /**
     * Starts a sync, broadcasts the note update keyed by the call's number, date-time and type,
     * then tears down the recognizer because the form is about to close or be covered.
     */
    private void broadcastNoteUpdate() {
        syncCallLogs(this);
        try {
            Intent intent = new Intent("com.biz.notes.update");
            intent.putExtra("phone_number", callLogItem.getPhoneNumber());
            intent.putExtra("date_time", callLogItem.getDateTime());
            intent.putExtra("call_type", callLogItem.getCallType());
            sendBroadcast(intent);
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
                speechRecognizer.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds statusList in place, so the adapter, which holds this same list, sees the change
     * after notification. The placeholder is inserted only when the repository returned statuses,
     * so an empty database leaves the list empty.
     */
    private void reloadStatusList() {
        try {
            if (statusList != null) {
                statusList.clear();
            }
            ArrayList<LeadStatus> list = leadRepository.getLeadStatuses();
            if (list != null) {
                statusList.addAll(list);
            }
            if (statusList.size() > 0) {
                statusList.add(0, new LeadStatus("Select Status", "", false));
                if (statusAdapter != null) {
                    statusAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for a non-blank value after the current time; "2030-01-01 09:00:00" passes, a time
     * from earlier today does not.
     */
    private boolean isDateInFuture(String feature) {
        return !CallUtils.isBlankText(feature) && System.currentTimeMillis() < DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", feature);
    }

    /**
     * Sets the global sync flag first. Online, AlarmReceiver syncs at once; offline, a call-log
     * update is broadcast and a JUST_SYNC work item with zero delay is scheduled, unless one is
     * already scheduled.
     */
    private void syncCallLogs(Context context) {
        AppConstants.syncEnabled = true;
        if (new NetworkStatus(context).isAvailable()) {
            AlarmReceiver.syncCallLogs(context);
        } else {
            try {
                context.sendBroadcast(new Intent("com.biz.callLogs.update"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!WorkScheduler.INSTANCE.isWorkScheduled(context, AppConstants.SyncMode.JUST_SYNC.name())) {
                WorkScheduler.INSTANCE.scheduleWork(context, 0L, true, AppConstants.SyncMode.JUST_SYNC, ExistingWorkPolicy.REPLACE);
            }
        }
    }

    /**
     * Creates the recognizer with a free-form English model. Both layouts call it after binding
     * notesInput, micIcon and apiErrorText, since the listener and animator reference them.
     */
    private void setupSpeechRecognizer() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                // Hides the keyboard so it does not cover the form, and disables the note field so
                // typing cannot interleave with dictated text.
                if (notesInput.isFocused()) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(notesInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                notesInput.setEnabled(false);
                onListeningStarted();
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float v) {
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                // Any error restores the UI; for ERROR_RECOGNIZER_BUSY the session is also stopped
                // so the next tap can start fresh.
                resetSpeechUi();
                String s = "onError: listening error:-" + error;
                if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                    speechRecognizer.stopListening();
                }
            }

            @Override
            public void onResults(Bundle bundle) {
                ArrayList<String> result = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Appends the top hypothesis after a space: "Call back" plus "tomorrow" gives
                // "Call back tomorrow"; an empty note gains a leading space.
                StringBuffer resultData = new StringBuffer(notesInput.getText().toString()).append(" ").append(result.get(0));
                notesInput.setText(resultData);
                notesInput.setSelection(notesInput.getText().toString().length());
                resetSpeechUi();
            }

            @Override
            public void onPartialResults(Bundle bundle) {
            }

            @Override
            public void onEvent(int i, Bundle bundle) {
            }
        });
        micIcon.setOnClickListener(this::onMicClick);
        // Translation offsets in pixels damp from 25 to 15 to 6 and back to 0 over 2000 ms; the
        // animation plays once per startListening.
        micAnimator = ObjectAnimator
                .ofFloat(micIcon, "translationX", 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f)
                .setDuration(2000);
    }

    /**
     * Borrows apiErrorText as the listening indicator, stashing its current text and whether it
     * was visible so resetSpeechUi can restore them.
     */
    private void onListeningStarted() {
        savedApiError = apiErrorText.getText().toString();
        if (apiErrorText.getVisibility() == View.VISIBLE) {
            errorWasVisible = true;
        }
        apiErrorText.setText("Listening...");
        apiErrorText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        apiErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the shake, restores the stashed text in red or hides the line when there was none,
     * forces it visible again if it was showing before, and re-enables the mic and note field.
     */
    private void resetSpeechUi() {
        if (micAnimator.isRunning()) {
            micAnimator.cancel();
        }
        if (savedApiError != null && !savedApiError.isEmpty()) {
            apiErrorText.setText(savedApiError);
            apiErrorText.setTextColor(Color.parseColor("#FF0000"));
            apiErrorText.setVisibility(View.VISIBLE);
        } else {
            apiErrorText.setText("");
            apiErrorText.setVisibility(View.GONE);
        }
        if (errorWasVisible) {
            apiErrorText.setVisibility(View.VISIBLE);
            errorWasVisible = false;
        }
        micIcon.setClickable(true);
        notesInput.setEnabled(true);
    }

    /**
     * Hides the form and centres the content at wrap-content size, then shows the action card;
     * actionCard must already be bound by showActionButtons or showConnectLayout.
     */
    private void showSavedLayout() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        dialogLayout.setVisibility(View.GONE);
        mainLayout.setLayoutParams(layoutParams);
        actionCard.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the create-lead button and rebuilds the three-button horizontal chain with
     * spread-inside spacing, so the outer buttons sit against the edges.
     */
    private void showCreateLeadButton() {
        try {
            createLeadButton = findViewById(R.id.btn_create_lead);
            createLeadButton.setVisibility(View.VISIBLE);
            createLeadButton.setOnClickListener(this::onCreateLeadClick);
            ConstraintLayout saveActionCl = findViewById(R.id.save_action_cl);
            ConstraintSet set = new ConstraintSet();
            set.clone(saveActionCl);
            set.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, new int[]{R.id.btn_save, R.id.btn_save_action, R.id.btn_create_lead}, null, ConstraintSet.CHAIN_SPREAD_INSIDE);
            set.applyTo(saveActionCl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the button and chains only the two save buttons with even spread spacing.
     */
    private void hideCreateLeadButton() {
        try {
            createLeadButton = findViewById(R.id.btn_create_lead);
            createLeadButton.setVisibility(View.GONE);
            ConstraintLayout saveActionCl = findViewById(R.id.save_action_cl);
            ConstraintSet set = new ConstraintSet();
            set.clone(saveActionCl);
            set.createHorizontalChain(ConstraintSet.PARENT_ID, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, new int[]{R.id.btn_save, R.id.btn_save_action}, null, ConstraintSet.CHAIN_SPREAD);
            set.applyTo(saveActionCl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests with code 101, which onRequestPermissionsResult checks; when already granted it
     * starts listening directly.
     */
    private void requestRecordPermission() {
        if (!hasRecordPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
        } else {
            startListening();
        }
    }

    /**
     * The mic stays unclickable until resetSpeechUi, so a second session cannot start over a
     * running one.
     */
    private void startListening() {
        speechRecognizer.startListening(speechIntent);
        micIcon.setClickable(false);
        micAnimator.start();
    }

    /**
     * Opens at reminderCalendar, which also becomes the minimum selectable date. Cancel dismisses,
     * CLEAR empties the callback, and a chosen date continues in onDateSet.
     */
    private void showDatePicker() {
        DatePickerDialog dpd = new DatePickerDialog(
                NotePopUpActivity.this, this::onDateSet,
                reminderCalendar.get(Calendar.YEAR),
                reminderCalendar.get(Calendar.MONTH),
                reminderCalendar.get(Calendar.DAY_OF_MONTH));
        dpd.getDatePicker().setMinDate(reminderCalendar.getTimeInMillis());
        dpd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", NotePopUpActivity.this::onCancelDateDialog);
        dpd.setButton(DialogInterface.BUTTON_NEUTRAL, "CLEAR", NotePopUpActivity.this::onClearDateDialog);
        dpd.show();
    }

    private void showTimePicker(int hour, int minute) {
        TimePickerDialog dialog = new TimePickerDialog(
                NotePopUpActivity.this, this::updateCallLogTimeValue, hour, minute, false);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "CLEAR", NotePopUpActivity.this::onClearTime);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", NotePopUpActivity.this::onCancelTime);
        dialog.show();
    }

    /**
     * Sets hour and minute on reminderCalendar; seconds and milliseconds keep their values from
     * when the calendar was created. Choosing 2:30 PM on 2030-03-05 stores callbackTime
     * "2030-03-05 14:30:ss" and shows "05-Mar-2030 02:30 PM".
     */
    private void updateCallLogTimeValue(TimePicker timePicker, int i_hour, int i) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            SimpleDateFormat sdfDDMMMYYYY_12H = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
            reminderCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            reminderCalendar.set(Calendar.MINUTE, timePicker.getMinute());
            callbackDate = sdf.format(reminderCalendar.getTime());
            callbackTime = sdf.format(reminderCalendar.getTime());
            String dateStr = sdfDDMMMYYYY_12H.format(reminderCalendar.getTime());
            callbackTimeText.setText(dateStr);
            // A past time is flagged in red but still stored; validateAndSubmit checks it again
            // before saving.
            if (System.currentTimeMillis() > reminderCalendar.getTimeInMillis()) {
                callbackTimeText.setTextColor(ContextCompat.getColor(this, R.color.missed_call_red));
                callbackErrorText.setText(getString(R.string.reminder_date_error));
                callbackErrorText.setVisibility(View.VISIBLE);
            } else {
                callbackErrorText.setVisibility(View.GONE);
                callbackTimeText.setTextColor(ContextCompat.getColor(this, android.R.color.secondary_text_light));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ErrorLogger(this, "NotesPopup Notes popup time selection error ");
                new ErrorLogger(this, e);
                throw new CustomException("NotesPopup Notes popup time selection error ", e);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Looks up the subscription end time for the trimmed number and returns true only when it lies
     * after now. An expired or missing subscription shows a toast; a blank number returns false
     * without one.
     */
    private boolean checkSubscription(String number) {
        if (!CallUtils.isBlankText(number)) {
            String endDate = leadRepository.getSubscriptionEndTime(number.trim());
            if (!CallUtils.isBlankText(endDate)) {
                long expireTime = DateUtils.parseDate(endDate, "yyyy-MM-dd HH:mm:ss").getTime();
                if (expireTime > DateUtils.currentMillis()) {
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), "Your subscription is expired", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "No subscription found for " + number.trim(), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * Runs on the worker thread started by createLeadAndFinish, hence runOnUiThread for the toast
     * and the launch. The lead form gets the caller name unless it is blank or "Unknown", plus the
     * number and country code as text.
     */
    private void createLead() {
        if (callLogItem == null) {
            new ErrorLogger(this, "CallLog is null >>> toCreateLead");
            runOnUiThread(() -> showSomethingWrong());
        } else if (checkSubscription(callLogItem.getSimPhoneNumber())) {
            Intent intent = new Intent(getApplicationContext(), MyLeadEditFormActivity.class);
            if (!CallUtils.isBlankText(callLogItem.getName()) && !callLogItem.getName().equalsIgnoreCase("Unknown")) {
                intent.putExtra("lead_name", callLogItem.getName());
            } else {
                intent.putExtra("lead_name", "");
            }
            intent.putExtra("lead_number", callLogItem.getPhoneNumber());
            intent.putExtra("lead_country_code", String.valueOf(callLogItem.getCountryCode()));
            intent.putExtra("from", "home_or_note_popup");
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            runOnUiThread(() -> startIntent(intent));
        }
    }

    private void showSomethingWrong() {
        Toast.makeText(getApplicationContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
    }

    private void startIntent(Intent intent) {
        startActivity(intent);
    }

    private void createLeadAndFinish() {
        createLead();
        // Queued after the launch posted by createLead, so the form activity is started before the
        // popup closes.
        runOnUiThread(() -> finishPopup());
    }

    private void finishPopup() {
        stopNotePopupService();
        finishAndRemoveTask();
    }

    /**
     * The create-lead button appears only when the lead menu preference is available and the
     * call's SIM is registered as a lead SIM.
     */
    private void checkCreateLeadVisibility() {
        try {
            if (AppPreferences.getInstance(getApplicationContext()).isLeadMenuAvailable() && leadRepository.isLeadSim(callLogItem.getSimPhoneNumber())) {
                runOnUiThread(this::showCreateLeadButton);
            } else {
                runOnUiThread(this::hideCreateLeadButton);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(getApplicationContext(), e);
        }
    }

    /**
     * Saves exactly as onSaveClick, then opens the lead form and closes from a worker thread,
     * because the subscription check reads the database.
     */
    private void onCreateLeadClick(View view) {
        if (!validateSimAndType()) {
            return;
        }
        try {
            updateCallLogLocally(leadRepository);
            callLogItem.setRecordId(leadRepository.getCallLogEntry(callLogItem.getPhoneNumber(), callLogItem.getDateTime()).getRecordId());
            leadRepository.updateCallDetails(String.valueOf(callLogItem.getRecordId()), notesInput.getText().toString(), callLogItem.getName());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new ErrorLogger(this, e);
                throw new CustomException(e);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        broadcastNoteUpdate();
        new Thread(this::createLeadAndFinish).start();
    }

    /**
     * Uses the lead's email from leadList[0]. The intent is launched from the application context,
     * so FLAG_ACTIVITY_NEW_TASK is required, and it is resolved first so a device without a mail
     * app gets a toast instead of an exception.
     */
    private void sendEmail() {
        if (!CallUtils.isBlankText(PhoneStateReceiver.leadList.get(0).email)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{PhoneStateReceiver.leadList.get(0).email.trim()});
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                    getApplicationContext().startActivity(intent);
                    stopNotePopupService();
                    finishAndRemoveTask();
                } else {
                    Toast.makeText(this, getString(R.string.intent_action_error), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                new ErrorLogger(this, e);
                Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.lead_email_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendSms() {
        if (!CallUtils.isBlankText(toNumberText.getText().toString().trim())) {
            try {
                String smsNum = toNumberText.getText().toString().trim();
                // Adds "+" and the country code when the number has none and the code is positive:
                // "9876543210" with code 91 becomes "+919876543210".
                if (!smsNum.contains("+") && callLogItem.getCountryCode() > 0) {
                    smsNum = "+" + callLogItem.getCountryCode() + smsNum.trim();
                } else {
                    smsNum = smsNum.trim();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", smsNum, null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                stopNotePopupService();
                finishAndRemoveTask();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.intent_action_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_num_found_text), Toast.LENGTH_SHORT).show();
        }
    }

    private void openWhatsApp() {
        if (!CallUtils.isBlankText(toNumberText.getText().toString().trim())) {
            String num = toNumberText.getText().toString().trim();
            // Unlike sendSms, the country code is prefixed without "+": "9876543210" with code 91
            // becomes "919876543210".
            if (!num.contains("+") && callLogItem.getCountryCode() > 0) {
                num = callLogItem.getCountryCode() + num;
            }
            if (num != null && !num.equalsIgnoreCase("from_num_not_found")) {
                String message = "actionWhatsApp: number:-" + num;
                try {
                    CallUtils.openWhatsAppChat(getApplicationContext(), num);
                    stopNotePopupService();
                    finishAndRemoveTask();
                } catch (Exception e) {
                    e.printStackTrace();
                    message = "actionWhatsApp: error:-" + e.getLocalizedMessage();
                    new ErrorLogger(this, e);
                    Toast.makeText(this, getString(R.string.intent_action_error), Toast.LENGTH_SHORT).show();
                }
            } else if (num != null && num.equalsIgnoreCase("from_num_not_found")) {
                Toast.makeText(this, "From number not found", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_num_found_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the connect stub once; after inflation the stub has no parent, so later calls reuse
     * the existing views. The email action is tinted red when the lead has no email. The card
     * stays hidden until showSavedLayout reveals it.
     */
    private void showActionButtons() {
        if (connectStub == null) {
            connectStub = findViewById(R.id.viewStub_connect);
        }
        if (connectStub.getParent() != null) {
            connectView = connectStub.inflate();
        }
        actionCard = findViewById(R.id.ll_action_btn);
        actionCancelIcon = findViewById(R.id.img_action_cancel);
        emailLayout = findViewById(R.id.ll_action_email);
        smsLayout = findViewById(R.id.ll_action_sms);
        whatsappLayout = findViewById(R.id.ll_action_wp);
        whatsappIcon = findViewById(R.id.img_whatsapp);
        mailIcon = findViewById(R.id.img_mail);
        smsIcon = findViewById(R.id.img_sms);
        if (CallUtils.isBlankText(PhoneStateReceiver.leadList.get(0).email)) {
            mailIcon.setImageTintList(ContextCompat.getColorStateList(this, R.color.missed_call_red_1));
            ((TextView) connectView.findViewById(R.id.tv_email_popup)).setTextColor(getColor(R.color.missed_call_red_1));
        } else {
            mailIcon.setImageTintList(ContextCompat.getColorStateList(this, R.color.colorPrimary));
        }
        whatsappLayout.setOnClickListener(this);
        smsLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        whatsappIcon.setOnClickListener(this);
        mailIcon.setOnClickListener(this);
        smsIcon.setOnClickListener(this);
        actionCancelIcon.setOnClickListener(this);
        actionCard.setVisibility(View.GONE);
    }

    /**
     * General-form version of the connect card: the email row and its divider are hidden, and only
     * SMS, WhatsApp and cancel are wired.
     */
    private void showConnectLayout() {
        if (connectStub == null) {
            connectStub = findViewById(R.id.viewStub_connect);
        }
        if (connectStub.getParent() != null) {
            connectView = connectStub.inflate();
        }
        findViewById(R.id.ll_action_email).setVisibility(View.GONE);
        findViewById(R.id.email_divider).setVisibility(View.GONE);
        actionCard = findViewById(R.id.ll_action_btn);
        actionCancelIcon = findViewById(R.id.img_action_cancel);
        smsLayout = findViewById(R.id.ll_action_sms);
        whatsappLayout = findViewById(R.id.ll_action_wp);
        whatsappIcon = findViewById(R.id.img_whatsapp);
        smsIcon = findViewById(R.id.img_sms);
        whatsappLayout.setOnClickListener(this);
        smsLayout.setOnClickListener(this);
        whatsappIcon.setOnClickListener(this);
        smsIcon.setOnClickListener(this);
        actionCancelIcon.setOnClickListener(this);
        actionCard.setVisibility(View.GONE);
    }

    /**
     * Does nothing when NotePopupService is not running; otherwise it sends the stop action as a
     * start command and logs any failure.
     */
    private void stopNotePopupService() {
        if (CallUtils.isServiceRunning(this, NotePopupService.class.getName())) {
            try {
                Intent serviceIntent = new Intent(getApplicationContext(), NotePopupService.class);
                serviceIntent.setAction("com.biz.stop_notepopup_service");
                startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
                new ErrorLogger(this, e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Both time-dialog buttons and both date-dialog buttons route here; handleDateDialogButton
     * tells them apart by button id.
     */
    private void onClearTime(DialogInterface dialogInterface, int i) {
        handleDateDialogButton(i, dialogInterface);
    }

    private void onCancelTime(DialogInterface dialogInterface, int i) {
        handleDateDialogButton(i, dialogInterface);
    }

    /**
     * Negative only dismisses; neutral (CLEAR) also empties the callback time, its text and its
     * error.
     */
    private void handleDateDialogButton(int position, DialogInterface dialog) {
        if (position == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        } else if (position == DialogInterface.BUTTON_NEUTRAL) {
            callbackErrorText.setVisibility(View.GONE);
            callbackTime = "";
            callbackTimeText.setText("");
            dialog.dismiss();
        }
    }

    /**
     * Keeps the previous hour and minute to preset the time picker, then compares the chosen day
     * with today at day precision by formatting both as "yyyy-MM-dd". Today is allowed; picking
     * 2030-03-04 on 2030-03-05 shows the error and no time picker.
     */
    private void onDateSet(DatePicker datePick, int year, int month, int day) {
        int hour = reminderCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = reminderCalendar.get(Calendar.MINUTE);
        reminderCalendar.set(Calendar.YEAR, year);
        reminderCalendar.set(Calendar.MONTH, month);
        reminderCalendar.set(Calendar.DAY_OF_MONTH, day);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            callbackDate = dateFormat.format(reminderCalendar.getTime());
            String currentDate = String.valueOf(System.currentTimeMillis());
            long dateInLong = Long.parseLong(currentDate);
            currentDate = dateFormat.format(new Date(dateInLong));
            Date currentDateTime = dateFormat.parse(currentDate);
            Date selectedDateTime = dateFormat.parse(callbackDate);
            if (currentDateTime == null || currentDateTime.after(selectedDateTime)) {
                callbackErrorText.setText(getString(R.string.select_feture_date));
                callbackErrorText.setVisibility(View.VISIBLE);
            } else {
                showTimePicker(hour, minute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Date-dialog Cancel and CLEAR share the same handler as the time dialog.
     */
    private void onCancelDateDialog(DialogInterface dateDialog, int i) {
        handleDateDialogButton(i, dateDialog);
    }

    private void onClearDateDialog(DialogInterface dateDialog, int i) {
        handleDateDialogButton(i, dateDialog);
    }
}
