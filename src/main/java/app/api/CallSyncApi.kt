/*
 * Wraps the app's Volley HTTP calls in suspend functions. Most of them open a
 * suspendCancellableCoroutine, build a request whose listener and error listener hold the
 * continuation, queue it, and resume with parsed JSON, a Boolean, a text or a (Boolean, value)
 * pair. The listener and handler classes nested here are the shared callbacks: response listeners
 * parse the body, error listeners log through the top-level handleError and fail the continuation,
 * and cancellation handlers report the cause. Cloud storage calls fetch an upload URL and token
 * and check that a download URL answers, while backend calls check company codes, lead state and
 * recording space, save settings and notes, and sync call logs.
 */
package app.api

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.provider.Settings
import app.call.util.AppPreferences
import app.call.util.CallUtils
import app.call.util.ifNotNull
import app.model.CallRecord
import app.parser.LeadParser
import com.android.volley.ClientError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.androidnetworking.error.ANError
import com.rallevo.callyzerbiz.Exception.CustomException
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import java.io.File
import java.nio.charset.Charset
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

/**
 * Keeps no per-call state: each request's continuation is handed to its own listener objects, so
 * concurrent calls never share a continuation through this object.
 */
@SuppressLint("BooleanMethodIsAlwaysInverted")
object CallSyncApi {


    /**
     * Puts the object's name at the head of the text that DownloadUrlNullErrorCallback logs.
     */
    private val TAG = "CallSyncApi"


    /**
     * Posts company_code, latest_version and the base URL as form fields and resumes with the
     * JSONObject of the answer. A non-JSON body, a null body, a Volley error or a cancellation
     * fails the call with that exception, so callers must catch rather than test for null.
     */
    suspend fun isDccValid(context:Context,dccNumber:String,versionCode:String):Any?{
        val baseUrl = ApiUrls.callyzerBaseUrl
        val url = ApiUrls.isValidCompanyCodeApi

        return suspendCancellableCoroutine { continuation ->

            val companyParams = mapOf("company_code" to dccNumber,
                "latest_version" to versionCode,
                "globalurl" to baseUrl)

            // CompanyCodeRequest always posts to ApiUrls.isValidCompanyCodeApi; the url handed to
            // addRequestToQueue below does not change where the form goes.
            val request = CompanyCodeRequest(
                params = companyParams,
                listener = CompanyCodeResponseListener<Any>(continuation),
                errorListener = CompanyCodeErrorListener(context,continuation)
            )
            // Registered before the request is queued, so a cancellation at any point after this
            // reports the company params through IsDccValidErrorHandler.
            continuation.invokeOnCancellation(IsDccValidErrorHandler(context,companyParams,continuation))

            CallYzerApp.addRequestToQueue(
                url,
                request,
                continuation,
                context,
                "isCompanyCodeValid"
            )
        }
    }


    /**
     * Posts the caller's params as form fields to the lead soft-delete API and resumes with the
     * parsed JSONObject; parse errors, null bodies, Volley errors and cancellation all end as a
     * thrown exception.
     */
    suspend fun checkIfNumberIsProspectOwner(context: Context,params:Map<String,String>):Any{
        return suspendCancellableCoroutine { continuation ->
            val apiUrl=ApiUrls.isLeadSoftDeleteApi
            val request=object: HeaderApiRequest(Request.Method.POST,
                apiUrl,
                LeadSoftDeleteResponseListener<Any>(continuation),
                LeadSoftDeleteErrorListener(context,continuation)){

                // The map is cast, not copied, so Volley's form body is the caller's own map.
                override fun getParams(): MutableMap<String, String> = (params as MutableMap<String, String>)
            }

            continuation.invokeOnCancellation(IsLeadSoftDeleteErrorHandler(context,params,continuation))
            CallYzerApp.addRequestToQueue(apiUrl,request,continuation,context, "isLeadSoftDelete")
        }
    }


    /**
     * Used by checkDownloadUrlConnectable: every failure of its HEAD request becomes a false
     * result rather than an exception, so an unreachable URL reads as a plain no.
     */
    internal class BooleanErrorListener(private val continuation: CancellableContinuation<Boolean>,
                                        private val context: Context,
                                        private val url: String):
        Response.ErrorListener{
        override fun onErrorResponse(error: VolleyError?) {
            // DownloadUrlErrorCallback takes the non-null error and DownloadUrlNullErrorCallback
            // takes no argument; both resume with false.
            ifNotNull(error,DownloadUrlErrorCallback(continuation),DownloadUrlNullErrorCallback(context,url,continuation))
        }

    }


    /**
     * Form POST whose target is fixed to the company code API; only the params vary, which is how
     * sendMapRequest reuses it for any map.
     */
    private class CompanyCodeRequest(private val params:Map<String,String>,
                             listener: CompanyCodeResponseListener<*>,
                             errorListener: CompanyCodeErrorListener
                             ):StringRequest(
        Request.Method.POST,
        ApiUrls.isValidCompanyCodeApi,
        listener,
        errorListener){
        override fun getParams(): Map<String, String> {
            return params
        }

    }


