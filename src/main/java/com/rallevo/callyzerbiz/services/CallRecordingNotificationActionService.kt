/*
 * Restarts background work from a recording notification's "resume" action. actionIntent wraps an
 * action name in a PendingIntent aimed at this service. onStartCommand reads that name back from
 * the "action" extra. "UploadWork" re-queues recordings whose cloud status is UPLOAD_FAILED or
 * SPACE_GET_FAILED and then makes sure upload work is scheduled; "CompressWork" only makes sure
 * compression work is scheduled. Both then cancel the resume notification, and any other action
 * value is ignored.
 */
package com.rallevo.callyzerbiz.services

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.call.util.AppConstants
import app.call.util.CallUtils
import app.call.util.NotificationHelper
import app.calllog.db.CallLogDbHelper
import com.rallevo.callyzerbiz.workmanager.CallRecordingUploadManager
import com.rallevo.callyzerbiz.workmanager.WorkScheduler

class CallRecordingNotificationActionService : Service() {

    companion object {
        /**
         * The "resume" action of a recording notification: starts this service with the work to
         * re-queue ("UploadWork" or "CompressWork").
         */
        @JvmStatic
        fun actionIntent(context: Context, action: String): PendingIntent {
            val intent = Intent(context, CallRecordingNotificationActionService::class.java).putExtra("action", action)
            // Using action.hashCode() as the request code gives each action its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same code.
            return PendingIntent.getService(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            if (it.hasExtra("action") && !CallUtils.isBlankText(it.getStringExtra("action"))) {
                val action = it.getStringExtra("action")
                if (action == "UploadWork") {
                    val database = CallLogDbHelper.getInstance(applicationContext)
                    val recordingFilter = arrayOf(AppConstants.CloudStatus.UPLOAD_FAILED.name, AppConstants.CloudStatus.SPACE_GET_FAILED.name)
                    // The cheaper count query runs first, so the full record list is loaded only
                    // when at least one failed recording exists.
                    if (database.countRecordingsBySyncStatus(recordingFilter) > 0) {
                        val records = database.getRecordingsBySyncStatus(recordingFilter)
                        if (!records.isNullOrEmpty()) {
                            CallRecordingUploadManager.addToUploadList(records.toList())
                        }
                    }
                    // Checking for scheduled work first keeps a repeated tap from enqueuing a
                    // second upload job.
                    if (!WorkScheduler.isWorkScheduled(applicationContext, "UploadWork")) {
                        WorkScheduler.scheduleUploadWork(applicationContext)
                    }
                    NotificationHelper(applicationContext).cancelResumeNotification()
                }else if (action == "CompressWork") {
                    if (!WorkScheduler.isWorkScheduled(applicationContext, "CompressWork")) {
                        WorkScheduler.scheduleCompressWork(applicationContext)
                    }
                    NotificationHelper(applicationContext).cancelResumeNotification()
                }
            }
        }
        // If the process is killed, the service is not recreated, because the work itself is
        // handed to WorkScheduler.
        return START_NOT_STICKY
    }
}
