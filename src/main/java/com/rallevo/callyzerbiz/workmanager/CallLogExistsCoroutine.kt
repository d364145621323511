package com.rallevo.callyzerbiz.workmanager

class CallLogExistsCoroutine(private val id: Int) {
    /**
     * True only when the compress queue holds a record with this call log id.
     */
    fun run(): Boolean {
        val patternRecords = CompressManager.compressList
        if (patternRecords.isEmpty()) return false
        for (pattern in patternRecords) {
            if (pattern.callLog.recordId == id) return true
        }
        return false
    }
}
