/*
 * Hosts a web-based violation search page in a WebView and forwards the search parameters to the
 * app's own backend. onCreate requests the progress feature, sets the layout, and wires the back
 * button and loading overlay in init. It then configures the browser in initWebView and only after
 * that loads the start page. When a page whose URL contains "Message.aspx" finishes loading, its
 * query string is parsed into curParam, and uploadParam posts it as JSON through the shared Volley
 * queue, logging only the reply. The header back button and the hardware back key both step back
 * through WebView history before leaving the activity.
 */
package com.pelvevia.android.ui.selfHelp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.CRequest;
import com.pelvevia.android.entity.MyWebChromeClient;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

public class SearchBreakLawWebviewActivity extends BaseActivity {
	private WebView browser;
	private LinearLayout loading = null;
	private Map<String, String> curParam = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to be called before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webview_activity1);
		init();
		initWebView();
		String mUrl = CbbConfig.BREAK_LAW_URL + "/function/mobile/home/index.aspx";
		browser.loadUrl(mUrl);
	}

	private void init() {
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityUtil.goBack(SearchBreakLawWebviewActivity.this); 
					}
				});
		loading = (LinearLayout) findViewById(R.id.loadingLayout);
		// Setting a listener again replaces the one above, so the button steps back through page
		// history first.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (browser.canGoBack()) {
					browser.goBack();
				} else {
					ActivityUtil.goBack(SearchBreakLawWebviewActivity.this);
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	public void initWebView() {
		browser = (WebView) findViewById(R.id.webview);
		// Downloads are not saved by the WebView; the URL is passed to whichever app handles
		// ACTION_VIEW for it.
		browser.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				startActivity(intent);
			}
		});
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setSupportZoom(true); 
		browser.getSettings().setBuiltInZoomControls(true);
		browser.getSettings().setDefaultTextEncodingName("utf-8");
		/*支持缓存---start*/
		browser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		browser.getSettings().setDomStorageEnabled(true);
		browser.getSettings().setDatabaseEnabled(true); 
		// The web database and the app cache share the directory from CbbConfig.databaseDir, with
		// the app cache in a "url" subfolder.
		String cacheDirPath=CbbConfig.databaseDir.getAbsolutePath();
		browser.getSettings().setDatabasePath(cacheDirPath);
		browser.getSettings().setAppCachePath(cacheDirPath+"/url");
		browser.getSettings().setAppCacheEnabled(true);
		/*支持缓存---end*/
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				sPrint("shouldOverrideUrlLoading:" + url);
				view.loadUrl(url);
				return true;
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				view.stopLoading();
				view.clearView();
				toast(description);
				sPrint("##load error,code:" + errorCode + ",des:" + description);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The overlay appears on each page start and is hidden by the chrome client once
				// progress reaches 100.
				loading.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				// On the start page, injected jQuery restyles the submit button, hides the
				// download link, header and call sections, fills the phone field and hides its
				// row, and unchecks the accept box. This depends on the page defining $.
				if(url.contains("index.aspx")){
					browser.loadUrl("javascript:$('#btn_submit').css('backgroundColor','#009D50');$('#btn_submit').css('marginTop','15px');$('#downLoad1').css('display','none');$('#phone').val('13888888888');$('#phone').parent().parent().css('display','none');$('#accept').removeAttr('checked');$('div.top').css('display','none');$('div.call').css('display','none');");
				}else if(url.contains("Message.aspx")){
					// On the result page, only the download link and the header are hidden.
					browser.loadUrl("javascript:$('#downLoad1').css('display','none');$('div.top').css('display','none');");
					// The result page's query string is decoded and stored in curParam, which
					// uploadParam then posts.
					String decodedUrl = URLDecoder.decode(url);
					// Decoding first means the parameter values reach CRequest.URLRequest already
					// unescaped; this overload of decode uses the platform default charset.
					curParam = CRequest.URLRequest(decodedUrl); 
					uploadParam();
				}
				super.onPageFinished(view, url);
			}
		});

		browser.setWebChromeClient(new MyWebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress updates are ignored, including the call to super, while the browser is
				// null or not shown.
				if (browser != null && browser.isShown()) {
					// At 100 the page scrolls to the top, and the overlay is hidden 100 ms later
					// on the UI thread's looper.
					if (newProgress == 100) {
						browser.scrollTo(0, 0);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								loading.setVisibility(View.GONE);
							};
						}, 100);
					}
					super.onProgressChanged(view, newProgress);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the first back event (repeat count 0) is handled here, so holding the key does not
		// walk back repeatedly; other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (browser.canGoBack()) {
				browser.goBack();
			} else {
				ActivityUtil.goBack(SearchBreakLawWebviewActivity.this); 
			}
			handled = true;
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	private void uploadParam(){
		JSONObject searchParam = new JSONObject();
		try {
			// For Android's org.json, putting a null value removes the key, so absent parameters
			// are left out. Only frameNumber (read from "ein") and vin fall back to empty strings.
			searchParam.put("province",curParam.get("province"));
			searchParam.put("city",curParam.get("city"));
			searchParam.put("frameNumber",curParam.get("ein") != null?curParam.get("ein"):"");
			searchParam.put("vehicle",curParam.get("vehicle"));
			searchParam.put("abbr",curParam.get("abbr"));
			searchParam.put("carBuyYear",curParam.get("carbuyyear"));
			searchParam.put("insMonthDue",curParam.get("insmonthdue"));
			searchParam.put("qurl","");
			searchParam.put("code","");
			searchParam.put("vin",curParam.get("vin") != null?curParam.get("vin"):"");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The user id goes into the query string, so CbbConfig.user must be set before a result
		// page loads.
		String reqUrl = CbbConfig.BASE_URL + "/getBreakRegulations" + "?uId="+ CbbConfig.user.getUserId();
		sPrint("url:"+reqUrl+"\nparam:"+searchParam.toString());
		JsonObjectRequest searchBreakLawReq = new JsonObjectRequest(Request.Method.POST,
				reqUrl, searchParam,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The reply is only logged; nothing on screen changes.
						sPrint("get breakLaw back:"+response.toString());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						sPrint("err:"+error.toString());
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		searchBreakLawReq.setRetryPolicy(CbbConstants.retryPolicy);
		// The tag lets the queue cancel these requests as a group.
		searchBreakLawReq.setTag("uploadParam");
		// The shared queue is created on first use and stored in CbbConfig, so later requests
		// reuse it.
		if (CbbConfig.requestQueue == null) { 
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		CbbConfig.requestQueue.add(searchBreakLawReq);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("查违章");
		MobclickAgent.onResume(this); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("查违章");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This detaches the chrome client, whose progress callback touches this activity's views.
		browser.setWebChromeClient(null);
	}
	
}
