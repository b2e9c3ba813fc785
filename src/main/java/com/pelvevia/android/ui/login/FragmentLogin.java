/*
 * Logs the user in by phone and password, QQ or Weibo, and then into the chat service, before
 * telling the host activity it is done. Each route builds one JSON body with
 * LoginHelper.loginParam and sends it through login(), which calls LoginHelper.login. On success
 * loginEase saves the login type and signs into the chat SDK with the IM name and password from
 * CbbConfig.user, and finishLogin calls the host's onLoginDone. mDialog is shown when a request
 * starts and is dismissed on the failure paths or in finishLogin. For Weibo, the host activity
 * must pass its onActivityResult data to authorizeCallBack, or the authorization never completes.
 */
package com.pelvevia.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelvevia.android.PelveviaApplication;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.DemoHXSDKHelper;
import com.pelvevia.android.tencent.BaseUiListener;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.index.LoginHelper;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login page of LoginRegisterActivity: phone + password, QQ or Weibo, through LoginHelper. On
 * success it logs into the chat service and the host returns 101.
 */
public class FragmentLogin extends BaseFragment implements View.OnClickListener {
	/**
	 * Root view inflated in onCreateView; init finds every control inside it, so init must run
	 * only after inflation.
	 */
	private View contentView;
	private EditText phoneNum;
	private EditText password;
	private CheckBox isReadProtocal;

	/**
	 * Created on the first Weibo tap and then reused. authorizeCallBack forwards a result only
	 * once it exists.
	 */
	private SsoHandler mSsoHandler;
	/**
	 * Filled from the Weibo authorization bundle in onComplete and read by getWBUserInfo to build
	 * the user API request.
	 */
	private String wBUid;
	private String wbOpenId;
	private String accessToken;

