/*
 * Adds call records for documents matched to call logs. A direct match sets the log's source path,
 * appends a CallRecord and removes the document from finder.documentList so later logs cannot
 * claim it. Without one, finder.findBestDocument picks from the remaining documents, falling back
 * to getRecordWithOtherWay.
 */
package com.rallevo.callyzerbiz.services

import app.model.CallLogDetailsItem
import app.model.CallRecord

object DocumentMatcher {
    fun addMatchedRecord(
        records: MutableList<CallRecord>,
        finder: CallRecordingFinder,
        callLog: CallLogDetailsItem,
        document: CallRecordingFinder.DocumentInfo,
    ) {
        addDocumentRecord(records, finder, callLog, document)
    }

    fun addOrLookupRecord(
        finder: CallRecordingFinder,
        records: MutableList<CallRecord>,
        callLog: CallLogDetailsItem,
        remainingDocuments: MutableList<CallRecordingFinder.DocumentInfo>?,
    ) {
        addFoundOrLookup(finder, records, callLog, remainingDocuments)
    }

    fun addDocumentRecord(
            records: MutableList<CallRecord>,
            finder: CallRecordingFinder,
        callLog: CallLogDetailsItem,
        document: CallRecordingFinder.DocumentInfo,
    ) {
        callLog.setCrSourcePath(document.uri.toString())
        records.add(CallRecord(callLog, document.uri))
        // Uses a safe call, so a null documentList skips removal while the record is still added.
        finder.documentList?.remove(document)
    }

    private fun addFoundOrLookup(
        finder: CallRecordingFinder,
        records: MutableList<CallRecord>,
        callLog: CallLogDetailsItem,
        remainingDocuments: MutableList<CallRecordingFinder.DocumentInfo>?,
    ) {
        val found = finder.findBestDocument(callLog, remainingDocuments)
        if (found != null) {
            records.add(found)
        } else {
            // Nothing is added to records on this path; the fallback's result is not used here.
            finder.getRecordWithOtherWay(callLog)
        }
    }
}
