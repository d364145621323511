package com.rallevo.callyzerbiz.services

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.work.WorkInfo
import app.call.util.DateUtils
import app.call.util.NetworkStatus
import app.call.util.NotificationHelper
import app.call.util.hasContent
import app.call.util.ifCursorNotEmpty
import app.call.util.ifNotNull
import app.call.util.ifTrue
import app.call.util.isBlankString
import app.calllog.db.CallLogDbHelper
import app.call.util.AppConstants
import app.model.CallLogDetailsItem
import app.model.CallRecord
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import com.rallevo.callyzerbiz.R
import com.rallevo.callyzerbiz.Receiver.AlarmReceiver
import com.rallevo.callyzerbiz.workmanager.CompressManager
import com.rallevo.callyzerbiz.workmanager.WorkScheduler
import java.util.Calendar
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Date-times that recorders put in file names: 20240301_140509, 2024-03-01 14-05-09,
 * 20240301140509, 240301_140509.
 */
private val NAME_TIME_PATTERNS = listOf(
    Regex("(?<!\\d)(\\d{4})[-_.]?(\\d{2})[-_.]?(\\d{2})[ _T-]?(\\d{2})[-_.:]?(\\d{2})[-_.:]?(\\d{2})(?!\\d)") to 4,
    Regex("(?<!\\d)(\\d{2})(\\d{2})(\\d{2})[ _-](\\d{2})(\\d{2})(\\d{2})(?!\\d)") to 2
)

/**
 * The local time written in a recording's file name, 0 when it carries none.
 */
fun nameTimeMillis(fileName: String?): Long {
    if (fileName == null) return 0
    for ((pattern, yearDigits) in NAME_TIME_PATTERNS) {
        val match = pattern.find(fileName) ?: continue
        val parts = match.groupValues.drop(1).map { it.toInt() }
        val year = if (yearDigits == 2) 2000 + parts[0] else parts[0]
        if (parts[1] !in 1..12 || parts[2] !in 1..31 || parts[3] > 23 || parts[4] > 59 || parts[5] > 59) continue
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year, parts[1] - 1, parts[2], parts[3], parts[4], parts[5])
        return calendar.timeInMillis
    }
    return 0
}

/**
 * Finds the recording of each call of callLogList among the files of the folder the user chose
 * (pref "call_record_folder", a document tree): a file is matched by the number or name in its
 * file name and its time, or else by the time written in its file name (getRecordWithOtherWay).
 * A matched file's uri is stored as the call's source path (cr_source_path) and the recording is
 * queued for compression ("CompressWork"), which then hands it on for upload.
 */
