package com.rallevo.callyzerbiz.workmanager

import app.model.CallRecord

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import androidx.work.ListenableWorker

class FailOnRecordsCallback(private val continuation: CancellableContinuation<ListenableWorker.Result>) {
    /**
     * The records are ignored; any call ends the work with the same result as CancelWorkCallback.
     */
    fun completeWithFailure(records: List<CallRecord>) {
        continuation.resume(ListenableWorker.Result.failure())
    }
}
