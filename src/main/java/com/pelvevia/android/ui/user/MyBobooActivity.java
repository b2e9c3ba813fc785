/*
 * Hosts a single FragmentMine page in a MyViewPager under a custom action bar titled for this
 * screen. Both the action bar back handler and the hardware back key return the pager to page 0 if
 * it shows another page, and finish otherwise. With only one page in the adapter, back finishes
 * the activity. onResume and onPause report the session to MobclickAgent.
 */
package com.pelvevia.android.ui.user;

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
import com.pelvevia.android.ui.index.fragment.FragmentMine;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.MyViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MyBobooActivity extends BaseFragmentActivity implements View.OnClickListener {
	private MyViewPager pager;
	/**
	 * A public progress dialog created in initViews. This class never shows it.
	 */
	public Dialog mDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_regedit);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initViews();
		initActionBar();
	}

	private void initViews() {
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…", true);
		List<SherlockFragment> mFragmentList = new ArrayList<SherlockFragment>();
		mFragmentList.add(FragmentMine.newInstance());
		FragmentPagerAdapter adapter = new MainFragmentAdapter(getSupportFragmentManager(), mFragmentList);
		pager = (MyViewPager) findViewById(R.id.login_pager);
		pager.setAdapter(adapter);
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		// The listener is attached to title_menu1 even though it is hidden just above, and onClick
		// does nothing.
		mainActionBarView.findViewById(R.id.title_menu1).setOnClickListener(this);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("我的包包");
	}

	@Override
	public void onBack(View view) {
		// The adapter holds one fragment, so the current item is 0 and this falls through to
		// finish().
		if (pager.getCurrentItem() != 0) {
			pager.setCurrentItem(0);
		} else {
			finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pager.getCurrentItem() != 0) {
				pager.setCurrentItem(0);
			} else {
				finish();
			}
		}
		// Returns false for every key, including a back press it has already handled above.
		return false;
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void cancleRequest() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
