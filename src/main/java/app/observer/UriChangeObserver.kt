/*
 * Forwards each content change notification to an RxJava emitter as its selfChange flag, and asks
 * for self-notifications only when the constructor flag says so.
 */
package app.observer

import android.database.ContentObserver
import android.os.Handler
import io.reactivex.rxjava3.core.ObservableEmitter

class UriChangeObserver(
    handler: Handler,
    private val deliverSelfNotifications: Boolean,
    private val emitter: ObservableEmitter<Boolean>
) : ContentObserver(handler) {
    override fun deliverSelfNotifications(): Boolean {
        return deliverSelfNotifications
    }

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)

        emitter.onNext(selfChange)

    }
}
