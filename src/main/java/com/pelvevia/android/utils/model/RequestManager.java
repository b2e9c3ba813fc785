/*
 * Keeps one process-wide Volley request queue. init creates it once from the application context
 * and ignores later calls, and getRequestQueue returns null until init has run.
 */
package com.pelvevia.android.utils.model;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 全局 Volley 请求队列, 由 Application 初始化; 未初始化时返回 null.
 */
public class RequestManager {
	private static RequestQueue mRequestQueue;

	public static void init(Context context) {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
	}

	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
