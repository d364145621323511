package app.api

/**
 * interface to access token to pass into refresh  policy
 */
interface TokenConsumer {
    /**
     * Receives a refreshed token for the request being retried.
     */
    fun setToken(mToken: String)
}
