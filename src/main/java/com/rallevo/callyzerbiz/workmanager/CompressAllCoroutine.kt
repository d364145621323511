package com.rallevo.callyzerbiz.workmanager

import app.model.CallRecord

class CompressAllCoroutine(private val manager: CompressManager) {
    /**
     * Compresses every queued record in order; records added during the loop are also handled.
     */
    fun run() {
        try {
            var i = 0
            // The list size is re-read on every pass.
            while (i < CompressManager.compressList.size) {
                val callRecord: CallRecord = CompressManager.compressList[i]
                manager.compress(callRecord)
                i++
                if (CompressManager.compressList.size == i)
                    break
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception stops the loop and marks the whole batch as failed.
            CompressManager.compressFailed = true
        }
    }
}
