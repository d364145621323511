/*
 * Reads device call-log rows through the CallLog content provider on a background executor and
 * turns each row into a CallLogDetailsItem. It sorts the items into complete, incomplete and
 * "checked" groups (checked means dated after the fetch began) and writes each group to the local
 * database. createReader picks the date window and row-id bound from stored subscriptions and
 * preferences. fetchCallLogs or fetchFakeCallLogs then store the listener and start a task. Both
 * tasks share this instance's formatters, SIM list, log buffers, lastError and lastFetchTime. They
 * post progress and the final error or completion back to the main thread through a Handler.
 */
package app.call.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.activity.MainActivity;

import app.calllog.db.CallLogDbHelper;
import app.callback.OperationListener;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class CallLogReader {
    /**
     * Preference store read for the SIM-state flag and the corrupt-call markers, and written by
     * notifyFinished.
     */
    private final AppPreferences prefs;
    private final Context context;
    /**
     * Epoch-millisecond bounds of the query. The DATE filter is applied only when both are above
     * zero; otherwise the whole call log is read.
     */
    private final long startTime, endTime;
    /**
     * SIM rows from the app's own table, loaded by each task constructor and matched against each
     * row's PHONE_ACCOUNT_ID in buildCallEntry. buildCallEntry can replace it with the connected
     * SIMs when it is null.
     */
    List<SimDetails> simList;
    /**
     * Main-looper handler used by publishProgress, so onProgress runs on the UI thread while rows
     * are read on the worker.
     */
    Handler handler;
    /**
     * Stays null until fetchCallLogs or fetchFakeCallLogs assigns it, and every callback on it is
     * made from a posted main-thread runnable.
     */
    private OperationListener listener;
    /**
     * The three formatters stay null until a task constructor creates them, so buildCallEntry and
     * appendCallDetails can only run inside a task.
     */
    private SimpleDateFormat dateFormat;

    private SimpleDateFormat timeFormat;

    private final String callFrom;
    private SimpleDateFormat dateTimeFormat;
    /**
     * Stays -1 until a query returns rows, then holds the wall-clock moment reading started. Any
     * row whose DATE is later than this is marked checked.
     */
    private long lastFetchTime = -1;

    /**
     * Diagnostic text gathered during a run; notifyFinished or notifyResult hands it to
     * ErrorLogger when it is not empty.
     */
    private final StringBuilder logBuffer = new StringBuilder();

    /**
     * Snapshot of device and app SIMs built by appendSimDetails, kept separately so CallLogTask
     * can rebuild the log header after clearing logBuffer.
     */
    private final StringBuilder simLogBuffer = new StringBuilder();

    /**
     * Set by a task's catch block and checked at the end, so a failure turns the final callback
     * into onError instead of onComplete.
     */
    private Exception lastError;

    /**
     * Lower row-id bound. When it is above zero the query only returns rows with a larger _id; -1
     * means no bound.
     */
    private final int callLogId;

    /**
     * Reader with no row-id bound. callLogId is fixed at -1, so only the date window filters rows.
     */
    public CallLogReader(Context context, long startTime, long endTime, String callFrom) {
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
        this.listener = null;
        this.callFrom = callFrom;
        prefs = new AppPreferences(context);
        handler = new Handler(Looper.getMainLooper());
        callLogId = -1;
    }

    /**
     * Reader that also skips rows whose _id is not above callLogId. createReader uses it so later
     * syncs pick up only new rows.
     */
    public CallLogReader(Context context, long startTime, long endTime, int callLogId, String callFrom) {
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
        this.listener = null;
        this.callFrom = callFrom;
        prefs = new AppPreferences(context);
        handler = new Handler(Looper.getMainLooper());
        this.callLogId = callLogId;
    }

    /**
     * Full sync pass: reads the rows, classifies each built item, and inserts complete, incomplete
     * and checked items into separate tables.
     */
    class CallLogTask implements Runnable {
        CallLogDbHelper task_db;
        ArrayList<CallLogDetailsItem> completeEntries;
        ArrayList<CallLogDetailsItem> incompleteEntries;

        ArrayList<CallLogDetailsItem> fakeEntries;

        int progressIndex = 0;

        Handler handler;

        /**
         * Runs on the thread that calls fetchCallLogs, because the task is built before it is
         * handed to the executor. The SIM refresh, formatter setup and database reads therefore
         * happen on that thread, not the worker.
         */
        CallLogTask() {
            completeEntries = new ArrayList<>();
            incompleteEntries = new ArrayList<>();
            fakeEntries = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Active subscriptions are only refreshed when READ_PHONE_STATE is granted;
                // otherwise buildCallEntry keeps whatever list MainActivity already holds, which
                // may be null.
                MainActivity.activeSims = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            }
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            timeFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            task_db = CallLogDbHelper.getInstance(context);
            simList = task_db.getAllSimDetails();
            // userList is filled from the connected SIMs only when it is empty or null, so an
            // existing list is kept.
            if (MainActivity.userList == null || MainActivity.userList.size() <= 0) {
                MainActivity.userList = task_db.getConnectedSims();
            }
            // This task-level handler hides the outer one and carries the final permission,
            // SIM-change and finish callbacks to the main thread.
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Runs on the main thread; the message repeats the range, row id and caller so the
         * listener can tell which request failed.
         */
        private void notifyPermissionDenied() {
            listener.onError(new Exception("FetchCallLogs >>> READ_CALL_LOG permission not allowed " +
                    ">>> passed Details := { startTime:= " + CallLogReader.this.startTime + " , endTime:= " + CallLogReader.this.endTime + " , callLogId:= " + CallLogReader.this.callLogId +
                    " , callFrom:= [" + CallLogReader.this.callFrom + "] }"));
        }

        private void notifySimChanged(String errorMessage) {
            listener.onError(new Exception(errorMessage));
        }

        /**
         * Final main-thread step. It flushes logBuffer, may raise the missing-details
         * notification, and then reports lastError or completion to the listener.
         */
        private void notifyFinished() {
            if (!TextUtils.isEmpty(logBuffer)) {
                new ErrorLogger(context, logBuffer.toString());
            }

            // A notification is shown only when the newest incomplete row is later than the stored
            // CORRUPT_CALL_MAXDATE. Both markers are then advanced, so the same batch never
            // notifies twice and createReader can start after it.
            if (task_db.countCorruptCalls() > 0) {
                new ErrorLogger(context, "FetchCallLog >> calling lastInCompleteDate");
                String lastInCompleteDate = task_db.getLastIncompleteDate();
                long corruptCallDateMax = prefs.getLong("CORRUPT_CALL_MAXDATE");
                // The comparison is strict: if the stored marker already equals the parsed date of
                // the last incomplete row, no notification is shown and nothing is saved.
                if (!TextUtils.isEmpty(lastInCompleteDate) && corruptCallDateMax < DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", lastInCompleteDate)) {
                    new NotificationHelper(context).showTextNotification("Missing Call Details", "There are some call logs which has missing call details. Please provide the missing details.");
                    prefs.saveLong("CORRUPT_CALL_MAXDATE", DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", lastInCompleteDate));
                    prefs.saveInt("corrupt_call_max_Calllog_id", task_db.getMaxCorruptLogId());
                }
            }
            if (lastError != null) {
                listener.onError(lastError);
            } else {
                listener.onComplete();
            }
        }

        /**
         * Worker-thread body. It checks permission and SIM state, queries, maps each row, writes
         * the three groups, and posts notifyFinished.
         */
        @Override
        public void run() {
            // Without READ_CALL_LOG the run stops before querying: the error is logged and only
            // notifyPermissionDenied is posted, so no completion follows.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                Exception illegalException = new Exception("FetchCallLogs >>> READ_CALL_LOG permission not allowed >>> passed Details := { startTime:= " + CallLogReader.this.startTime +
                        " , endTime:= " + CallLogReader.this.endTime + " , callLogId:= " + CallLogReader.this.callLogId + " , callFrom:= [" + CallLogReader.this.callFrom + "] }");
                ErrorLogger.logException(context, illegalException, true);
                handler.post(() -> notifyPermissionDenied());
                return;
            }

            String simStatus = prefs.getString("sim_state_change");
            // A stored flag of "1" means the SIM setup changed, so the run aborts and reports
            // through onError instead of syncing against stale SIM rows.
            if (simStatus.equals("1")) {
                String error = "FetchCallLogs >>> sim state changed >>> simStatus := " + simStatus + " >>> passed Details := { startTime:= " + CallLogReader.this.startTime +
                        " , endTime:= " + CallLogReader.this.endTime + " , callLogId:= " + CallLogReader.this.callLogId + " , callFrom:= [" + CallLogReader.this.callFrom + "] }";
                ErrorLogger.logException(context, new Exception(error), true);
                handler.post(() -> notifySimChanged(error));
                return;
            }

            Cursor cursor = null;
            Uri allCalls = CallLog.Calls.CONTENT_URI;

            String[] projection;
            // LAST_MODIFIED exists only from API 24, so older devices get the same projection
            // without that column.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                projection = new String[]{CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.FEATURES, CallLog.Calls.COUNTRY_ISO,
                        CallLog.Calls.LAST_MODIFIED, CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME};
            } else {
                projection = new String[]{CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.FEATURES, CallLog.Calls.COUNTRY_ISO,
                        CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME};
            }

            try {
                // Picks one of three selections. For example, callLogId 120, start 1000 and end
                // 5000 give "_id > 120 AND date BETWEEN 1000 AND 5000" (inclusive), sorted oldest
                // first.
                if (startTime > 0 && endTime > 0) {
                    if (callLogId > 0) {
                        cursor = context.getContentResolver().query(allCalls, projection, "_id > " + callLogId + " AND " +
                                CallLog.Calls.DATE + " BETWEEN " + startTime + " AND " + endTime, null, CallLog.Calls.DATE + " ASC");
                    } else {
                        cursor = context.getContentResolver().query(allCalls, projection, CallLog.Calls.DATE + " BETWEEN " + startTime + " AND " + endTime,
                                null, CallLog.Calls.DATE + " ASC");
                    }
                } else {
                    cursor = context.getContentResolver().query(allCalls, projection, null, null, CallLog.Calls.DATE + " ASC");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    CustomException.recordError("fetch_call_log", ex);
                    throw new CustomException("start date " + startTime + " end date " + endTime, ex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            int cursorSize;
            // moveToFirst must succeed before the do-while, which reads the first row before
            // advancing.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Taken just before mapping, so rows the provider holds with a later DATE (such as
                // calls placed during the sync) are flagged checked.
                CallLogReader.this.lastFetchTime = System.currentTimeMillis();
                cursorSize = cursor.getCount();

                logBuffer.append(" read call log from device between start := ").append(startTime).append(" >>>  end := ").append(endTime)
                                .append(" >>> callLogId:= ").append(callLogId).append(" >>> callFrom := [").append(callFrom).append("]").
                        append(" >>> cursor size ").append(cursorSize).append("\n");


                // Adds the SIM block to the log, but only when at least one active subscription is
                // known.
                appendSimDetails();

                try {
                    // Date-time of the range start, if that moment was already handled before
                    String startDateTime;
                    // The start moment is only treated as already handled when it equals the
                    // stored corrupt marker or the database already holds a row at that exact
                    // second. Otherwise no row is skipped as a duplicate.
                    if (startTime > 0) {
                        if (prefs.getLong("CORRUPT_CALL_MAXDATE") == startTime) {
                            startDateTime = dateTimeFormat.format(new Date(startTime));
                        } else if (task_db.countCallLogsAtDateTime(dateTimeFormat.format(new Date(startTime))) > 0) {
                            startDateTime = dateTimeFormat.format(new Date(startTime));
                        } else {
                            startDateTime = null;
                        }
                    } else {
                        startDateTime = null;
                    }
                    CallLogDetailsItem item;
                    do {
                        // A null result means the row was deliberately dropped (no active SIMs,
                        // unconnected SIM, outside subscription, or no number); such rows are only
                        // counted for progress.
                        item = buildCallEntry(cursor);
                        if (item != null) {
                            if (item.isChecked()) {
                                logBuffer.append("\n \tFake callLog  call details >>> ");
                                logBuffer.append(item);
                                logBuffer.append("  >>> CurrentTime to identify fake entries := ").append(dateTimeFormat.format(new Date(lastFetchTime)));
                                fakeEntries.add(item);
                            } else if (item.getDateTime() != null) {
                                // The row at the range start is already stored, so it is not saved
                                // again. The log is cleared, and when other rows follow, the
                                // header and SIM block are written back.
                                if (startDateTime != null && startDateTime.equals(item.getDateTime())) {
                                    logBuffer.setLength(0);
                                    if (cursorSize > 1) {
                                        logBuffer.append(" read call log from device between start ").append(startTime)
                                                .append(" , end ").append(endTime).append(" cursor size ").append(cursorSize).append("\n");
                                        logBuffer.append("<--------------------------  SIM DETAILS  -------------------------->").append("\n");
                                        logBuffer.append(simLogBuffer);
                                        logBuffer.append("<------------------------------------------------------------------->").append("\n");
                                    }
                                } else if (!TextUtils.isEmpty(item.getCallType()) && !TextUtils.isEmpty(item.getDateTime())
                                        && !TextUtils.isEmpty(item.getDuration()) && !TextUtils.isEmpty(item.getSimPhoneNumber())) {
                                    completeEntries.add(item);
                                } else {
                                    logBuffer.append("\n \tincomplete call details:= ");
                                    appendCallDetails(cursor);
                                    logBuffer.append("\n");
                                    incompleteEntries.add(item);
                                }
                            } else {
                                logBuffer.append("\n \tincomplete call details >>> dateTime is null >>> ");
                                incompleteEntries.add(item);
                            }
                        }
                        // Posted for every row, dropped ones included. With 4 rows the indexes 0
                        // to 3 give 0, 25, 50 and 75 percent.
                        CallLogReader.this.publishProgress(progressIndex++, cursorSize);
                    } while (cursor.moveToNext());

                    // Inserts happen only after the whole cursor is mapped, so an exception
                    // mid-loop leaves nothing from this pass in the database.
                    if (completeEntries.size() > 0) {
                        logBuffer.append("\n >>> complete call log size ").append(completeEntries.size());
                        logBuffer.append("\n");
                        task_db.insertCallLogs(completeEntries);
                    }

                    if (incompleteEntries.size() > 0) {
                        logBuffer.append("incomplete call log size ").append(incompleteEntries.size());
                        logBuffer.append("\n");
                        // The throw always lands in the catch, so insertCorruptCallLogs runs after
                        // the CustomException is built whatever its constructor does.
                        try {
                            throw new CustomException(logBuffer.toString(), new Exception("incomplete error details"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            task_db.insertCorruptCallLogs(incompleteEntries);
                        }
                    }

                    if (fakeEntries.size() > 0) {
                        logBuffer.append("\n >>> Fake CallLog Size := ").append(fakeEntries.size()).append("\n");
                        // Same pattern for checked rows: the exception is built with the
                        // accumulated log and the rows are inserted inside the catch.
                        try {
                            throw new CustomException(logBuffer.toString(), new Exception("Fake CallLog error details"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            task_db.insertFakeCallLogs(fakeEntries);
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    lastError = ex;
                    new ErrorLogger(context, ex.getMessage());

                    try {
                        throw new CustomException("fire error exception", ex);
                    } catch (Exception e) {
                        e.printStackTrace();
                        completeEntries = null;
                    }

                } finally {
                    // Closes the cursor whether the loop finished or threw.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } else {
                // No rows or a null cursor. This is reported as an exception only when there is no
                // row-id bound and the local table is empty, which points to a first sync that
                // found nothing.
                logBuffer.append("no call log found");
                if (callLogId == -1 && task_db.getCallLogCount() == 0) {
                    try {
                        String error = " >>> No Call Log found >>> start date " + startTime + " >>>  end date " + endTime + " >>> callLogID  " +
                                callLogId + " >>> Connected Sim := " + Arrays.asList(simList);
                        ErrorLogger.reportException(context, "FetchCallLogs" + error, new Exception("No call Log found"), true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        new ErrorLogger(context, ex);
                    }
                }
                // Zero rows lets the check below clear the log, because an empty completeEntries
                // also has size 0.
                cursorSize = 0;
            }
            // Covers the empty-cursor case; in the branch with rows the finally block has already
            // closed it.
            if (cursor != null) {
                cursor.close();
            }

            // The log is dropped when every row was stored as complete. For example, 5 rows and 5
            // complete clears it, while 5 rows and 4 complete keeps it for ErrorLogger.
            if (completeEntries != null && completeEntries.size() == cursorSize) {
                logBuffer.setLength(0);
            }

            // Finishing is posted to the main thread, so the notification and listener calls
            // happen off the worker.
            handler.post(() -> notifyFinished());
        }
    }

    /**
     * Writes the device subscriptions, then the app's stored SIM rows, into simLogBuffer and
     * copies that into logBuffer. It does nothing when no active subscription is known.
     */
    private void appendSimDetails() {
        if (MainActivity.activeSims != null && MainActivity.activeSims.size() > 0) {
            logBuffer.append("<--------------------------  SIM DETAILS  -------------------------->").append("\n");
            simLogBuffer.append("***************  Device SIM List  ***************").append("\n");
            for (SubscriptionInfo subInfo : MainActivity.activeSims) {
                simLogBuffer.append(" slot > ").append(subInfo.getSimSlotIndex()).
                        append(" carrierName > ").append(subInfo.getCarrierName()).
                        append(" countryIso > ").append(subInfo.getCountryIso()).
                        append(" number > ").append(subInfo.getNumber()).
                        append(" subscription_id > ").append(subInfo.getSubscriptionId()).
                        append(" icc_id > ").append(subInfo.getIccId());

                // The string forms of MNC and MCC exist from API 29; older devices log the integer
                // getters instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    simLogBuffer.append(" mnc > ").append(subInfo.getMncString()).
                            append(" mcc > ").append(subInfo.getMccString());
                } else {
                    simLogBuffer.append(" mnc > ").append(subInfo.getMnc()).
                            append(" mcc > ").append(subInfo.getMcc());
                }
                simLogBuffer.append("\n\n");
            }

            if (simList != null && simList.size() > 0) {
                simLogBuffer.append("***************  App Table SIM  ***************");
                for (SimDetails sim : simList) {
                    simLogBuffer.append("\n").append(sim.toString()).append("\n");
                }
            }

            logBuffer.append(simLogBuffer);
            logBuffer.append("<------------------------------------------------------------------->").append("\n\n");
        }

    }

    /**
     * Pass that maps rows the same way but keeps only items marked checked and inserts them into
     * the fake table; complete and incomplete rows are not stored.
     */
    class FakeLogTask implements Runnable {
        ArrayList<CallLogDetailsItem> fakeEntries;
        CallLogDbHelper task_db;

        int progressIndex = 0;

        /**
         * Like CallLogTask's constructor, it runs on the thread calling fetchFakeCallLogs and
         * prepares the formatters and SIM data that buildCallEntry needs.
         */
        FakeLogTask() {
            fakeEntries = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                MainActivity.activeSims = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            }
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            timeFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            task_db = CallLogDbHelper.getInstance(context);
            simList = task_db.getAllSimDetails();

            if (MainActivity.userList == null || MainActivity.userList.size() <= 0) {
                MainActivity.userList = task_db.getConnectedSims();
            }
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Flushes the log and reports lastError or completion; unlike notifyFinished it never
         * checks corrupt calls or shows a notification.
         */
        private void notifyResult() {
            if (!TextUtils.isEmpty(logBuffer)) {
                new ErrorLogger(context, logBuffer.toString());
            }

            if (lastError != null) {
                listener.onError(lastError);
            } else {
                listener.onComplete();
            }
        }

        @Override
        public void run() {
            // Only the call-log permission is checked here; the SIM-change flag is not consulted
            // in this pass.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                handler.post(() -> listener.onError(new Exception("READ_CALL_LOG permission not granted")));
                return;
            }

            Cursor cursor = null;
            Uri allCalls = CallLog.Calls.CONTENT_URI;

            String[] projection;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                projection = new String[]{CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.FEATURES, CallLog.Calls.COUNTRY_ISO,
                        CallLog.Calls.LAST_MODIFIED, CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME};
            } else {
                projection = new String[]{CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.FEATURES, CallLog.Calls.COUNTRY_ISO,
                        CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME};
            }

            try {
                if (startTime > 0 && endTime > 0) {
                    if (callLogId > 0) {
                        cursor = context.getContentResolver().query(allCalls, projection, "_id > " + callLogId + " AND " +
                                CallLog.Calls.DATE + " BETWEEN " + startTime + " AND " + endTime, null, CallLog.Calls.DATE + " ASC");
                    } else {
                        cursor = context.getContentResolver().query(allCalls, projection, CallLog.Calls.DATE + " BETWEEN " + startTime + " AND " + endTime,
                                null, CallLog.Calls.DATE + " ASC");
                    }
                } else {
                    cursor = context.getContentResolver().query(allCalls, projection, null, null, CallLog.Calls.DATE + " ASC");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    CustomException.recordError("fetch_call_log", ex);
                    throw new CustomException("start date " + startTime + " end date " + endTime, ex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When the cursor is null or empty the run skips straight to clearing the log and
            // notifying, so the listener still gets onComplete.
            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {

                    CallLogReader.this.lastFetchTime = System.currentTimeMillis();
                    int cursorSize = cursor.getCount();

                    logBuffer.append(" read call log from device between start :=  ").append(startTime).append(" >>>  end := ").append(endTime)
                                    .append(" >>> callLogId := ").append(callLogId).append(" >>> callFrom := [").append(callFrom).append("]").
                            append(" >>> cursor size ").append(cursorSize).append("\n");

                    appendSimDetails();

                    try {
                        // buildCallEntry is still called for every row, so its side effects on
                        // logBuffer happen here too even though only checked items are kept.
                        do {
                            CallLogDetailsItem item = buildCallEntry(cursor);
                            if (item != null && item.isChecked()) {
                                logBuffer.append("\n \tFake callLog  call details >>> ");
                                logBuffer.append(item);
                                logBuffer.append("  >>> CurrentTime to identify fake entries := ").append(dateTimeFormat.format(new Date(lastFetchTime)));
                                fakeEntries.add(item);
                            }
                            CallLogReader.this.publishProgress(progressIndex++, cursorSize);
                        } while (cursor.moveToNext());
                        // Closed before inserting; the finally block checks isClosed so it does
                        // not close it a second time.
                        cursor.close();

                        if (fakeEntries.size() > 0) {
                            logBuffer.append("\n >>> Fake CallLog Size := ").append(fakeEntries.size()).append("\n");
                            try {
                                throw new CustomException(logBuffer.toString(), new Exception("Fake CallLog error details"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                task_db.insertFakeCallLogs(fakeEntries);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        lastError = ex;
                        new ErrorLogger(context, ex.getMessage());
                        ErrorLogger.reportException(context, " >>> FakeCallLog exception := ", ex, true);
                    } finally {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }

            // No checked rows, including the no-rows case, means the log is discarded and nothing
            // is sent to ErrorLogger.
            if (fakeEntries.size() == 0) {
                logBuffer.setLength(0);
            }

            handler.post(() -> notifyResult());
        }
    }

    /**
     * Expects index and total; the multiply comes before the integer divide, so index 3 of 8 gives
     * 300 / 8 = 37. The total is always a positive cursor size.
     */
    private void reportProgress(Integer[] progress) {
        int percentProgress = progress[0] * 100 / progress[1];
        listener.onProgress(percentProgress);
    }

    @SuppressLint("Range")
    private void appendCallDetails(Cursor cursor) {
        logBuffer.append("Call Details >>>");
        logBuffer.append(" call log id ").append(cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID)));
        logBuffer.append(" Phone_account_id = ").append(cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)));
        logBuffer.append(" toNumber = ").append(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
        logBuffer.append(" dateTime = ").append(dateTimeFormat.format(new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE))))));
        logBuffer.append(" callType = ").append(CallFormatUtils.callTypeLabel(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))));
        logBuffer.append(" callType of cursor >> ").append(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));
        logBuffer.append(" duration = ").append(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)));
        logBuffer.append(" features = ").append(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.FEATURES)));
        logBuffer.append(" features in str >> ").append(CallFormatUtils.featureLabel(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.FEATURES))));
        logBuffer.append("\n");
    }

    @SuppressLint("Range")
    private CallLogDetailsItem buildCallEntry(Cursor cursor) {

        SimDetails simDetail = null;

        // With no active subscriptions known, every row is dropped, so a run without
        // READ_PHONE_STATE and no earlier list stores nothing.
        if (MainActivity.activeSims == null || MainActivity.activeSims.size() <= 0) {
            return null;
        }

        CallLogDetailsItem item = new CallLogDetailsItem();

        // A SIM matches when PHONE_ACCOUNT_ID equals its subscription id, or contains any of its
        // comma-separated ICC ids ignoring case. For example, "8991A,8991B" matches account id
        // "8991b0001".
        if (cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)) != null) {
            if (simList != null && simList.size() > 0) {
                // The last matching SIM in the list wins
                for (SimDetails simDetails : simList) {
                    List<String> iccIdsList = null;
                    if (!CallUtils.isBlankText(simDetails.getIccId())) {
                        iccIdsList = Arrays.asList(simDetails.getIccId().split(","));
                    }
                    if (cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)).equals(String.valueOf(simDetails.getSimSubscriptionId()))) {
                        simDetail = simDetails;
                    } else if (iccIdsList != null && iccIdsList.size() > 0) {
                        for (String iccID : iccIdsList) {
                            if (cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)).toLowerCase().contains(iccID.toLowerCase())) {
                                simDetail = simDetails;
                                break;
                            }
                        }
                    }
                }
            }
            item.setSimId(cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID)));
        }


        // A blank label for the raw TYPE is only recorded: details go to the Crashlytics log, the
        // thrown exception is swallowed, and mapping continues with that label.
        String callType = CallFormatUtils.callTypeLabel(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));
        if (CallUtils.isBlankText(callType)) {
            try {
                appendCallDetails(cursor);
                FirebaseCrashlytics.getInstance().log(logBuffer.toString());
                throw new CustomException(new NullPointerException("CallType is null:=" + cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))));
            } catch (Exception ex) {
            }
        }

        // A non-numeric DURATION throws here and ends the whole task loop through the task's
        // catch.
        long duration = Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)));


        // A matched SIM must have a phone number, company code and customer name, and be
        // connected; otherwise the row is dropped and the reason logged.
        if (simDetail != null) {
            if (CallUtils.isBlankText(simDetail.getPhoneNumber()) || CallUtils.isBlankText(simDetail.getCompanyCode())
                    || CallUtils.isBlankText(simDetail.getWebCustomerName()) || !simDetail.isConnect()) {
                appendCallDetails(cursor);
                logBuffer.append("not connected sim index: ").
                        append(simDetail.getSlot()).
                        append(", company name: ").append(simDetail.getWebCustomerName()).
                        append(", icc_id: ").append(simDetail.getIccId()).
                        append(", isConnected: ").append(simDetail.isConnect()).
                        append(", cloud code: ").append(simDetail.getCompanyCode()).
                        append(", sim_subscription_id: ").append(simDetail.getSimSubscriptionId()).
                        append(", cloud c name: ").append(simDetail.getWebCustomerName()).
                        append(", dateTime: ").
                        append(dateTimeFormat.format(new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)))))).
                        append(" not synced ").append("\n\n");
                return null;
            }
            item.setSimPhoneNumber(simDetail.getPhoneNumber());
        } else {
            // Only one active SIM and the phone account id did not match
            if (MainActivity.activeSims.size() == 1 && simList != null && simList.size() > 0) {
                List<String> iccIdsConnectedSim = null;
                if (!CallUtils.isBlankText(simList.get(0).getIccId())) {
                    iccIdsConnectedSim = Arrays.asList(simList.get(0).getIccId().split(","));
                }
                if ((MainActivity.activeSims.get(0).getSubscriptionId() == simList.get(0).getSimSubscriptionId()) ||
                        (iccIdsConnectedSim != null && iccIdsConnectedSim.size() > 0 && iccIdsConnectedSim.contains(MainActivity.activeSims.get(0).getIccId()))) {
                    simDetail = simList.get(0);
                }
                if (simDetail != null && !CallUtils.isBlankText(simDetail.getPhoneNumber()) && !CallUtils.isBlankText(simDetail.getCompanyCode()) &&
                        !CallUtils.isBlankText(simDetail.getWebCustomerName()) && simDetail.isConnect()) {
                    item.setSimPhoneNumber(simDetail.getPhoneNumber());
                } else {
                    // The row is kept with an empty SIM number, which makes it incomplete in
                    // CallLogTask.
                    logBuffer.append("phone account id not match or null or sim is not connected");
                    item.setSimPhoneNumber("");
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && simList != null) {
                boolean isSimAttached = false;
                for (SimDetails simDetails : simList) {
                    if (!CallUtils.isBlankText(simDetails.getIccId()) && !CallUtils.isBlankText(simDetails.getCompanyCode())
                            && simDetails.isConnect()) {
                        isSimAttached = true;
                    }
                }

                if (isSimAttached) {
                    logBuffer.append("phone account id not match or null ");
                    appendCallDetails(cursor);
                    logBuffer.append("is not connected sim id. \n");
                    return null;
                }
            } else {
                // Below Android 10, or with no stored SIMs, the row is kept with an empty SIM
                // number.
                logBuffer.append("phone account id not match or null ");
                item.setSimPhoneNumber("");
            }
        }

        //For Subscription checking Condition
        if (simDetail != null) {
            // The subscription window is checked only when a SIM was matched. Both bounds are
            // exclusive, so a call at exactly the plan start or end millisecond is dropped.
            if (CallUtils.isBlankText(simDetail.getSubscriptionStartTime()) || CallUtils.isBlankText(simDetail.getSubscriptionEndTime())) {
                appendCallDetails(cursor);
                logBuffer.append(" no subscription found ");
                logBuffer.append("\n\n");
                return null;
            } else {

                try {
                    Date plansStartDate = DateUtils.parseDate(simDetail.getSubscriptionStartTime(), "yyyy-MM-dd HH:mm:ss");
                    Date planEndDate = DateUtils.parseDate(simDetail.getSubscriptionEndTime(), "yyyy-MM-dd HH:mm:ss");
                    Date paramDate = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE))));

                    if (!(paramDate.getTime() > plansStartDate.getTime() && paramDate.getTime() < planEndDate.getTime())) {
                        appendCallDetails(cursor);
                        logBuffer.append(" Out of subscription period: ").
                                append(dateTimeFormat.format(plansStartDate)).append(" TO ").append(dateTimeFormat.format(planEndDate));
                        logBuffer.append("\n\n");
                        return null;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    appendCallDetails(cursor);
                    logBuffer.append(" getCallLogDetail >> subscription >> ").append(ex.getMessage());
                    logBuffer.append("\n\n");
                    return null;
                }
            }
        }

        // A blank cached name becomes "Unknown"; the name is set only when a number is present.
        String stringNameRet = CallUtils.isBlankText(cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME))) ? "Unknown"
                : cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
        if (!CallUtils.isBlankText(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)))) {
            String stringNumberRet = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            // Strips parentheses, pipes, hyphens and all whitespace, so "(98) 765-4321" becomes
            // "987654321".
            stringNumberRet = stringNumberRet.replaceAll("[()|-]+", "").replaceAll("\\s+", "");
            item.setName(stringNameRet);
            String countryCodeISO = cursor.getString(cursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO));
            // A row without its own country ISO falls back to the SIM's country, upper-cased so
            // libphonenumber can resolve it as a region.
            if (CallUtils.isBlankText(countryCodeISO)) {
                TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                countryCodeISO = manager.getSimCountryIso();
                if (countryCodeISO != null) {
                    countryCodeISO = countryCodeISO.toUpperCase(Locale.ENGLISH);
                }
            }

            List<String> parts = CallUtils.getValidPhoneNumberParts(context, stringNumberRet.trim(), countryCodeISO, simList);
            // Two non-blank parts give the national number and a numeric country code; a
            // non-numeric code would throw here. Otherwise the cleaned number is kept as is.
            if (parts != null && parts.size() > 1 && !CallUtils.isBlankText(parts.get(0)) && !CallUtils.isBlankText(parts.get(1))) {
                item.setPhoneNumber(parts.get(0));
                item.setCountryCode(Integer.parseInt(parts.get(1)));
            } else {
                item.setPhoneNumber(stringNumberRet.trim());
                if (countryCodeISO != null) {
                    // Country code order: the region code from libphonenumber, then the first
                    // stored SIM's code, then a reload of the connected SIMs, else -1.
                    item.setCountryCode(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCodeISO));
                } else if (simList != null && simList.get(0) != null && simList.get(0).getCountryCode() > 0) {
                    item.setCountryCode(simList.get(0).getCountryCode());
                } else {
                    if (simList == null) {
                        simList = CallLogDbHelper.getInstance(context).getConnectedSims();
                    }
                    if (simList != null && simList.get(0) != null && simList.get(0).getCountryCode() > 0) {
                        item.setCountryCode(simList.get(0).getCountryCode());
                    } else {
                        item.setCountryCode(-1);
                    }
                }
            }
        } else {
            // A row without a number is logged and dropped; the thrown exception exists only to
            // build the CustomException with the log.
            appendCallDetails(cursor);
            logBuffer.append(" getCallDetails >> toNumber may null");
            try {
                throw new CustomException(logBuffer.toString(), new NullPointerException());
            } catch (Exception e) {
                return null;
            }
        }
        item.setDate(dateFormat.format((new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)))))));
        // Twelve-hour clock with marker, so a call at 14:05 is stored as "02:05 PM".
        item.setTime(timeFormat.format((new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)))))));

        // Missed and Rejected calls always store "0". Others keep the raw DURATION text, and a
        // negative parsed value stores null, which makes the item incomplete.
        if (callType != null && (callType.equals("Missed") || callType.equals("Rejected"))) {
            item.setDuration("0");
        } else {
            item.setDuration(duration > -1 ? cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)) : null);
        }

        item.setFeatures(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.FEATURES)));

        item.setCallType(callType);
        // Second-precision text in the same format CallLogTask compares with startDateTime to spot
        // the already-stored start row.
        item.setDateTime(dateTimeFormat.format(new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE))))));
        item.setNotes("");
        item.setLead(1);
        item.setCallLogId(cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID)));
        // Entries dated after the fetch started are flagged as fake
        item.setChecked(lastFetchTime < Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE))));

        return item;
    }

    /**
     * Replaces any earlier listener. Each call builds a new single-thread executor and a new task,
     * whose constructor runs on the calling thread.
     */
    public void fetchFakeCallLogs(OperationListener listener) {
        this.listener = listener;
        Executors.newSingleThreadExecutor().execute(new FakeLogTask());
    }


    /**
     * Same start pattern as fetchFakeCallLogs, running the full sync task instead.
     */
    public void fetchCallLogs(OperationListener listener) {
        this.listener = listener;
        Executors.newSingleThreadExecutor().execute(new CallLogTask());
    }

    /**
     * Returns a reader only when the app status is "1" and the SIM flag is "0", or the flag is the
     * literal text "null"; otherwise it returns null. The window runs from the earliest
     * subscription start to the latest end, or now.
     */
    public static CallLogReader createReader(Context context, String call_from) {
        AppPreferences preferenceStore = AppPreferences.getInstance(context);
        CallLogDbHelper dbHelper = CallLogDbHelper.getInstance(context);
        if (((preferenceStore.getAppStatus().equals("1") && preferenceStore.getString("sim_state_change").equals("0")) ||
                preferenceStore.getString("sim_state_change").equalsIgnoreCase("null"))) {

            long startDate = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", dbHelper.getMinSubscriptionStart());
            long endDate = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", dbHelper.getLatestSubscriptionEndTime());
            if (endDate <= 0) {
                endDate = DateUtils.currentMillis();
            }

            // A positive stored maximum id becomes the row bound and the start stays at the
            // subscription start. Otherwise the start moves to the latest of the corrupt marker,
            // last call date and subscription start: markers 5000, 7000 and 3000 give 7000.
            int maxCallLogID = Math.max(dbHelper.getMaxCallLogId(), preferenceStore.getInt("corrupt_call_max_Calllog_id"));
            if (maxCallLogID <= 0) {
                maxCallLogID = -1;
                long lastCall_date = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", dbHelper.getLastCallDate());
                startDate = Math.max(Math.max(preferenceStore.getLong("CORRUPT_CALL_MAXDATE"), lastCall_date), startDate);
            }

            // An unparsable or inverted window, such as equal start and end, is logged and yields
            // null instead of a reader.
            if ((startDate > 0 && endDate > 0) && endDate > startDate) {
                return new CallLogReader(context, startDate, endDate, maxCallLogID, call_from);
            } else {
                new ErrorLogger(context, "FetchCallLogs >>> can't initialize>>> startDate:= " + startDate + " >>> endDate:= " + endDate +
                        " maxCallLogID:=" + maxCallLogID);
                return null;
            }
        }
        return null;
    }

    /**
     * Called from the worker for each row; the varargs array is captured and reportProgress runs
     * later on the main thread.
     */
    protected void publishProgress(final Integer... integers) {
        handler.post(() -> reportProgress(integers));

    }
}
