/*
 * Drives a two-step password reset. Step one validates a mainland phone number, confirms it in a
 * dialog and POSTs it to request an SMS verification code. Step two checks the typed code against
 * the one the server returned, validates the new password twice and POSTs it with the returned
 * user id. curPage records which step is showing and decides what the back and next buttons do,
 * while toPage1 and toPage2 swap the two layout areas with slide animations and relabel the title
 * and button. Both network calls share the Volley queue held in CbbConfig and the one progress
 * dialog.
 */
package com.pelvevia.android.ui.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePwdActivity extends BaseActivity implements
		OnClickListener {

	private LinearLayout typePhoneArea = null;
	private LinearLayout typePwdArea = null;
	private EditText phoneNo = null;
	private EditText verifyCode = null;
	private EditText pwd = null;
	private EditText confirmPwd = null;
	private TextView tPhoneNo = null;
	private TextView title = null;

	/** 当前页数 */
	private int curPage;
	/** type_phone_area */
	private int page1 = 1;
	/** type_pwd_area */
	private int page2 = 2;
	private Animation inFromLeft = null;
	private Animation inFromRight = null;
	private Animation outToLeft = null;
	private Animation outToRight = null;
	private final String appName = "车包包";
	/** 数据加载请求框 */
	private Dialog mDialog = null;
	/**
	 * Filled from the verification response's data object and stays 0 until a code request
	 * succeeds; resetPwd sends it both as the uId query parameter and in the request body.
	 */
	private long userId = 0;
	/**
	 * Code returned by the server alongside userId; checked() compares the typed code with it on
	 * page 2, and resetPwd sends it back.
	 */
	private String vCode = null;
	private TextView nextBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrieve_password);
		init();
	}

	/**
	 * Starts on page 1, binds every view used later, and preloads the four slide animations and
	 * the progress dialog so page switches and requests can reuse them.
	 */
	private void init() {
		this.curPage = page1;
		nextBtn = (TextView) this.findViewById(R.id.nextBtn);
		nextBtn.setText("下一步");
		nextBtn.setOnClickListener(this);
		this.findViewById(R.id.back).setOnClickListener(this);

		typePhoneArea = (LinearLayout) this.findViewById(R.id.typePhoneArea);
		typePwdArea = (LinearLayout) this.findViewById(R.id.typePwdArea);
		phoneNo = (EditText) this.findViewById(R.id.phoneNo);
		tPhoneNo = (TextView) this.findViewById(R.id.tPhoneNo);
		title = (TextView) this.findViewById(R.id.title);
		verifyCode = (EditText) this.findViewById(R.id.verifyCode);
		pwd = (EditText) this.findViewById(R.id.pwd);
		confirmPwd = (EditText) this.findViewById(R.id.confirmPwd);

		inFromLeft = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
		inFromRight = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
		outToLeft = AnimationUtils.loadAnimation(this, R.anim.out_to_left);
		outToRight = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");
	}

	/**
	 * Phone area leaves to the left and password area enters from the right, and the button takes
	 * the finish label; curPage is not changed here, so callers set it themselves.
	 */
	private void toPage2() {
		typePhoneArea.setVisibility(View.GONE);
		typePhoneArea.startAnimation(outToLeft);
		typePwdArea.setVisibility(View.VISIBLE);
		typePwdArea.startAnimation(inFromRight);
		this.title.setText(this.getResources().getString(R.string.reset_pwd));
		nextBtn.setText("完成");
	}

	private void toPage1() {
		typePwdArea.setVisibility(View.GONE);
		typePwdArea.startAnimation(outToRight);
		typePhoneArea.setVisibility(View.VISIBLE);
		typePhoneArea.startAnimation(inFromLeft);
		this.title.setText(getResources().getString(R.string.find_pwd));
		nextBtn.setText("下一步");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back on page 1 leaves the activity; on page 2 it returns to the phone step without
		// clearing vCode or userId, and a new successful code request overwrites them.
		case R.id.back:
			if (curPage == page1) {
				ActivityUtil.goBack(this);
			} else if (curPage == page2) {
				curPage = page1;
				toPage1();
			}
			break;
		case R.id.nextBtn:
			handleOnNext();
			break;
		default:
			break;
		}
	}

	/** show confirmDialog(title, msg, confirm, cancel) */
	private void confirmDialog(String title, String msg,
			DialogInterface.OnClickListener confirm,
			DialogInterface.OnClickListener cancel) {
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(msg).setPositiveButton("确定", confirm)
				.setNegativeButton("取消", cancel).show();
	}

	/**
	 * Each step validates with checked() first; page 1 only asks the user to confirm the number,
	 * and the request starts from the dialog's positive button, while page 2 sends the reset
	 * straight away.
	 */
	private void handleOnNext() {
		if (curPage == page1 && checked()) {
			confirmDialog("确认手机号",
					"如果手机号码存在，我们将发送验证码短信到这个号码:+86 " + this.phoneNo.getText(),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
							getVerifyCode();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
					});

		} else if (curPage == page2 && checked()) {
			resetPwd();
		}
	}

	private boolean checked() {
		if (curPage == page1) {
			String phone = String.valueOf(this.phoneNo.getText());
			if (TextUtils.isEmpty(phone.trim())) {
				toast("请输入手机号");
				return false;
			}
			String pre = null;
			// pre stays null for input of three characters or fewer, but such input fails the
			// 11-digit pattern below and returns before pre is read.
			if (phone.length() > 3) {
				pre = phone.substring(0, 3);
			}

			// Accepts exactly 11 digits starting 13, 14, 15 or 18, e.g. 13812345678; matches()
			// needs the whole string, so surrounding spaces fail here even though the emptiness
			// check trimmed them.
			Matcher m = Pattern.compile("1[3458]\\d{9}").matcher(phone);
			if (!m.matches()) {
				toast(this.getString(R.string.user_login_input_phone_error));
				return false;
			}

			// The pattern fixes the first two digits, so pre can contain 14 only as a 14x prefix;
			// of those only 147 and 145 pass, e.g. 14212345678 matches the pattern but is rejected
			// here.
			if (pre.contains("14")) {
				if ((!pre.equals("147")) && (!pre.equals("145"))) {
					toast(this.getString(R.string.user_login_input_phone_error));
					return false;
				}
			}
		} else if (curPage == page2) {
			// The code is compared as typed, without trimming, with the vCode stored by
			// getVerifyCode.
			String vc = String.valueOf(this.verifyCode.getText());
			if (TextUtils.isEmpty(vc)) {
				toast("请输入验证码");
				return false;
			} else if (!vc.equals(this.vCode)) {
				toast("验证码错误");
				return false;
			}

			// Both passwords are trimmed only for these checks, so ' abcd ' counts as 4 characters
			// and fails the minimum of 5; resetPwd sends the untrimmed field text.
			String p = String.valueOf(pwd.getText()).trim();
			String cp = String.valueOf(this.confirmPwd.getText()).trim();
			if (TextUtils.isEmpty(p)) {
				toast("请输入密码");
				return false;
			} else if (p.length() < 5) {
				toast("请输入5~20位长度的密码");
				return false;
			}
			if (TextUtils.isEmpty(cp)) {
				toast("请输入确认密码");
				return false;
			}

			if (!p.equals(cp)) {
				toast("两次密码输入不一致");
				return false;
			}
		}
		return true;
	}

	/**
	 * Posts the phone number and app name; on statusCode 1 it stores vCode and userId from data,
	 * moves to page 2 and shows the number, otherwise it toasts the server's errorDesp or a
	 * generic failure. statusCode defaults to 0, so a response without it counts as failure.
	 */
	private void getVerifyCode() {
		String reqUrl = CbbConfig.BASE_URL + "/getFindPwdVerification";
		JSONObject getVCodeParam = new JSONObject();
		try {
			getVCodeParam.put("phoneNumber", String.valueOf(this.phoneNo
					.getText()));
			getVCodeParam.put("appName", this.appName);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest getVerifyCodeReq = new JsonObjectRequest(Method.POST,
				reqUrl, getVCodeParam,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						sPrint("get verifyCode back, statusCode:"
								+ response.optInt("statusCode", 0));
						mDialog.dismiss();

						if (response.optInt("statusCode", 0) == 1) {
							vCode = response.optJSONObject("data").optString(
									"vCode");
							userId = response.optJSONObject("data").optLong(
									"userId");
							toPage2();
							tPhoneNo.setText("+86 " + phoneNo.getText());
							curPage = page2;
						} else {
							String errMsg = response.optString("errorDesp", "");
							if (!TextUtils.isEmpty(errMsg.trim())) {
								toast(errMsg);
							} else {
								toast("获取验证码失败");
							}
						}
					}
				},
				// error listener
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						sPrint("##err:" + error.toString());
						toast("网络连接失败");
						mDialog.dismiss();
					}
				});
		// The dialog is shown before queuing and both listeners dismiss it, so it stays up until
		// the request completes or fails.
		getVerifyCodeReq.setRetryPolicy(CbbConstants.retryPolicy);
		getVerifyCodeReq.setTag("getVerifyCode");
		mDialog.show();

		// The shared queue is created lazily here; resetPwd adds to it without this check, which
		// works because page 2 is only reached after this method has run.
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		CbbConfig.requestQueue.add(getVerifyCodeReq);
	}

	/**
	 * Sends userId in the query string and again in the body with vCode and the new password;
	 * statusCode 1 closes the activity through ActivityUtil.goBack, and any other status toasts
	 * errorDesp or a generic failure and stays on page 2.
	 */
	private void resetPwd() {
		String reqUrl = CbbConfig.BASE_URL + "/updateUserPwd" + "?uId="
				+ userId;
		JSONObject resetPwdParam = new JSONObject();

		try {
			resetPwdParam.put("userId", this.userId);
			resetPwdParam.put("vCode", this.vCode);
			resetPwdParam.put("newPwd", String.valueOf(this.pwd.getText()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint("url:" + reqUrl);
		JsonObjectRequest resetPwdReq = new JsonObjectRequest(Method.POST,
				reqUrl, resetPwdParam, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						sPrint("###reset pwd back:" + response.toString());
						mDialog.dismiss();
						if (response.optInt("statusCode", 0) == 1) {
							toast("修改密码成功");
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
				},
				// error listener
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						sPrint("##err:" + e.toString());
						toast("网络连接失败");
						mDialog.dismiss();
					}
				});
		resetPwdReq.setRetryPolicy(CbbConstants.retryPolicy);
		resetPwdReq.setTag("resetPwd");
		mDialog.show();
		CbbConfig.requestQueue.add(resetPwdReq);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking starts here and is ended by onPageEnd in onPause, so each visible period
		// of this screen is recorded as one analytics page view.
		MobclickAgent.onPageStart("忘记/重置密码界面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("忘记/重置密码界面");
		MobclickAgent.onPause(this);
	}

}
