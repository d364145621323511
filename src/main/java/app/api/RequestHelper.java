package app.api;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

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
     * An error callback; it is also a ResultCallback, so it can be passed where one is expected.
     */
    public interface ErrorCallback<T> extends ResultCallback<T> {
        void onError(T error);

        @Override
        default void onResult(T response) {
            onError(response);
        }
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
     * A 120000 ms timeout, no retries and a backoff multiplier of 1.0, so the timeout never grows.
     */
    public static void applyDefaultRetryPolicy(StringRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(120_000, 0, 1.0f));
    }
}
