/*
 * Edits one user profile field. The key, current value and screen title arrive as extras, and the
 * value is shown in the edit box. Save posts {userId, key: value} to BASE_URL + "/user/update"
 * through HttpUtil, tagged "ChangeInfo" so cancleRequest can cancel it. statusCode 1 updates the
 * cached user, writes the field into CbbConfig.userObj, persists it with saveUserInfo, sets result
 * 501 and finishes. Any other status shows the server's errorDesp or a generic network message.
 */
package com.pelvevia.android.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeActivity extends BaseActivity implements View.OnClickListener{

	private String key,value,title;
	private EditText editText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change);
		key = getIntent().getStringExtra("key");
		value = getIntent().getStringExtra("value");
		title = getIntent().getStringExtra("title");
		initView();
		initActionBar();
	}
	/**
	 * 初始化视图
	 */
	private void initView() {
		editText = (EditText)findViewById(R.id.change_Edit);
		editText.setText(value);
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
		TextView titleTexts = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.VISIBLE);
		titleTexts.setText("保存");
		titleTexts.setOnClickListener(ChangeActivity.this);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(title);
	}
	private void changeInfo(final String key, final Object value) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/user/update";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put(key, value);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil. RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				// A response without statusCode reads as 0 and goes to the failure branch.
				if (response.optInt("statusCode", 0) == 1) {
					toast("修改成功");
					// value comes from onClick as the edit box text, so it is a String here.
					CbbConfig.user.setUserName((String) value);
					// The saved user is rewritten too, so the new name outlives a restart.
					try {
						CbbConfig.userObj.put(key, value);
						CbbConfig.saveUserInfo(preferencesManager);
					} catch (JSONException | java.io.UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					setResult(501);
					ChangeActivity.this.finish();
				} else {
					// A missing or blank errorDesp becomes "" after the default and trim, so the
					// generic network toast is shown instead.
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("网络错误");
					}
				}
				// Reached on both branches, including after finish() has been called. A transport
				// error only dismisses the dialog and shows no message.
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(this, Request.Method.POST, reqUrl, param, onBack,"ChangeInfo");
	}
	@Override
    public void onClick(View v) {
		// TextUtils.isEmpty checks length only, so whitespace-only input is still sent.
		if(!TextUtils.isEmpty(editText.getText().toString())){
			changeInfo(key, editText.getText().toString());
		}else{
			toast("昵称不能为空");
		}
}
	@Override
	public void cancleRequest() {
		// The tag must match the one passed to newJsonRequest in changeInfo, or the pending update
		// is not cancelled.
		CbbConfig.requestQueue.cancelAll("ChangeInfo");
	}
}
