/*
 * Callback applied to a document chosen for a call log. It stores the document URI as the log's
 * source path, puts a new CallRecord into the shared result reference and logs the find. It then
 * removes the document from finder.documentList so it cannot be matched to another log.
 */
package com.rallevo.callyzerbiz.services

import app.model.CallLogDetailsItem
import app.model.CallRecord
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlin.jvm.internal.Ref

class RecordByOtherWayHandler(
    private val callLog: CallLogDetailsItem,
    private val result: Ref.ObjectRef<CallRecord?>,
    private val finder: CallRecordingFinder,
) : (CallRecordingFinder.DocumentInfo) -> Unit {
    override fun invoke(document: CallRecordingFinder.DocumentInfo) {
        callLog.setCrSourcePath(document.uri.toString())
        result.element = CallRecord(callLog, document.uri)
        "getRecordWithOtherWay: found file for callLog,file name:=${document.name}, modifyTime:=${document.lastModified},callLog:=$callLog"
        ErrorLogger(
            finder.context,
            "FindCallRecording >>> getRecordWithOtherWay: found file for callLog,file name:=${document.name}, modifyTime:=${document.lastModified},callLog:=$callLog",
        )
        finder.documentList?.remove(document)
    }
}
