/*
 * Hosts the login and register pages in a pager and puts two title-bar buttons above it that
 * switch pages and mark the current one. showPage and page swipes both go through selectTitle, so
 * the button backgrounds follow the visible page. After storing the account, the login page calls
 * onLoginDone, which tells the other screens through broadcasts and closes with result 101. A
 * third-party authorization result delivered to this activity is passed on to the login page, and
 * cancleRequest stops the requests these pages send.
 */
package com.pelvevia.android.ui.index;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.MainFragmentAdapter;
import com.pelvevia.android.ui.BaseFragmentActivity;
import com.pelvevia.android.ui.login.FragmentLogin;
import com.pelvevia.android.ui.login.FragmentRegedit;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.CustomViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录/注册: page 0 logs in (FragmentLogin), page 1 registers (FragmentRegedit). Both end with
 * result 101 for the caller. Extra {flag:true} (binding a phone from the settings) opens on the
 * register page.
 */
public class LoginRegisterActivity extends BaseFragmentActivity implements View.OnClickListener {
	private CustomViewPager pager;
	/**
	 * Kept so that onActivityResult can pass the authorization answer to this page.
	 */
	private FragmentLogin loginFragment;
	/**
	 * left switches to the login page and right switches to the register page.
	 */
	private Button left;
	private Button right;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_regedit);
		initActionBar();
		initViews();
		// flag true opens the register page, as the settings do when binding a phone.
		if (getIntent().getBooleanExtra("flag", false)) {
			showPage(1);
		} else {
			showPage(0);
		}
	}

	private void initViews() {
		// A single progress dialog is created here in the inherited mDialog field.
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…", true);
		pager = (CustomViewPager) findViewById(R.id.login_pager);
		loginFragment = FragmentLogin.newInstance();
		// List order sets the page numbers: login at 0 and register at 1, which match showPage and
		// selectTitle.
		List<SherlockFragment> mFragmentList = new ArrayList<SherlockFragment>();
		mFragmentList.add(loginFragment);
		mFragmentList.add(FragmentRegedit.newInstance());
		pager.setAdapter(new MainFragmentAdapter(getSupportFragmentManager(), mFragmentList));
		// Only page selection matters here: a swipe updates the title buttons.
		pager.setOnPageChangeListener(new CustomViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTitle(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// A custom title view replaces the normal title; it shows the return button and the two
		// page buttons and hides the menu and title text.
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		((TextView) mainActionBarView.findViewById(R.id.title_text)).setVisibility(View.GONE);
		left = (Button) mainActionBarView.findViewById(R.id.title_left);
		right = (Button) mainActionBarView.findViewById(R.id.title_right);
		left.setText("登录");
		right.setText("注册");
		left.setVisibility(View.VISIBLE);
		right.setVisibility(View.VISIBLE);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
	}

	/**
	 * Position 0 gives the left button its pressed background, and any other position gives it to
	 * the right one.
	 */
	private void selectTitle(int position) {
		if (position == 0) {
			left.setBackgroundResource(R.drawable.login_leftclick);
			right.setBackgroundResource(R.drawable.login_right);
		} else {
			left.setBackgroundResource(R.drawable.login_left);
			right.setBackgroundResource(R.drawable.login_rightclick);
		}
	}

	/** 0 登录, 1 注册 */
	public void showPage(int page) {
		// selectTitle is called directly, so the buttons are correct even when no page change is
		// reported, such as when starting on page 0.
		pager.setCurrentItem(page);
		selectTitle(page);
	}

	/**
	 * Called by the login page once the account is stored: the caller gets 101, open board
	 * screens rebuild their tabs and the home screen refreshes its user.
	 */
	public void onLoginDone() {
		// The broadcasts go out before the screen closes, so the receivers learn of the login
		// whatever the caller does with the result.
		sendBroadcast(new Intent("android.intent.action.BbsActivity"));
		Intent main = new Intent("android.intent.action.fragmentMain");
		main.putExtra("flag", 0);
		sendBroadcast(main);
		// The result is set before goBack so the caller receives 101 when this activity finishes.
		setResult(101);
		ActivityUtil.goBack(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			showPage(0);
			break;
		case R.id.title_right:
			showPage(1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 新浪微博SSO授权回调
		if (requestCode == 32973 && resultCode == RESULT_OK) {
			loginFragment.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void cancleRequest() {
		// This cancels every request on the shared async client, not only this screen's, and also
		// the Volley requests tagged getRegVerCode and register.
		HttpUtil.getClient().cancelAllRequests(true);
		CbbConfig.requestQueue.cancelAll("getRegVerCode");
		CbbConfig.requestQueue.cancelAll("register");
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
