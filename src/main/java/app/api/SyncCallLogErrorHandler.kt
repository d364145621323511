package app.api

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import kotlin.coroutines.resumeWithException

/**
 * Error half of a single call-log sync: the error goes through the shared handler and the log, then
 * fails the waiting coroutine.
 */
class SyncCallLogErrorHandler(
    private val context: Context,
    private val jsonArray: JSONArray,
    private val continuation: CancellableContinuation<String>
) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        ApiCallServices.handleError(context, error, ApiUrls.callyzerBaseUrl + "api/call-service/mobile/calls/sync")
        ErrorLogger(context, "syncSingleCallLog >>> request failed >>> reason:= ${error.message} >>> request:= $jsonArray")
        if (continuation.isActive) continuation.resumeWithException(error)
    }
}
