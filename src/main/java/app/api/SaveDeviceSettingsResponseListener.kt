/*
 * Volley success callback for the save-device-settings request. It passes the raw body to
 * ifNotNull together with SaveDeviceSettingsSuccessHandler, which takes a String, and
 * SaveDeviceSettingsNullHandler, which takes no argument; both share one continuation.
 */
package app.api

import android.content.Context
import app.call.util.ifNotNull
import com.android.volley.Response
import kotlinx.coroutines.CancellableContinuation

class SaveDeviceSettingsResponseListener(
    private val continuation: CancellableContinuation<Boolean>,
    private val context: Context
) : Response.Listener<String> {

    override fun onResponse(resStr: String?) {
        ifNotNull(
            resStr,
            SaveDeviceSettingsSuccessHandler(continuation, context),
            SaveDeviceSettingsNullHandler(context, continuation)
        )
    }
}
