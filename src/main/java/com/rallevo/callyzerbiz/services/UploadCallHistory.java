package com.rallevo.callyzerbiz.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.rallevo.callyzerbiz.Receiver.AlarmReceiver;

import app.call.util.CallUtils;
import app.call.util.SyncCallHistory;

import org.json.JSONObject;

/**
 * Job 121: uploads call history after the first import (SyncCallActivity) or a subscription
 * update (push). With extras sim_number, startDateTime and endDateTime only that SIM's calls in
 * that window are sent; without them every connected SIM's pending calls are.
 */
public class UploadCallHistory extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        String simNumber = extras.getString("sim_number");
        String startDateTime = extras.getString("startDateTime");
        String endDateTime = extras.getString("endDateTime");
        SyncCallHistory syncCallHistory;
        if (!CallUtils.isBlankText(simNumber) && !CallUtils.isBlankText(startDateTime) && !CallUtils.isBlankText(endDateTime)) {
            syncCallHistory = new SyncCallHistory(this, simNumber.trim(), startDateTime.trim(), endDateTime.trim());
        } else {
            syncCallHistory = new SyncCallHistory(this);
        }
        syncCallHistory.startSync(new SyncCallHistory.SyncListener() {
            @Override
            public void onSuccess(JSONObject response) {
                jobFinished(params, false);
            }

            @Override
            public void onError(Exception error) {
                AlarmReceiver.handleSyncError(getApplicationContext(), "UploadCallHistory", error);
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
