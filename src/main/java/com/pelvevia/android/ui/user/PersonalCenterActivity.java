/*
 * Shows the signed-in user's avatar, nickname and number, read from the shared CbbConfig user and
 * head-picture cache, and sends taps to back, personal info, collections or settings. The
 * personal-info screen is opened for a result with request code 11, and when that result comes
 * back setData reads the shared user again so edits made there appear here. onResume and onPause
 * bracket page analytics under one page name.
 */
package com.pelvevia.android.ui.user;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.myCollections.CollectionsActivity;
import com.pelvevia.android.ui.settings.SettingsActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.umeng.analytics.MobclickAgent;

/**
 * 个人中心界面
 */
public class PersonalCenterActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView nickName=null;
	private TextView bobooNo=null;
	private LinearLayout personalInfo=null;
	private ImageView headPicView=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalcenter_activity);
		// Registers this instance in the shared activities map under the personal-center key, so
		// other code can reach it by that key.
		CbbConfig.activities.put(CbbConstants.key_personalcenter, this);
		init();
	}
	
	private void init(){
		findViewById(R.id.back).setOnClickListener(this);
		
		headPicView=(ImageView)findViewById(R.id.ivHeadPic);
		nickName=(TextView)findViewById(R.id.nickName);
		bobooNo=(TextView)findViewById(R.id.bobooNo);
		personalInfo=(LinearLayout)findViewById(R.id.personalInfo);
		personalInfo.setOnClickListener(this);
		findViewById(R.id.settingBtn).setOnClickListener(this);
		findViewById(R.id.collection).setOnClickListener(this);
		// Must run after the views are looked up, since setData writes into them.
		setData();
	}
	
	/**
	 * The avatar is replaced only when the cache holds an entry for the user id as a string;
	 * otherwise the layout's default image stays. Any exception is printed and leaves the
	 * remaining views as they were.
	 */
	private void setData(){
		try {
			String uId=String.valueOf(CbbConfig.user.getUserId());
			if (CbbConfig.headPicCache.containsKey(uId)) {
				BitmapDrawable bd=(BitmapDrawable)CbbConfig.headPicCache.get(uId);
				// Passes 15 to toRoundCorner, the same value PersonalInfoActivity uses when it
				// first shows the cached picture.
				headPicView.setImageBitmap(Utility.toRoundCorner(bd.getBitmap(), 15));
			}
			
			nickName.setText(CbbConfig.user.getUserName());
			bobooNo.setText("包包号："+CbbConfig.user.getBobooNum());			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			ActivityUtil.goBack(this);
			break;
			
		case R.id.personalInfo:
			// Request code 11 has to match the check in onActivityResult, or returning edits will
			// not refresh this screen.
			ActivityUtil.next(this, PersonalInfoActivity.class, null, 11);
			break;
			
		case R.id.collection:
			ActivityUtil.next(this, CollectionsActivity.class);
			break;
			
		case R.id.settingBtn:
			ActivityUtil.next(this, SettingsActivity.class);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result code, including a cancel, triggers the refresh; it only reads in-memory
		// state.
		if (requestCode==11) {
			setData();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The string must match the one passed to onPageEnd so the analytics page visit is paired.
		MobclickAgent.onPageStart("个人中心界面"); //统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("个人中心界面");
		MobclickAgent.onPause(this);
	}
}
