/*
 * Drives the login screen: it validates and posts a phone and password, or runs a QQ or Weibo
 * authorization chain, and each path sends a JSON body to the server's /login endpoint with a
 * loginType of 3, 1 or 2. Each path uses the one shared progress dialog. On a response whose
 * statusCode is 1 it hands the data object and headers to LoginHelper.saveLoginResult, opens
 * HomepageActivity and finishes this activity. QQ results are cached in fields so a repeated tap
 * resumes at the first missing step. Weibo steps are chained through the getSinaApiSuc handler,
 * first message 0 and then message 1, and onActivityResult passes matching Weibo results back to
 * the SsoHandler.
 */
package com.pelvevia.android.ui.index;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.Article;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.Car;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.tencent.BaseUiListener;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.user.RetrievePwdActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private EditText phoneNum = null;
	private EditText password = null;

	private ImageButton xBtn = null;
	private TextView linkProtocal = null;
	private TextView forgetPwd = null;
	private Dialog mDialog = null;
	private CheckBox isReadProtocal = null;
	private JSONObject responseData = null;

	// qq登录所需
	private LinearLayout tencentLoginBtn = null;
	/**
	 * Cached QQ profile from getQQUserInfo; once set, a later QQ tap skips authorization and the
	 * profile fetch and posts it straight to the server.
	 */
	private JSONObject userInfo = null;
	private User mUser = null;

	/**
	 * Cached QQ auth response whose ret was 0; once set, a later QQ tap skips the login prompt and
	 * only refetches the profile.
	 */
	private JSONObject authInfo = null;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		Bundle bd = getIntent().getExtras();
		// Any extras at all trigger this, whatever their content. The entries are set to null
		// after finishing so later code does not finish or reuse an activity that has already been
		// closed.
		if (bd != null) {
			// 带有附加参数时，将“个人中心”页面和“首页”页面finish掉
			if (CbbConfig.activities.get(CbbConstants.key_personalcenter) != null) {
				CbbConfig.activities.get(CbbConstants.key_personalcenter)
						.finish();
				CbbConfig.activities.put(CbbConstants.key_personalcenter, null);
			}

			if (CbbConfig.activities.get(CbbConstants.key_home) != null) {
				CbbConfig.activities.get(CbbConstants.key_home).finish();
				CbbConfig.activities.put(CbbConstants.key_home, null);
			}
		}

		init();
	};

	private void init() {
		// Created once and shared by the phone, QQ and Weibo flows, so every success, failure and
		// cancel path below must dismiss this same dialog.
		mDialog = CustomAlertDialogFactory.createProgressDialog(
				LoginActivity.this, "请稍候…", true);

		forgetPwd = (TextView) findViewById(R.id.forgetPwd);
		forgetPwd.setOnClickListener(this);

		linkProtocal = (TextView) findViewById(R.id.linkProtocal);
		Paint p = linkProtocal.getPaint();
		p.setUnderlineText(true);
		linkProtocal.setOnClickListener(this);

		isReadProtocal = (CheckBox) findViewById(R.id.isReadProtocal);

		xBtn = (ImageButton) findViewById(R.id.xBtn);
		xBtn.setOnClickListener(this);
		phoneNum = (EditText) findViewById(R.id.loginPhone);
		password = (EditText) findViewById(R.id.loginPwd);

		findViewById(R.id.loginBtn).setOnClickListener(this);
		findViewById(R.id.registerBtn).setOnClickListener(this);

		password.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only hides the keyboard; returning false leaves the key event unconsumed, so
				// normal Enter handling still runs.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) LoginActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

				}
				return false;
			}
		});

		// 获取记住的登录手机号码
		if (preferencesManager.contains("cbbUserPhone")) {
			String phone = preferencesManager.getString("cbbUserPhone", "");
			phoneNum.setText(phone);
			// Puts the cursor after the remembered number; for "13812345678" the selection is 11.
			// For an empty saved value it is 0.
			phoneNum.setSelection(phone.length() > 0 ? phone.length() : 0);
		}

		initOpenApiParam();
	}

	private void initOpenApiParam() {
		// The Tencent instance lives in CbbConfig and is created only when absent, so later visits
		// to this screen reuse the same instance and its token.
		if (CbbConfig.globalTencentObj == null) {
			CbbConfig.globalTencentObj = Tencent.createInstance(
					CbbConstants.TENCENT_APPID, getApplicationContext());
		}
		tencentLoginBtn = (LinearLayout) findViewById(R.id.tencentLogin);
		tencentLoginBtn.setOnClickListener(this);

		sinaLogin = (LinearLayout) findViewById(R.id.sinaLogin);
		sinaLogin.setOnClickListener(this);

		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html", "all");
		// The SsoHandler must exist before onActivityResult runs, because the Weibo result is
		// passed back to it there.
		mSsoHandler = new SsoHandler(this, mWeiboAuth);
	}

	private WeiboAuth mWeiboAuth = null;
	private SsoHandler mSsoHandler = null;
	/**
	 * Only results with this request code and sinaResCode are handed to the SsoHandler in
	 * onActivityResult; -1 is Activity.RESULT_OK.
	 */
	private int sinaReqCode = 32973;
	private int sinaResCode = -1;

	private String accessToken = null;
	private String wBUid = null;
	private String wbOpenId = null;
	private String wb_expire_in = null;
	private JSONObject wbUserInfo = null;

	/**
	 * Steps the Weibo chain: message 0, sent after authorization, fetches the user profile, and
	 * message 1, sent after the profile JSON parses, posts it to the server. Each step runs on
	 * this handler's looper, not in the callback that triggered it.
	 */
	Handler getSinaApiSuc = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				getWBUserInfo();
				break;
			case 1:
				sinaLoginServer(wbUserInfo);
				break;

			default:
				break;
			}
		};
	};

	private LinearLayout sinaLogin = null;

	private void getWBAuth() {
		mSsoHandler.authorize(new WeiboAuthListener() {

			@Override
			public void onCancel() {
				sPrint("取消微博授权");
			}

			@Override
			public void onComplete(Bundle bd) {
				// These four fields are read later by getWBUserInfo and sinaLoginServer; wbOpenId,
				// taken from the "_weibo_transaction" key, becomes the openId after passing
				// through getPassword.
				accessToken = bd.getString("access_token");
				wBUid = bd.getString("uid");
				wbOpenId = bd.getString("_weibo_transaction");
				wb_expire_in = bd.getString("expires_in");

				getSinaApiSuc.sendEmptyMessage(0);
			}

			@Override
			public void onWeiboException(WeiboException e) {
				toast("授权失败，请您稍候重试");
			}
		});

	}

	@Override
	public void onClick(android.view.View view) {
		switch (view.getId()) {
		case R.id.xBtn:
			ActivityUtil.goBack(LoginActivity.this);
			break;
		case R.id.loginBtn:
			// The phone and QQ buttons both require the agreement checkbox. The Weibo branch above
			// it does not check it.
			if (isReadProtocal.isChecked()) {
				loginByPhone();
			} else {
				toast("阅读并同意“车包包用户协议”后才能继续");
			}
			break;
		case R.id.sinaLogin:
			getWBAuth();
			break;
		case R.id.tencentLogin:
			if (isReadProtocal.isChecked()) {
				// The dialog is shown before the three-way choice; whichever step runs next is
				// responsible for dismissing it on failure or cancel.
				mDialog.show();
				// Picks the first step still missing: cached profile goes straight to the server,
				// cached auth fetches the profile, otherwise the full QQ login starts.
				if (userInfo != null) {
					tencentLoginServer(userInfo);
				} else {
					if (authInfo != null) {
						getQQUserInfo();
					} else {
						loginByQQ();
					}
				}
			} else {
				toast("阅读并同意“车包包用户协议”后才能继续");
			}
			break;

		case R.id.forgetPwd:
			ActivityUtil.next(LoginActivity.this, RetrievePwdActivity.class);
			break;
		case R.id.registerBtn:
			ActivityUtil.next(LoginActivity.this, RegisterActivity.class);
			break;

		default:
			break;
		}
	}

	private void loginByQQ() {
		IUiListener listener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				if (values != null) {
					try {
						// A ret of 0 means success here. Only then is the openid and token copied
						// into the shared Tencent object, which getQQUserInfo needs for
						// getQQToken.
						if (values.optInt("ret") == 0) {
							authInfo = values;

							sPrint("get qq login auth suc");
							sPrint("openId:" + values.optString("openid", ""));
							sPrint("expiresIn:"
									+ values.optString("expires_in", ""));

							CbbConfig.globalTencentObj.setOpenId(values
									.optString("openid", ""));
							CbbConfig.globalTencentObj.setAccessToken(
									values.optString("access_token", ""),
									values.optString("expires_in", ""));

							getQQUserInfo();
						} else {
							// A failure shows the server's msg when it has one and a generic
							// message otherwise; the dialog is dismissed on both branches.
							String msg = values.optString("msg", "");
							if (!TextUtils.isEmpty(msg)) {
								toast(msg);
								mDialog.dismiss();
							} else {
								toast("授权失败，请您稍候重试");
								mDialog.dismiss();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						mDialog.dismiss();
					}
				}
			}

			@Override
			protected void handleOnCancel() {
				sPrint("qq login 授权取消");
				mDialog.dismiss();
			}

			@Override
			protected void handleonError(UiError e) {
				toast("授权失败，请您稍候重试");
				sPrint("authErr:" + e.errorMessage + "," + e.errorDetail);
				mDialog.dismiss();
			}
		};
		CbbConfig.globalTencentObj.login(LoginActivity.this, "all", listener);
	}

	private void getQQUserInfo() {
		UserInfo info = new UserInfo(LoginActivity.this,
				CbbConfig.globalTencentObj.getQQToken());

		IUiListener userInfoListener = new BaseUiListener() {
			@Override
			public void onError(UiError e) {
				mDialog.dismiss();
				sPrint("##loginByQQ Error:" + e.errorMessage + ","
						+ e.errorDetail);
				toast("登录失败，请稍候重试");
			}

			@Override
			public void doComplete(JSONObject info) {
				sPrint("get qq userInfo suc:" + info.toString());
				// Storing the profile before posting lets a retry after a failed server call skip
				// straight to tencentLoginServer.
				userInfo = info;

				tencentLoginServer(userInfo);
			}

			@Override
			public void onCancel() {
				toast("授权取消");
				mDialog.dismiss();
			}
		};

		sPrint("to get qq userinfo");
		info.getUserInfo(userInfoListener);
	}

	public void tencentLoginServer(JSONObject userInfo) {
		sPrint("loginUrl:" + CbbConfig.BASE_URL + "/login");

		// The openId is read from the shared Tencent object, set in loginByQQ, and not from the
		// userInfo argument, which only supplies the name and avatar.
		String OPEN_ID = CbbConfig.globalTencentObj.getOpenId();

		JSONObject jsonParam = new JSONObject();
		try {
			// The /login body always carries the same seven keys; loginType distinguishes QQ as 1,
			// Weibo as 2 and phone as 3, and the unused credential fields are sent as empty
			// strings.
			jsonParam.put("loginType", 1);
			jsonParam.put("deviceType", 3);
			jsonParam.put("openId", getPassword(OPEN_ID));
			jsonParam.put("password", "");
			jsonParam.put("userName", userInfo.optString("nickname", ""));
			jsonParam.put("headPic", userInfo.optString("figureurl_qq_2", ""));
			jsonParam.put("phone", "");
			sPrint("login param:" + jsonParam.toString());

			HttpUtil.post(LoginActivity.this,
					"/login",
					"application/json;charset=utf-8", jsonParam,
					new JsonHttpResponseHandler() {

						public void onStart() {
							super.onStart();
							// onStart shows the dialog again; this is harmless when the QQ tap has
							// already shown it.
							mDialog.show();
						};

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							toast("网络连接失败");
							mDialog.dismiss();
							sPrint("网络连接失败-statusCode:" + statusCode + ",errorResponse:"
									+ String.valueOf(errorResponse));
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							sPrint("qq login cbbserver back, response :"
									+ response.toString());
							int serverCode = response.optInt("statusCode");
							// Only statusCode 1 counts as success. Any other value shows errorDesp
							// when it is non-blank after trimming, otherwise a generic failure
							// message.
							if (serverCode == 1) {
								// 保存用户信息、cookie、车型数据并关闭引导页
								LoginHelper.saveLoginResult(response.optJSONObject("data"), headers,
										preferencesManager, _mapper);

								mDialog.dismiss();

								// 进入首页
								ActivityUtil.next(LoginActivity.this,
										HomepageActivity.class);
								finish();
							} else {
								mDialog.dismiss();
								String errMsg = response.optString(
										"errorDesp", "");
								if (!TextUtils.isEmpty(errMsg.trim())) {
									toast(errMsg);
								} else {
									toast("登录失败");
								}
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			mDialog.dismiss();
		}

	}

	private void loginByPhone() {
		String phone = String.valueOf(phoneNum.getText());
		String pwd = String.valueOf(password.getText());

		String pre = null;

		// pre is only set for numbers longer than three characters; the regex check below
		// guarantees 11 characters before pre is used, so it is never null there.
		if (!TextUtils.isEmpty(phone) && phone.length() > 3) {
			pre = phone.substring(0, 3);
		}

		if (TextUtils.isEmpty(phone.trim())) {
			toast(getString(R.string.user_login_input_phone_null));
		} else {

			// Accepts exactly 11 digits starting with 13, 14, 15 or 18, matched against the
			// untrimmed text, so leading or trailing spaces fail this check.
			boolean isPhoneRule = Pattern.compile("1[3458]\\d{9}")
					.matcher(phone).matches();
			if (!isPhoneRule) {
				toast(getString(R.string.user_login_input_phone_error));
			} else {

				// Narrows the 14 range to 145 and 147; for example "14612345678" passes the regex
				// but has pre "146", which contains "14" and is rejected.
				if (pre.contains("14") && !pre.equals("147")
						&& !pre.equals("145")) {
					toast(getString(R.string.user_login_input_phone_error));
				} else {
					if (TextUtils.isEmpty(pwd)) {
						toast(getString(R.string.user_login_input_password_null));
					} else {
						// Measures the EditText content itself; a 21-character password is
						// rejected before any request is built.
						if (password.length() > 20) {
							toast(getString(R.string.user_login_input_password_20_error));
						} else {
							JSONObject jsonParam = new JSONObject();
							try {
								jsonParam.put("loginType", 3);
								jsonParam.put("deviceType", 3);
								jsonParam.put("openId", "");
								jsonParam.put("phone", phone);
								jsonParam.put("password", pwd);
								jsonParam.put("userName", "");
								jsonParam.put("headPic", "");

								// Cancels every pending request on the shared client first, so
								// repeated taps on the login button do not leave earlier /login
								// posts running.
								HttpUtil.getClient().cancelAllRequests(true);
								HttpUtil.post(LoginActivity.this,
										"/login",
										"application/json;charset=utf-8",
										jsonParam,
										new JsonHttpResponseHandler() {
											public void onStart() {
												super.onStart();
												mDialog.show();
											};

											@Override
											public void onFailure(
													int statusCode,
													Header[] headers,
													Throwable throwable,
													JSONObject errorResponse) {
												toast("网络连接失败");
												mDialog.dismiss();
												sPrint("网络连接失败-statusCode:"
														+ statusCode);
											}

											@Override
											public void onSuccess(
													int statusCode,
													Header[] headers,
													JSONObject response) {
												sPrint("[LoginByPhone]-response :"
														+ response.toString());
												// 记住登录的手机号码
												preferencesManager
														.write("cbbUserPhone",
																String.valueOf(phoneNum
																		.getText()));

												if (response
														.optInt("statusCode") == 1) {
													// 保存用户信息、cookie、车型数据并关闭引导页
													LoginHelper.saveLoginResult(response.optJSONObject("data"), headers,
															preferencesManager, _mapper);

													mDialog.dismiss();
													// 进入首页
													ActivityUtil.next(
															LoginActivity.this,
															HomepageActivity.class);
													finish();
												} else {
													String errMsg = response
															.optString(
																	"errorDesp",
																	"");
													if (!TextUtils.isEmpty(errMsg
															.trim())) {
														toast(errMsg);
													} else {
														toast("登录失败");
													}

													mDialog.dismiss();
												}
											}
										});
							} catch (Exception e) {
								e.printStackTrace();
								mDialog.dismiss();
							}
						}
					}
				}

			}
		}
	}

	/**
	 * 点击输入框以外的区域时隐藏输入法
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// Only on ACTION_DOWN, and only when the focused view is an EditText and the touch
			// falls outside it, is the keyboard hidden; the event is still dispatched normally
			// afterwards.
			if (isHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only for an EditText touched outside its bounds. For a field at left 40, top
	 * 200, width 300, height 80 the box is 40–340 by 200–280: a touch at (100,250) returns false
	 * and (100,300) returns true. The edges themselves count as outside because the comparisons
	 * are strict.
	 */
	public boolean isHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private String getPassword(String openid) {
		// Both third-party flows pass their raw id through LoginHelper.getPassword before sending
		// it as openId.
		return LoginHelper.getPassword(openid);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isD = true;
		// A first Back press (no repeat) while the dialog is visible closes it and cancels all
		// requests on the shared client. Otherwise Back opens the home screen, leaving this
		// activity in place; either way the key is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
				HttpUtil.getClient().cancelAllRequests(true);
			} else {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
		} else {
			isD = super.onKeyDown(keyCode, event);
		}
		return isD;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		sPrint("login req:" + requestCode + ",rst:" + resultCode + ",data:"
				+ data);
		// For request code 10100 a result of 0 (RESULT_CANCELED) with no data dismisses the dialog
		// left open by the QQ tap.
		if (requestCode == 10100) {
			if (resultCode == 0 && data == null) {
				mDialog.dismiss();
			}
		} else {
			if (requestCode == sinaReqCode && resultCode == sinaResCode) {
				if (mSsoHandler != null) {
					mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
			}
		}
	}

	private Response.Listener<String> getWBUserInfoSuc = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			sPrint("res:" + response);
			try {
				// Message 1 is only sent when the body parses as JSON; on a parse error, or in
				// getWBUserInfoErr, the chain stops after logging and nothing is shown.
				wbUserInfo = new JSONObject(response);
				sPrint(wbUserInfo.optString("screen_name"));
				getSinaApiSuc.sendEmptyMessage(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private Response.ErrorListener getWBUserInfoErr = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			sPrint("error:" + error.toString());
		}
	};

	private void getWBUserInfo() {
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		String reqUrl = CbbConfig.WEIBO_URL + "/2/users/show.json";
		// The URL is logged before the access token is appended, so the printed value omits the
		// token.
		reqUrl += "?source=" + "YOUR_WEIBO_APP_KEY" + "&uid="
				+ wBUid;
		sPrint("reqUrl:" + reqUrl);
		reqUrl += "&access_token=" + accessToken;

		// The request goes on the shared Volley queue in CbbConfig, created above on first use,
		// with the common retry policy and a tag for later lookup.
		StringRequest getWBUserInfoReq = new StringRequest(reqUrl,
				getWBUserInfoSuc, getWBUserInfoErr);
		getWBUserInfoReq.setRetryPolicy(CbbConstants.retryPolicy);
		getWBUserInfoReq.setTag("getWBUserInfo");

		CbbConfig.requestQueue.add(getWBUserInfoReq);
	}

	public void sinaLoginServer(JSONObject userInfo) {
		sPrint("loginUrl:" + CbbConfig.BASE_URL + "/login");

		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("loginType", 2);
			jsonParam.put("deviceType", 3);
			// Built from the fields set in getWBAuth and the profile parsed in getWBUserInfoSuc,
			// so it must run only after both chain steps.
			jsonParam.put("openId", getPassword(wbOpenId));
			jsonParam.put("userName", userInfo.optString("name", ""));
			jsonParam.put("headPic", userInfo.optString("avatar_hd", ""));
			jsonParam.put("password", "");
			jsonParam.put("phone", "");
			sPrint("sinaLoginParam:" + jsonParam.toString());
			HttpUtil.post(LoginActivity.this,
					"/login",
					"application/json;charset=utf-8", jsonParam,
					new JsonHttpResponseHandler() {

						public void onStart() {
							super.onStart();
							mDialog.show();
						};

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							toast("网络连接失败");
							mDialog.dismiss();
							sPrint("sinaLoginErr-statusCode:" + statusCode);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							sPrint("onsuccess");
							int serverCode = response.optInt("statusCode");
							sPrint("sina login cbbserver , response :"
									+ response.toString());
							// Unlike the phone and QQ paths, a non-1 statusCode here always shows
							// the fixed message and never reads errorDesp.
							if (serverCode == 1) {
								// 保存用户信息、cookie、车型数据并关闭引导页
								LoginHelper.saveLoginResult(response.optJSONObject("data"), headers,
										preferencesManager, _mapper);

								mDialog.dismiss();

								// 进入首页
								ActivityUtil.next(LoginActivity.this,
										HomepageActivity.class);
								finish();
							} else {
								toast("登录失败，请切换账号登录或稍候重试");
								mDialog.dismiss();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			mDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The page start and end calls here and in onPause are paired with the same page name, so
		// the time spent on this screen is counted between them.
		MobclickAgent.onPageStart("登录界面");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd("登录界面");	
		MobclickAgent.onPause(this);
	}
}
