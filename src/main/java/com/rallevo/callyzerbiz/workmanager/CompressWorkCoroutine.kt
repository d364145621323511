package com.rallevo.callyzerbiz.workmanager

import app.model.CallRecord

class CompressWorkCoroutine(
    private val callRecord: CallRecord,
    private val manager: CompressManager
) {
    fun invokeSuspend() {
        // Compresses the record on the calling thread.
        return manager.compress(callRecord)
    }
}
