/*
 * Parses the save-device-settings response body and turns its errorCode into the Boolean that
 * resumes the waiting coroutine. Only "-1" yields true. "0", any other code, or a missing or
 * JSON-null errorCode each yield false after a log entry. A body that is not a JSON object makes
 * the JSONObject constructor throw before any resume, and that exception propagates to whoever
 * invoked this handler.
 */
package app.api

import android.content.Context
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

class SaveDeviceSettingsSuccessHandler(
    private val continuation: CancellableContinuation<Boolean>,
    private val context: Context
) : (String) -> Unit {

    override fun invoke(resStr: String) {
        val jsonResponse = JSONObject(resStr)
        if (!jsonResponse.isNull("errorCode")) {
            // optString turns a numeric value into text, so {"errorCode": -1} and {"errorCode":
            // "-1"} both reach the "-1" branch.
            val errorCode = jsonResponse.optString("errorCode")
            when (errorCode) {
                "-1" -> continuation.resume(true)
                "0" -> {
                    ErrorLogger(
                        context,
                        "saveDeviceSettings >>> status failure >>> " + jsonResponse.optString("message")
                    )
                    continuation.resume(false)
                }

                else -> {
                    ErrorLogger(
                        context,
                        "saveDeviceSettings >>> request successes >>> response errorCode different >>> errorCode := " + jsonResponse.optString(
                            "errorCode"
                        )
                    )
                    continuation.resume(false)
                }
            }
        } else {
            ErrorLogger(
                context,
                "saveDeviceSettings >>> request successes >>> response is failed"
            )
            continuation.resume(false)
        }
    }
}
