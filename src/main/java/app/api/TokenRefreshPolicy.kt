package app.api

import android.content.Context
import android.util.Log
import app.call.util.CallUtils
import app.call.util.NetworkStatus
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.rallevo.callyzerbiz.Exception.ErrorLogger
import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * Retry policy to retry failed request with new token
 */
class TokenRefreshPolicy(
    private var context: Context, private val mFailedRequest: Request<*>,
    private val useStorageToken: Boolean
) : DefaultRetryPolicy(
    120000,
    2,
    1.0f
), TokenConsumer {
    /**
     * Timeout of 120000 ms and up to 2 retries with backoff multiplier 1.0, so each retry gets the
     * same timeout.
     */
    private val tag = "TokenRefreshPolicy"
    private var retryCount = 0


    /**
     * Retries a request that failed with an auth error using a new token, and a storage cloud
     * request that failed with a timeout or socket error while the network is available
     *
     * @param error [VolleyError] to be handle while retry executed
     * @throws VolleyError if the request can't be retried
     */
    @Throws(VolleyError::class)
    override fun retry(error: VolleyError?) {
        Log.d(
            tag, "retry: " + error?.networkResponse?.statusCode + " attempt:="
                    + hasAttemptRemaining()
        )
        // retryCount and hasAttemptRemaining together cap retries; the auth branch increments
        // before getting a token.
        if (error is AuthFailureError&& error != null
            && retryCount <= 2 && hasAttemptRemaining()
        ) {
            retryCount++
            if (useStorageToken) {
                // A 403 on the upload-URL request is passed straight to the caller instead of
                // retried.
                if (error.networkResponse.statusCode == 403 && mFailedRequest.url
                        .contains("b2_get_upload_url")
                ) {
                    throw   error
                } else {

                    ErrorLogger(
                        context, "retry for new storage cloud token"
                    )
                    setToken(
                        AuthUtils.getStorageCloudAuthToken(
                            context, false
                        ))
                }
            } else {

                // Need to Refresh Token using Refresh Token
                ErrorLogger(
                    context, "retry for new token"
                )
                // The refreshed token arrives through setToken on this policy.
                AuthUtils.retrieveTokenUsingRefresh(context, this)
            }
        } else if (useStorageToken && error != null && (error is TimeoutError || error.cause is SocketException || error.cause is SocketTimeoutException) && retryCount <= 2 && hasAttemptRemaining() && NetworkStatus(
                context
            ).isConnected()
        ) {
            ErrorLogger(
                context, "retry for cloud request because of " +
                        "SocketException or TimeOutError"
            )

            // No new token here: the same request is resent only while the device reports a
            // connection.
            error.printStackTrace()
            retryCount++



        } else {
            // Throwing stops Volley's retries and passes the error to the request's error
            // listener.
            throw   error!!
        }
    }

    /**
     * Sets the new token on the failed request.
     *
     * @param mToken String value of new token
     */
    override fun setToken(mToken: String) {
        // A blank token is ignored, leaving the old one on the request.
        if (!CallUtils.isBlankText(mToken)) {
            // Only the three token request types can take a new token; others are left unchanged.
            if (mFailedRequest is TokenStringRequest) {
                (mFailedRequest as TokenStringRequest).setToken(mToken)
            } else if (mFailedRequest is TokenJsonObjectRequest) {
                (mFailedRequest as TokenJsonObjectRequest).setToken(mToken)
            } else if (mFailedRequest is TokenJsonArrayRequest) {
                (mFailedRequest as TokenJsonArrayRequest).setToken(
                    mToken
                )
            }
        }
    }



}
