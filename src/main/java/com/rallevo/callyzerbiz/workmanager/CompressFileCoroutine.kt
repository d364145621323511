package com.rallevo.callyzerbiz.workmanager

import app.model.CallRecord

class CompressFileCoroutine(private val manager: CompressManager, private val callRecord: CallRecord) {
    /**
     * Suspends until compressAndWait finishes with the record.
     */
    suspend fun invokeTyped(): Any? = manager.compressAndWait(callRecord)
}
