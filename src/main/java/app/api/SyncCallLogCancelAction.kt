/*
 * Fails a sync-call-log continuation when a completion cause is null. It logs through ErrorLogger
 * that the cancel handler ran without an exception, then resumes the continuation with a new
 * Exception.
 */
package app.api

import android.content.Context
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resumeWithException

class SyncCallLogCancelAction(
    private val context: Context,
    private val continuation: CancellableContinuation<JSONObject?>
) : () -> Unit {

    override fun invoke() {
        ErrorLogger(
            context,
            "Caught Exception in syncCallLog >>> invokeOnCancel >>> but exception is null"
        )
        continuation.resumeWithException(Exception("Coroutine cancel without exception"))
    }
}
