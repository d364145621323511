/*
 * Screen for adding or updating a note, either for a lead passed in the intent or for a call-log
 * row looked up by id in the local database. For a call, it first asks the server whether the
 * number belongs to a lead. The answer sets hasLeadData, which picks lead mode (status spinner,
 * callback date and time, recent notes) or plain call mode (free-text note only);
 * populateLeadViews and setStatusViewsVisible are run after every such decision. A lead note is
 * sent through a coroutine thread pool to the server. On success the matching row in the static
 * list of whichever screen opened this one is patched, the local call log is updated, the
 * "com.biz.notes.update" broadcast is sent and the activity finishes. A call note is written to
 * the local database and then synced. Speech recognition appends dictated text to the note field.
 */
package com.rallevo.callyzerbiz.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.material.snackbar.Snackbar;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.AlarmReceiver;
import com.rallevo.callyzerbiz.Receiver.FcmTokenReceiver;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import app.adapter.LastCallAdapter;
import app.adapter.LeadAdapter;
import app.adapter.LeadCallHistoryAdapter;
import app.adapter.NotesStatusAdapter;
import app.calllog.db.CallLogDbHelper;
import app.dialer.LeadCallHistoryFragment;
import app.dialer.LeadCallbackFragment;
import app.dialer.MyLeadContainerFragment;
import app.dialer.MyLeadFragment;
import app.call.util.ApiCallThreadPool;
import app.call.util.BaseActivity;
import app.call.util.CallUtils;
import app.call.util.AppConstants;
import app.call.util.DateUtils;
import app.call.util.DialogHelper;
import app.call.util.NetworkStatus;
import app.api.CallSyncApi;
import app.api.ApiCallServices;
import app.model.CallLogDetailsItem;
import app.model.LeadModel;
import app.model.LeadStatus;
import app.model.SimDetails;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.Dispatchers;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works in one of two modes chosen by hasLeadData. Several fields are static and shared with other
 * screens: the status list on MyLeadFragment, the row lists of the lead, callback and history
 * screens, and recentNotes and startSpeechOnResume here.
 */
public class NotesActivity extends BaseActivity {
  Toolbar toolbar;
  Button addButton;
  Button resetButton;
  EditText noteEditText;
  TextView statusLabel;
  String selectedStatus;
  NestedScrollView scrollView;
  LeadModel leadModel;
  FrameLayout statusSpinnerLayout;
  LinearLayout lastCallDetailLayout;
  /**
   * Index into MyLeadFragment.statusOptions. Index 0 is the "Select Status" placeholder added by
   * loadStatusList, so saving a lead note requires a value above 0.
   */
  int selectedStatusIndex = 0;
  /**
   * Call-log row id read from the "call_id" extra (0 when absent). It is used to load callModel
   * and, in saveCallNote, to update that row.
   */
  int callId = 0;
  /**
   * True while the screen edits a lead. It is set from the intent or from the lead-lookup
   * response, and it decides which branch populateLeadViews, setStatusViewsVisible and
   * onSaveClicked take.
   */
  boolean hasLeadData = false;
  private Spinner statusSpinner;
  private LinearLayout callbackTimeLayout;
  private TextView callDetailText;
  private TextView callbackTimeText;
  private TextView nameText;
  private TextView viewAllCommentsText;
  private TextView noDataText;
  private LinearLayout recentNotesLayout;
  private LinearLayout bottomProgressLayout;
  private ProgressBar moreProgressBar;
  private RecyclerView recentNotesList;

  private CallLogDetailsItem callModel;
  private SimDetails simModel;
  public LastCallAdapter notesAdapter;
  /**
   * Picked date, first as "yyyy-MM-dd" after the date dialog, then as "yyyy-MM-dd HH:mm:ss" after
   * the time dialog.
   */
  private String selectedDateTime = "";
  /**
   * Callback time in "yyyy-MM-dd HH:mm:ss", the form sent as callBackTime. An empty string means
   * no callback is set, and several paths reset it to empty.
   */
  private String callbackDateTime = "";
  private TextView reminderDateLabel;
  /**
   * Seed for the date and time pickers. It is rebuilt to the current time when the date is cleared
   * or the status changes, and re-parsed from the shown callback text before the picker opens.
   */
  private Calendar calendar;
  private Snackbar noInternetSnackbar;
  private FcmTokenReceiver networkReceiver;
  private CallLogDbHelper dataManager;
  private ImageView micImage;
  private SpeechRecognizer speechRecognizer;
  private Intent speechIntent;
  private Snackbar listeningSnackbar;
  private ObjectAnimator micAnimator;
  private TextView leadNotExistText;
  /**
   * Prefix put in front of every message this screen sends to ErrorLogger.
   */
  private String logTag = "NotesActivity";
  /**
   * Company code and phone number of the last connected SIM found by loadSimModels. saveLeadNote
   * refuses to send when either is blank, and loadRecentNotes uses them when simModel is null.
   */
  private String companyCode = "";
  private String simNumber = "";
  /**
   * Number of status-spinner selections so far. The first selection comes from setSelection at
   * setup, so only later ones clear the callback time.
   */
  private int statusChangeCount = 0;
  /**
   * Title of the screen that opened this one. It is taken from the "from" extra in lead mode and
   * set to "" in call mode. After a successful lead save it picks which list row gets patched.
   */
  private String sourceScreen = "LeadList";
  /**
   * Static flag read once by onResume, which resets it to false and starts listening when the
   * microphone permission is held.
   */
  public static boolean startSpeechOnResume;
  /**
   * progressDialog covers the lead-note save. loadingDialog is created only in call mode by
   * handleIntent and covers the lead lookup; the lookup and status handlers dismiss it.
   */
  ProgressDialog progressDialog, loadingDialog;

  /**
   * Static list behind the recent-notes RecyclerView. initializeComponents replaces it with a new
   * list, and a non-empty response clears and refills it.
   */
  public static ArrayList<LeadModel> recentNotes;

