package app.api

import android.content.Context
import android.content.Intent
import app.call.util.AppPreferences
import app.call.util.CallUtils
import app.call.util.ifNotNull
import app.model.CallRecord
import app.parser.LeadParser
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.androidnetworking.error.ANError
import com.rallevo.callyzerbiz.Exception.CustomException
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CallSyncApi {
    /**
     * Uncaught failures from upload coroutines are printed and then swallowed here, so they never
     * crash the process and never reach the caller's error callback through this path.
     */
    private val exceptionHandler = CoroutineExceptionHandler() { coroutineName, throwable ->
        throwable.printStackTrace()
        try {
            // The CustomException is thrown and caught immediately, so any effect depends only on
            // its constructor.
            throw CustomException(throwable)
        } catch (e: Exception) {
        }
    }

    @Throws(JSONException::class)
    suspend fun fetchUploadUrl(
        applicationContext: Context,
        bucketId: String,
        downloadCRUrl: String?
    ): JSONObject {
        // Suspends until exactly one of the Volley listeners resumes the continuation. The
        // cancellation handler is registered first so that a cancel arriving during setup still
        // reaches it.
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { err ->
                err.ifNotNull({ th ->
                    cont.resumeWithException(th)
                }, {
                    cont.resumeWithException(Exception("CRUploadUrl >>> request coroutine suspended ,reason not found"))
                })
            }
            val cloudStorageBaseUrl =
                if (CallUtils.isBlankText(downloadCRUrl)) CallUtils.getCloudStorageBaseUrl(applicationContext) else downloadCRUrl
            val uploadUrl = cloudStorageBaseUrl + "b2_get_upload_url"
            // A fresh Throwable is passed only so the log records the current stack trace. Nothing
            // is thrown.
            ErrorLogger.d(applicationContext, "bucketId---> $bucketId", Throwable())

            val params = JSONObject().put("bucketId", bucketId)
            val jsonListener: Response.Listener<JSONObject> = Response.Listener { json ->
                json.ifNotNull({
                    // The request fails only when both uploadUrl and authorizationToken are null.
                    // A response carrying just one of them is still saved and returned.
                    if (json.isNull("uploadUrl") && json.isNull("authorizationToken")) {
                        cont.resumeWithException(JSONException("get upload url json parse failed or data is null,json:=$json"))
                    } else {
                        // Credentials are persisted before the caller resumes, so code that runs
                        // after this suspend returns can read them from AppPreferences.
                        AppPreferences.getInstance(applicationContext).saveCloudCredentials(json)
                        // The isActive guard keeps a late success from resuming a continuation
                        // that was already cancelled or completed.
                        if (cont.isActive) cont.resume(json)
                    }
                }, {
                    cont.resumeWithException(NullPointerException("get upload url request is success,but response json is null"))
                })
            }
            val errorListener = Response.ErrorListener { error ->
                CacheUrlErrorHandler(cont, uploadUrl).handleError(error)
            }
            val authToken = AuthUtils.getStorageCloudAuthToken(applicationContext)
            val jsonObjectRequest: TokenJsonObjectRequest =
                TokenJsonObjectRequest(Request.Method.POST, uploadUrl, params, jsonListener, errorListener, authToken, true)
            // The flag is passed as true here, matching the final constructor argument of the
            // request above.
            RequestHelper.wrapRequestWithFlag(applicationContext, jsonObjectRequest, true)
            VolleyQueueManager.getInstance(applicationContext).addToQueue(jsonObjectRequest)
        }
    }

    suspend fun checkDownloadUrlConnectable(
        applicationContext: Context, bucketDownloadUrl: String?
    ): Boolean {
        return suspendCancellableCoroutine { cont ->
            if (CallUtils.isBlankText(bucketDownloadUrl)) {
                // A blank URL fails immediately, without queuing a request.
                cont.resumeWithException(NullPointerException("isCRDownloadUrlCanConnect >>> downloadUrl is null or empty"))
                return@suspendCancellableCoroutine
            }
            val responseListener = Response.Listener<String> { response: String? ->
                if (response.isNullOrEmpty().not())
                    cont.resume(true)
                else
                    cont.resume(false)
            }
            val requestHelper = StringRequest(
                Request.Method.HEAD,
                bucketDownloadUrl,
                responseListener,
                BooleanErrorListener(cont, applicationContext, bucketDownloadUrl)
            )
            VolleyQueueManager.getInstance(applicationContext).addToQueue(requestHelper)
            // The handler is registered after the request is queued, so a cancellation before this
            // point is not seen by it.
            cont.invokeOnCancellation(DownloadUrlCheckErrorHandler(applicationContext, cont, bucketDownloadUrl))
        }
    }

    /*For sending Map Request*/
    suspend fun sendMapRequest(applicationContext: Context, mapRequest: Map<String, String>): JSONObject {
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(IsDccValidErrorHandler(applicationContext, mapRequest, cont))
            val responseListener = CompanyCodeResponseListener(cont)
            val errorListener = CompanyCodeErrorListener(applicationContext, cont)
            val jsonRequest = CompanyCodeRequest(mapRequest, responseListener, errorListener)
            // This call uses the default retry policy and a tag, so requests tagged
            // "ApiCallService" can be cancelled as a group through the queue.
            RequestHelper.applyDefaultRetryPolicy(jsonRequest)
            VolleyQueueManager.getInstance(applicationContext).addToQueueWithTag(jsonRequest, "ApiCallService")
        }
    }

    /*For Check Lead of MobNo is Softdeleted or not*/
    suspend fun checkLeadSoftDelete(
        applicationContext: Context, isLeadSoftDeleted: Map<String, String>
    ): JSONObject {
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(IsLeadSoftDeleteErrorHandler(applicationContext, isLeadSoftDeleted, cont))
            val responseListener = LeadSoftDeleteResponseListener(cont)
            val errorListener = LeadSoftDeleteErrorListener(applicationContext, cont)
            val authToken = AuthUtils.getAuthToken(applicationContext)
            val stringRequest = TokenStringRequest(
                Request.Method.POST,
                "https://sync.backend.example/api/call-service/mobile/isLeadSoftDelete",
                isLeadSoftDeleted,
                responseListener,
                errorListener,
                authToken
            )
            RequestHelper.wrapRequest(applicationContext, stringRequest)
            VolleyQueueManager.getInstance(applicationContext).addToQueue(stringRequest)
        }
    }

    /*To Check Available Recording Space*/
    suspend fun checkRecordingSpace(
        applicationContext: Context,
        callRecord: CallRecord
    ): Any {
        return suspendCancellableCoroutine { cont ->
            if (CallUtils.isBlankText(callRecord.getCallLog().getMobileNumber())) {
                // The result type is Any. Failures come back as a Pair of false and a reason
                // string instead of as an exception.
                cont.resume(false to "mobileNo is null")
            } else {
                // The code is derived from the mobile number. A blank result stops the request
                // before anything is sent.
                val companyCode = CallUtils.findCountryCode(applicationContext, callRecord.getCallLog().getMobileNumber())
                if (CallUtils.isBlankText(companyCode)) {
                    cont.resume(false to "Company Code is null")
                } else {
                    // This mutates the passed record, filling its company code only when it is
                    // blank. An existing value is kept even if it differs from the derived one.
                    if (CallUtils.isBlankText(callRecord.getCallLog().getCompanyCode())) callRecord.getCallLog().setCompanyCode(companyCode)
                    val mapRequest: Map<String, String> =
                        mapOf("companyCode" to companyCode!!, "mobile" to callRecord.getCallLog().getMobileNumber())
                    val responseListener = RecordingSpaceResponseListener(cont, callRecord)
                    val errorListener: Response.ErrorListener = RecordingSpaceErrorListener(applicationContext, cont)
                    val authToken = AuthUtils.getAuthToken(applicationContext)
                    val stringRequest: TokenStringRequest = TokenStringRequest(
                        Request.Method.POST,
                        "https://sync.backend.example/api/call-service/mobile/getRecordingAvailableSpace",
                        mapRequest,
                        responseListener,
                        errorListener,
                        authToken
                    )
                    RequestHelper.wrapRequest(applicationContext, stringRequest)
                    VolleyQueueManager.getInstance(applicationContext).addToQueue(stringRequest)
                    // The cancel handler is attached only on the branch that sends a request. The
                    // early-return branches resume synchronously and need none.
                    cont.invokeOnCancellation(SpaceCheckCancelHandler(cont))
                }
            }
        }
    }

    suspend fun saveDeviceSettings(applicationContext: Context, deviceSettings: Map<String, String>): Boolean {
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(SaveDeviceSettingsCancelHandler(applicationContext, cont, deviceSettings))
            val responseListener = SaveDeviceSettingsResponseListener(cont, applicationContext)
            val errorListener = SaveDeviceSettingsErrorListener(applicationContext, deviceSettings, cont)
            val authToken = AuthUtils.getAuthToken(applicationContext)
            val stringRequest = TokenStringRequest(
                Request.Method.POST,
                "https://sync.backend.example/api/call-service/mobile/saveDeviceSettingsInfo",
                deviceSettings,
                responseListener,
                errorListener,
                authToken
            )
            RequestHelper.wrapRequest(applicationContext, stringRequest)
            VolleyQueueManager.getInstance(applicationContext).addToQueue(stringRequest)
        }
    }

    suspend fun saveLeadNote(applicationContext: Context, jsonObject: JSONObject): JSONObject {
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(SaveLeadNoteExceptionHandler(cont))
            val responseListener = SaveLeadNoteResponseListener(cont)
            val errorListener = SaveLeadNoteErrorListener(applicationContext, cont)
            val authToken = AuthUtils.getAuthToken(applicationContext)
            val jsonObjectRequest = TokenJsonObjectRequest(
                Request.Method.POST,
                "https://sync.backend.example/api/call-service/mobile/save/leadNote",
                jsonObject,
                responseListener,
                errorListener,
                authToken
            )
            RequestHelper.wrapJsonObjectRequest(applicationContext, jsonObjectRequest)
            VolleyQueueManager.getInstance(applicationContext).addToQueue(jsonObjectRequest)
        }
    }

    /*
  For syncing call log data.
  */
    suspend fun syncCallLogs(context: Context, requests: JSONArray) = suspendCancellableCoroutine<JSONObject> { cancellableContinuation ->
        cancellableContinuation.invokeOnCancellation(SyncCallLogExceptionHandler(context, cancellableContinuation))

        val tokenJsonArrayRequest = TokenJsonArrayRequest(
            Request.Method.POST,
            "https://sync.backend.example/api/call-service/mobile/calls/sync",
            requests,
            SyncCallLogResponseListener(context, cancellableContinuation, requests),
            SyncErrorListener(context, requests, cancellableContinuation),
            AuthUtils.getAuthToken(context)
        )

        RequestHelper.wrapJsonArrayRequest(context, tokenJsonArrayRequest)
        VolleyQueueManager.getInstance(context).addToQueue(tokenJsonArrayRequest)
    }

    suspend fun syncSingleCallLog(context: Context, requests: JSONArray) = suspendCancellableCoroutine<String> { cancellableContinuation ->
        val listener = Response.Listener<JSONArray> { response ->
            val responseLog = "syncSingleCallLog: response:=$response"
            response.ifNotNull({ mResponse ->
                // Lead updates from the sync response are applied off the main thread
                Thread {
                    try {
                        // Only the first element of the response array is read. A missing "data"
                        // key or an unexpected type throws, and the catch below swallows it, so no
                        // lead update and no broadcast happen.
                        val mobileObj = (mResponse[0] as JSONObject).get("data") as JSONObject
                        val isLead = mobileObj.has("leadName") && mobileObj.isNull("leadName")
                            .not()
                        var leadObj: JSONObject? = null
                        var keyName: JSONArray? = null
                        if (isLead) {
                            leadObj = mobileObj.getJSONObject("leadName")
                            keyName = leadObj.names()
                        }
                        val doCallLogsMatch = mobileObj != null

                        var isSuccessUpdated = false
                        val isDuplicate =
                            mobileObj?.has("duplicateCalls") == true && mobileObj.isNull("duplicateCalls")
                                .not()
                        val duplicateMain = if (isDuplicate) mobileObj.getJSONObject("duplicateCalls") else null
                        if (mobileObj != null) {
                            for (index in 0 until requests.length()) {
                                val requestObj = requests.get(index) as JSONObject
                                // Leads are processed only when the response has both a non-null
                                // leadName and a non-null duplicateCalls object, and the request
                                // entry has non-null callLogs.
                                if (isLead && keyName != null && leadObj != null && doCallLogsMatch && duplicateMain != null && requestObj.has(
                                        "callLogs"
                                    ) && requestObj.isNull("callLogs").not()
                                ) {
                                    val leadUpdated = LeadParser.processLeadOnSyncResponse(
                                        context, mobileObj, requestObj, duplicateMain, keyName, leadObj
                                    )
                                    // Once any request entry reports an update, the flag stays
                                    // true. Later entries are still processed, but they cannot
                                    // reset it.
                                    if (isSuccessUpdated.not()) {
                                        isSuccessUpdated = leadUpdated
                                    }
                                }
                            }
                            if (isSuccessUpdated) {
                                try {
                                    // The broadcast goes out at most once per response, and only
                                    // if at least one lead was updated.
                                    context.sendBroadcast(Intent("com.biz.callLogs.update"))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }.start()
            }, {})
            // The caller resumes with "complete" as soon as any response arrives, including a null
            // one. The lead updates on the background thread may still be running, or may fail
            // silently, after this returns.
            cancellableContinuation.resume("complete")
        }

        val tokenJsonArrayRequest = TokenJsonArrayRequest(
            Request.Method.POST,
            "https://sync.backend.example/api/call-service/mobile/calls/sync",
            requests,
            listener,
            SyncCallLogErrorHandler(context, requests, cancellableContinuation),
            AuthUtils.getAuthToken(context)
        )

        RequestHelper.wrapJsonArrayRequest(context, tokenJsonArrayRequest)
        VolleyQueueManager.getInstance(context).addToQueue(tokenJsonArrayRequest)

        // Unlike the other calls, the cancellation handler is registered after the request is
        // queued.
        cancellableContinuation.invokeOnCancellation {
            it?.printStackTrace()
            cancellableContinuation.resumeWithException(it ?: Exception("syncSingleCallLog >>> suspend cancellation with null error"))
        }
    }

    fun uploadFilesAsync(
        context: Context,
        companyCode: String,
        mobileNo: String,
        jsonObject: JSONArray,
        fileData: MutableList<File>,
        listener: RequestHelper.SuccessCallback<JSONObject>,
        errorListener: RequestHelper.ErrorCallback<ANError>,
        uploadAttempt: Int
    ): Job = CoroutineScope(Dispatchers.IO + exceptionHandler)
        .launch {
            UploadRecordingCoroutine(
                context,
                companyCode,
                mobileNo,
                jsonObject,
                fileData,
                uploadAttempt,
                listener,
                errorListener,
            )
        }

    /*
    Handles a failed upload url request*/
    private class CacheUrlErrorHandler(
        private val cont: CancellableContinuation<JSONObject>,
        private val url: String
    ) {
        fun handleError(error: VolleyError) {
            error.printStackTrace()
            if (error.networkResponse != null) {
                val responseUrl = url
                val reason = String(
                    error.networkResponse.data,
                    HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8")
                )
                val errorMsg = "getCRUploadUrl: error reason:=$reason,\t url:=$responseUrl"
                var isHandled = false
                reason.ifNotNull({
                    isHandled = true
                    try {
                        // An HTTP error whose body parses as JSON is handed to the caller as a
                        // normal result, not as an exception. Callers must inspect the returned
                        // object to tell an error from upload data.
                        val jsonObj = JSONObject(it.toString())
                        if (cont.isActive)
                            cont.resume(jsonObj)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        cont.resumeWithException(Exception("json parser error,response:=$it", e))
                    }
                }, {})
                // Once a body was present, parsing has already resumed or failed the continuation.
                // Returning here avoids resuming it a second time.
                if (isHandled) return
            }
            // This is reached only when Volley gives no network response, such as a timeout or no
            // connection.
            cont.resumeWithException(
                Exception(
                    " CRUploadUrl >>> request is failed with null error response",
                    error
                )
            )
        }
    }
}
