/*
 * Reads the device call log for a time window taken from the local database, shows the percent
 * progress, then schedules an upload and moves on to the next screen. onCreate sets up the
 * full-screen view and checks READ_CALL_LOG. If the permission is missing, it requests it with
 * code 156 and onRequestPermissionsResult starts the sync. Otherwise startSync works out the
 * from/to millis, builds a CallLogReader and runSyncTask attaches a listener. On completion the
 * listener stores timestamps, schedules the upload and opens FillCallLogDetail or MainActivity. On
 * error it shows a dialog that closes the app. The syncTask field stays null until a reader
 * exists, which lets onResume avoid starting a second one.
 */
package com.rallevo.callyzerbiz.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.work.ExistingWorkPolicy;

import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.Receiver.AlarmReceiver;
import com.rallevo.callyzerbiz.services.UploadCallHistory;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.BaseActivity;
import app.call.util.CallLogReader;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.NetworkStatus;
import app.callback.OperationListener;

import java.util.Date;
import java.util.Random;

public class SyncCallActivity extends BaseActivity {
    /**
     * Singleton helper that supplies the window bounds as "yyyy-MM-dd HH:mm:ss" strings and the
     * count of corrupt calls checked after the sync.
     */
    CallLogDbHelper database;
    /**
     * Assigned only when startSync finds a valid window, so with an invalid window it stays null
     * and every onResume runs startSync again, showing the toast again.
     */
    CallLogReader syncTask = null;
    ProgressBar progressBar;
    TextView messageText;
    TextView progressText;
    TextView versionText;
    AppPreferences prefs;

