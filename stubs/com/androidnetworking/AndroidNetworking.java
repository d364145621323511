// Stand-in for com.androidnetworking.AndroidNetworking of Fast-Android-Networking
// (com.amitshekhar.android:android-networking 1.0.x, not served): the entry point that starts building a request.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    private AndroidNetworking() {
    }

    public static ANRequest.DynamicRequestBuilder request(String url, int method) {
        return new ANRequest.DynamicRequestBuilder(url, method);
    }
}
