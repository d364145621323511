package com.rallevo.callyzerbiz.workmanager

import app.model.CallRecord

class UploadResultCoroutine(
    private val manager: CallRecordingUploadManager,
    private val callRecord: CallRecord
) {
    /**
     * Returns whatever uploadFileOnCloudStorage returns for this one record, using the manager's
     * application context.
     */
    suspend fun invokeTyped(): Any? = manager.uploadFileOnCloudStorage(manager.applicationContext, callRecord)
}
