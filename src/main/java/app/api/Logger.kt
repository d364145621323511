package app.api

import android.content.Context
import android.util.Log
import com.rallevo.callyzerbiz.Exception.ErrorLogger

/**
 * Logcat lines of the API calls; an error with a context and an exception also goes to the app's
 * log file through ErrorLogger.
 */
object Logger {
    private const val TAG = "CallSyncApi"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun error(context: Context, e: Throwable, className: String, methodName: String, message: String) {
        Log.e(TAG, "$className >>> $methodName >>> $message", e)
        ErrorLogger.logException(context, "$className >>> $methodName >>> $message", e)
    }
}
