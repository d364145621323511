/*
 * Runs the launch screen: after a short delay it asks for the runtime permissions, checks the SIM
 * state once the call log can be read, and then loads the phone-contact count. That contact step
 * emits "readContactComplete" on MainActivity.leadEvents, and the observer registered in
 * initialize() reacts only once. It reads new call-log entries when no call is active, then either
 * starts MigrateService or moves to the home screen. proceedToHome() starts upload and download
 * checks on worker threads, schedules sync work, opens FillCallLogDetail or MainActivity and
 * finishes. The callLogs update broadcast also calls proceedToHome(), and dbHelper and appPrefs
 * must be set by initialize() before any of these steps run.
 */
package com.rallevo.callyzerbiz.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.work.ExistingWorkPolicy;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.Exception.SimStateException;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.AlarmReceiver;
import com.rallevo.callyzerbiz.services.BatteryAlarmReceiver;
import com.rallevo.callyzerbiz.services.FileUploadService;
import com.rallevo.callyzerbiz.services.MigrateService;
import com.rallevo.callyzerbiz.services.ReadContactService;
import com.rallevo.callyzerbiz.services.RetrieveWebSubscriptionWithService;
import com.rallevo.callyzerbiz.services.SyncHistoryService;
import com.rallevo.callyzerbiz.workmanager.CallRecordingUploadManager;
import com.rallevo.callyzerbiz.workmanager.CompressManager;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;


import app.api.AuthUtils;
import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.BaseActivity;
import app.call.util.CallLogReader;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.EventHub;
import app.call.util.NetworkStatus;
import app.call.util.NullChecksKt;
import app.call.util.SimStateChecker;
import app.callback.OperationListener;
import app.model.CallRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

/**
 * Splash activity shown at app launch. Handles permissions, prepares background
 * work (contacts/call-log reading, migration, uploads, downloads), logs the
 * previous exit reason and finally navigates to [MainActivity] or
 * [FillCallLogDetail].
 */
public class SplashActivity extends BaseActivity {
    /**
     * Preference key holding the time in milliseconds of the last contact fetch; onLoadFinished
     * reads it to measure the hours since then, and nothing in this class writes it.
     */
    private static final String PREF_KEY_FETCH_CONTACT_TIME = "fetch_contact_time";

    /**
     * Prefix for log and error messages written by this activity.
     */
    private static final String SPLASH_ACTIVITY = "SplashActivity";
    /**
     * Both helpers stay null until initialize() runs in onCreate, so every method that uses them
     * depends on that call having happened first; checkDownloads alone re-fetches appPrefs when it
     * is null.
     */
    CallLogDbHelper dbHelper = null;
    AppPreferences appPrefs = null;

