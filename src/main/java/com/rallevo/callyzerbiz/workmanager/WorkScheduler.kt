package com.rallevo.callyzerbiz.workmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.call.util.AppConstants
import com.rallevo.callyzerbiz.services.BatteryAlarmReceiver
import java.util.concurrent.TimeUnit

/**
 * Schedules and looks up the app's unique WorkManager work ("CompressWork", "UploadWork" and the sync work named
 * after AppConstants.SyncMode). The look-ups block until WorkManager answers, so they are called off the main
 * thread.
 */
object WorkScheduler {

    /**
     * The object itself, under the name Java callers use (WorkScheduler.CompressWorkChecker).
     */
    @JvmField
    val CompressWorkChecker: WorkScheduler = this

    private fun workStates(context: Context, workName: String): List<WorkInfo.State> =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(workName).get().map { it.state }

    /**
     * True while some work under this unique name is running right now.
     */
    fun isWorkRunning(context: Context, workName: String): Boolean =
        workStates(context, workName).any { it == WorkInfo.State.RUNNING }

    /**
     * True while work under this unique name is waiting or running, i.e. has not finished yet.
     */
    fun isWorkScheduled(context: Context, workName: String): Boolean =
        workStates(context, workName).any { !it.isFinished }

    /**
     * Input key of the sync work: the AppConstants.SyncMode it was scheduled as.
     */
    const val KEY_SYNC_MODE = "sync_mode"

    /**
     * Enqueues the sync work (SyncCallLogWorker) as unique work named after the mode. One-time work
     * (JUST_SYNC) waits for a network and starts after [time] milliseconds. Periodic work repeats
     * every [time] minutes (SCHEDULE_HOUR_SYNC, the not-synced notification period), or every
     * AppConstants.syncIntervalMillis when [time] is 0 (IDEAL_SYNC); only IDEAL_SYNC waits for a
     * network, so the hourly run can still tell the user that nothing was synced. The battery alarm
     * is set together with the hourly work.
     */
    fun scheduleWork(context: Context, time: Long, isOneTime: Boolean, syncMode: AppConstants.SyncMode, policy: ExistingWorkPolicy) {
        val workManager = WorkManager.getInstance(context)
        val input = workDataOf(KEY_SYNC_MODE to syncMode.name)
        val networkConstraint = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        if (isOneTime) {
            val request = OneTimeWorkRequestBuilder<SyncCallLogWorker>()
                .setInputData(input)
                .setConstraints(networkConstraint)
                .setInitialDelay(time, TimeUnit.MILLISECONDS)
                .build()
            workManager.enqueueUniqueWork(syncMode.name, policy, request)
        } else {
            val intervalMillis = if (time > 0) TimeUnit.MINUTES.toMillis(time) else AppConstants.syncIntervalMillis
            val builder = PeriodicWorkRequestBuilder<SyncCallLogWorker>(intervalMillis, TimeUnit.MILLISECONDS).setInputData(input)
            if (syncMode != AppConstants.SyncMode.SCHEDULE_HOUR_SYNC) {
                builder.setConstraints(networkConstraint)
            }
            val periodicPolicy = if (policy == ExistingWorkPolicy.KEEP) ExistingPeriodicWorkPolicy.KEEP else ExistingPeriodicWorkPolicy.REPLACE
            workManager.enqueueUniquePeriodicWork(syncMode.name, periodicPolicy, builder.build())
            if (syncMode == AppConstants.SyncMode.SCHEDULE_HOUR_SYNC) {
                BatteryAlarmReceiver.setAlarm(context)
            }
        }
    }

    /**
     * Enqueues the "CompressWork" work (CompressManager) for the recordings in its queue; a run that is already
     * waiting or running goes first, so recordings queued meanwhile are not left behind.
     */
    fun scheduleCompressWork(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "CompressWork", ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(CompressManager::class.java).build()
        )
    }

    /**
     * Enqueues the "UploadWork" work (CallRecordingUploadManager, asked to upload: needRequest), to run once a
     * network is connected; a run that is already waiting or running goes first.
     */
    fun scheduleUploadWork(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "UploadWork", ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(CallRecordingUploadManager::class.java)
                .setInputData(workDataOf("needRequest" to true))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    /**
     * Cancels the unique work of this name, waiting or running.
     */
    fun cancelWork(context: Context, workName: String) {
        WorkManager.getInstance(context).cancelUniqueWork(workName)
    }
}
