/*
 * Runs a two-step password recovery screen. On page one the user enters a phone number, requests a
 * verification code and types the code in; on page two they enter and confirm a new password.
 * onClick routes the three buttons, and checked() validates the phone number only while curPage is
 * page one. A successful code request stores the returned vCode and userId and starts a 120-second
 * countdown. The code step compares the typed code with that stored vCode, and resetPwd later
 * sends both stored values with the new password, tagging each request so cancleRequest can drop
 * it.
 */
package com.pelvevia.android.ui.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.HttpUtil.RequestBack;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePwdActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Tracks which page of the flow is showing; checked() validates the phone only while this
	 * equals page1, and the code step sets it to 2.
	 */
	private int curPage;
	private EditText phoneNo = null;
	private EditText verifyCode = null;
	private EditText pwd = null;
	private EditText confirmPwd = null;
	private TextView getCodeText;

	private int page1 = 1;// 第一页
	private Dialog mDialog = null;

	/**
	 * userId and vCode are set only by a successful getVerifyCode response and are read by the
	 * code check and by resetPwd; before that they hold 0 and null, so no typed code can match.
	 */
	private long userId = 0;// 与重置密码接口关联
	private String vCode = null;

	/**
	 * Seconds left, shown on the resend button; the countdown thread writes it and the handler
	 * reads it on the main thread.
	 */
	private int secend = 120;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the main thread for each message the countdown thread posts, and shows
			// whatever secend holds when the message is handled, which may already be one lower
			// than when it was sent.
			getCodeText.setText("重新发送" + " (" + secend + ")");
			getCodeText.setTextSize(13);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrieve_password);
		init();
		initActionBar();
	}

	private void init() {
		curPage = page1;
		phoneNo = (EditText) findViewById(R.id.phoneNo);
		verifyCode = (EditText) findViewById(R.id.verifyCode);
		pwd = (EditText) findViewById(R.id.pwd);
		confirmPwd = (EditText) findViewById(R.id.confirmPwd);

		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");
		
		getCodeText = (TextView) findViewById(R.id.retrievedRVCode);
		getCodeText.setOnClickListener(this);
		findViewById(R.id.toRetrieve).setOnClickListener(this);
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);// 自定义显示title
		getSupportActionBar().setDisplayShowTitleEnabled(false);// 不显示标题
		getSupportActionBar().setDisplayShowHomeEnabled(false);// 不显示图标
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));

		// 设置自定义的标题栏视图
		View mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);

		// 返回键可见
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		TextView view = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		view.setVisibility(View.VISIBLE);
		view.setText("忘记密码");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.retrievedRVCode:
			if (checked()) {
				getVerifyCode();// 发送获取验证码请求
			}
			break;
		case R.id.toRetrieve:
			if (checked()) {
				String vc = String.valueOf(verifyCode.getText());
				if (TextUtils.isEmpty(vc)) {
					toast("请输入验证码");
					break;
				}
				// Compares the typed code against the code the server returned; a mismatch, or no
				// stored code yet, keeps the user on page one.
				if (!vc.equals(vCode)) {
					toast("验证码错误");
					break;
				}
				curPage = 2;
				findViewById(R.id.page2).setVisibility(View.VISIBLE);
				findViewById(R.id.page1).setVisibility(View.GONE);
				findViewById(R.id.toDone).setOnClickListener(this);
			}
			break;
		case R.id.toDone:
			String p = String.valueOf(pwd.getText()).trim();
			String cp = String.valueOf(confirmPwd.getText()).trim();
			if (TextUtils.isEmpty(p)) {
				toast("请输入密码");
				break;
			}
			// Only a minimum of 5 trimmed characters is enforced here: "abcd" is rejected and
			// "abcde" passes.
			if (p.length() < 5) {
				toast("请输入5~20位长度的密码");
				break;
			}
			if (TextUtils.isEmpty(cp)) {
				toast("请输入确认密码");
				break;
			}
			if (!p.equals(cp)) {
				toast("两次密码输入不一致");
				break;
			}
			resetPwd();
			break;
		}
	}

	private boolean checked() {
		if (curPage == page1) {
			String phone = String.valueOf(phoneNo.getText());
			if (TextUtils.isEmpty(phone.trim())) {
				toast("请输入手机号");
				return false;
			}
			String pre = null;
			// The first three characters feed the 14x check below; for a number of three
			// characters or fewer, pre stays null and that check is skipped.
			if (phone.length() > 3) {
				pre = phone.substring(0, 3);
			}
			// Accepts exactly 11 digits that start with 1 followed by 3, 4, 5 or 8; matches()
			// needs the whole string to fit, so untrimmed spaces also fail.
			Pattern pt = Pattern.compile("1[3458]\\d{9}");
			if (!pt.matcher(phone).matches()) {
				toast(getString(R.string.user_login_input_phone_error));
				return false;
			}
			// Narrows the 14 range: "14712345678" passes, while "14612345678" matches the pattern
			// above but is rejected here.
			if (pre != null && pre.contains("14")) {
				if (!pre.equals("147") && !pre.equals("145")) {
					toast(getString(R.string.user_login_input_phone_error));
					return false;
				}
			}
		}
		return true;
	}

	private void codeSecend() {
		// Each call restarts the count at 120; the background thread posts a message, decrements
		// and sleeps one second per pass, giving about two minutes of ticks.
		secend = 120;
		new Thread() {
			public void run() {
				super.run();
				while (secend > 0) {
					handler.sendEmptyMessage(0);
					secend--;
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	// 发送获取验证码请求
	private void getVerifyCode() {
		mDialog.show();

		String reqUrl = CbbConfig.BASE_URL + "/user/getVCodeForFindPassword";
		JSONObject getVCodeParam = new JSONObject();
		try {
			getVCodeParam.put("phoneNumber", String.valueOf(phoneNo.getText()));
			String appName = "车包包";
			getVCodeParam.put("appName", appName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestBack onBack = new RequestBack() {

			public void onSuccess(JSONObject response) {
				sPrint("get verifyCode back:" + response.toString());
				mDialog.dismiss();
				int statusCode = response.optInt("statusCode", 0);
				// A statusCode of 1 is the only success value; the data object supplies the code
				// and user id that the later steps depend on.
				if (statusCode == 1) {
					vCode = response.optJSONObject("data").optString("vCode");
					userId = response.optJSONObject("data").optLong("userId");
					codeSecend();
				} else {
					// Prefers the server's errorDesp text and falls back to a generic message when
					// it is absent or blank.
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("获取验证码失败");
					}
				}
			}

			public void onError(VolleyError ve) {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		// This tag must match the one cancelled in cancleRequest.
		HttpUtil.newJsonRequest(getApplicationContext(), Method.POST, reqUrl,
				getVCodeParam, onBack, "getVeruftCide");
	}

	// 发送更改密码请求
	private void resetPwd() {
		mDialog.show();

		String reqUrl = CbbConfig.BASE_URL + "/user/resetUserPwd";
		JSONObject resetPwdParam = new JSONObject();
		try {
			// Sends the userId and vCode captured from the earlier code response together with the
			// new password.
			resetPwdParam.put("userId", userId);
			resetPwdParam.put("vCode", vCode);
            resetPwdParam.put("newPwd", pwd.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 参数中含有新密码，不写入日志
		sPrint("url:"+reqUrl);
		RequestBack onBack = new RequestBack() {
			public void onSuccess(JSONObject response) {
				mDialog.dismiss();
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					 toast("修改密码成功");
					// On success the screen closes through ActivityUtil.goBack.
					ActivityUtil.goBack(RetrievePwdActivity.this);
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("修改密码失败");
					}
				}
			}

			public void onError(VolleyError ve) {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl,resetPwdParam, onBack, "restPwd");
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("忘记/重置密码界面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("忘记/重置密码界面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
		// These tags must stay identical, spelling included, to those passed to
		// HttpUtil.newJsonRequest, or the requests are not cancelled.
		CbbConfig.requestQueue.cancelAll("getVeruftCide");
		CbbConfig.requestQueue.cancelAll("restPwd");
	}
}
