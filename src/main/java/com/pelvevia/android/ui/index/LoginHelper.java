package com.pelvevia.android.ui.index;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevia.android.R;
import com.pelvevia.android.entity.Article;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.entity.Car;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.PreferencesManager;
import com.pelvevia.android.utils.Utility;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The /login logic of LoginActivity (phone, QQ and Weibo accounts), kept in one place so the
 * login screens share it: checking the phone input, wrapping a third-party open id, posting
 * /login and storing what it returns (user, cookie, car, brand, cover).
 */
public class LoginHelper {

	/** 1 QQ, 2 新浪微博, 3 手机号 */
	public static final int LOGIN_QQ = 1;
	public static final int LOGIN_SINA = 2;
	public static final int LOGIN_PHONE = 3;

	public interface LoginBack {
		/** 登录成功, the result is already stored in CbbConfig and the preferences */
		void onLoginSuccess();

		/** statusCode ≠ 1: the server's errorDesp, possibly empty */
		void onLoginFail(String errMsg);

		/** 网络连接失败 */
		void onNetError();
	}

	/**
	 * Checks the phone number and password typed on a login page.
	 * 
	 * @return the message to show, or null when both are fine
	 */
	public static String checkPhoneLogin(Context context, String phone, String pwd) {
		// phone must not be null, since it is trimmed before any check.
		if (TextUtils.isEmpty(phone.trim())) {
			return context.getString(R.string.user_login_input_phone_null);
		}
		// Matched untrimmed, so leading or trailing spaces fail here. The number must be 11 digits
		// beginning 13, 14, 15 or 18.
		if (!Pattern.compile("1[3458]\\d{9}").matcher(phone).matches()) {
			return context.getString(R.string.user_login_input_phone_error);
		}
		// 14x numbers are only valid as 145 and 147.
		String pre = phone.substring(0, 3);
		// Runs after the pattern check, so substring(0, 3) always has three characters and "14"
		// can only be the prefix.
		if (pre.contains("14") && !pre.equals("147") && !pre.equals("145")) {
			return context.getString(R.string.user_login_input_phone_error);
		}
		if (TextUtils.isEmpty(pwd)) {
			return context.getString(R.string.user_login_input_password_null);
		}
		// Only a maximum of 20 characters is enforced here. Any non-empty password, even spaces,
		// passes.
		if (pwd.length() > 20) {
			return context.getString(R.string.user_login_input_password_20_error);
		}
		return null;
	}

	/**
	 * /login body; the unused fields are sent as "".
	 */
	public static JSONObject loginParam(int loginType, String openId,
			String phone, String password, String userName, String headPic) {
		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("loginType", loginType);
			jsonParam.put("deviceType", 3);
			jsonParam.put("openId", openId);
			jsonParam.put("phone", phone);
			jsonParam.put("password", password);
			jsonParam.put("userName", userName);
			jsonParam.put("headPic", headPic);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonParam;
	}

	/**
	 * Posts /login and, on statusCode 1, stores the result before calling back.
	 */
	public static void login(Context context, final PreferencesManager pm,
			final ObjectMapper mapper, JSONObject jsonParam, final LoginBack back) {
		// Cancels every pending request on the shared HttpUtil client, not just an earlier login.
		HttpUtil.getClient().cancelAllRequests(true);
		HttpUtil.post(context, "/login", "application/json;charset=utf-8",
				jsonParam, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						back.onNetError();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						back.onNetError();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// A missing statusCode reads as 0 and goes to onLoginFail.
						if (response.optInt("statusCode") == 1) {
							saveLoginResult(response.optJSONObject("data"), headers,
									pm, mapper);
							back.onLoginSuccess();
						} else {
							back.onLoginFail(response.optString("errorDesp", ""));
						}
					}
				});
	}

	/**
	 * Stores a /login result: data.user (CbbConfig.user/userObj, pref cbbUser), the Set-Cookie
	 * header (CbbConfig.COOKIE, pref loginCookie), data.car, data.brand and data.cover; then closes
	 * the first-use guide.
	 */
	public static void saveLoginResult(JSONObject responseData, Header[] headers,
			PreferencesManager pm, ObjectMapper mapper) {
		if (responseData != null) {
			JSONObject jUser = responseData.optJSONObject("user");
			// Set before saveUserInfo, which takes only pm. It is null when data has no user.
			CbbConfig.userObj = jUser;
			try {
				// 保存用户信息
				CbbConfig.saveUserInfo(pm);
				if (jUser != null) {
					CbbConfig.user = mapper.readValue(jUser.toString(), User.class);
					// isDarenUser is only ever set to true here, never back to false.
					if (CbbConfig.user.getUserType() == 2) {
						CbbConfig.isDarenUser = true;
					}
				}
				// 取cookie
				if (headers != null) {
					for (Header h : headers) {
						// Only the first header named exactly "Set-Cookie" is kept.
						if (h.getName().equals("Set-Cookie")) {
							CbbConfig.COOKIE = h.getValue();
							pm.write("loginCookie", h.getValue());
							break;
						}
					}
				}
				// 刷新车型数据
				JSONObject carObj = responseData.optJSONObject("car");
				JSONObject brandObj = responseData.optJSONObject("brand");
				JSONObject coverObj = responseData.optJSONObject("cover");
				if (carObj != null) {
					CbbConfig.car = mapper.readValue(carObj.toString(), Car.class);
					CbbConfig.saveCarInfo(mapper, pm);
				}
				if (brandObj != null) {
					CbbConfig.brand = mapper.readValue(brandObj.toString(), Brand.class);
				}
				if (coverObj != null) {
					CbbConfig.article = mapper.readValue(coverObj.toString(), Article.class);
					CbbConfig.saveArticleInfo(mapper, pm);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 关闭引导页
		Utility.closeActivity(CbbConfig.userGuideActivity);
		CbbConfig.userGuideActivity = null;
	}

	/**
	 * Wraps a third-party open id with two check characters (mod-11 sums over the even and odd
	 * positions; 10 is written "x").
	 */
	public static String getPassword(String openid) {
		// "AB": 'A'(65)·1 % 11 = 10 goes to key2, and 'B'(66)·2 % 11 = 0 goes to key1, giving
		// "0ABx". An empty openid gives "00".
		long key1 = 0l;
		long key2 = 0l;
		for (int i = 1; i <= openid.length(); i++) {
			char c = openid.charAt(i - 1);
			// c·2^(i-1) is computed in double, then reduced mod 11 before it is added.
			long b = (long) (c * Math.pow(2, i - 1) % 11);
			if (i % 2 == 0) {
				key1 += b;
			} else {
				key2 += b;
			}
		}
		// The even-position sum goes in front and the odd-position sum at the end.
		String s1 = (key1 % 11l) < 10l ? ("" + key1 % 11l) : "x";
		String s = (key2 % 11l) < 10l ? ("" + key2 % 11l) : "x";
		return s1 + openid + s;
	}
}
