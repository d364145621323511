package com.rallevo.callyzerbiz.workmanager

import app.model.CallRecord

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import androidx.work.ListenableWorker

/**
 * Holds the worker's continuation so uploads launched later still run in the worker's coroutine
 * context.
 */
class CallRecordsCallback(
    private val continuation: CancellableContinuation<ListenableWorker.Result>,
    private val manager: CallRecordingUploadManager,
    private val pending: Ref.ObjectRef<Any?>,
    private val completed: Ref.ObjectRef<Any?>
) {
    fun launchUpload(callRecords: List<CallRecord>) {
        // The manager's exception handler is added so a failing upload is handled there instead of
        // crashing the scope.
        CoroutineScope(continuation.context + manager.exceptionHandler).launch {
            CallRecordingUploadCoroutine(
                manager,
                callRecords,
                pending,
                completed,
                continuation
            ).run()
        }
    }
}
