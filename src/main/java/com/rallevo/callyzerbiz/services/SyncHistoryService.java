package com.rallevo.callyzerbiz.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.rallevo.callyzerbiz.Receiver.AlarmReceiver;

import app.call.util.SyncCallHistory;

import org.json.JSONObject;

/**
 * Job 202 (app start, the sync-warning bar) and 203 (push DEVICE_SYNC): uploads the call logs not
 * yet synced. The service is the context of the sync, so SyncCallLogRunnable can read fromScreen:
 * a run started from a screen does not overwrite the SIMs' last-sync times.
 */
public class SyncHistoryService extends JobService {
    public boolean fromScreen;

    @Override
    public boolean onStartJob(JobParameters params) {
        fromScreen = params.getExtras().getBoolean("FROM_SCREEN", false);
        new SyncCallHistory(this).startSync(new SyncCallHistory.SyncListener() {
            @Override
            public void onSuccess(JSONObject response) {
                jobFinished(params, false);
            }

            @Override
            public void onError(Exception error) {
                AlarmReceiver.handleSyncError(getApplicationContext(), "SyncHistoryService", error);
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
