package com.rallevo.callyzerbiz.workmanager

import android.content.Intent

import app.model.CallRecord

/**
 * Sends an app-wide broadcast so listeners can refresh the row for this call; both extras come
 * from the record's call log.
 */
class SendCallUpdateBroadcast(
    private val callRecord: CallRecord,
    private val manager: CallRecordingUploadManager
) {
    fun invokeSuspend() {
        manager.applicationContext.sendBroadcast(Intent("com.biz.call_recording.update").apply {
            // The id is sent as a string, so receivers must read it with getStringExtra.
            putExtra(
                "id",
                callRecord.callLog.recordId.toString()
            )
            putExtra(
                "call_type",
                callRecord.callLog.callType
            )
        })
    }
}
