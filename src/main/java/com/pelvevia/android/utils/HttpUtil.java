package com.pelvevia.android.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.util.Map;

/**
 * 网络请求: Volley json 请求与 loopj 异步 post
 */
public class HttpUtil {

	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		client.setTimeout(15000);
	}

	public static AsyncHttpClient getClient() {
		return client;
	}

	/**
	 * 以 json 为请求体 post 到 CbbConfig.BASE_URL + relativePath
	 */
	public static void post(Context context, String relativePath, String contentType,
			JSONObject params, AsyncHttpResponseHandler handler) {
		StringEntity entity = new StringEntity(params == null ? "{}" : params.toString(), "UTF-8");
		entity.setContentType(contentType);
		if (CbbConfig.COOKIE != null) {
			client.addHeader("Cookie", CbbConfig.COOKIE);
		} else {
			client.removeHeader("Cookie");
		}
		client.post(context, CbbConfig.BASE_URL + relativePath, entity, contentType, handler);
	}

	/**
	 * 表单 post 到完整地址
	 */
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(url, params, handler);
	}

	/**
	 * Volley json 请求, 带会话 cookie, 以 tag 标记 (可用 requestQueue.cancelAll(tag) 取消)
	 *
	 * @param method Request.Method.GET / POST
	 */
	public static void newJsonRequest(Context context, int method, String url, JSONObject params,
			final RequestBack back, String tag) {
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		JsonObjectRequest request = new JsonObjectRequest(method, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (back != null) {
							back.onSuccess(response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (back != null) {
							back.onError(error);
						}
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		request.setRetryPolicy(CbbConstants.retryPolicy);
		request.setTag(tag);
		CbbConfig.requestQueue.add(request);
	}

	/**
	 * 请求回调. 出错时调 onError(VolleyError), 默认转给 onError().
	 */
	public static abstract class RequestBack {
		public abstract void onSuccess(JSONObject response);

		public void onError(VolleyError ve) {
			onError();
		}

		public void onError() {
		}
	}
}
