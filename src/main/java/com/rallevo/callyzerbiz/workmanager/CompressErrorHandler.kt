package com.rallevo.callyzerbiz.workmanager

import app.call.util.ifNotNull
import app.model.CallRecord

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class CompressErrorHandler(
    private val manager: CompressManager,
    private val callRecord: CallRecord,
    private val continuation: CancellableContinuation<Any>
) {
    /**
     * Logs with the cause when there is one, otherwise logs that none was found.
     */
    fun onCompressError(e: Throwable?) {
        e.ifNotNull(
            { CompressCancelLogger(manager, callRecord).logCancellation(it) },
            { CompressMissingCauseLogger(manager, callRecord).logMissingCause() }
        )

        // Resumes with the record itself so the waiting caller goes on even after an error.
        continuation.resume(callRecord)
    }
}
