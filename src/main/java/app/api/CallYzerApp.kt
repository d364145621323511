package app.api

import android.app.Application
import android.content.Context
import com.android.volley.Request
import kotlinx.coroutines.CancellableContinuation

/**
 * The app's Application class.
 */
class CallYzerApp : Application() {

    companion object {
        /**
         * Queues the request of a suspended call on the shared Volley queue under the given tag,
         * while the call still waits for it.
         */
        fun addRequestToQueue(
            url: String,
            request: Request<*>,
            continuation: CancellableContinuation<*>,
            context: Context,
            tag: String
        ) {
            if (!continuation.isActive) return
            Logger.log("$tag >>> request >>> url := $url")
            VolleyQueueManager.getInstance(context).addToQueueWithTag(request, tag)
        }
    }
}
