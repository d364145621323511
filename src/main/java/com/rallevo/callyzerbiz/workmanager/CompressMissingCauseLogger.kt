package com.rallevo.callyzerbiz.workmanager

import app.model.CallRecord

import com.rallevo.callyzerbiz.Exception.ErrorLogger

class CompressMissingCauseLogger(
    private val manager: CompressManager,
    private val callRecord: CallRecord
) {
    /**
     * Used when compression was cancelled but no cause was given.
     */
    fun logMissingCause() {
        ErrorLogger(
            manager.applicationContext,
            "CompressManager >>> compress coroutine cancelled and no cause found,callRecord:=" + callRecord.toString()
        )
    }
}
