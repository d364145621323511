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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Matches call logs to recording documents in the saved folder. Every path that stops early clears
 * the scanning flag, so another scan can start.
 */
internal fun CoroutineScope.findRecordsCoroutine(
    finder: CallRecordingFinder,
    callLogList: MutableList<CallLogDetailsItem>,
) {
    finder.getRecordFolder().ifNotNull(
        { folderUri ->
            try {
                if (CallUtils.hasReadUriPermission(finder.getContext(), folderUri)) {
                    DocumentFile.d(finder.getContext(), folderUri).ifNotNull(
                        { documentFile ->
                            val minimumDateTime =
                                finder.getPreferences().getLastScanDateTime()?.let {
                                    DateUtils.parseMillis("yyyy-MM-dd HH:mm:ss", it)
                                }
                            var documentFileSize = 0
                            var records: MutableList<CallRecordingFinder.DocumentInfo>? = null
                            val recordListWithTime =
                                finder.loadRecordsSince(minimumDateTime ?: -1L)
                            documentFileSize = recordListWithTime.size
                            if (recordListWithTime.isNotEmpty()) {
                                records = recordListWithTime.toMutableList()
                            }
                            // Keeps only readable files that were modified at or after the last
                            // scan time, when one is known.
                            finder.setRecordsWithTime(
                                recordListWithTime.filterTo(ArrayList()) { record ->
                                    record.isFile && record.isReadable && (minimumDateTime == null || record.lastModified >= minimumDateTime)
                                },
                            )

                            val compressedCallLogList = mutableListOf<CallRecord>()
                            val alreadyCompressedList = mutableListOf<CallLogDetailsItem>()
                            // Logs that already have a source path but no compress path skip
                            // matching. They are queued with their stored URI and taken out of
                            // callLogList.
                            callLogList.filterTo(alreadyCompressedList) {
                                !CallUtils.isBlankText(it.cr_source_path) && CallUtils.isBlankText(it.cr_compress_path)
                            }
                            for (log in alreadyCompressedList) {
                                compressedCallLogList.add(
                                    CallRecord(
                                        log,
                                        Uri.parse(log.cr_source_path),
                                    ),
                                )
                                callLogList.remove(log)
                            }

                            val pendingDocuments = finder.pendingDocuments()
                            // Matching runs only when there are both call logs and pending
                            // documents. Otherwise the remaining logs go to
                            // ProcessCallLogsCoroutine.
                            if (callLogList.isNotEmpty() && pendingDocuments?.isNotEmpty() == true) {
                                for (index in callLogList.indices) {
                                    val currentCallLog = callLogList[index]
                                    // The pending list shrinks as documents are claimed. Once it
                                    // is empty, each remaining log falls back to
                                    // getRecordWithOtherWay.
                                    if (finder.pendingDocuments()?.isNotEmpty() == true) {
                                        // A log without a dateTime cannot be time-matched, so it
                                        // is logged and skipped.
                                        if (CallUtils.isBlankText(currentCallLog.dateTime)) {
                                            "findRecords: callLog dateTime is null ,CallLog:=$currentCallLog"
                                            ErrorLogger(
                                                finder.getContext(),
                                                "findRecords >>> callLog dateTime is null ,CallLog:=$currentCallLog",
                                            )
                                            continue
                                        }
                                        // Contact names are looked up lazily, only when number and call log name do not match
                                        var candidateNames: List<String?> = ArrayList()
                                        // A document is a candidate when it was modified at or
                                        // after the call time and its name contains the number or
                                        // equals a name, ignoring case. A dateMillis of 0 or less
                                        // matches nothing.
                                        val matches =
                                            finder.pendingDocuments()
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
                                            // With several candidates, the first one that passes
                                            // isMatchingRecord wins. If none passes, all the
                                            // candidates go to the best-document search.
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
                                                continue
                                            }
                                            // A single candidate must still pass isMatchingRecord.
                                            // Otherwise the search runs over all pending
                                            // documents, because null is passed.
                                            val match = matches[0]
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
                                "findRecords: callLogList size:=${callLogList.size}\t recordListWithTime size:=${finder.pendingDocuments()?.size}\t documentFileSize:=${documentFile.listFiles().size}\t MinimumDateTime:=$minimumDateTime"
                                this@findRecordsCoroutine.launch(block = ProcessCallLogsCoroutine(callLogList, finder))
                                val documentSizeText = "\n >>> TotalDocumentSize:=$documentFileSize"
                                val callLogSizeText = "\n >>> Total callLogListSize:=${callLogList.size}"
                                ErrorLogger(finder.getContext(), "FindCallRecording >>> recordListWithTime or callLog List is empty$documentSizeText$callLogSizeText")
                            }
                            // ResetFlagAction runs whether or not the list is empty. When nothing
                            // was found, the search details are logged.
                            compressedCallLogList.ifListNotEmpty(
                                onNotEmpty = CompressedListHandler(finder),
                                onFinally = ResetFlagAction,
                                onEmpty = SearchResultLogger(finder, records, callLogList, documentFileSize, minimumDateTime),
                            )
                        },
                        { CallRecordingFinder.setScanning(false) },
                    )
                } else {
                    CallRecordingFinder.setScanning(false)
                }
            } catch (exception: Exception) {
                // Any failure also clears the scanning flag, so the scan is not left stuck in
                // progress.
                CallRecordingFinder.setScanning(false)
                ErrorLogger.logException(finder.getContext(), exception, true)
            }
        },
        { CallRecordingFinder.setScanning(false) },
    )
}
