package com.rallevo.callyzerbiz.services

import android.content.Intent
import android.net.Uri
import androidx.work.WorkInfo
import app.call.util.NetworkStatus
import app.call.util.NotificationHelper
import app.call.util.ifNotNull
import app.call.util.isBlankString
import app.model.CallLogDetailsItem
import app.model.CallRecord
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import com.rallevo.callyzerbiz.R
import com.rallevo.callyzerbiz.Receiver.AlarmReceiver
import e.j.a.a
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope

class CallRecordingFinder {

    class CallRecordingExceptionHandler(val callRecordingFinder: CallRecordingFinder) :
            CoroutineExceptionHandler,
            AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            ErrorLogger.reportException(
                callRecordingFinder.contextOf(),
                "######## Caught Exception on findCallRecording Coroutine ########",
                exception, true
            )
            // Clears the shared running flag even when the search coroutine fails, so a later
            // search is not shut out by a stuck flag.
            isRunning = false
        }
    }

    class CompressedListHandler(val callRecordingFinder: CallRecordingFinder) :
            (List<CallRecord>) -> Unit {
        override fun invoke(compressList: List<CallRecord>) {
            val message = "findRecords: compressed size:=${compressList.size}"

            // Records are updated before search results; each call gets its own copy of the list,
            // so changes made by one are not seen by the other.
            callRecordingFinder.updateRecords(compressList.toList())

            callRecordingFinder.updateSearchResults(compressList.toList())

            // The flag is cleared only after both updates return; if either throws, it stays set
            // here.
            isRunning = false
        }
    }

    class SearchResultLogger(
        val callRecordingFinder: CallRecordingFinder,
        val lastDocument: Ref.ObjectRef<DocumentInfo?>,
        val callLogList: List<CallLogDetailsItem>,
        val documentFileSize: Ref.IntRef,
        val minimumCallLogDateTime: Long?
    ) : (List<CallRecord>) -> Unit {
        override fun invoke(it: List<CallRecord>) {
            // Clears the flag before logging and broadcasting, so a failure in the steps below
            // cannot leave the search marked as running.
            isRunning = false

            val document = lastDocument.element
            val stringBuilder = StringBuilder()
                    .append("FindCallRecording >>> ")
                    .append("call recording path is TrueCaller path:=${callRecordingFinder.isTrueCallerPath}")

            if (document != null) {
                stringBuilder.append(", lastDocument => name:=${lastDocument.element?.name} , ModifyTime:=${lastDocument.element?.modifyTime}, CanRead:=${lastDocument.element?.canRead} , isFile:=${lastDocument.element?.isFile} , mimeType:=${lastDocument.element?.mimeType}")
            } else stringBuilder.append(", lastDocument is null")

            stringBuilder
                    .append("\n callLogList size:=${callLogList.size}")
                    .append(" >>> recordListWithTime size:=${callRecordingFinder.documentList?.size}")
                    .append(" >>> documentFileSize:=${documentFileSize.element}")
                    .append(" >>> MinimumCallLog DateTime:=${minimumCallLogDateTime}")
            ErrorLogger(callRecordingFinder.contextOf(), stringBuilder.toString())

            // With an empty call log list nothing was searched, so no sync, broadcast or "no
            // recordings" notification is sent.
            if (callLogList.isNotEmpty()) {

                // Call log sync is only started with a network; without one, the broadcast and
                // notification below still go out.
                if (NetworkStatus(callRecordingFinder.contextOf()).isNetworkAvailable()) {
                    AlarmReceiver.syncCallLogs(callRecordingFinder.contextOf())
                }

                // Tell listeners that the call logs changed
                try {
                    val recordingInfoIntent = Intent("com.biz.callLogs.update")
                    callRecordingFinder.contextOf().sendBroadcast(recordingInfoIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Tell the user that no recording files were found
                if (callRecordingFinder.isNoRecordsNotificationEnabled()) {
                    val notificationHelper =
                            NotificationHelper(callRecordingFinder.contextOf())
                    notificationHelper.showResumeNotification(
                        callRecordingFinder.contextOf()
                            .getString(R.string.call_recording_no_recordings_file_notification_title),
                        callRecordingFinder.contextOf()
                            .getString(R.string.call_recording_no_recordings_file_notification_description),
                        null
                    )
                }
            }

            val summary = "findRecords: compressList is empty,callLogList size:=${callLogList.size}\t recordListWithTime size:=${callRecordingFinder.documentList?.size}\t documentFileSize:=${documentFileSize.element}\t MinimumDateTime:=${minimumCallLogDateTime}"
        }
    }

    class UpdateRecordsAction(
        val callRecordingFinder: CallRecordingFinder,
        val callLogItem: CallLogDetailsItem,
        val documentList: List<DocumentInfo>,
        val callRecordList: List<CallRecord>
    ) : () -> Unit {
        override fun invoke() {
            // Passes a copy of the document list so later changes to the handler's list do not
            // reach updateCallLogs.
            updateCallLogs(callRecordingFinder, callRecordList, callLogItem, documentList.toList())
        }
    }

    class DocumentInfoHandler(
        val callRecordingFinder: CallRecordingFinder,
        val callLogItem: CallLogDetailsItem,
        val callLogList: List<CallRecord>
    ) : (DocumentInfo) -> Unit {
        override fun invoke(documentInfo: DocumentInfo) {
            checkMatchedCallLogs(
                    callLogList,
                    callRecordingFinder,
                    callLogItem,
                    documentInfo
            )

            val message = "file found name:=${documentInfo.name} for callLog:=$callLogItem"
        }
    }

    class ProcessCallLogsTask(
        val callLogList: List<CallLogDetailsItem>,
        val callRecordingFinder: CallRecordingFinder
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // Call logs are handled one after another in list order inside the coroutine, not in
            // parallel.
            callLogList.forEach { callLog ->
                callRecordingFinder.processCallLog(callLog)
            }
        }
    }

    object ResetFlagAction : () -> Unit {
        override fun invoke() {
            isRunning = false
        }
    }

    /**
     * Orders entries by j() descending, so the largest value comes first; b and a are swapped in
     * compareValues to get that order.
     */
    class DescendingCountComparator : Comparator<a> {
        override fun compare(a: a, b: a): Int {
            return compareValues(b.j(), a.j())
        }
    }

    /**
     * True for any state this treats as finished, including BLOCKED, so a caller waiting on this
     * stops waiting once work is blocked, not only when it ends.
     */
    object WorkFinishedCheck : (WorkInfo) -> Boolean {
        override fun invoke(workInfo: WorkInfo): Boolean {
            return (workInfo.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED
                    || workInfo.state == WorkInfo.State.BLOCKED || workInfo.state == WorkInfo.State.SUCCEEDED)
        }
    }
    class TrueCallerFolderCheck(val folderUri: Uri) : () -> Boolean{
        override fun invoke(): Boolean {
            // Matches "TCCallRecordings" anywhere in the folder URI string, ignoring case, so an
            // encoded or nested path still counts.
            return folderUri.toString().contains("TCCallRecordings", true)
        }
    }

    class UpdateCRPathTask(
        val compressList: List<CallRecord>?,
        val callRecordingFinder: CallRecordingFinder
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // A null list does nothing; the empty lambda is the null branch.
            ifNotNull(compressList, { callLogs ->
                callLogs.filter {
                    !it.details.crSourcePath.isBlankString()
                }.forEach {
                    callRecordingFinder.recordStore.updateCrSourcePath(
                        it.details.recordId,
                        it.details.crSourcePath,
                        1
                    )
                }
            }, {})
        }
    }
}
