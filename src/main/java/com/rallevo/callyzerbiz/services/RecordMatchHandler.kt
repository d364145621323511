/*
 * Tries to pair one call-log entry with a recording file when exactly one candidate document is
 * left. The handler runs as a no-argument function and checks the candidate's timestamps and
 * duration against the call. On a match it writes a CallRecord into the caller's shared Ref,
 * points the call log at the file, and removes the file from the finder's documentList. Every
 * rejection and the final outcome are logged through ErrorLogger with finder.context.
 */
package com.rallevo.callyzerbiz.services

import app.call.util.DateUtils
import app.call.util.CallUtils
import app.call.util.ifTrue
import app.model.CallLogDetailsItem
import app.model.CallRecord
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlin.jvm.internal.Ref

/**
 * The result Ref is shared with the caller and is written only on a match. The finder supplies the
 * context, name-time parsing, the date checker and the mutable documentList.
 */
class RecordMatchHandler(
    private val documents: List<CallRecordingFinder.DocumentInfo>,
    private val callLog: CallLogDetailsItem,
    private val result: Ref.ObjectRef<CallRecord>,
    private val finder: CallRecordingFinder
) : () -> Unit {

    override fun invoke() {
        // matchedDoc is set inside the lambda so the code after it can read the chosen file. It
        // stays null if the lambda never assigns it.
        var matchedDoc: CallRecordingFinder.DocumentInfo? = null
        // The lambda returns the verdict for a single candidate, and each return@ifTrue false
        // rejects it early.
        val isValidDocument = ifTrue(documents.size == 1) {
            matchedDoc = documents[0]
            val doc = matchedDoc
            if (doc == null) {
                ErrorLogger(
                    finder.context,
                    "getRecordWithOtherWay: sorted list is 1 >>> doc is null"
                )
                return@ifTrue false
            }

            val callEnd = callLog.endTimeMillis
            // An end time of zero or less gives no usable timestamp, so the candidate is rejected
            // before its name is parsed.
            if (callEnd <= 0) {
                ErrorLogger(
                    finder.context,
                    "getRecordWithOtherWay: sorted list is 1 >>> callEnd time is zero >>> doc := $doc >>> callLog := $callLog"
                )
                return@ifTrue false
            }
            // The diagnostic values are gathered in one builder; sb2 is that same builder after
            // more text is appended.
            val sb1 = StringBuilder(" >>> callEndDateTime := ").append(callEnd)
            val nameTime = finder.getNameTime(doc.name)
            // A name time of zero or less is treated as no time parsed from the file name.
            if (nameTime <= 0) {
                ErrorLogger(
                    finder.context,
                    "getRecordWithOtherWay: sorted list is 1 >>> nameTime time is zero  >>> doc := $doc >>> callLog := $callLog >>> logs := $sb1"
                )
                return@ifTrue false
            }
            val sb2 = sb1.append(" >>> nameTime := ").append(nameTime)

            // A day mismatch is logged here, but the rejection happens in the condition below,
            // which yields false.
            val isDaySame = DateUtils.isSameDay(nameTime, callEnd)
            if (!isDaySame) {
                ErrorLogger(
                    finder.context,
                    "getRecordWithOtherWay: sorted list is 1 >>> isDaySame false >>> doc := $doc >>> callLog := $callLog >>> logs :- $sb2"
                )
            }
            // The duration test runs only when the days match and matchesDateTime returns false
            // for callLog.dateTime against the end time formatted as yyyy-MM-dd HH:mm:ss.
            if (isDaySame && !finder.dateChecker.matchesDateTime(
                    callLog.dateTime,
                    DateUtils.formatMillis(callEnd, "yyyy-MM-dd HH:mm:ss")
                )
            ) {
                // Accept the file only when its length is positive and fits within the call duration
                val fileDuration = CallUtils.getUriDuration(finder.context, doc.uri)
                // With a call duration of 120, a file duration of 90 passes, while 0 or 150 fails.
                fileDuration > 0 && fileDuration <= callLog.duration.toInt()
            } else {
                false
            }
        }

        if (isValidDocument) {
            // The file is removed from documentList so that later lookups on that list cannot
            // match it again.
            callLog.crSourcePath = matchedDoc?.uri.toString()
            result.element = CallRecord(callLog, matchedDoc?.uri)
            finder.documentList?.remove(matchedDoc)
            val msg =
                "getRecordWithOtherWay: found file for callLog,file name:=${matchedDoc?.name}, modifyTime:=${matchedDoc?.lastModified},callLog:=$callLog"
            ErrorLogger(
                finder.context,
                "getRecordWithOtherWay >>> assumption logic >>> found file for callLog,file name:=${matchedDoc?.name}, modifyTime:=${matchedDoc?.lastModified},callLog:=$callLog"
            )
        } else {
            // The failure log records the candidate count and the lone or newest candidate's name.
            // It also records the lastModified range and the size of the finder's full list.
            val sb = StringBuilder()
                .append(
                    "getRecordWithOtherWay: no documents match with condition,CallLog:=${callLog}, sortedList Size:=${documents.size} >>> sortedList first document name := ${
                        if (documents.size == 1) documents[0].name else documents.maxByOrNull { it.lastModified }?.name
                    } ,sortDocument minimum dateTime:=${documents.minByOrNull { it.lastModified }?.lastModified}, Total document size:=${finder.documentList?.size}"
                )
                .append(",total document max time:=${finder.documentList?.maxByOrNull { it.lastModified }?.lastModified} ")
                .toString()
            ErrorLogger(
                finder.context,
                "FindCallRecording >>> getRecordWithOtherWay: no documents match with condition,CallLog:=${callLog}, sortedList Size:=${documents.size} >>> sortedList first document name := ${
                    if (documents.size == 1) documents[0].name else documents.maxByOrNull { it.lastModified }?.name
                },sortDocument minimum dateTime:=${if (documents.size == 1) documents[0].lastModified else documents.maxByOrNull { it.lastModified }?.lastModified}, Total document size:=${finder.documentList?.size},total document max size:=${finder.documentList?.maxByOrNull { it.lastModified }?.lastModified} "
            )
        }
    }
}