    /**
     * Response side shared by isDccValid and sendMapRequest; it owns no state beyond the
     * continuation it finishes.
     */
    internal class CompanyCodeResponseListener<T>(private val continuation: CancellableContinuation<JSONObject>):
        Response.Listener<String>{
        override fun onResponse(response: String?) {
            // ResponseJsonParser gets the body as a non-null String, while NullResponseHandler
            // takes no argument and so handles a missing body.
            ifNotNull(response,ResponseJsonParser(continuation),NullResponseHandler(continuation))
        }

        internal class ResponseJsonParser(private val continuation: CancellableContinuation<JSONObject>):
            (String) -> Unit{
            override fun invoke(res: String) {
                Logger.log("isDccValid >>> response >>> api response is $res")
                // JSONObject(res) throws JSONException when the body is not valid JSON. The
                // continuation is then failed with that exception.
                try {
                    continuation.resumeWith(Result.success(JSONObject(res)))
                } catch (e: JSONException) {
                    continuation.resumeWith(Result.failure(e))
                }
            }
        }

        internal class NullResponseHandler(private val continuation: CancellableContinuation<JSONObject>):
            () -> Unit{
            override fun invoke() {
                Logger.log("isDccValid >>> response >>> response is null")
                // A missing body fails the call with a NullPointerException carrying this message,
                // rather than resuming with an empty object.
                continuation.resumeWith(Result.failure(NullPointerException("isDccValid >>> response >>> response is null")))
            }
        }
    }

    internal class CompanyCodeErrorListener(private val context: Context,
                                                     private val continuation: CancellableContinuation<JSONObject>):
        Response.ErrorListener{
        /**
         * Error side shared by isDccValid and sendMapRequest.
         */
        override fun onErrorResponse(error: VolleyError) {

            Logger.log("isDccValid: api response >>> error := ${error.message}")

            // Logged before resuming, so the server's error body is recorded even when the
            // caller's coroutine is already gone.
            handleError(context,error, ApiUrls.isValidCompanyCodeApi)

            continuation.resumeWith(Result.failure(error))
        }

    }


    /**
     * Cancellation callback for isDccValid and sendMapRequest; its two nested handlers split on
     * whether a cause was given, and both resume the continuation with a failure.
     */
    internal class IsDccValidErrorHandler(private val context: Context,
                                          private val params: Map<String, String>,
                                          private val continuation: CancellableContinuation<JSONObject>):
        (Throwable?) -> Unit{
        override fun invoke(it: Throwable?) {
            ifNotNull(it, CancelWithExceptionHandler(context, params, continuation), CancelWithoutExceptionHandler(continuation))
        }

        internal class CancelWithExceptionHandler(private val context: Context,
                                                  private val params: Map<String, String>,
                                                  private val continuation: CancellableContinuation<JSONObject>):
            (Throwable) -> Unit{
            override fun invoke(exception: Throwable) {
                exception.printStackTrace()
                // The message carries the full params map, so the company code and version sent
                // appear in the report.
                ErrorLogger.reportException(context,"isDccValid >>> coroutine cancelled with these params := $params" +
                        ",exception message := ${exception.message}", exception, true)
                continuation.resumeWith(Result.failure(exception))
            }
        }

        internal class CancelWithoutExceptionHandler(private val continuation: CancellableContinuation<JSONObject>):
            () -> Unit{
            override fun invoke() {
                Logger.log(" isDccValid >>> coroutine cancelled but no exception caught.")
                // Without a cause, a plain Exception with this text stands in so the continuation
                // still fails instead of staying suspended.
                continuation.resumeWith(Result.failure(java.lang.Exception(" isDccValid >>> coroutine cancelled but no exception caught.")))
            }
        }
    }


    /**
     * Error path of the HEAD check: it logs and answers false instead of throwing.
     */
    internal class DownloadUrlErrorCallback(private val continuation: CancellableContinuation<Boolean>):
        (VolleyError) -> Unit{
        override fun invoke(it: VolleyError) {
            Logger.log("CallSyncService >>> API >>> onError:= $it")
            // The isActive guard avoids a second resume; resuming a continuation that was already
            // resumed throws IllegalStateException.
            if (continuation.isActive) { continuation.resumeWith(Result.success(false)) }
        }
    }

    internal class DownloadUrlNullErrorCallback(private val context: Context,
                                                private val url: String,
                                                private val continuation: CancellableContinuation<Boolean>):
        () -> Unit{
        override fun invoke() {
            Logger.log("CallSyncService >>> API >>> onError:= error e is null")
            // The url checked is written into the error text, since no VolleyError exists to
            // describe the failure.
            ErrorLogger(context,"$TAG >> downloadUrl >> onError >> key := $url >> " +
                    "url catch exception without any exception on error, hence can't proceed uploading")

            if (continuation.isActive) { continuation.resumeWith(Result.success(false)) }
        }
    }


