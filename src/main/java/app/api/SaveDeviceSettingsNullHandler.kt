/*
 * Handles a save-device-settings response whose body was null: it logs that the request succeeded
 * without a body and resumes the continuation with false rather than an exception.
 */
package app.api

import android.content.Context
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class SaveDeviceSettingsNullHandler(
    private val context: Context,
    private val continuation: CancellableContinuation<Boolean>
) : () -> Unit {

    override fun invoke() {
        ErrorLogger(context, "saveDeviceSettings >>> request successes >>> response is null")
        continuation.resume(false)
    }
}