  /**
   * Parses the shown callback text with "dd-MMM-yyyy hh:mm a", e.g. a value ending "03:30 PM" sets
   * the hour to 15 and the minute to 30. If the text does not parse, such as a "select date"
   * placeholder, the exception is printed and calendar keeps its previous value.
   */
  private void setCalendarFromCallbackText() {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
      calendar.setTime(sdf.parse(callbackTimeText.getText().toString().trim()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Matches the View.OnClickListener signature so it can be used as the "view all comments" click
   * handler.
   */
  private void openLeadDetail(View view) {
    openLeadDetail();
  }

  /**
   * Fills the name, note, status index, button label and call detail text. The lead branch needs
   * both hasLeadData and a lead model. Otherwise a non-null callModel fills the call views, and
   * with neither nothing changes.
   */
  private void populateLeadViews() {
    if (hasLeadData && leadModel != null) {
      try {
        // Recent notes are requested only while online. Offline, the recent-notes section keeps
        // whatever visibility it already had.
        if (new NetworkStatus(this).isConnected()) {
          loadRecentNotes();
        }

        // lead Name
        if (!CallUtils.isBlankText(leadModel.firstName)) {
          // The name is built in two steps: "For " plus the first name, then the last name
          // appended to whatever nameText shows after trimming.
          nameText.setText("For " + leadModel.firstName);
        }
        if (!CallUtils.isBlankText(leadModel.lastName)) {
          String name = nameText.getText().toString().trim();
          nameText.setText(name + " " + leadModel.lastName);
        }

        // lead notes
        if (!CallUtils.isBlankText(leadModel.note)) {
          noteEditText.setText(leadModel.note);
        }

        // status index
        if (CallUtils.isBlankText(leadModel.callStatus)) {
          selectedStatusIndex = 0;
        } else {
          try {
            for (int i = 0; i < MyLeadFragment.statusOptions.size(); i++) {
              if (leadModel.callStatus.equalsIgnoreCase(MyLeadFragment.statusOptions.get(i).getName())) {
                selectedStatusIndex = i;
                // The saved callback is restored only when the lead's status matched an entry. It
                // is shown as "dd-MMM-yyyy hh:mm a" and kept as "yyyy-MM-dd HH:mm:ss" for the API,
                // e.g. "…, 03:30 PM" becomes "… 15:30:00".
                if (!CallUtils.isBlankText(leadModel.callBackTime)) {
                  callbackTimeText.setText(
                      DateUtils.reformatDate(
                          "dd MMM yyyy, hh:mm a", "dd-MMM-yyyy hh:mm a", leadModel.callBackTime));

                  callbackDateTime =
                      DateUtils.reformatDate(
                          "dd MMM yyyy, hh:mm a", "yyyy-MM-dd HH:mm:ss", leadModel.callBackTime);

                  // Seeds the calendar so the date picker later opens on the saved callback
                  // instead of today.
                  setCalendarFromCallbackText();
                }
                break;
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // add button label
        if (CallUtils.isBlankText(leadModel.callStatus)
            && CallUtils.isBlankText(leadModel.note)) {
          addButton.setText(getString(R.string.btn_add));
        } else {
          addButton.setText(getString(R.string.btn_update_label));
        }

        // call detail text
        if (callModel != null) {
          if (!CallUtils.isBlankText(leadModel.lastCallTime)) {
            String date = DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy", leadModel.lastCallTime);
            String time = DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "hh:mm aa", leadModel.lastCallTime);
            String updateDate = DateUtils.reformatDate("dd MMMM yyyy", "dd MMMM yyyy", date);
            callDetailText.setText("Add new note for " + leadModel.callType + " call at " + time + " , " + updateDate);
          }
        } else {
          if (!CallUtils.isBlankText(leadModel.lastCallTime)) {
            String date = DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy", leadModel.lastCallTime);
            String time = DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "hh:mm aa", leadModel.lastCallTime);
            String updateDate = DateUtils.reformatDate("dd MMMM yyyy", "dd MMMM yyyy", date);
            callDetailText.setText("Add new note for " + leadModel.callType + " call at " + time + " , " + updateDate);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (callModel != null) {
      // In call mode a blank name, or the literal "unknown" in any case, falls back to showing the
      // phone number.
      if (!CallUtils.isBlankText(callModel.getName())
          && !callModel.getName().equalsIgnoreCase("unknown")) {
        nameText.setText(callModel.getName());
      } else {
        nameText.setText(callModel.getPhoneNumber());
      }
      // The wording depends on whether the call already has notes. The call date is reformatted
      // from "yyyy-MM-dd" to "dd MMM yyyy".
      if (!TextUtils.isEmpty(callModel.getNotes())) {
        callDetailText.setText(
            "Update note for "
                + callModel.getCallType()
                + " call at "
                + callModel.getTime()
                + ", "
                + DateUtils.reformatDate("yyyy-MM-dd", "dd MMM yyyy", callModel.getDate()));
      } else {
        callDetailText.setText(
            "Add note for "
                + callModel.getCallType()
                + " call at "
                + callModel.getTime()
                + ", "
                + DateUtils.reformatDate("yyyy-MM-dd", "dd MMM yyyy", callModel.getDate()));
      }

      if (!TextUtils.isEmpty(callModel.getNotes())) {
        noteEditText.setText(callModel.getNotes());
      }
      // Same test as the detail text: existing notes give Update, none give Add.
      addButton.setText(getString(TextUtils.isEmpty(callModel.getNotes()) ? R.string.btn_add : R.string.btn_update_label));
    }
  }

  /**
   * Installs the toolbar as the action bar with an up arrow whose click finishes the activity, and
   * sets the title to "Notes".
   */
  private void setupToolbar() {
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    toolbar.setNavigationOnClickListener(view -> {
      onBackClicked(view);
    });
    setTitle("Notes");
  }

  /**
   * Success callback of the lead lookup. Lead mode is entered only when "data" exists, is not the
   * string "null", and its isLeadCallLog is null or true. Any other answer dismisses the loading
   * dialog and renders call mode. In lead mode, call values from the local log are overridden by
   * the server's leadCallInfo before the LeadModel is built.
   */
  private void handleLeadResponse(String mobile, Context ctx, String response) {
    if (response != null) {
      try {
        JSONObject object = new JSONObject(response);
        if (object.has("data")
            && !object.getString("data").equalsIgnoreCase("null")
            && (object.getJSONObject("data").isNull("isLeadCallLog")
            || object.getJSONObject("data").getBoolean("isLeadCallLog"))) {
          hasLeadData = true;
        } else {
          // Every path out of this method dismisses loadingDialog, directly or through the status
          // fetch handlers, so the spinner never outlives the lookup.
          loadingDialog.dismiss();
          hasLeadData = false;
          populateLeadViews();
          setStatusViewsVisible();
          return;
        }
        JSONObject jsonObject = object.getJSONObject("data");
        // Defaults come from the local call-log row. They are used for any field that leadCallInfo
        // does not supply.
        String duration = callModel.getDuration();
        String callType = callModel.getCallType();
        String callTime = callModel.getDateTime();
        String notes = callModel.getNotes();
        String fromNumber = callModel.getSimPhoneNumber();
        ArrayList<String> leadTags = new ArrayList<>();
        try {
          // Tags are trimmed and blank ones skipped. A missing or malformed "leadTags" array is
          // only printed and leaves the list empty.
          JSONArray tags = jsonObject.getJSONArray("leadTags");
          for (int i = 0; i < tags.length(); i++) {
            if (!CallUtils.isBlankText(tags.getString(i))) {
              leadTags.add(tags.getString(i).trim());
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        String leadCallBackTimeApp = null;
        String leadStatus = null;

        try {

          // When the server's number is the same number by PhoneNumberUtils.compare but a
          // different string (for example with and without a country prefix), the local database
          // and callModel are rewritten to the server's form so later lookups on it match.
          if (!CallUtils.isBlankText(jsonObject.getString("toNumber"))) {
            if (PhoneNumberUtils.compare(mobile, jsonObject.getString("toNumber"))) {
              if (!mobile.equals(jsonObject.getString("toNumber"))) {
                dataManager.updatePhoneNumber(
                    mobile,
                    jsonObject.getString("toNumber"));
                callModel.setPhoneNumber(jsonObject.getString("toNumber").trim());
              }
            }
          }

          // Fields are read one after another. If one is missing, the exception stops the rest,
          // and values already assigned from leadCallInfo stay while the others keep their
          // call-log defaults. durationApp is used only when it is not null.
          if (jsonObject.has("leadCallInfo") && !jsonObject.isNull("leadCallInfo")) {
            try {
              JSONObject callerDetails = jsonObject.getJSONObject("leadCallInfo");
              if (!callerDetails.isNull("durationApp")) {
                duration = callerDetails.getString("durationApp");
              }
              callType = callerDetails.getString("callType");
              callTime = callerDetails.getString("callTimeApp");
              notes = callerDetails.getString("leadNotes");
              leadStatus = callerDetails.getString("leadStatus");
              leadCallBackTimeApp = callerDetails.getString("leadCallBackTimeApp");
              fromNumber = callerDetails.getString("fromNumberApp");
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          // A blank or "Unknown" local name is replaced by "firstName lastName" from the server,
          // so the call view shows a real name.
          try {
            if (CallUtils.isBlankText(callModel.getName())
                || callModel.getName().equalsIgnoreCase("Unknown")) {
              callModel.setName(
                  jsonObject.getString("firstName")
                      + " "
                      + jsonObject.getString("lastName"));
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          // getString and getBoolean throw JSONException for any missing key. That is caught below
          // and falls back to call mode with an error toast. duration must hold a numeric string
          // for Long.parseLong; optional keys fall back to 0, "" or null.
          leadModel =
              new LeadModel(
                  jsonObject.getString("id"),
                  jsonObject.getString("firstName"),
                  jsonObject.getString("lastName"),
                  jsonObject.getString("number"),
                  jsonObject.getString("email"),
                  jsonObject.getString("address1"),
                  jsonObject.getString("address2"),
                  jsonObject.getString("city"),
                  jsonObject.getString("state"),
                  jsonObject.getString("country"),
                  jsonObject.getString("zip"),
                  jsonObject.getString("source"),
                  jsonObject.getString("status"),
                  notes,
                  jsonObject.getBoolean("assignToAll"),
                  callTime,
                  callType,
                  jsonObject.getString("callerName"),
                  fromNumber,
                  jsonObject.getString("description"),
                  jsonObject.getString("createdDate"),
                  jsonObject.getString("modifiedDate"),
                  jsonObject.getString("duration"),
                  jsonObject.getString("callLogId"),
                  Long.parseLong(duration),
                  leadCallBackTimeApp,
                  jsonObject.getString("simNumber"),
                  jsonObject.getString("toNumber"),
                  jsonObject.getString("noteModifiedDate"),
                  leadStatus,
                  jsonObject.getString("companyName"),
                  leadTags,
                  jsonObject.getString("devices"),
                  "",
                  jsonObject.has("leadOutgoingCount") &&
                      !jsonObject.isNull("leadOutgoingCount") ?
                      jsonObject.getInt("leadOutgoingCount") : 0,
                  jsonObject.has("countryCode") &&
                      !jsonObject.isNull("countryCode") ?
                      jsonObject.getString("countryCode") : "",
                  jsonObject.has("secondaryCountryCode") &&
                      !jsonObject.isNull("secondaryCountryCode") ?
                      jsonObject.getString("secondaryCountryCode") : "",
                  jsonObject.has("price") &&
                      !jsonObject.isNull("price") ?
                      jsonObject.getDouble("price") : null
              );

          // If statuses are already in memory, rendering happens now. Otherwise they are fetched,
          // and handleLeadSyncResponse or handleLeadStatusError dismisses the dialog and renders.
          if (MyLeadFragment.statusOptions != null
              && MyLeadFragment.statusOptions.size() > 0) {
            loadingDialog.dismiss();
            populateLeadViews();
            setStatusViewsVisible();
          } else {
            fetchLeadStatuses(this);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          loadingDialog.dismiss();
          hasLeadData = false;
          populateLeadViews();
          setStatusViewsVisible();
          Toast.makeText(ctx, "" + getString(R.string.some_error), Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
        loadingDialog.dismiss();
        hasLeadData = false;
        populateLeadViews();
        setStatusViewsVisible();
        Toast.makeText(ctx, "" + getString(R.string.some_error), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Lookup failure: the screen falls back to call mode before the error is logged. isFinishing
   * guards the dismiss, since a dialog of a finishing activity cannot be dismissed. A client error
   * body is parsed and logged, and errorCode "3" shows the server's message.
   */
  private void handleNumberLookupError(Context ctx, VolleyError error) {
    if (!isFinishing()) {
      loadingDialog.dismiss();
    }
    hasLeadData = false;
    populateLeadViews();
    setStatusViewsVisible();
    NetworkResponse response = error.networkResponse;
    if (error instanceof ClientError) {
      try {
        String res =
            new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
        JSONObject jsonObject = new JSONObject(res);
        new ErrorLogger(
            ctx,
            logTag + " APi apiGetByNumber  " + jsonObject.toString());
        if (jsonObject.optString("errorCode").equals("3")) {
          Toast.makeText(ctx, "" + jsonObject.optString("message"), Toast.LENGTH_SHORT)
              .show();
        }
      } catch (UnsupportedEncodingException | JSONException e) {
        e.printStackTrace();
      }
    } else {
      try {
        String builder =
            logTag + " >> apiGetByNumber >> onError >> " + error.getMessage();
        new ErrorLogger(ctx, builder);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Handles the status list response. It only checks that the "data" array is non-empty; the
   * status list is then rebuilt from the local database by loadStatusList. The views are rendered
   * afterwards even if parsing failed.
   */
  private void handleLeadSyncResponse(String response) {
    loadingDialog.dismiss();
    if (response != null) {
      try {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray cards = jsonObject.getJSONArray("data");
        if (cards.length() > 0) {
          loadStatusList();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    populateLeadViews();
    setStatusViewsVisible();
  }

  /**
   * Status fetch failure: the lead views are still rendered with whatever statuses are in memory,
   * a generic error is shown, and a client error body or the error message is logged.
   */
  private void handleLeadStatusError(Context ctx, VolleyError error) {
    if (!isFinishing()) {
      loadingDialog.dismiss();
    }
    populateLeadViews();
    setStatusViewsVisible();
    Toast.makeText(ctx, "" + getString(R.string.some_error), Toast.LENGTH_SHORT).show();
    NetworkResponse response = error.networkResponse;
    if (error instanceof ClientError) {
      try {
        String res =
            new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
        JSONObject jsonObject = new JSONObject(res);
        new ErrorLogger(
            ctx,
            logTag + " APi appGetLeadStatus  " + jsonObject.toString());
      } catch (UnsupportedEncodingException | JSONException e) {
        e.printStackTrace();
      }
    } else {
      try {
        String builder =
            logTag + " >> appGetLeadStatus >> onError >> " + error.getMessage();
        new ErrorLogger(ctx, builder);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Hides the bottom progress views, then rebuilds recentNotes from "data". An empty array leaves
   * earlier entries in place, so the visibility check below still shows them. Each item gets
   * assignToAll false, no tags, and durationSeconds 0 when null or blank.
   */
  private void handleRecentNotesResponse(String response) {
    bottomProgressLayout.setVisibility(View.GONE);
    moreProgressBar.setVisibility(View.GONE);

    if (response != null) {
      try {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray cards = jsonObject.getJSONArray("data");
        if (cards.length() > 0) {
          recentNotes.clear();
          for (int i = 0; i < cards.length(); i++) {
            JSONObject object = cards.getJSONObject(i);
            ArrayList<String> leadTags = new ArrayList<>();

            LeadModel item =
                new LeadModel(
                    object.getString("id"),
                    object.getString("firstName"),
                    object.getString("lastName"),
                    object.getString("number"),
                    object.getString("email"),
                    object.getString("address1"),
                    object.getString("address2"),
                    object.getString("city"),
                    object.getString("state"),
                    object.getString("country"),
                    object.getString("zip"),
                    object.getString("source"),
                    object.getString("status"),
                    object.getString("note"),
                    false,
                    object.getString("lastCallTime"),
                    object.getString("callType"),
                    object.getString("callerName"),
                    object.getString("callerNumber"),
                    object.getString("description"),
                    object.getString("createdDate"),
                    object.getString("modifiedDate"),
                    object.getString("duration"),
                    object.getString("callLogId"),
                    (object.isNull("durationSeconds")
                        || CallUtils.isBlankText(object.getString("durationSeconds")))
                        ? 0
                        : Long.parseLong(object.getString("durationSeconds")),
                    object.getString("callBackTime"),
                    object.getString("simNumber"),
                    object.getString("toNumber"),
                    object.getString("noteModifiedDate"),
                    object.getString("callStatus"),
                    object.getString("companyName"),
                    leadTags,
                    object.getString("devices"),
                    "",
                    object.has("leadOutgoingCount") &&
                        !object.isNull("leadOutgoingCount") ?
                        object.getInt("leadOutgoingCount") : 0,
                    object.has("countryCode") &&
                        !object.isNull("countryCode") ?
                        object.getString("countryCode") : "",
                    object.has("secondaryCountryCode") &&
                        !object.isNull("secondaryCountryCode") ?
                        object.getString("secondaryCountryCode") : "",
                    object.has("price") &&
                        !object.isNull("price") ?
                        object.getDouble("price") : null
                );
            recentNotes.add(item);
          }
        }

        // A non-empty list shows the notes section and "view all" and attaches a new adapter. An
        // empty one shows the no-data text instead.
        if (recentNotes != null && recentNotes.size() > 0) {
          noDataText.setVisibility(View.GONE);
          recentNotesLayout.setVisibility(View.VISIBLE);
          viewAllCommentsText.setVisibility(View.VISIBLE);
          setupRecentNotesAdapter();
        } else {
          recentNotesLayout.setVisibility(View.GONE);
          noDataText.setVisibility(View.VISIBLE);
          viewAllCommentsText.setVisibility(View.GONE);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Recent-notes failure hides "view all". For a client error, errorCode "3" shows the server
   * message, "8" hides the whole form and shows the lead-not-found text, and any other code shows
   * a generic toast.
   */
  private void handleRecentNotesError(VolleyError error) {
    bottomProgressLayout.setVisibility(View.GONE);
    moreProgressBar.setVisibility(View.GONE);
    viewAllCommentsText.setVisibility(View.GONE);

    NetworkResponse response = error.networkResponse;
    if (error instanceof ClientError) {
      try {
        String res =
            new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
        JSONObject jsonObject = new JSONObject(res);
        new ErrorLogger(
            this,
            logTag + " APi appGetLeadData  " + jsonObject);
        if (jsonObject.optString("errorCode").equals("3")) {
          Toast.makeText(this, "" + jsonObject.optString("message"), Toast.LENGTH_SHORT)
              .show();
        } else if (jsonObject
            .optString("errorCode")
            .equals("8")) {
          scrollView.setVisibility(View.GONE);
          leadNotExistText.setVisibility(View.VISIBLE);
        } else {
          Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
        }
      } catch (UnsupportedEncodingException | JSONException e) {
        e.printStackTrace();
      }
    } else {
      Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
      try {
        String builder =
            logTag + " >> appLeadRecentNotes >> onError >> " + error.getMessage();
        new ErrorLogger(this, builder);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Order matters: views are bound before initializeComponents uses them, the speech recognizer is
   * created there before its listener is set here, and loadSimModels fills companyCode and
   * simNumber before handleIntent can start requests.
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notes);
    bindViews();
    initializeComponents();
    // Lets a long note scroll inside the text field.
    noteEditText.setMovementMethod(new ScrollingMovementMethod());

    // While the note field has focus, the parent scroll view is told not to intercept touches, so
    // drags scroll the text. A generic scroll event hands interception back. Returning false
    // leaves normal EditText handling in place.
    noteEditText.setOnTouchListener(
        ((view, event) -> {
          if (noteEditText.hasFocus()) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
              case MotionEvent.ACTION_SCROLL:
                view.getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
          }
          return false;
        }));

    noteEditText.setOnFocusChangeListener(
        (view, hasFocus) -> {
          if (hasFocus) {
            // Posted so the cursor moves to the end after the focus change has finished placing
            // it.
            noteEditText.post(
                () -> {
                  moveCursorToEnd();
                });
          }
        });

    loadSimModels();

    addButton.setOnClickListener(view -> {
      onSaveClicked(view);
    });

    resetButton.setOnClickListener(view -> {
      onResetClicked(view);
    });

    viewAllCommentsText.setOnClickListener(view -> {
      openLeadDetail(view);
    });

    setupToolbar();
    handleIntent(getIntent());

    callbackTimeLayout.setOnClickListener(view -> {
      onCallbackTimeClicked(view);
    });

    // Listening locks the note field and the mic. onError and onResults both unlock them and hide
    // the "Listening.." snackbar; the unused callbacks are empty.
    speechRecognizer.setRecognitionListener(
        new RecognitionListener() {
          @Override
          public void onReadyForSpeech(Bundle params) {
            // The keyboard is hidden and editing disabled while listening, so typed text cannot
            // mix with the text appended from the result.
            if (noteEditText.isFocused()) {
              MainActivity.hideKeyboard(NotesActivity.this);
            }
            noteEditText.setEnabled(false);
            micImage.setClickable(false);
            showListeningSnackbar();
          }

          @Override
          public void onBeginningOfSpeech() {

          }

          @Override
          public void onRmsChanged(float rmsdB) {

          }

          @Override
          public void onBufferReceived(byte[] buffer) {

          }

          @Override
          public void onEndOfSpeech() {

          }

          @Override
          public void onError(int error) {
            hideListeningSnackbar();
            noteEditText.setEnabled(true);
            micImage.setClickable(true);
            // A busy recognizer is stopped so the next tap can start again. Audio errors show a
            // retry toast, and other error codes only restore the controls.
            if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
              speechRecognizer.stopListening();
            } else if (error == SpeechRecognizer.ERROR_AUDIO) {
              Toast.makeText(
                  NotesActivity.this,
                  "Audio error,Please retry again", Toast.LENGTH_SHORT)
                  .show();
            }
          }

          @Override
          public void onResults(Bundle results) {
            hideListeningSnackbar();
            // The top hypothesis is appended after a single space, e.g. "call back" plus
            // "tomorrow" gives "call back tomorrow". An empty field gives text starting with a
            // space. The cursor is then moved to the end.
            ArrayList<String> resultsText =
                results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            StringBuffer stringBuffer =
                new StringBuffer(noteEditText.getText().toString())
                    .append(" ")
                    .append(resultsText.get(0));
            noteEditText.setText(stringBuffer);
            micImage.setClickable(true);
            noteEditText.setEnabled(true);
            noteEditText.setSelection(noteEditText.getText().toString().length());
          }

          @Override
          public void onPartialResults(Bundle partialResults) {

          }

          @Override
          public void onEvent(int eventType, Bundle params) {

          }
        });

    micImage.setOnClickListener(view -> {
      onMicClicked(view);
    });

    // Indefinite snackbar reused for every listening session until hideListeningSnackbar dismisses
    // it; its text is recoloured white.
    listeningSnackbar =
        Snackbar.make(scrollView, "Listening..", Snackbar.LENGTH_INDEFINITE);
    TextView tv =
        (TextView)
            listeningSnackbar
                .getView()
                .findViewById(R.id.snackbar_text);
    tv.setTextColor(getColor(R.color.colorWhite));
  }

  private void moveCursorToEnd() {
    noteEditText.setSelection(noteEditText.getText().toString().length());
  }

  /**
   * Lead mode needs a connection, a subscription end time for the caller number in the local
   * database, and a chosen status. Call mode needs only a SIM subscription end time, since the
   * note is saved locally. If neither mode applies, the tap does nothing.
   */
  private void onSaveClicked(View view) {
    if (hasLeadData) {
      if (new NetworkStatus(this).isConnected()) {
        String endTime =
            dataManager.getSubscriptionEndTime(leadModel.callerNumber.trim());
        if (!CallUtils.isBlankText(endTime)) {
          // The end time is parsed as "yyyy-MM-dd HH:mm:ss" and must be strictly later than now,
          // so an end time equal to the current millisecond counts as expired.
          if (DateUtils.parseDate(endTime, "yyyy-MM-dd HH:mm:ss").getTime()
              > DateUtils.currentMillis()) {
            if (selectedStatusIndex > 0) {
              submitNote();
            } else {
              Toast.makeText(this, "Please select status ", Toast.LENGTH_SHORT)
                  .show();
            }
          } else {
            Toast.makeText(this, "Your subscription is expired", Toast.LENGTH_SHORT)
                .show();
          }
        } else {
          Toast.makeText(
              this,
              "No subscription found for " + leadModel.callerNumber, Toast.LENGTH_SHORT)
              .show();
        }
      } else {
        Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
      }
    } else if (callModel != null) {
      String endTime =
          dataManager.getSubscriptionEndTime(callModel.getSimPhoneNumber().trim());
      if (!CallUtils.isBlankText(endTime)) {
        if (DateUtils.parseDate(endTime.trim(), "yyyy-MM-dd HH:mm:ss").getTime()
            > DateUtils.currentMillis()) {
          saveCallNote();
        } else {
          Toast.makeText(this, "Your subscription is expired", Toast.LENGTH_SHORT)
              .show();
        }
      } else {
        Toast.makeText(
            this,
            "No subscription found for " + callModel.getSimPhoneNumber(), Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  /**
   * Clears the note and closes the screen without saving anything.
   */
  private void onResetClicked(View view) {
    noteEditText.setText("");
    statusChangeCount = 0;
    finish();
  }

  private void onCallbackTimeClicked(View view) {
    // The calendar is re-read from the shown callback text first, so the picker opens on the
    // current value rather than a stale one.
    if (!CallUtils.isBlankText(callbackTimeText.getText().toString())) {
      setCalendarFromCallbackText();
    }
    showCallbackDatePicker();
  }

  private void onMicClicked(View view) {
    if (hasRecordAudioPermission()) {
      startVoiceRecognition();
    } else {
      requestMicPermission();
    }
  }

  /**
   * The same instance is reused for a new call or lead: the form is cleared and scrolled to the
   * top, then the new intent is handled. The scroll is posted so it runs after layout.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    scrollView.post(() -> scrollToTop());
    noteEditText.setText("");
    callbackTimeText.setText(R.string.select_date);
    callbackDateTime = "";
    statusChangeCount = 0;
    handleIntent(intent);
  }

  private void scrollToTop() {
    scrollView.scrollTo(0, 0);
  }

  /**
   * Driven by the connectivity receiver registered in onResume: shows the no-internet snackbar
   * when offline and dismisses it once back online.
   */
  private void updateNetworkSnackbar(boolean isConnected) {
    if (isConnected) {
      if (noInternetSnackbar.isShown()) {
        noInternetSnackbar.dismiss();
      }
    } else {
      noInternetSnackbar.show();
    }
  }

  /**
   * "Clear" button of the date dialog: removes the callback value and text and resets the calendar
   * to now.
   */
  private void onClearDateClicked(DialogInterface dialogInterface, int i) {
    callbackDateTime = "";
    callbackTimeText.setText("");
    calendar = Calendar.getInstance();
  }

  /**
   * Tapping the wrapper layout opens the spinner's dropdown.
   */
  private void onStatusLayoutClicked(View view) {
    statusSpinner.performClick();
  }

  /**
   * Stores the picked date, then compares days by formatting both as "yyyy-MM-dd", so today is
   * accepted and yesterday is refused. An accepted date opens a 12-hour time picker seeded from
   * the calendar.
   */
  DatePickerDialog.OnDateSetListener date =
      new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
          calendar.set(Calendar.YEAR, year);
          calendar.set(Calendar.MONTH, month);
          calendar.set(Calendar.DAY_OF_MONTH, day);
          // Cleared until a time is chosen, so a date without a time is never sent.
          callbackDateTime = "";
          SimpleDateFormat sdf =
              new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
          selectedDateTime = sdf.format(calendar.getTime());
          String cur_time =
              sdf.format(new Date(System.currentTimeMillis()));

          try {
            Date date1 = sdf.parse(cur_time);
            if (date1 != null && !date1.after(sdf.parse(selectedDateTime))) {
              new TimePickerDialog(
                  NotesActivity.this, this::onTimeSet,
                  calendar.get(Calendar.HOUR_OF_DAY),
                  calendar.get(Calendar.MINUTE), false)
                  .show();
            } else {
              Toast.makeText(NotesActivity.this, "Please select a future date", Toast.LENGTH_SHORT)
                  .show();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Hour and minute come from the picker; seconds keep the calendar's existing value. For
        // example, 15:30 is stored as "… 15:30:ss" and shown as "… 03:30 PM". A past time today is
        // kept but shown in red with a toast, and submitNote later refuses it through
        // isFutureDate.
        private void onTimeSet(TimePicker timePicker, int hour, int minute) {
          SimpleDateFormat sdf =
              new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
          SimpleDateFormat dateFormat =
              new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
          calendar.set(Calendar.HOUR_OF_DAY, hour);
          calendar.set(Calendar.MINUTE, minute);
          selectedDateTime = sdf.format(calendar.getTime());
          callbackDateTime = sdf.format(calendar.getTime());
          String setDate = dateFormat.format(calendar.getTime());
          callbackTimeText.setText(setDate);
          if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
            callbackTimeText.setTextColor(
                ContextCompat.getColor(
                    NotesActivity.this, R.color.missed_call_red));
            Toast.makeText(
                NotesActivity.this,
                getString(R.string.reminder_date_error), Toast.LENGTH_SHORT)
                .show();
          } else {
            callbackTimeText.setTextColor(
                ContextCompat.getColor(
                    NotesActivity.this, android.R.color.secondary_text_light));
          }
        }
      };

  /**
   * Needs a company code and SIM number, otherwise it shows a toast and reloads them for the next
   * try. It builds the callLog object and request params, shows progress and enqueues the API
   * call. The result comes back through the Continuation on the main dispatcher and can be an
   * Exception, a JSONObject, a Result.Failure or some other type, each handled below.
   */
  private void saveLeadNote() {
    if ((companyCode != null)
        && (companyCode.trim().length() > 0)
        && (simNumber != null)
        && (simNumber.trim().length() > 0)) {

      JSONObject params = new JSONObject();
      try {
        // A lead without toNumber cannot be sent; the else branch shows a toast instead.
        if (leadModel != null && !CallUtils.isBlankText(leadModel.toNumber)) {
          String name = leadModel.firstName.trim();
          if (!CallUtils.isBlankText(leadModel.lastName)) {
            name = name + " " + leadModel.lastName.trim();
          }
          showProgress();
          StringBuilder requestBuilder = new StringBuilder();
          JSONObject callLog = new JSONObject();

          callLog.put("toNumber", leadModel.toNumber.trim());
          callLog.put("callType", leadModel.callType.trim());
          callLog.put("duration", leadModel.durationInSecond);
          callLog.put("callDateTime", leadModel.lastCallTime);
          callLog.put("fromNumber", leadModel.callerNumber.trim());
          callLog.put("toName", name.trim());
          callLog.put("fromName", leadModel.callerName.trim());
          callLog.put("countryCode", leadModel.countryCode);

          params.put("leadDataId", leadModel.leadId);
          params.put("companyCode", companyCode.trim());
          params.put("mobile", leadModel.callerNumber.trim());
          params.put("leadNote", noteEditText.getText().toString().trim());
          // The status name is taken from the spinner index, which onSaveClicked has already
          // checked is above the placeholder.
          params.put(
              "leadStatus",
              MyLeadFragment.statusOptions.get(selectedStatusIndex).getName().trim());
          // An unset callback is sent as an empty string rather than omitted.
          if (!CallUtils.isBlankText(callbackDateTime)) {
            params.put(
                "callBackTime", callbackDateTime);
          } else {
            params.put("callBackTime", "");
          }
          params.put("callLog", callLog);
          requestBuilder.append(logTag)
              .append(" saveLeadNote api params >> ")
              .append(params.toString());
          final String leadName = name;
          // The first argument runs the suspending API call, the second logs uncaught coroutine
          // errors, and the third receives the final result.
          ApiCallThreadPool.Companion.getOrCreate(this)
              .enqueueWithReturn(
                  continuation ->
                      saveLeadNoteSuspend(requestBuilder, params, continuation),
                  CoroutineExceptionHandlerKt.CoroutineExceptionHandler(
                      (context, throwable) ->
                          logCoroutineException(
                              requestBuilder,
                              context,
                              throwable)),
                  new Continuation<Object>() {
                    @Override
                    public CoroutineContext getContext() {
                      // The result is delivered on the main thread's immediate dispatcher, because
                      // the handlers touch views, dialogs and adapters.
                      return Dispatchers.getMain().getImmediate();
                    }

                    @Override
                    public void resumeWith(Object result) {
                      try {
                        if (result instanceof Exception) {
                          hideProgress();

                          // For a ServerError the response body is parsed and logged, and
                          // errorCode "3" or "0" shows the server's message. Other Volley errors
                          // only log their message.
                          if (result instanceof VolleyError) {
                            VolleyError error = (VolleyError) result;
                            NetworkResponse response = error.networkResponse;
                            requestBuilder.append(" ").append(logTag)
                                .append(" >> saveLeadNote >> onError >> ");

                            if (error instanceof ServerError) {
                              try {
                                String body = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                JSONObject json2 = new JSONObject(body);
                                requestBuilder.append(json2.toString());
                                new ErrorLogger(
                                    NotesActivity.this,
                                    requestBuilder.toString());
                                if (json2
                                    .optString("errorCode")
                                    .equals("3")
                                    || json2
                                    .optString("errorCode")
                                    .equals("0")) {
                                  Toast.makeText(
                                      NotesActivity.this,
                                      "" + json2.optString("message"), Toast.LENGTH_SHORT)
                                      .show();
                                }
                              } catch (
                                  UnsupportedEncodingException | JSONException e2) {
                                e2.printStackTrace();
                              }
                            } else {
                              try {
                                requestBuilder.append(error.getMessage());
                                new ErrorLogger(
                                    NotesActivity.this,
                                    requestBuilder.toString());
                              } catch (Exception e2) {
                                e2.printStackTrace();
                              }
                            }
                          } else {
                            Exception exception = (Exception) result;
                            exception.printStackTrace();
                            requestBuilder
                                .append(
                                    " >>> update lead Note >>> resumeWith >>> caught Exception >>> ")
                                .append(exception.getMessage());
                            requestBuilder
                                .append("\n >>> StackTrace := ")
                                .append(Log.getStackTraceString(exception));
                            new ErrorLogger(
                                NotesActivity.this,
                                requestBuilder.toString());
                            ErrorLogger.logException(exception);
                          }
                        } else if (result instanceof JSONObject) {
                          JSONObject response = (JSONObject) result;
                          if (response != null) {
                            hideProgress();
                            // errorCode "-1" is treated as success. Any other code only hides the
                            // progress, and the screen stays open.
                            if (response
                                .optString("errorCode")
                                .equals("-1")) {
                              if (addButton
                                  .getText()
                                  .equals(getString(R.string.btn_update_label))) {
                                Toast.makeText(
                                    NotesActivity.this,
                                    "Successfully updated", Toast.LENGTH_SHORT)
                                    .show();
                              } else {
                                Toast.makeText(
                                    NotesActivity.this,
                                    "Successfully added", Toast.LENGTH_SHORT)
                                    .show();
                              }

                              // update the row in the list that opened this screen
                              try {
                                if (sourceScreen.equalsIgnoreCase(
                                    getString(R.string.lead_title))) {
                                  if (MyLeadFragment.leadAdapter != null) {
                                    // The row index must be non-negative and below the adapter's
                                    // item count before the list is read.
                                    if (LeadAdapter.selectedNoteRow >= 0
                                        && MyLeadFragment.leadAdapter.getItemCount()
                                        > LeadAdapter.selectedNoteRow) {
                                      LeadModel item =
                                          MyLeadFragment.leads.get(
                                              LeadAdapter.selectedNoteRow);
                                      item.status =
                                          MyLeadFragment.statusOptions
                                              .get(selectedStatusIndex)
                                              .getName();
                                      item.callStatus =
                                          MyLeadFragment.statusOptions
                                              .get(selectedStatusIndex)
                                              .getName();
                                      item.note = noteEditText.getText().toString().trim();
                                      if (!CallUtils.isBlankText(callbackDateTime)) {
                                        item.callBackTime =
                                            DateUtils.formatDateTime12h(callbackDateTime);
                                      } else {
                                        item.callBackTime = "";
                                      }
                                      item.modifiedDate = DateUtils.nowUtcIso();
                                      MyLeadFragment.leads.set(
                                          LeadAdapter.selectedNoteRow, item);
                                      MyLeadFragment.leadAdapter.notifyItemChanged(
                                          LeadAdapter.selectedNoteRow);
                                    }
                                  }
                                } else if (sourceScreen.equalsIgnoreCase(getString(R.string.scheduled_calls_title))) {
                                  if (LeadCallbackFragment.leadAdapter != null) {
                                    if (LeadAdapter.selectedNoteRow >= 0) {
                                      LeadModel item =
                                          LeadCallbackFragment.leads.get(
                                              LeadAdapter.selectedNoteRow);
                                      item.status =
                                          MyLeadFragment.statusOptions
                                              .get(selectedStatusIndex)
                                              .getName();
                                      item.callStatus =
                                          MyLeadFragment.statusOptions
                                              .get(selectedStatusIndex)
                                              .getName();
                                      item.note = noteEditText.getText().toString().trim();
                                      if (!CallUtils.isBlankText(callbackDateTime)) {
                                        item.callBackTime =
                                            DateUtils.formatDateTime12h(callbackDateTime);
                                      } else {
                                        item.callBackTime = "";
                                      }
                                      item.modifiedDate = DateUtils.nowUtcIso();
                                      LeadCallbackFragment.leads.set(
                                          LeadAdapter.selectedNoteRow, item);
                                      // A lead whose callback was cleared no longer belongs in the
                                      // scheduled list. It is removed and the second tab is
                                      // relabelled with the new count, e.g. "<title> (4)".
                                      if (CallUtils.isBlankText(item.callBackTime)) {
                                        LeadCallbackFragment.leads.remove(LeadAdapter.selectedNoteRow);
                                        MyLeadContainerFragment.tabLayout
                                            .getTabAt(1)
                                            .setText(
                                                getString(R.string.scheduled_calls_title) + " (" + LeadCallbackFragment.leads.size() + ")");
                                      }
                                      LeadCallbackFragment.leadAdapter.notifyDataSetChanged();
                                    }
                                  }

                                } else if (sourceScreen.equalsIgnoreCase(
                                    getString(R.string.due_scheduled_calls_title))) {
                                  if (MyLeadCallbackDuaActivity.adapter != null) {
                                    if (LeadAdapter.selectedNoteRow >= 0) {
                                      LeadModel item =
                                          MyLeadCallbackDuaActivity.leads.get(
                                              LeadAdapter.selectedNoteRow);
                                      item.status =
                                          MyLeadFragment.statusOptions
                                              .get(selectedStatusIndex)
                                              .getName();
                                      item.callStatus =
                                          MyLeadFragment.statusOptions
                                              .get(selectedStatusIndex)
                                              .getName();
                                      item.note = noteEditText.getText().toString().trim();
                                      if (!CallUtils.isBlankText(callbackDateTime)) {
                                        item.callBackTime =
                                            DateUtils.formatDateTime12h(callbackDateTime);
                                      } else {
                                        item.callBackTime = "";
                                      }
                                      item.modifiedDate = DateUtils.nowUtcIso();
                                      MyLeadCallbackDuaActivity.leads.set(
                                          LeadAdapter.selectedNoteRow, item);
                                      // The row stays in the due list only while its callback is
                                      // before today. Clearing it or moving it to today or later
                                      // removes the row and lowers dueCount by one.
                                      if (CallUtils.isBlankText(item.callBackTime)
                                          || !DateUtils.isBeforeToday(
                                          DateUtils.convertLabelToIsoDate(item.callBackTime))) {
                                        MyLeadCallbackDuaActivity.leads.remove(
                                            LeadAdapter.selectedNoteRow);
                                        LeadCallbackFragment.dueCount--;
                                      }
                                      MyLeadCallbackDuaActivity.adapter.notifyDataSetChanged();
                                    }
                                  }

                                } else if (sourceScreen.equalsIgnoreCase("CallHistory")) {
                                  if (LeadCallHistoryFragment.callHistoryAdapter != null) {
                                    if (LeadCallHistoryAdapter.selectedPosition >= 0
                                        && LeadCallHistoryFragment.callHistoryAdapter.getItemCount() > LeadCallHistoryAdapter.selectedPosition) {
                                      LeadModel item =
                                          MyLeadDetailActivity.callHistoryList.get(
                                              LeadCallHistoryAdapter.selectedPosition);
                                      item.status =
                                          MyLeadFragment.statusOptions
                                              .get(selectedStatusIndex)
                                              .getName();
                                      item.callStatus =
                                          MyLeadFragment.statusOptions
                                              .get(selectedStatusIndex)
                                              .getName();
                                      item.note = noteEditText.getText().toString().trim();
                                      if (!CallUtils.isBlankText(callbackDateTime)) {
                                        item.callBackTime =
                                            DateUtils.formatDateTime12h(callbackDateTime);
                                      } else {
                                        item.callBackTime = "";
                                      }
                                      // History rows record noteModifiedDate, while the other
                                      // lists update modifiedDate.
                                      item.noteModifiedDate = DateUtils.nowUtcIso();
                                      MyLeadDetailActivity.callHistoryList.set(
                                          LeadCallHistoryAdapter.selectedPosition, item);
                                      LeadCallHistoryFragment.callHistoryAdapter.notifyItemChanged(
                                          LeadCallHistoryAdapter.selectedPosition);
                                    }
                                  }
                                }

                                // The matching local call-log row, keyed by call time, number,
                                // duration and type, gets the new note.
                                dataManager.updateCallNotesByKey(
                                    noteEditText.getText().toString().trim(),
                                    leadModel.lastCallTime,
                                    leadModel.toNumber.trim(),
                                    String.valueOf(leadModel.durationInSecond),
                                    leadModel.callType);
                                // The number is marked as a lead locally only if toNumber matches
                                // the lead's primary or alternate number.
                                if (PhoneNumberUtils.compare(
                                    leadModel.number, leadModel.toNumber)
                                    || PhoneNumberUtils.compare(
                                    leadModel.alterNumber, leadModel.toNumber)) {
                                  dataManager.markAsLead(
                                      leadModel.toNumber.trim(),
                                      leadName);
                                }
                                // Tells listeners which call changed, by number, time and type.
                                Intent intent = new Intent("com.biz.notes.update");
                                intent.putExtra("phone_number", leadModel.toNumber);
                                intent.putExtra("date_time", leadModel.lastCallTime);
                                intent.putExtra("call_type", leadModel.callType);
                                sendBroadcast(intent);
                              } catch (Exception e2) {
                                e2.printStackTrace();
                                new ErrorLogger(
                                    NotesActivity.this,
                                    "NotesActivity save note "
                                        + e2.getMessage());
                              } finally {
                                // The screen finishes after a successful save even if patching the
                                // lists threw; that exception is logged above.
                                finish();
                              }
                            }
                          }
                        } else if (result instanceof Result.Failure) {
                          hideProgress();
                          requestBuilder.append(" saveLeadNote error >>> got kotlin result failed object with exception");
                          Throwable throwable =
                              ((Result.Failure) result)
                                  .exception;
                          if (throwable instanceof NoConnectionError
                              || throwable instanceof TimeoutError) {
                            requestBuilder.append(" >>> connection error >>> ");
                            Toast.makeText(
                                NotesActivity.this,
                                R.string.something_wrong, Toast.LENGTH_SHORT)
                                .show();
                            try {
                              requestBuilder.append(throwable.getMessage());
                              new ErrorLogger(
                                  NotesActivity.this,
                                  requestBuilder.toString());
                            } catch (Exception e32) {
                              e32.printStackTrace();
                            }
                          } else {
                            if (throwable instanceof ServerError) {
                              try {
                                String body =
                                    new String(((ServerError) throwable).networkResponse.data,
                                        HttpHeaderParser.parseCharset(
                                            ((ServerError) throwable).networkResponse.headers,
                                            "utf-8"));
                                JSONObject jsonObject = new JSONObject(body);
                                requestBuilder.append(" >>> ").append(jsonObject);
                                ErrorLogger.reportException(NotesActivity.this,
                                    requestBuilder.toString(),
                                    throwable, true);
                                if (jsonObject
                                    .optString("errorCode")
                                    .equals("3")
                                    || jsonObject
                                    .optString("errorCode")
                                    .equals("0")
                                    || jsonObject
                                    .optString("errorCode")
                                    .equals("8")) {
                                  Toast.makeText(
                                      NotesActivity.this,
                                      jsonObject.optString("message"), Toast.LENGTH_SHORT)
                                      .show();
                                } else {
                                  Toast.makeText(
                                      NotesActivity.this,
                                      R.string.something_wrong, Toast.LENGTH_SHORT)
                                      .show();
                                }
                              } catch (
                                  UnsupportedEncodingException | JSONException e2) {
                                e2.printStackTrace();
                              }
                            } else {
                              requestBuilder
                                  .append(" >>> printTrace := ")
                                  .append(Log.getStackTraceString(throwable));
                              ErrorLogger.reportException(NotesActivity.this,
                                  "save lead note api >>> resumeWith >>>"
                                      + " else if >>> coroutine return kotlin result class instead of desired class"
                                      + " object >>> object class name:="
                                      + throwable.getClass().getCanonicalName()
                                      + " >>> builder := "
                                      + requestBuilder,
                                  new Exception(
                                      "save lead note api  >>> note popup >>> api response is different than except"),
                                  true);
                            }
                          }
                        } else {
                          // An unexpected result type only hides the progress and logs its class
                          // name.
                          hideProgress();
                          requestBuilder
                              .append(" >>> resumeWith >>> object is different >>>> name:=")
                              .append(result.getClass().getName());
                          new ErrorLogger(
                              NotesActivity.this,
                              requestBuilder.toString());
                        }
                      } catch (Exception e) {
                        e.printStackTrace();
                        hideProgress();
                        requestBuilder
                            .append(" >>> resumeWith >>> caught Exception >>> ")
                            .append(e.getMessage());
                        requestBuilder
                            .append("\n >>> StackTrace:=")
                            .append(Log.getStackTraceString(e));
                        new ErrorLogger(
                            NotesActivity.this,
                            requestBuilder.toString());
                        ErrorLogger.logException(e);
                      }
                    }
                  });
        } else {
          // Shown when the lead has no toNumber.
          Toast.makeText(this, "To number not found please try again. ", Toast.LENGTH_SHORT)
              .show();
        }
      } catch (JSONException e) {
        new ErrorLogger(
            this,
            logTag
                + " apiForUpdateLeadNote params "
                + params
                + " \t leadModel:="
                + leadModel.toString());
        e.printStackTrace();
      } catch (NullPointerException e2) {
        e2.printStackTrace();
        String message =
            "apiForUpdateLeadNote params:= " + params + "\t leadModel := " + leadModel.toString();
        ErrorLogger.reportException(this, message, e2, true);
      }
    } else {
      // After this toast the SIM details are reloaded, so a later tap can pass the check.
      Toast.makeText(this, "Please something wrong, try after some times", Toast.LENGTH_SHORT)
          .show();
      loadSimModels();
    }
  }

  /**
   * Calls the suspending API from Java by passing the continuation explicitly, and returns its
   * return value unchanged to the thread pool.
   */
  private Object saveLeadNoteSuspend(
      StringBuilder requestBuilder,
      JSONObject params,
      Continuation<? super Object>
          continuation) {
    requestBuilder.append(" >>> in continuation");
    return CallSyncApi.INSTANCE.saveLeadNote(this, params, continuation);
  }

  /**
   * Coroutine exception handler body. It returns null in place of Unit because the Java lambda
   * must produce a Unit-typed value.
   */
  private Unit logCoroutineException(
      StringBuilder requestBuilder, CoroutineContext context, Throwable throwable) {
    requestBuilder
        .append(" >>> in exceptionHandler >>> caught exception >>> ")
        .append(throwable.getMessage());
    requestBuilder
        .append(" \n >>> StackTrace:= ")
        .append(Log.getStackTraceString(throwable));
    new ErrorLogger(this, requestBuilder.toString());
    return null;
  }

  /**
   * Online: shows the loading dialog and asks the server whether the call's number is a lead,
   * sending the SIM's company and number and the call time. Offline: goes straight to call mode.
   */
  private void fetchLeadByNumber(Context ctx, String mobile) {
    if (new NetworkStatus(ctx).isConnected()) {
      loadingDialog.show();
      Map<String, String> params = new HashMap<>();
      params.put(
          "companyCode", simModel.getCompanyCode().trim());
      params.put("mobile", simModel.getPhoneNumber().trim());
      params.put("leadNumber", mobile.trim());
      params.put("callTime", callModel.getDateTime());

      ApiCallServices.getLeadByNumber(
          ctx,
          params,
          (response) -> {
            handleLeadResponse(mobile, ctx, response);
          },
          (error) -> {
            handleNumberLookupError(ctx, error);
          });
    } else {
      hasLeadData = false;
      populateLeadViews();
      setStatusViewsVisible();
    }
  }

  private void onBackClicked(View view) {
    finish();
  }

  /**
   * Requests the lead statuses for the SIM's company and number. The handlers finish rendering and
   * dismiss loadingDialog.
   */
  private void fetchLeadStatuses(Context ctx) {
    Map<String, String> params = new HashMap<>();
    params.put(
        "companyCode", simModel.getCompanyCode().trim());
    params.put("mobile", simModel.getPhoneNumber().trim());

    ApiCallServices.getLeadStatus(
        ctx,
        params,
        (response) -> {
          handleLeadSyncResponse(response);
        },
        (error) -> {
          handleLeadStatusError(ctx, error);
        });
  }

  /**
   * If the status requires a reminder, a callback time strictly in the future is needed. Otherwise
   * a callback is optional, but one that is set must still be in the future. For example, an
   * optional-reminder status with no callback saves directly.
   */
  private void submitNote() {
    if (MyLeadFragment.statusOptions.get(selectedStatusIndex).isReminderMandatory()) {
      if (!CallUtils.isBlankText(callbackDateTime)) {
        if (isFutureDate(callbackDateTime)) {
          saveLeadNote();
        } else {
          callbackTimeText.setTextColor(
              ContextCompat.getColor(this, R.color.missed_call_red));
          Toast.makeText(this, getString(R.string.reminder_date_error), Toast.LENGTH_SHORT)
              .show();
        }
      } else {
        Toast.makeText(this, getString(R.string.reminder_date_error), Toast.LENGTH_SHORT)
            .show();
      }
    } else {
      if (!CallUtils.isBlankText(callbackDateTime)) {
        if (isFutureDate(callbackDateTime)) {
          saveLeadNote();
        } else {
          callbackTimeText.setTextColor(
              ContextCompat.getColor(this, R.color.missed_call_red));
          Toast.makeText(this, getString(R.string.reminder_date_error), Toast.LENGTH_SHORT)
              .show();
        }
      } else {
        saveLeadNote();
      }
    }
  }

  /**
   * Creates non-view state: new recentNotes, the calendar at now, the receiver, the progress
   * dialog, the database helper, the snackbar, the speech recognizer and intent, and the mic
   * animation.
   */
  private void initializeComponents() {
    statusChangeCount = 0;
    recentNotes = new ArrayList<>();
    calendar = Calendar.getInstance();
    networkReceiver = new FcmTokenReceiver();
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    recentNotesList.setLayoutManager(layoutManager);
    progressDialog = new ProgressDialog(this);
    dataManager = CallLogDbHelper.getInstance(this);
    noInternetSnackbar =
        CallUtils.makeCustomSnackbar(
            this,
            findViewById(R.id.show_snackbar),
            getString(R.string.no_internet));

    MainActivity.userList = dataManager.getConnectedSims();
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
    speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    speechIntent.putExtra(
        RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH);
    // Shake animation of the mic: ten translationX keyframes over 2000 ms, so each of the nine
    // steps lasts about 222 ms.
    micAnimator =
        ObjectAnimator.ofFloat(
                micImage,
                "translationX",
                new float[]{
                    0.0F, 25.0F, -25.0F, 25.0F, -25.0F,
                    15.0F, -15.0F, 6.0F, -6.0F, 0.0F
                })
            .setDuration(2000L);
  }

  /**
   * The snackbar is dismissed only if it is showing.
   */
  private void hideListeningSnackbar() {
    if (listeningSnackbar.isShown()) {
      listeningSnackbar.dismiss();
    }
  }

  private void showListeningSnackbar() {
    listeningSnackbar.show();
  }

  /**
   * The mic is made unclickable until onResults or onError makes it clickable again, which blocks
   * a second session.
   */
  private void startVoiceRecognition() {
    speechRecognizer.startListening(speechIntent);
    micAnimator.start();
    micImage.setClickable(false);
  }

  /**
   * Past days are disabled through setMinDate, and the neutral "Clear" button removes the
   * callback.
   */
  private void showCallbackDatePicker() {
    DatePickerDialog dialog =
        new DatePickerDialog(
            NotesActivity.this,
            date,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
    dialog.getDatePicker().setMinDate(System.currentTimeMillis());
    dialog.setButton(
        DialogInterface.BUTTON_NEUTRAL,
        "Clear",
        (DialogInterface.OnClickListener)
            (dialog1, which) -> {
              onClearDateClicked(dialog1, which);
            });

    dialog.show();
  }

  /**
   * Also refreshes the shared MainActivity.userList. If several SIMs are connected with a number
   * and company code, the last one in the list wins. If none qualifies, companyCode and simNumber
   * keep their earlier values.
   */
  private void loadSimModels() {
    List<SimDetails> simModels = dataManager.getConnectedSims();
    MainActivity.userList = simModels;
    if (simModels != null && simModels.size() > 0) {
      for (int i = 0; i < MainActivity.userList.size(); i++) {
        SimDetails model = MainActivity.userList.get(i);
        if (model != null) {
          if (!CallUtils.isBlankText(model.getPhoneNumber())
              && !CallUtils.isBlankText(model.getCompanyCode())
              && model.isConnect()) {
            companyCode = model.getCompanyCode();
            simNumber = model.getPhoneNumber();
          }
        }
      }
    }
  }

  /**
   * Unregisters the receiver registered in onResume; the try covers the case where it is not
   * registered. Any listening session is also stopped.
   */
  @Override
  protected void onPause() {
    super.onPause();
    try {
      if (networkReceiver != null) {
        unregisterReceiver(networkReceiver);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    speechRecognizer.stopListening();
  }

  /**
   * Opens the lead detail screen with the current lead under "data1", the same key handleIntent
   * reads.
   */
  private void openLeadDetail() {
    try {
      Intent intent = new Intent(this, MyLeadDetailActivity.class);
      intent.putExtra("data1", leadModel);
      startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Releases the speech recognizer; an IllegalArgumentException from destroy is only printed.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    try {
      if (speechRecognizer != null) {
        speechRecognizer.destroy();
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      try {
        throw new CustomException(e);
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * Rebuilds the shared status list in place from the local database, so adapters holding the same
   * list see the change. The placeholder is added at index 0 only when there are real statuses:
   * three stored statuses give four entries, with 1 to 3 selectable.
   */
  private void loadStatusList() {
    if (MyLeadFragment.statusOptions != null) {
      MyLeadFragment.statusOptions.clear();
    } else {
      MyLeadFragment.statusOptions = new ArrayList<>();
    }
    ArrayList<LeadStatus> statuses = dataManager.getLeadStatuses();
    if (statuses != null) {
      MyLeadFragment.statusOptions.addAll(statuses);
    }
    if (MyLeadFragment.statusOptions.size() > 0) {
      MyLeadFragment.statusOptions.add(0, new LeadStatus("Select Status", "", false));
    }
  }

  /**
   * Shows or hides the status, reminder and last-call views depending on mode. In lead mode it
   * also binds the spinner to the shared status list and preselects selectedStatusIndex.
   */
  private void setStatusViewsVisible() {
    if (hasLeadData) {
      statusLabel.setVisibility(View.VISIBLE);
      statusSpinnerLayout.setVisibility(View.VISIBLE);
      reminderDateLabel.setVisibility(View.VISIBLE);
      callbackTimeLayout.setVisibility(View.VISIBLE);
      lastCallDetailLayout.setVisibility(View.VISIBLE);
      RelativeLayout relSpinner = findViewById(R.id.relSpinner);
      TextView selectedItemText = findViewById(R.id.txtSelectedItem);

      relSpinner.setOnClickListener(view -> {
        onStatusLayoutClicked(view);
      });
      // The adapter is attached only when statuses exist; otherwise the spinner keeps whatever
      // adapter it already had.
      if (MyLeadFragment.statusOptions != null && MyLeadFragment.statusOptions.size() > 0) {
        NotesStatusAdapter adapter = new NotesStatusAdapter(this, MyLeadFragment.statusOptions);
        statusSpinner.setAdapter(adapter);
        statusSpinner.setSelection(selectedStatusIndex);
      }

      statusSpinner.setOnTouchListener(
          (view, motionEvent) -> {
            return false;
          });

      statusSpinner.setOnItemSelectedListener(
          new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
              try {
                selectedStatusIndex = pos;
                selectedStatus = MyLeadFragment.statusOptions.get(pos).getName();
                selectedItemText.setText(MyLeadFragment.statusOptions.get(pos).getName());
                // the first call comes from the initial selection; later changes clear the callback time
                if (statusChangeCount > 0) {
                  callbackDateTime = "";
                  callbackTimeText.setText("");
                  calendar = Calendar.getInstance();
                }
                statusChangeCount++;
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
          });
    } else {
      statusLabel.setVisibility(View.GONE);
      statusSpinnerLayout.setVisibility(View.GONE);
      reminderDateLabel.setVisibility(View.GONE);
      callbackTimeLayout.setVisibility(View.GONE);
      lastCallDetailLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Shown only while the activity is not finishing and the lead container's first tab is selected.
   */
  private void showProgress() {
    if (progressDialog != null) {
      if (!isFinishing() && MyLeadContainerFragment.selectedTabPosition == 0) {
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
      }
    }
  }

  /**
   * Dismisses the save progress only while it is showing and the activity is not finishing.
   */
  private void hideProgress() {
    if (progressDialog.isShowing()) {
      if (!isFinishing()) {
        progressDialog.dismiss();
      }
    }
  }

  /**
   * A "data1" lead means lead mode straight away, with statuses loaded from the local database if
   * none are in memory. Otherwise the call row from "call_id" and its lead-enabled SIM are loaded,
   * and with both present the server lookup decides the mode. If either is missing, call mode is
   * rendered.
   */
  private void handleIntent(Intent intent) {
    leadModel = intent.getParcelableExtra("data1");
    if (leadModel != null) {
      hasLeadData = true;
      if (MyLeadFragment.statusOptions == null
          || MyLeadFragment.statusOptions.size() <= 0) {
        loadStatusList();
      }
      populateLeadViews();
      setStatusViewsVisible();
      try {
        sourceScreen = intent.getStringExtra("from");
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      callId = intent.getIntExtra("call_id", 0);
      callModel = dataManager.getCallLogById(String.valueOf(callId));
      findSimModelForCall();

      if (callModel != null && simModel != null) {
        // loadingDialog exists only on this path; the lookup and status handlers dismiss it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.please_wait));
        loadingDialog.setCancelable(false);
        fetchLeadByNumber(this, callModel.getPhoneNumber());
      } else {
        hasLeadData = false;
        populateLeadViews();
        setStatusViewsVisible();
      }
      // sourceScreen is only read after a successful lead save, where it is compared against
      // screen titles.
      sourceScreen = "";
    }
  }

  private void loadRecentNotes() {
    // Skipped only when there is no simModel and a fallback field is null; empty strings still
    // send a request. When simModel is present, its company code and number are used instead of
    // the fallback fields.
    if ((simModel == null) && ((companyCode == null) || (simNumber == null))) {
      new ErrorLogger(
          this,
          "recentNotes >>> simModel or companyCode or SimNumber is " +
              "null here so can't get recent notes.");
      recentNotesLayout.setVisibility(View.GONE);
      noDataText.setVisibility(View.VISIBLE);
      viewAllCommentsText.setVisibility(View.GONE);
      bottomProgressLayout.setVisibility(View.GONE);
      moreProgressBar.setVisibility(View.GONE);
    } else {
      Map<String, String> params = new HashMap<>();
      params.put("leadDataId", leadModel.leadId.trim());
      params.put(
          "companyCode",
          (simModel != null) ? simModel.getCompanyCode().trim() : companyCode);
      params.put(
          "mobile", (simModel != null) ? simModel.getPhoneNumber().trim() : simNumber);
      bottomProgressLayout.setVisibility(View.VISIBLE);
      moreProgressBar.setVisibility(View.VISIBLE);

      ApiCallServices.getRecentLeadNotes(
          this,
          params,
          (response) -> {
            handleRecentNotesResponse(response);
          },
          (error) -> {
            handleRecentNotesError(error);
          });
    }
  }

  /**
   * Looks up every view. The bottom progress views start hidden until a recent-notes request runs.
   */
  private void bindViews() {
    nameText = findViewById(R.id.txt_name);
    viewAllCommentsText = findViewById(R.id.tv_view_all_comments);
    noDataText = findViewById(R.id.tv_no_data_found);
    recentNotesLayout = findViewById(R.id.ll_recentNotes_exit);
    bottomProgressLayout = findViewById(R.id.ll_bottom_progress_view);
    bottomProgressLayout.setVisibility(View.GONE);
    moreProgressBar = findViewById(R.id.progress_more);
    moreProgressBar.setVisibility(View.GONE);
    callDetailText = findViewById(R.id.txt_call_detail);
    callbackTimeText = findViewById(R.id.tv_callback_time);
    callbackTimeLayout = findViewById(R.id.ll_callback_time);
    noteEditText = findViewById(R.id.edt_notes_des);
    addButton = findViewById(R.id.btn_add);
    resetButton = findViewById(R.id.btn_reset);
    statusSpinner = findViewById(R.id.sp_status);
    statusLabel = findViewById(R.id.label_status);
    statusSpinnerLayout = findViewById(R.id.layout_main_spinner);
    lastCallDetailLayout = findViewById(R.id.ll_main_last_call_detail);
    recentNotesList = findViewById(R.id.lv_myLead);
    toolbar = findViewById(R.id.toolbar);
    reminderDateLabel = findViewById(R.id.tv_reminder_date_label);
    scrollView = findViewById(R.id.scroll_view);
    micImage = findViewById(R.id.iv_mic);
    leadNotExistText = findViewById(R.id.tv_lead_not_exist_error_message);
  }

  /**
   * The receiver is registered on every resume, matching the unregister in onPause, and its
   * listener toggles the no-internet snackbar. A pending startSpeechOnResume request is used once
   * here.
   */
  @Override
  protected void onResume() {
    super.onResume();
    try {
      if (networkReceiver == null) {
        networkReceiver = new FcmTokenReceiver();
      }
      registerReceiver(
          networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      networkReceiver.setListener(isConnected -> updateNetworkSnackbar(isConnected));
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (NotesActivity.startSpeechOnResume) {
      NotesActivity.startSpeechOnResume = false;
      if (hasRecordAudioPermission()) {
        startVoiceRecognition();
      } else {
        Toast.makeText(this, R.string.permission_not_granted_text, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Strictly later than now: a callback equal to the current millisecond is not in the future, and
   * a blank value returns false.
   */
  private boolean isFutureDate(String target) {
    if (CallUtils.isBlankText(target)) {
      return false;
    }
    long targetTime =
        DateUtils.parseMillis(
            "yyyy-MM-dd HH:mm:ss",
            target);
    return System.currentTimeMillis() < targetTime;
  }


  /**
   * Request code 101 is matched again in onRequestPermissionsResult.
   */
  private void requestMicPermission() {
    if (!hasRecordAudioPermission()) {
      ActivityCompat.requestPermissions(
          this, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
    } else {
      startVoiceRecognition();
    }
  }


  private boolean hasRecordAudioPermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * A new adapter is attached after each response that leaves recentNotes non-empty.
   */
  private void setupRecentNotesAdapter() {
    notesAdapter = new LastCallAdapter(this, recentNotes);
    recentNotesList.setAdapter(notesAdapter);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions,
      int[] grantResults) {
    // A grant starts listening. Any refusal shows the microphone permission dialog, whether or not
    // a rationale is due.
    if (requestCode == 101 && grantResults.length > 0) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startVoiceRecognition();
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
        DialogHelper.showMicrophonePermissionDialog(this, 1);
      } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
        DialogHelper.showMicrophonePermissionDialog(this, 1);
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Picks the first connected, lead-enabled SIM that has a number and company code and whose
   * number matches the call's SIM number by PhoneNumberUtils.compare. If none matches, simModel
   * keeps its earlier value.
   */
  private void findSimModelForCall() {
    List<SimDetails> items = dataManager.getConnectedLeadSims();

    if (items != null && items.size() > 0 && callModel != null) {
      for (int i = 0; i < items.size(); i++) {
        SimDetails simDetails = items.get(i);

        if (simDetails != null) {
          if (!CallUtils.isBlankText(simDetails.getPhoneNumber())
              && !CallUtils.isBlankText(simDetails.getCompanyCode())
              && simDetails.isConnect() && simDetails.isLeadEnable()) {
            if (callModel == null) {
              simModel = simDetails;
              break;
            } else {
              if (!CallUtils.isBlankText(callModel.getSimPhoneNumber())
                  && PhoneNumberUtils.compare(
                  callModel.getSimPhoneNumber(),
                  simDetails.getPhoneNumber())) {
                simModel = simDetails;
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Saves the note and name to the local call-log row. Online, it syncs immediately. Offline, it
   * schedules a JUST_SYNC work with no delay unless one is already scheduled. It then shows the
   * added or updated toast, broadcasts the change and finishes.
   */
  private void saveCallNote() {
    dataManager.updateCallDetails(
        callId + "", noteEditText.getText().toString(), callModel.getName());
    if (new NetworkStatus(this).isConnected()) {
      AlarmReceiver.syncCallLogs(this);
    } else {
      if (!WorkScheduler.CompressWorkChecker.isWorkScheduled(this, AppConstants.SyncMode.JUST_SYNC.name())) {
        WorkScheduler.CompressWorkChecker.scheduleWork(this, 0, true, AppConstants.SyncMode.JUST_SYNC, androidx.work.ExistingWorkPolicy.REPLACE);
      }
    }
    if (addButton.getText().equals(getString(R.string.btn_update_label))) {
      Toast.makeText(this, "Successfully updated", Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, "Successfully added", Toast.LENGTH_SHORT).show();
    }
    Intent intent = new Intent("com.biz.notes.update");
    intent.putExtra("phone_number", callModel.getPhoneNumber());
    intent.putExtra("date_time", callModel.getDateTime());
    intent.putExtra("call_type", callModel.getCallType());
    sendBroadcast(intent);
    finish();
  }


  /**
   * A touch-down outside the focused text field clears its focus and hides the keyboard. The event
   * is always passed on to normal dispatch.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      View v = getCurrentFocus();
      if (v instanceof EditText) {
        int screenX = (int) ev.getRawX();
        int screenY = (int) ev.getRawY();
        Rect viewLocation = new Rect();
        v.getGlobalVisibleRect(viewLocation);
        if (!viewLocation.contains(screenX, screenY)) {
          v.clearFocus();
          InputMethodManager inputMethodManager =
              (InputMethodManager) getSystemService("input_method");
          if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
          }
        }
      }
    }
    return super.dispatchTouchEvent(ev);
  }
}
