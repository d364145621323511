package com.rallevo.callyzerbiz.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.rallevo.callyzerbiz.Exception.ErrorLogger;
import com.rallevo.callyzerbiz.R;
import com.rallevo.callyzerbiz.activity.NotePopUpActivity;

import app.call.util.NotificationHelper;
import app.model.CallLogDetailsItem;

/**
 * Foreground service started by PhoneStateReceiver once a finished call is matched: it opens the
 * after-call NotePopUpActivity with the "notepopup" extra (leadpopup or generalpopup) and keeps a
 * notification that reopens the popup with the call attached. The popup stops it with the
 * "com.biz.stop_notepopup_service" action.
 */
public class NotePopupService extends Service {
    private static final String STOP_ACTION = "com.biz.stop_notepopup_service";
    private static final String CHANNEL_ID = "note_popup";
    private static final int NOTIFICATION_ID = 1800;
    private static CallLogDetailsItem callLogItem;

    public static void setCallLogItem(CallLogDetailsItem item) {
        callLogItem = item;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || STOP_ACTION.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        String popup = intent.getStringExtra("notepopup");

        // The notification reopens the popup with the call itself, for when the activity was
        // closed by the system before a note was saved.
        Intent notificationIntent = new Intent(this, NotePopUpActivity.class);
        notificationIntent.putExtra("notepopup", popup);
        notificationIntent.putExtra("isFromNotification", "true");
        notificationIntent.putExtra("callLogItem", callLogItem);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationHelper.createChannel(this, CHANNEL_ID);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.note_popup_notification_title))
                .setContentText(getString(R.string.note_popup_notification_text))
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);

        try {
            Intent popupIntent = new Intent(this, NotePopUpActivity.class);
            popupIntent.putExtra("notepopup", popup);
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(popupIntent);
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorLogger(this, "NotePopupService >>> popup not opened >>> " + e.getLocalizedMessage());
        }
        return START_NOT_STICKY;
    }
}
