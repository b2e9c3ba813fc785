/*
 * Runs a two-page phone registration. On page 1, getRVCode checks the number and, when no
 * countdown is running, POSTs applyVcode; toRegister checks number and code and POSTs
 * checkRightVCode, sliding to page 2 on statusCode 1. On page 2, rightToUserRegister checks
 * nickname and passwords, POSTs userRegister, stores the returned user in CbbConfig and
 * preferences, then logs into the EMChatManager chat service and returns result 101 to the host.
 * checked() copies field text into phoneNo, vCode, nickNameStr and loginPwdStr, which the request
 * builders read, so each request follows its check. One progress dialog covers every request and
 * is dismissed in each callback.
 */
package com.pelvevia.android.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.PelveviaApplication;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.DemoHXSDKHelper;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.util.EMLog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegedit extends BaseFragment implements View.OnClickListener {
	private View contentView;
	/**
	 * Set only by checked(0), trimmed; all three requests read it, so registration uses the number
	 * last checked on page 1.
	 */
	private String phoneNo = null;// 注册手机号，登录时的手机号
	/**
	 * Set by checked(1) without trimming.
	 */
	private String vCode = null;// 注册验证码
	private EditText registerPhone = null;// 注册手机号
	private EditText registerVCode = null;// 注册验证码
	private EditText nickName = null;// 昵称
	private EditText loginPwd = null;// 登录密码
	private EditText loginRePwd = null;// 再次输入密码
	/**
	 * Set by checked(2) together with loginPwdStr.
	 */
	private String nickNameStr = null;// 昵称
	private String loginPwdStr = null;// 登录密码
	private LinearLayout page1 = null;// 视图1
	private LinearLayout page2 = null;// 视图2
	/**
	 * Single progress dialog shared by every request; created in init.
	 */
	private Dialog mDialog = null;
	private JSONObject responseData = null;
	private User mUser = null;
	/**
	 * Also serves as the countdown label updated by handler.
	 */
	private TextView getCodeText;

	/**
	 * Loaded once in init and reused on every page switch.
	 */
	private Animation inFromLeft = null;
	private Animation inFromRight = null;
	private Animation outToLeft = null;
	private Animation outToRight = null;

	public static FragmentRegedit newInstance() {
		final FragmentRegedit fragment = new FragmentRegedit();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// init looks views up in contentView, so it must run after this inflate.
		contentView = inflater.inflate(R.layout.register_activity, null);
		init();
		return contentView;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void init() {
		contentView.findViewById(R.id.toRegister).setOnClickListener(this);
		getCodeText = (TextView) contentView.findViewById(R.id.getRVCode);
		getCodeText.setOnClickListener(this);
		contentView.findViewById(R.id.rightToUserRegister).setOnClickListener(this);
		mDialog = CustomAlertDialogFactory.createProgressDialog(getActivity(), "请稍候…", true);

		registerPhone = (EditText) contentView.findViewById(R.id.registerPhone);
		registerVCode = (EditText) contentView.findViewById(R.id.registerVCode);
		nickName = (EditText) contentView.findViewById(R.id.nickName);
		loginPwd = (EditText) contentView.findViewById(R.id.loginPwd);
		loginRePwd = (EditText) contentView.findViewById(R.id.loginRePwd);
		page1 = (LinearLayout) contentView.findViewById(R.id.page1);
		page2 = (LinearLayout) contentView.findViewById(R.id.page2);
		inFromLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_left);
		inFromRight = AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_right);
		outToLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_left);
		outToRight = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_right);
	}

	@Override
	public void onClick(View v) {
		// Each button checks only the fields its own step needs.
		switch (v.getId()) {
		case R.id.getRVCode:
			// secend is nonzero while the resend countdown runs, which blocks new code requests.
			if (checked(0) && secend == 0) {
				getRegisterVerifyCode();
			}
			break;
		case R.id.toRegister:
			// Re-running checked(0) re-reads the number, so an edited number is the one verified.
			if (checked(0) && checked(1)) {
				verifyRegVCode();
			}
			break;
		case R.id.rightToUserRegister:
			if (checked(2)) {
				toRegister();
			}
			break;
		}
	}

	/**
	 * 验证验证码是否正确
	 */
	private void verifyRegVCode() {
		JSONObject param = new JSONObject();
		try {
			param.put("phoneNumber", phoneNo);
			param.put("vcode", vCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String reqUrl = CbbConfig.BASE_URL + "/register/checkRightVCode";
		sPrint("url:" + reqUrl);
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				sPrint("校对验证码返回信息:" + response.toString());
				// A missing statusCode defaults to 0 and takes the error path; only 1 means the
				// code matched.
				int errCode = response.optInt("statusCode", 0);
				if (errCode == 1) {
					goToPage2();
				} else {
					String errMsg = response.optString("errorDesp", "");
					// A blank or whitespace-only errorDesp falls back to the generic message.
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("验证码错误");
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		mDialog.show();
		HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param, onBack, "getRegVerCode");
	}

	/**
	 * 注册
	 */
	private void toRegister() {
		// Disabled to block repeat submissions while the request is in flight; each failure path
		// below enables it again.
		contentView.findViewById(R.id.rightToUserRegister).setEnabled(false);
		JSONObject param = new JSONObject();
		try {
			param.put("phoneNumber", phoneNo);
			param.put("userName", nickNameStr);
			param.put("password", loginPwdStr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpUtil.RequestBack onReqBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					try {
						// The data field arrives as a JSON string and is parsed into an object,
						// then kept globally in CbbConfig.userObj.
						responseData = new JSONObject(response.optString("data"));
						CbbConfig.userObj = responseData;
						try {
							// When type is true, a positive score is shown; a missing score throws
							// a JSONException caught here, and registration carries on.
							if (responseData.optBoolean("type")) {
								try {
									int score = responseData.getInt("score");
									if (score > 0) {
										toast("注册成功:+" + score + "包币");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Saved to preferences before mapping to User, so a mapping failure
							// below still leaves the saved info.
							CbbConfig.saveUserInfo(preferencesManager);
							// 人员信息
							mUser = _mapper.readValue(responseData.toString(), User.class);
							CbbConfig.user = mUser;
							// Only type 2 sets the flag; other types leave CbbConfig.isDarenUser
							// unchanged.
							if (mUser.getUserType() == 2) {
								CbbConfig.isDarenUser = true;
							}
						} catch (IOException e) {
							e.printStackTrace();
							contentView.findViewById(R.id.rightToUserRegister).setEnabled(true);
							toast("注册失败");
							mDialog.dismiss();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Closes the stored guide activity and drops the reference before chat login
					// starts.
					Utility.closeActivity(CbbConfig.userGuideActivity);
					CbbConfig.userGuideActivity = null;
					// Type 3 is recorded in CbbConfig and preferences by loginEase.
					loginEase(3);
				} else {
					contentView.findViewById(R.id.rightToUserRegister).setEnabled(true);
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("注册失败");
					}
					mDialog.dismiss();
				}
			}

			// Network failure gets no toast here; the button is enabled again for a retry.
			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
				contentView.findViewById(R.id.rightToUserRegister).setEnabled(true);
			}
		};
		String reqUrl = CbbConfig.BASE_URL + "/register/userRegister";
		HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param, onReqBack, "register");
		mDialog.show();
	}

	/**
	 * 登录环信
	 */
	private void loginEase(int loginType) {
		// Kept both in memory and under the "loginType" preference key.
		CbbConfig.loginType = loginType;
		preferencesManager.write("loginType", CbbConfig.loginType);
		// An existing chat session gets a logout request with empty callbacks; login below starts
		// without waiting for it.
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			DemoHXSDKHelper.getInstance().logout(new EMCallBack() {

				@Override
				public void onSuccess() {

				}

				@Override
				public void onProgress(int progress, String status) {
				}

				@Override
				public void onError(int code, String message) {

				}
			});
		}
		// Chat credentials come from the User mapped in toRegister.
		final String username = CbbConfig.user.getImUserName();
		final String password = CbbConfig.user.getImUserPassword();
		// Both credentials must be non-empty; otherwise the failure branch re-enables the button.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			EMChatManager.getInstance().login(username, password, new EMCallBack() {
				@Override
				public void onSuccess() {
					PelveviaApplication.getInstance().setUserName(username);
					PelveviaApplication.getInstance().setPassword(password);

					try {
						// 获取此次登录的所有会话
						EMChatManager.getInstance().loadAllConversations();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A failed nickname update is only logged and does not stop the flow.
					boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(PelveviaApplication.currentUserNick);
					if (!updatenick) {
						EMLog.e("LoginActivity", "update current user nick fail");
					}
					sPrint("环信登录成功");
					// The fragment may be detached by the time this callback runs; then only the
					// dialog is closed.
					if (getActivity() == null) {
						mDialog.dismiss();
						return;
					}
					// Result 101 is set, then passed back through goBackWithResult; the
					// BbsActivity broadcast follows before the host finishes.
					getActivity().setResult(101);
					ActivityUtil.goBackWithResult(getActivity(), 101, null);
					Intent intent = new Intent("android.intent.action.BbsActivity");
					getSherlockActivity().sendBroadcast(intent);
					mDialog.dismiss();
					getActivity().finish();
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, final String message) {
					// 若运行在子线程内, 则要想办法与主线程交互, 否则不能操作主线程的界面
					Activity activity = getActivity();
					if (activity == null) {
						mDialog.dismiss();
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast("登录失败");
							sPrint("环信登录失败");
							// Re-enabling the button lets the user retry registration after a chat
							// login failure.
							contentView.findViewById(R.id.rightToUserRegister).setEnabled(true);
							mDialog.dismiss();
						}
					});
				}
			});
		} else {
			toast("登录失败");
			contentView.findViewById(R.id.rightToUserRegister).setEnabled(true);
			mDialog.dismiss();
		}
	}

	/**
	 * 获取注册验证码
	 */
	private void getRegisterVerifyCode() {
		// Creates the shared Volley queue in CbbConfig on first use when none exists yet.
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(getActivity());
		}
		JSONObject param = new JSONObject();
		try {
			param.put("phoneNumber", phoneNo);
			param.put("appName", "车包包");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String reqUrl = CbbConfig.BASE_URL + "/register/applyVcode";
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				sPrint("get register verify code back:" + response.toString());
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					toast("验证码发送成功");
					// The countdown starts only after the server confirms the code was sent.
					codeSecend();
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("获取验证码失败");
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		mDialog.show();
		HttpUtil.newJsonRequest(getActivity(), Method.POST, reqUrl, param, onBack, "getRegVerCode");
	}

	/**
	 * Seconds left before another code may be requested; 0 means none pending.
	 */
	private int secend = 0;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Shows the value of secend when the message is handled, which the countdown thread
			// may already have lowered.
			getCodeText.setText("重新发送 (" + secend + ")");
			getCodeText.setTextSize(13);
		}
	};

	private void codeSecend() {
		// 120 one-second ticks, about two minutes before getRVCode works again.
		secend = 120;
		new Thread() {
			public void run() {
				super.run();
				// Each pass posts an update, lowers secend by one and sleeps 1 s; the loop ends at
				// 0, which reopens the getRVCode check.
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

	/**
	 * 参数校验
	 */
	private boolean checked(int flag) {
		// 0:注册手机号 1：验证码 2：登陆
		if (flag == 0) {
			// The number must be a 1 followed by exactly 10 digits: "10000000000" passes, while a
			// 10-digit number or one with a "+" prefix fails.
			phoneNo = String.valueOf(registerPhone.getText()).trim();
			if (TextUtils.isEmpty(phoneNo)) {
				toast("请输入手机号");
				return false;
			}
			// 校验手机号是否合理
			if (!(Pattern.compile("1\\d{10}").matcher(phoneNo).matches())) {
				toast(getString(R.string.user_login_input_phone_error));
				return false;
			}
		} else if (flag == 1) {
			// Only emptiness is checked here; the server decides whether the code is right.
			vCode = String.valueOf(registerVCode.getText());
			if (TextUtils.isEmpty(vCode)) {
				toast("请输入验证码");
				return false;
			}
		} else if (flag == 2) {
			nickNameStr = String.valueOf(nickName.getText());
			if (TextUtils.isEmpty(nickNameStr)) {
				toast("请输入昵称");
				return false;
			}
			loginPwdStr = String.valueOf(loginPwd.getText());
			if (TextUtils.isEmpty(loginPwdStr)) {
				toast("请输入登录密码");
				return false;
			}
			// At least 5 characters: "abcd" is rejected and "abcde" passes.
			if (loginPwdStr.length() < 5) {
				toast("请输入5~20位长度的密码");
				return false;
			}
			String loginRePwdStr = String.valueOf(loginRePwd.getText());
			if (TextUtils.isEmpty(loginRePwdStr)) {
				toast("请再输入一次登录密码");
				return false;
			}
			if (!loginPwdStr.equals(loginRePwdStr)) {
				toast("两次密码输入不一致");
				return false;
			}
		}
		// Reached when every check for the given flag passes, and also for any flag other than 0,
		// 1 or 2.
		return true;
	}

	/**
	 * 进入视图2
	 */
	private void goToPage2() {
		page1.setVisibility(View.GONE);
		page1.startAnimation(outToLeft);
		page2.setVisibility(View.VISIBLE);
		page2.startAnimation(inFromRight);
		// Page 2 fields are cleared on each entry, so old input never carries over.
		nickName.setText("");
		loginPwd.setText("");
		loginRePwd.setText("");
	}

	/**
	 * 回到视图1
	 */
	private void backToPage1() {
		page2.setVisibility(View.GONE);
		page2.startAnimation(outToRight);
		page1.setVisibility(View.VISIBLE);
		page1.startAnimation(inFromLeft);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onPageStart in onResume so analytics time only the visible period of this
		// page.
		MobclickAgent.onPageEnd("注册页面");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("注册页面");
	}
}
