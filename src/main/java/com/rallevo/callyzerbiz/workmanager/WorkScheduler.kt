package com.rallevo.callyzerbiz.workmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf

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
