package app.api

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

/**
 * A form request whose answer is read as JSON: it asks for application/json. Callers add their
 * form fields by overriding getParams.
 */
open class HeaderApiRequest(
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> = mutableMapOf("Accept" to "application/json")
}
