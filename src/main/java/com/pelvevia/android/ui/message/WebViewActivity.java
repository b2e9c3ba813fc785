package com.pelvevia.android.ui.message;

import android.os.Bundle;

/**
 * 资讯内容页: 以 WebView 显示资讯链接 (extra: webUrl), 与随心问的 WAP 页面是同一个界面.
 */
public class WebViewActivity extends com.pelvevia.android.ui.question.WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are rewritten before super.onCreate() because the parent reads url and title
		// there.
		getIntent().putExtra("url", getIntent().getStringExtra("webUrl"));
		getIntent().putExtra("title", "资讯详情");
		super.onCreate(savedInstanceState);
	}
}
