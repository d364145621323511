package com.rallevo.callyzerbiz.workmanager

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.call.util.AppConstants
import app.call.util.CallUtils
import app.call.util.NotificationHelper
import app.call.util.ifListNotEmpty
import app.model.CallRecord
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import com.rallevo.callyzerbiz.R
import com.rallevo.callyzerbiz.services.CallRecordingNotificationActionService
import java.io.File
import java.util.Collections
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The "CompressWork" work: converts each queued call recording into a small mono mp3 (the audio
 * converter, FFmpegKit) in the app's AudioConverter folder, stores the compressed file's path on the
 * call (status NOT_FOUND: not in the cloud yet) and hands the compressed recordings to the upload
 * work ("UploadWork"). A recording that cannot be converted is marked CON_COM_FAILED, one larger
 * than the converter's limit LARGE_SIZE.
 */
class CompressManager(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    companion object {
        /**
         * Recordings waiting for, or under, compression, in queue order.
         */
        val compressList: MutableList<CallRecord> = Collections.synchronizedList(ArrayList())

        /**
         * Set when a compression run stopped on an error; the run then offers to resume.
         */
        @Volatile
        var compressFailed = false

        /**
         * True while a compression run works through the queue.
         */
        @Volatile
        var isRunning = false

        /**
         * True while the call log row with this record id has a recording in the compress queue.
         */
        fun isCompressing(recordId: Int): Boolean = synchronized(compressList) {
            compressList.any { it.callLog?.recordId == recordId }
        }

        /**
         * Queues the recordings; a call already in the queue is not queued twice. A retry after a
         * failed compression (isConComFailedRetry) clears the failed mark.
         */
        fun addRecords(records: List<CallRecord>, isConComFailedRetry: Boolean) {
            if (isConComFailedRetry) {
                compressFailed = false
            }
            synchronized(compressList) {
                for (record in records) {
                    if (!CallLogExistsCoroutine(record.callLog.recordId).run()) {
                        compressList.add(record)
                    }
                }
            }
        }
    }

    /**
     * The recordings of this run that were compressed, for the upload work.
     */
    private val compressedList = Collections.synchronizedList(ArrayList<CallRecord>())

    /**
     * The recordings of this run that were handled, compressed or not.
     */
    private val handledList = Collections.synchronizedList(ArrayList<CallRecord>())

    /**
     * Compresses one recording and waits for the converter.
     */
    fun compress(callRecord: CallRecord) {
        runBlocking {
            CompressFileCoroutine(this@CompressManager, callRecord).invokeTyped()
        }
    }

    /**
     * Runs the converter on the recording and resumes with it once the converter is done and the
     * call's row is updated.
     */
    suspend fun compressAndWait(callRecord: CallRecord): Any? = suspendCancellableCoroutine<Any> { continuation ->
        continuation.invokeOnCancellation { CompressErrorHandler(this, callRecord, continuation).onCompressError(it) }
        val callLog = callRecord.callLog
        val callLogDb = CompressorProvider(applicationContext).get()
        handledList.add(callRecord)

        val sourceSize = DocumentFile.fromSingleUri(applicationContext, callRecord.audioFileUri)?.length() ?: 0L
        if (sourceSize > DefaultMaxSizeProvider.get()) {
            ErrorLogger(applicationContext, "CompressManager >>> recording is too large to compress >>> size:=$sourceSize >>> callRecord:=$callRecord")
            callLog.crSyncStatus = AppConstants.CloudStatus.LARGE_SIZE.name
            callLogDb.updateCallLogForRecord(callRecord)
            continuation.resume(callRecord)
            return@suspendCancellableCoroutine
        }

        // A source the platform can read must hold sound (a picked video may have none)
        val extractor = MediaExtractor()
        val hasNoAudio = try {
            SetExtractorSourceAction(extractor, this, callRecord).setExtractorSource()
            extractor.trackCount > 0 && (0 until extractor.trackCount).none {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
        } catch (e: Exception) {
            false
        } finally {
            extractor.release()
        }
        if (hasNoAudio) {
            ErrorLogger(applicationContext, "CompressManager >>> recording has no audio track >>> callRecord:=$callRecord")
            callLog.crSyncStatus = AppConstants.CloudStatus.CON_COM_FAILED.name
            callLogDb.updateCallLogForRecord(callRecord)
            continuation.resume(callRecord)
            return@suspendCancellableCoroutine
        }

        val outputDir = File(AudioConverterDirProvider(applicationContext).get())
        outputDir.mkdirs()
        val fileName = CallUtils.buildAudioFileName(callLog)
        val outputFile = File(outputDir, fileName)
        val input = if (callRecord.audioFileUri.scheme == "file") callRecord.audioFileUri.path
        else FFmpegKitConfig.getSafParameterForRead(applicationContext, callRecord.audioFileUri)
        val command = "-y -i \"$input\" -vn -ac 1 -ar 16000 -b:a 32k \"${outputFile.absolutePath}\""

        FFmpegKit.executeAsync(command) { session ->
            if (ReturnCode.isSuccess(session.returnCode) && outputFile.length() > 0) {
                callRecord.compressAudioFile = outputFile
                callRecord.compressedSize = outputFile.length()
                callRecord.compressedFileName = fileName
                callRecord.localCompressedPath = outputFile.absolutePath
                callLog.crCompressPath = outputFile.absolutePath
                callLog.crSyncStatus = AppConstants.CloudStatus.NOT_FOUND.name
                callLogDb.updateCallLogForRecord(callRecord)
                compressedList.add(callRecord)
            } else {
                ErrorLogger(applicationContext, "CompressManager >>> compress failed >>> returnCode:=${session.returnCode} >>> output:=${session.output.takeLast(500)} >>> callRecord:=$callRecord")
                callLog.crSyncStatus = AppConstants.CloudStatus.CON_COM_FAILED.name
                callLogDb.updateCallLogForRecord(callRecord)
            }
            if (continuation.isActive) continuation.resume(callRecord)
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO + CompressExceptionHandler(this)) {
        // The converter's own log lines and end-of-run reports are not needed
        FFmpegKitConfig.enableLogCallback(NoOpLogCallback)
        FFmpegKitConfig.enableExecuteCallback(NoOpExecuteCallback)

        suspendCancellableCoroutine { continuation ->
            compressList.toList().ifListNotEmpty({
                isRunning = true
                compressFailed = false
                CompressAllCoroutine(this@CompressManager).run()
                compressList.removeAll(handledList)
                isRunning = false

                if (compressedList.isNotEmpty()) {
                    CallRecordingUploadManager.addToUploadList(compressedList.toList())
                    WorkScheduler.scheduleUploadWork(applicationContext)
                }
                if (compressFailed) {
                    NotificationHelper(applicationContext).showResumeNotification(
                        applicationContext.getString(R.string.call_recording_compress_failed_title),
                        applicationContext.getString(R.string.call_recording_compress_failed_description),
                        CallRecordingNotificationActionService.actionIntent(applicationContext, "CompressWork"))
                }
                continuation.resume(Result.success())
            }, CancelWorkCallback(continuation)::completeWithFailure,
                { FailOnRecordsCallback(continuation).completeWithFailure(it.orEmpty()) })
        }
    }
}
