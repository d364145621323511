/*
 * Volley error callback for the save-lead-note request. It hands the error and the leadNote
 * endpoint URL to ApiCallServices.handleError and records the error through
 * ErrorLogger.logException. It then resumes the waiting continuation with the VolleyError, so the
 * suspended caller sees that error thrown.
 */
package app.api

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resumeWithException

class SaveLeadNoteErrorListener(
    private val context: Context,
    private val continuation: CancellableContinuation<JSONObject?>
) : Response.ErrorListener {

    /**
     * on Error response of save lead Note api request
     */
    override fun onErrorResponse(error: VolleyError) {
        ApiCallServices.handleError(
            context,
            error,
            "https://sync.service.example/api/call-service/mobile/save/leadNote"
        )
        ErrorLogger.logException(error)
        continuation.resumeWithException(error)
    }
}
