package app.api

import android.annotation.SuppressLint
import android.content.Context
import app.call.util.AppPreferences
import app.call.util.ifNotNull
import app.model.CallRecord
import com.android.volley.ClientError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

@SuppressLint("BooleanMethodIsAlwaysInverted")
class CallSyncApi private constructor(){

    companion object{
        /**
         * Single shared instance, since the constructor is private. Every API call in this class
         * goes through it.
         */
        val instance = CallSyncApi()
    }


    private val TAG = "CallSyncApi"


    /**
     * Suspends until the company-code request completes. On success it resumes with the parsed
     * JSONObject. A null body, a Volley error or cancellation resumes with a failure instead.
     */
    suspend fun isDccValid(context:Context,dccNumber:String,versionCode:String):Any?{
        val baseUrl = ApiUrls.callyzerBaseUrl
        val url = ApiUrls.isValidCompanyCodeApi

        // The coroutine stays suspended until one of the listeners or the cancellation handler
        // resumes the continuation.
        return suspendCancellableCoroutine { continuation ->

            val companyParams = mapOf("company_code" to dccNumber,
                "latest_version" to versionCode,
                "globalurl" to baseUrl)

            val request = CompanyCodeRequest(
                params = companyParams,
                listener = CompanyCodeResponseListener<Any>(continuation),
                errorListener = CompanyCodeErrorListener(context,continuation)
            )
            // The handler is registered before the request is queued, so a cancellation that
            // arrives while the request is being queued is still handled.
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
     * Resumes with the raw response string on success. A null response, a Volley error or
     * cancellation ends in a failure.
     */
    suspend fun saveDeviceSettings(context:Context,params:Map<String,String>):Any {

        return suspendCancellableCoroutine{ continuation ->
            val apiUrl=ApiUrls.saveDeviceSettingsApi
            val request=object: HeaderApiRequest(Request.Method.POST,
                apiUrl,
                Response.Listener { s:String? ->
                    Logger.log("$TAG saveDeviceSettings >>> API >>> parse response")
                    ifNotNull(s, {
                        continuation.resumeWith(kotlin.Result.success(it))
                    }, {
                        Logger.log("$TAG saveDeviceSettings >>> API >>> response is null")
                        continuation.resumeWith(Result.failure(NullPointerException("response is null")))
                    })
                }, Response.ErrorListener { error ->

                    Logger.log("$TAG saveDeviceSettings : api response >>> error := ${error.message}")
                    handleError(context,error,apiUrl)
                    continuation.resumeWith(kotlin.Result.failure(error))

                }){
                // The map is sent as the form body of the POST. It is cast rather than copied, so
                // the same map instance the caller passed is what Volley reads.
                override fun getParams(): MutableMap<String, String> = (params as MutableMap<String, String>)
            }

            // The cancellation handler also sets a preference flag, so every cancelled save leaves
            // "need_to_update_device_settings" set to true.
            continuation.invokeOnCancellation(SaveDeviceSettingsCancelHandler(context,continuation,params))

            CallYzerApp.addRequestToQueue(apiUrl,request,continuation,context, "saveDeviceSettings")
        }

    }

    /**
     * Resumes with the parsed JSONObject from the lead-soft-delete endpoint. It has the same
     * failure paths as isDccValid.
     */
    suspend fun checkIfNumberIsProspectOwner(context: Context,params:Map<String,String>):Any{
        return suspendCancellableCoroutine { continuation ->
            val apiUrl=ApiUrls.isLeadSoftDeleteApi
            val request=object: HeaderApiRequest(Request.Method.POST,
                apiUrl,
                LeadSoftDeleteResponseListener<Any>(continuation),
                LeadSoftDeleteErrorListener(context,continuation)){

                override fun getParams(): MutableMap<String, String> = (params as MutableMap<String, String>)
            }

            continuation.invokeOnCancellation(IsLeadSoftDeleteErrorHandler(context,params,continuation))
            CallYzerApp.addRequestToQueue(apiUrl,request,continuation,context, "isLeadSoftDelete")
        }
    }


    /**
     * Turns any Volley error into a successful false result instead of a failure. Callers
     * therefore see a boolean and never an exception from this listener.
     */
    internal class BooleanErrorListener(private val continuation: CancellableContinuation<Boolean>,
                                        private val context: Context,
                                        private val url: String):
        Response.ErrorListener{
        override fun onErrorResponse(error: VolleyError?) {
            // A null error takes the second callback, which also records the URL through
            // ErrorLogger before resuming with false.
            ifNotNull(error,DownloadUrlErrorCallback(continuation),DownloadUrlNullErrorCallback(context,url,continuation))
        }

    }


    /**
     * The target URL and method are fixed here. Only the form parameters vary between calls.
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


    internal class CompanyCodeResponseListener<T>(private val continuation: CancellableContinuation<JSONObject>):
        Response.Listener<String>{
        override fun onResponse(response: String?) {
            ifNotNull(response,ResponseJsonParser(continuation),NullResponseHandler(continuation))
        }

        internal class ResponseJsonParser(private val continuation: CancellableContinuation<JSONObject>):
            (String) -> Unit{
            override fun invoke(res: String) {
                Logger.log("isDccValid >>> response >>> api response is $res")
                // JSONObject(res) throws JSONException when the body is not valid JSON. The
                // continuation is then not resumed by this handler.
                continuation.resumeWith(Result.success(JSONObject(res)))
            }
        }

        internal class NullResponseHandler(private val continuation: CancellableContinuation<JSONObject>):
            () -> Unit{
            override fun invoke() {
                Logger.log("isDccValid >>> response >>> response is null")
                continuation.resumeWith(Result.failure(NullPointerException("isDccValid >>> response >>> response is null")))
            }
        }
    }

    internal class CompanyCodeErrorListener(private val context: Context,
                                                     private val continuation: CancellableContinuation<JSONObject>):
        Response.ErrorListener{
        override fun onErrorResponse(error: VolleyError) {

            Logger.log("isDccValid: api response >>> error := ${error.message}")

            // The error body is logged first, and only then is the coroutine failed with the same
            // VolleyError.
            handleError(context,error, ApiUrls.isValidCompanyCodeApi)

            continuation.resumeWith(Result.failure(error))
        }

    }


    internal class IsDccValidErrorHandler(private val context: Context,
                                          private val params: Map<String, String>,
                                          private val continuation: CancellableContinuation<JSONObject>):
        (Throwable) -> Unit{
        override fun invoke(it: Throwable) {
            ifNotNull(it, CancelWithExceptionHandler(context, params, continuation), CancelWithoutExceptionHandler(continuation))
        }

        internal class CancelWithExceptionHandler(private val context: Context,
                                                  private val params: Map<String, String>,
                                                  private val continuation: CancellableContinuation<JSONObject>):
            (Throwable) -> Unit{
            override fun invoke(exception: Throwable) {
                exception.printStackTrace()
                ErrorLogger.logException(context,"isDccValid >>> coroutine cancelled with these params := $params" +
                        ",exception message := ${exception.message}", exception, true)
                continuation.resumeWith(Result.failure(exception))
            }
        }

        internal class CancelWithoutExceptionHandler(private val continuation: CancellableContinuation<JSONObject>):
            () -> Unit{
            override fun invoke() {
                Logger.log(" isDccValid >>> coroutine cancelled but no exception caught.")
                continuation.resumeWith(Result.failure(java.lang.Exception(" isDccValid >>> coroutine cancelled but no exception caught.")))
            }
        }
    }


    internal class DownloadUrlErrorCallback(private val continuation: CancellableContinuation<Boolean>):
        (VolleyError) -> Unit{
        override fun invoke(it: VolleyError) {
            Logger.log("CallSyncService >>> API >>> onError:= $it")
            // The isActive check keeps a late callback from resuming a continuation that was
            // already completed or cancelled.
            if (continuation.isActive) { continuation.resumeWith(Result.success(false)) }
        }
    }

    internal class DownloadUrlNullErrorCallback(private val context: Context,
                                                private val url: String,
                                                private val continuation: CancellableContinuation<Boolean>):
        () -> Unit{
        override fun invoke() {
            Logger.log("CallSyncService >>> API >>> onError:= error e is null")
            // Passes the download key and URL so that a null-error failure can still be traced in
            // the log.
            ErrorLogger(context,"${instance.TAG} >> downloadUrl >> onError >> key := $url >> " +
                    "url catch exception without any exception on error, hence can't proceed uploading")

            if (continuation.isActive) { continuation.resumeWith(Result.success(false)) }
        }
    }


    internal class LeadSoftDeleteResponseListener<T>(private val continuation: CancellableContinuation<JSONObject>) :
        Response.Listener<String> {
        override fun onResponse(response: String?) {
            ifNotNull(response,LeadSoftDeleteJsonParser(continuation),LeadSoftDeleteNullHandler(continuation))
        }

        internal class LeadSoftDeleteJsonParser(private val continuation: CancellableContinuation<JSONObject>):
            (String) -> Unit{
            override fun invoke(res: String) {
                Logger.log("isLeadSoftDelete >>> response >>> api response is $res")
                // A body that is not JSON throws JSONException here instead of failing the
                // continuation.
                continuation.resumeWith(Result.success(JSONObject(res)))
            }
        }

        internal class LeadSoftDeleteNullHandler(private val continuation: CancellableContinuation<JSONObject>):
            () -> Unit{
            override fun invoke() {
                Logger.log("isLeadSoftDelete >>> response >>> response is null")
                continuation.resumeWith(Result.failure(NullPointerException("isLeadSoftDelete >>> response >>> response is null")))
            }
        }
    }

    internal class LeadSoftDeleteErrorListener(private val context: Context,
                                                    private val continuation: CancellableContinuation<JSONObject>):
        Response.ErrorListener{
        override fun onErrorResponse(error: VolleyError) {

            Logger.log("isLeadSoftDelete: api response >>> error := ${error.message}")

            handleError(context,error, ApiUrls.isLeadSoftDeleteApi)

            continuation.resumeWith(kotlin.Result.failure(error))
        }

    }



    internal class IsLeadSoftDeleteErrorHandler(private val context: Context,
                                                private val params: Map<String, String>,
                                                private val continuation: CancellableContinuation<JSONObject>):
        (Throwable) -> Unit{
        override fun invoke(it: Throwable) {
            ifNotNull(it, LeadSoftDeleteExceptionHandler(context, params, continuation), LeadSoftDeleteMissingExceptionHandler(continuation))
        }

        internal class LeadSoftDeleteExceptionHandler(private val context: Context,
                                                      private val params: Map<String, String>,
                                                      private val continuation: CancellableContinuation<JSONObject>):
            (Throwable) -> Unit{
            override fun invoke(exception: Throwable) {
                exception.printStackTrace()
                ErrorLogger.logException(context,"isLeadSoftDelete >>> coroutine cancelled with these params := $params" +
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
     * Resumes with a Pair. (canUpload, space) is returned when the server reports a number.
     * (false, message) is returned when the data is missing or the body is null. A Volley error
     * resumes with a failure.
     */
    suspend fun isSpaceAvailableToUploadCR(context: Context, callRecord: CallRecord): Any {

        // The token and device id are read once, before suspending. A value that changes
        // afterwards is not picked up by this request.
        val params = mapOf("access_token" to AppPreferences.getInstance(context).accessToken,
            "device_id" to AppPreferences.getInstance(context).deviceId)

        return suspendCancellableCoroutine { continuation ->

            val request=object: HeaderApiRequest(Request.Method.POST,
                ApiUrls.getRecordingAvailableSpaceApi,
                RecordingSpaceResponseListener<Pair<Boolean,Any>>(continuation,callRecord),
                RecordingSpaceErrorListener(context,continuation)){

                override fun getParams(): MutableMap<String, String> = (params as MutableMap<String, String>)
            }
            // On cancellation the continuation is failed with the cause, or with a generic
            // exception when there is none.
            continuation.invokeOnCancellation(SpaceCheckCancelHandler(continuation))
            CallYzerApp.addRequestToQueue(ApiUrls.getRecordingAvailableSpaceApi,request,continuation,context, "getRecordingAvailableSpace")
        }

    }


    private class SpaceCheckCancelHandler(private val continuation: CancellableContinuation<Any>):
        (Throwable?) -> Unit{
        override fun invoke(it: Throwable?) {
            if (it != null){
                it.printStackTrace()
                continuation.resumeWith(Result.failure(it))
            }else{
                Logger.log("${CallSyncApi.instance} >>> isSpaceAvailableToUploadCR >>> invokeOnCancellation >>> no error caught")
                continuation.resumeWith(Result.failure(Exception("isSpaceAvailableToUploadCR >>> invokeOnCancellation >>> no error caught")))
            }
        }
    }


    private class RecordingSpaceResponseListener<T>(
        private val continuation: CancellableContinuation<Any>,
        private val callRecord: CallRecord):
        Response.Listener<String>{
        override fun onResponse(response: String?) {
            // The body is parsed before ifNotNull runs. Only a null response reaches the no-data
            // handler, and malformed JSON throws from onResponse.
            ifNotNull(response?.let { JSONObject(it) },RecordingSpaceJsonHandler(continuation,callRecord),RecordingSpaceNoDataHandler(continuation))
        }

        internal class RecordingSpaceJsonHandler(
            private val continuation: CancellableContinuation<Any>,
            private val callRecord: CallRecord):
            (JSONObject) -> Unit{
            override fun invoke(json: JSONObject) {
                // isNull is true both for a missing "data" key and for an explicit JSON null. Both
                // cases give (false, message) rather than a failure.
                if (json.isNull("data")){
                    Logger.error("${CallSyncApi.instance} >>> isSpaceAvailableToUploadCR >>>" +
                            " response>>> Call Succeed but no space data found :- $json")
                    if (continuation.isActive){
                        continuation.resumeWith(
                            Result.success(false to "Status request success but no data found,response:=$json"))
                    }
                }else{
                    // toLong throws NumberFormatException if "data" is not a whole number, for
                    // example "12.5" or "abc".
                    val space = json.optString("data").toLong()
                    val recordTime = callRecord.recordTime
                    // This is a strict comparison. With recordTime 120 and space 120, canUpload is
                    // false. With space 121, it is true.
                    val canUpload = recordTime < space
                    Logger.log("${CallSyncApi.instance} >>> isSpaceAvailableToUploadCR >>> " +
                            "response>>> space = $space recordTime  = $recordTime space available:$canUpload")
                    if (continuation.isActive){
                        continuation.resumeWith(Result.success(canUpload to space))
                    }
                }
            }
        }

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


    private class RecordingSpaceErrorListener(private val context: Context,
                                              private val continuation: CancellableContinuation<Any>):
        Response.ErrorListener{
        override fun onErrorResponse(error: VolleyError?) {
            handleError(context,error, ApiUrls.getRecordingAvailableSpaceApi)

            // A 400 response with errorCode "0" logs the server message and fails immediately. It
            // returns before the generic logging and the isActive check below.
            val message: String = if (error is ClientError && error.networkResponse.statusCode == 400) {
                // networkResponse is dereferenced without a null check on this path.
                val errorData = error.networkResponse.data
                val charset = Charset.defaultCharset()
                val errorData1 = String(errorData, charset)

                try {
                    val jsonObject = JSONObject(errorData1)
                    val errorCode = jsonObject.optString("errorCode")
                    // Any other errorCode, or a body that cannot be parsed, falls through. The
                    // message is built from error.message and the generic failure path runs.
                    if (errorCode == "0") {
                        ErrorLogger(context,jsonObject.optString("message"))
                        continuation.resumeWith(Result.failure(error))
                        return
                    } else {
                        "" + error.message
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    ErrorLogger.logException(context,"Caught JsonException on isSpaceAvailable >>> response:=$errorData1", e, true)
                    "" + error.message
                }

            } else if (error is ServerError) {
                val errorData = error.networkResponse.data
                val charset = Charset.defaultCharset()
                val errorData1 = String(errorData, charset)

                try {
                    val jsonObject = JSONObject(errorData1)
                    val errorCode = jsonObject.optString("errorCode")
                    // For server errors only errorCode "3" takes the early return. Other codes
                    // fall through like the 400 branch.
                    if (errorCode == "3") {
                        ErrorLogger(context,jsonObject.optString("message"))
                        continuation.resumeWith(Result.failure(error))
                        return
                    }else{
                        "" + error.message
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    ErrorLogger.logException(context,"Caught JsonException on isSpaceAvailable >>> response:=$errorData1", e, true)
                    "" + error.message
                }
            }else "" + error?.message

            Logger.log("${CallSyncApi.instance} error message := $message")
            // Resumes only while still active, so a cancellation that already completed the
            // continuation is not resumed a second time. When error is null, a substitute
            // exception is used.
            if (continuation.isActive){
                continuation.resumeWith(kotlin.Result.failure(error
                    ?: Exception("Available space Api request is failed but no Error found on API request")))
            }

        }

    }


    /**
     * This is the cancellation handler for saveDeviceSettings. It fails the continuation with the
     * cancel cause, or with an exception naming the params when there is no cause.
     */
    class SaveDeviceSettingsCancelHandler(private val context: Context,
                                          private val continuation: CancellableContinuation<Boolean>,
                                          private val params: Map<String, String>):
        (Throwable?) -> Unit{
        override fun invoke(it: Throwable?) {
            // The flag is set before resuming, so it is stored even when no cause is given.
            AppPreferences.getInstance(context)
                .putBoolean("need_to_update_device_settings",true)
            if (it != null){
                it.printStackTrace()
                ErrorLogger.logError(context,"saveDeviceSettings >>> api suspend coroutine cancel >>>" +
                        " params := $params",it)
                continuation.resumeWith(kotlin.Result.failure(it))
            }else{
                continuation.resumeWith(kotlin.Result.failure(Exception("saveDeviceSettings >>>" +
                        " api suspend coroutine cancel >>> without any exception >>> params:= $params")))
            }
        }
    }



}


/**
 * Logs a failed call against its URL. It uses the response body when there is one, otherwise the
 * error message. A null error still produces a log entry, with the text "null".
 */
private fun handleError(context: Context, error: VolleyError?, url: String) {
    ifNotNull(error, {
        // networkResponse is accessed without a null check. Only its data is null-checked.
        val errorBody = it.networkResponse.data?.toString(Charset.defaultCharset())
        ifNotNull(errorBody, { errorData ->
            ErrorLogger.webApiLog(context, url, "Volley Error service api failed",errorData)
            try {

                // The object is built only to test whether the body is JSON. The result is
                // discarded, and a parse failure is logged together with the body and URL.
                JSONObject(errorData)

            } catch (e: Exception) {
                e.printStackTrace()
                Logger.error(context, e, "CallSyncApi", "handleError",
                    "errorData=$errorData api = $url")
            }

        }, {
            ErrorLogger.webApiLog(context, url, "Volley Error service api failed",it.message.toString())

        })
    }, {
        // error is null on this branch, so the logged message is the string "null".
        ErrorLogger.webApiLog(context, url, "Volley Error service api failed",error?.message.toString())

    })
}