	public static FragmentLogin newInstance() {
		return new FragmentLogin();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.login_activity, null);
		init();
		return contentView;
	}

	private void init() {
		phoneNum = (EditText) contentView.findViewById(R.id.loginPhone);
		password = (EditText) contentView.findViewById(R.id.loginPwd);
		isReadProtocal = (CheckBox) contentView.findViewById(R.id.isReadProtocal);
		contentView.findViewById(R.id.loginBtn).setOnClickListener(this);
		contentView.findViewById(R.id.registerBtn).setOnClickListener(this);
		contentView.findViewById(R.id.forgetPwd).setOnClickListener(this);
		contentView.findViewById(R.id.tencentLogin).setOnClickListener(this);
		contentView.findViewById(R.id.sinaLogin).setOnClickListener(this);
		contentView.findViewById(R.id.xBtn).setOnClickListener(this);

		// 获取记住的登录手机号码
		if (preferencesManager.contains("cbbUserPhone")) {
			// Pre-fills the phone number that loginByPhone saved. setSelection puts the cursor
			// after the last digit.
			String phone = preferencesManager.getString("cbbUserPhone", "");
			phoneNum.setText(phone);
			phoneNum.setSelection(phone.length());
		}
	}

	@Override
	public void onClick(View v) {
		// The three login buttons only proceed when the agreement box is checked. Register
		// switches the host to page index 1.
		switch (v.getId()) {
		case R.id.loginBtn:
			if (isReadProtocal.isChecked()) {
				loginByPhone();
			} else {
				toast("阅读并同意“用户协议”后才能继续");
			}
			break;
		case R.id.xBtn:
			ActivityUtil.goBack(getActivity());
			break;
		case R.id.registerBtn:
			((LoginRegisterActivity) getActivity()).showPage(1);
			break;
		case R.id.forgetPwd:
			ActivityUtil.next(getActivity(), RetrievePwdActivity.class);
			break;
		case R.id.tencentLogin:
			if (isReadProtocal.isChecked()) {
				loginByQQ();
			} else {
				toast("阅读并同意“用户协议”后才能继续");
			}
			break;
		case R.id.sinaLogin:
			if (isReadProtocal.isChecked()) {
				loginBySina();
			} else {
				toast("阅读并同意“用户协议”后才能继续");
			}
			break;
		default:
			break;
		}
	}

	private void loginByPhone() {
		String phone = String.valueOf(phoneNum.getText());
		String pwd = String.valueOf(password.getText());
		// checkPhoneLogin returns a message for invalid input and null when the input is valid, so
		// only valid input goes on.
		String err = LoginHelper.checkPhoneLogin(getActivity(), phone, pwd);
		if (err != null) {
			toast(err);
			return;
		}
		// 记住登录的手机号码
		preferencesManager.write("cbbUserPhone", phone);
		// loginParam takes type, open id, phone, password, nickname and avatar in that order; a
		// phone login leaves the third-party fields empty.
		login(LoginHelper.LOGIN_PHONE,
				LoginHelper.loginParam(LoginHelper.LOGIN_PHONE, "", phone, pwd, "", ""));
	}

	private void loginByQQ() {
		// One Tencent instance is kept in static CbbConfig, so getQQUserInfo and later logins
		// reuse the same session.
		if (CbbConfig.globalTencentObj == null) {
			CbbConfig.globalTencentObj = Tencent.createInstance(
					CbbConstants.TENCENT_APPID, getActivity().getApplicationContext());
		}
		mDialog.show();
		IUiListener listener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				// A ret of 0 means authorization succeeded. The open id and token must be set on
				// the instance before getQQUserInfo, because its UserInfo reads them through
				// getQQToken.
				if (values != null && values.optInt("ret") == 0) {
					CbbConfig.globalTencentObj.setOpenId(values.optString("openid", ""));
					CbbConfig.globalTencentObj.setAccessToken(
							values.optString("access_token", ""),
							values.optString("expires_in", ""));
					getQQUserInfo();
				} else {
					// A null response still reaches the toast, with the generic text.
					String msg = values == null ? "" : values.optString("msg", "");
					toast(!TextUtils.isEmpty(msg) ? msg : "授权失败，请您稍候重试");
					mDialog.dismiss();
				}
			}

			@Override
			protected void handleOnCancel() {
				mDialog.dismiss();
			}

			@Override
			protected void handleonError(UiError e) {
				toast("授权失败，请您稍候重试");
				mDialog.dismiss();
			}
		};
		CbbConfig.globalTencentObj.login(getActivity(), "all", listener);
	}

	private void getQQUserInfo() {
		UserInfo info = new UserInfo(getActivity(), CbbConfig.globalTencentObj.getQQToken());
		info.getUserInfo(new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject userInfo) {
				if (userInfo == null) {
					toast("登录失败，请稍候重试");
					mDialog.dismiss();
					return;
				}
				// The QQ open id passes through LoginHelper.getPassword before it is sent.
				// nickname and figureurl_qq_2 become the nickname and avatar fields.
				String openId = LoginHelper.getPassword(CbbConfig.globalTencentObj.getOpenId());
				login(LoginHelper.LOGIN_QQ, LoginHelper.loginParam(LoginHelper.LOGIN_QQ, openId,
						"", "", userInfo.optString("nickname", ""),
						userInfo.optString("figureurl_qq_2", "")));
			}

			@Override
			protected void handleOnCancel() {
				toast("授权取消");
				mDialog.dismiss();
			}

			@Override
			protected void handleonError(UiError e) {
				toast("登录失败，请稍候重试");
				mDialog.dismiss();
			}
		});
	}

	private void loginBySina() {
		if (mSsoHandler == null) {
			WeiboAuth weiboAuth = new WeiboAuth(getActivity(), "YOUR_WEIBO_APP_KEY",
					"https://api.weibo.com/oauth2/default.html", "all");
			mSsoHandler = new SsoHandler(getActivity(), weiboAuth);
		}
		mSsoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle bd) {
				// The token and uid feed the users/show URL. The _weibo_transaction value is what
				// later passes through getPassword as the account key.
				accessToken = bd.getString("access_token");
				wBUid = bd.getString("uid");
				wbOpenId = bd.getString("_weibo_transaction");
				getWBUserInfo();
			}

			@Override
			public void onWeiboException(WeiboException e) {
				// No dialog has been shown yet on the Weibo path, so there is nothing to dismiss
				// here.
				toast("授权失败，请您稍候重试");
			}

			@Override
			public void onCancel() {
				sPrint("取消微博授权");
			}
		});
	}

	/**
	 * The Weibo nickname and avatar come from the Weibo user API, as on LoginActivity.
	 */
	private void getWBUserInfo() {
		// The dialog appears only here, after Weibo authorization has returned.
		mDialog.show();
		String reqUrl = CbbConfig.WEIBO_URL + "/2/users/show.json?source=YOUR_WEIBO_APP_KEY&uid="
				+ wBUid + "&access_token=" + accessToken;
		StringRequest req = new StringRequest(reqUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject wbUserInfo = new JSONObject(response);
					// The Weibo name and avatar_hd fields become the nickname and avatar.
					login(LoginHelper.LOGIN_SINA, LoginHelper.loginParam(LoginHelper.LOGIN_SINA,
							LoginHelper.getPassword(wbOpenId), "", "",
							wbUserInfo.optString("name", ""),
							wbUserInfo.optString("avatar_hd", "")));
				} catch (JSONException e) {
					e.printStackTrace();
					// A response that is not valid JSON only closes the dialog, with no message.
					mDialog.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				toast("登录失败，请切换账号登录或稍候重试");
				mDialog.dismiss();
			}
		});
		req.setRetryPolicy(CbbConstants.retryPolicy);
		// The tag lets onDestroy cancel this request if the fragment goes away first.
		req.setTag("getWBUserInfo");
		CbbConfig.requestQueue.add(req);
	}

	/**
	 * The Weibo SSO answer comes back through the host activity.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		// Must be called from the host's onActivityResult; before any Weibo tap the handler is
		// null and the call does nothing.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	private void login(final int loginType, JSONObject param) {
		mDialog.show();
		// The dialog stays up after a successful account login and is closed by finishLogin once
		// the chat step ends.
		LoginHelper.login(getActivity(), preferencesManager, _mapper, param,
				new LoginHelper.LoginBack() {
					@Override
					public void onLoginSuccess() {
						loginEase(loginType);
					}

					@Override
					public void onLoginFail(String errMsg) {
						// A blank or whitespace-only server message is replaced by the generic
						// failure text.
						toast(!TextUtils.isEmpty(errMsg.trim()) ? errMsg : "登录失败");
						mDialog.dismiss();
					}

					@Override
					public void onNetError() {
						toast("网络连接失败");
						mDialog.dismiss();
					}
				});
	}

	/**
	 * 登录环信, then hand the result to the host.
	 */
	private void loginEase(int loginType) {
		CbbConfig.loginType = loginType;
		// The login type is saved before the chat login, so it is kept even if the chat step
		// fails.
		preferencesManager.write("loginType", CbbConfig.loginType);
		final String username = CbbConfig.user == null ? null : CbbConfig.user.getImUserName();
		final String pwd = CbbConfig.user == null ? null : CbbConfig.user.getImUserPassword();
		// A null user, or an empty IM name or password, skips the chat login and finishes straight
		// away.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {
			// The account works without chat; chat logs in again on the next start.
			finishLogin();
			return;
		}
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			// Any existing chat session is logged out first. Its callbacks are empty, and the new
			// login below does not wait for the logout to finish.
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
		EMChatManager.getInstance().login(username, pwd, new EMCallBack() {
			@Override
			public void onSuccess() {
				PelveviaApplication.getInstance().setUserName(username);
				PelveviaApplication.getInstance().setPassword(pwd);
				// A failure while loading conversations is caught so that it cannot stop
				// finishLogin from running.
				try {
					EMChatManager.getInstance().loadAllConversations();
				} catch (Exception e) {
					e.printStackTrace();
				}
				EMChatManager.getInstance().updateCurrentUserNick(PelveviaApplication.currentUserNick);
				sPrint("环信登录成功");
				// The chat callbacks hand finishLogin to the UI thread. When the fragment is
				// already detached, the step is skipped.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishLogin();
						}
					});
				}
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				// A failed chat login still finishes, because the account login itself has already
				// succeeded.
				sPrint("环信登录失败");
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishLogin();
						}
					});
				}
			}
		});
	}

	private void finishLogin() {
		mDialog.dismiss();
		if (getActivity() != null) {
			((LoginRegisterActivity) getActivity()).onLoginDone();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("登录界面");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("登录界面");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending Weibo user request so its callback does not run after the fragment is
		// destroyed.
		CbbConfig.requestQueue.cancelAll("getWBUserInfo");
	}
}