    /**
     * Response side shared by checkIfNumberIsProspectOwner and checkLeadSoftDelete; it works like
     * CompanyCodeResponseListener, with isLeadSoftDelete in its log text.
     */
    internal class LeadSoftDeleteResponseListener<T>(private val continuation: CancellableContinuation<JSONObject>) :
        Response.Listener<String> {
        override fun onResponse(response: String?) {
            ifNotNull(response,LeadSoftDeleteJsonParser(continuation),LeadSoftDeleteNullHandler(continuation))
        }

        internal class LeadSoftDeleteJsonParser(private val continuation: CancellableContinuation<JSONObject>):
            (String) -> Unit{
            override fun invoke(res: String) {
                Logger.log("isLeadSoftDelete >>> response >>> api response is $res")
                // A body that is not JSON throws JSONException here, which fails the
                // continuation.
                try {
                    continuation.resumeWith(Result.success(JSONObject(res)))
                } catch (e: JSONException) {
                    continuation.resumeWith(Result.failure(e))
                }
            }
        }

        internal class LeadSoftDeleteNullHandler(private val continuation: CancellableContinuation<JSONObject>):
            () -> Unit{
            override fun invoke() {
                Logger.log("isLeadSoftDelete >>> response >>> response is null")
                // A null body fails with a NullPointerException rather than resuming with an empty
                // object.
                continuation.resumeWith(Result.failure(NullPointerException("isLeadSoftDelete >>> response >>> response is null")))
            }
        }
    }

    /**
     * Error side shared by checkIfNumberIsProspectOwner and checkLeadSoftDelete.
     */
    internal class LeadSoftDeleteErrorListener(private val context: Context,
                                                    private val continuation: CancellableContinuation<JSONObject>):
        Response.ErrorListener{
        override fun onErrorResponse(error: VolleyError) {

            Logger.log("isLeadSoftDelete: api response >>> error := ${error.message}")

            // Logs the error body under the soft-delete API URL, even for checkLeadSoftDelete,
            // which posts to a path built from backend.url.
            handleError(context,error, ApiUrls.isLeadSoftDeleteApi)

            continuation.resumeWith(kotlin.Result.failure(error))
        }

    }



    /**
     * Cancellation callback for the two soft-delete calls; it reports the params when a cause
     * exists and always fails the continuation.
     */
    internal class IsLeadSoftDeleteErrorHandler(private val context: Context,
                                                private val params: Map<String, String>,
                                                private val continuation: CancellableContinuation<JSONObject>):
        (Throwable?) -> Unit{
        override fun invoke(it: Throwable?) {
            ifNotNull(it, LeadSoftDeleteExceptionHandler(context, params, continuation), LeadSoftDeleteMissingExceptionHandler(continuation))
        }

        internal class LeadSoftDeleteExceptionHandler(private val context: Context,
                                                      private val params: Map<String, String>,
                                                      private val continuation: CancellableContinuation<JSONObject>):
            (Throwable) -> Unit{
            override fun invoke(exception: Throwable) {
                exception.printStackTrace()
                ErrorLogger.reportException(context,"isLeadSoftDelete >>> coroutine cancelled with these params := $params" +
                        ",exception message := ${exception.message}", exception, true)
                continuation.resumeWith(Result.failure(exception))
            }
        }

        internal class LeadSoftDeleteMissingExceptionHandler(private val continuation: CancellableContinuation<JSONObject>):
            () -> Unit{
            override fun invoke() {
                Logger.log(" isLeadSoftDelete >>> coroutine cancelled but no exception caught.")
                continuation.resumeWith(Result.failure(java.lang.Exception(" isLeadSoftDelete >>> coroutine cancelled but no exception caught.")))
            }
        }
    }


    /**
     * Asks the server how much recording space is left and compares it with the record's
     * compressed size; the result is a (canUpload, space) pair, or (false, reason text) when the
     * data is missing.
     */
    suspend fun isSpaceAvailableToUploadCR(context: Context, callRecord: CallRecord): Any {

        // Token and ANDROID_ID are read before suspending, so both are fixed for this request even
        // if they change meanwhile.
        val params = mapOf("access_token" to AuthUtils.getAuthToken(context),
            "device_id" to Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))

