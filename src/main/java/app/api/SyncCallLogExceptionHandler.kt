/*
 * Routes an optional Throwable for the sync-call-log coroutine through ifNotNull: a non-null cause
 * goes to SyncCallLogFailureAction and null goes to SyncCallLogCancelAction, both sharing the same
 * context and continuation.
 */
package app.api

import android.content.Context
import app.call.util.ifNotNull
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

class SyncCallLogExceptionHandler(
    private val context: Context,
    private val continuation: CancellableContinuation<JSONObject?>
) : (Throwable?) -> Unit {

    override fun invoke(e: Throwable?) {
        ifNotNull(
            e,
            SyncCallLogFailureAction(context, continuation),
            SyncCallLogCancelAction(context, continuation)
        )
    }
}
