/*
 * Matches call log entries to recording documents in the finder's record folder. Documents
 * modified since the earliest pending recording date are loaded and narrowed to readable files in
 * finder.documentList. Each dated call log then filters that shared list by time and by number or
 * name; DocumentMatcher and getRecordWithOtherWay remove claimed documents, so later logs only see
 * what is left. Logs that already have a source path but no compressed path become records
 * directly. The missing-folder, missing-permission, unreadable-tree and exception paths clear
 * CallRecordingFinder.isRunning directly.
 */
package com.rallevo.callyzerbiz.services

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.model.CallLogDetailsItem
import app.model.CallRecord
import app.call.util.CallUtils
import app.call.util.DateUtils
import app.call.util.hasContent
import app.call.util.ifListNotEmpty
import app.call.util.ifNotNull
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * callLogList is changed in place: logs given records from their existing source path are removed,
 * and the remainder is what the matching loop or ProcessCallLogsTask receives.
 */
internal fun CoroutineScope.findRecordsCoroutine(
    finder: CallRecordingFinder,
    callLogList: MutableList<CallLogDetailsItem>,
) {
    // The second lambda runs when no record folder is set and only clears the running flag.
    finder.getRecordFolder().ifNotNull(
        { folderUri ->
            try {
                if (CallUtils.hasReadUriPermission(finder.context, folderUri)) {
                    // A null tree document from fromTreeUri takes the second lambda, which clears
                    // the running flag.
                    DocumentFile.fromTreeUri(finder.context, folderUri).ifNotNull(
                        { documentFile ->
                            val minimumDateTime =
                                finder.recordStore.getMinPendingRecordingDate()?.let {
                                    DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", it)
                                }
                            var documentFileSize = 0
                            var records: MutableList<CallRecordingFinder.DocumentInfo>? = null
                            // With no pending date, -1L is passed instead, and minimumDateTime
                            // stays null for the filter below.
                            val recordListWithTime =
                                finder.loadRecordsSince(minimumDateTime ?: -1L)
                            // Counts every loaded record before the file and time filter, for the
                            // logs and SearchResultLogger.
                            documentFileSize = recordListWithTime.size
                            if (recordListWithTime.isNotEmpty()) {
                                // records stays null for an empty load, so the onEmpty handler
                                // receives a null last document.
                                records = recordListWithTime.toMutableList()
                            }
                            // Shared working set for matching: only readable files modified at or
                            // after minimumDateTime, and matches are removed from it as logs claim
                            // them.
                            finder.documentList =
                                recordListWithTime.filterTo(ArrayList()) { record ->
                                    record.isFile && record.isReadable && (minimumDateTime == null || record.lastModified >= minimumDateTime)
                                }

                            val compressedCallLogList = mutableListOf<CallRecord>()
                            val alreadyCompressedList = mutableListOf<CallLogDetailsItem>()
                            // Selects logs with a non-blank crSourcePath and a blank
                            // crCompressPath, whose existing source path is reused as the record
                            // URI without matching.
                            callLogList.filterTo(alreadyCompressedList) {
                                !CallUtils.isBlankText(it.crSourcePath) && CallUtils.isBlankText(it.crCompressPath)
                            }
                            for (log in alreadyCompressedList) {
                                compressedCallLogList.add(
                                    CallRecord(
                                        log,
                                        Uri.parse(log.crSourcePath),
                                    ),
                                )
                                // Removing from callLogList while looping over the separate
                                // filtered list leaves the loop's own list unchanged.
                                callLogList.remove(log)
                            }

                            val pendingDocuments = finder.documentList
                            // Matching needs both a call log and a document; otherwise all
                            // remaining logs go to ProcessCallLogsTask.
                            if (callLogList.isNotEmpty() && pendingDocuments?.isNotEmpty() == true) {
                                for (index in callLogList.indices) {
                                    val currentCallLog = callLogList[index]
                                    // Checked again for each log because earlier matches shrink
                                    // documentList; once it is empty, each further log goes
                                    // straight to getRecordWithOtherWay.
                                    if (finder.documentList?.isNotEmpty() == true) {
                                        // Logs without a dateTime are logged and skipped, and get
                                        // no record from this loop.
                                        if (CallUtils.isBlankText(currentCallLog.dateTime)) {
                                            "findRecords: callLog dateTime is null ,CallLog:=$currentCallLog"
                                            ErrorLogger(
                                                finder.context,
                                                "findRecords >>> callLog dateTime is null ,CallLog:=$currentCallLog",
                                            )
                                            continue
                                        }
                                        // Contact names are looked up lazily, only when number and call log name do not match
                                        var candidateNames: List<String?> = ArrayList()
                                        // A document matches when the log's dateMillis is
                                        // positive, the document was modified at or after it, and
                                        // its name contains the phone number or equals, ignoring
                                        // case, the log name, the normalized placeholder name or a
                                        // contact candidate. Example: a call at dateMillis 1000
                                        // matches a document named after the number with
                                        // lastModified 1500, but not one with lastModified 900.
                                        val matches =
                                            finder.documentList
                                                ?.filterTo(mutableListOf()) { document ->
                                                    currentCallLog.dateMillis > 0L &&
                                                        document.lastModified >= currentCallLog.dateMillis &&
                                                        (
                                                            document.name.contains(currentCallLog.phoneNumber) ||
                                                                document.name.equals(currentCallLog.name, true) ||
                                                                (
                                                                    finder.isPlaceholderName(currentCallLog.name) &&
                                                                        document.name.equals(finder.normalizeName(currentCallLog.name, ""), true)
                                                                ) ||
                                                                run {
                                                                    // Candidates are fetched only when the cheaper name
                                                                    // checks fail and are kept for the rest of this
                                                                    // log's documents; an empty result is fetched again
                                                                    // on the next document.
                                                                    if (candidateNames.isEmpty()) {
                                                                        candidateNames =
                                                                            finder.getNamesForCallLog(currentCallLog)
                                                                    }
                                                                    candidateNames.any { candidate ->
                                                                        hasContent(candidate) && document.name.equals(
                                                                            candidate,
                                                                            true,
                                                                        )
                                                                    }
                                                                }
                                                        )
                                                }
                                        if (matches != null && matches.isNotEmpty()) {
                                            // With several matches, the first that passes
                                            // isMatchingRecord is taken; if none passes, the whole
                                            // match list is handed to findBestDocument through
                                            // addOrLookupRecord.
                                            if (matches.size != 1) {
                                                matches.firstOrNull { finder.isMatchingRecord(it, currentCallLog) }
                                                    .ifNotNull(
                                                        { found ->
                                                            DocumentMatcher.addMatchedRecord(
                                                                compressedCallLogList,
                                                                finder,
                                                                currentCallLog,
                                                                found,
                                                            )
                                                        },
                                                        {
                                                            DocumentMatcher.addOrLookupRecord(
                                                                finder,
                                                                compressedCallLogList,
                                                                currentCallLog,
                                                                matches,
                                                            )
                                                        },
                                                    )
                                                // Skips the single-match handling below.
                                                continue
                                            }
                                            val match = matches[0]
                                            // Even a single match must pass isMatchingRecord; if
                                            // it fails, the lookup runs with null instead of the
                                            // candidate list.
                                            if (finder.isMatchingRecord(match, currentCallLog)) {
                                                DocumentMatcher.addDocumentRecord(
                                                    compressedCallLogList,
                                                    finder,
                                                    currentCallLog,
                                                    match,
                                                )
                                                "list size is 1 & file found name:=" + match.name + ", for callLog:=" + currentCallLog
                                            } else {
                                                DocumentMatcher.addOrLookupRecord(
                                                    finder,
                                                    compressedCallLogList,
                                                    currentCallLog,
                                                    null,
                                                )
                                            }
                                        } else {
                                            // No document passed the filter, so the lookup also
                                            // runs with a null list.
                                            DocumentMatcher.addOrLookupRecord(
                                                finder,
                                                compressedCallLogList,
                                                currentCallLog,
                                                null,
                                            )
                                        }
                                    } else {
                                        finder.getRecordWithOtherWay(currentCallLog)
                                    }
                                }
                            } else {
                                "findRecords: callLogList size:=${callLogList.size}\t recordListWithTime size:=${finder.documentList?.size}\t documentFileSize:=${documentFile.listFiles().size}\t MinimumDateTime:=$minimumDateTime"
                                // launch returns without waiting, so the result handling below
                                // runs while compressedCallLogList holds only the logs that
                                // already had a source path.
                                this@findRecordsCoroutine.launch(block = CallRecordingFinder.ProcessCallLogsTask(callLogList, finder))
                                val documentSizeText = "\n >>> TotalDocumentSize:=$documentFileSize"
                                val callLogSizeText = "\n >>> Total callLogListSize:=${callLogList.size}"
                                // Sizes are taken after logs with existing source paths were
                                // removed from callLogList.
                                ErrorLogger(finder.context, "FindCallRecording >>> recordListWithTime or callLog List is empty$documentSizeText$callLogSizeText")
                            }
                            // Both list handlers clear the running flag; ResetFlagAction covers a null
                            // list. When nothing was found, the search details are logged.
                            compressedCallLogList.ifListNotEmpty(
                                notNullAndEmpty = CallRecordingFinder.CompressedListHandler(finder),
                                onNull = CallRecordingFinder.ResetFlagAction,
                                onEmpty = { CallRecordingFinder.SearchResultLogger(finder, Ref.ObjectRef<CallRecordingFinder.DocumentInfo?>().apply { element = records?.lastOrNull() }, callLogList, Ref.IntRef().apply { element = documentFileSize }, minimumDateTime).invoke(it.orEmpty()) },
                            )
                        },
                        { CallRecordingFinder.isRunning = false },
                    )
                } else {
                    // Without read permission on the folder nothing is scanned and the running
                    // flag is cleared.
                    CallRecordingFinder.isRunning = false
                }
            } catch (exception: Exception) {
                // Any exception during the scan clears the running flag before it is logged.
                CallRecordingFinder.isRunning = false
                ErrorLogger.logException(finder.context, exception, true)
            }
        },
        { CallRecordingFinder.isRunning = false },
    )
}
