/*
 * Volley success callback for the call-log sync request. It takes the first object of the returned
 * array and starts SyncCallLogRunnable on a new thread with that object and the uploaded
 * callRecords. It then resumes the continuation with the object, so the runnable's database and
 * file work runs alongside and after the caller's resumption.
 */
package app.api

import android.content.Context
import com.android.volley.Response
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class SyncCallLogResponseListener(
    private val context: Context,
    private val continuation: CancellableContinuation<JSONObject?>,
    private val callRecords: JSONArray
) : Response.Listener<JSONArray> {

    /**
     * on Response of sync api request, get the response
     */
    override fun onResponse(response: JSONArray) {
        try {
            ErrorLogger(context, " sync api request successFully")
            // An empty array or a first element that is not an object throws here, and the outer
            // catch delivers that to the caller as an exception.
            val jsonObject = response.getJSONObject(0)
            try {
                Thread(SyncCallLogRunnable(jsonObject, context, callRecords)).start()
                continuation.resume(jsonObject)
            } catch (e: Exception) {
                // A failure to start the thread skips the resume below and is only printed; it
                // never reaches the outer catch.
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            continuation.resumeWithException(e)
        }
    }
}
