/*
 * Refreshes each locally stored SIM record with the subscription details the server holds for it,
 * then writes the merged record back to the local database. onStartCommand loads the records,
 * checks connectivity and sends one request per record that has a phone number and company code.
 * Each reply goes to handleSubscriptionResponse, and each failure goes to handleSubscriptionError.
 * Both callbacks share the subscriptions list, the reportDownloaded flag and logBuilder. Only the
 * callback carrying the list's final index calls stopSelf.
 */
package com.rallevo.callyzerbiz.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;

import app.api.ApiCallServices;
import app.calllog.db.CallLogDbHelper;
import app.model.SimDetails;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.NetworkStatus;
import app.call.util.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RetrieveWebSubscriptionWithService extends Service {

    private String logTag = "RetrieveWebSubscription";
    private Context appContext;
    /**
     * Only ever set to true within a service instance, so once one response reports a downloadable
     * report, every later response also saves true.
     */
    private boolean reportDownloaded = false;
    /**
     * Replaced by the database list on each start; its size decides which callback index stops the
     * service.
     */
    private List<SimDetails> subscriptions = new ArrayList<>();
    /**
     * A new builder is made per record in the loop, so a callback appends to whichever builder is
     * current when it runs.
     */
    private StringBuilder logBuilder;

    /**
     * Copies fields into the record only when errorCode is "-1" and data is non-null, then
     * persists the record; any exception is printed and skips the remaining fields and the
     * database update, but the stop check at the end still runs.
     */
    private void handleSubscriptionResponse(SimDetails subscription, int index, String response) {
        if (response != null)
            try {
                JSONObject json = new JSONObject(response);

                String s = "onStartCommand: " + json;
                // optString yields an empty string for a missing key, so a reply without errorCode
                // counts as not successful.
                if (json.optString("errorCode").equals("-1")) {

                    if (json.has("data") && !json.isNull("data")) {

                        try {
                            JSONObject jsonObject = json.getJSONObject("data");

                            if (jsonObject.has("lastSyncCallTime") && !jsonObject.isNull("lastSyncCallTime") && !CallUtils.isBlankText(jsonObject.getString("lastSyncCallTime"))) {
                                new ErrorLogger(appContext, " last call log time number is "
                                        + subscription.getPhoneNumber().trim() + " and dateTime is "
                                        + jsonObject.getString("lastSyncCallTime").trim());
                                subscription.setLastSyncCall(jsonObject.getString("lastSyncCallTime").trim());
                            }

                            // Both country fields must be non-blank before either is stored; the
                            // code is read with getInt, so a non-numeric code throws and lands in
                            // the catch below.
                            if (jsonObject.has("customerCountryCode")
                                    && !jsonObject.isNull("customerCountryCode")
                                    && !CallUtils.isBlankText(jsonObject.getString("customerCountryCode"))
                                    && jsonObject.has("customerCountry")
                                    && !jsonObject.isNull("customerCountry")
                                    && !CallUtils.isBlankText(jsonObject.getString("customerCountry"))) {
                                subscription.setCustomerCountry(jsonObject.getString("customerCountry").trim());
                                subscription.setCustomerCountryCode(jsonObject.getInt("customerCountryCode"));
                            }

                            // This check runs on every successful reply, so executeAsync is
                            // started each time while the stored old version is 31 or lower and
                            // FORMAT_TO_NUMBER is unset.
                            if (AppPreferences.getInstance(appContext).getInt("App_Old_Version") <= 31 && !AppPreferences.getInstance(appContext).getFlag("FORMAT_TO_NUMBER")) {
                                CallLogDbHelper.getInstance(appContext).executeAsync();
                            }

                            if (jsonObject.has("startDateTime")
                                    && !jsonObject.isNull("startDateTime")
                                    && !CallUtils.isBlankText(jsonObject.getString("startDateTime"))
                                    && jsonObject.has("endDateTime")
                                    && !jsonObject.isNull("endDateTime")
                                    && !CallUtils.isBlankText(jsonObject.getString("endDateTime")
                            )) {

                                // Server times arrive in UTC and are converted to local time
                                // before comparison and storage.
                                String startDate = CallUtils.convertUtcToLocal(jsonObject.getString("startDateTime").trim());
                                String endDate = CallUtils.convertUtcToLocal(jsonObject.getString("endDateTime").trim());

                                if (!CallUtils.isBlankText(startDate) && !CallUtils.isBlankText(endDate)) {

                                    String diff = "onStartCommand: startDate:=" + startDate
                                            + "\t oldStartDate:=" + subscription.getSubscriptionStartTime()
                                            + "\t differance:="
                                            + DateUtils.minutesBetween(DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", subscription.getSubscriptionStartTime().trim()), DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", startDate.trim()));

                                    // If DateUtils.minutesBetween gives 0 or 1 for stored versus
                                    // server start, the stored start is kept; any other result,
                                    // such as 5 or -3, takes the server's start. A null stored
                                    // start throws here and skips the rest.
                                    int differenceInMinutes = DateUtils.minutesBetween(DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", subscription.getSubscriptionStartTime().trim()), DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", startDate.trim()));
                                    String updateStartDate = differenceInMinutes >= 0 && differenceInMinutes <= 1 ? subscription.getSubscriptionStartTime() : startDate;


                                    subscription.setSubscriptionStartTime(updateStartDate.trim());
                                    // The end time is always replaced by the server value, unlike
                                    // the start time.
                                    subscription.setSubscriptionEndTime(endDate.trim());
                                }
                            }

                            // With the key absent, isExportReport is saved as true; with it
                            // present but null or false, the saved value is whatever
                            // reportDownloaded already holds.
                            if (jsonObject.has("isDownloadReport")) {

                                if (!jsonObject.isNull("isDownloadReport")
                                        && jsonObject.getBoolean("isDownloadReport")) {
                                    reportDownloaded = true;
                                }
                                AppPreferences.getInstance(appContext).saveBoolean("isExportReport", reportDownloaded);
                            } else {
                                AppPreferences.getInstance(appContext).saveBoolean("isExportReport", true);
                            }

                            // Only null is rejected here, so a blank employee code is stored as an
                            // empty string after trimming.
                            if (jsonObject.has("employeeCode")
                                    && !jsonObject.isNull("employeeCode")
                            ) {
                                subscription.setEmployeeCode(jsonObject.getString("employeeCode").trim());
                            }

                            if (jsonObject.has("employeeId")
                                    && !jsonObject.isNull("employeeId")
                            ) {
                                subscription.setEmployeeId(jsonObject.getString("employeeId").trim());
                            }

                            // The enabled flag is stored whenever present; the recording window is
                            // stored only when enabled and both of its times are non-blank,
                            // otherwise the full reply is logged.
                            if (jsonObject.has("isCallRecordingEnabled")
                                    && !jsonObject.isNull("isCallRecordingEnabled")
                            ) {
                                boolean isCallRecordingEnabled = jsonObject.getBoolean("isCallRecordingEnabled");

                                subscription.setCallRecordingEnable(isCallRecordingEnabled);

                                if (isCallRecordingEnabled) {
                                    if (jsonObject.has("callRecordingStartDateTime")
                                            && jsonObject.has("callRecordingEndDateTime")
                                            && !jsonObject.isNull("callRecordingStartDateTime")
                                            && !jsonObject.isNull("callRecordingEndDateTime")
                                            && !CallUtils.isBlankText(jsonObject.getString("callRecordingStartDateTime"))
                                            && !CallUtils.isBlankText(jsonObject.getString("callRecordingEndDateTime"))
                                    ) {
                                        String callRecordingStartDateTime = CallUtils.convertUtcToLocal(jsonObject.getString("callRecordingStartDateTime"));
                                        String callRecordingEndDateTime = CallUtils.convertUtcToLocal(jsonObject.getString("callRecordingEndDateTime"));

                                        subscription.setCallRecordingStartDateTime(callRecordingStartDateTime);
                                        subscription.setCallRecordingEndDateTime(callRecordingEndDateTime);
                                    } else {
                                        new ErrorLogger(appContext, " RetrieveWebSubscriptionWithService >>> isCallRecordingEnabled:= true"
                                                + ", start or end date may br null, api response:=" + response);
                                    }

                                }

                            }
                            // Reached only when no earlier step threw, so a partial update is
                            // never persisted.
                            CallLogDbHelper.getInstance(appContext).updateUserSimDetails(subscription);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (Exception je) {
                je.printStackTrace();
            }

        // Runs even for a null reply or a parse failure, so a failed last request still ends the
        // service.
        if (index == subscriptions.size() - 1) {
            stopSelf();
        }
    }

    /**
     * Logs the failure together with the parameters already held in logBuilder, then applies the
     * same last-index stop rule as the success path.
     */
    private void handleSubscriptionError(int index, VolleyError error) {

        String json = null;
        String message = "";

        NetworkResponse response = error.networkResponse;
        String s;
        if (error instanceof ClientError) {
            try {

                // The charset comes from the response headers and falls back to utf-8; a missing
                // response or body throws and is caught below.
                json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                JSONObject obj = new JSONObject(json);
                s = "onError >> ";
                logBuilder.append(s).append(obj.toString());
                new ErrorLogger(appContext, logBuilder.toString());

                String s1 = "onError: " + obj.toString();
                if (obj.optString("errorCode").equals("3")) {

                    message = "onError: " + obj.optString("message");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Non-client errors such as timeouts carry no parsed body, so only the error message
            // is logged.
            try {
                s = "onError >> ";
                logBuilder.append(s).append(error.getMessage());
                new ErrorLogger(appContext, logBuilder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Mirrors the success path, so the final record's callback ends the service whether it
        // succeeded or failed.
        if (index == subscriptions.size() - 1) {
            stopSelf();
        }
    }

    /**
     * Returning null means clients cannot bind; the service is driven only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appContext = getApplicationContext();
        subscriptions = CallLogDbHelper.getInstance(appContext).getSimDetails();
        if (subscriptions != null) {
            if (subscriptions.size() > 0) {
                boolean hasInternet = new NetworkStatus(appContext).isConnected();
                if (hasInternet) {
                    for (int i = 0; i < subscriptions.size(); i++) {
                        // Starting a fresh builder here keeps one record's parameters out of the
                        // next record's log text.
                        logBuilder = new StringBuilder();
                        final SimDetails subscription = subscriptions.get(i);

                        // Skipped records get no request and therefore no callback, so they never
                        // trigger the stop.
                        if (subscription != null && !CallUtils.isBlankText(subscription.getPhoneNumber()) && !CallUtils.isBlankText(subscription.getCompanyCode())) {


                            Map<String, String> params = new HashMap<String, String>();
                            params.put("companyCode", subscription.getCompanyCode().trim());
                            params.put("mobile", subscription.getPhoneNumber().trim());

                            logBuilder.append("retrieveActiveWebSubscription api params ").append(params.toString());

                            // The loop index is copied into an effectively final local so the
                            // lambdas can capture it; it tells each callback its list position.
                            int finalI = i;
                            // Sends the trimmed company code and mobile number as the request
                            // parameters.
                            ApiCallServices.getSubscriptionDetail(appContext, params, response -> handleSubscriptionResponse(subscription, finalI, response), error -> handleSubscriptionError(finalI, error));

                        }

                    }
                } else {
                    new ErrorLogger(appContext, "RetrieveWebSubscription >>> Internet is off >>> can't retrieve subscription");
                    stopSelf();
                }
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed until
        // another start request arrives.
        return START_NOT_STICKY;
    }

}
