package com.rallevo.callyzerbiz.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.call.util.AppConstants
import app.call.util.AppPreferences
import app.call.util.CallLogReader
import app.call.util.CallUtils
import app.call.util.DateUtils
import app.call.util.NotificationHelper
import app.call.util.SyncCallHistory
import app.callback.OperationListener
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import com.rallevo.callyzerbiz.R
import com.rallevo.callyzerbiz.Receiver.AlarmReceiver
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

/**
 * The sync work WorkScheduler enqueues (SCHEDULE_HOUR_SYNC, IDEAL_SYNC, JUST_SYNC): reads the
 * phone's new call-log rows into the database (when CallLogReader.createReader gives a reader),
 * then uploads the call logs not yet synced. The hourly run also shows the "not synced" notification (id 246,
 * cancelled by SyncCallLogRunnable on the next successful sync) when the last successful sync is
 * older than the chosen notification period.
 */
class SyncCallLogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val mode = inputData.getString(WorkScheduler.KEY_SYNC_MODE)
        CallLogReader.createReader(applicationContext, "SyncCallLogWorker $mode")?.let { reader ->
            suspendCancellableCoroutine<Unit> { continuation ->
                reader.fetchCallLogs(object : OperationListener {
                    override fun onProgress(progress: Int) {}

                    override fun onComplete() {
                        if (continuation.isActive) continuation.resume(Unit)
                    }

                    override fun onError(ex: Exception) {
                        ErrorLogger(applicationContext, "SyncCallLogWorker $mode >>> fetchCallLog error >>> ${ex.message}")
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                })
            }
        }
        val synced = suspendCancellableCoroutine<Boolean> { continuation ->
            SyncCallHistory(applicationContext).startSync(object : SyncCallHistory.SyncListener {
                override fun onSuccess(response: JSONObject?) {
                    if (continuation.isActive) continuation.resume(true)
                }

                override fun onError(exception: Exception) {
                    AlarmReceiver.handleSyncError(applicationContext, "SyncCallLogWorker $mode", exception)
                    if (continuation.isActive) continuation.resume(false)
                }
            })
        }
        if (mode == AppConstants.SyncMode.SCHEDULE_HOUR_SYNC.name) {
            val lastSyncTime = AppPreferences.getInstance(applicationContext).getLong("sync_success_time")
            val periodMinutes = CallUtils.getNotSyncNotificationPeriod(applicationContext)
            if (lastSyncTime > 0 && DateUtils.currentMillis() - lastSyncTime > TimeUnit.MINUTES.toMillis(periodMinutes)) {
                val label = AppConstants.SyncInterval.fromMinutes(periodMinutes).label
                NotificationHelper(applicationContext).showAlternateNotification(
                    applicationContext.getString(R.string.sync_work_not_synced_title),
                    applicationContext.getString(R.string.sync_work_not_synced_text, label))
            }
        }
        return if (synced) Result.success() else Result.failure()
    }
}
