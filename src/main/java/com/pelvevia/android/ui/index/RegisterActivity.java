/*
 * Runs phone-number registration as two pages in one screen, then logs the new account in. On page
 * one, checked(0) stores phoneNo and getRegisterVerifyCode asks the server to send a code. Then
 * checked(1) stores vCode, and verifyRegVCode switches to page two on success. On page two,
 * checked(2) stores the nickname and password, and toRegister creates the account, after which
 * loginByPhone saves the user and cookie and opens the home screen. Each request builder reads
 * fields that its checked call fills, so checked must run first; back returns from page two to
 * page one before leaving.
 */
package com.pelvevia.android.ui.index;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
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
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Set only by checked(0), so code verification, registration and login all use the number as
	 * it was when a code was last requested.
	 */
	private String phoneNo = null;			//输入的手机号-获取验证码前
	private String vCode = null;			//输入的验证码
	private EditText registerPhone = null;	//手机号
	private EditText registerVCode = null;	//验证码
	private EditText nickName = null;		//昵称
	private EditText loginPwd = null;		//登录密码
	private EditText loginRePwd = null;		//重复登录密码
	
	private String nickNameStr = null;		//昵称
	private String loginPwdStr = null;		//登录密码
	
	/**
	 * page1 holds phone and code entry and page2 holds nickname and password entry; goToPage2 and
	 * backToPage1 swap which one is visible.
	 */
	private LinearLayout page1 = null;
	private LinearLayout page2 = null;
	
	private Dialog mDialog = null;			//对话框
	/**
	 * Parsed data object from the login reply, filled only on a successful login.
	 */
	private JSONObject responseData = null;
	private User mUser = null;
	
	//动画
	private Animation inFromLeft = null;
	private Animation inFromRight = null;
	private Animation outToLeft = null;
	private Animation outToRight = null; 
	
	private TextView title = null;			//左上角标题
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.register_activity);
		init();
	}
	
	private void init(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.toRegister).setOnClickListener(this);
		findViewById(R.id.getRVCode).setOnClickListener(this);
		findViewById(R.id.rightToUserRegister).setOnClickListener(this);
		
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…",true);
		
		registerPhone = (EditText) findViewById(R.id.registerPhone);
		registerVCode = (EditText) findViewById(R.id.registerVCode);
		nickName = (EditText) findViewById(R.id.nickName);
		loginPwd = (EditText) findViewById(R.id.loginPwd);
		loginRePwd = (EditText) findViewById(R.id.loginRePwd);
		
		page1 = (LinearLayout) findViewById(R.id.page1);
		page2 = (LinearLayout) findViewById(R.id.page2);
		
		inFromLeft = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
		inFromRight = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
		outToLeft = AnimationUtils.loadAnimation(this, R.anim.out_to_left);
		outToRight = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
		
		title = (TextView) findViewById(R.id.title);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:	//返回
			// On page two the back button returns to page one instead of leaving the screen.
			if(page2.getVisibility() == View.VISIBLE){
				backToPage1();
			}else{
				ActivityUtil.goBack(this);
			}
			break;
		case R.id.getRVCode:	//获取注册验证码
			if(checked(0))
				getRegisterVerifyCode();
			break;
		case R.id.toRegister:	//校对验证码
			if(checked(1))
				verifyRegVCode();
			break;
		case R.id.rightToUserRegister:	//用户注册
			if(checked(2))
				toRegister();
			break;
		}
	}
	
	private void getRegisterVerifyCode() {
		// The shared Volley queue in CbbConfig is created here on first use if nothing has made it
		// yet.
		if(CbbConfig.requestQueue == null){
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		JSONObject _head = new JSONObject();
		JSONObject _param = new JSONObject();
		try {
			_head.put("commandCode", "user_register_apply_vcode");
			_head.put("serialNo", "261176198");
			_head.put("dfp", "1219nh121android");
			_head.put("deviceType", 3);
			
			_param.put("phoneNumber", phoneNo);
			_param.put("appName", "车包包");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String encodeParam = _param.toString();
		try {
			encodeParam = URLEncoder.encode(encodeParam,"Utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		sPrint("url:"+CbbConfig.O_BaseUrl+"\nhead:"+_head.toString()+"\nparam:"+_param.toString());
		
		// Only the parameter JSON is URL-encoded; the head JSON is appended as plain text. Both
		// travel in the query string while the POST body is an empty JSON object.
		String reqUrl = CbbConfig.O_BaseUrl+"?messageHead=" + _head.toString() + "&parameter="+encodeParam;
		
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack(){
			
			@Override
			public void onSuccess(JSONObject response) {
				sPrint("get register verify code back:"+response.toString());
				// The server signals success with result.statusCode equal to 1. A missing
				// statusCode reads as 0 and takes the failure branch, which prefers the server's
				// errorDesp text over the fallback message.
				int statusCode = response.optJSONObject("result").optInt("statusCode", 0);
				if(statusCode == 1){
					toast("验证码发送成功");
				}else{
					String errMsg = response.optJSONObject("result").optString("errorDesp", "");
					if(!TextUtils.isEmpty(errMsg.trim())){
						toast(errMsg);
					}else{
						toast("获取验证码失败");
					}

				}
				// The dialog is dismissed after either branch here and again in onError, so a
				// reply or a network error both clear the spinner.
				mDialog.dismiss();
			}
			
			@Override
			public void onError() {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		
		mDialog.show();
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, new JSONObject(), onBack, "getRegVerCode");

	}
	
	/**
	 * Sends the stored phone number and code with command check_vcode. A statusCode of 1 moves to
	 * page two; anything else stays on page one with a message.
	 */
	private void verifyRegVCode() {
		JSONObject _head = new JSONObject();
		JSONObject _param = new JSONObject();
		try {
			_head.put("commandCode", "check_vcode");
			_head.put("serialNo", "261176198");
			_head.put("dfp", "1219nh121android");
			_head.put("deviceType", 3);
			
			_param.put("phoneNumber", phoneNo);
			_param.put("vcode", vCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		sPrint("url:"+CbbConfig.O_BaseUrl+
				",head:"+_head.toString()+",param:"+_param.toString());

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack(){
			
			@Override
			public void onSuccess(JSONObject response) {
				sPrint("校对验证码返回信息:"+response.toString());
				int statusCode = response.optJSONObject("result").optInt("statusCode", 0);
				if(statusCode == 1){
					goToPage2();
				}else{
					String errMsg = response.optJSONObject("result").optString("errorDesp", "");
					if(!TextUtils.isEmpty(errMsg.trim())){
						toast(errMsg);
					}else{
						toast("验证码错误");
					}
				}
				mDialog.dismiss();
			}
			
			@Override
			public void onError() {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		
		String reqUrl = CbbConfig.O_BaseUrl+"?messageHead=" + _head.toString() + "&parameter="+_param.toString();
		mDialog.show();
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, new JSONObject(), onBack, "getRegVerCode");
	}
	
	/**
	 * Registers through a Volley request built here rather than HttpUtil, using the shared retry
	 * policy and the tag userRegister. On statusCode 1 it shows success and at once logs in with
	 * the same phone number.
	 */
	private void toRegister() {
		JSONObject _head = new JSONObject();
		JSONObject _param = new JSONObject();
		try {
			_head.put("commandCode", "user_register");
			_head.put("serialNo", "261176198");
			_head.put("dfp", "1219nh121android");
			_head.put("deviceType", 3);
			
			_param.put("phoneNumber", phoneNo);
			_param.put("userName", nickNameStr);
			_param.put("password", loginPwdStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// 参数含密码，不写入日志
		sPrint("url:"+CbbConfig.O_BaseUrl+
				",head:"+_head.toString());
		
		String encodeParam = _param.toString();
		try {
			encodeParam = URLEncoder.encode(encodeParam, "Utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest reg = new JsonObjectRequest(Method.POST,
				CbbConfig.O_BaseUrl + "?messageHead=" + _head.toString()+ "&parameter="+encodeParam,
				new JSONObject(), new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						sPrint("用户注册返回信息:"+response.toString());
						int statusCode = response.optJSONObject("result").optInt("statusCode", 0);
						if(statusCode == 1){
							toast("注册成功");
							loginByPhone();
						}else{
							String errMsg = response.optJSONObject("result").optString("errorDesp", "");
							if(!TextUtils.isEmpty(errMsg.trim())){
								toast(errMsg);
							}else{
								toast("注册失败");
							}
						}
						mDialog.dismiss();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						sPrint("err:"+error.toString());
						toast("网络连接失败");
						mDialog.dismiss();
					}
				});
		reg.setRetryPolicy(CbbConstants.retryPolicy);
		reg.setTag("userRegister");
		// Same lazy creation of the shared queue as in getRegisterVerifyCode, since this path adds
		// to the queue directly.
		if(CbbConfig.requestQueue == null){
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		mDialog.show();
		CbbConfig.requestQueue.add(reg);
		
	}
	/**
	 * Logs in by phone and password against /login through the async HTTP client. Unlike the other
	 * requests, this reply carries statusCode and errorDesp at the top level rather than under
	 * result.
	 */
	private void loginByPhone() {
		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("loginType", 3);
			jsonParam.put("deviceType", 3);
			jsonParam.put("openId", "");
			jsonParam.put("phone", phoneNo);
			// The password is read again from the field rather than from loginPwdStr; the two hold
			// the same text unless the field changed after checked(2).
			jsonParam.put("password", String.valueOf(loginPwd.getText()));
			jsonParam.put("userName", "");
			jsonParam.put("headPic", "");

			// All pending requests on the shared async client are cancelled before the login post
			// is sent.
			HttpUtil.getClient().cancelAllRequests(true);
			HttpUtil.post(this, "/login", "application/json;charset=utf-8", jsonParam, new JsonHttpResponseHandler(){

				@Override
				public void onStart() {
					super.onStart();
					// The dialog shows when the request starts; onFinish and onFailure both
					// dismiss it.
					mDialog.show();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					mDialog.dismiss();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					toast("网络连接失败");
					mDialog.dismiss();
					sPrint("网络连接失败-statusCode:"+statusCode+",info:"+String.valueOf(errorResponse));
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					sPrint("###phone login back, response :"+response.toString());
					int responseCode = response.optInt("statusCode");
					if(responseCode == 1){
						try {
							// The data member is a JSON string, so it is parsed a second time to
							// reach the user object.
							responseData = new JSONObject(response.optString("data"));
							JSONObject jUser = responseData.optJSONObject("user");
							// userObj is set before saveUserInfo writes user information to
							// preferences.
							CbbConfig.userObj = jUser;
							
							sPrint("responseData:"+responseData.toString());
							// 保存用户信息到preferences
							CbbConfig.saveUserInfo(preferencesManager);
							
							// json转换为实体
							mUser = _mapper.readValue(jUser.toString(), User.class);
							CbbConfig.user = mUser;
							// 获取cookie
							for(Header h:headers){
								if(h.getName().equals("Set-Cookie")){
									CbbConfig.COOKIE = h.getValue();
									preferencesManager.write("loginCookie", h.getValue());
								}
							}
							// 关闭用户指导活动
							Utility.closeActivity(CbbConfig.userGuideActivity);
							// The guide activity reference is cleared after closing so the stale
							// activity is no longer held.
							CbbConfig.userGuideActivity = null;
							ActivityUtil.next(RegisterActivity.this, HomepageActivity.class);
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						String errMsg = response.optString("errorDesp", "");
						if(!TextUtils.isEmpty(errMsg.trim())){
							toast(errMsg);
						}else{
							toast("登录失败");
						}
					}
				}
			});
		} catch (Exception e) {
			// Exceptions while building the JSON or starting the post are printed and the dialog
			// is dismissed.
			e.printStackTrace();
			mDialog.dismiss();
		}
	}
	
	/**
	 * Validates the inputs for one step and stores them in the fields the requests read: flag 0
	 * checks the phone number, 1 the code, and 2 the nickname and passwords. Any other flag passes
	 * unchecked. The first failing rule shows a toast and returns false.
	 */
	private boolean checked(int flag){
		if(flag == 0){
			phoneNo = String.valueOf(registerPhone.getText()).trim();
			if(TextUtils.isEmpty(phoneNo)){
				toast("请输入手机号");
				return false;
			}
			
			// Numbers starting with 14 are accepted only as 145 or 147. Example: 14612345678 has
			// prefix 146, which contains 14 and is neither allowed value, so it is rejected;
			// 14712345678 goes on to the pattern check. A prefix such as 114 also contains 14 and
			// is rejected here.
			if(phoneNo.length()>3){
				String pre = phoneNo.substring(0, 3);
				if(pre.contains("14") && (!pre.equals("147") && !pre.equals("145"))){
					toast(getString(R.string.user_login_input_phone_error));
					return false;
				}
			}
			
			// The whole number must be 1, then 3, 4, 5 or 8, then nine digits, eleven digits in
			// all, for example 13912345678. Input of three characters or fewer skips the prefix
			// rule above but cannot match here.
			if(!Pattern.compile("1[3458]\\d{9}").matcher(phoneNo).matches()){
				toast(getString(R.string.user_login_input_phone_error));
				return false;
			}
		}else if(flag == 1){
			// The code is not trimmed, unlike the phone number.
			vCode = String.valueOf(registerVCode.getText());
			if(TextUtils.isEmpty(vCode)){
				toast("请输入验证码");
				return false;
			}
		}else if(flag == 2){
			nickNameStr = String.valueOf(nickName.getText());
			if(TextUtils.isEmpty(nickNameStr)){
				toast("请输入昵称");
				return false;
			}

			loginPwdStr = String.valueOf(loginPwd.getText());
			if(TextUtils.isEmpty(loginPwdStr)){
				toast("请输入登录密码");
				return false;
			}
			
			// Only the minimum of five characters is checked here; for example abcd is rejected.
			if(loginPwdStr.length() < 5){
				toast("请输入5~20位长度的密码");
				return false;
			}
			
			String loginRePwdStr = String.valueOf(loginRePwd.getText());
			if(TextUtils.isEmpty(loginRePwdStr)){
				toast("请再输入一次登录密码");
				return false;
			}else if(!loginPwdStr.equals(loginRePwdStr)){
				toast("两次密码输入不一致");
				return false;
			}
		}
		
		return true;
	}
	/**
	 * 切到注册界面2
	 */
	private void goToPage2(){
		// Page one is hidden and slides out to the left while page two slides in from the right.
		page1.setVisibility(View.GONE);
		page1.startAnimation(outToLeft);
		
		page2.setVisibility(View.VISIBLE);
		page2.startAnimation(inFromRight);
		
		title.setText("设置基本信息");
		
		// The page two fields are cleared on each entry, so going back and returning starts with
		// an empty nickname and passwords.
		nickName.setText("");
		loginPwd.setText("");
		loginRePwd.setText("");
	}
	
	/**
	 * 回到界面1
	 */
	private void backToPage1(){
		// Reverse of goToPage2: page two slides out to the right and page one slides in from the
		// left. The page two fields are left as they are here.
		page2.setVisibility(View.GONE);
		page2.startAnimation(outToRight);
		
		page1.setVisibility(View.VISIBLE);
		page1.startAnimation(inFromLeft);
		
		title.setText("注册");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only on page two and only for the first key-down, so a held key
		// does not keep jumping back. Otherwise handling goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0 && page2.getVisibility() == View.VISIBLE) {
			backToPage1();
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Page statistics start under this page name on resume and end under the same name in
		// onPause, so the two names must stay the same.
		MobclickAgent.onPageStart("注册界面");	//统计页面
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("注册界面");	//统计页面
		MobclickAgent.onPause(this);
	}
	
}
