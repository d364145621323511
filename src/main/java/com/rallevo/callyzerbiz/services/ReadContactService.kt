/*
 * A foreground service that copies the device's phone contacts into the local database. onCreate
 * registers a notification channel on Android O and later, builds an ongoing notification with an
 * indeterminate progress bar, and opens a cursor over ContactsContract phone rows only when
 * READ_CONTACTS is granted. onStartCommand passes that cursor to syncContacts and stops the
 * service on error or completion. onDestroy then emits "readContactComplete" on
 * MainActivity.leadEvents. The Android lifecycle runs onCreate before onStartCommand, so the
 * cursor is ready when the sync starts.
 */
package com.rallevo.callyzerbiz.services

import android.Manifest.permission
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.IBinder
import android.provider.ContactsContract
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.call.util.AppConstants
import app.call.util.AppPreferences
import app.callback.OperationListener
import app.calllog.db.CallLogDbHelper
import com.rallevo.callyzerbiz.activity.MainActivity

class ReadContactService : Service() {
    private lateinit var context: Context
    private lateinit var notificationManager: NotificationManager
    private lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * Stays null when contacts permission is missing, which makes onStartCommand stop immediately.
     */
    private var contactCursor: Cursor? = null
    private val tag = "ReadContactService"
    lateinit var sharePref: AppPreferences

    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        context = applicationContext
        sharePref = AppPreferences.getInstance(applicationContext)

        // Notification channels exist only from API 26, so older versions post straight through
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Creating an Notification Channel
            val channel = NotificationChannel(
                "contact_channel",
                "Contact",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "This is notification is help to read device contact"
            channel.enableLights(true)
            channel.setShowBadge(false)
            // VISIBILITY_SECRET keeps this notification off the lock screen.
            channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            //Registering the channel with the notification manager
            notificationManager.createNotificationChannel(channel)
        }
        notificationBuilder = NotificationCompat.Builder(context, "contact_channel").apply {
            setOngoing(true)
            setAutoCancel(false)
            setSmallIcon(android.R.drawable.stat_notify_sync)
            setContentText("Read contact processing ...")
            // A max of 0 with indeterminate true shows a spinning bar, because no contact count is
            // reported.
            setProgress(0, 0, true)
            priority = NotificationCompat.PRIORITY_LOW
            setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the service is promoted to the foreground under id 1001. Earlier
            // versions just post a notification with the same id.
            startForeground(1001, notificationBuilder.build())
        }else{
            notificationManager.notify(1001, notificationBuilder.build())
        }

        if (ContextCompat.checkSelfPermission(context, permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactCursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                AppConstants.contactProjection,
                null,
                null,
                null,
            )
        }
    }

    override fun onDestroy() {
        try {
            // Below O the notification was posted with notify, so onDestroy removes it here.
            // cancelAll clears every notification this app has posted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationManager.cancelAll()
                stopForeground(true)
            }
            // Emitted on every destroy, including after an error or when there was nothing to
            // read.
            MainActivity.leadEvents.onNext("readContactComplete")
        }catch (e:Exception){e.printStackTrace()}
        super.onDestroy()
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sync runs only for a non-null cursor with at least one row. Otherwise the service stops
        // without writing anything.
        if (contactCursor!= null && contactCursor!!.count > 0){
            val db = CallLogDbHelper(context)
            db.syncContacts(contactCursor!!, object :OperationListener{
                override fun onProgress(progress: Int) {
                    //Do Nothing
                }
                override fun onError(exp: Exception) {
                    stopSelf()
                }
                override fun onComplete() {
                    // stopSelf only requests a stop, so the timestamp is still saved. It is
                    // recorded only on completion, never on error.
                    stopSelf()
                    sharePref.saveLong("fetch_contact_time", System.currentTimeMillis())
                }
            })
        }else{
            stopSelf()
        }
        // If the process is killed mid-sync, the service is not restarted.
        return START_NOT_STICKY
    }

}
