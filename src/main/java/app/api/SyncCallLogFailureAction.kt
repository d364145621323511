/*
 * Passes the given cause to ErrorLogger along with the context, then resumes the sync-call-log
 * continuation with that cause, so the suspended caller receives it thrown.
 */
package app.api

import android.content.Context
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resumeWithException

class SyncCallLogFailureAction(
    private val context: Context,
    private val continuation: CancellableContinuation<JSONObject?>
) :
    (Throwable) -> Unit {

    override fun invoke(cause: Throwable) {
        ErrorLogger(context, cause)
        continuation.resumeWithException(cause)
    }
}
