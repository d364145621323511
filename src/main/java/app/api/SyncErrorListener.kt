/*
 * Handles a failed sync request in four steps. It reports the error through the shared API error
 * handler and broadcasts a sync-update intent. It logs server errors together with the request
 * payload. It then resumes the waiting coroutine with the error as a failure, so the suspended
 * caller throws it.
 */
package app.api

import android.content.Context
import android.content.Intent
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import java.nio.charset.Charset
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import org.json.JSONObject

class SyncErrorListener(private val context: Context, private val jsonArray: JSONArray, private val continuation: CancellableContinuation<JSONObject?>) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        ApiCallServices.handleError(
            context,
            error,
            "https://sync.example/api/call-service/mobile/calls/sync"
        )

        // The broadcast is wrapped so that a failure to send it cannot stop the logging and the
        // resume below.
        try {

            context.sendBroadcast(Intent("com.biz.exclude.syncupdate"))

        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (error is ServerError) {
            val networkResponse = error.networkResponse
            // Status 500 and 502 are logged straight away without reading the body; any other
            // server status has its body parsed as JSON first.
            if (networkResponse.statusCode == 500 || networkResponse.statusCode == 502) {
                ErrorLogger.logError(
                    "SyncAPI server Error caught  >>> request := " + jsonArray.toString() + " >>> statusCode := " + networkResponse.statusCode + " ",
                    error
                )
            } else {
                try {
                    val res = String(
                        networkResponse.data,
                        Charset.defaultCharset()
                    )
                    val jsonObject = JSONObject(
                        res
                    )
                    // A body whose errorCode field is "3" is not logged; optString yields an empty
                    // string when the field is missing, so such bodies are still logged.
                    if (!jsonObject.optString(
                            "errorCode"
                        )
                            .equals("3")
                    ) {
                        ErrorLogger.logError(
                            "SyncAPI server Error caught  >>> request := " + jsonArray.toString() + " >>> statusCode := " + networkResponse.statusCode,
                            error
                        )
                    }
                } catch (e: Exception) {
                    // A body that is not valid JSON still gets logged here, with the request
                    // payload and status code.
                    e.printStackTrace()
                    ErrorLogger.logError(
                        "SyncAPI server Error caught  >>> request := " + jsonArray.toString() + " >>> statusCode := " + networkResponse.statusCode,
                        error
                    )
                }
            }
        }

        // Runs for every error type, not only ServerError, so the suspended caller always resumes
        // and sees the VolleyError.
        continuation.resumeWith(kotlin.Result.failure(error))


    }
}
