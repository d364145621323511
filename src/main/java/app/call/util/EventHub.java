/*
 * Holds three static subjects that any part of the app can reach as an event bus. The event
 * subject comes from RxJava 1 and the other two from RxJava 3. The two publish subjects deliver
 * only to current subscribers, while the behavior subject replays its latest string to each new
 * subscriber.
 */
package app.call.util;

import android.util.Pair;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import rx.subjects.PublishSubject;

public class EventHub {
    private static final PublishSubject<Pair<Integer, String>> eventSubject = PublishSubject.create();
    private static final io.reactivex.rxjava3.subjects.PublishSubject<AppConstants.PendingPrompt> stateSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private static final BehaviorSubject<String> stringSubject = BehaviorSubject.create();

    public static PublishSubject<Pair<Integer, String>> getEventSubject() {
        return eventSubject;
    }
    public static io.reactivex.rxjava3.subjects.PublishSubject<AppConstants.PendingPrompt> getStateSubject() {
        return stateSubject;
    }
    public static BehaviorSubject<String> getStringSubject() {
        return stringSubject;
    }
}
