package com.cyvazo.tools;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue. init must run (MainTabActivity.onCreate) before
 * getRequestQueue, which returns null before it. Each init (one per app start) stops the
 * previous queue and makes a new one for the given context.
 */
public class RequestQueueHolder {
	protected static RequestQueue requestQueue = null;

	public static synchronized void init(Context context) {
		if (requestQueue != null)
			requestQueue.stop();
		// The application context keeps the queue from holding an activity.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized RequestQueue getRequestQueue() {
		return requestQueue;
	}
}
