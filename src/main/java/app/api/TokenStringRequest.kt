package app.api

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.nio.charset.Charset
import java.util.LinkedHashMap

/**
 * Class to retry with new TOKEN in case of failed request to make String request
 */
class TokenStringRequest : StringRequest {
    /**
     * Despite the name, these are returned as POST form parameters, not HTTP headers.
     */
    private var headers: Map<String, String>?
    private var token: String
    /**
     * Never set by the constructor shown, so the token always gets the "Bearer " prefix here.
     */
    private var rawToken: Boolean = false

    private var body: String? = null

    constructor(
        method: Int, url: String?, headers: Map<String, String>?,
        listener: Response.Listener<String>?, errorListener: Response.ErrorListener?,
        token: String
    ) : super(method, url, listener, errorListener) {
        this.headers = headers
        this.token = token
    }

    fun setToken(token: String) {
        this.token = token
    }

    override fun getBody(): ByteArray? {
        // Falls back to the form-encoded parameters while body is null.
        return body?.toByteArray(Charset.defaultCharset()) ?: super.getBody()
    }

    /**
     * Replaces all headers with just Authorization, rebuilt per call so a new token is used.
     */
    override fun getHeaders(): Map<String, String> {
        val map: MutableMap<String, String> = LinkedHashMap()
        map["Authorization"] = if (rawToken) token else "Bearer " + token
        return map
    }

    /**
     * Returns a list of post parameters for this request. By default, this returns the headers passed to the constructor.
     */
    override fun getParams(): Map<String, String> {
        return headers ?: super.getParams() ?: LinkedHashMap()
    }

    /**
     * Identity equality keeps each request instance distinct.
     */
    override fun equals(other: Any?): Boolean {
        return this === other
    }
}
