/*
 * Lazily created process-wide holder of one Volley RequestQueue. The first getInstance call fixes
 * the context; later calls ignore their argument. addToRequestQueue gives each request a
 * 10-second, no-retry policy before queuing it.
 */
package cn.zaldarix.app.activity.http;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Volley方式的http请求
 */
public class RequestManager {
    private static Context appContext;
    // Volley Request Queue to handle http request
    private RequestQueue requestQueue;
    // Instance
    private static RequestManager instance;

    // Constructor
    private RequestManager(Context context) {
        // Kept static; the queue is built from its application context, not from the context
        // passed in.
        appContext = context;
        requestQueue = getRequestQueue();
    }

    // Method to initialize current class
    public static synchronized RequestManager getInstance(Context context) {
        if (null == instance) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Without a context no queue can be made, and null is returned.
            if (appContext == null) {
                return null;
            }
            requestQueue = Volley.newRequestQueue(appContext
                    .getApplicationContext());
        }
        return requestQueue;
    }

    // add request to queue
    public <T> boolean addToRequestQueue(Request<T> request) {
        if (getRequestQueue() != null) {
            // 超时10秒，不重试
            DefaultRetryPolicy policy = new DefaultRetryPolicy(
                    10000, 0, 1.0f);
            request.setRetryPolicy(policy);
            getRequestQueue().add(request);
            return true;
        }
        // False tells the caller the request was not queued.
        return false;
    }
}
