/*
 * Prints the given cause's stack trace, then resumes the save-lead-note continuation with that
 * same cause as its exception.
 */
package app.api

import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resumeWithException

class SaveLeadNoteFailureAction(private val continuation: CancellableContinuation<JSONObject?>) :
    (Throwable) -> Unit {

    override fun invoke(cause: Throwable) {
        cause.printStackTrace()
        continuation.resumeWithException(cause)
    }
}
