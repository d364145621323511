/*
 * Fails a save-lead-note continuation with a fresh Exception; it is the null-cause branch chosen
 * by SaveLeadNoteExceptionHandler.
 */
package app.api

import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resumeWithException

class SaveLeadNoteCancelAction(private val continuation: CancellableContinuation<JSONObject?>) : () -> Unit {

    override fun invoke() {
        continuation.resumeWithException(Exception("save lead note coroutine cancel without any exception"))
    }
}