class CallRecordingFinder(
    val context: Context,
    private val folderUri: Uri,
    private val callLogList: MutableList<CallLogDetailsItem>
) {

    companion object {
        /**
         * True while a search runs; a new search is started only when it is false.
         */
        @Volatile
        var isRunning = false

        /**
         * A recording is written while the call lasts and closed right after it: a file last
         * modified up to this long after the call's end still belongs to it.
         */
        private const val RECORD_WRITE_MARGIN_MILLIS = 2 * 60 * 1000L

        /**
         * Characters a recorder cannot keep in a file name, so it drops them from a contact name.
         */
        private val NAME_PLACEHOLDER_CHARS = Regex("[\\\\/:*?\"<>|\\p{So}\\p{Cs}\\p{Cn}]")
    }

    /**
     * One file of the recordings folder.
     */
    data class DocumentInfo(
        val uri: Uri,
        val name: String,
        val lastModified: Long,
        val isFile: Boolean,
        val isReadable: Boolean,
        val mimeType: String?
    )

    /**
     * Tells whether two date-times ("yyyy-MM-dd HH:mm:ss") are the same second.
     */
    object DateTimeMatcher {
        fun matchesDateTime(first: String?, second: String?): Boolean =
            hasContent(first) && first == second
    }

    val recordStore: CallLogDbHelper = CallLogDbHelper.getInstance(context)

    /**
     * The folder's files not yet given to a call, newest first.
     */
    var documentList: MutableList<DocumentInfo>? = null

    val isTrueCallerPath: Boolean = TrueCallerFolderCheck(folderUri).invoke()

    val dateChecker = DateTimeMatcher

    private val scope = CoroutineScope(Dispatchers.IO + CallRecordingExceptionHandler(this))

    /**
     * Starts the search in the background; isRunning stays true until it is done.
     */
    fun findRecordings() {
        isRunning = true
        scope.launch {
            findRecordsCoroutine(this@CallRecordingFinder, callLogList)
        }
    }

    fun getRecordFolder(): Uri? = folderUri

    /**
     * The files of the folder last modified at or after minTime (every file for -1), newest first.
     */
    fun loadRecordsSince(minTime: Long): List<DocumentInfo> {
        val records = mutableListOf<DocumentInfo>()
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            folderUri, DocumentsContract.getTreeDocumentId(folderUri)
        )
        val cursor = context.contentResolver.query(
            childrenUri,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_MIME_TYPE
            ),
            null, null, null
        )
        try {
            ifCursorNotEmpty(cursor, CursorRecordCollector(records, this, minTime), {}, {})
        } finally {
            cursor?.close()
        }
        records.sortWith(CallRecordTimeComparator<DocumentInfo>())
        return records
    }

    /**
     * Reads the documents from the cursor's current row on; those modified before minTime are left
     * out.
     */
    fun readRecordsFromCursor(dataCursor: Cursor, minTime: Long): List<DocumentInfo> {
        val records = mutableListOf<DocumentInfo>()
        val idIndex = dataCursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
        val nameIndex = dataCursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        val modifiedIndex = dataCursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
        val mimeIndex = dataCursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
        do {
            val lastModified = dataCursor.getLong(modifiedIndex)
            if (lastModified >= minTime) {
                val mimeType = dataCursor.getString(mimeIndex)
                records.add(
                    DocumentInfo(
                        DocumentsContract.buildDocumentUriUsingTree(folderUri, dataCursor.getString(idIndex)),
                        dataCursor.getString(nameIndex).orEmpty().substringBeforeLast('.'),
                        lastModified,
                        mimeType != DocumentsContract.Document.MIME_TYPE_DIR,
                        hasContent(mimeType),
                        mimeType
                    )
                )
            }
        } while (dataCursor.moveToNext())
        return records
    }

    /**
     * A contact name with characters a recorder drops from file names.
     */
    fun isPlaceholderName(name: String?): Boolean =
        hasContent(name) && NAME_PLACEHOLDER_CHARS.containsMatchIn(name!!)

    /**
     * The name as a recorder writes it in a file name: the dropped characters replaced.
     */
    fun normalizeName(name: String, replacement: String): String =
        name.replace(NAME_PLACEHOLDER_CHARS, replacement).trim()

    /**
     * The names the call's number has in the contacts and in the phone's call log.
     */
    fun getNamesForCallLog(callLog: CallLogDetailsItem): List<String?> =
        listOf(getNameFromContactTable(callLog), getNameFromCallLogTable(callLog))
            .filter { hasContent(it) }
            .distinct()

    private fun getNameFromContactTable(callLog: CallLogDetailsItem): String? {
        if (!hasContent(callLog.phoneNumber)) return null
        val contactName = Ref.ObjectRef<String?>()
        val cursor = context.contentResolver.query(
            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callLog.phoneNumber)),
            arrayOf(
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.NORMALIZED_NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME
            ),
            null, null, null
        )
        try {
            ifCursorNotEmpty(cursor, ContactNameLookup(callLog, contactName, this), {}, {})
        } finally {
            cursor?.close()
        }
        return contactName.element
    }

    private fun getNameFromCallLogTable(callLog: CallLogDetailsItem): String? {
        val name = Ref.ObjectRef<String?>()
        val cursor = context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.CACHED_NAME),
            CallLog.Calls._ID + " = ?",
            arrayOf(callLog.callLogId.toString()),
            null
        )
        try {
            ifCursorNotEmpty(cursor, { callLogCursor ->
                val nameIndex = callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
                name.element = if (nameIndex > -1) callLogCursor.getString(nameIndex) else null
                if (!ifTrue(hasContent(name.element), ApplyNameFallback(this, name))) {
                    name.element = null
                }
            }, {}, { emptyCursor -> if (emptyCursor != null) EmptyCallLogCursorHandler(callLog, this).invoke(emptyCursor) })
        } finally {
            cursor?.close()
        }
        return name.element
    }

    /**
     * The recording was written during the call or right after it.
     */
    fun isMatchingRecord(document: DocumentInfo, callLog: CallLogDetailsItem): Boolean =
        callLog.dateMillis > 0 && document.lastModified >= callLog.dateMillis &&
                document.lastModified <= callLog.endTimeMillis + RECORD_WRITE_MARGIN_MILLIS

    /**
     * Of the documents (all pending documents for null), the one that matches the call and was
     * written closest to its end; it becomes the call's recording.
     */
    fun findBestDocument(callLog: CallLogDetailsItem, documents: MutableList<DocumentInfo>?): CallRecord? {
        val best = (documents ?: documentList)
            ?.filter { isMatchingRecord(it, callLog) }
            ?.minByOrNull { Math.abs(it.lastModified - callLog.endTimeMillis) }
            ?: return null
        callLog.crSourcePath = best.uri.toString()
        documentList?.remove(best)
        return CallRecord(callLog, best.uri)
    }

    /**
     * The time written in a file name, 0 when it carries none.
     */
    fun getNameTime(fileName: String?): Long = nameTimeMillis(fileName)

    /**
     * The other way to find a call's recording, by time alone: a pending document whose file name
     * carries a time within the call, or else the only document written since the call started
     * (RecordMatchHandler). A found recording is stored and queued like the matched ones.
     */
    fun getRecordWithOtherWay(callLog: CallLogDetailsItem): CallRecord? {
        val documents = documentList ?: return null
        val result = Ref.ObjectRef<CallRecord?>()
        val callStart = callLog.dateMillis
        if (callStart > 0) {
            documents.firstOrNull {
                val nameTime = getNameTime(it.name)
                nameTime > 0 && nameTime >= callStart - 60 * 1000L && nameTime <= callLog.endTimeMillis
            }?.let(RecordByOtherWayHandler(callLog, result, this))
            if (result.element == null) {
                val sortedList = documents.filter { it.lastModified >= callStart }
                    .sortedWith(CallRecordTimeComparator<DocumentInfo>())
                val assumed = Ref.ObjectRef<CallRecord>()
                RecordMatchHandler(sortedList, callLog, assumed, this).invoke()
                result.element = assumed.element
            }
        }
        result.element?.let {
            updateRecords(listOf(it))
            updateSearchResults(listOf(it))
        }
        return result.element
    }

    /**
     * Stores the found recordings' uris as their calls' source paths.
     */
    fun updateRecords(records: List<CallRecord>) {
        scope.launch(block = UpdateCRPathTask(records, this))
    }

    /**
     * Marks the found recordings as waiting for the cloud (NOT_FOUND) and queues them for
     * compression.
     */
    fun updateSearchResults(records: List<CallRecord>) {
        for (record in records) {
            record.callLog.crSyncStatus = AppConstants.CloudStatus.NOT_FOUND.name
            recordStore.updateCallLogForRecord(record)
        }
        CompressManager.addRecords(records, false)
        if (!WorkScheduler.isWorkScheduled(context, "CompressWork")) {
            WorkScheduler.scheduleCompressWork(context)
        }
    }

    /**
     * The user is told when the folder holds no new files at all: the wrong folder may be chosen.
     */
    fun isNoRecordsNotificationEnabled(): Boolean = documentList.isNullOrEmpty()



    class CallRecordingExceptionHandler(val callRecordingFinder: CallRecordingFinder) :
            CoroutineExceptionHandler,
            AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            ErrorLogger.reportException(
                callRecordingFinder.context,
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
                stringBuilder.append(", lastDocument => name:=${lastDocument.element?.name} , ModifyTime:=${lastDocument.element?.lastModified}, CanRead:=${lastDocument.element?.isReadable} , isFile:=${lastDocument.element?.isFile} , mimeType:=${lastDocument.element?.mimeType}")
            } else stringBuilder.append(", lastDocument is null")

            stringBuilder
                    .append("\n callLogList size:=${callLogList.size}")
                    .append(" >>> recordListWithTime size:=${callRecordingFinder.documentList?.size}")
                    .append(" >>> documentFileSize:=${documentFileSize.element}")
                    .append(" >>> MinimumCallLog DateTime:=${minimumCallLogDateTime}")
            ErrorLogger(callRecordingFinder.context, stringBuilder.toString())

            // With an empty call log list nothing was searched, so no sync, broadcast or "no
            // recordings" notification is sent.
            if (callLogList.isNotEmpty()) {

                // Call log sync is only started with a network; without one, the broadcast and
                // notification below still go out.
                if (NetworkStatus(callRecordingFinder.context).isAvailable()) {
                    AlarmReceiver.syncCallLogs(callRecordingFinder.context)
                }

                // Tell listeners that the call logs changed
                try {
                    val recordingInfoIntent = Intent("com.biz.callLogs.update")
                    callRecordingFinder.context.sendBroadcast(recordingInfoIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Tell the user that no recording files were found
                if (callRecordingFinder.isNoRecordsNotificationEnabled()) {
                    val notificationHelper =
                            NotificationHelper(callRecordingFinder.context)
                    notificationHelper.showResumeNotification(
                        callRecordingFinder.context
                            .getString(R.string.call_recording_no_recordings_file_notification_title),
                        callRecordingFinder.context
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
        val callRecordList: MutableList<CallRecord>
    ) : () -> Unit {
        override fun invoke() {
            // Passes a copy of the document list so later changes to the handler's list do not
            // reach addOrLookupRecord.
            DocumentMatcher.addOrLookupRecord(callRecordingFinder, callRecordList, callLogItem, documentList.toMutableList())
        }
    }

    class DocumentInfoHandler(
        val callRecordingFinder: CallRecordingFinder,
        val callLogItem: CallLogDetailsItem,
        val callLogList: MutableList<CallRecord>
    ) : (DocumentInfo) -> Unit {
        override fun invoke(documentInfo: DocumentInfo) {
            DocumentMatcher.addDocumentRecord(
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
                callRecordingFinder.getRecordWithOtherWay(callLog)
            }
        }
    }

    object ResetFlagAction : () -> Unit {
        override fun invoke() {
            isRunning = false
        }
    }

    /**
     * Orders entries by lastModified() descending, so the largest value comes first; b and a are swapped in
     * compareValues to get that order.
     */
    class DescendingCountComparator : Comparator<DocumentFile> {
        override fun compare(a: DocumentFile, b: DocumentFile): Int {
            return compareValues(b.lastModified(), a.lastModified())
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
                    !it.callLog.crSourcePath.isBlankString()
                }.forEach {
                    callRecordingFinder.recordStore.setRecordingStatus(
                        it.callLog.recordId,
                        it.callLog.crSourcePath,
                        1
                    )
                }
            }, {})
        }
    }
}
