package app.call.util;

import android.util.Pair;

import h.b.a.j.a;
import h.b.a.j.b;

import rx.subjects.PublishSubject;

/**
 * Process-wide static subjects; every subscriber in the app shares the same instances.
 */
public class EventHub {
    /**
     * Only subscribers present when an event is emitted receive it.
     */
    private static final PublishSubject<Pair<Integer, String>> eventSubject = PublishSubject.create();
    private static final b<AppConstants.PendingPrompt> stateSubject = b.m();
    private static final a<String> stringSubject = a.m();

    public static PublishSubject<Pair<Integer, String>> getEventSubject() {
        return eventSubject;
    }
    public static b<AppConstants.PendingPrompt> getStateSubject() {
        return stateSubject;
    }
    public static a<String> getStringSubject() {
        return stringSubject;
    }
}
