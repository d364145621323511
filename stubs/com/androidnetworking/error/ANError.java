// Stand-in for com.androidnetworking.error.ANError of Fast-Android-Networking
// (com.amitshekhar.android:android-networking 1.0.x, not served): the error a failed request reports.
// Only the constructors the app uses.
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable throwable) {
        super(throwable);
    }
}
