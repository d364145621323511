/*
 * Makes a JSON array request whose Authorization header is built from a token that can be replaced
 * after creation, so a retry can send the new token.
 */
package app.api

import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import org.json.JSONArray
import java.util.LinkedHashMap

/**
 * Class to retry with new TOKEN in case of failed request to make JSONArray request
 */
class TokenJsonArrayRequest : JsonArrayRequest {
    private var token: String

    constructor(
        method: Int, url: String, jsonArrayRequest: JSONArray,
        listener: Response.Listener<JSONArray>, errorListener: Response.ErrorListener,
        token: String
    ) : super(method, url, jsonArrayRequest, listener, errorListener) {
        this.token = token
    }

    fun setToken(token: String) {
        this.token = token
    }

    /**
     * Builds a new map on each call, so the header reflects the latest setToken, and Authorization
     * is the only header returned.
     */
    override fun getHeaders(): Map<String, String> {
        val map: MutableMap<String, String> = LinkedHashMap()
        map["Authorization"] = "Bearer " + token
        return map
    }

    /**
     * Identity equality keeps two requests with the same content distinct.
     */
    override fun equals(other: Any?): Boolean {
        return this === other
    }
}
