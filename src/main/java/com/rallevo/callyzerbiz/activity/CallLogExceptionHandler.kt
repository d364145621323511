/*
 * Handles uncaught coroutine exceptions for CallRecordingAttachActivity. It prints the stack
 * trace, reports the exception through ErrorLogger, and shows a generic error toast. When the
 * activity has a callLogLoader, it also hides the loader and shows the empty view in place of the
 * call history list. UI changes go through runOnUiThread because the handler can run on a
 * background coroutine thread.
 */
package com.rallevo.callyzerbiz.activity

import android.view.View
import android.widget.Toast
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import com.rallevo.callyzerbiz.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CallLogExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val activity: CallRecordingAttachActivity
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        ErrorLogger.reportException(
            activity,
            "CallRecordingAttachActivity >>> coroutine exception.",
            exception,
            true
        )
        activity.runOnUiThread {
            Toast.makeText(activity, R.string.something_wrong, Toast.LENGTH_LONG).show()
        }
        // The views are reset only when a loader exists; otherwise only the toast shows.
        activity.callLogLoader?.let {
            activity.runOnUiThread {
                activity.setLoaderVisible(false)
                activity.tvEmpty.visibility = View.VISIBLE
                activity.rvCallHistory.visibility = View.GONE
            }
        }
    }
}
