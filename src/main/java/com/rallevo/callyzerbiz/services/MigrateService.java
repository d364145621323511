/*
 * Runs a one-off background pass that fills in missing country codes on stored call logs and
 * normalises their numbers. onStartCommand posts a notification (a foreground one from Android O)
 * and then runs migrateData on a single background thread. migrateData sends the logs of both SIMs
 * through updateCallLogs, writes them back, broadcasts a data-update intent and leaves the
 * foreground state. If setup throws, the same broadcast is still sent.
 */
package com.rallevo.callyzerbiz.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;

import app.call.util.CallUtils;
import app.call.util.NotificationHelper;
import app.calllog.db.CallLogDbHelper;
import app.model.CallLogDetailsItem;
import app.model.SimDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MigrateService extends Service {


    public MigrateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        return null;
    }


    /**
     * Runs on the executor thread. SIM 1 logs are processed before SIM 2, and the broadcast is
     * sent only after both are written.
     */
    private void migrateData() {
        CallLogDbHelper dbHelper = CallLogDbHelper.getInstance(getApplicationContext());
        //SIM 1
        ArrayList<CallLogDetailsItem> list = dbHelper.getCallLogsMissingCountry(false);
        updateCallLogs(list, dbHelper, false);
        //SIM2
        list = dbHelper.getCallLogsMissingCountry(true);
        updateCallLogs(list, dbHelper, true);

        sendBroadcast(new Intent("com.biz.callLogs.data.update"));
        // Removes the ongoing notification together with the foreground state.
        stopForeground(true);
        //stop foreground service
    }

    /**
     * Works out a country code and a normalised number for each item, then writes the whole list
     * back in one call.
     */
    private void updateCallLogs(ArrayList<CallLogDetailsItem> list, CallLogDbHelper dbHelper, boolean isSim2) {
        List<SimDetails> simDetailsList = dbHelper.getSimDetails();
        if (list != null && list.size() > 0) {
            for (CallLogDetailsItem item : list) {
                try {
                    // A code found in the number itself wins; otherwise the SIM the call came
                    // through supplies it.
                    String code = CallUtils.getCountryCode(item.getPhoneNumber());
                    //update call log item with country code
                    if (!CallUtils.isBlankText(code)) {
                        // parseInt throws on a non-numeric code. The catch then skips the rest of
                        // this item, but the item is still written back with the list.
                        item.setCountryCode(Integer.parseInt(code));
                    } else {
                        //check phone in phone sim list and set the code
                        // if no sim matches, the country code is set to -1
                        if (simDetailsList != null && simDetailsList.size() > 0) {
                            // Reached only with a non-empty SIM list. A null or empty list leaves
                            // the code blank and the item's country code unchanged.
                            boolean isFound = false;
                            for (SimDetails item2 : simDetailsList) {
                                // Matched on the SIM's own phone number; the first match supplies
                                // the country code.
                                if (item2.getPhoneNumber().equals(item.getSimPhoneNumber())) {
                                    code = String.valueOf(item2.getCountryCode());
                                    item.setCountryCode(Integer.parseInt(code));
                                    isFound = true;
                                    break;
                                }
                            }
                            if (!isFound) {
                                code = "-1";
                                item.setCountryCode(Integer.parseInt(code));
                            }
                        }
                    }
                    // The number is stripped using the resolved code, which may be "-1" or blank.
                    item.setPhoneNumber(CallUtils.getPhoneNumberWithoutZero(item.getPhoneNumber(), code));
                    // Call number update here
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            // Written even when some items failed, because the catch is per item.
            dbHelper.updateCallNumbers(list, isSim2);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // From Android O, the notification needs a channel and the service runs in the
            // foreground during the long migration. Older versions only show a plain notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    String name = getString(R.string.app_name);
                    NotificationChannel chan = new NotificationChannel("update_data", name, NotificationManager.IMPORTANCE_HIGH);
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                    chan.setSound(RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION), attributes);
                    chan.enableLights(true);
                    chan.enableVibration(true);
                    chan.setVibrationPattern(new long[]{1000L, 1000L, 1000L, 1000L, 1000L});
                    chan.setImportance(NotificationManager.IMPORTANCE_HIGH);

                    NotificationManager manager = getSystemService(NotificationManager.class);
                    manager.createNotificationChannel(chan);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "update_data");
                    Notification notification = builder.setContentTitle("Enhancing App experience").setContentText("Please wait...,It takes several minutes").setSmallIcon(R.drawable.ic_notification).setOngoing(true).setVibrate(new long[]{1000L, 1000L, 1000L, 1000L, 1000L}).setCategory(NotificationCompat.CATEGORY_REMINDER).setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).build();
                    // Id 300 is the ongoing notification that stopForeground removes in
                    // migrateData.
                    startForeground(300, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // Channel or foreground failures are wrapped and discarded, and the
                        // migration still starts below.
                        throw new CustomException(e);
                    } catch (Exception ignored) {

                    }

                }

            } else {
                NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
                notificationHelper.showNotificationIfNotEmpty("Enhancing App experience", "Please wait...,It takes several minutes", null);
            }
            // shutdown lets the single queued migration finish and then ends the thread.
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.execute(this::migrateData);
            service.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            //log
            String errorDetails = "onStartCommand: " + e.getMessage();
            // On a failure the error is logged, and the update broadcast is sent from the catch of
            // the locally thrown CustomException.
            new ErrorLogger(getApplicationContext(), e);

            try {
                throw new CustomException(e);
            } catch (Exception ignored) {
                sendBroadcast(new Intent("com.biz.callLogs.data.update"));
            }

        }
        // The system does not restart the service if it is killed.
        return START_NOT_STICKY;
    }
}
