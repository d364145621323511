/*
 * Receives Firebase Cloud Messaging traffic and turns it into local state changes, background work
 * and notifications. onMessageReceived sets the shared fields appContext, appPrefs and
 * userRepository on every message, parses a data payload into payloadJson, and calls
 * handleDataMessage, which dispatches on the "code" field. Depending on the code, the handlers
 * write subscription, sync and connection data for a SIM through CallLogDbHelper, schedule
 * JobScheduler jobs or WorkManager work, start the lead and call-recording services, and push
 * "updateUserInfo" to MainActivity.leadEvents; codes that are not in the silent list then show a
 * notification. onNewToken stores a fresh token, and for each connected SIM it calls
 * updateFcmTokenOnServer, which clears the pending-update flag when the server answers with
 * errorCode "-1".
 */
package com.rallevo.callyzerbiz.firebase;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.Exception.SimStateException;
import com.rallevo.callyzerbiz.activity.MainActivity;
import com.rallevo.callyzerbiz.services.CallRecordingEnableService;
import com.rallevo.callyzerbiz.services.FileUploadService;
import com.rallevo.callyzerbiz.services.LeadEnableService;
import com.rallevo.callyzerbiz.services.SyncHistoryService;
import com.rallevo.callyzerbiz.services.UploadCallHistory;
import com.rallevo.callyzerbiz.workmanager.CallRecordingUploadManager;
import com.rallevo.callyzerbiz.workmanager.WorkScheduler;

import app.calllog.db.CallLogDbHelper;
import app.call.util.AppConstants;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.NotificationHelper;
import app.call.util.NullChecksKt;
import app.call.util.SimStateChecker;
import app.call.util.CallLogReader;
import app.api.ApiCallServices;
import app.callback.OperationListener;
import app.model.SimDetails;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler methods read the shared fields instead of taking them as parameters, so they only
 * work after onMessageReceived or onNewToken has assigned appContext and, for message handling,
 * userRepository and payloadJson.
 */
public class FCMMessageHandler extends FirebaseMessagingService {


    /**
     * Used as a prefix in ErrorLogger texts and passed to CallLogReader as its tag.
     */
    private final String logTag = FCMMessageHandler.class.getSimpleName();
    /**
     * Application context, reassigned on every received message and every new token; it stays null
     * until one of those entry points runs.
     */
    Context appContext;
    /**
     * Singleton database helper set in onMessageReceived; onNewToken calls
     * CallLogDbHelper.getInstance directly rather than using this field.
     */
    CallLogDbHelper userRepository;
    /**
     * Data of the message currently being handled; handleDeviceRestored reads its "code" again to
     * tell DEVICE_RESTORED apart from SUBSCRIPTION_UPDATE.
     */
    JSONObject payloadJson;
    /**
     * Replaced by a new NotificationHelper each time a notification is shown.
     */
    private NotificationHelper notificationHelper;
    private AppPreferences appPrefs;

    /**
     * Callback for a non-empty list of OUT_OF_SPACE recordings. A mutable copy of the list goes to
     * the upload manager, and upload work is scheduled only when "CompressWork" is not scheduled
     * and "UploadWork" is not running. It returns null in place of kotlin.Unit, as the Kotlin
     * function type requires when implemented from Java.
     */
    private kotlin.Unit onOutOfSpaceListReady(List list){
        String message = "outOfSpaceList size:="+list.size();
        CallRecordingUploadManager.Companion.addToUploadList(kotlin.collections.CollectionsKt.toMutableList(list));
        WorkScheduler workScheduler = WorkScheduler.INSTANCE;
        // Both checks must pass, so an already scheduled compress pass or a running upload pass
        // means no new upload work is queued here.
        if (!workScheduler.isWorkScheduled(appContext, "CompressWork")
                && !workScheduler.isWorkRunning(appContext, "UploadWork")){
            workScheduler.scheduleUploadWork(appContext);
        }
        new ErrorLogger(appContext,"CALL_RECORD_SPACE_UPDATE >>> Upload WM enqueued >>> size of upload list="+list.size());
        return null;
    }

    /**
     * Called by ifListNotEmpty when the OUT_OF_SPACE query gives null; it only logs.
     */
    private kotlin.Unit onOutOfSpaceListNull(){
        new ErrorLogger(appContext,"CALL_RECORD_SPACE_UPDATE >>> out of space list is null.");
        return null;
    }

    /**
     * Called when the OUT_OF_SPACE query gives an empty list; it only logs and schedules nothing.
     */
    private kotlin.Unit onOutOfSpaceListEmpty(List list){
        new ErrorLogger(appContext,"CALL_RECORD_SPACE_UPDATE >>> out of space list is empty.");
        return null;
    }

