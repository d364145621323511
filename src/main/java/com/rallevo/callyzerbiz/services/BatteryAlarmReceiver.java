/*
 * Checks the battery on each alarm broadcast and reports low or recovered charge to the server for
 * every connected SIM. setAlarm schedules a repeating inexact broadcast to this receiver, and
 * cancelAlarm removes it. onReceive reads the sticky battery intent, works out a percentage and,
 * depending on that value and the stored is_law_battery preference, calls callApi. callApi sends
 * one request per usable SIM, and saveLawStatus stores the reported state after an accepted reply
 * so a recovery is reported once. Every step appends to one shared log builder that writeLog hands
 * to ErrorLogger.
 */
package com.rallevo.callyzerbiz.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.android.volley.VolleyError;
import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;

import app.api.ApiCallServices;
import app.calllog.db.CallLogDbHelper;
import app.call.util.CallUtils;
import app.call.util.DateUtils;
import app.call.util.NetworkStatus;
import app.call.util.AppPreferences;
import app.model.SimDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monitoring battery level changes and informing the server if the battery level is low.
 */

public class BatteryAlarmReceiver extends BroadcastReceiver {
    private String tag = "BatteryNotifier";
    /**
     * Set at the start of onReceive. callApi, saveLawStatus and writeLog all read it, so they must
     * only run after onReceive has stored it.
     */
    private Context context;
    /**
     * Grows with every step while this instance lives. Each writeLog passes the whole text so far,
     * so later writes repeat earlier entries.
     */
    private StringBuilder log = new StringBuilder("Battery log error details");

    // call Api
    private void callApi(String isLaw, int percentage) {
        // Called only from onReceive: isLaw is "true" when the charge is under 20 percent, and
        // "false" to report a recovery.
        log.append("\n callApi>>>>\tisLaw=").append(isLaw).append("\t percentage=").append(percentage).append(">");
        NetworkStatus networkStatus = new NetworkStatus(context.getApplicationContext());
        boolean isAnyRequestSent = false;
        // Without a connection no request is tried and only the log is written.
        if (networkStatus.isConnected()) {
            try {
                CallLogDbHelper db = CallLogDbHelper.getInstance(context.getApplicationContext());
                List<SimDetails> simCloudList = db.getConnectedSims();
                if (simCloudList != null && simCloudList.size() > 0) {
                    log.append("if sim Connection list>");
                    for (int i = 0; i < simCloudList.size(); i++) {
                        log.append("\n \t\t\t sim no=").append(i).append(">");
                        SimDetails simCloud = simCloudList.get(i);
                        // A SIM is reported only if it is present and connected, with both phone
                        // number and company code non-blank. Any other SIM is only logged.
                        if (simCloud != null && !CallUtils.isBlankText(simCloud.getPhoneNumber()) && !CallUtils.isBlankText(simCloud.getCompanyCode()) && simCloud.isConnect()) {
                            Map<String, String> params = new HashMap<>();
                            params.put("companyCode", simCloud.getCompanyCode());
                            params.put("mobile", simCloud.getPhoneNumber());
                            params.put("isLawBattery", isLaw);
                            params.put("batteryPercentage", String.valueOf(percentage));
                            log.append("ApiCall>");
                            // The loop index is copied into an effectively final local so the
                            // error lambda can capture it and pass it to handleApiError.
                            int finalI = i;
                            // The request is asynchronous. The success callback stores isLaw
                            // through saveLawStatus, and the error callback logs through
                            // handleApiError. Each qualifying SIM gets its own request.
                            ApiCallServices.getBatteryInfo(context.getApplicationContext(), params, response -> saveLawStatus(isLaw, response), error -> handleApiError(finalI, error));
                            isAnyRequestSent = true;

                        } else {
                            log.append("else \t");
                            if (simCloud != null)
                                log.append(simCloud.toString());
                            else log.append("simCloud object is null");

                        }
                        // This is checked inside the loop, so the log is written after each
                        // skipped SIM until a request has been sent. For example, with SIMs
                        // skipped, skipped, sent, it is written twice.
                        if (!isAnyRequestSent) {
                            writeLog();
                        }
                    }
                } else {
                    log.append("else NO Sim connection list found");
                    writeLog();
                }
            } catch (Exception e) {
                // Any failure while reading SIMs or building requests is printed and logged, and
                // the receiver carries on.
                e.printStackTrace();
                log.append("Exception cause>message=").append(e.getLocalizedMessage());
                writeLog();
            }
        } else {
            log.append("no network available");
            writeLog();
        }
    }


