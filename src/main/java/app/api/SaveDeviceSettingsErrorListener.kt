/*
 * Volley error callback for the device-settings save request. It passes the error and the endpoint
 * URL to ApiCallServices.handleError and sets the need_to_update_device_settings preference to
 * true. It then logs the failure along with the request params, prints the stack trace, and fails
 * the waiting coroutine by resuming its continuation with the VolleyError.
 */
package app.api

import android.content.Context
import app.call.util.AppPreferences
import com.android.volley.Response
import com.android.volley.VolleyError
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

class SaveDeviceSettingsErrorListener(
    private val context: Context,
    private val params: Map<String, String>,
    private val continuation: CancellableContinuation<Boolean>
) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        val url = "https://sync.service.example/api/call-service/mobile/saveDeviceSettingsInfo"
        ApiCallServices.handleError(context, error, url)
        AppPreferences.getInstance(context)
            .saveBoolean("need_to_update_device_settings", true)
        ErrorLogger(
            context,
            "saveDeviceSettings >>> request failed >>> reason:= " + error.message + " >>> params:=$params"
        )
        error.printStackTrace()
        continuation.resumeWithException(error)
    }
}