    /**
     * Same steps as onOutOfSpaceListReady, applied to recordings whose status is UPLOAD_FAILED or
     * SPACE_GET_FAILED; both callbacks write the same log text.
     */
    private kotlin.Unit onUploadListReady(List list){
        String message = "uploadList size:="+list.size();
        CallRecordingUploadManager.Companion.addToUploadList(kotlin.collections.CollectionsKt.toMutableList(list));
        WorkScheduler workScheduler = WorkScheduler.INSTANCE;
        if (!workScheduler.isWorkScheduled(appContext, "CompressWork")
                && !workScheduler.isWorkRunning(appContext, "UploadWork")){
            workScheduler.scheduleUploadWork(appContext);
        }
        new ErrorLogger(appContext,"CALL_RECORD_SPACE_UPDATE >>> Upload WM enqueued >>> size of upload list="+list.size());
        return null;
    }

    /**
     * Logs when the failed-upload query gives null; nothing is scheduled.
     */
    private kotlin.Unit onUploadListNull(){
        new ErrorLogger(appContext,"CALL_RECORD_SPACE_UPDATE >>> upload list is null.");
        return null;
    }

    /**
     * Logs when the failed-upload query gives an empty list; nothing is scheduled.
     */
    private kotlin.Unit onUploadListEmpty(List list){
        new ErrorLogger(appContext,"CALL_RECORD_SPACE_UPDATE >>> upload list is empty.");
        return null;
    }

