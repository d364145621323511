/*
 * Volley success callback for the save-lead-note request. It logs the response to Crashlytics and
 * resumes the continuation with the JSONObject as is, including null. If either step throws, the
 * exception is printed, logged through ErrorLogger and delivered to the caller with
 * resumeWithException instead.
 */
package app.api

import com.android.volley.Response
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class SaveLeadNoteResponseListener(private val continuation: CancellableContinuation<JSONObject?>) :
    Response.Listener<JSONObject> {

    /**
     * on Response of save lead note request, get the response
     */
    override fun onResponse(response: JSONObject?) {
        try {
            FirebaseCrashlytics.getInstance().log("saveLeadNote >>> response >>> $response")
            continuation.resume(response)
        } catch (e: Exception) {
            e.printStackTrace()
            ErrorLogger.logException(e)
            continuation.resumeWithException(e)
        }
    }
}
