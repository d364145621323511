/*
 * Keeps one shared Volley request queue and adds requests to it with a tag. getInstance builds the
 * single instance from the first context it gets and ignores contexts passed later; the queue is
 * made lazily from that context's application context and kept in requestQueue, which the
 * constructor and getRequestQueue share.
 */
package app.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyQueueManager {
    private final String tag = VolleyQueueManager.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private static VolleyQueueManager instance;
    private RequestQueue requestQueue;
    private Context context;

    private VolleyQueueManager(Context context) {
        this.context = context;
        this.requestQueue = getRequestQueue();
    }

    public static synchronized VolleyQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueueManager(context);
        }
        return instance;
    }

    public <T> void addToQueue(Request<T> request) {
        addToQueueWithTag(request, null);
    }

    public <T> void addToQueueWithTag(Request<T> request, String tag) {
        // A null or empty tag falls back to the class's simple name, so every request added
        // through addToQueue carries that same tag.
        request.setTag(TextUtils.isEmpty(tag) ? this.tag : tag);
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