    /**
     * Sends the token with the SIM's company code and phone number. It returns without a request
     * when either the company code or the token is blank. The phone number is trimmed directly;
     * onNewToken only passes SIMs whose number is not blank.
     */
    public static void updateFcmTokenOnServer(final Context context, final String fcmToken, SimDetails userObj) {
        AppPreferences preference = new AppPreferences(context);
        if (CallUtils.isBlankText(userObj.getCompanyCode()) || CallUtils.isBlankText(fcmToken))
            return;
        Map<String, String> params = new HashMap<>();
        params.put("companyCode", userObj.getCompanyCode().trim());
        params.put("mobile", userObj.getPhoneNumber().trim());
        params.put("fcmId", fcmToken.trim());
        // uniqueSimId is added only when the SIM has an ICCID, so the request carries three or
        // four parameters.
        if (!CallUtils.isBlankText(userObj.getIccId())) {
            params.put("uniqueSimId", userObj.getIccId());
        }
        String logText = "fcmtoken Update params: " + params.toString();
        // The request runs asynchronously, so the preference updates below happen later, inside
        // the callbacks.
        ApiCallServices.updateFcmToken(context, params, response -> {
            try {
                if (response != null) {
                    JSONObject rootJson = new JSONObject(response);
                    // Only errorCode "-1" counts as success: the token is stored and
                    // "fcm_token_update_api" is set to false. Any other code, or a body that is
                    // not JSON, leaves the flag true.
                    if (rootJson.optString("errorCode").equals("-1")) {
                        preference.saveString("fcm_token", fcmToken.trim());
                        preference.saveBoolean("fcm_token_update_api", false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // For a Volley ClientError, the body is decoded with the charset from the response
            // headers, falling back to utf-8, and parsed as JSON; decoding and parse failures are
            // only printed.
            NetworkResponse networkResponse = error.networkResponse;
            if (error instanceof ClientError) {
                try {
                    String res = new String(networkResponse.data,
                            HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                    res = "onError: " + new JSONObject(res).toString();
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Serves both SUBSCRIPTION_UPDATE and DEVICE_RESTORED. The payload times are converted from
     * UTC to local time first. The DEVICE_RESTORED-only block reconnects the SIM and sets up sync.
     * The shared part stores the last sync time and, when the SIM row exists, merges the
     * subscription period and schedules the call-history upload.
     */
    private void handleDeviceRestored(String mobileNo, String startDateTime, String endDateTime, String lastSyncTime) {
        startDateTime = CallUtils.convertUtcToLocal(startDateTime.trim());
        endDateTime = CallUtils.convertUtcToLocal(endDateTime.trim());

        // Read before any update, so userObj holds the subscription period that was stored before
        // this message arrived.
        SimDetails userObj = userRepository.getSimByNumber(mobileNo.trim());

        try {
            // SUBSCRIPTION_UPDATE skips this block and goes straight to the last-sync and
            // subscription steps.
            if (payloadJson.getString("code").equals("DEVICE_RESTORED")) {
                // "1" marks the SIM connected; DEVICE_DELETED writes "0".
                userRepository.updateConnectStatus(mobileNo, "1");
                try {
                    // Without READ_PHONE_STATE the SIM-change check and the service starts are
                    // skipped and only a log entry is written.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(appContext,
                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        SimStateChecker simStateChecker = SimStateChecker.INSTANCE;
                        // When no SIM change is found, the lead and call-recording services are
                        // started. A SimStateException thrown from this check is turned into a log
                        // text below.
                        boolean simChanged = simStateChecker.checkForSimChange(appContext);
                        if (!simChanged){
                            appContext.getApplicationContext().startService(new Intent(this, LeadEnableService.class));
                            appContext.getApplicationContext().startService(new Intent(this, CallRecordingEnableService.class));
                        }
                        String log = "setPlanActive: simChanged := "+simChanged;
                    }else {
                        new ErrorLogger(appContext, logTag+" >>> setPlanActive >>> onDeviceRestore >>> READ_PHONE_STATE permission not allowed");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if (e instanceof SimStateException){
                        SimStateException ex = (SimStateException) e;
                        StringBuilder log = new StringBuilder(logTag+" >>> setPlanActive >>> onDeviceRestore >>>");
                        // Each SimStateException reason adds its own phrase, and all but
                        // NO_SIM_FOUND append the exception detail.
                        switch (ex.getReason()){
                            case CONNECTED_SIM_NOT_EXIST_ON_DEVICE:
                                log.append(" Connected sim doesn't exist on device >>> ");
                                log.append(ex.getDetail());
                                break;
                            case NO_SIM_FOUND: log.append(" NO Connected sim found ");break;
                            case NO_AVAILABLE_SIM_IN_DB:
                                log.append(" No SIM details in DB >>> ");
                                log.append(ex.getDetail());
                                break;
                            case NO_CONNECTED_SIM_FOUND:
                                log.append(" No Connected sim exist in db >>> ");
                                log.append(ex.getDetail());
                                break;
                        }
                        new ErrorLogger(appContext,log.toString());
                    }else {
                        ErrorLogger.logException(appContext, logTag+" >>> setPlanActive >>> onDeviceRestore >>> caught Exception ",e);
                    }
                }

                // leadEvents is a static subject on MainActivity; the event is only emitted when
                // it exists and has observers.
                io.reactivex.rxjava3.subjects.BehaviorSubject<String> subject = MainActivity.leadEvents;
                if (subject != null && subject.hasObservers()) {
                    subject.onNext("updateUserInfo");
                }
                CallUtils.syncDeviceSettings(appContext);
                WorkScheduler workScheduler = WorkScheduler.INSTANCE;
                // Both the hourly sync and an immediate IDEAL_SYNC are queued only when no
                // SCHEDULE_HOUR_SYNC work is scheduled. KEEP leaves any existing work of the same
                // name unchanged.
                if (!workScheduler.isWorkScheduled(appContext, AppConstants.SyncMode.SCHEDULE_HOUR_SYNC.name())) {
                    workScheduler.scheduleWork(appContext, CallUtils.getNotSyncNotificationPeriod(appContext),
                            false, AppConstants.SyncMode.SCHEDULE_HOUR_SYNC, androidx.work.ExistingWorkPolicy.KEEP);
                    workScheduler.scheduleWork(appContext, 0, false,
                            AppConstants.SyncMode.IDEAL_SYNC, androidx.work.ExistingWorkPolicy.KEEP);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }

        new ErrorLogger(appContext, " last call log time number is " + mobileNo + " and dateTime is " + lastSyncTime);
        // lastSyncTime is stored as given, including "" when the payload had no lastSyncCallTime.
        userRepository.updateLastCallSync(mobileNo, lastSyncTime);

        // When no SIM row exists for the number, the subscription period is not stored and no
        // upload job is scheduled.
        if (userObj != null) {
            Date dbSubscriptionStart = DateUtils.parseDate(userObj.getSubscriptionStartTime(),"yyyy-MM-dd HH:mm:ss");
            Date dbSubscriptionEnd = DateUtils.parseDate(userObj.getSubscriptionEndTime(),"yyyy-MM-dd HH:mm:ss");
            Date tmpOriginalStartDate = DateUtils.parseDate(startDateTime, "yyyy-MM-dd HH:mm:ss");
            Date tmpOriginalEndDate = DateUtils.parseDate(endDateTime, "yyyy-MM-dd HH:mm:ss");

            // When minutesBetween(stored end, new start) is 0 or 1, the stored start replaces the
            // new start, so the saved period runs from the old start to the new end.
            int diff = DateUtils.minutesBetween(dbSubscriptionEnd.getTime(),tmpOriginalStartDate.getTime());
            if (diff >= 0 && diff <= 1) {
                startDateTime = userObj.getSubscriptionStartTime();
            }
            Date tmpCurrentDate = new Date();
            // An expired period is only logged; the dates below are still written.
            if (tmpCurrentDate.after(tmpOriginalEndDate)) {
                new ErrorLogger(appContext, "Mob NO: " + mobileNo.trim() + " subscription is expired");
            }


            userRepository.updateSubscription(mobileNo.trim(), startDateTime.trim(), endDateTime.trim());
            // Refreshes the static connected-SIM list that other code reads from MainActivity.
            MainActivity.userList = userRepository.getConnectedSims();
            try {
                TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // During a ringing or active call nothing is uploaded, and only a log entry is
                    // written.
                    int state = telephonyManager.getCallState();
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            new ErrorLogger(appContext, "can't sync " +
                                    "callLogs on sync subscription update " +
                                    "because call is running");
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            // When the new start lies before the stored start, call logs for the
                            // whole new period are read first and the upload job is scheduled
                            // after reading completes. Otherwise the job is scheduled at once with
                            // empty extras.
                            if (tmpOriginalStartDate.getTime() < dbSubscriptionStart.getTime()) {
                                // The anonymous listener can capture only effectively final
                                // variables, and startDateTime was reassigned above, so final
                                // copies are taken.
                                final String startDate = startDateTime;
                                final String endDate = endDateTime;
                                new CallLogReader(appContext, tmpOriginalStartDate.getTime(), tmpOriginalEndDate.getTime(),logTag).fetchCallLogs(new OperationListener() {

                                    @Override
                                    public void onProgress(int progress) {

                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // On a read error only a log entry is written, and no
                                        // upload job is scheduled.
                                        new ErrorLogger(appContext, logTag+" >>> fetchCallLog error occurs");
                                    }

                                    @Override
                                    public void onComplete() {
                                        // Sets the global sync flag before scheduling the upload
                                        // with the SIM number and the period in its extras.
                                        AppConstants.syncEnabled = true;
                                        PersistableBundle bundle = new PersistableBundle();
                                        bundle.putString("sim_number", mobileNo.trim());
                                        bundle.putString("startDateTime", startDate);
                                        bundle.putString("endDateTime", endDate);

                                        scheduleUploadCallHistoryJob(bundle);
                                    }
                                });
                            } else {
                                scheduleUploadCallHistoryJob(new PersistableBundle());
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes the notified period only when the SIM row exists, the new end is after the stored
     * start, and the current time is already past the new end. For example, with a stored start of
     * 09:00 and a new end of 17:00, a message handled at 18:00 updates the row, and one handled at
     * 16:00 changes nothing.
     */
    private void handleSubscriptionExpired(String mobileNo, String startDateTime, String endDateTime) {
        SimDetails userObj = userRepository.getSimByNumber(mobileNo.trim());
        // The caller does not trim the end time, so both values are trimmed here before
        // conversion.
        startDateTime = CallUtils.convertUtcToLocal(startDateTime.trim());
        endDateTime = CallUtils.convertUtcToLocal(endDateTime.trim());


        Date tmpOriginalEndDate = DateUtils.parseDate(endDateTime, "yyyy-MM-dd HH:mm:ss");
        if (userObj != null) {
            Date currentDate = new Date();
            Date startDate = DateUtils.parseDate(userObj.getSubscriptionStartTime(),"yyyy-MM-dd HH:mm:ss");

                        if (tmpOriginalEndDate.after(startDate)) {
                            if (currentDate.after(tmpOriginalEndDate)) {
                                userRepository.updateSubscription(mobileNo.trim(), startDateTime.trim(), endDateTime.trim());
                            }
                        }
                    }

               }

    /**
     * Shows the title and body of a notification-only message as a plain text notification.
     */
    private void handleNotificationPayload(Context context, String title, String message) {
        notificationHelper = new NotificationHelper(context);
        notificationHelper.showTextNotification(title, message);
    }


    /**
     * Passes the whole data payload to the helper, which builds the notification from it.
     */
    private void showDataNotification(Context appContext, JSONObject json) {
        notificationHelper = new NotificationHelper(appContext);
        notificationHelper.showPayloadNotification(json);
    }

    /**
     * Used when the payload has a non-empty bigImage value.
     */
    private void showImageNotification(Context context, String title, String message, String imageUrl) {
        notificationHelper = new NotificationHelper(context);
        notificationHelper.showNotificationIfNotEmpty(title, message, imageUrl);
    }


    /**
     * Handles DEVICE_SYNC. The stored last sync time is corrected, an expiry that disagrees with
     * the stored one is reported, the subscription period is merged, and a SyncHistoryService job
     * is queued when the phone is idle.
     */
    private void handleDeviceSync(String mobileNo, String lastSyncTime, String startDate, String endDate) {

        SimDetails userObj = userRepository.getSimByNumber(mobileNo.trim());
        if (userObj != null) {
            // The stored last sync time is replaced only when it is non-blank and differs from the
            // payload. A blank stored value stays as it is.
            if (!CallUtils.isBlankText(userObj.getLastSyncCall()) && !userObj.getLastSyncCall().equals(lastSyncTime)) {
                String logText = " last call log time number is " + mobileNo + " and dateTime is " + lastSyncTime + " and userObj lastSyncTime is " + userObj.getLastSyncCall();
                new ErrorLogger(appContext,  logText);
                FirebaseCrashlytics.getInstance().log(logText);
                userRepository.updateLastCallSync(mobileNo.trim(), lastSyncTime.trim());
            }

            String startDateTime = CallUtils.convertUtcToLocal(startDate.trim());
            String endDateTime = CallUtils.convertUtcToLocal(endDate.trim());
            Date tmpOriginalEndDate = DateUtils.parseDate(endDateTime, "yyyy-MM-dd HH:mm:ss");
            Date tmpCurrentDate = new Date();

            // The expiry checks only log and report; they do not change the stored subscription.
            if (tmpCurrentDate.after(tmpOriginalEndDate)) {
                new ErrorLogger(appContext, "Mob NO: " + mobileNo.trim() + " subscription is expired");
                try {
                    // Hours between the notified end and the stored end. A stored end that cannot
                    // be parsed throws, and that is caught below.
                    int differenceInHours = DateUtils.diffInUnit(tmpOriginalEndDate.getTime(),
                            DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", userObj.getSubscriptionEndTime()), TimeUnit.HOURS);
                    // Report when the stored expiry differs from the one in the notification
                    if (differenceInHours > 0 || !endDateTime.equals(userObj.getSubscriptionEndTime())) {
                        ErrorLogger.reportException(appContext,
                                "Sync Notification >>> subscription expired found as per sync notification >>> NotificationData:= { mobileNo := "
                                        + mobileNo + " >>> lastSync := " + lastSyncTime + " >>> startDate := " + startDate + " >>> endDate := " + endDate
                                        + " } , >>> userObj := " + userObj + " >>> differanceBetweenExpiredDates[In hours] :=  " + differenceInHours,
                                new Exception("Device Sync Notification issue"), true);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    ErrorLogger.logException(e);
                }

            }
            // The period is written only when both start and end differ from the stored values; a
            // change to just one of them stores nothing.
            if (!startDateTime.equals(userObj.getSubscriptionStartTime()) && !endDateTime.equals(userObj.getSubscriptionEndTime())) {
                    // Same continuity rule as in handleDeviceRestored: a result of 0 or 1 keeps
                    // the stored start.
                    int diff = DateUtils.minutesBetween(DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss",userObj.getSubscriptionEndTime()),
                            DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss",startDateTime));
                if (diff >= 0 && diff <= 1) {
                    startDateTime = userObj.getSubscriptionStartTime();
                }
                userRepository.updateSubscription(mobileNo.trim(), startDateTime.trim(), endDateTime.trim());
            }

            try {
                TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    int state = telephonyManager.getCallState();
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            new ErrorLogger(appContext, "phone call onRunning ");
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            PersistableBundle bundle = new PersistableBundle();
                            // FROM_SCREEN false is passed in the job extras for
                            // SyncHistoryService.
                            bundle.putBoolean("FROM_SCREEN", false);
                            ComponentName componentName = new ComponentName(this.getApplicationContext(), SyncHistoryService.class);
                            // Job id 203 with a 1 to 2 second window; JobScheduler replaces a
                            // pending job that has the same id.
                            JobInfo info = new JobInfo.Builder(203, componentName)
                                    .setRequiresCharging(false)
                                    .setMinimumLatency(1000)
                                    .setOverrideDeadline(2000)
                                    .setExtras(bundle)
                                    .build();


                            JobScheduler scheduler;

                            // Uses the service's own getSystemService here, while the other
                            // scheduling methods go through appContext.
                            scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

                            if (scheduler != null) {
                                scheduler.schedule(info);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues FileUploadService under job id 0 to run 1 to 2 seconds later, with no extras.
     */
    private void scheduleFileUploadJob() {
        ComponentName componentName = new ComponentName(appContext, FileUploadService.class);
        JobInfo info = new JobInfo.Builder(0, componentName)
                .setRequiresCharging(false)
                .setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .build();


        JobScheduler scheduler;

        scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (scheduler != null) {
            scheduler.schedule(info);
        }
    }

    /**
     * Queues UploadCallHistory under job id 121. The extras are either the SIM number and period,
     * or empty when no call logs had to be read first.
     */
    private void scheduleUploadCallHistoryJob(PersistableBundle bundle) {
        ComponentName name = new ComponentName(appContext, UploadCallHistory.class);
        JobInfo info = new JobInfo.Builder(121, name)
                .setExtras(bundle)
                .setRequiresCharging(false)
                .setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .build();


        JobScheduler scheduler;
        scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(info);
        }
    }

    /**
     * Requires "title" and "body" in the payload: getString throws when either is missing, so the
     * whole message becomes a CustomException before any code is handled. "bigImage" is optional
     * and stays "" when absent.
     */
    private void handleDataMessage() throws CustomException {
        if (payloadJson != null) {
            try {
                String title = payloadJson.getString("title");
                String message = payloadJson.getString("body");
                String imageUrl = "";
                if (payloadJson.has("bigImage")) {
                    imageUrl = payloadJson.getString("bigImage");
                }
                // A missing or JSON-null code ends handling, with no action and no notification.
                if (!payloadJson.has("code") || payloadJson.isNull("code"))
                    return;
                switch (payloadJson.getString("code")) {

                    // SUBSCRIPTION_UPDATE and DEVICE_RESTORED pass the same arguments. When any of
                    // the three fields is missing or blank, the handler is skipped, but the
                    // notification step below still runs for non-silent codes.
                    case "SUBSCRIPTION_UPDATE":
                        if (payloadJson.has("mobileNo") && !CallUtils.isBlankText(payloadJson.getString("mobileNo"))
                                && payloadJson.has("subscriptionStartDateTime") && !CallUtils.isBlankText(payloadJson.getString("subscriptionStartDateTime"))
                                && payloadJson.has("subscriptionEndDateTime") && !CallUtils.isBlankText(payloadJson.getString("subscriptionEndDateTime"))) {
                            // lastSyncCallTime is optional and becomes "" when absent.
                            handleDeviceRestored(payloadJson.getString("mobileNo").trim(), payloadJson.getString("subscriptionStartDateTime").trim(), payloadJson.getString("subscriptionEndDateTime").trim(), payloadJson.has("lastSyncCallTime") ? payloadJson.getString("lastSyncCallTime"):"");
                        }
                        break;

                    case "DEVICE_RESTORED":
                        if (payloadJson.has("mobileNo") && !CallUtils.isBlankText(payloadJson.getString("mobileNo"))
                                && payloadJson.has("subscriptionStartDateTime") && !CallUtils.isBlankText(payloadJson.getString("subscriptionStartDateTime"))
                                && payloadJson.has("subscriptionEndDateTime") && !CallUtils.isBlankText(payloadJson.getString("subscriptionEndDateTime"))) {
                            handleDeviceRestored(payloadJson.getString("mobileNo").trim(), payloadJson.getString("subscriptionStartDateTime").trim(), payloadJson.getString("subscriptionEndDateTime").trim(), payloadJson.has("lastSyncCallTime") ? payloadJson.getString("lastSyncCallTime"):"");
                        }
                        break;
                    case "DEVICE_SYNC":
                        if (payloadJson.has("mobileNo") && !CallUtils.isBlankText(payloadJson.getString("mobileNo"))
                                && payloadJson.has("subscriptionStartDateTime") && !CallUtils.isBlankText(payloadJson.getString("subscriptionStartDateTime"))
                                && payloadJson.has("subscriptionEndDateTime") && !CallUtils.isBlankText(payloadJson.getString("subscriptionEndDateTime"))) {
                            // handleDeviceSync takes the last sync time second and the period
                            // dates after it, unlike handleDeviceRestored.
                            handleDeviceSync(payloadJson.getString("mobileNo").trim(), payloadJson.has("lastSyncCallTime") ? payloadJson.getString("lastSyncCallTime"):"", payloadJson.getString("subscriptionStartDateTime").trim(), payloadJson.getString("subscriptionEndDateTime").trim());
                        }
                        break;
                    case "SUBSCRIPTION_EXPIRED":
                    case "TRIAL_EXPIRED":
                        if (payloadJson.has("mobileNo") && !CallUtils.isBlankText(payloadJson.getString("mobileNo"))
                                && payloadJson.has("subscriptionStartDateTime") && !CallUtils.isBlankText(payloadJson.getString("subscriptionStartDateTime"))
                                && payloadJson.has("subscriptionEndDateTime") && !CallUtils.isBlankText(payloadJson.getString("subscriptionEndDateTime"))) {
                            // Both expiry codes share one handler; the end time is passed
                            // untrimmed and trimmed inside.
                            handleSubscriptionExpired(payloadJson.getString("mobileNo").trim(), payloadJson.getString("subscriptionStartDateTime").trim(), payloadJson.getString("subscriptionEndDateTime"));
                        }
                        break;
                    case "DEVICE_DELETED":
                        // Disable lead and call recording features and mark the SIM as disconnected
                        if (payloadJson.has("mobileNo") && !CallUtils.isBlankText(payloadJson.getString("mobileNo"))) {
                            try {
                                appContext.getApplicationContext().startService(new Intent(this, LeadEnableService.class));
                                appContext.getApplicationContext().startService(new Intent(this, CallRecordingEnableService.class));
                            }catch (Exception e){
                                e.printStackTrace();
                                ErrorLogger.logException(e);
                            }
                            try {
                                // Blocks the handling thread for one second between starting the
                                // services and writing the disconnected status; an interruption is
                                // only printed.
                                Thread.sleep(1000);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // "0" marks the SIM disconnected; the connected list is then reloaded
                            // and observers are told to refresh.
                            userRepository.updateConnectStatus(payloadJson.getString("mobileNo").trim(), "0");
                            MainActivity.userList = userRepository.getConnectedSims();
                            io.reactivex.rxjava3.subjects.BehaviorSubject<String> subject1 = MainActivity.leadEvents;
                            if (subject1 != null && subject1.hasObservers()) {
                                subject1.onNext("updateUserInfo");
                            }
                        }
                        break;
                    case "DEVICE_UPDATED":
                        if (payloadJson.has("mobileNo") && !CallUtils.isBlankText(payloadJson.getString("mobileNo"))
                                && payloadJson.has("updatedMobileNo") && !CallUtils.isBlankText(payloadJson.getString("updatedMobileNo"))
                                && payloadJson.has("existingUserName") && !CallUtils.isBlankText(payloadJson.getString("existingUserName"))
                                && payloadJson.has("updatedUserName") && !CallUtils.isBlankText(payloadJson.getString("updatedUserName"))) {
                            // Looks the SIM up by its old number. updatedEmployeeCode becomes ""
                            // when it is missing or JSON null.
                            userRepository.updateSimDetails(payloadJson.getString("mobileNo").trim(), payloadJson.getString("updatedUserName").trim(), payloadJson.getString("updatedMobileNo").trim(),
                                    payloadJson.has("updatedEmployeeCode") && !payloadJson.isNull("updatedEmployeeCode") ? payloadJson.getString("updatedEmployeeCode").trim() : "");
                            io.reactivex.rxjava3.subjects.BehaviorSubject<String> subject = MainActivity.leadEvents;
                            if (subject != null && subject.hasObservers()) {
                                subject.onNext("updateUserInfo");
                            }
                        }
                        break;
                    case "RECEIVE_LOG_FILE":
                        scheduleFileUploadJob();
                        break;
                    case "LEAD_SUBSCRIPTION_EXPIRED":
                    case "LEAD_TRIAL_EXPIRED":
                    // Lead codes only start LeadEnableService. A start failure is wrapped in a
                    // CustomException that is printed, not thrown.
                    case "LEAD_SUBSCRIPTION_UPDATE": {
                        try {
                            appContext.startService(new Intent(appContext, LeadEnableService.class));
                        }catch (Exception e){
                            CustomException customException = new CustomException("FCM message handler lead management notification", e);
                            customException.printStackTrace();
                            e.printStackTrace();
                        }
                    }
                    break;
                    // No action for these two codes, but they are not silent, so a notification is
                    // still shown below.
                    case "WARNING":
                    case "ALERT":
                        break;
                    case "CALLRECORDING_TRIAL_EXPIRED":
                    case "CALLRECORDING_SUBSCRIPTION_EXPIRED":
                    case "CALLRECORDING_SUBSCRIPTION_UPDATE": {
                        try {
                           appContext.startService(new Intent(appContext, CallRecordingEnableService.class));
                        }catch (Exception e){
                            CustomException customException = new CustomException("FCM message handler call record management notification >>> call_record_subscription_update",e);
                            customException.printStackTrace();
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Runs two queries: OUT_OF_SPACE recordings, then UPLOAD_FAILED and
                    // SPACE_GET_FAILED ones. Each non-empty result is added to the upload list and
                    // may schedule upload work. Any exception is reported and does not stop the
                    // notification step.
                    case "CALLRECORDING_SPACE_UPDATE":{
                        try {

                            NullChecksKt.ifListNotEmpty(userRepository.getRecordingsBySyncStatus(
                                    new String[]{AppConstants.CloudStatus.OUT_OF_SPACE.name()}),
                                    list -> onOutOfSpaceListReady(list),
                                    () -> onOutOfSpaceListNull(),
                                    list -> onOutOfSpaceListEmpty(list));

                            NullChecksKt.ifListNotEmpty(userRepository.getRecordingsBySyncStatus(
                                    new String[]{AppConstants.CloudStatus.UPLOAD_FAILED.name(),
                                            AppConstants.CloudStatus.SPACE_GET_FAILED.name()}),
                                    list -> onUploadListReady(list),
                                    () -> onUploadListNull(),
                                    list -> onUploadListEmpty(list));
                        }catch (Exception e){
                            e.printStackTrace();
                            ErrorLogger.reportException(appContext,"Caught Exception on Call recording space update notification",e,true);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // These codes are silent; every other code shows a notification
                if (payloadJson.getString("code")
                        .equals("SUBSCRIPTION_UPDATE")
                        || payloadJson.getString("code")
                        .equals("DEVICE_SYNC")
                        || payloadJson.getString("code")
                        .equals("RECEIVE_LOG_FILE")
                        ||payloadJson.getString("code")
                        .equals("LEAD_SUBSCRIPTION_UPDATE")
                        ||payloadJson.getString("code")
                        .equals("CALLRECORDING_SPACE_UPDATE")) {

                    String logText = "handleDataMessage: silent notification "
                            + payloadJson.getString("code");
                } else {
                    // An empty or absent bigImage gives a notification built from the whole
                    // payload; otherwise title, body and image are shown. For example, "ALERT"
                    // with no bigImage goes to showDataNotification.
                    if (TextUtils.isEmpty(imageUrl)) {
                        showDataNotification(appContext, payloadJson);
                    } else {
                        showImageNotification(appContext, title, message, imageUrl);
                    }
                }

            } catch (JSONException e) {
                String errorMessage = "Json Exception: " + e.getMessage();
                throw new CustomException(e);
            } catch (Exception e) {
                String errorMessage = "Exception: " + e.getMessage();
                throw new CustomException(e);
            }

        }

    }

    /**
     * Data payloads take priority over the notification part. They are handled only when the
     * stored app status is "1"; otherwise they are just logged.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The shared fields are set again on every message before any handler runs.
        appContext = this.getApplicationContext();
        appPrefs = new AppPreferences(appContext);
        userRepository = CallLogDbHelper.getInstance(appContext);
        if (remoteMessage.getData().size() > 0) {
            String logText = "Data Payload: " + remoteMessage.getData().toString();

            try {
                new ErrorLogger(appContext, " Notification received Data payload: " + remoteMessage.getData().toString());
                if (appPrefs.getAppStatus().equals("1")) {
                    // Builds the JSON from the string map, so every payload value, including
                    // nested JSON, arrives as a string.
                    payloadJson = new JSONObject(remoteMessage.getData());

                    handleDataMessage();
                }
            } catch (Exception e) {
                String errorMessage = "Exception: " + e.getMessage();
            }

        } else if (remoteMessage.getNotification() != null) {
            String logText = "Notification payload " + remoteMessage.getNotification();
            // This branch runs only when the data map is empty, so the logged data is empty.
            new ErrorLogger(appContext, " Notification received Notification payload: " + remoteMessage.getData().toString());

            handleNotificationPayload(appContext, Objects.requireNonNull(remoteMessage.getNotification()).getTitle(), remoteMessage.getNotification().getBody());
        }

    }


    /**
     * Tokens that are blank after trimming are ignored. Otherwise the token is stored, marked as
     * pending upload, and sent for each connected SIM that has a phone number.
     */
    @Override
    public void onNewToken(String sToken) {

        String logText = "onNewToken: " + sToken;
        if (sToken.trim().length() > 0 && !sToken.trim().isEmpty()){
            appContext = this.getApplicationContext();
            appPrefs = new AppPreferences(appContext);

            appPrefs.saveString("fcm_token", sToken.trim());
            // The pending flag is set before any request; a request answered with errorCode "-1"
            // clears it again.
            appPrefs.saveBoolean("fcm_token_update_api", true);


            // Reloads the connected SIMs from the database into the static list before the loop.
            MainActivity.userList = CallLogDbHelper.getInstance(appContext).getConnectedSims();
            // The flag was set to true just above, so this check passes and the loop runs.
            if (appPrefs.getFlag("fcm_token_update_api")) {
                if (MainActivity.userList != null && MainActivity.userList.size() > 0) {
                    for (SimDetails userObj : MainActivity.userList) {
                        if (userObj != null && !CallUtils.isBlankText(userObj.getPhoneNumber()) && userObj.isConnect()) {
                            updateFcmTokenOnServer(appContext, sToken.trim(), userObj);
                        }
                    }
                }
            }
        }
    }


}