        return suspendCancellableCoroutine { continuation ->

            val request=object: HeaderApiRequest(Request.Method.POST,
                ApiUrls.getRecordingAvailableSpaceApi,
                RecordingSpaceResponseListener<Pair<Boolean,Any>>(continuation,callRecord),
                RecordingSpaceErrorListener(context,continuation)){

                override fun getParams(): MutableMap<String, String> = (params as MutableMap<String, String>)
            }
            // Registered before queueing so cancellation during the request still ends the call
            // with a failure.
            continuation.invokeOnCancellation(SpaceCheckCancelHandler(continuation))
            CallYzerApp.addRequestToQueue(ApiUrls.getRecordingAvailableSpaceApi,request,continuation,context, "getRecordingAvailableSpace")
        }

    }


    /**
     * Cancellation callback for isSpaceAvailableToUploadCR and checkRecordingSpace; unlike the
     * other handlers it only prints and fails, without sending a report.
     */
    private class SpaceCheckCancelHandler(private val continuation: CancellableContinuation<Any>):
        (Throwable?) -> Unit{
        override fun invoke(it: Throwable?) {
            if (it != null){
                it.printStackTrace()
                continuation.resumeWith(Result.failure(it))
            }else{
                // "$CallSyncApi" interpolates the object's default toString, the class name plus a
                // hash code.
                Logger.log("$CallSyncApi >>> isSpaceAvailableToUploadCR >>> invokeOnCancellation >>> no error caught")
                continuation.resumeWith(Result.failure(Exception("isSpaceAvailableToUploadCR >>> invokeOnCancellation >>> no error caught")))
            }
        }
    }


    /**
     * Shared by isSpaceAvailableToUploadCR and checkRecordingSpace; the callRecord is kept only to
     * read its compressed size when the answer comes.
     */
    private class RecordingSpaceResponseListener<T>(
        private val continuation: CancellableContinuation<Any>,
        private val callRecord: CallRecord):
        Response.Listener<String>{
        override fun onResponse(response: String?) {
            // The body is parsed before the null test, so RecordingSpaceJsonHandler only ever sees
            // a parsed object, and a null body goes to RecordingSpaceNoDataHandler.
            ifNotNull(response?.let { JSONObject(it) },RecordingSpaceJsonHandler(continuation,callRecord),RecordingSpaceNoDataHandler(continuation))
        }

        internal class RecordingSpaceJsonHandler(
            private val continuation: CancellableContinuation<Any>,
            private val callRecord: CallRecord):
            (JSONObject) -> Unit{
            override fun invoke(json: JSONObject) {
                // isNull is true both when "data" is absent and when it holds JSON null; either
                // way the call succeeds with (false, text) rather than failing.
                if (json.isNull("data")){
                    Logger.error("$CallSyncApi >>> isSpaceAvailableToUploadCR >>>" +
                            " response>>> Call Succeed but no space data found :- $json")
                    if (continuation.isActive){
                        continuation.resumeWith(
                            Result.success(false to "Status request success but no data found,response:=$json"))
                    }
                }else{
                    // The space arrives as text and toLong throws NumberFormatException on
                    // non-numeric data; this handler does not catch it.
                    val space = json.optString("data").toLong()
                    val recordTime = callRecord.compressedSize
                    // Example: data "5000000" and compressedSize 4200000 give canUpload true and a
                    // result of (true, 5000000); equal values give false, since the test is
                    // strict.
                    val canUpload = recordTime < space
                    Logger.log("$CallSyncApi >>> isSpaceAvailableToUploadCR >>> " +
                            "response>>> space = $space recordTime  = $recordTime space available:$canUpload")
                    if (continuation.isActive){
                        continuation.resumeWith(Result.success(canUpload to space))
                    }
                }
            }
        }

        /**
         * A null body is still a success with false, so callers test the pair's first value
         * instead of catching an exception.
         */
        internal class RecordingSpaceNoDataHandler(
            private val continuation: CancellableContinuation<Any>):
            () -> Unit{
            override fun invoke() {
                if (continuation.isActive){
                    continuation.resumeWith(Result.success(false to "Status request success but response data is null"))
                }
            }
        }

    }


    /**
     * Reads the error body for two server codes, each logged with its own message and ended at
     * once; every other error logs a message and fails the continuation below.
     */
    private class RecordingSpaceErrorListener(private val context: Context,
                                              private val continuation: CancellableContinuation<Any>):
        Response.ErrorListener{
        override fun onErrorResponse(error: VolleyError?) {
            // Logs the raw error first, so the body is recorded whichever branch follows.
            handleError(context,error, ApiUrls.getRecordingAvailableSpaceApi)

            // Only a 400 ClientError is inspected here; its body is decoded with the platform
            // charset, which is UTF-8 on Android.
            val message: String = if (error is ClientError && error.networkResponse.statusCode == 400) {
                val errorData = error.networkResponse.data
                val charset = Charset.defaultCharset()
                val errorBody = String(errorData, charset)

                try {
                    val jsonObject = JSONObject(errorBody)
                    val errorCode = jsonObject.optString("errorCode")
                    // errorCode "0" on a 400 logs the server's message and fails at once; the
                    // return skips the shared resume at the end, which would resume a second time.
                    if (errorCode == "0") {
                        ErrorLogger(context,jsonObject.optString("message"))
                        continuation.resumeWith(Result.failure(error))
                        return
                    } else {
                        "" + error.message
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A body that is not JSON is reported with its text and falls through to the
                    // shared failure below.
                    ErrorLogger.reportException(context,"Caught JsonException on isSpaceAvailable >>> response:=$errorBody", e, true)
                    "" + error.message
                }

            } else if (error is ServerError) {
                // ServerError is Volley's 5xx case; here errorCode "3" ends the call the same way
                // "0" does for 400.
                val errorData = error.networkResponse.data
                val charset = Charset.defaultCharset()
                val errorBody = String(errorData, charset)

                try {
                    val jsonObject = JSONObject(errorBody)
                    val errorCode = jsonObject.optString("errorCode")
                    if (errorCode == "3") {
                        ErrorLogger(context,jsonObject.optString("message"))
                        continuation.resumeWith(Result.failure(error))
                        return
                    }else{
                        "" + error.message
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    ErrorLogger.reportException(context,"Caught JsonException on isSpaceAvailable >>> response:=$errorBody", e, true)
                    "" + error.message
                }
            }else "" + error?.message

            // The message only feeds this log line; the failure below carries the VolleyError
            // itself.
            Logger.log("$CallSyncApi error message := $message")
            if (continuation.isActive){
                // A null error still fails the call, with a new Exception, so the caller never
                // gets a success from this listener.
                continuation.resumeWith(kotlin.Result.failure(error
                    ?: Exception("Available space Api request is failed but no Error found on API request")))
            }

        }

    }


    /**
     * Cancellation handler for saveDeviceSettings.
     */
    class SaveDeviceSettingsCancelHandler(private val context: Context,
                                          private val continuation: CancellableContinuation<Boolean>,
                                          private val params: Map<String, String>):
        (Throwable?) -> Unit{
        override fun invoke(it: Throwable?) {
            // The flag is saved before failing, so need_to_update_device_settings stays true and a
            // later run can see the settings were not saved.
            AppPreferences.getInstance(context)
                .saveBoolean("need_to_update_device_settings",true)
            if (it != null){
                it.printStackTrace()
                ErrorLogger.logException(context,"saveDeviceSettings >>> api suspend coroutine cancel >>>" +
                        " params := $params",it)
                continuation.resumeWith(kotlin.Result.failure(it))
            }else{
                continuation.resumeWith(kotlin.Result.failure(Exception("saveDeviceSettings >>>" +
                        " api suspend coroutine cancel >>> without any exception >>> params:= $params")))
            }
        }
    }



    /**
     * Context element of uploadFilesAsync's scope; any throwable left uncaught by an upload
     * coroutine reaches this handler and its stack trace is printed.
     */
    private val exceptionHandler = CoroutineExceptionHandler() { coroutineName, throwable ->
        throwable.printStackTrace()
        try {
            throw CustomException(throwable)
        } catch (e: Exception) {
        }
    }

    /**
     * Posts {"bucketId": bucketId} to the storage API with the storage auth token and resumes with
     * the JSON answer, after saving it as cloud credentials. HTTP errors go to
     * CacheUrlErrorHandler, which may resume with the error body as a success.
     */
    @Throws(JSONException::class)
    suspend fun fetchUploadUrl(
        applicationContext: Context,
        bucketId: String,
        downloadCRUrl: String?
    ): JSONObject {
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { err ->
                err.ifNotNull({ th ->
                    cont.resumeWithException(th)
                }, {
                    cont.resumeWithException(Exception("CRUploadUrl >>> request coroutine suspended ,reason not found"))
                })
            }
            // A blank downloadCRUrl falls back to the stored storage base; the path is appended as
            // is, so the base must end with its own separator.
            val cloudStorageBaseUrl =
                if (CallUtils.isBlankText(downloadCRUrl)) CallUtils.getCloudStorageBaseUrl(applicationContext) else downloadCRUrl
            val uploadUrl = cloudStorageBaseUrl + "b2_get_upload_url"
            // Records the bucketId through the exception log, with a fresh Throwable for the stack
            // trace.
            ErrorLogger.logException(applicationContext, "bucketId---> $bucketId", Throwable())

            val params = JSONObject().put("bucketId", bucketId)
            val jsonListener: Response.Listener<JSONObject> = Response.Listener { json ->
                json.ifNotNull({
                    // Fails only when both fields are null; with just one present, the JSON is
                    // still saved and returned, and addUploadUrlAndToken then checks each field on
                    // its own.
                    if (json.isNull("uploadUrl") && json.isNull("authorizationToken")) {
                        cont.resumeWithException(JSONException("get upload url json parse failed or data is null,json:=$json"))
                    } else {
                        AppPreferences.getInstance(applicationContext).saveCloudCredentials(json)
                        // Guarded, so a continuation already ended by cancellation is not resumed
                        // again.
                        if (cont.isActive) cont.resume(json)
                    }
                }, {
                    cont.resumeWithException(NullPointerException("get upload url request is success,but response json is null"))
                })
            }
            val errorListener = Response.ErrorListener { error ->
                CacheUrlErrorHandler(cont, uploadUrl).handleError(error)
            }
            // The storage token, not the backend user token, authorizes this request.
            val authToken = AuthUtils.getStorageCloudAuthToken(applicationContext)
            val jsonObjectRequest: TokenJsonObjectRequest =
                TokenJsonObjectRequest(Request.Method.POST, uploadUrl, params, jsonListener, errorListener, authToken, true)
            RequestHelper.wrapRequestWithFlag(applicationContext, jsonObjectRequest, true)
            VolleyQueueManager.getInstance(applicationContext).addToQueue(jsonObjectRequest)
        }
    }

    /**
     * Sends a HEAD request to the download URL and resumes true on any success answer; every error
     * becomes false through BooleanErrorListener, and only a blank URL or a cancellation throws.
     */
    suspend fun checkDownloadUrlConnectable(
        applicationContext: Context, bucketDownloadUrl: String?
    ): Boolean {
        return suspendCancellableCoroutine { cont ->
            if (CallUtils.isBlankText(bucketDownloadUrl)) {
                cont.resumeWithException(NullPointerException("isCRDownloadUrlCanConnect >>> downloadUrl is null or empty"))
                return@suspendCancellableCoroutine
            }
            // A HEAD answer carries no body: any successful answer means the file is there.
            val responseListener = Response.Listener<String> { response: String? ->
                cont.resume(true)
            }
            val requestHelper = StringRequest(
                Request.Method.HEAD,
                bucketDownloadUrl,
                responseListener,
                BooleanErrorListener(cont, applicationContext, bucketDownloadUrl!!)
            )
            VolleyQueueManager.getInstance(applicationContext).addToQueue(requestHelper)
            // Registered after the request is queued.
            cont.invokeOnCancellation(DownloadUrlCheckErrorHandler(applicationContext, cont, bucketDownloadUrl))
        }
    }

    /*For sending Map Request*/
    suspend fun sendMapRequest(applicationContext: Context, mapRequest: Map<String, String>): JSONObject {
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(IsDccValidErrorHandler(applicationContext, mapRequest, cont))
            val responseListener = CompanyCodeResponseListener<Any>(cont)
            val errorListener = CompanyCodeErrorListener(applicationContext, cont)
            val jsonRequest = CompanyCodeRequest(mapRequest, responseListener, errorListener)
            // Gets the default retry policy here, unlike isDccValid, and is queued under the tag
            // "ApiCallService".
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
            val responseListener = LeadSoftDeleteResponseListener<Any>(cont)
            val errorListener = LeadSoftDeleteErrorListener(applicationContext, cont)
            val authToken = AuthUtils.getAuthToken(applicationContext)
            val stringRequest = TokenStringRequest(
                Request.Method.POST,
                System.getProperty("backend.url", "https://sync.backend.example") + "/api/call-service/mobile/isLeadSoftDelete",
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
            if (CallUtils.isBlankText(callRecord.getCallLog().getSimPhoneNumber())) {
                cont.resume(false to "mobileNo is null")
            } else {
                // The value returned by fetchSimCountryCode for the SIM number is what gets sent
                // as companyCode.
                val companyCode = CallUtils.fetchSimCountryCode(applicationContext, callRecord.getCallLog().getSimPhoneNumber())
                if (CallUtils.isBlankText(companyCode)) {
                    cont.resume(false to "Company Code is null")
                } else {
                    // Fills the call log's companyCode only when it is blank; an existing value is
                    // kept but the request still sends the fetched one.
                    if (CallUtils.isBlankText(callRecord.getCallLog().getCompanyCode())) callRecord.getCallLog().setCompanyCode(companyCode)
                    val mapRequest: Map<String, String> =
                        mapOf("companyCode" to companyCode!!, "mobile" to callRecord.getCallLog().getSimPhoneNumber())
                    val responseListener = RecordingSpaceResponseListener<Any>(cont, callRecord)
                    val errorListener: Response.ErrorListener = RecordingSpaceErrorListener(applicationContext, cont)
                    val authToken = AuthUtils.getAuthToken(applicationContext)
                    val stringRequest: TokenStringRequest = TokenStringRequest(
                        Request.Method.POST,
                        System.getProperty("backend.url", "https://sync.backend.example") + "/api/call-service/mobile/getRecordingAvailableSpace",
                        mapRequest,
                        responseListener,
                        errorListener,
                        authToken
                    )
                    RequestHelper.wrapRequest(applicationContext, stringRequest)
                    VolleyQueueManager.getInstance(applicationContext).addToQueue(stringRequest)
                    // Registered after queueing; the two early exits above resume without one.
                    cont.invokeOnCancellation(SpaceCheckCancelHandler(cont))
                }
            }
        }
    }

    /**
     * Gets an upload url and its token from the cloud storage whose API base is baseUrl (the
     * recordings bucket) and sets them on the record. resetDate false first asks the storage for a
     * new account token (a retry after a refused upload). Returns "complete" when both were set,
     * otherwise the reason (a text, or the exception).
     */
    suspend fun addUploadUrlAndToken(context: Context, callRecord: CallRecord, baseUrl: String, resetDate: Boolean): java.io.Serializable {
        // Catches every exception and returns it, so callers receive the String or the exception
        // as a value and must test its type.
        return try {
            // resetDate false asks for a new storage account token before the URL request, since
            // fetchUploadUrl uses whatever token is stored.
            if (!resetDate) AuthUtils.getStorageCloudAuthToken(context, false)
            // "audios" is the bucket id sent, and baseUrl becomes the storage API base of
            // fetchUploadUrl.
            val json = fetchUploadUrl(context, "audios", baseUrl)
            // Both fields are needed here. Example: an HTTP error body that CacheUrlErrorHandler
            // resumes as JSON holds no uploadUrl, so the reason text is returned with that JSON,
            // not "complete".
            if (json.isNull("uploadUrl") || json.isNull("authorizationToken")) {
                "upload url or token not found, response:=$json"
            } else {
                callRecord.uploadUrl = json.getString("uploadUrl")
                callRecord.uploadAuthToken = json.getString("authorizationToken")
                "complete"
            }
        } catch (e: Exception) {
            ErrorLogger.logException(context, "addUploadUrlAndToken >>> failed >>> callRecord:=$callRecord", e)
            e
        }
    }

    /**
     * Syncs the call of an uploaded recording (its file id, URL, size and status) so the server
     * counts the recording; jsonObject receives the request. Returns "complete" once answered.
     */
    suspend fun updateSyncCount(context: Context, callRecord: CallRecord, jsonObject: JSONObject): String {
        // Writes into the caller's jsonObject, so it holds the request body once this returns.
        jsonObject.put("mobile", callRecord.callLog.simPhoneNumber)
        if (!CallUtils.isBlankText(callRecord.callLog.companyCode)) jsonObject.put("companyCode", callRecord.callLog.companyCode)
        jsonObject.put("callLogs", JSONArray().put(app.parser.CallLogParser.buildSyncJson(context, callRecord)))
        // Returns what syncSingleCallLog returns: "complete" as soon as any answer arrives, even
        // before lead updates finish.
        return syncSingleCallLog(context, JSONArray().put(jsonObject))
    }

    /**
     * Posts the settings map as form fields with the user token; if the coroutine is cancelled,
     * SaveDeviceSettingsCancelHandler marks the settings as still to be saved.
     */
    suspend fun saveDeviceSettings(applicationContext: Context, deviceSettings: Map<String, String>): Boolean {
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(SaveDeviceSettingsCancelHandler(applicationContext, cont, deviceSettings))
            val responseListener = SaveDeviceSettingsResponseListener(cont, applicationContext)
            val errorListener = SaveDeviceSettingsErrorListener(applicationContext, deviceSettings, cont)
            val authToken = AuthUtils.getAuthToken(applicationContext)
            val stringRequest = TokenStringRequest(
                Request.Method.POST,
                System.getProperty("backend.url", "https://sync.backend.example") + "/api/call-service/mobile/saveDeviceSettingsInfo",
                deviceSettings,
                responseListener,
                errorListener,
                authToken
            )
            RequestHelper.wrapRequest(applicationContext, stringRequest)
            VolleyQueueManager.getInstance(applicationContext).addToQueue(stringRequest)
        }
    }

    /**
     * Posts the note JSON with the user token; the result type allows null, so callers must check
     * it.
     */
    suspend fun saveLeadNote(applicationContext: Context, jsonObject: JSONObject): JSONObject? {
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(SaveLeadNoteExceptionHandler(cont))
            val responseListener = SaveLeadNoteResponseListener(cont)
            val errorListener = SaveLeadNoteErrorListener(applicationContext, cont)
            val authToken = AuthUtils.getAuthToken(applicationContext)
            val jsonObjectRequest = TokenJsonObjectRequest(
                Request.Method.POST,
                System.getProperty("backend.url", "https://sync.backend.example") + "/api/call-service/mobile/save/leadNote",
                jsonObject,
                responseListener,
                errorListener,
                authToken
            )
            RequestHelper.wrapRequest(applicationContext, jsonObjectRequest)
            VolleyQueueManager.getInstance(applicationContext).addToQueue(jsonObjectRequest)
        }
    }

    /*
  For syncing call log data.
  */
    suspend fun syncCallLogs(context: Context, requests: JSONArray) = suspendCancellableCoroutine<JSONObject?> { cancellableContinuation ->
        cancellableContinuation.invokeOnCancellation(SyncCallLogExceptionHandler(context, cancellableContinuation))

        // Posts the whole requests array as one JSON array body to calls/sync; its listeners also
        // get requests, and the result is a nullable JSONObject.
        val tokenJsonArrayRequest = TokenJsonArrayRequest(
            Request.Method.POST,
            System.getProperty("backend.url", "https://sync.backend.example") + "/api/call-service/mobile/calls/sync",
            requests,
            SyncCallLogResponseListener(context, cancellableContinuation, requests),
            SyncErrorListener(context, requests, cancellableContinuation),
            AuthUtils.getAuthToken(context)
        )

        RequestHelper.wrapRequest(context, tokenJsonArrayRequest)
        VolleyQueueManager.getInstance(context).addToQueue(tokenJsonArrayRequest)
    }

    /**
     * Posts the requests array to calls/sync and resumes with "complete" on any answer; lead data
     * in the answer is applied on a separate thread after that.
     */
    suspend fun syncSingleCallLog(context: Context, requests: JSONArray) = suspendCancellableCoroutine<String> { cancellableContinuation ->
        val listener = Response.Listener<JSONArray> { response ->
            val responseLog = "syncSingleCallLog: response:=$response"
            // The empty second block means a null answer also resumes "complete", with no lead
            // work.
            response.ifNotNull({ mResponse ->
                // Lead updates from the sync response are applied off the main thread
                Thread {
                    // Any error in this thread is only printed; the caller was already answered
                    // and never sees it.
                    try {
                        // Expects an array whose first element holds a "data" object; any other
                        // shape throws here and ends the lead work.
                        val mobileObj = (mResponse[0] as JSONObject).get("data") as JSONObject
                        // isLead needs leadName present and not JSON null; its key names become
                        // keyName for the parser.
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
                        // Duplicate data is read the same way; leads are processed only when both
                        // leadName and duplicateCalls are present.
                        val isDuplicate =
                            mobileObj?.has("duplicateCalls") == true && mobileObj.isNull("duplicateCalls")
                                .not()
                        val duplicateMain = if (isDuplicate) mobileObj.getJSONObject("duplicateCalls") else null
                        if (mobileObj != null) {
                            for (index in 0 until requests.length()) {
                                val requestObj = requests.get(index) as JSONObject
                                // Each request item is handled only when it has non-null callLogs,
                                // so items without call logs are skipped.
                                if (isLead && keyName != null && leadObj != null && doCallLogsMatch && duplicateMain != null && requestObj.has(
                                        "callLogs"
                                    ) && requestObj.isNull("callLogs").not()
                                ) {
                                    val leadUpdated = LeadParser.processLeadOnSyncResponse(
                                        context, mobileObj, requestObj, duplicateMain, keyName, leadObj
                                    )
                                    // Latches: once any item reports an update, later false
                                    // results do not clear it.
                                    if (isSuccessUpdated.not()) {
                                        isSuccessUpdated = leadUpdated
                                    }
                                }
                            }
                            if (isSuccessUpdated) {
                                try {
                                    // One broadcast per answer, sent only when at least one lead
                                    // changed.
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
            // Runs right after the thread starts, so the result never waits for lead processing.
            cancellableContinuation.resume("complete")
        }

        val tokenJsonArrayRequest = TokenJsonArrayRequest(
            Request.Method.POST,
            System.getProperty("backend.url", "https://sync.backend.example") + "/api/call-service/mobile/calls/sync",
            requests,
            listener,
            SyncCallLogErrorHandler(context, requests, cancellableContinuation),
            AuthUtils.getAuthToken(context)
        )

        RequestHelper.wrapRequest(context, tokenJsonArrayRequest)
        VolleyQueueManager.getInstance(context).addToQueue(tokenJsonArrayRequest)

        // Registered after the request is queued.
        cancellableContinuation.invokeOnCancellation {
            it?.printStackTrace()
            cancellableContinuation.resumeWithException(it ?: Exception("syncSingleCallLog >>> suspend cancellation with null error"))
        }
    }

    /**
     * Starts the upload on the IO dispatcher in a new scope per call and returns its Job at once;
     * the result reaches the caller only through listener or errorListener.
     */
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
            // Runs the upload with the attempt count passed on; throwables it leaves uncaught go
            // to exceptionHandler.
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
        /**
         * With an HTTP response present, the error body is parsed and resumed as a success, so
         * fetchUploadUrl's caller sees the server's JSON; a body that is not JSON, or no response
         * at all, fails instead.
         */
        fun handleError(error: VolleyError) {
            error.printStackTrace()
            if (error.networkResponse != null) {
                val responseUrl = url
                // Decoded with the charset named in the response headers, utf-8 when none is
                // given.
                val reason = String(
                    error.networkResponse.data,
                    Charset.forName(HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"))
                )
                val errorMsg = "getCRUploadUrl: error reason:=$reason,\t url:=$responseUrl"
                var isHandled = false
                // reason is a String built from the body and never null, so this branch always
                // runs when networkResponse exists.
                reason.ifNotNull({
                    isHandled = true
                    try {
                        val jsonObj = JSONObject(it.toString())
                        if (cont.isActive)
                            // Guarded, so a continuation already ended by cancellation is not
                            // resumed again.
                            cont.resume(jsonObj)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        cont.resumeWithException(Exception("json parser error,response:=$it", e))
                    }
                }, {})
                if (isHandled) return
            }
            // Reached only when there is no network response, such as a timeout; the VolleyError
            // is kept as the cause.
            cont.resumeWithException(
                Exception(
                    " CRUploadUrl >>> request is failed with null error response",
                    error
                )
            )
        }
    }

}


/**
 * Logs a failed call for every error listener in this file: the server's error body when there is
 * one, otherwise the error message.
 */
private fun handleError(context: Context, error: VolleyError?, url: String) {
    ifNotNull(error, {
        // networkResponse and its data are both null-checked.
        val errorBody = it.networkResponse?.data?.toString(Charset.defaultCharset())
        // An error with a body logs that body; one without logs its message.
        ifNotNull(errorBody, { errorData ->
            ErrorLogger.webApiLog(context, url, "Volley Error service api failed",errorData)
            try {

                // Parsed only to check the body; a body that is not JSON gets an extra error log
                // with the url.
                JSONObject(errorData)

            } catch (e: Exception) {
                e.printStackTrace()
                Logger.error(context, e, "CallSyncApi", "handleError",
                    "errorData=$errorData api = $url")
            }

        }, {
            // With no body, the message is logged; a null message becomes the text "null".
            ErrorLogger.webApiLog(context, url, "Volley Error service api failed",it.message.toString())

        })
    }, {
        // A null error logs the text "null", since message.toString() of a null value gives that
        // string.
        ErrorLogger.webApiLog(context, url, "Volley Error service api failed",error?.message.toString())

    })
}
