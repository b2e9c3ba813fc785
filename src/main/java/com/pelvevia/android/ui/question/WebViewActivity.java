/*
 * Shows the page from the url extra in a WebView with JavaScript on, and puts the title extra in a
 * custom action bar. Links open in the same WebView, and Back steps through its history before
 * closing the activity. MyEmptyView covers the page while it loads and shows a fault view on
 * error. The isError flag is shared by the client callbacks and onEmptyClick, which resets it and
 * reloads.
 */
package com.pelvevia.android.ui.question;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.umeng.analytics.MobclickAgent;

/**
 * 随心问-常见问题/紧急问题: 以 WebView 显示 WAP 页面. extras: url, title
 */
public class WebViewActivity extends BaseActivity {

	private WebView webView;
	private MyEmptyView myEmptyView;
	private String url, title;
	/**
	 * 加载出错后保持错误页, 直到点击重试
	 */
	private boolean isError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		// Both extras are read before intActionBar, because the title text is set from title.
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		intActionBar();
		initView();
	}

	public void intActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);

		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);

		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		// A missing title shows as empty text.
		titleText.setText(title == null ? "" : title);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		// Registers this activity with the empty view; onEmptyClick below is the retry.
		myEmptyView.setEmptyOnClickListener(this);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 页面内链接仍在本 WebView 中打开
				view.loadUrl(url);
				// Returning true tells the WebView the app has already handled the link by loading
				// it itself.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Every page start, including a retry, covers the page with the loading view.
				myEmptyView.showLoadingView();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// After an error the fault view stays up even when the page reports finished; only
				// a retry clears the flag.
				if (!isError) {
					myEmptyView.stopLoadingView();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				isError = true;
				myEmptyView.showFaultView();
			}
		});
		// A null url loads nothing.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先在网页历史中后退
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			// Back moves through the WebView history first and only closes the activity when there
			// is nothing to go back to.
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onEmptyClick() {
		// The flag is cleared before the reload, so that a successful reload can hide the loading
		// view.
		isError = false;
		webView.reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(title + "页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(title + "页面");
		MobclickAgent.onResume(this);
	}
}
