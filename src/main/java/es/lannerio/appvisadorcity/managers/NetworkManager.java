/*
 * Keeps one lazily created Volley queue for the process; services reach it through getInstance and
 * addToRequestQueue, which builds the queue on first use. The queue is built from the application
 * context, so only the first call's Context matters.
 */
package es.lannerio.appvisadorcity.managers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue, made from the application context.
 */
public class NetworkManager {

    private static NetworkManager mInstance;
    private RequestQueue mRequestQueue;

    private NetworkManager() {
    }

    /**
     * Synchronized so two threads cannot each create an instance on first access.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkManager();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            // The application context keeps the long-lived queue from holding an activity that may
            // be destroyed.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Context context, Request<T> request) {
        getRequestQueue(context).add(request);
    }
}
