package com.rallevo.callyzerbiz.workmanager

import app.model.CallRecord

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import androidx.work.ListenableWorker

/**
 * Uploads records one at a time; pending, completed and continuation are held but never touched
 * here.
 */
class CallRecordingUploadCoroutine(
    private val manager: CallRecordingUploadManager,
    private val callRecords: List<CallRecord>,
    private val pending: Ref.ObjectRef<Any?>,
    private val completed: Ref.ObjectRef<Any?>,
    private val continuation: CancellableContinuation<ListenableWorker.Result>
) {
    suspend fun run() {
        // Each upload finishes before the next starts, and an empty list does nothing.
        callRecords.forEach {
            // Uploads run on the IO dispatcher so network and file work stays off the caller's
            // thread.
            withContext(Dispatchers.IO) {
                manager.uploadFileOnCloudStorage(manager.applicationContext, it)
            }
        }
    }
}
