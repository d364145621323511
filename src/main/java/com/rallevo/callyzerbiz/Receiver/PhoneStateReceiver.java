/*
 * Listens for phone state broadcasts and drives two follow-up jobs around each call. While a call
 * rings or is off-hook, the caller's number is looked up against the server's lead records for
 * each connected SIM. Matching leads are kept in a shared static list and in preferences. When the
 * call goes idle, a delayed check runs one of two jobs: it verifies a pending test call against
 * the system call log and broadcasts the outcome, or it syncs new call log rows, decides whether
 * to start the note popup service for the last call, and starts a call recording search. Static
 * fields carry call type, lead matches and log text across broadcasts, so the order ringing,
 * off-hook, idle matters.
 */
package com.rallevo.callyzerbiz.Receiver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.activity.NotePopUpActivity;
import com.rallevo.callyzerbiz.services.CallRecordingFinder;
import com.rallevo.callyzerbiz.services.NotePopupService;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import app.calllog.db.CallLogDbHelper;
import app.dialer.ConnectCloudFragment;
import app.parser.LeadParser;
import app.call.util.AppPreferences;
import app.call.util.CallFormatUtils;
import app.call.util.NullChecksKt;
import app.call.util.CallUtils;
import app.call.util.AppConstants;
import app.call.util.DateUtils;
import app.call.util.CallLogReader;
import app.call.util.NetworkStatus;
import app.api.ApiCallServices;
import app.callback.OperationListener;
import app.model.CallLogDetailsItem;
import app.model.LeadModel;
import app.model.SimDetails;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields (handler, prefs, database) live only as long as this receiver object, while the
 * static fields are shared by every receiver instance and background thread. The delayed idle
 * check and the popup posts run on the same instance that scheduled them, so they see the handler
 * it created.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Last call state handled, using the TelephonyManager codes 0 idle, 1 ringing and 2 off-hook.
     * It starts at -1, so the first broadcast is never treated as a repeat. It decides whether a
     * call is labelled Incoming, Outgoing or Missed.
     */
    private static int lastCallState = -1;
    /**
     * Set as a side effect of findLeadIndex; the popup logic reads it right after each search
     * together with the returned index.
     */
    private static boolean leadFound = false;
    /**
     * Caller name taken from the connected SIM. lookupLeadsForNumber overwrites it only when a SIM
     * has a non-blank user name, and updateLeadFromCall copies it into the matched lead.
     */
    private static String leadSourceName = "";
    /**
     * companyCode and mobile describe the SIM used for the current lead request. They are cleared
     * when a new number arrives and refilled per SIM in lookupLeadsForNumber.
     */
    private static String companyCode = "";
    private static String mobile = "";
    /**
     * Leads fetched for numbers during calls. handleLeadResponse fills it, the popup path searches
     * it and cuts it down to one entry, and removeLeadFromList clears it. It stays null until the
     * first server response or preference reload.
     */
    public static ArrayList<LeadModel> leadList;
    /**
     * Label built from state changes: Incoming on ringing, Outgoing on off-hook without prior
     * ringing, and Missed when idle follows ringing. It is only written into the diagnostic log
     * text.
     */
    private static String callType = "";

    /**
     * Diagnostic text for the current call. It is reset and started with the number when a
     * non-idle broadcast carries one. When the call goes idle, the call type and time are added
     * and the text is sent to ErrorLogger.
     */
    private static StringBuilder callLogBuilder = new StringBuilder("");
    /**
     * Main-looper handler created on the first idle state. It runs the delayed call check and
     * later receives the note popup service starts posted from the call log worker thread.
     */
    private Handler handler;

    String logTag = PhoneStateReceiver.class.getSimpleName();

    /**
     * prefs and database are filled lazily by the methods that need them. syncCallLogs and
     * uploadCallRecordings read both without null checks, so they depend on
     * fetchCallLogsIfConnected having set them first.
     */
    AppPreferences prefs;
    CallLogDbHelper database;


    /**
     * Entry point for each phone state broadcast. The number lookup runs first; then the state
     * string is mapped to a TelephonyManager state code: off-hook to 2, ringing to 1, and idle, a
     * missing state or any other string to 0. A broadcast without extras is only logged, and every
     * call ends with a log entry.
     */
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override

    public void onReceive(final Context context, Intent intent) {

        if (null != intent.getExtras()) {
            final String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            // Runs before the state mapping, so the lead request for a ringing or off-hook number
            // is started before handleCallState updates the call type.
            handlePhoneStateIntent(context, intent);
            // The default 0 equals CALL_STATE_IDLE, so an unknown or absent state string is
            // handled as idle.
            int mCallState = 0;
            if (state != null) {
                if (!state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        mCallState = 2;
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        mCallState = 1;
                    }
                }
            }
            handleCallState(context, mCallState);
        } else {
            new ErrorLogger(context, "onReceive: intent extras null,action:=" + intent.getAction());
        }
        new ErrorLogger(context, PhoneStateReceiver.class.getSimpleName() + " on Receiver called");
    }

    /**
     * A state equal to the last one returns at once, so repeated broadcasts for the same state do
     * nothing. Traced: ringing, off-hook, idle leaves callType Incoming, because off-hook after
     * ringing keeps it; ringing then idle gives Missed; idle then off-hook gives Outgoing.
     */
    public void handleCallState(final Context context, int state) {
        if (lastCallState == state) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING: {
                callType = "Incoming";
                break;
            }
            case TelephonyManager.CALL_STATE_OFFHOOK: {
                // Each move to off-hook starts a background thread that marks the call as placed
                // for verification. It is given the application context, which outlives this
                // receiver.
                markCallPlacedAsync(context.getApplicationContext(), true);
                if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                    callType = "Outgoing";
                }

                break;

            }
            case TelephonyManager.CALL_STATE_IDLE: {

                String msg = "onCallStateChanged: Call state is idle,lastState=" + lastCallState;
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                // check the call log 3 seconds after the call goes idle
                handler.postDelayed(() ->
                        handleDelayedCallCheck(context), 3000
                );
                // lastCallState is only updated after the switch, so here it still holds the
                // previous state.
                if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                    callType = "Missed";
                }

                // Adds the final type and the current time to the text started in
                // handlePhoneStateIntent and logs it. The CustomException thrown with the same
                // text is caught by the catch below, which prints its stack trace, so the switch
                // still reaches its break.
                try {
                    callLogBuilder.append("CallTypeOnState:=").append(callType).append(" >>>\t");
                    String nowDate = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
                    callLogBuilder.append("DateTime:=").append(nowDate);
                    new ErrorLogger(context, callLogBuilder.toString());
                    throw new CustomException(callLogBuilder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            }
        }
        // Recorded after the switch, so each case above compares against the previous state.
        lastCallState = state;

    }


    /**
     * Runs on the main thread three seconds after idle. The verification or sync work gets the
     * application context because it continues on background threads after this callback returns.
     */
    private void handleDelayedCallCheck(final Context context) {
        Context appContext = context.getApplicationContext();
        handleCallVerification(appContext);
    }

    /**
     * Chooses between the two idle follow-ups. With the call_verification flag set, the last hour
     * of the call log is searched for the pending test call; otherwise new call log rows are
     * synced. It also stores prefs, which sendVerifyResult later uses without a null check.
     */
    private void handleCallVerification(Context context) {
        prefs = AppPreferences.getInstance(context);

        if (prefs.getFlag("call_verification")) {
            checkCallLogForVerification(context);
        } else {
            fetchCallLogsIfConnected(context);
        }

    }

    /**
     * Starts a server sync of stored call logs. When online it calls AlarmReceiver directly. When
     * offline it broadcasts the update action for listeners and enqueues an immediate JUST_SYNC
     * work request, but only if none with that name is scheduled yet, so repeated calls do not
     * stack duplicates.
     */
    private void scheduleCallLogSync(Context context) {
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
     * Only non-idle states with a non-empty incoming_number extra start a lookup; idle broadcasts
     * and broadcasts without the number leave the lead state untouched. When offline, every cached
     * lead is dropped, because removeLeadFromList with a null number clears the whole list.
     */
    private void handlePhoneStateIntent(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (state != null && !state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            String number = intent.getStringExtra("incoming_number");
            if (number != null && number.length() > 0) {

                // Cleared so that the previous call's SIM values are not reused if no connected
                // SIM qualifies this time.
                mobile = "";
                companyCode = "";

                try {
                    if (callLogBuilder.length() > 0) {
                        callLogBuilder.setLength(0);
                    }
                    callLogBuilder.append("CallTypeBasedOnState >>>")
                            .append("\tNumber:=").append(number).append(" >>>").append("\t");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (new NetworkStatus(context).isAvailable()) {
                    fetchLeadsInBackground(context, number);
                } else {
                    removeLeadFromList(context, null);
                    try {
                        new ErrorLogger(context, "getRunningCallDetail:- No Internet connection");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * The lookup reads the database and issues network requests, so it runs on a new thread
     * instead of the broadcast thread.
     */
    private void fetchLeadsInBackground(Context context, String number) {
        new Thread(() -> lookupLeadsForNumber(context, number)).start();
    }

    /**
     * Loads the connected SIMs and mirrors them into MainActivity.userList for later number
     * normalization. It sends one lead request per SIM that has both a company code and a phone
     * number. The static companyCode and mobile are overwritten per SIM, but requestLeadByNumber
     * copies them into its parameters before the next iteration. With no SIMs, all cached leads
     * are cleared.
     */
    private void lookupLeadsForNumber(Context context, String number) {
        List<SimDetails> list = CallLogDbHelper.getInstance(context).getConnectedLeadSims();
        if (list != null && list.size() > 0) {
            // The shared list is cleared and refilled in place; it is only created when it is
            // still null.
            if (MainActivity.userList != null) {
                MainActivity.userList.clear();
            } else {
                MainActivity.userList = new ArrayList<>();

            }
            MainActivity.userList.addAll(list);
            for (SimDetails simDetailsItem : list) {
                if (simDetailsItem != null && !CallUtils.isBlankText(simDetailsItem.getCompanyCode()) && !CallUtils.isBlankText(simDetailsItem.getPhoneNumber())) {
                    companyCode = simDetailsItem.getCompanyCode().trim();
                    mobile = simDetailsItem.getPhoneNumber().trim();
                    // leadSourceName keeps its previous value when this SIM has no user name, so
                    // it may carry the name of an earlier SIM.
                    if (!CallUtils.isBlankText(simDetailsItem.getUserName())) {
                        leadSourceName = simDetailsItem.getUserName().trim();
                    }
                    if (!CallUtils.isBlankText(companyCode) && !CallUtils.isBlankText(mobile)) {
                        // With several qualifying SIMs, several requests are sent, and each
                        // response updates the shared lead list on its own.
                        requestLeadByNumber(context, number);

                    }
                }

            }
        } else {
            removeLeadFromList(context, null);
        }
    }


    /**
     * Syncing requires READ_CALL_LOG and an app status of "1"; without the permission nothing
     * happens and nothing is logged. prefs and database are set here, before the worker thread
     * starts, because syncCallLogs reads both fields directly.
     */
    private void fetchCallLogsIfConnected(final Context context) {
        prefs = AppPreferences.getInstance(context);
        database = CallLogDbHelper.getInstance(context);

        if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {

            if (prefs.getAppStatus().equals("1")) {
                Thread callLogThread = new Thread(() -> syncCallLogs(context));
                callLogThread.start();
            } else {
                new ErrorLogger(context, logTag + " >>> app not connected");
            }
        }

    }

    /**
     * Computes the time window and starting id for reading new system call log rows. The window
     * starts at the earliest subscription start. It ends at the latest subscription end, or now
     * when that end is not positive. The start id is the larger of the stored max call log id and
     * the corrupt-call max id from preferences.
     */
    private void syncCallLogs(Context ctx) {

        long latestConnectStartTime = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", database.getMinSubscriptionStart());
        long latestConnectEndTime = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", database.getLatestSubscriptionEndTime());
        long maxCallLogTime = latestConnectEndTime > 0 ? latestConnectEndTime : DateUtils.currentMillis();
        int maxUID = -1;

        int corruptCallMaxId = prefs.getInt("corrupt_call_max_Calllog_id");

        maxUID = Math.max(database.getMaxCallLogId(), corruptCallMaxId);

        // With no id to resume from, the start time is raised to the later of the last stored call
        // date and the corrupt-call max date, and the reader gets -1. Example: a subscription
        // start of 1000 ms and a last call at 5000 ms give a window starting at 5000.
        if (maxUID <= 0) {
            long lastCallDate = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", database.getLastCallDate());
            long corruptCallLastCallDate = prefs.getLong("CORRUPT_CALL_MAXDATE");
            corruptCallLastCallDate = Math.max(corruptCallLastCallDate, lastCallDate);
            maxUID = -1;
            latestConnectStartTime = Math.max(latestConnectStartTime, corruptCallLastCallDate);
        }

        // An empty or invalid window skips reading and only schedules the server sync. Example: a
        // start of 0 because no subscription is stored, or an end of 4000 with a start of 5000,
        // both return here.
        if (!(latestConnectStartTime > 0) || !(maxCallLogTime > 0) || maxCallLogTime <= latestConnectStartTime) {
            scheduleCallLogSync(ctx);
            return;
        }
        CallLogReader reader = new CallLogReader(ctx, latestConnectStartTime, maxCallLogTime, maxUID, logTag + " >>> getCallDetails ");

        // The reader reports through this listener. Only onComplete continues the flow; an error
        // is just logged, so no sync, popup or recording search follows a failed read.
        reader.fetchCallLogs(new OperationListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                new ErrorLogger(ctx, logTag + " >>> fetchCallLog Error occurs");
            }

            @Override
            public void onComplete() {


                // Overlay permission is only required from Android 10 on; on older versions the
                // popup path counts it as granted.
                boolean floatingPermissionGranted = true;
                //only check for permission on android os 10 greater
                if (!Settings.canDrawOverlays(ctx) && !isBelowAndroid10()) {
                    floatingPermissionGranted = false;
                }

                try {
                    StringBuilder permissionLog = new StringBuilder();
                    permissionLog.append("DrawOverLay permission ");
                    if (floatingPermissionGranted)
                        permissionLog.append(" is granted");
                    else permissionLog.append(" is denial");
                    permissionLog.append(" Notes popup option = ").append(prefs.getNotesDialogOption());
                    if (!TextUtils.isEmpty(permissionLog))
                        new ErrorLogger(ctx, permissionLog.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The server sync is scheduled here whether or not a popup follows.
                scheduleCallLogSync(ctx);
                String msg = "onDataLoaded: popup permission:=" + floatingPermissionGranted;

                // The popup path needs overlay permission, a notes option other than Never, and
                // call log read access. Otherwise the else branch clears all cached leads.
                if (floatingPermissionGranted && !prefs.getNotesDialogOption().equals("Never")
                        && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    int foundIndex = -1;
                    Cursor cursor = null;

                    try {
                        Uri uriCallLog = CallLog.Calls.CONTENT_URI;
                        // Fetches only the newest call log row by descending _ID. Above Android
                        // 10, the sort and limit go in query arguments; older versions append the
                        // limit to the sort order string.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            Bundle queryArgs = new Bundle();
                            queryArgs.putStringArray(android.content.ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{CallLog.Calls._ID});
                            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                            cursor = ctx.getContentResolver().query(uriCallLog, null, queryArgs, null);
                        }else {
                           try{
                               cursor = ctx.getContentResolver().query(uriCallLog, null, null, null,
                                       CallLog.Calls._ID + " DESC limit 1");
                           }catch (IllegalArgumentException ie){
                               ie.printStackTrace();
                           // A provider may reject the limit inside the sort order with this
                           // message. On Android 8 to 10 the query is then repeated with query
                           // arguments; older versions keep a null cursor and skip the popup.
                           if(ie.getMessage()!=null && ie.getMessage().contains("Invalid token limit")){
                               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                   Bundle queryArgs = new Bundle();
                                   queryArgs.putStringArray(android.content.ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{CallLog.Calls._ID});
                                   queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                                   queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                                   cursor = ctx.getContentResolver().query(uriCallLog, null, queryArgs, null);
                               }
                           }

                           }
                        }

                        // A null or empty cursor skips the popup without a log entry; the
                        // recording search at the end of the callback still runs.
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                            int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
                            String toNumber = cursor.getString(numberIndex);
                            // Returning here leaves the whole callback, so the recording search at
                            // its end is also skipped for this call.
                            if (CallUtils.isBlankText(toNumber)) {
                                new ErrorLogger(ctx, "toNumber is null from system CallLogs");
                                return;
                            }
                            String simCountryCode = cursor.getString(cursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO));
                            // The raw number is normalized with the row's country ISO and the
                            // connected SIM list. The row time is formatted as yyyy-MM-dd HH:mm:ss
                            // because the matches below compare it to stored rows as exact
                            // strings.
                            toNumber = CallUtils.getValidNumber(ctx, toNumber.trim(), simCountryCode, MainActivity.userList);
                            String dateTime = DateUtils.formatMillis(Long.parseLong(cursor.getString(dateIndex)), "yyyy-MM-dd HH:mm:ss");
                            cursor.close();

                            // leadFound is reset before the search because findLeadIndex sets it.
                            // A hit in the in-memory list also clears the persisted lead flag and
                            // list.
                            leadFound = false;
                            foundIndex = findLeadIndex(toNumber);
                            if (leadFound) {
                                new ErrorLogger(ctx, "CallNumber:=" + toNumber + ">>> IsNumberExistingInLead = " + leadFound + " >>> leadFoundIndex:=" + foundIndex + ">>> leadCallSize:=" + (leadList != null ? leadList.size() : "null"));
                                prefs.saveBoolean("Is_lead_in_number", false);
                                prefs.saveLeadList("lead_list", new ArrayList<>());
                            } else {
                                // Without an in-memory hit, the persisted list is used only when
                                // both flags show that handleLeadResponse saved a lead during this
                                // call. That list is loaded into leadList and searched again, and
                                // the persisted copy is cleared.
                                if (prefs.getFlag("Is_lead_change_on_call") && prefs.getFlag("Is_lead_in_number")) {
                                    leadList = prefs.getLeadList("lead_list");
                                    foundIndex = findLeadIndex(toNumber);
                                    prefs.saveBoolean("Is_lead_in_number", false);
                                    prefs.saveLeadList("lead_list", new ArrayList<>());
                                }
                                String alertMsg;
                                if (leadFound)
                                    alertMsg = "CallNumber:=" + toNumber + ">>> IsNumberExistingInLead = " + leadFound + " >>> leadFoundIndex:=" + foundIndex + ">>> leadCallSize:=" + (leadList != null ? leadList.size() : "null");
                                else
                                    alertMsg = "IsNumberExistingIInLead:=" + leadFound + "\t callNumber:=" + toNumber;
                                new ErrorLogger(ctx, alertMsg);
                            }
                            // Reset after each pass, so a lead saved during one call is not picked
                            // up by the next.
                            prefs.saveBoolean("Is_lead_change_on_call", false);

                            CallLogDbHelper callLogDbHelperInstance = CallLogDbHelper.getInstance(ctx);
                            List<CallLogDetailsItem> numberFoundCallLog = callLogDbHelperInstance.getLatestCallLogByNumber(toNumber.trim());

                            // && binds tighter than ||, so this reads (leadFound and Only For
                            // Leads) or Always. With Only For Leads and a lead found, foundIndex
                            // is at least 0. With Always and no lead, it is -1 and the general
                            // popup branch runs.
                            if (leadFound && prefs.getNotesDialogOption().equals("Only For Leads")
                                    || prefs.getNotesDialogOption().equals("Always")) {
                                if (foundIndex != -1) {
                                    try {
                                        // Lead popup from the main table. Its newest row for the
                                        // number must match the dialed number, the lead's number
                                        // or alternate number, the lead's SIM number, and the
                                        // exact date-time string of the device row. Otherwise the
                                        // corrupt-call table is tried without the SIM check; if
                                        // that fails too, only a diagnostic log is written.
                                        if (numberFoundCallLog != null && numberFoundCallLog.size() > 0 && PhoneNumberUtils.compare(toNumber, numberFoundCallLog.get(0).getPhoneNumber())) {
                                            if ((PhoneNumberUtils.compare(leadList.get(foundIndex).number, numberFoundCallLog.get(0).getPhoneNumber()) || (!CallUtils.isBlankText(leadList.get(foundIndex).alterNumber) && PhoneNumberUtils.compare(leadList.get(foundIndex).alterNumber, numberFoundCallLog.get(0).getPhoneNumber())))
                                                    && PhoneNumberUtils.compare(leadList.get(foundIndex).simNumber, numberFoundCallLog.get(0).getSimPhoneNumber()) && dateTime.equals(numberFoundCallLog.get(0).getDateTime())) {
                                                try {
                                                    // updateLeadFromCall runs before the popup gets the
                                                    // row and leaves the lead list holding just this
                                                    // lead at index 0. The row reaches the popup
                                                    // activity and service through static setters. The
                                                    // service start is then posted to the main handler,
                                                    // as a foreground service from Android 8 on.
                                                    updateLeadFromCall(numberFoundCallLog.get(0), foundIndex);
                                                    NotePopUpActivity.setCallLogItem(numberFoundCallLog.get(0));
                                                    NotePopupService.setCallLogItem(numberFoundCallLog.get(0));
                                                    final Context mContext = ctx;
                                                    Intent intent1 = new Intent(ctx, NotePopupService.class);
                                                    intent1.putExtra("notepopup", "leadpopup");
                                                    handler.post(() -> {
                                                        try {
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                mContext.startForegroundService(intent1);
                                                            } else {
                                                                mContext.startService(intent1);
                                                            }
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                            ErrorLogger.logException(ex);
                                                        }
                                                    });
                                                    new ErrorLogger(ctx, "show lead complete call notes popup");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    ErrorLogger.logException(e);
                                                    new ErrorLogger(ctx, "exception on lead complete call notes popup" + e.getLocalizedMessage());
                                                }
                                            } else {
                                                // Fallback to the corrupt-call table, matched on
                                                // number, lead number or alternate, and date-time,
                                                // but not on SIM number.
                                                List<CallLogDetailsItem> numberFoundCorruptCallLog = callLogDbHelperInstance.getCorruptCallLogsByNumber(toNumber.trim());
                                                if (numberFoundCorruptCallLog != null
                                                        && numberFoundCorruptCallLog.size() > 0
                                                        && PhoneNumberUtils.compare(toNumber, numberFoundCorruptCallLog.get(0).getPhoneNumber())
                                                        && (PhoneNumberUtils.compare(leadList.get(foundIndex).number, numberFoundCorruptCallLog.get(0).getPhoneNumber()) || (!CallUtils.isBlankText(leadList.get(foundIndex).alterNumber) && PhoneNumberUtils.compare(leadList.get(foundIndex).alterNumber, numberFoundCorruptCallLog.get(0).getPhoneNumber())))
                                                        && dateTime.equals(numberFoundCorruptCallLog.get(0).getDateTime())) {

                                                    try {

                                                        updateLeadFromCall(numberFoundCorruptCallLog.get(0), foundIndex);
                                                        NotePopUpActivity.setCallLogItem(numberFoundCorruptCallLog.get(0));
                                                        NotePopupService.setCallLogItem(numberFoundCorruptCallLog.get(0));
                                                        final Context mContext = ctx;
                                                        Intent intent1 = new Intent(ctx, NotePopupService.class);
                                                        intent1.putExtra("notepopup", "leadpopup");
                                                        handler.post(() -> {
                                                            try {
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                    mContext.startForegroundService(intent1);
                                                                } else {
                                                                    mContext.startService(intent1);
                                                                }
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                                ErrorLogger.logException(ex);
                                                            }
                                                        });

                                                        new ErrorLogger(ctx, "show lead incomplete call notes popup");
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        ErrorLogger.logException(e);
                                                        new ErrorLogger(ctx, "exception on lead inComplete call Notes popup" + e.getLocalizedMessage());
                                                    }
                                                } else {
                                                    // No table matched, so the device row, the main
                                                    // table row and the corrupt table row are logged
                                                    // side by side for comparison.
                                                    try {
                                                        StringBuilder callAlert = new StringBuilder();
                                                        callAlert.append(" Last Call Detail from Device >>>>");
                                                        callAlert.append(" toNumber = ").append(toNumber);
                                                        callAlert.append(" dateTime in server = ").append(dateTime);
                                                        callAlert.append(" lead toNumber:=").append(leadList.get(foundIndex).number);
                                                        callAlert.append(" lead simNumber = ").append(leadList.get(foundIndex).simNumber);

                                                        callAlert.append("\n\n");
                                                        if (numberFoundCallLog != null && numberFoundCallLog.size() > 0) {
                                                            callAlert.append("Last Call Detail from Main Table >>>>");
                                                            callAlert.append(" toNumber = ").append(numberFoundCallLog.get(0).getPhoneNumber());
                                                            callAlert.append(" dateTime = ").append(numberFoundCallLog.get(0).getDateTime());
                                                            callAlert.append(" simNumber = ").append(numberFoundCallLog.get(0).getSimPhoneNumber());
                                                            callAlert.append("\n\n");
                                                        }

                                                        callAlert.append("Last Call Detail from Corrupted Table >>>>");
                                                        if (numberFoundCorruptCallLog != null && numberFoundCorruptCallLog.size() > 0) {
                                                            callAlert.append(" toNumber = ").append(numberFoundCorruptCallLog.get(0).getPhoneNumber());
                                                            callAlert.append(" dateTime = ").append(numberFoundCorruptCallLog.get(0).getDateTime());
                                                            callAlert.append("\n\n");
                                                        } else callAlert.append(" no data in corrupt table");

                                                        if (!TextUtils.isEmpty(callAlert)) {
                                                            new ErrorLogger(ctx, callAlert.toString());
                                                        }

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        ErrorLogger.logException(e);
                                                        new ErrorLogger(ctx, "exception,no number is matched for lead popup" + e.getLocalizedMessage());
                                                    }
                                                }
                                            }
                                        } else {
                                            // Reached when the main table has no row for this
                                            // number or its newest row has another number; the
                                            // same corrupt-table fallback applies.
                                            List<CallLogDetailsItem> numberFoundCorruptCallLog = callLogDbHelperInstance.getCorruptCallLogsByNumber(toNumber.trim());
                                            if (numberFoundCorruptCallLog != null && numberFoundCorruptCallLog.size() > 0 && PhoneNumberUtils.compare(toNumber, numberFoundCorruptCallLog.get(0).getPhoneNumber())
                                                    && (PhoneNumberUtils.compare(leadList.get(foundIndex).number, numberFoundCorruptCallLog.get(0).getPhoneNumber()) || (!CallUtils.isBlankText(leadList.get(foundIndex).alterNumber) && PhoneNumberUtils.compare(leadList.get(foundIndex).alterNumber, numberFoundCorruptCallLog.get(0).getPhoneNumber())))
                                                    && dateTime.equals(numberFoundCorruptCallLog.get(0).getDateTime())) {

                                                try {

                                                    updateLeadFromCall(numberFoundCorruptCallLog.get(0), foundIndex);
                                                    NotePopUpActivity.setCallLogItem(numberFoundCorruptCallLog.get(0));
                                                    NotePopupService.setCallLogItem(numberFoundCorruptCallLog.get(0));
                                                    final Context mContext = ctx;
                                                    Intent intent1 = new Intent(ctx, NotePopupService.class);
                                                    intent1.putExtra("notepopup", "leadpopup");
                                                    handler.post(() -> {
                                                        try {
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                mContext.startForegroundService(intent1);
                                                            } else {
                                                                mContext.startService(intent1);
                                                            }
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                            ErrorLogger.logException(ex);
                                                        }
                                                    });

                                                    new ErrorLogger(ctx, "show lead incomplete call notes popup");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    ErrorLogger.logException(e);
                                                    new ErrorLogger(ctx, "exception on lead inComplete call Notes popup" + e.getLocalizedMessage());
                                                }
                                            } else {
                                                try {
                                                    StringBuilder callAlert = new StringBuilder();
                                                    callAlert.append(" Last Call Detail from Device >>>>");
                                                    callAlert.append(" toNumber = ").append(toNumber);
                                                    callAlert.append(" dateTime in server = ").append(dateTime);
                                                    callAlert.append(" lead toNumber:=").append(leadList.get(foundIndex).number);
                                                    callAlert.append(" lead simNumber = ").append(leadList.get(foundIndex).simNumber);

                                                    callAlert.append("\n\n");
                                                    if (numberFoundCallLog != null && numberFoundCallLog.size() > 0) {
                                                        callAlert.append("Last Call Detail from Main Table >>>>");
                                                        callAlert.append(" toNumber = ").append(numberFoundCallLog.get(0).getPhoneNumber());
                                                        callAlert.append(" dateTime = ").append(numberFoundCallLog.get(0).getDateTime());
                                                        callAlert.append(" simNumber = ").append(numberFoundCallLog.get(0).getSimPhoneNumber());
                                                        callAlert.append("\n\n");
                                                    }

                                                    callAlert.append("Last Call Detail from Corrupted Table >>>>");
                                                    if (numberFoundCorruptCallLog != null && numberFoundCorruptCallLog.size() > 0) {
                                                        callAlert.append(" toNumber = ").append(numberFoundCorruptCallLog.get(0).getPhoneNumber());
                                                        callAlert.append(" dateTime = ").append(numberFoundCorruptCallLog.get(0).getDateTime());
                                                        callAlert.append("\n\n");
                                                    } else callAlert.append(" no data in corrupt table");

                                                    if (!TextUtils.isEmpty(callAlert)) {
                                                        new ErrorLogger(ctx, callAlert.toString());
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    ErrorLogger.logException(e);
                                                    new ErrorLogger(ctx, "exception,no number is matched for lead popup" + e.getLocalizedMessage());
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any exception in the lead branch, such as a non-numeric
                                        // duration reaching updateLeadFromCall, is recorded and
                                        // logged here, and the callback goes on to the recording
                                        // search.
                                        e.printStackTrace();
                                        CustomException.recordError("note_query", e);
                                        new ErrorLogger(ctx, "exception on line on 304 " + e.getLocalizedMessage());
                                    }
                                } else {
                                    // General popup for a call without a lead. The main table's
                                    // newest row must match the number and date-time and carry a
                                    // duration. The lead list is not touched, and the service gets
                                    // the generalpopup extra instead of leadpopup.
                                    if (numberFoundCallLog != null
                                            && numberFoundCallLog.size() > 0
                                            && PhoneNumberUtils.compare(toNumber, numberFoundCallLog.get(0).getPhoneNumber())
                                            && dateTime.equals(numberFoundCallLog.get(0).getDateTime()) && !CallUtils.isBlankText(numberFoundCallLog.get(0).getDuration())) {

                                        try {

                                            NotePopUpActivity.setCallLogItem(numberFoundCallLog.get(0));
                                            NotePopupService.setCallLogItem(numberFoundCallLog.get(0));
                                            final Context mContext = ctx;
                                            Intent intent1 = new Intent(ctx, NotePopupService.class);
                                            intent1.putExtra("notepopup", "generalpopup");
                                            handler.post(() -> {
                                                try {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        mContext.startForegroundService(intent1);
                                                    } else {
                                                        mContext.startService(intent1);
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    ErrorLogger.logException(ex);
                                                }
                                            });

                                            new ErrorLogger(ctx, "show general call notes popup");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ErrorLogger.logException(e);
                                            new ErrorLogger(ctx, "exception on general call note popup" + e.getLocalizedMessage());
                                        }
                                    } else {
                                        // Same general match against the corrupt-call table,
                                        // including the non-blank duration.
                                        List<CallLogDetailsItem> numberFoundCorruptCallLog = callLogDbHelperInstance.getCorruptCallLogsByNumber(toNumber.trim());
                                        if (numberFoundCorruptCallLog != null
                                                && numberFoundCorruptCallLog.size() > 0
                                                && PhoneNumberUtils.compare(toNumber, numberFoundCorruptCallLog.get(0).getPhoneNumber())
                                                && dateTime.equals(numberFoundCorruptCallLog.get(0).getDateTime()) && !CallUtils.isBlankText(numberFoundCorruptCallLog.get(0).getDuration())) {

                                            try {
                                                NotePopUpActivity.setCallLogItem(numberFoundCorruptCallLog.get(0));
                                                NotePopupService.setCallLogItem(numberFoundCorruptCallLog.get(0));
                                                final Context mContext = ctx;
                                                Intent intent1 = new Intent(ctx, NotePopupService.class);
                                                intent1.putExtra("notepopup", "generalpopup");
                                                handler.post(() -> {
                                                    try {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            mContext.startForegroundService(intent1);
                                                        } else {
                                                            mContext.startService(intent1);
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        ErrorLogger.logException(ex);
                                                    }
                                                });

                                                new ErrorLogger(ctx, "show Corrupt general call notes popup");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // The wrapping CustomException is caught at once,
                                                // and its catch writes the log entry.
                                                try {
                                                    throw new CustomException(e);
                                                } catch (Exception ce) {
                                                    ce.printStackTrace();
                                                    new ErrorLogger(ctx, "exception on Corrupt general calls notes popup " + e.getLocalizedMessage());
                                                }
                                            }

                                        } else {
                                            // Neither table matched for a general call, so the
                                            // device row and both table rows, including the
                                            // corrupt row's duration, are logged.
                                            try {
                                                StringBuilder callAlert = new StringBuilder();
                                                callAlert.append("Last Call Detail from Device >>>>");
                                                callAlert.append(" toNumber = ").append(toNumber);
                                                callAlert.append(" dateTime = ").append(dateTime);
                                                callAlert.append("\n\n");

                                                if (numberFoundCallLog != null && numberFoundCallLog.size() > 0) {
                                                    callAlert.append("Last Call Detail from Main Table >>>>");
                                                    callAlert.append(" toNumber = ").append(numberFoundCallLog.get(0).getPhoneNumber());
                                                    callAlert.append(" dateTime = ").append(numberFoundCallLog.get(0).getDateTime());
                                                    callAlert.append(" simNumber = ").append(numberFoundCallLog.get(0).getSimPhoneNumber());
                                                }

                                                callAlert.append("Last Call Detail from Corrupted Table >>>>");
                                                if (numberFoundCorruptCallLog != null && numberFoundCorruptCallLog.size() > 0) {
                                                    callAlert.append(" toNumber = ").append(numberFoundCorruptCallLog.get(0).getPhoneNumber());
                                                    callAlert.append(" dateTime = ").append(numberFoundCorruptCallLog.get(0).getDateTime());
                                                    callAlert.append(" duration = ").append(numberFoundCorruptCallLog.get(0).getDuration());

                                                    callAlert.append("\n\n");
                                                } else callAlert.append(" no data in corrupt table");

                                                if (!TextUtils.isEmpty(callAlert)) {
                                                    new ErrorLogger(ctx, callAlert.toString());
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                new ErrorLogger(ctx, "exception ,no number is matched for general note popup" + e.getLocalizedMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomException.recordError("note_query", e);
                        new ErrorLogger(ctx, "exception on line on 425 " + e.getLocalizedMessage());
                    }
                } else {
                    // Without the popup conditions every cached lead is dropped, because the null
                    // number makes removeLeadFromList clear the whole list.
                    removeLeadFromList(ctx, null);
                    new ErrorLogger(ctx, "onDataLoaded: over permission denied and popup option is never\n");
                }
                // The recording search runs on its own thread after the popup decision. It is
                // reached on every path through this callback except the early return for a blank
                // number.
                Runnable fileSearchTask = () -> uploadCallRecordings(ctx);
                Thread recordingsFetcher = new Thread(fileSearchTask);
                recordingsFetcher.start();

            }
        });

    }

    /**
     * Returns the index of the first lead whose number or alternate number matches, using
     * PhoneNumberUtils.compare, and sets leadFound to agree. Example: for leads [A, B] and a
     * toNumber equal to B's alternate, the result is index 1 with leadFound true; a null or empty
     * list gives -1 and false.
     */
    private int findLeadIndex(String toNumber) {
        int index = -1;
        if (leadList != null && leadList.size() > 0) {
            for (int i = 0; i < leadList.size(); i++) {
                LeadModel leadModel = leadList.get(i);
                if (leadModel != null) {
                    if (PhoneNumberUtils.compare(toNumber, leadModel.number) || (!CallUtils.isBlankText(leadModel.alterNumber) && PhoneNumberUtils.compare(toNumber, leadModel.alterNumber))) {
                        leadFound = true;
                        index = i;
                        break;
                    }
                }
            }
        }
        if (index == -1) {
            leadFound = false;
        }
        return index;
    }

    /**
     * Copies the matched call onto the lead and keeps only that lead. A duration of "75" becomes
     * formatSeconds(75) and 75 seconds; a blank or negative duration gives an empty string and -1.
     * A non-numeric duration makes parseInt throw to the caller. Note and status are reset, and
     * both callerNumber and simNumber take the row's SIM number.
     */
    private void updateLeadFromCall(CallLogDetailsItem callLogItem, int foundIndex) {
        LeadModel mLeadItem = leadList.get(foundIndex);
        if (!CallUtils.isBlankText(callLogItem.getDuration()) && Integer.parseInt(callLogItem.getDuration()) > -1) {
            mLeadItem.duration = CallFormatUtils.formatSeconds(Integer.parseInt(callLogItem.getDuration()));
            mLeadItem.durationInSecond = Long.parseLong(callLogItem.getDuration());
        } else {
            mLeadItem.duration = "";
            mLeadItem.durationInSecond = -1;
        }
        mLeadItem.callerName = leadSourceName;
        mLeadItem.callType = callLogItem.getCallType();
        mLeadItem.callerNumber = callLogItem.getSimPhoneNumber();
        mLeadItem.simNumber = callLogItem.getSimPhoneNumber();
        mLeadItem.lastCallTime = callLogItem.getDateTime();
        mLeadItem.toNumber = callLogItem.getPhoneNumber();
        mLeadItem.note = "";
        mLeadItem.callStatus = "";
        // Clearing the list and reinserting at index 0 leaves exactly one lead, so any earlier
        // index into leadList is stale after this call.
        leadList.clear();
        leadList.add(0, mLeadItem);

    }

    /**
     * Acts only when recording is available, a folder URI is stored, read permission on it is
     * still held and no finder is already running. Then the database's pending recording rows, if
     * any, are handed to a new CallRecordingFinder. Any exception is logged. It uses the prefs and
     * database set by fetchCallLogsIfConnected.
     */
    private void uploadCallRecordings(Context context) {
        if (prefs.isCallRecordingAvailable()) {
            try {
                String callRecordingFolder = prefs.getString("call_record_folder");
                if (!CallUtils.isBlankText(callRecordingFolder)
                        && CallUtils.hasReadUriPermission(context, Uri.parse(callRecordingFolder))
                        && !CallRecordingFinder.Companion.isRunning()) {
                    // Only the first callback acts, for a non-empty list; the other two return
                    // null without doing anything.
                    NullChecksKt.ifListNotEmpty(database.getPendingRecordingLogs(), listItems -> {
                        Uri recordUri = Uri.parse(callRecordingFolder);
                        new CallRecordingFinder(context, recordUri, CollectionsKt.toMutableList(listItems)).findRecordings();
                        return null;
                    }, () -> null, recordings -> null);
                } else {
                    new ErrorLogger(context, "folder not found for call recordings");
                }
            } catch (Exception e) {
                new ErrorLogger(context, e);
            }
        }
    }

    /**
     * With a number, removes the first lead whose toNumber or alternate number matches and saves
     * the shorter list. The Is_lead_in_number flag is reset even when nothing matched. With a
     * blank or null number, or a null or empty list, every lead is cleared in memory and in
     * preferences. Unlike the other searches, this one compares against toNumber rather than
     * number.
     */
    private void removeLeadFromList(Context context, String callNumber) {
        if (prefs == null) {
            prefs = AppPreferences.getInstance(context);
        }
        int foundIndex = -1;
        if (!CallUtils.isBlankText(callNumber) && leadList != null && leadList.size() > 0) {
            for (int i = 0; i < leadList.size(); i++) {
                LeadModel leadModel = leadList.get(i);
                if (leadModel != null) {
                    if (PhoneNumberUtils.compare(callNumber, leadModel.toNumber) || (!CallUtils.isBlankText(leadModel.alterNumber) && PhoneNumberUtils.compare(callNumber, leadModel.alterNumber))) {
                        foundIndex = i;
                        break;
                    }
                }
            }

            if (foundIndex != -1) {
                try {
                    leadList.remove(foundIndex);
                    prefs.saveLeadList("lead_list", leadList);
                } catch (Exception e) {
                    e.printStackTrace();
                    StringBuilder msg = new StringBuilder();
                    msg.append("clearLEadArrayList Error >>>");
                    msg.append("some error while remove object from leadArrayList,leadArrayList ");
                    msg.append(leadList != null ? "size is:=" + leadList.size() : "is null");
                    msg.append("isFoundPos:=").append(foundIndex);
                    // The CustomException wrapping the failure is caught at once, and only its
                    // message is logged.
                    try {
                        throw new CustomException(msg.toString(), e);
                    } catch (Exception ce) {
                        ce.printStackTrace();
                        new ErrorLogger(context, msg.toString());
                    }
                }
            }
            prefs.saveBoolean("Is_lead_in_number", false);

        } else {
            if (leadList != null) {
                leadList.clear();
            }
            prefs.saveBoolean("Is_lead_in_number", false);
            prefs.saveLeadList("lead_list", new ArrayList<>());
        }
    }


    /**
     * Builds the request from the static company code and mobile of the current SIM and the lead
     * number normalized without a country code. The response and error callbacks get the raw
     * number for matching.
     */
    private void requestLeadByNumber(Context mContext, String number) {
        Map<String, String> params = new HashMap<>();
        params.put("companyCode", companyCode.trim());
        params.put("mobile", mobile.trim());
        params.put("leadNumber", CallUtils.getValidNumber(mContext, number.trim(), null, MainActivity.userList));
        ApiCallServices.getLeadByNumber(mContext, params,
                response -> handleLeadResponse(number, mContext, response),
                error -> handleLeadError(mContext, number, error));

    }

    /**
     * A response whose data field is present, not JSON null and not the string null is parsed into
     * a lead. The lead replaces a cached lead with the same number or alternate, or is appended.
     * Example: with cache [A, B] and B matching, position is 1, so B is replaced. Both lead flags
     * are then set and the list saved, which syncCallLogs later reads. No data or a null response
     * removes the lead for this number; malformed JSON is only printed.
     */
    private void handleLeadResponse(String number, Context mContext, String response) {
        if (null != response) {
            try {
                if (leadList == null) {
                    leadList = new ArrayList<>();
                }
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("data")
                        && !jsonObject.isNull("data")
                        && !jsonObject.getString("data").equalsIgnoreCase("null")) {
                    JSONObject leadObject = jsonObject.getJSONObject("data");
                    LeadModel leadItems = LeadParser.parseLead(leadObject);
                    if (leadItems != null) {
                        boolean isSameNumberFound = false;
                        int position = 0;
                        for (LeadModel leadModelItem : leadList) {
                            if (PhoneNumberUtils.compare(number, leadModelItem.number) || (!CallUtils.isBlankText(leadModelItem.alterNumber) && PhoneNumberUtils.compare(number, leadModelItem.alterNumber))) {
                                isSameNumberFound = true;
                                break;
                            }
                            position++;
                        }
                        if (!isSameNumberFound) {
                            leadList.add(leadItems);
                        } else {
                            leadList.set(position, leadItems);
                        }

                        // prefs may still be null when this callback runs before any other method
                        // of this instance has set it.
                        if (prefs == null) prefs = AppPreferences.getInstance(mContext);

                        prefs.saveBoolean("Is_lead_change_on_call", true);
                        prefs.saveBoolean("Is_lead_in_number", true);
                        prefs.saveLeadList("lead_list", leadList);

                    }
                } else {
                    removeLeadFromList(mContext, number);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            removeLeadFromList(mContext, number);
        }

    }

    /**
     * Any request error first removes the lead for this number. For client errors, the body is
     * decoded with the charset from its headers, falling back to utf-8, and parsed as JSON. The
     * messages built from it stay local, so only a decode or parse failure is logged. Other errors
     * are logged with their message.
     */
    private void handleLeadError(Context mContext, String callNumber, VolleyError error) {
        removeLeadFromList(mContext, callNumber);
        String msg = "onError: appGetByNumber :=\n " + error.getMessage();

        NetworkResponse networkResponse = error.networkResponse;
        if (error instanceof ClientError) {
            try {
                String res = new String(networkResponse.data,
                        HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                JSONObject jsonObject = new JSONObject(res);
                String msg4log = "onError: " + jsonObject;
                msg = logTag + " APi apiGetByNumber  " + jsonObject;
                msg4log = "onError: " + jsonObject;
                if (jsonObject.optString("errorCode").equals("3")) {
                    msg4log = "onError: " + jsonObject.optString("message");
                }


            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
                new ErrorLogger(mContext, e);
            }
        } else {
            try {
                msg = logTag + " >> apiGetByNumber >> onError >> " + error.getMessage();
                new ErrorLogger(mContext, msg);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * True below API 29; lets older versions skip the overlay permission check.
     */
    private boolean isBelowAndroid10() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }


    /**
     * Looks for the pending test call in the last 60 minutes of the call log, newest first, and
     * broadcasts the result to this package on the verify action. It needs READ_CALL_LOG and a
     * non-blank ConnectCloudFragment.pendingSimNumber; otherwise a failure result is sent.
     */
    @SuppressLint("Recycle")
    private void checkCallLogForVerification(Context context) {
        new ErrorLogger(context, "getCallDetailForVerification");
        if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED && !CallUtils.isBlankText(ConnectCloudFragment.pendingSimNumber)) {
            final String[] columns = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID};
            Uri uri = CallLog.Calls.CONTENT_URI;

            Calendar calendar = Calendar.getInstance();
            long ToMilliSeconds = calendar.getTimeInMillis();
            // Subtracting 60 from the minute field relies on Calendar's lenient default to roll
            // back across the hour, giving a one hour window that ends now.
            calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 60);
            long FromMilliSeconds = calendar.getTimeInMillis();
            int callIndex = -1;

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Cursor cursor_old = null;
            try {
                final String where = android.provider.CallLog.Calls.DATE + " BETWEEN " + FromMilliSeconds + " AND " + ToMilliSeconds;

                cursor_old = context.getContentResolver().query(uri, columns, where, null, CallLog.Calls.DATE + " DESC");
                if (cursor_old != null && cursor_old.getCount() > 0 && cursor_old.moveToFirst()) {
                    // Only the first outgoing row is examined. After it, the method returns
                    // whether or not its number matched, and a non-matching first outgoing call
                    // sends no result. Example: rows incoming, outgoing to another number,
                    // outgoing to the pending number return at the second row without a broadcast.
                    do {
                        callIndex++;
                        @SuppressLint("Range") String callType = CallFormatUtils.callTypeLabel(cursor_old.getInt(cursor_old.getColumnIndex(CallLog.Calls.TYPE)));
                        if (null != callType && callType.equals("Outgoing")) {
                            // Removes parentheses, pipes, hyphens and all whitespace before
                            // comparing, so (555) 010-1234 becomes 5550101234.
                            @SuppressLint("Range") String phoneNumber = cursor_old.getString(cursor_old.getColumnIndex(CallLog.Calls.NUMBER)).replaceAll("[()|-]+", "").replaceAll("\\s+", "").trim();


                            if (PhoneNumberUtils.compare(phoneNumber, ConnectCloudFragment.pendingSimNumber)) {

                                @SuppressLint("Range") long callDate = Long.parseLong(cursor_old.getString(cursor_old.getColumnIndex(CallLog.Calls.DATE)));
                                if (prefs == null) {
                                    prefs = AppPreferences.getInstance(context);
                                }
                                // The gap from the stored call_placed_time only appears in the log
                                // for a missing phone account id.
                                long differenceOfTime = callDate - prefs.getLong("call_placed_time");
                                String msg1 = "differenceOfTime:=" + differenceOfTime;

                                @SuppressLint("Range")
                                String dateTime = dateFormat.format(new Date(Long.parseLong(cursor_old.getString(cursor_old.getColumnIndex(CallLog.Calls.DATE)))));

                                @SuppressLint("Range") String callerId = cursor_old.getString(cursor_old.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));


                                // Success needs a phone account id. The broadcast carries the call
                                // time and the id, and the same values are saved in preferences
                                // with callsuccess true. A missing id reports callLogFound true
                                // but not success.
                                if (!CallUtils.isBlankText(callerId)) {
                                    Intent intent = new Intent("com.biz.call.verify");
                                    intent.setPackage(context.getPackageName());
                                    intent.putExtra("date", dateTime);
                                    intent.putExtra("phone_account_id", callerId);
                                    intent.putExtra("success", true);
                                    context.sendBroadcast(intent);

                                    prefs.saveString("phone_account_id", callerId);
                                    prefs.saveBoolean("callsuccess", true);
                                    prefs.saveString("date", dateTime);
                                } else {
                                    // report details of the call whose phone account id is missing
                                    StringBuilder msg = new StringBuilder("Phone Account id is null");
                                    msg.append("\tCalledNumber:=").append(ConnectCloudFragment.pendingSimNumber);
                                    @SuppressLint("Range") String callDuration = cursor_old.getString(cursor_old.getColumnIndex(CallLog.Calls.DURATION));
                                    msg.append("\tcall dateTime:=").append(dateTime);
                                    msg.append("\tcall duration:=").append(callDuration);
                                    msg.append("\tdifferenceOfTime:=").append(differenceOfTime);
                                    msg.append("\tfoundIndex:=").append(callIndex);
                                    msg.append("\tToMilliSec:=").append(ToMilliSeconds);
                                    msg.append("\tFromMilliSec:=").append(FromMilliSeconds);
                                    try {
                                        throw new CustomException(msg.toString(), new Exception("phone Account id " + " is null while call verification"));
                                    } catch (Exception ce) {
                                        ce.printStackTrace();
                                        sendVerifyResult(context, true, false, "Phone Account id is null");
                                    }
                                }

                            }
                            return;
                        }
                    } while (cursor_old.moveToNext());
                    // Reached only when the window holds no outgoing row.
                    sendVerifyResult(context, false, false, "No callLog found");
                } else {
                    // report details of the empty or missing cursor
                    StringBuilder args = new StringBuilder("Cursor is null on call Verification");
                    args.append("\tCalledNumber:=").append(ConnectCloudFragment.pendingSimNumber);
                    args.append("\tToMilliSec:=").append(ToMilliSeconds);
                    args.append("\tFromMilliSec:=").append(FromMilliSeconds);
                    if (null != cursor_old) {
                        args.append("\tcursor size:=").append(cursor_old.getCount());
                    } else {
                        args.append("\tcursor is null");
                    }

                    // Thrown and caught at once; the failure result is sent from the catch.
                    try {
                        throw new CustomException(args.toString(), new Exception("Cursor is null or empty"));
                    } catch (Exception ce) {
                        ce.printStackTrace();
                        sendVerifyResult(context, false, false, "Cursor is null or empty");
                    }

                }
            } catch (Exception e) {
                // Any exception during the query sends a result with isError true and the
                // exception's message.
                e.printStackTrace();
                new ErrorLogger(context, e);
                CustomException.recordError("call_verification", e);
                sendVerifyResult(context, false, true, e.getLocalizedMessage());

            }
        } else {
            sendVerifyResult(context, false, false, "no permission granted or calledNumber empty,calledNumber:=" + ConnectCloudFragment.pendingSimNumber);
        }
    }


    /**
     * Sends a failure result: success is false, callLogFound and isError are as given, and a
     * fallback text replaces a null msg. The same values go into preferences, where msg is stored
     * as passed, null included. prefs must already be set, which handleCallVerification ensures.
     */
    private void sendVerifyResult(Context context, boolean callLogFound, boolean isError, String msg) {
        Intent intent = new Intent("com.biz.call.verify");
        intent.setPackage(context.getPackageName());
        intent.putExtra("success", false);
        intent.putExtra("callLogFound", callLogFound);
        intent.putExtra("isError", isError);
        String message = "message is Empty";
        if (null != msg) {
            message = msg;
        }
        intent.putExtra("msg", message);
        context.sendBroadcast(intent);

        prefs.saveString("msg", msg);
        prefs.saveBoolean("callsuccess", false);
        prefs.saveBoolean("isError", isError);
    }

    /**
     * Runs setCallPlaced on a new thread so its half-second sleep does not block the receiver.
     */
    private void markCallPlacedAsync(final Context context, final boolean status) {
        new Thread(() -> setCallPlaced(context, status)).start();
    }

    /**
     * After a 500 ms pause, stores is_call_placed only when call verification is enabled; an
     * interrupt just ends the pause early. The only caller passes true, from the off-hook case.
     */
    private void setCallPlaced(Context context, boolean status) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        if (prefs == null) {
            prefs = AppPreferences.getInstance(context);
        }
        if (prefs.getFlag("call_verification")) {
            prefs.saveBoolean("is_call_placed", status);
        }
    }
}
