// Stand-in for com.androidnetworking.common.ANResponse of Fast-Android-Networking
// (com.amitshekhar.android:android-networking 1.0.x, not served): the answer of a synchronous request, either its
// parsed result or its error.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

public class ANResponse<T> {
    private final T result;
    private final ANError error;

    public ANResponse(T result) {
        this.result = result;
        this.error = null;
    }

    public ANResponse(ANError error) {
        this.result = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    public ANError getError() {
        return error;
    }
}