    /**
     * Sets the repeating battery check that cancelAlarm removes: same request code 0 and intent.
     * Set by WorkScheduler together with the hourly sync work.
     */
    public static void setAlarm(Context context) {
        Intent intent = new Intent(context, BatteryAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC alarms do not wake the device, and an inexact repeating alarm lets the system
            // batch deliveries. The first check comes about half an hour after scheduling, then
            // roughly every half hour.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
                    AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        }
    }

    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, BatteryAlarmReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only tests
        // whether a matching alarm intent exists.
        final boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
        if (alarmUp) {

            // FLAG_CANCEL_CURRENT cancels the existing PendingIntent and returns a new one for the
            // same intent, which AlarmManager.cancel then uses to remove the alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    // saves the last low battery status in preferences
    private void saveLawStatus(String isLaw, String response) {
        try {
            // Only a reply whose errorCode is "-1" counts as accepted, and only then is isLaw
            // stored. Example: at 15 percent "true" is saved. At 50 percent callApi("false") runs
            // and, once accepted, "false" is saved, so at 60 percent no call is made.
            if (response != null && new JSONObject(response).optString("errorCode").equals("-1")) {
                AppPreferences preferenceStore = new AppPreferences(context.getApplicationContext());
                preferenceStore.saveString("is_law_battery", isLaw);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not valid JSON is logged with a timestamp. The stored status stays
            // unchanged, so the same report is tried again on the next alarm.
            log.append(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss")).append("\t");
            log.append("json Data Exception Cause,Message=").append(e.getLocalizedMessage());
            writeLog();
        }
    }

    // will handle a callApi error response
    private void handleApiError(int i, VolleyError volleyError) {
        volleyError.printStackTrace();
        String detail = "api request error for sim " + i + "\t message:-" + volleyError.getLocalizedMessage();
        // Each failed request writes the log, so several failing SIMs cause several writes of the
        // growing text.
        log.append(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss")).append("\t");
        log.append("api Request error,message=").append(volleyError.getLocalizedMessage());
        writeLog();
    }

    // writes the collected log
    private void writeLog() {
        try {
            // The logger is constructed and no reference is kept. Any exception it throws is only
            // printed, so logging cannot stop the receiver.
            new ErrorLogger(context.getApplicationContext(), log.toString());
        } catch (Exception e) {
            e.printStackTrace();
            String detail = "Battery error Log exception->" + e.getLocalizedMessage();
        }
    }

    // broadCast receiver onReceive event
    @Override
    public void onReceive(Context context, Intent alarmIntent) {
        // Stored first because the helper methods read this field instead of taking the context as
        // a parameter.
        this.context = context;
        log.append("\n").append(">>>>>>-------------------Battery Log---------------------<<<<<<").append("\n");
        log.append(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
        log.append("\tdoWork->");
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // intent without registering anything, so nothing needs unregistering.
        Intent batteryStatus = context.getApplicationContext().
                registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null && batteryStatus.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            log.append("intent1 if->\t");
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            String detail = "battery data:-" + "level:-" + level + "\t" + "status:-" + status;
            log.append(detail).append("\t");
            // A missing extra comes back as -1. A zero or negative scale or level ends the run
            // with a log write, which also keeps the division below from dividing by zero.
            if (scale <= 0 || level <= 0) {
                log.append("Scale:-").append(scale).append(">less than a zero of scale or level");
                writeLog();
                return;
            }

            // Integer division truncates. Level 45 on scale 100 gives 45, while level 1 on scale
            // 200 gives 0 and is rejected next.
            int percentage = (level * 100) / scale;
            if (percentage <= 0) {
                log.append(">Wrong percentage=").append(percentage);
                writeLog();
                return;
            }
            AppPreferences preferenceStore = new AppPreferences(context.getApplicationContext());
            log.append("sharePreferences isLaw:-").append(preferenceStore.getString("is_law_battery")).append("\t");
            // Below 20 percent a low report is sent on every alarm. At 20 or more, a recovery
            // report is sent only when the stored value is "true" or the text "null". Any other
            // stored value, such as "false", sends nothing.
            if (percentage < 20) {
                callApi("true", percentage);
            } else if (preferenceStore.getString("is_law_battery").equalsIgnoreCase("true")) {
                callApi("false", percentage);
            } else if (preferenceStore.getString("is_law_battery").equalsIgnoreCase("null")) {
                callApi("false", percentage);
            }
        } else if (batteryStatus != null) {
            // Reached when the returned intent has another action. The log is written, and a
            // CustomException is built and thrown only to be caught and printed here.
            log.append("Intent else if->\t").append("Intent Action:-");
            log.append(batteryStatus.getAction());
            writeLog();
            try {
                throw new CustomException(log.toString(), new Exception("Battery intent is different"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            //write error log file
            log.append("Intent else ->\t").append("Intent is null");
            // With no battery intent at all, the same log write and locally caught exception are
            // used.
            writeLog();
            try {
                throw new CustomException(log.toString(), new Exception("Battery intent is null"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
