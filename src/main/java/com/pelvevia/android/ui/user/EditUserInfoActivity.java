/*
 * Edits one field of the logged-in user's profile (name, gender or signature), or manages the
 * account panel with QQ binding and password setting; the "handleFlag" extra read in onCreate
 * picks the mode. showModifyArea reveals the matching panel, check validates the edit, and
 * modifyUserInfo sends a Volley POST whose query string carries a message head and a URL-encoded
 * JSON user object. On a success status the response handler copies the change into
 * CbbConfig.userObj, persists it with saveUserInfo and updates CbbConfig.user, then either
 * refreshes the account panel or returns the value to the caller. The account panel stacks three
 * layers (number list, old-password overlay, new-password form), and back handling unwinds them
 * top-down. QQ binding runs a Tencent login whose openid is then sent through the same update
 * request.
 */
package com.pelvevia.android.ui.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.tencent.BaseUiListener;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Mode key from the launching intent, compared with the PersonalInfoActivity FLAG_ constants
	 * in showModifyArea, check and modifyUserInfo; an unmatched value shows no editing panel.
	 */
	private String flag = null;

	private LinearLayout numArea = null;
	private LinearLayout signArea = null;
	private LinearLayout genderArea = null;
	private LinearLayout verifyPwdArea = null;
	private LinearLayout editPwdArea = null;

	private TextView title = null;
	private TextView cbbNum = null;
	private TextView phoneNum = null;
	private TextView sinaNum = null;
	private TextView qqNum = null;
	private TextView mChecked = null;
	private TextView fChecked = null;
	private TextView singlePwd = null;

	private EditText name = null;
	private EditText signText = null;
	private EditText lastPwd = null;
	private EditText loginPwd = null;
	private EditText loginPwd_ = null;

	private RelativeLayout container_cbbNo = null;
	private RelativeLayout container_qqNo = null;
	private RelativeLayout container_phoneNo = null;
	private RelativeLayout container_sinaNo = null;
	private RelativeLayout container_singlePwd = null;
	private RelativeLayout female = null;
	private RelativeLayout male = null;

	private TextView sureBtn = null;

	private Button btnCancel = null;
	private Button btnSure = null;

	/**
	 * Internal modifyFlag values for modifyUserInfo; when present they take priority over flag in
	 * choosing which field goes into the request.
	 */
	private final String modify_qq = "mqq";
	private final String modify_pwd = "mpd";

	/**
	 * Result code handed to goBackWithResult after a successful name, signature or gender update.
	 */
	private int rtnCode = 88;
	private ProgressDialog mDialog = null;

	/**
	 * Stays -1 until a gender is known; showModifyArea copies a stored 0 or 1 and setGender
	 * overwrites it on tap, so any other stored value leaves -1 and no check mark shown.
	 */
	private short gender = -1;// 0：女 1：男

	/**
	 * Openid sent with the mqq request: the Tencent login result to bind, or an empty string to
	 * unbind.
	 */
	private String mOpenId = null;

	private Animation show = null, hide = null;
	private Animation inFromRight = null, outToLeft = null, inFromLeft = null,
			outToRight = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_info);

		// The intent must carry extras with a handleFlag string, because flag is dereferenced
		// without a null check in showModifyArea and check.
		flag = getIntent().getExtras().getString("handleFlag");
		sPrint("handle flag:" + flag);

		// The Tencent instance is shared through CbbConfig and created lazily here so mLoginQQ can
		// use it.
		if (CbbConfig.globalTencentObj == null) {
			CbbConfig.globalTencentObj = Tencent.createInstance(
					CbbConstants.TENCENT_APPID, getApplicationContext());
		}

		// init must run first, since showModifyArea reads the views it looks up.
		init();

		showModifyArea();
	}

	private void init() {
		show = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		hide = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		inFromRight = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
		outToLeft = AnimationUtils.loadAnimation(this, R.anim.out_to_left);
		inFromLeft = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
		outToRight = AnimationUtils.loadAnimation(this, R.anim.out_to_right);

		// Shared by modifyUserInfo and the back handlers; its showing state is what marks an
		// update as in flight.
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");

		title = (TextView) findViewById(R.id.c_title);
		sureBtn = (TextView) findViewById(R.id.c_txt_btn);
		// The title-bar text button saves name, gender and signature edits; showModifyArea hides
		// it in account mode.
		sureBtn.setText("完成");
		sureBtn.setVisibility(View.VISIBLE);
		sureBtn.setOnClickListener(this);

		name = (EditText) findViewById(R.id.mName);

		signArea = (LinearLayout) findViewById(R.id.signArea);
		signText = (EditText) findViewById(R.id.signText);

		numArea = (LinearLayout) findViewById(R.id.numArea);

		container_cbbNo = (RelativeLayout) findViewById(R.id.container_cbbNo);
		container_qqNo = (RelativeLayout) findViewById(R.id.container_qqNo);
		container_phoneNo = (RelativeLayout) findViewById(R.id.container_phoneNo);
		container_sinaNo = (RelativeLayout) findViewById(R.id.container_sinaNo);
		container_singlePwd = (RelativeLayout) findViewById(R.id.container_singlePwd);

		cbbNum = (TextView) findViewById(R.id.cbbNum);
		phoneNum = (TextView) findViewById(R.id.phoneNum);
		sinaNum = (TextView) findViewById(R.id.sinaNum);
		qqNum = (TextView) findViewById(R.id.qqNum);
		singlePwd = (TextView) findViewById(R.id.singlePwd);

		// --------------性别----
		genderArea = (LinearLayout) findViewById(R.id.genderArea);
		female = (RelativeLayout) findViewById(R.id.female);
		male = (RelativeLayout) findViewById(R.id.male);
		mChecked = (TextView) findViewById(R.id.mChecked);
		fChecked = (TextView) findViewById(R.id.fChecked);
		// -----------验证上次密码内容----------
		verifyPwdArea = (LinearLayout) findViewById(R.id.verifyPwdArea);
		// Alpha 100 of 255 makes the overlay background partly see-through.
		verifyPwdArea.getBackground().setAlpha(100);

		lastPwd = (EditText) findViewById(R.id.lastPwd);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnSure = (Button) findViewById(R.id.btnSure);
		btnSure.setOnClickListener(this);
		findViewById(R.id.c_back).setOnClickListener(this);
		findViewById(R.id.back2).setOnClickListener(this);
		// ------------验证上次密码内容end------------------------
		// 设置新密码
		editPwdArea = (LinearLayout) findViewById(R.id.editPwdArea);
		findViewById(R.id.sureSetPwdBtn).setOnClickListener(this);

		loginPwd = (EditText) findViewById(R.id.loginPwd);
		loginPwd_ = (EditText) findViewById(R.id.loginPwd_);
	}

	/**
	 * Shows one panel for the current flag and pre-fills it from CbbConfig.user; listeners for the
	 * number rows and gender rows are attached only in their own branch, so those clicks reach
	 * onClick only in that mode.
	 */
	private void showModifyArea() {
		if (flag.equals(PersonalInfoActivity.FLAG_NAME)) {
			title.setText("修改名字");
			name.setText(CbbConfig.user.getUserName());
			name.setVisibility(View.VISIBLE);
		} else if (flag.equals(PersonalInfoActivity.FLAG_CBB_NUM)) {
			title.setText("我的账号");
			initNumbers();
			sureBtn.setVisibility(View.GONE);
			numArea.setVisibility(View.VISIBLE);

			container_cbbNo.setOnClickListener(this);
			container_qqNo.setOnClickListener(this);
			container_phoneNo.setOnClickListener(this);
			container_singlePwd.setOnClickListener(this);
		} else if (flag.equals(PersonalInfoActivity.FLAG_GENDER)) {
			title.setText("修改性别");

			// A stored gender other than 0 or 1 matches neither branch, so no check mark is
			// changed and gender keeps -1.
			if (CbbConfig.user.getGender() == 0) {
				fChecked.setVisibility(View.VISIBLE);
				mChecked.setVisibility(View.GONE);
				gender = 0;
			} else if (CbbConfig.user.getGender() == 1) {
				mChecked.setVisibility(View.VISIBLE);
				fChecked.setVisibility(View.GONE);
				gender = 1;
			}
			genderArea.setVisibility(View.VISIBLE);

			female.setOnClickListener(this);
			male.setOnClickListener(this);
		} else if (flag.equals(PersonalInfoActivity.FLAG_SIGN)) {
			title.setText("个性签名");
			signArea.setVisibility(View.VISIBLE);

			// getSignature() must be non-null; the cursor is placed after the prefilled text.
			if (CbbConfig.user.getSignature().length() > 0) {
				signText.setText(CbbConfig.user.getSignature());
				signText.setSelection(CbbConfig.user.getSignature().length());
			}
		}
	}

	/**
	 * Refreshes the account rows from CbbConfig.user, both on entry and from onActivityResult
	 * after a number sub-screen returns. An empty number or phone leaves the view's previous text;
	 * QQ and Sina rows show bound or unbound.
	 */
	private void initNumbers() {
		if (!TextUtils.isEmpty(CbbConfig.user.getBobooNum())) {
			cbbNum.setText(CbbConfig.user.getBobooNum());
		}

		if (!TextUtils.isEmpty(CbbConfig.user.getPhone())) {
			phoneNum.setText(CbbConfig.user.getPhone());
		}

		if (!TextUtils.isEmpty(CbbConfig.user.getQq())) {
			qqNum.setText("已绑定");
		} else {
			qqNum.setText("未绑定");
		}

		if (!TextUtils.isEmpty(CbbConfig.user.getSina())) {
			sinaNum.setText("已绑定");
		} else {
			sinaNum.setText("未绑定");
		}

		sPrint("pwd is null:" + CbbConfig.user.getPassWord().equals(""));

		// A password of only whitespace counts as unset here; getPassWord() must be non-null, as
		// it is dereferenced before the emptiness test.
		if (TextUtils.isEmpty(CbbConfig.user.getPassWord().trim())) {
			singlePwd.setText("未设置");
		} else {
			singlePwd.setText("******");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.c_back:
		case R.id.back2:
			// Back first cancels an in-flight update by dismissing the dialog and cancelling every
			// request tagged editUserInfo; otherwise it closes the top password layer, and leaves
			// the screen only when neither is open. onKeyDown repeats this order for the hardware
			// key.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
				CbbConfig.requestQueue.cancelAll("editUserInfo");
			} else {
				if (verifyPwdArea.getVisibility() == View.VISIBLE) {
					verifyPwdArea.setVisibility(View.GONE);
					verifyPwdArea.startAnimation(hide);
				} else if (editPwdArea.getVisibility() == View.VISIBLE) {
					editPwdToNumMain();
				} else {
					ActivityUtil.goBack(this);
				}
			}
			break;

		case R.id.c_txt_btn:
			// check may toast, or for an unchanged gender close the screen; an empty modifyFlag
			// makes modifyUserInfo fall through to the flag-based field.
			if (check().booleanValue()) {
				modifyUserInfo("");
			}
			break;

		case R.id.container_cbbNo:
			Bundle bd = new Bundle();
			bd.putString("noFlag",
					PersonalInfoActivity.FLAG_CBB_NUM);
			// Request code 61 makes onActivityResult refresh the number labels when the sub-screen
			// returns.
			ActivityUtil.next(this, EditMyNumbersActivity.class, bd, 61);
			break;

		case R.id.container_qqNo:
			// 绑定
			if (String.valueOf(qqNum.getText()).equals("未绑定")) {
				mLoginQQ();
			} else {
				mOpenId = "";
				modifyUserInfo(modify_qq);
			}
			break;

		case R.id.container_phoneNo:
			Bundle bd1 = new Bundle();
			bd1.putString("noFlag",
					PersonalInfoActivity.FLAG_PHONE);
			ActivityUtil.next(this, EditMyNumbersActivity.class, bd1, 61);

			break;

		case R.id.container_singlePwd:
			sPrint("cur pwd is empty:" + TextUtils.isEmpty(CbbConfig.user.getPassWord()));

			// With a stored password the old one must be verified in the overlay first; without
			// one the user goes straight to the new-password form.
			if (!TextUtils.isEmpty(CbbConfig.user.getPassWord())) {
				verifyPwdArea.setVisibility(View.VISIBLE);
				verifyPwdArea.startAnimation(show);
			} else {
				// 直接跳转到修改密码界面
				numMainToEditPwd();
			}
			break;

		case R.id.female:
			setGender(true);
			break;

		case R.id.male:
			setGender(false);
			break;

		case R.id.btnCancel:
			verifyPwdArea.setVisibility(View.GONE);
			verifyPwdArea.startAnimation(hide);
			break;

		case R.id.btnSure:

			// The typed old password is hashed with Utility.md5 and compared with the stored
			// value, which the success handler also stores as an md5 hash, so both sides have the
			// same form.
			String typePwd = Utility.md5(String.valueOf(lastPwd.getText()));
			sPrint("typePwd matches:" + typePwd.equals(CbbConfig.user.getPassWord()));
			if (typePwd.equals(CbbConfig.user.getPassWord())) {
				numMainToEditPwd();
			} else {
				toast("您输入的密码不正确，请重试");
			}

			break;

		case R.id.sureSetPwdBtn:

			String fPwd = String.valueOf(loginPwd.getText());
			String sPwd = String.valueOf(loginPwd_.getText());

			// Only emptiness and equality of the two entries are checked here; the request carries
			// the typed text, and the md5 is applied to the local copy after success.
			if (TextUtils.isEmpty(fPwd)) {
				toast("登录密码格式不正确，请重新输入");
			} else if (!fPwd.equals(sPwd)) {
				toast("两次密码不相同，请重新输入");
			} else {
				modifyUserInfo(modify_pwd);
			}

			break;

		}
	}

	/**
	 * Hides the overlay, slides the number list out to the left and the password form in from the
	 * right; editPwdToNumMain reverses the slide.
	 */
	private void numMainToEditPwd() {
		verifyPwdArea.setVisibility(View.GONE);
		verifyPwdArea.startAnimation(hide);
		numArea.setVisibility(View.GONE);
		numArea.startAnimation(outToLeft);
		editPwdArea.setVisibility(View.VISIBLE);
		editPwdArea.startAnimation(inFromRight);
	}

	/**
	 * true selects female (0), false male (1), matching the coding noted on the gender field.
	 */
	private void setGender(boolean isWoman) {
		if (isWoman) {
			fChecked.setVisibility(View.VISIBLE);
			mChecked.setVisibility(View.GONE);
			gender = 0;
		} else {
			mChecked.setVisibility(View.VISIBLE);
			fChecked.setVisibility(View.GONE);
			gender = 1;
		}
	}

	/**
	 * Returns false to stop the save. A name must be 2 to 8 characters: "Al" (2) passes, a
	 * 9-character name is rejected. A signature must be non-empty. An unchanged gender closes the
	 * screen and returns false, so no request is sent.
	 */
	private Boolean check() {
		if (flag.equals(PersonalInfoActivity.FLAG_NAME)) {
			String n = String.valueOf(name.getText());
			if (TextUtils.isEmpty(n) || n.length() > 8 || n.length() < 2) {
				toast("名字长度不正确，请输入2-8个字！");
				return false;
			}
		} else if (flag.equals(PersonalInfoActivity.FLAG_GENDER)) {

			// 如果现在的性别和原性别相同就返回
			if (gender == CbbConfig.user.getGender()) {
				ActivityUtil.goBack(this);
				return false;
			}

		} else if (flag.equals(PersonalInfoActivity.FLAG_SIGN)) {

			if (TextUtils.isEmpty(String.valueOf(signText.getText()))) {
				toast("请输入个性签名");
				return false;
			}

		}
		return true;
	}

	/**
	 * Builds and queues the update: the head names the command and device type, and the user
	 * object holds userId plus at most one changed field, chosen first by modifyFlag and otherwise
	 * by flag. Only the user JSON is URL-encoded; the head is appended as-is. The POST body is an
	 * empty JSON object, and the tag lets the back handlers cancel it.
	 */
	@SuppressWarnings("deprecation")
	private void modifyUserInfo(final String modifyFlag) {
		// The shared queue is created here on first use; the back handlers call cancelAll only
		// while mDialog shows, which starts below after the queue exists.
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		JSONObject head = new JSONObject();
		JSONObject user = new JSONObject();
		try {
			head.put("commandCode", "user_update_info");
			head.put("serialNo", "261176198");
			head.put("dfp", "1219nh121android");
			head.put("deviceType", 3);

			user.put("userId", CbbConfig.user.getUserId());

			if (modifyFlag.equals(modify_qq)) {
				user.put("qq", mOpenId);
			} else if (modifyFlag.equals(modify_pwd)) {
				user.put("passWord", String.valueOf(loginPwd.getText()));
			} else if (flag.equals(PersonalInfoActivity.FLAG_NAME)) {
				user.put("userName", String.valueOf(name.getText()));
			} else if (flag.equals(PersonalInfoActivity.FLAG_SIGN)) {
				user.put("signature", String.valueOf(signText.getText()));
			} else if (flag.equals(PersonalInfoActivity.FLAG_GENDER)) {
				user.put("gender", gender);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String userStr = user.toString();
		try {
			userStr = URLEncoder.encode(userStr, "Utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String url = CbbConfig.O_BaseUrl + "?messageHead=" + head.toString()
				+ "&parameter=" + userStr;
		// 修改密码时参数中含明文密码，日志中不输出
		sPrint("url:" + CbbConfig.O_BaseUrl + "?messageHead=" + head.toString()
				+ "&parameter=" + (modifyFlag.equals(modify_pwd) ? "******" : userStr));
		// The single-argument URLDecoder.decode is the deprecated call behind the
		// SuppressWarnings; both logs mask the parameter in password mode.
		sPrint("dUrl:" + CbbConfig.O_BaseUrl + "?messageHead=" + head.toString()
				+ "&parameter=" + (modifyFlag.equals(modify_pwd) ? "******" : URLDecoder.decode(userStr)) + "");

		JsonObjectRequest modifyUserInfoReq = new JsonObjectRequest(
				Method.POST, url, new JSONObject(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// Only statusCode 1 counts as success; any other status just closes the
						// dialog without a message.
						mDialog.dismiss();

						if (response.optJSONObject("result").optInt(
								"statusCode", 0) == 1) {

							sPrint("modify userinfo suc:" + response.toString());

							try {
								// An empty mOpenId means this request unbound QQ; the same string
								// is stored locally either way.
								if (modifyFlag.equals(modify_qq)) {
									if (TextUtils.isEmpty(mOpenId)) {
										toast("取消绑定成功");
										qqNum.setText("未绑定");
									} else {
										toast("绑定成功");
										qqNum.setText("已绑定");
									}
									// Every success branch updates three copies in the same order:
									// the userObj JSON cache, its persisted form via saveUserInfo,
									// then the in-memory user.
									CbbConfig.userObj.put("qq", mOpenId);
									CbbConfig
											.saveUserInfo(preferencesManager);
									CbbConfig.user.setQq(mOpenId);
								} else if (modifyFlag.equals(modify_pwd)) {
									// 返回到我的账号界面
									editPwdToNumMain();

									// The new password is read before the fields are cleared, and
									// stored locally as its md5 hash so the old-password check in
									// onClick compares hashes.
									String pwd = String.valueOf(loginPwd
											.getText());
									singlePwd.setText("******");
									loginPwd.setText("");
									loginPwd_.setText("");

									CbbConfig.userObj.put("passWord", Utility
											.md5(pwd));
									CbbConfig
											.saveUserInfo(preferencesManager);
									CbbConfig.user.setPassWord(Utility.md5(pwd));
								} else {
									// Profile edits return to the caller with rtnCode and a bundle
									// holding only the changed value under eName, eSign or
									// eGender.
									Bundle bd = new Bundle();

									if (flag.equals(PersonalInfoActivity.FLAG_NAME)) {
										String n = String.valueOf(name
												.getText());
										CbbConfig.userObj.put("userName", n);
										CbbConfig
												.saveUserInfo(preferencesManager);
										CbbConfig.user.setUserName(n);
										bd.putString(
												"eName",
												n);
									} else if (flag
											.equals(PersonalInfoActivity.FLAG_SIGN)) {

										String n = String.valueOf(signText
												.getText());
										CbbConfig.userObj.put("signature", n);
										CbbConfig
												.saveUserInfo(preferencesManager);
										CbbConfig.user.setSignature(n);
										bd.putString(
												"eSign",
												n);
									} else if (flag
											.equals(PersonalInfoActivity.FLAG_GENDER)) {
										CbbConfig.userObj.put("gender", gender);
										CbbConfig
												.saveUserInfo(preferencesManager);
										CbbConfig.user.setGender(gender);
										bd.putShort(
												"eGender",
												gender);

									}

									ActivityUtil.goBackWithResult(
											EditUserInfoActivity.this,
											rtnCode, bd);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							mDialog.dismiss();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError ve) {
						// Failures are written to the log only.
						sPrint("modify userinfo err:" + ve.toString());
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				// The request headers are the whole map returned by Utility.setCookie.
				Map<String, String> hashMap = Utility.setCookie();
				return hashMap;
			}

		};
		// The dialog is shown before the request is enqueued so the response handler always has a
		// showing dialog to dismiss.
		modifyUserInfoReq.setRetryPolicy(CbbConstants.retryPolicy);
		modifyUserInfoReq.setTag("editUserInfo");
		mDialog.show();
		CbbConfig.requestQueue.add(modifyUserInfoReq);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		// Only the first event of a back press (repeat count 0) is handled and consumed; it
		// repeats onClick's back logic, and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if (mDialog.isShowing()) {
				mDialog.dismiss();
				CbbConfig.requestQueue.cancelAll("editUserInfo");
			} else {
				if (verifyPwdArea.getVisibility() == View.VISIBLE) {
					verifyPwdArea.setVisibility(View.GONE);
					verifyPwdArea.startAnimation(hide);
				} else if (editPwdArea.getVisibility() == View.VISIBLE) {
					editPwdToNumMain();
				} else {
					ActivityUtil.goBack(this);
				}
			}
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	private void editPwdToNumMain() {
		editPwdArea.setVisibility(View.GONE);
		editPwdArea.startAnimation(outToRight);
		numArea.setVisibility(View.VISIBLE);
		numArea.startAnimation(inFromLeft);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both number sub-screens use code 61; labels are refreshed whatever resultCode is.
		if (requestCode == 61) {
			initNumbers();
		}
	}

	// 绑定 qq
	public void mLoginQQ() {

		if (CbbConfig.globalTencentObj != null
				&& CbbConfig.globalTencentObj.isSessionValid()) {
			CbbConfig.globalTencentObj.logout(this);
		}
		// On ret 0 the listener stores openid and token on the shared Tencent object, sets mOpenId
		// and sends it with the mqq request; another ret toasts the returned msg or a generic
		// failure. Cancel and error both dismiss the dialog.
		IUiListener listener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				try {
					if (values != null) {

						if (values.optInt("ret") == 0) {
							sPrint("get qq login auth suc");
							String openId = values.optString("openid", "");
							String accessToken = values.optString(
									"access_token", "");
							// expires_in defaults to 0 when absent and goes to setAccessToken as a
							// decimal string, so 3600 becomes "3600".
							long expiresIn = values.optLong("expires_in");

							sPrint("expirenIn:" + expiresIn + ",toStr:"
									+ String.valueOf(expiresIn));
							CbbConfig.globalTencentObj.setOpenId(openId);
							CbbConfig.globalTencentObj.setAccessToken(
									accessToken, String.valueOf(expiresIn));

							// 已获取到openId 跟 accessToken
							mOpenId = openId;
							// 将此openId发给服务器
							modifyUserInfo(modify_qq);

							sPrint("授权成功");

						} else {
							String msg = values.optString("msg", "");
							if (!TextUtils.isEmpty(msg)) {
								toast(msg);
							} else {
								toast("授权失败");
							}

							mDialog.dismiss();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();

					mDialog.dismiss();
				}
			}

			@Override
			protected void handleOnCancel() {
				sPrint("qq login 授权取消");
				mDialog.dismiss();
			}

			@Override
			protected void handleonError(UiError e) {
				toast("授权失败:" + e.errorMessage + "," + e.errorDetail);
				mDialog.dismiss();
			}
		};

		CbbConfig.globalTencentObj.login(this, "all", listener);

	}

	/**
	 * On each finger-down the soft keyboard is hidden when isHideInput reports a touch outside the
	 * focused EditText, and the event is then dispatched normally. Other actions go to the window
	 * first, with onTouchEvent as the fallback.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
	 * 焦点在EditText上且点击位置在其区域之外时返回true，表示需要隐藏软键盘
	 */
	public boolean isHideInput(View v, MotionEvent event) {
		// Compares the touch point with the field's window-coordinate box using strict bounds, so
		// edges count as outside: for left 40 and width 200, x of 40 or 240 returns true, while 41
		// returns false when y is inside too.
		if (null != v && v instanceof EditText) {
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
		// 如果焦点不是EditText则忽略
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPageStart and onPageEnd use the same page name so the analytics pair each visit.
		MobclickAgent.onPageStart("修改用户信息界面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("修改用户信息界面");
		MobclickAgent.onPause(this);
	}

}
