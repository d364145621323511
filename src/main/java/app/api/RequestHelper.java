package app.api;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.p.p;

/**
 * Attaches retry policies to requests.
 */
public class RequestHelper {
    public interface SuccessCallback<T> {
        void onSuccess(T response);
    }

    public interface ResultCallback<T> {
        void onResult(T response);
    }

    /**
     * Requests wrapped this way retry through TokenRefreshPolicy without the token-update
     * callback.
     */
    public static void wrapRequest(Context context, TokenJsonObjectRequest request) {
        request.setRetryPolicy(new TokenRefreshPolicy(context, request, false));
    }

    public static void wrapRequestWithFlag(Context context, TokenJsonObjectRequest request, boolean invokeTokenUpdateCallback) {
        request.setRetryPolicy(new TokenRefreshPolicy(context, request, invokeTokenUpdateCallback));
    }

    public static void wrapRequest(Context context, TokenJsonArrayRequest request) {
        request.setRetryPolicy(new TokenRefreshPolicy(context, request, false));
    }

    public static void wrapRequest(Context context, TokenStringRequest request) {
        request.setRetryPolicy(new TokenRefreshPolicy(context, request, false));
    }

    /**
     * A 0 ms initial timeout, up to 120000 retries and a backoff multiplier of 1.0, so the timeout
     * never grows.
     */
    public static void applyDefaultRetryPolicy(p request) {
        request.setRetryPolicy(new DefaultRetryPolicy(0, 120_000, 1.0f));
    }
}
