/*
 * Hosts the settings screens as five pages of a MyViewPager in the order settings, phone,
 * password, about and protocol, with a shared loading dialog and a custom action bar.
 * FragmentSetting switches pages by these indices. Both the action bar back view and the hardware
 * back key follow one rule: page 4 returns to page 3, any other nonzero page returns to page 0,
 * and page 0 closes the activity.
 */
package com.pelvevia.android.ui.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MainFragmentAdapter;
import com.pelvevia.android.ui.BaseFragmentActivity;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.MyViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
  * @ClassName: SettingActivity.java 
  * @Description: 设置页面 
  */
public class SettingActivity extends BaseFragmentActivity implements View.OnClickListener{

	private MyViewPager pager;
	/**
	 * Public so other code can show it while requests run.
	 */
	public Dialog mDialog = null; //加载对话框
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_regedit);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initViews();

		initActionBar();
	}
	private void initViews(){
		// The last argument is passed to CustomAlertDialogFactory together with the "please wait"
		// text.
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…", true);
		List<SherlockFragment> mFragmentList = new ArrayList<SherlockFragment>();
		// The list order is the page order that FragmentSetting's setCurrentItem calls and the
		// back handling rely on.
		mFragmentList.add(FragmentSetting.newInstance());
		mFragmentList.add(FragmentPhone.newInstance());
		mFragmentList.add(FragmentPwd.newInstance());
		mFragmentList.add(FragmentAbout.newInstance());
		mFragmentList.add(FragmentProtocal.newInstance());
		FragmentPagerAdapter adapter = new MainFragmentAdapter(
				getSupportFragmentManager(), mFragmentList);
		pager = (MyViewPager)findViewById(R.id.login_pager);
		pager.setAdapter(adapter);
	}
	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		// FragmentSetting later edits this same custom view, setting title_text and hiding
		// title_textsRight1.
		mainActionBarView.findViewById(R.id.return_main)
				.setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(
				View.GONE);
		mainActionBarView.findViewById(R.id.title_menu1)
				.setOnClickListener(this);
		TextView titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("设置");
	}
	@Override
	public void onBack(View view) {

		// Page 4 steps back to page 3 instead of the main page; every other inner page returns to
		// page 0.
		if(pager.getCurrentItem()!=0){
			if(pager.getCurrentItem() == 4){
				pager.setCurrentItem(3);
			}else{
				pager.setCurrentItem(0);
			}
			
		}else{
			finish();
		}
		
		
	}
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void cancleRequest() {


	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports session start and end to the analytics service for this activity.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is KEYCODE_BACK; it applies the same page rule as onBack.
		if(keyCode == 4){
			
			if(pager.getCurrentItem()!=0){
				if(pager.getCurrentItem() == 4){
					pager.setCurrentItem(3);
				}else{
					pager.setCurrentItem(0);
				}
				
			}else{
				finish();
			}
		}
		
		return false;
	}
}
