/*
 * Shows the about screen: it sets the title, fills the version label from the installed package's
 * version name with a "v" prefix, opens the protocol screen when the link is tapped and goes back
 * on the back control. Page start/end and resume/pause are reported to Umeng analytics from
 * onResume and onPause, keyed by the title plus a page suffix.
 */
package com.pelvevia.android.ui.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.umeng.analytics.MobclickAgent;

public class AboutPelveviaActivity extends BaseActivity {
	
	/**
	 * Also builds the analytics page name, so changing this text renames the tracked page.
	 */
	private final String title = "关于车包包";
	private TextView protocolLink = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_pelvevia_activity);
		
		init();
	}
	
	private void init(){
		((TextView)findViewById(R.id.c_title)).setText(title);
		
		PackageInfo pi;
		try {
			// Flag 0 asks only for basic package info; if the lookup fails, the version label
			// keeps whatever text the layout gives it.
			pi = AboutPelveviaActivity.this.getPackageManager().getPackageInfo(AboutPelveviaActivity.this.getPackageName(), 0);
			((TextView)findViewById(R.id.version)).setText("v"+pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		protocolLink = (TextView)findViewById(R.id.protocolLink);
		protocolLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityUtil.next(AboutPelveviaActivity.this, ProtocalActivity.class);
			}
		});
		
		findViewById(R.id.c_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityUtil.goBack(AboutPelveviaActivity.this);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(title+"界面"); 
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must build the same page name as onPageStart in onResume so Umeng can pair the start and
		// end of the page view.
		MobclickAgent.onPageEnd(title+"界面");
		MobclickAgent.onPause(this);	
	}

}
