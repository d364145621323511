// Stand-in for com.androidnetworking.common.Method of Fast-Android-Networking
// (com.amitshekhar.android:android-networking 1.0.x, not served): the HTTP method codes.
package com.androidnetworking.common;

public interface Method {
    int GET = 0;
    int POST = 1;
}
