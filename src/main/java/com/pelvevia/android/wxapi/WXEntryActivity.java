package com.pelvevia.android.wxapi;

import android.app.Activity;
import android.os.Bundle;

/**
 * 微信回调入口 (分享/登录结果由微信拉起). 与 tencent/GetFromWXActivity 相同, 创建后立即结束, 不显示界面.
 */
public class WXEntryActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ends the activity in onCreate, before it is ever drawn.
		finish();
	}
}
