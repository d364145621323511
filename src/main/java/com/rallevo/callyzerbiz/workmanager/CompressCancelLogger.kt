package com.rallevo.callyzerbiz.workmanager

import app.model.CallRecord

import com.rallevo.callyzerbiz.Exception.ErrorLogger

class CompressCancelLogger(
    private val manager: CompressManager,
    private val callRecord: CallRecord
) {
    /**
     * Logs the cancelled compression together with the record and its cause.
     */
    fun logCancellation(it: Throwable) {
        ErrorLogger.logException(
            manager.applicationContext,
            "CompressManager >>> compress coroutine canceled,callRecord:=" + callRecord.toString(),
            it
        )
    }
}
