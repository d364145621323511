package com.rallevo.callyzerbiz.workmanager

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import androidx.work.ListenableWorker

class CancelWorkCallback(
    private val continuation: CancellableContinuation<ListenableWorker.Result>
) {
    /**
     * Resumes the worker's continuation; resuming a second time would throw.
     */
    fun completeWithFailure() {
        continuation.resume(ListenableWorker.Result.failure())
    }
}