    /**
     * Created in initialize(), registered in onCreate only when non-null, and unregistered in
     * onDestroy.
     */
    private CallLogUpdateReceiver callLogUpdateReceiver;
    /**
     * Holds the leadEvents observer so onDestroy can dispose it and stop events from reaching a
     * destroyed activity.
     */
    private Disposable readContactSubscription;
    /**
     * Makes the readContactComplete handling run once per activity instance, even if the event
     * arrives several times (for example from the loader and again after onRestart re-runs the
     * permission flow).
     */
    private boolean contactReadDone = false;
    /**
     * Loader callbacks that decide whether contacts need a fresh read; each path through
     * onLoadFinished either emits readContactComplete, starts ReadContactService, or both.
     */
    LoaderManager.LoaderCallbacks<Cursor> contactLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Queries the phone-number table with only the "_count" column and no selection or
            // sort order; the first row's value is used as the contact count.
            return new CursorLoader(SplashActivity.this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, (new String[]{"_count"}), null, null, null);
        }

        @SuppressLint("Range")
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            try {
                // A null, closed or empty cursor, or one that cannot move to its first row, skips
                // the count logic and emits completion at once, so the splash flow never waits on
                // a missing cursor.
                if (data != null && !data.isClosed() && data.getCount() > 0 && data.moveToFirst()) {
                    // Worked cases: count 15000 with a fetch 5 hours ago only emits completion;
                    // count 15000 with a fetch 20 hours ago emits completion and also starts the
                    // service; count 500 or exactly 10000 only starts the service, with no
                    // completion event from this callback.
                    int _count = data.getInt(data.getColumnIndex("_count"));
                    long syncTime = appPrefs.getLong(PREF_KEY_FETCH_CONTACT_TIME);
                    long timeSpent = System.currentTimeMillis() - syncTime;
                    // TimeUnit conversion truncates, so 11 hours 59 minutes counts as 11 and still
                    // falls under the 12-hour limit.
                    long hoursSpent = TimeUnit.HOURS.convert(timeSpent, TimeUnit.MILLISECONDS);
                    if (_count >= 10000 && hoursSpent < 12) {
                        MainActivity.leadEvents.onNext("readContactComplete");
                    } else {
                        if (_count > 10000) {
                            MainActivity.leadEvents.onNext("readContactComplete");
                        }
                        // The service is started only when it is not already running, so a
                        // repeated loader result does not launch a second read.
                        if (!CallUtils.isServiceRunning(SplashActivity.this, ReadContactService.class.getName())) {
                            Intent in = new Intent(SplashActivity.this, ReadContactService.class);
                            // From Android O onward a service started from here goes through
                            // startForegroundService; earlier versions use a plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(in);
                            } else {
                                startService(in);
                            }
                        }
                    }
                    data.close();
                } else {
                    if (data != null) {
                        data.close();
                    }
                    MainActivity.leadEvents.onNext("readContactComplete");
                }
            } catch (Exception e) {
                MainActivity.leadEvents.onNext("readContactComplete");
                try {
                    throw new CustomException(e);
                } catch (Exception e1) {
                    // ignored
                }

            }
        }


        // The cursor is closed inside onLoadFinished, so nothing is released here.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };
    /**
     * Method references kept as Runnables so they can be handed to the executor in
     * startBackgroundTasks or to plain threads in proceedToHome and onCreate.
     */
    private final Runnable uploadChecksTask = this::runUploadChecks;
    private final Runnable downloadChecksTask = this::checkDownloads;
    private final Runnable exitReasonsTask = this::logExitReasons;
    private final Runnable authTokenTask = this::updateAuthToken;

    //region enqueueCompressList
    private Unit enqueueCompressList(List<? extends CallRecord> compressList) {

        String msg = "compressList size:=" +compressList.size();
        CompressManager.Companion compressManager = CompressManager.Companion;
        // Copies the wildcard-typed list into a new ArrayList before handing it to
        // CompressManager, which takes a concrete list.
        compressManager.addRecords(new ArrayList<>(compressList), false);

        // Check For Pending call recording list
        WorkScheduler workScheduler = WorkScheduler.CompressWorkChecker;
        // Pending recordings are added, and compress work is scheduled, only when "CompressWork"
        // is not already running. The method returns null to satisfy the Kotlin Unit-returning
        // callback type used by ifListNotEmpty.
        if (!workScheduler.isWorkRunning(SplashActivity.this, "CompressWork")) {
            workScheduler.scheduleCompressWork(SplashActivity.this);
            List<CallRecord> pendingList = dbHelper.getPendingRecordings();
            if (pendingList != null && pendingList.size() > 0) {
                compressManager.addRecords(new ArrayList<>(pendingList), false);
            }
        }


        return null;
    }
    //endregion

    //region Upload.
    private Unit onUploadListNull() {
        // Handler passed to ifListNotEmpty in runUploadChecks for a null upload list; it only
        // records the case through ErrorLogger.
        new ErrorLogger(SplashActivity.this, "UploadList is null on app open");
        return null;
    }

    /**
     * Result callback for the upload list; it does nothing with the list.
     */
    private Unit onUploadListResult(List<? extends CallRecord> result) {
        return null;
    }

    private Unit enqueueUploadList(List<? extends CallRecord> uploadList) {
        String msg = "uploadList size:=" +uploadList.size();

        // Queues records on the upload manager first; the work scheduled below picks them up
        // later.
        CallRecordingUploadManager.Companion.addToUploadList(new ArrayList<>(uploadList));

        WorkScheduler workScheduler = WorkScheduler.CompressWorkChecker;

        // Upload work is scheduled only when neither upload nor compress work is running. For
        // example, if compression is still active, the records stay queued and no new upload work
        // starts here.
        if (!workScheduler.isWorkRunning(SplashActivity.this, "UploadWork") && !workScheduler.isWorkRunning(SplashActivity.this, "CompressWork")) {
            workScheduler.scheduleUploadWork(SplashActivity.this);
        }

        return null;
    }
    //endregion

    //region Out Of Space Upload.
    private Unit onOutOfSpaceListNull() {
        // Null-list handler for the out-of-space recordings in runUploadChecks.
        new ErrorLogger(SplashActivity.this, "Device out of space list is null on app open");
        return null;
    }

    /**
     * Result callback shared by the out-of-space list; it does nothing.
     */
    private Unit onRetryListResult(List<? extends CallRecord> result) {
        return null;
    }

    //endregion

    //region Attach Pending Recording List
    private Unit onAttachPendingListNull() {
        // Null-list handler for the pending-recordings lookup in runUploadChecks.
        new ErrorLogger(SplashActivity.this, "AttachPending list is null on app open");
        return null;
    }

    /**
     * Unlike enqueueCompressList, this does not fetch pending recordings again, because its caller
     * already passes the pending list itself.
     */
    private Unit handleCompressList(List<? extends CallRecord> compressList) {
        CompressManager.Companion compressManager = CompressManager.Companion;
        compressManager.addRecords(new ArrayList<>(compressList), false);

        // Check For Pending call recording list
        WorkScheduler workScheduler = WorkScheduler.CompressWorkChecker;
        if (!workScheduler.isWorkRunning(SplashActivity.this, "CompressWork")) {
            workScheduler.scheduleCompressWork(SplashActivity.this);
        }

        return null;
    }
    //endregion

    private void startMigrationOrHome() {
        // When calls with an invalid country exist, MigrateService is started and this activity
        // does not navigate here; it moves on only when the callLogs update broadcast reaches
        // CallLogUpdateReceiver.
        if (dbHelper.countInvalidCountryCalls() > 0) {
            Intent in = new Intent(this, MigrateService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(in);
            } else {
                startService(in);
            }
        } else {
            proceedToHome();
        }
    }

    private void requestPermissions() {
        // Requests every permission from getRequiredPermissions through Dexter; this runs from
        // onCreate and again from onRestart, so returning from settings repeats the whole chain.
        Dexter.withContext(getApplicationContext()).withPermissions(getRequiredPermissions()).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // A non-empty rationale list opens the permission alert, and the request token is
                // not continued.
                if (permissions.size() > 0) {
                    CallUtils.openPermissionAlert(SplashActivity.this);
                }

            }

            @SuppressLint("MissingPermission")
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Any denial opens the alert and stops the flow, so the else branch runs only when
                // every requested permission was granted.
                if (report.getDeniedPermissionResponses().size() > 0) {
                    CallUtils.openPermissionAlert(SplashActivity.this);
                } else {
                    // Only the READ_CALL_LOG grant triggers the SIM check and contact loading; the
                    // other grants are passed over in this loop.
                    for (int i = 0; i < report.getGrantedPermissionResponses().size(); i++) {
                        if (android.Manifest.permission.READ_CALL_LOG.equals(report.getGrantedPermissionResponses().get(i).getPermissionName())) {
                            // Phone-state access is checked again here because checkForSimChange
                            // needs it; without it the chain stops after the grant check.
                            if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                SimStateException.SimStateReason reason = null;
                                // The SIM check reports problems by throwing SimStateException;
                                // its reason is saved so the finally block can choose the next
                                // step.
                                try { // check for Sim state here in try catch block
                                    SimStateChecker.INSTANCE.checkForSimChange(SplashActivity.this);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    if (exception instanceof SimStateException) {
                                        StringBuilder msg = new StringBuilder(SPLASH_ACTIVITY + " >>> ");
                                        SimStateException simStateException = (SimStateException) exception;
                                        reason = simStateException.getReason();
                                        switch (simStateException.getReason()) {
                                            case NO_SIM_FOUND:
                                                msg.append(" No sim exist on device ");
                                                // Only the missing-SIM case shows a message to the
                                                // user; the other reasons are only logged.
                                                Toast.makeText(SplashActivity.this, "Please insert SIM", Toast.LENGTH_LONG).show();
                                                break;
                                            case CONNECTED_SIM_NOT_EXIST_ON_DEVICE:
                                                msg.append(" Connected sim doesn't exist on device >>> ").append(simStateException.getDetail());
                                                break;
                                            case NO_CONNECTED_SIM_FOUND:
                                                msg.append(" No Connected sim exist in db >>> ").append(simStateException.getDetail());
                                                break;
                                            case NO_AVAILABLE_SIM_IN_DB:
                                                msg.append(" NO Sim entry in Db >>> ").append(simStateException.getDetail());
                                                break;
                                        }
                                        new ErrorLogger(SplashActivity.this, msg.toString());
                                    } else {
                                        // Exceptions other than SimStateException are logged and
                                        // leave reason null, so the finally block treats them like
                                        // a passing check.
                                        ErrorLogger.logException(SplashActivity.this, SPLASH_ACTIVITY + " >>> caught Exception ", exception);
                                    }
                                } finally {
                                    // Outcomes: no reason, CONNECTED_SIM_NOT_EXIST_ON_DEVICE or
                                    // NO_CONNECTED_SIM_FOUND take the else branch;
                                    // NO_AVAILABLE_SIM_IN_DB refreshes subscriptions and
                                    // continues; NO_SIM_FOUND stops here and leaves the splash
                                    // screen open.
                                    if (null != reason && (reason == SimStateException.SimStateReason.NO_AVAILABLE_SIM_IN_DB || reason == SimStateException.SimStateReason.NO_SIM_FOUND)) {
                                        // nothing more is done when no SIM is found on the device
                                        if (reason == SimStateException.SimStateReason.NO_AVAILABLE_SIM_IN_DB) {
                                            dbHelper.refreshSimSubscriptions();
                                            AppConstants.syncEnabled = false; // Stop syncing
                                            retrieveContacts();
                                        }
                                    } else {
                                        // Syncing stays off until proceedToHome turns it back on,
                                        // and only on the MainActivity path.
                                        AppConstants.syncEnabled = false; // Stop syncing
                                        retrieveContacts();
                                        BatteryAlarmReceiver.cancelAlarm(SplashActivity.this);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }).check();
    }

    private void proceedToHome() {
        // Corrupt calls are counted before the background work starts, so the choice of next
        // screen rests on the database state at this point.
        int corruptRecordsForSubscription = dbHelper.countCorruptCalls();
        this.scheduleSyncHistory();
        startBackgroundTasks();

        // Exit reasons are read only from Android 13 onward, although logExitReasons itself only
        // needs Android 11; the work runs on a separate thread because it queries a system
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Run it on a background thread
            Thread thread = new Thread(exitReasonsTask);
            thread.start();
        }

        // Any corrupt call sends the user to FillCallLogDetail first, and in that case syncEnabled
        // is not switched on here.
        if (corruptRecordsForSubscription > 0) {
            startActivity(new Intent(this, FillCallLogDetail.class));
        } else {

            AppConstants.syncEnabled = true; // Start syncing

            startActivity(new Intent(this, MainActivity.class));
        }
        // Legacy work is scheduled after the next activity has been started, and finish() then
        // removes the splash screen from the back stack.
        scheduleLegacyWork();
        finish();
    }


    public static String[] getRequiredPermissions() {
        // POST_NOTIFICATIONS exists only from Android 13, so it is requested only there; the other
        // four permissions are requested on every version.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.POST_NOTIFICATIONS};
        } else {
            return new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG};
        }
    }

    private void retrieveCallHistory() {
        // start the subscription api and log api independently
        if (new NetworkStatus(this).isConnected()) {
            try {
                // The subscription service starts whenever the device is online, independent of
                // the call-log read below; a failure to start it is logged and does not block that
                // read.
                startService(new Intent(this, RetrieveWebSubscriptionWithService.class));
            } catch (Exception e) {
                e.printStackTrace();
                new ErrorLogger(this, e);
            }
        }


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            // When the app status is not "1", nothing further runs from this method, so neither
            // migration nor navigation is triggered from here.
            if (appPrefs.getAppStatus().equals("1")) {
                long minDate = 0L;
                long maxDate = 0;

                // The read window begins at the earliest subscription start and ends at the latest
                // subscription end time.
                long minSubscription = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", dbHelper.getMinSubscriptionStart());
                minDate = minSubscription;

                String subscriptionEndTimeString = dbHelper.getLatestSubscriptionEndTime();

                maxDate = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", subscriptionEndTimeString);
                // A non-positive parsed end time falls back to the current time, so the window
                // stays open up to now.
                if (maxDate <= 0) {
                    maxDate = DateUtils.currentMillis();
                }
                int callLogId = -1;

                int callLogId1 = dbHelper.getMaxCallLogId();
                int corruptCallLogId = appPrefs.getInt("corrupt_call_max_Calllog_id");
                // The larger of the stored call-log id and the corrupt-call id marks where the
                // reader resumes, so entries at or below it are not read twice.
                int localMaxCallLogId = Math.max(callLogId1, corruptCallLogId);

                if (localMaxCallLogId > 0) {
                    callLogId = localMaxCallLogId;
                } else {
                    // Without any local id, the start moves forward to the latest of the
                    // corrupt-call date, the last stored call and the subscription start. Example:
                    // subscription start 1000, last call 5000, corrupt date 0 gives minDate 5000.
                    callLogId = -1;
                    long lastCallDate = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", dbHelper.getLastCallDate());
                    minDate = Math.max(Math.max(appPrefs.getLong("CORRUPT_CALL_MAXDATE"), lastCallDate), minDate);
                }
                // The reader runs only for a non-empty window with both ends positive; for
                // example, minDate 5000 with maxDate 4000 skips reading and goes straight to
                // migration or home.
                if (minDate > 0 && maxDate > 0 && maxDate > minDate) {

                    CallLogReader callLogReader = new CallLogReader(this, minDate, maxDate, callLogId, SPLASH_ACTIVITY + " >>> retrieveCallHistory");
                    callLogReader.fetchCallLogs(new OperationListener() {

                        @Override
                        public void onProgress(int length) {

                        }

                        @Override
                        public void onError(Exception e) {
                            // Failure and success both continue to migration or home, so a broken
                            // call-log read does not keep the user on the splash screen.
                            startMigrationOrHome();
                        }

                        @Override
                        public void onComplete() {
                            startMigrationOrHome();

                        }
                    });
                } else {
                    startMigrationOrHome();

                }
            }
        } else {
            // Without call-log permission the user only sees a toast asking for a restart, and the
            // flow does not navigate.
            new ErrorLogger(this, SPLASH_ACTIVITY + " >>> retrieveCallHistory >>> CallLog permission disallowed.");
            Toast.makeText(this, "Something problem, Please close the app & reopen the app again.", Toast.LENGTH_LONG).show();
        }
    }

    private void retrieveContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Loader id 1 is used each time, so a repeated call reuses the same loader instead of
            // starting a second query.
            LoaderManager.getInstance(this).initLoader(1, null, contactLoaderCallbacks);
        } else {
            new ErrorLogger(this, SPLASH_ACTIVITY + " >>> retrieveContact >>> Contact permission disallowed.");
            Toast.makeText(this, "Something problem, Please close the app & reopen the app again.", Toast.LENGTH_LONG).show();
        }
    }


    private void scheduleFileUpload() {
        if (new NetworkStatus(this).isConnected()) {
            // Job id 0 with a 1 to 2 second window on any network; scheduling again with the same
            // id replaces a pending job.
            JobInfo jobInfo = new JobInfo.Builder(0, new ComponentName(this, FileUploadService.class)).setRequiresCharging(false).setMinimumLatency(1000).setOverrideDeadline(2000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.schedule(jobInfo);
                // The toast appears as soon as the job is scheduled, before the upload has
                // actually run.
                Toast.makeText(this, "Log file email has been sent", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "" + getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

    }

    private void scheduleSyncHistory() {
        // Nothing is scheduled during an active or ringing call, or when the call state cannot be
        // read.
        if (isCallIdle()) {
            if (new NetworkStatus(this).isConnected()) {
                AlarmReceiver.syncCallLogs(this);

                PersistableBundle bundle = new PersistableBundle();
                bundle.putBoolean("FROM_SCREEN", true);

                // Job id 202 carries FROM_SCREEN=true in its extras so SyncHistoryService can tell
                // that this sync was started from here.
                JobInfo jobInfo = new JobInfo.Builder(202, new ComponentName(getApplicationContext(), SyncHistoryService.class)).setRequiresCharging(false).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(1000).setOverrideDeadline(2000).setExtras(bundle).build();
                JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    jobScheduler.schedule(jobInfo);

                }
            } else {
                WorkScheduler workScheduler = WorkScheduler.CompressWorkChecker;
                // When offline, a JUST_SYNC work request is queued with no delay unless one is
                // already scheduled, and REPLACE swaps out any earlier request of the same name.
                if (!workScheduler.isWorkScheduled(getApplicationContext(), AppConstants.SyncMode.JUST_SYNC.name())) {
                    workScheduler.scheduleWork(getApplicationContext(), 0, true, AppConstants.SyncMode.JUST_SYNC, ExistingWorkPolicy.REPLACE);
                }
            }
        }
    }

    /***
     // * ======  Start Background work ========
     // ***/

    private void startBackgroundTasks() {
        // Two threads let the upload and download checks run at the same time, off the main
        // thread.
        ExecutorService executor = Executors.newFixedThreadPool(2);

        // Checking all upload related tasks on every app start
        executor.submit(uploadChecksTask);

        // If the user enabled call recording, checking all download related tasks
        if (appPrefs.isCallRecordingAvailable()) {
            // Download checks run only when call recording is available; runUploadChecks applies
            // the same condition internally.
            executor.submit(downloadChecksTask);
        }
    }

    private void scheduleLegacyWork() {
        // Both thresholds read the stored App_Version, so a value of 72 or lower runs the
        // device-settings sync and also the notification work reset below.
        if (appPrefs.getInt("App_Version") <= 72) {
            CallUtils.syncDeviceSettings(this);
        }

        if (appPrefs.getInt("App_Version") <= 82) {
            WorkScheduler workScheduler = WorkScheduler.CompressWorkChecker;
            // Old notification work is cancelled by name before the hourly and ideal sync work is
            // scheduled again with REPLACE.
            workScheduler.cancelWork(this, "SyncNotificationWork");
            workScheduler.cancelWork(this, "SyncNotificationWorkIdeal");
            workScheduler.scheduleWork(this, CallUtils.getNotSyncNotificationPeriod(this), false, AppConstants.SyncMode.SCHEDULE_HOUR_SYNC, ExistingWorkPolicy.REPLACE);
            workScheduler.scheduleWork(this, 0, false, AppConstants.SyncMode.IDEAL_SYNC, ExistingWorkPolicy.REPLACE);
        }
    }
    /***
     // * ======  End Background work ========
     // ***/


    private boolean isCallIdle() {
        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Returns true only when the TelephonyManager exists and reports an idle state; any
            // exception, such as missing phone-state access, counts as not idle.
            return (manager != null) && (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE);
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(this, e);
            return false;
        }
    }


    private void setupWindow() {
        Window window = getWindow();

        //region Hide status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Shows the splash screen full screen and clears the translucent status flag.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //endregion
    }


    //region Upload Checks logic
    private void runUploadChecks() {

        // Runs on an executor thread; nothing happens here unless call recording is available.
        if (appPrefs.isCallRecordingAvailable()) {

            if ((new NetworkStatus(this).isConnected())) {
                //  region Retry because of Unknown Host Exceptions
                List<CallRecord> retryWithUnknownHostList = dbHelper.getRecordingsBySyncStatus(new String[]{AppConstants.CloudStatus.UPLOAD_FAILED.name(), AppConstants.CloudStatus.SPACE_GET_FAILED.name(), AppConstants.CloudStatus.OUT_OF_SPACE.name()});

                // Calls whose compression failed are sent into retry upload
                List<CallRecord> compressFailedCalls = dbHelper.getCompressFailedCalls();
                if (compressFailedCalls != null && compressFailedCalls.size() > 0) {

                    String data = "data:  " + CollectionsKt.joinToString(compressFailedCalls, ">>>", "", "", compressFailedCalls.size(), "", null);

                    // Each extra list is appended to this collection, or becomes it when it is
                    // null; records that appear in two lists are not removed as duplicates.
                    if (retryWithUnknownHostList != null) {
                        retryWithUnknownHostList.addAll(compressFailedCalls);
                    } else {
                        retryWithUnknownHostList = compressFailedCalls;
                    }
                }

                // Check For Pending call recording list
                WorkScheduler workScheduler = WorkScheduler.CompressWorkChecker;
                // Pending uploads and NOT_FOUND recordings are added only when upload work is
                // idle; otherwise they are left for that running work.
                if (!workScheduler.isWorkRunning(this, "UploadWork")) {
                    List<CallRecord> pendingList = dbHelper.getPendingUploads();
                    if (pendingList != null && pendingList.size() > 0) {
                        if (retryWithUnknownHostList != null) {
                            retryWithUnknownHostList.addAll(pendingList);
                        } else {
                            retryWithUnknownHostList = pendingList;
                        }
                    }

                    // Check For call recording upload independently
                    List<CallRecord> notFoundList = dbHelper.getRecordingsBySyncStatus(new String[]{AppConstants.CloudStatus.NOT_FOUND.name()});
                    if (notFoundList != null && notFoundList.size() > 0) {
                        if (retryWithUnknownHostList != null) {
                            retryWithUnknownHostList.addAll(notFoundList);
                        } else {
                            retryWithUnknownHostList = notFoundList;
                        }
                    }
                }


                List<CallRecord> finalRetryWithUnknownHostList = retryWithUnknownHostList;
                // The combined list is queued for upload only when it is non-empty, and a null
                // list is logged through onUploadListNull.
                NullChecksKt.<CallRecord>ifListNotEmpty(finalRetryWithUnknownHostList, uploadList -> {
                    return enqueueUploadList(uploadList);
                }, this::onUploadListNull, this::onUploadListResult);

                //endregion
            }

            // region Out Of Space list
            List<CallRecord> outOfSpaceList = dbHelper.getOutOfSpaceRecordings();
            NullChecksKt.<CallRecord>ifListNotEmpty(outOfSpaceList, list -> {
                return enqueueCompressList(list);
            }, this::onOutOfSpaceListNull, this::onRetryListResult);
            //endregion

            //region Attach Pending Recordings
            // Check For Pending call recording list
            WorkScheduler workScheduler = WorkScheduler.CompressWorkChecker;
            // Pending recordings are passed to compression only when compress work is not already
            // running; the last call then starts a recording sync on every pass that reaches it.
            if (!workScheduler.isWorkRunning(this, "CompressWork")) {
                List<CallRecord> pendingList = dbHelper.getPendingRecordings();
                NullChecksKt.<CallRecord>ifListNotEmpty(pendingList, list -> handleCompressList(list), this::onAttachPendingListNull, list -> null);
            }
            //endregion
            CallUtils.syncCallRecordings(getApplicationContext());

        }
    }
    //endregion

    //region Download Checks logic

    private void checkDownloads() {
        try {

            // Because this runs on an executor thread, appPrefs is fetched again if initialize()
            // has not set it.
            if (appPrefs == null) {
                appPrefs = AppPreferences.getInstance(this);
            }

            // Check & handle unfinished download requests
            HashMap<String, HashMap<String, String>> listQueue = appPrefs.getDownloadQueue();

            if (listQueue != null && listQueue.size() > 0) {

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Emits (-1, "") on EventHub before the queued downloads are checked.
                EventHub.getEventSubject().onNext(Pair.create(-1, ""));
                for (String id : listQueue.keySet()) {
                    // The id is parsed outside the inner try, so a non-numeric key throws to the
                    // outer catch and ends the loop for all remaining entries.
                    long downloadId = Long.parseLong(id);

                    String msg = "checkingId: " + downloadId;

                    try {

                        Object recordEntry = listQueue.get(id);

                        // Only the first key of the inner map is used. Example: "57" mapped to
                        // {"12": "a.mp3"} gives downloadId 57, recordId 12 and fileName "a.mp3".
                        int recordId = Integer.parseInt((String) ((HashMap) recordEntry).keySet().toArray(new String[0])[0]);

                        Object fileEntry = listQueue.get(id);

                        String fileName = (String) ((HashMap) fileEntry).get(String.valueOf(recordId));

                        if (downloadId > -1) {

                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId);

                            // The DownloadManager query is filtered to this single id; a non-empty
                            // cursor is handed to handleDownloadCursor, which also closes it.
                            NullChecksKt.ifCursorNotEmpty(dm.query(query), downloadCursor -> handleDownloadCursor(downloadId, recordId, fileName, downloadCursor), () -> null, this::onDownloadCursorResult);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure on one entry is logged and the loop continues with the next
                        // id.
                        ErrorLogger.logException(SplashActivity.this, " exception while checking download request on app open >>> downloadId:=" + downloadId + " >>> listQueue size:=" + listQueue.size(), e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException(e);
            } catch (Exception e1) {
                // ignored
            }
        }
    }

    private Unit onDownloadCursorResult(Cursor downloadCursor) {
        return null;
    }

    /**
     * Scans cursor rows for the one whose id matches, updates the recording or the queue according
     * to its status, and stops after that row.
     */
    private Unit handleDownloadCursor(long downloadId, int recordId, String fileName, Cursor downloadCursor) {
        boolean result = false;
        CallLogDbHelper callLogDbHelper = CallLogDbHelper.getInstance(SplashActivity.this);
        do {
            int status = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String title = downloadCursor.getString(downloadCursor.getColumnIndex("title"));

            String downloadIdText = downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_ID));

            String msg = "status:=" + status + ",\t title:=" + title + ",\t downloadId=" + downloadIdText;

            long cursorDownloadId = Long.parseLong(downloadIdText);
            if (cursorDownloadId == downloadId) {
                switch (status) {
                    // Handle Download Successful
                    case 8:
                        // A successful download marks the record with status 1 and the file name,
                        // and removes the request from the queue.
                        callLogDbHelper.setRecordingStatus(recordId, fileName, 1);
                        appPrefs.removeDownloadRequest(downloadId);
                        result = true;
                        break;

                    // Handle Download Failed
                    case 16:
                        // A failed download is dropped from the queue without changing the
                        // recording.
                        appPrefs.removeDownloadRequest(downloadId);
                        break;

                    // Statuses 1 and 4 are only logged, and other statuses are ignored, so those
                    // requests stay queued and a later launch checks them again.
                    case 1:
                    case 4:
                        new ErrorLogger(SplashActivity.this, "Downloading status >>> " + status + " >>> downloadID:= " + downloadIdText + " >>> title:=" + title);
                        break;
                }

                // the matching row was handled
                break;
            }
        } while (downloadCursor.moveToNext());
        // The cursor is closed here rather than by the caller.
        downloadCursor.close();

        // If Download done successfully, Signal To show issuccessfully Download
        if (result) {
            // Only a successful download publishes (recordId, fileName) on EventHub.
            EventHub.getEventSubject().onNext(Pair.create(recordId, fileName));
        }
        return null;
    }
    //endregion


    //region Api Exit Reasons Logic
    private void logExitReasons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            // Process id 0 asks for every process of this package, limited to the 5 most recent
            // exit records.
            List<ApplicationExitInfo> list = am.getHistoricalProcessExitReasons(getApplicationContext().getPackageName(), 0, 5);

            if (list == null || list.isEmpty()) {
                return;
            }
            for (ApplicationExitInfo aei : list) {
                try {
                    // Only user-requested exits are logged, and a failure on one record does not
                    // stop the others from being checked.
                    if (aei.getReason() == ApplicationExitInfo.REASON_USER_REQUESTED) {
                        final String infoMsg = ">>>>>> App Exit Info API <<<<<<\n" +
                                " >>> Reason := " + aei.getReason() +
                                " >>> description := " + (null == aei.getDescription() ? "No Descriptions found" : aei.getDescription()) +
                                " >>> Process Name :=" + aei.getProcessName() +
                                " >>> TimeStamp := " + DateUtils.formatMillis(aei.getTimestamp(), "yyyy-MM-dd HH:mm:ss") +
                                " >>> Importance := " + aei.getImportance();
                        new ErrorLogger(getApplicationContext(), infoMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new ErrorLogger(this, e);
                }
            }
        }
    }


    //endregion

    //Generate new AuthToken
    private void updateAuthToken() {
        // The stored token is removed and the flag set before the fetch; the flag is cleared only
        // when a non-blank token comes back, so a failed fetch leaves it set for a later call.
        if (appPrefs.getFlagOrTrue("need_to_change_auth_token")) {
            appPrefs.removeKey("Auth_token");
            appPrefs.saveBoolean("need_to_change_auth_token", true);
            String token = AuthUtils.getAuthToken(SplashActivity.this);
            if (!CallUtils.isBlankText(token)) {
                String msg = "updateAuthToken Token: " + token;
                appPrefs.saveBoolean("need_to_change_auth_token", false);
            }
        }
    }

    //region broadcast Receiver code
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request 151 restarts this screen with its original intent; any
        // other result only suppresses the transition animation.
        if (requestCode == 151) {
            if (resultCode == RESULT_OK) {
                finish();

                Intent i = getIntent();
                startActivity(i);
            } else {
                overridePendingTransition(0, 0);
            }
        }
    }

    private class CallLogUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The update broadcast leads straight to proceedToHome, which is how navigation
            // continues after the MigrateService branch of startMigrationOrHome.
            if (null != intent && intent.getAction().equals("com.biz.callLogs.data.update")) {
                proceedToHome();
            }
        }
    }
    //endregion



    // region Private Implementation methods

    /**
     * Initialize member variables
     */
    public void initialize() {
        // Sets the shared helpers and the WelcomeActivity phone-number utility and country code
        // that the rest of the flow reads.
        dbHelper = CallLogDbHelper.getInstance(this);
        appPrefs = AppPreferences.getInstance(this);
        WelcomeActivity.phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            WelcomeActivity.countryIso = tm.getNetworkCountryIso();
        }
        // An empty network country code falls back to the country of the device locale.
        if (WelcomeActivity.countryIso.equals("")) {
            WelcomeActivity.countryIso = getApplicationContext().getResources().getConfiguration().locale.getCountry();
        }

        callLogUpdateReceiver = new CallLogUpdateReceiver();

        // read contact
        MainActivity.leadEvents.onNext("");
        // Events are observed on the main thread, so the observer's UI
        // work such as starting activities runs there.
        Observable<String> readContactObservable = MainActivity.leadEvents.observeOn(AndroidSchedulers.mainThread());

        DisposableObserver<String> readContactObserver = new DisposableObserver<String>() {
            @Override
            public void onNext(String event) {
                // Only readContactComplete is handled; other event strings are ignored.
                if (!CallUtils.isBlankText(event)) {
                    if (event.equals("readContactComplete")) {
                        if (!contactReadDone) {
                            contactReadDone = true;


                            // During a call the call-log read is skipped and the flow goes
                            // straight to migration or home.
                            if (isCallIdle()) {
                                retrieveCallHistory();
                            } else {
                                startMigrationOrHome();
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                String msg = "onError: " + e.getLocalizedMessage();
                new ErrorLogger(SplashActivity.this, "readContact listener error ");
                new ErrorLogger(SplashActivity.this, e);
            }

            @Override
            public void onComplete() {

            }
        };
        readContactObservable.subscribe(readContactObserver);
        // The observer itself is the Disposable, so it is stored for disposal in onDestroy.
        readContactSubscription = (Disposable) readContactObserver;
    }

    /**
     * Initialize child view
     */
    public void initViews() {
        RelativeLayout llLayout = findViewById(R.id.ll);

        //region ShowVersionName
        TextView tvAppVersion = findViewById(R.id.tv_app_version);
        // The version shown is a fixed string, not read from the package.
        tvAppVersion.setText(getString(R.string.txt_version) + " 1.17.11");
        //endregion

        //region shareVersionButton
        TextView tvShareTheLog = findViewById(R.id.tv_share_log);
        SpannableString content = new SpannableString(getString(R.string.share_log));
        // Underlines the whole share-log label.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 33);

        tvShareTheLog.setText(content);
        // Tapping the label schedules the log-file upload job.
        tvShareTheLog.setOnClickListener(this::onShareLogClicked);
        //endregion
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        setupWindow();
        initViews();
        // initialize() must run before the delayed permission request and the receiver
        // registration below, because both depend on fields it sets.
        initialize();

        SplashActivity activity = this;
        // The permission request is posted 200 ms later on the main thread, after the layout has
        // been set.
        new Handler().postDelayed(activity::requestPermissions, 200);
        if (null != callLogUpdateReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.biz.callLogs.data.update");
            CallUtils.registerAppReceiver(this, callLogUpdateReceiver, intentFilter);
        }


        // Token regeneration runs on its own thread only when the stored App_Version is 93 or
        // lower.
        if (appPrefs.getInt("App_Version") <= 93) {
            Thread thread = new Thread(authTokenTask);
            thread.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors during cleanup, such as unregistering a receiver that was never registered, are
        // only printed so that destruction still completes.
        try {
            if (null != readContactSubscription && !readContactSubscription.isDisposed()) {
                readContactSubscription.dispose();
            }

            if (null != callLogUpdateReceiver) {
                unregisterReceiver(callLogUpdateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SplashActivity activity = this;
        // Re-running the permission chain after a restart picks up permissions the user may have
        // granted elsewhere, for example in system settings.
        new Handler().postDelayed(activity::requestPermissions, 200);
    }

    //endregion

    // region Event Handlers
    private void onShareLogClicked(View view) {
        // Scheduling the upload job is the only action this button performs.
        scheduleFileUpload();
    }

    //endregion

}
