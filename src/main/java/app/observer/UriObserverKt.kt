/*
 * Turns content changes at a URI into an RxJava Observable of selfChange flags. Each subscription
 * registers its own observer, which is called on the given handler, and disposing the subscription
 * unregisters it.
 */
package app.observer

import android.content.Context
import android.net.Uri
import android.os.Handler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

private fun registerObserver(
    context: Context,
    uri: Uri,
    notifyForDescendants: Boolean,
    handler:Handler,
    deliverSelfNotifications: Boolean,
    emitter: ObservableEmitter<Boolean>,
) {
    val contentObserver = UriChangeObserver(handler, deliverSelfNotifications, emitter)
    // Runs when the subscription is disposed or ends, removing the observer from the content
    // resolver.
    emitter.setCancellable { unregisterObserver(context, contentObserver) }
    context.contentResolver.registerContentObserver(uri, notifyForDescendants, contentObserver)
}

private fun unregisterObserver(context: Context, contentObserver: UriChangeObserver) {
    context.contentResolver.unregisterContentObserver(contentObserver)
}

/**
 * Uses the defaults: only the exact URI, not its descendants, and no self-notifications.
 */
fun observeUri(context: Context, uri: Uri,handler:Handler): Observable<Boolean> {
    return observeUriWithOptions(context, uri, handler)
}

fun observeUriWithOptions(
    context: Context,
    uri: Uri,
    handler: Handler,
    notifyForDescendants: Boolean = false,

    deliverSelfNotifications: Boolean = false
): Observable<Boolean> {
    // Registration happens inside create, so no observer exists until someone subscribes, and each
    // subscriber gets a separate one.
    return Observable.create { emitter ->
        registerObserver(
            context,
            uri,
            notifyForDescendants,
            handler,
            deliverSelfNotifications,
            emitter
        )
    }
}
