package app.api

import android.content.Context
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import kotlinx.coroutines.CancellableContinuation

/**
 * Cancellation handler of the recording-URL check: logs the URL with the cause, then fails the
 * continuation with the cause, or with an exception naming the URL when there is none.
 */
class DownloadUrlCheckErrorHandler(
    private val context: Context,
    private val continuation: CancellableContinuation<Boolean>,
    private val url: String?
) : (Throwable?) -> Unit {

    override fun invoke(it: Throwable?) {
        if (it != null) {
            it.printStackTrace()
            ErrorLogger.logException(context, "checkDownloadUrlConnectable >>> cancelled >>> url := $url", it)
            continuation.resumeWith(Result.failure(it))
        } else {
            ErrorLogger(context, "checkDownloadUrlConnectable >>> cancelled without any exception >>> url := $url")
            continuation.resumeWith(Result.failure(Exception("checkDownloadUrlConnectable >>> cancelled without any exception >>> url := $url")))
        }
    }
}
