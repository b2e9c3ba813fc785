package com.pelvevia.android.ui.symptom.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.umeng.analytics.MobclickAgent;

/**
 * 非故障-专家建议: WebView 显示该条目的 WAP 页面 (与分享链接相同). 参数 id, id1, position
 */
public class SymptomAdviceFragment extends BaseFragment {

	private View contentView;
	private WebView webView;
	private MyEmptyView myEmptyView;
	private int id, id1;
	private boolean isError;

	public static SymptomAdviceFragment newInstance() {
		return new SymptomAdviceFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_symptom_advice, null);
		// Arguments must be set by the creator; getInt gives 0 for a missing key.
		id = getArguments().getInt("id");
		id1 = getArguments().getInt("id1");
		initView();
		return contentView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		myEmptyView = (MyEmptyView) contentView.findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		webView = (WebView) contentView.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens inside this WebView rather than in an external browser.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Fires for every page load, including links followed inside the view.
				myEmptyView.showLoadingView();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// onPageFinished still fires after an error; the flag keeps the fault view from
				// being cleared.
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
		// id goes out as userZhishiku02Id and id1 as zhishiku02Id.
		webView.loadUrl(CbbConfig.WAP_URL + "/zhishiku?userZhishiku02Id=" + id + "&zhishiku02Id=" + id1);
	}

	@Override
	public void onEmptyClick() {
		// Cleared before reloading so that a successful retry hides the loading view again.
		isError = false;
		webView.reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("假故障专家建议页面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("假故障专家建议页面");
	}
}
