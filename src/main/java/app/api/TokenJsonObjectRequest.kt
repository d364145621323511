/*
 * Makes a JSON object request that sends a replaceable token as its Authorization header. The
 * second constructor can mark the token as raw so it is sent without the "Bearer " prefix.
 * setToken changes the value used on the next getHeaders call, which lets a retry go out with a
 * new token.
 */
package app.api

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * Class to retry with new TOKEN in case of failed request to make JSONObject request
 */
open class TokenJsonObjectRequest : JsonObjectRequest {
    private var token: String
    /**
     * Defaults to false, so the first constructor always sends "Bearer " plus the token.
     */
    private var rawToken: Boolean = false

    constructor(
        method: Int,
        url: String,
        jsonRequest: JSONObject,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener, token: String
    ) : super(method, url, jsonRequest, listener, errorListener) {
        this.token = token
    }

    constructor(
        method: Int,
        url: String,
        jsonRequest: JSONObject,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
        , token: String, isRawToken: Boolean
    ) : super(method, url, jsonRequest, listener, errorListener) {
        this.token = token
        this.rawToken = isRawToken
    }

    fun setToken(token: String) {
        this.token = token
    }

    override fun getHeaders(): Map<String, String> {
        val map: MutableMap<String, String> = LinkedHashMap()
        // Example: token "abc" gives "Bearer abc", or just "abc" when rawToken is true.
        map["Authorization"] = if (rawToken) token else "Bearer " + token
        return map
    }

    override fun equals(other: Any?): Boolean {
        // Compares by identity only, so requests with equal content stay separate.
        return this === other
    }
}
