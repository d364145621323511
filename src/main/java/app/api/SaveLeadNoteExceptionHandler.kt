/*
 * Routes an optional Throwable through ifNotNull: a cause goes to SaveLeadNoteFailureAction and a
 * null cause to SaveLeadNoteCancelAction, and both resume the same continuation with an exception.
 */
package app.api

import app.call.util.ifNotNull
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

class SaveLeadNoteExceptionHandler(private val continuation: CancellableContinuation<JSONObject?>) :
    (Throwable?) -> Unit {

    override fun invoke(e: Throwable?) {
        ifNotNull(
            e,
            SaveLeadNoteFailureAction(continuation),
            SaveLeadNoteCancelAction(continuation)
        )
    }
}