    /**
     * For the app's own process this is the app's runtime grant of READ_CALL_LOG; onCreate and
     * onResume both gate startSync on it.
     */
    private boolean hasCallLogPermission() {
        return checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    private void bindViews() {
        progressBar = findViewById(R.id.progress_circular);
        // Uses the same 0 to 100 scale as the percent that onProgress reports, though onProgress
        // only updates the text.
        progressBar.setMax(100);
        messageText = findViewById(R.id.tv_message);
        progressText = findViewById(R.id.tv_progress);
        versionText = findViewById(R.id.tv_version);
        versionText.setText("v1.17.11");
    }

    /**
     * Has the DialogInterface.OnClickListener signature so it can be passed as a button handler;
     * dismisses only while the activity is still alive, then finishAffinity closes this activity
     * and those below it in the task.
     */
    private void closeApp(DialogInterface dialogInterface, int i) {
        if (dialogInterface != null && !isFinishing()) {
            dialogInterface.dismiss();
        }
        finishAffinity();
    }

    /**
     * Not cancelable, so OK is the only way out, and OK closes the app through closeApp.
     */
    private void showNoCallLogDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.no_call_log_found))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_ok), (dialog, i) -> closeApp(dialog, i));
        Dialog dialog = builder.create();
        // Skips showing once the activity is destroyed, since a dialog cannot attach to a dead
        // window.
        if (!isDestroyed() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Online: a one-off job with id 121 runs between 1 and 2 seconds from now. Without a
     * JobScheduler the alarm receiver syncs instead. Offline: JUST_SYNC work is queued only if
     * none is already scheduled.
     */
    private void scheduleUploadWork() {
        NetworkStatus networkStatus = new NetworkStatus(this);
        if (networkStatus.isConnected()) {
            // Job id 121 is fixed, so scheduling again replaces a still-pending job rather than
            // adding a second one.
            JobInfo jobInfo = new JobInfo.Builder(121, new ComponentName(getApplicationContext(),
                    UploadCallHistory.class)).setRequiresCharging(false)
                    .setMinimumLatency(1000L)
                    .setOverrideDeadline(2000L).build();

            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.schedule(jobInfo);
            } else {
                AlarmReceiver.syncCallLogs(this);
            }
        } else {
            if (!WorkScheduler.CompressWorkChecker.isWorkScheduled(this, AppConstants.SyncMode.JUST_SYNC.name()))
                WorkScheduler.CompressWorkChecker.scheduleWork(this, 0L, true, AppConstants.SyncMode.JUST_SYNC, ExistingWorkPolicy.REPLACE);
        }
    }

    /**
     * The window starts at the later of the stored last sync and the earliest subscription start,
     * and ends at the latest subscription end or, if that is blank, now.
     */
    private void startSync() {
        String fromDateTime = database.getMinLastCallSync();
        String toDateTime = database.getLatestSubscriptionEndTime();

        // Sync from whichever is later: the last call sync or the subscription start
        if (CallUtils.isBlankText(fromDateTime)) {
            fromDateTime = database.getMinSubscriptionStart();
        } else {
            String minSubscriptionStart = database.getMinSubscriptionStart();
            Date lastCallSyncDate = DateUtils.parseDate(fromDateTime, "yyyy-MM-dd HH:mm:ss");
            Date subscriptionStartDate = DateUtils.parseDate(minSubscriptionStart, "yyyy-MM-dd HH:mm:ss");
            // Equal times also pick the subscription start. Example: last sync 10:00 and start
            // 09:00 keeps 10:00; last sync 08:00 moves the start up to 09:00.
            if (lastCallSyncDate.getTime() <= subscriptionStartDate.getTime()) {
                fromDateTime = minSubscriptionStart;
            }
        }
        toDateTime = CallUtils.isBlankText(toDateTime) ? DateUtils.formatNow("yyyy-MM-dd HH:mm:ss") : toDateTime;
        // Zero marks a bound that could not be read, because a blank string skips parsing and the
        // check below rejects zero.
        long fromMillis = 0;
        long TO_MILLIS = 0;

        if (!CallUtils.isBlankText(fromDateTime)) {
            fromMillis = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", fromDateTime);
        }

        if (!CallUtils.isBlankText(toDateTime)) {
            TO_MILLIS = DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", toDateTime);
        }

        // Both bounds must be positive and the end strictly later, so a window from 09:00 to 09:00
        // is rejected with the toast.
        boolean isContinue = fromMillis > 0 && TO_MILLIS > 0 && TO_MILLIS > fromMillis;
        if (!isContinue) {
            Toast.makeText(SyncCallActivity.this, "Subscription date invalid", Toast.LENGTH_SHORT).show();
        } else {
            syncTask = new CallLogReader(this, fromMillis, TO_MILLIS, "SyncCallActivity");
            runSyncTask();
        }
    }

    /**
     * Needs syncTask to be set first, which startSync does just before calling it; the listener
     * drives the rest of the screen flow.
     */
    public void runSyncTask() {
        syncTask.fetchCallLogs(new OperationListener() {
            @Override
            public void onError(Exception e) {
                // The dialog is built on the main thread, and showNoCallLogSafely skips it if the
                // activity is already finishing.
                runOnUiThread(this::showNoCallLogSafely);
            }

            private void showNoCallLogSafely() {
                if (!isFinishing()) {
                    showNoCallLogDialog();
                }
            }

            @Override
            public void onComplete() {
                AppPreferences preferences = new AppPreferences(SyncCallActivity.this);
                preferences.saveBoolean("CORRUPT_CALL_SHOW", true);
                // The upload is scheduled before leaving the screen, so it goes ahead whichever
                // activity opens next.
                scheduleUploadWork();
                prefs.saveLong("open_app_device_sync_date", DateUtils.currentMillis());
                prefs.saveLong("sync_success_time", DateUtils.currentMillis());
                // Any corrupt call sends the user to FillCallLogDetail first; both branches set
                // app status "1", which WelcomeActivity reads to skip onboarding.
                if (database.countCorruptCalls() > 0) {
                    new AppPreferences(SyncCallActivity.this).setAppStatus("1");
                    startActivity(new Intent(SyncCallActivity.this, FillCallLogDetail.class));
                } else {
                    AppConstants.syncEnabled = true;
                    new AppPreferences(SyncCallActivity.this).setAppStatus("1");
                    startActivity(new Intent(SyncCallActivity.this, MainActivity.class));
                }
                // Clears this screen from the task so back cannot return to the sync view.
                finishAffinity();
            }

            @Override
            public void onProgress(int progress) {
                progressText.setText(progress + "%");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_call);
        database = CallLogDbHelper.getInstance(this);
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Lets the content draw behind a transparent status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        bindViews();
        prefs = new AppPreferences(this);
        // The fact array must hold at least one entry, because Random.nextInt(0) throws
        // IllegalArgumentException.
        String[] messages = getResources().getStringArray(R.array.fact_message_array);
        int index = new Random().nextInt(messages.length);
        messageText.setText(messages[index]);

        // The grant arrives in onRequestPermissionsResult under code 156, which then starts the
        // sync.
        if (!hasCallLogPermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CALL_LOG},
                    156);
            return;
        }
        startSync();
    }

    /**
     * Swallowing back keeps the user on this screen until the sync finishes or the error dialog
     * closes the app.
     */
    @Override
    public void onBackPressed() {
        // Back not allowed
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 156:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSync();
                } else {
                    // A denial shows the permission alert instead of syncing.
                    CallUtils.openPermissionAlert(this);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a return from elsewhere with the permission now granted; the null check stops a
        // second reader from being built once one exists.
        if (hasCallLogPermission() && syncTask == null) {
            startSync();
        }
    }
}
