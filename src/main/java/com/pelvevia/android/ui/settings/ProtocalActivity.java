package com.pelvevia.android.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户协议 (关于页面打开), 内容同 setting/FragmentProtocal
 */
public class ProtocalActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the fragment's layout, so both places show the same agreement text.
		setContentView(R.layout.fragment_protocal);
		intActionBar();
	}

	/**
	 * title_textsRight1 is not touched here and keeps the layout's own visibility.
	 */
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
		titleText.setText("用户协议");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The page name must match the one in onResume so Umeng pairs start and end.
		MobclickAgent.onPageEnd("用户协议页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("用户协议页面");
		MobclickAgent.onResume(this);
	}
}
