package com.rallevo.callyzerbiz.workmanager

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.android.volley.ServerError
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Method
import com.backblaze.b2.util.B2StringUtil
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import com.rallevo.callyzerbiz.R
import com.rallevo.callyzerbiz.Receiver.AlarmReceiver
import com.rallevo.callyzerbiz.services.CallRecordingNotificationActionService
import app.api.CallSyncApi
import app.calllog.db.CallLogDbHelper
import app.call.util.ApiCallThreadPool
import app.call.util.AppConstants
import app.call.util.AppPreferences
import app.call.util.CallUtils
import app.call.util.NetworkStatus
import app.call.util.NotificationHelper
import app.call.util.ifListNotEmpty
import app.call.util.hasContent
import app.model.CallRecord
import okhttp3.OkHttpClient
import java.io.Serializable
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class CallRecordingUploadManager(mContext: Context, workerParams: WorkerParameters) : CoroutineWorker(mContext, workerParams) {


    companion object {
        private val uploadList = mutableListOf<CallRecord>()
        private var needsUpload = true

        @Synchronized
        fun addToUploadList(list: List<CallRecord>) {
            if (list.isNotEmpty()) {
                for (record in list) {
                    // contains relies on CallRecord equality, so an equal record queued twice is
                    // uploaded only once.
                    if (!uploadList.contains(record)) {
                        uploadList.add(record)
                    }
                }
            }
            // The flag is set even for an empty list.
            needsUpload = true
        }


        /**<------->method to check callLog is exist in local storage<------>*/
        fun isCallLogExist(callLogId: Int): Boolean {
            return try {
                // This blocks the calling thread until the upload list lookup finishes. Any exception is
                // reported as "not found".
                runBlocking(Dispatchers.IO) { uploadList.any { it.callLog.recordId == callLogId } }
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }


    private val logBuilder: StringBuilder by lazy { StringBuilder("CallRecordingUploadManger -") }
    private val callLogDb by lazy { CallLogDbHelper(mContext) }
    private val appPreferences by lazy { AppPreferences.getInstance(applicationContext) }
    private lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * Range 1 to 299 (0 is not a valid notification id). Each worker instance gets its own
     * notification id.
     */
    private val notificationId = Random.nextInt(1, 300)
    internal val exceptionHandler =
        CoroutineExceptionHandler { _, throwable -> ErrorLogger(mContext, throwable) }
    @Volatile
    private var availableBytes: Long = -1
    @Volatile
    private var uploadedBytes: Long = -1
    private var retryCount = 0
    private val httpClient by lazy { OkHttpClient.Builder().build() }


    @Synchronized
    private fun addUploadedBytes(fileSize: Long) {
        this.uploadedBytes = (uploadedBytes + fileSize)
    }

    @Synchronized
    private fun updateAvailableBytes(newAvailableBytes: Long) {
        this.availableBytes = newAvailableBytes
    }


    /**<------->method to add new get file upload url and upload token from api server<------>*/
    private suspend fun addUploadUrlAndToken(callRecord: CallRecord, baseUrl: String, resetDate: Boolean = true): Serializable {

        //get the file upload url with upload auth token
        return withContext(Dispatchers.IO) {
            CallSyncApi.addUploadUrlAndToken(applicationContext, callRecord, baseUrl, resetDate)
        }
    }


    /**<------->method to check call details whether that record is already uploaded in storage server or not.<------>
     * */
    private fun checkCallRecordInDb(callRecord: CallRecord): Boolean {


        /**<------->check callLog id is available in database<------>*/
        if (appPreferences.isFailedCallId(callRecord.callLog.recordId.toString())) {

            /**<------->get the callRecord from local db<------>*/
            val callRecordInDb = appPreferences.getFailedCallRecord(callRecord.callLog.recordId.toString())


            /**<------->check files object stored in db or not <------>*/
            if (callRecordInDb != null) {

                // A record already marked SUCCESS with a fileId is reused, copying its upload
                // fields instead of uploading the file again.
                if (callRecordInDb.callLog.crSyncStatus == AppConstants.CloudStatus.SUCCESS.name && hasContent(
                        callRecordInDb.bucketFileId
                    )
                ) {

                    callRecord.bucketFileId = callRecordInDb.bucketFileId
                    callRecord.downloadUrl = callRecordInDb.downloadUrl
                    callRecord.callLog.crWebPath = callRecordInDb.callLog.crWebPath
                    callRecord.callLog.crSyncStatus = callRecordInDb.callLog.crSyncStatus
                    callRecord.compressedSize = callRecordInDb.compressedSize
                    callRecord.compressedFileName = callRecordInDb.compressedFileName


                    /**<------->record is already uploaded<------>*/
                    return true
                }
            } else {
                // This only logs the mismatch. The method then returns false, so the record is
                // uploaded again.
                logBuilder.append("\n >>> checkCallRecordDbWriteFailed >>> some Wrong >>> callLog id found in logged table but no callRecord found >>> callRecord:= $callRecord")
            }

        }
        return false
    }


/**<------------------------------<<-(foreground service notification methods)->>------------------------------>*/
    /**<------->foreground service method<------>*/
    private fun foregroundInfo(): ForegroundInfo {
        return ForegroundInfo(notificationId, notificationBuilder.build())
    }


    /**<------------------------------<<-(function to build notification)->>------------------------------>*/
    private fun buildNotification() {
        // The channel id must match a channel created before posting. doWork creates the default
        // channel first.
        notificationBuilder = NotificationCompat.Builder(applicationContext, "call_recording_1").apply {
            setContentTitle("Uploading call recordings")
            setTicker("Uploading")
            setContentText("uploading...")
            setSmallIcon(R.drawable.ic_notification)
            color = applicationContext.getColor(R.color.colorPrimary)
            setProgress(0, 0, true)
            // Ongoing and not auto-cancel, so the user cannot dismiss the notification while
            // uploads run.
            setOngoing(true)
            setOnlyAlertOnce(true)
            setAutoCancel(false)
        }
    }


    /**<------------------------------<<-(build upload request)->>------------------------------>*/
    @Suppress("UNCHECKED_CAST")
    private fun buildUploadRequest(callRecord: CallRecord, headers: Map<String, Any>): ANRequest<*> {
        return AndroidNetworking.request(callRecord.uploadUrl, Method.POST).run {
            setOkHttpClient(httpClient)
            addFileBody(callRecord.compressAudioFile)
            addHeaders(headers as Map<String, String>)
            /**<------->tag to identify request<------>*/
            setTag("uploadAudio")
            build()
        }
    }


    /**<------------------------------<<-(build upload headers)->>------------------------------>*/
    private fun buildUploadHeaders(callRecord: CallRecord, fileName: String, sha1Hex: String): Map<String, Any> {
        return mutableMapOf<String, Any>().apply {
            put("Authorization", callRecord.uploadAuthToken)
            put("X-Bz-File-Name", B2StringUtil.percentEncode(fileName))
            put("Content-Type", "b2/x-auto")
            // Content-Length is the file size plus 40, so a 1000-byte recording sends "1040".
            // toInt() truncates sizes above Int.MAX_VALUE.
            put("Content-Length", (callRecord.compressedSize.toInt() + 40).toString())
            put("X-Bz-Content-Sha1", sha1Hex)
        }
    }


    /**<------->methd to check need to check for available space<-------->*/
    private fun isNeedToCheckAvailableSpace(callSize: Long): Boolean {


        // check is available space already known for user or not
        if (availableBytes == -1L) {
            // -1 means free space has never been fetched in this worker, so the server must be
            // asked.
            return true
        }


        /**<------->update available space after some file is uploaded to cloud storage<------>*/
        if (uploadedBytes > -1 && uploadedBytes >= 100000000) {
            logBuilder.append("\n >>> isNeedToCheckAvailableSpace >>> uploadBytes condition true >>> uploadedBytes:= $uploadedBytes")
            uploadedBytes = -1

            return true
        }



        /**<------->check available space of current file upload<------>*/
        val updatedSize = availableBytes - callSize
        // Keeps a margin of 100000000 bytes. With 500000000 available and a 20000000-byte file,
        // the remaining 480000000 is stored and no space API call is made. With 110000000
        // available, 90000000 would remain, so the server is asked again.
        if (updatedSize > 100000000) {
            updateAvailableBytes(updatedSize)
            return false
        }


        return true
    }


/**<------------------------------<<-(function to trigger sync)->>------------------------------>*/
    /**<------->trigger sync:= sync call logs after uploading recordings<------>*/
    private fun triggerSync(mContext: Context) {

        /**<------->enable sync button<------>*/
        AppConstants.syncEnabled = true


        val networkStatus = NetworkStatus(mContext)

        if (networkStatus.isAvailable()) {

            /**<------->sync data<------>*/
            AlarmReceiver.syncCallLogs(mContext)

        } else {
            try {
                // Without network, this broadcast lets listeners refresh the call log view with
                // the new upload states.
                val updateCallLog = Intent("com.biz.callLogs.update")
                mContext.sendBroadcast(updateCallLog)
            } catch (e: Exception) {
                e.printStackTrace()
            }


            /**<------->schedule a sync work if it's not already scheduled<------>*/
            if (!WorkScheduler.isWorkScheduled(mContext, AppConstants.SyncMode.JUST_SYNC.name)) {
                // JUST_SYNC is scheduled only when not already queued. REPLACE applies only if
                // that check races with another scheduler.
                WorkScheduler.scheduleWork(mContext, AppConstants.ignoreWindowMillis, true, AppConstants.SyncMode.JUST_SYNC, ExistingWorkPolicy.REPLACE)
            }

        }
    }


    /**<------->method to sync call record with sync count updates in remote database<------>*/
    private suspend fun syncCallRecord(callRecord: CallRecord) {


        /**<------->update user's used space on server<------>*/
        val jsonObject = JSONObject()

        try {
            // update sync call count in remote db

            val apiRequestThreadPool = ApiCallThreadPool.getOrCreate(applicationContext)
            val result = apiRequestThreadPool.enqueueWithReturn(task = {
                CallSyncApi.updateSyncCount(applicationContext, callRecord, jsonObject)
            }, exceptionHandler)


            // Any answer other than "complete" (case ignored) is only logged. The upload itself
            // still counts as a success.
            if (!(result as String).equals("complete", true)) {
                logBuilder.append(" >>> update space API >> result is not as excepted,result:=$result >>> request json:=$jsonObject")
            }


        } catch (e: Exception) {
            e.printStackTrace()
            logBuilder.append("\n>>> caught exception while updating used space >>> request json:= $jsonObject >>> stackTrace:= ${Log.getStackTraceString(e)}")
            if (e is ServerError) {

                try {
                    // The server's error body is decoded with the platform default charset, so it
                    // can be logged with the record.
                    val responseData = String(e.networkResponse.data, Charset.defaultCharset())
                    logBuilder.append(" >>> response data:=$responseData").append("\n callRecord := $callRecord")


                    ErrorLogger.logError(logBuilder.toString(), e)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }

            logBuilder.append("\n")

        }
    }


/**<------------------------------<<-(update the progress)->>------------------------------>*/
    /**<------->method to update the progress<------>*/
    private fun updateProgress(total: Int, progress: Int) {


        notificationBuilder.setContentText("$progress/$total")
        // The bar is indeterminate while progress is 0, so the first record shows activity before
        // any count.
        notificationBuilder.setProgress(total, progress, progress == 0)

        // Each progress update re-posts the foreground notification, keeping the worker in the
        // foreground while it runs.
        setForegroundAsync(foregroundInfo())
    }


    /**<------------------------------<<-(upload a file to cloud storage)->>------------------------------>*/
    /* this method takes a callrecord and upload it on cloud storage*/
    internal suspend fun uploadFileOnCloudStorage(mContext: Context, callRecord: CallRecord): Any? {

        return try {

            val baseUrl = CallUtils.getCloudStorageBaseUrl(mContext)


            /**<<-- check enough space for uploading file -->>*/
            try {

                if (isNeedToCheckAvailableSpace(callRecord.compressedSize)) {


                    /**<<---------------->>check available space via avoid unnecessary api call<<---------------->>*/
                    if (availableBytes != -1L && (availableBytes < 0 || callRecord.compressedSize > availableBytes)) {

                        /**<------->log callLog which not upload because of less space<------>*/
                        callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.OUT_OF_SPACE.name
                        callLogDb.updateCallLogForRecord(callRecord)


                        // In every Triple result, the first value is 1 for an uploaded record and
                        // 0 for a failed one. awaitUploads only counts 1 as success.
                        return Triple(0, callRecord, availableBytes)

                    }


                    /**<------->start a new api call to get the available space on server <------>*/
                    val result = CallSyncApi.checkRecordingSpace(mContext, callRecord)


                    if (result is Pair<*, *>) {

                        /**<------->found available space<------>*/
                        if (result.first as Boolean && result.second is Long) {

                            /**<------->update available space<------>*/
                            updateAvailableBytes(result.second as Long - callRecord.compressedSize)
                            // A fresh server value makes the uploaded-bytes count since the last
                            // check start over.
                            uploadedBytes = -1
                        }
                        /**<------->found the out of space error<------>*/
                        else if (!(result.first as Boolean)) {

                            if (result.second is Long) {

                                /**<------->log callLog which not upload because of less space<------>*/
                                callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.OUT_OF_SPACE.name
                                callLogDb.updateCallLogForRecord(callRecord)


                                val availableSpace = result.second as Long
                                // The server's reported space is cached here, so later records in
                                // the same run fail through the cached branch without another API
                                // call.
                                updateAvailableBytes(availableSpace)
                                return Triple(0, callRecord, availableSpace)


                            } else if (result.second is String) {


                                /**<------->log callLog which not upload because of unknown error<------>*/
                                callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.SPACE_GET_FAILED.name
                                callLogDb.updateCallLogForRecord(callRecord)


                                return Triple(0, callRecord, result.second as String)

                            }

                        }
                        /**<------->wrong output<------>*/
                        else {

                            logBuilder.append("\n  uploadFileOnCloudStorage >>> isSpaceAvailable >> result output is unexpected >>> result.first :=  ${result.first} >>> result.second := ${result.second} >>> availableBytesForUpload := $availableBytes")
                        }


                    } else {

                        ErrorLogger(mContext, "code error:=${result::class.java.name}")


                        /**<------->log callLog which not upload because of unknown error<------>*/
                        callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.UPLOAD_FAILED.name
                        callLogDb.updateCallLogForRecord(callRecord)

                        return Triple(0, callRecord, Exception("some wrong happen while getting available space"))
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()


                /**<------->log callLog which not upload because of unknown error<------>*/
                callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.SPACE_GET_FAILED.name
                callLogDb.updateCallLogForRecord(callRecord)

                return Triple(0, callRecord, e)
            }


            // The upload url and token come from the storage at baseUrl. The returned value is a
            // status string ("complete" on success) before fileName is reassigned below.
            var fileName = addUploadUrlAndToken(callRecord, baseUrl)

            /**<<-- error build file path -->>*/
            if (fileName !is String) {
                /**<------->return as a failed attempt<------>*/
                return fileName
            } else {

                // A String without "complete" is an error message from the token call, and it is
                // returned as is.
                if (!fileName.contains("complete")) {
                    return fileName
                }
            }


            //build file name according to file name conditions
            fileName = try {
                CallUtils.buildCallRecordPath(mContext, callRecord.callLog, callRecord.compressedFileName)
            } catch (e: NullPointerException) {
                e.printStackTrace()


                /**<------->log callLog which not upload because of unknown error<------>*/
                callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.UPLOAD_FAILED.name
                callLogDb.updateCallLogForRecord(callRecord)

                return Triple(0, callRecord, e)
            }


            /**<------->get the sha1 hex from record file<------>*/
            val shA1Hex: String =
                try {
                    // This SHA-1 is computed once and reused for every retry, because the file
                    // does not change between attempts.
                    CallUtils.sha1Hex(callRecord.compressAudioFile)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorLogger.reportException(mContext, " CallRecordUpload >>> SHA1 filed to get >>> callRecord:=$callRecord", e, true)

                    /**<------->log callLog which not upload because of unknown error<------>*/
                    callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.UPLOAD_FAILED.name
                    callLogDb.updateCallLogForRecord(callRecord)

                    return Triple(0, callRecord, e)
                }


            /**<------->set headers<------>*/
            val headers = buildUploadHeaders(callRecord, fileName, shA1Hex)


            /**<------->count of retried upload requests<------>*/
            var requestCount = 0


            /**<------->build aap callApi Request<------>*/
            var apiRequest = buildUploadRequest(callRecord, headers)


            /**<------->call api<------>*/
            var result = apiRequest.executeForJSONObject()

            /**<------->retry the upload request on connection or server errors, at most 3 times<------>*/
            while (!result.isSuccess) {

                if (result.error != null) {

                    if (result.error.errorDetail == "connectionError") {

                        val cause = result.error.cause
                        // The socket exception is looked for on the cause of the cause, not on the
                        // error's direct cause.
                        if (cause != null && (cause.cause is SocketTimeoutException || cause.cause is SocketException || cause.cause is ConnectException)) {


                            //if network is available then reattempt for upload file
                            if (NetworkStatus(mContext).isConnected()) {
                                logBuilder.append("\n uploadFileOnCloudStorage >>> retry for upload request for callLog >> dateTime:=${callRecord.callLog.dateTime} ,toNumber:= ${callRecord.callLog.phoneNumber} >>> request:=${apiRequest} >>> reason:= SocketException occurs")
                            } else {
                                logBuilder.append("\n uploadFileOnCloudStorage >>> can't retry for upload request because of no internet connection , callLog >> dateTime:=${callRecord.callLog.dateTime} ,toNumber:= ${callRecord.callLog.phoneNumber} >>> request:=${apiRequest} >>> reason:= SocketException occurs")

                                // Without connectivity a retry would fail again, so the loop stops
                                // and the last failed result is kept.
                                break
                            }
                        }

                        else {
                            break
                        }


                    } else if (result.error.errorDetail == "responseFromServerError" && result.error.errorCode >= 401) {


                        val errorCode = result.error.errorCode


                        /**<------->reattempt for upload request for 5xx and 408 and 401 error<------>*/
                        if (errorCode == 401 || errorCode == 408 || (errorCode in 500.. 511)) {


                            /**<------->wait for 2 sec to reattempt after 5xx internal server error<------>*/
                            delay(2000)


                            //if network is available then reattempt for upload file
                            if (NetworkStatus(mContext).isConnected()) {
                                logBuilder.append("\n uploadFileOnCloudStorage >>> retry for upload request for callLog >> dateTime:=${callRecord.callLog.dateTime} ,toNumber:= ${callRecord.callLog.phoneNumber} >>> request:=${apiRequest} >>> reason:= Server error occurs >> code:= $errorCode")


                            } else {
                                logBuilder.append("\n uploadFileOnCloudStorage >>> can't retry for upload request because of no internet connection , callLog >> dateTime:=${callRecord.callLog.dateTime} ,toNumber:= ${callRecord.callLog.phoneNumber} >>> request:=${apiRequest} >>> reason:= server error >> error:=$errorCode")
                                ErrorLogger.logError(logBuilder.toString(), Exception("Storage server error while uploading file"))
                                break
                            }
                        } else {
                            ErrorLogger.logError(logBuilder.toString(), Exception("Storage server error while uploading file"))
                            break
                        }

                    } else {
                        break
                    }
                } else {
                    break
                }


                /**<------->generate new upload url token, and try upload file on cloud storage<------>*/
                val uploadToken = addUploadUrlAndToken(callRecord, baseUrl, false)

                // The token call signals success with a String containing "complete". Anything
                // else ends the retries.
                if (!(uploadToken is String && uploadToken.contains("complete"))) {
                    logBuilder.append(" \n uploadFileOnCloudStorage >>> retry for request >>> addUploadUrlAndToken failed")
                    ErrorLogger.logError(logBuilder.toString(), Exception("Storage server error while uploading file"))
                    break
                }


                /**<------->build headers<------>*/
                val uploadHeaders = buildUploadHeaders(callRecord, fileName, shA1Hex)


                /**<------->build new request with the new upload url and token<------>*/
                apiRequest = buildUploadRequest(callRecord, uploadHeaders)

                requestCount++
                if (requestCount >= 3) {
                    break
                }

                result = apiRequest.executeForJSONObject()
            }


            /**<------->return result and callRecord<------>*/
            return if (result.isSuccess) {
                val successState = result.result as JSONObject

                // A success response without fileId is still treated as a failed upload, because
                // fileId is what marks a record as stored.
                if (successState.isNull("fileId")) {

                    /**<------->log callLog which not upload because of unknown error<------>*/
                    callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.UPLOAD_FAILED.name
                    callLogDb.updateCallLogForRecord(callRecord)

                    return Triple(0, callRecord, JSONException("file id is null,response json:=$successState"))
                }
                callRecord.bucketFileId = successState.optString("fileId")

                if (!successState.isNull("contentLength")) {
                    // The server's contentLength replaces the local fileSize. That is the value
                    // later added to uploadedBytes and sent by syncCallRecord.
                    val size = successState.optString("contentLength")
                    callRecord.compressedSize = size.toLong()
                }


                /**<------->update call log for auto uploads<------>*/
                if (CallUtils.isBlankText(callRecord.callLog.companyCode)) {
                    // When the call log has no recording file name, the country code for the
                    // number is used in its place. The audio URL is built from that name.
                    callRecord.callLog.companyCode = CallUtils.fetchSimCountryCode(mContext, callRecord.callLog.phoneNumber)
                }
                callRecord.downloadUrl = CallUtils.buildAudioUrl(callRecord.callLog, callRecord.callLog.companyCode)

                callRecord.callLog.crWebPath = callRecord.downloadUrl
                callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.SUCCESS.name
                // SUCCESS is persisted together with audioUrl. checkCallRecordInDb relies on both
                // to skip re-uploading a record.
                callLogDb.updateCallLogForRecord(callRecord)


                Triple(1, callRecord, successState)
            } else {

                /**<------->log callLog which not upload because of unknown error<------>*/
                callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.UPLOAD_FAILED.name
                callLogDb.updateCallLogForRecord(callRecord)

                Triple(0, callRecord, result.error)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            ErrorLogger.logException(e)


            /**<------->log callLog which not upload because of unknown error<------>*/
            callRecord.callLog.crSyncStatus = AppConstants.CloudStatus.UPLOAD_FAILED.name
            callLogDb.updateCallLogForRecord(callRecord)

            Triple(0, callRecord, e)


        }
    }


    /**<------------------------------<<-(await until uploads all audios or got any exception in process)->>------------------------------>*/
    /* method to wait until all request are complete or any error occurs the cancellation comes */
    private suspend fun awaitUploads(): Result {

        return suspendCancellableCoroutine { continuation ->


            /**<------->upload counters<------>*/
            val counts = Ref.IntRef()
            val totalCount = Ref.IntRef()


            /**<------->start upload work, the callbacks complete the suspended coroutine<------>*/
            uploadList.ifListNotEmpty({ records ->
                CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
                    // A copy is taken so that records added during the run are not part of this
                    // pass. The removeAll below then keeps them for the next run.
                    val pendingRecords = synchronized(CallRecordingUploadManager) { records.toList() }
                    totalCount.element = pendingRecords.size
                    pendingRecords.forEachIndexed { index, callRecord ->
                        updateProgress(pendingRecords.size, index)
                        if (checkCallRecordInDb(callRecord)) {
                            // A record already uploaded earlier counts as a success, but it is not
                            // synced or added to uploadedBytes again.
                            counts.element++
                        } else {
                            val uploadResult = uploadFileOnCloudStorage(applicationContext, callRecord)
                            if (uploadResult is Triple<*, *, *> && uploadResult.first == 1) {
                                counts.element++
                                addUploadedBytes(callRecord.compressedSize)
                                syncCallRecord(callRecord)
                                SendCallUpdateBroadcast(callRecord, this@CallRecordingUploadManager).invokeSuspend()
                            }
                        }
                    }
                    // Records are removed whether they succeeded or failed, so failed ones are not
                    // retried by this worker.
                    synchronized(CallRecordingUploadManager) { uploadList.removeAll(pendingRecords) }
                    // Failed uploads (UPLOAD_FAILED, SPACE_GET_FAILED) wait for the notification's
                    // resume action, which re-queues them.
                    if (counts.element < totalCount.element) {
                        NotificationHelper(applicationContext).showResumeNotification(
                            applicationContext.getString(R.string.call_recording_upload_failed_title),
                            applicationContext.getString(R.string.call_recording_upload_failed_description),
                            CallRecordingNotificationActionService.actionIntent(applicationContext, "UploadWork"))
                    }
                    triggerSync(applicationContext)
                    // The worker reports success even when some uploads failed. Per-record status
                    // lives in the call log db.
                    continuation.resume(Result.success())
                }.apply { invokeOnCompletion { e -> if (e != null && continuation.isActive) continuation.resume(Result.failure()) } }
            },
                    onNull = { continuation.cancel() },
                    onEmpty = { continuation.resume(Result.success()) })



            /**<------->add a callBack when coroutine got cancelled<------>*/
            continuation.invokeOnCancellation { err ->

                if (logBuilder.length > 50) {
                    ErrorLogger(applicationContext, logBuilder.toString())
                    if (totalCount.element > 0) {
                        ErrorLogger(applicationContext, "UploadManager >>> Upload request counts >>> total request to upload:=${totalCount.element} & upload success count:=${counts.element}")
                    }
                }
                err?.printStackTrace()
                err?.let {
                    ErrorLogger(applicationContext,it)
                }

                /**<------->try sync records<------>*/
                if(NetworkStatus(applicationContext).isConnected()) {
                    AlarmReceiver.syncCallLogs(applicationContext)
                }
                
                continuation.resume(Result.failure())
            }

        }

    }

    override suspend fun doWork(): Result {

        /**<------->check whether an upload was requested<------>*/
        val needRequest = inputData.getBoolean("needRequest", false)


        if (!needRequest) {



            ErrorLogger(applicationContext,"CallRecordingUploadManger >>> no upload request")

            return Result.success()
        } else {

            /**<------->add channel for default notification<------>*/
            NotificationHelper.createDefaultChannel(applicationContext)


            /**<------->build notification<------>*/
            buildNotification()


            return withContext(Dispatchers.IO + exceptionHandler) {


                // An empty list returns before setForegroundAsync, so no notification is shown.
                if (uploadList.isEmpty()) {
                    ErrorLogger(applicationContext,"CallRecordingUploadManger >>> uploadList is empty")
                    return@withContext Result.success()
                }


                /**<------->set upload as foreground service<------>*/
                setForegroundAsync(foregroundInfo())



                try {
                    awaitUploads()
                } catch (e: Exception) {
                    e.printStackTrace()
                    ErrorLogger.logException(applicationContext,e, true)

                    // On failure a sync is still triggered, so the logs already uploaded reach the
                    // server.
                    launch { triggerSync(applicationContext) }

                    Result.failure()
                }
            }
        }
    }

}
