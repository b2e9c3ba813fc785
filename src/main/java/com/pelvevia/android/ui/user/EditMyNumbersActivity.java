/*
 * Edits one of two fields of the signed-in user: the number from getBobooNum or the phone number,
 * chosen by the "noFlag" extra. That flag decides which input is shown, which rules check runs
 * when the done button is tapped, and which field modifyUserInfo sends. On server success the same
 * field is written to CbbConfig.userObj, saved, set on CbbConfig.user, and the screen closes with
 * result code 0. An unchanged value closes the screen without any request.
 */
package com.pelvevia.android.ui.user;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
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
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EditMyNumbersActivity extends BaseActivity implements android.view.View.OnClickListener {
	
	private String handleFlag = null;
	
	private EditText eCbbNo = null;
	private EditText ePhoneNo = null;
	private LinearLayout ePhoneNoArea = null;
	
	private TextView eTitle = null;
	
	private Dialog mDialog = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_my_numbers);
		// The intent must carry extras holding "noFlag". A flag that matches neither constant
		// leaves both inputs hidden, lets check pass, and sends only the userId.
		handleFlag = this.getIntent().getExtras().getString("noFlag");
		initView();
		showEditView();
	}
	
	private void initView()
	{
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");
		eTitle = (TextView)findViewById(R.id.c_title);
		eCbbNo = (EditText)findViewById(R.id.eCbbNo);
		ePhoneNo = (EditText)findViewById(R.id.ePhoneNo);
		ePhoneNoArea = (LinearLayout)findViewById(R.id.ePhoneNoArea);
		
		// The title bar's text button serves as "done" and is routed, like the back arrow, through
		// onClick.
		TextView rightBtn = (TextView)findViewById(R.id.c_txt_btn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("完成");
		rightBtn.setOnClickListener(this);
		findViewById(R.id.c_back).setOnClickListener(this);
	}
	
	private void showEditView()
	{
		if( handleFlag.equals(PersonalInfoActivity.FLAG_CBB_NUM) )
		{
			eTitle.setText("修改包包号");
			eCbbNo.setText(CbbConfig.user.getBobooNum());
			eCbbNo.setVisibility(View.VISIBLE);
		}
		else if( handleFlag.equals(PersonalInfoActivity.FLAG_PHONE) )
		{
			eTitle.setText("修改手机号");
			ePhoneNo.setText(CbbConfig.user.getPhone());
			ePhoneNoArea.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() )
		{
			case R.id.c_back:
				ActivityUtil.goBack(this);
				break;
			case R.id.c_txt_btn:
				if( check() )
				{
					modifyUserInfo();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns true only when a request should be sent. When the value is unchanged it closes the
	 * screen and returns false, so no request follows.
	 */
	private boolean check()
	{
		if( handleFlag.equals(PersonalInfoActivity.FLAG_CBB_NUM) )
		{
			String cbbno = String.valueOf(eCbbNo.getText());
			if( TextUtils.isEmpty(cbbno))
			{
				toast("请输入包包号");
				return false;
			}
			else if( cbbno.equals( CbbConfig.user.getBobooNum() ))
			{
				ActivityUtil.goBack(this);
				return false;
			}
		}
		else if( handleFlag.equals(PersonalInfoActivity.FLAG_PHONE) )
		{
			String phoneNo = String.valueOf(ePhoneNo.getText());
			if( TextUtils.isEmpty(phoneNo) )
			{
				toast("请输入手机号");
				return false;
			}
			else if( phoneNo.length() < 11 )
			{
				toast(getString(R.string.user_login_input_phone_error));
				return false;
			}
			else if( phoneNo.equals( CbbConfig.user.getPhone() ))
			{
				ActivityUtil.goBack(this);
				return false;
			}
			else
			{
				// pre holds the first three digits. Since the regex fixes the second digit to 3,
				// 4, 5 or 8, pre contains "14" only when it starts with "14". So "14612345678"
				// matches the regex but is rejected, while "14512345678" passes.
				String pre = phoneNo.substring(0, 3);
				// Requires exactly 11 digits starting 13, 14, 15 or 18. "13812345678" passes,
				// while "12812345678" or a 12-digit string fails.
				String mobile = "1[3458]\\d{9}";
				Pattern pattern = Pattern.compile(mobile);
				Matcher matcher = pattern.matcher(phoneNo);
				if( !matcher.matches() )
				{
					toast(getString(R.string.user_login_input_phone_error));
					return false;
				}
				else
				{
					// 14x numbers are only accepted as 145 or 147
					if( pre.contains("14"))
					{
						if( pre.equals("147") || pre.equals("145") )
						{
						}
						else
						{
							toast(getString(R.string.user_login_input_phone_error));
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**http请求后台，修改个人信息*/
    private void modifyUserInfo()
    {
    	if( CbbConfig.requestQueue == null )
    	{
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
			// Only the edited field is sent alongside userId; other profile fields are left out of
			// the parameter object.
			if( handleFlag.equals(PersonalInfoActivity.FLAG_CBB_NUM) )
			{
				user.put("bobooNum", String.valueOf(eCbbNo.getText()) );
			}
			else if( handleFlag.equals(PersonalInfoActivity.FLAG_PHONE) )
			{
				user.put("phone", String.valueOf(ePhoneNo.getText()) );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        String requestUrl = CbbConfig.O_BaseUrl + "?messageHead=" + head.toString() + "&parameter=" + user.toString();
        sPrint("requestUrl:" + requestUrl);
        
       	JsonObjectRequest modifyUserInfo = new JsonObjectRequest(Method.POST, requestUrl, new JSONObject(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				sPrint("###modify userinfo suc:" + response.toString());
				JSONObject result = response.optJSONObject("result");
				int status = result.optInt("statusCode",0);
				// Only statusCode 1 counts as success; a missing result or statusCode reads as 0
				// and goes to the failure branch.
				if( status == 1 )
				{
					mDialog.dismiss();
					if( handleFlag.equals(PersonalInfoActivity.FLAG_CBB_NUM))
					{
						sPrint("##modify cbbnum suc");
						try {
							// The value is read again from the EditText when the response arrives,
							// not taken from the request that was sent.
							String bn = String.valueOf(eCbbNo.getText());
							sPrint("##bn:" + bn);
							CbbConfig.userObj.put("bobooNum", bn);
							CbbConfig.saveUserInfo(preferencesManager);
							
							// userObj is updated and saved before the in-memory user, so both hold
							// the new value before the screen closes.
							CbbConfig.user.setBobooNum(bn);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else if( handleFlag.equals(PersonalInfoActivity.FLAG_PHONE))
					{
						sPrint("modify phone suc");
						try {
							String pn = String.valueOf(ePhoneNo.getText());
							sPrint("pn:" + pn);
							CbbConfig.userObj.put("phone", pn);
							CbbConfig.saveUserInfo(preferencesManager);
							
							CbbConfig.user.setPhone(pn);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Returns result code 0 with no data; the new value is carried only by
					// CbbConfig.
					ActivityUtil.goBackWithResult(EditMyNumbersActivity.this, 0, null);
				}
				else
				{
					mDialog.dismiss();
					// errorDesp is read from the top-level response, not from result. A blank or
					// whitespace-only message falls back to the generic failure toast.
					String errMsg = response.optString("errorDesp","");
					if( !TextUtils.isEmpty(errMsg.trim()))
					{
						toast(errMsg);
					}
					else
					{
						toast("修改失败");
					}					
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError ve) {
				// Only closes the dialog and logs; no toast is shown, and the typed value stays so
				// the user can tap done again.
				mDialog.dismiss();
				sPrint("##modify userinfo err:" + ve.toString());
			}
		})
		{

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                
                return Utility.setCookie();
            }
        };
        modifyUserInfo.setRetryPolicy(CbbConstants.retryPolicy);
        // The tag lets a queued request be cancelled through the shared queue by name.
        modifyUserInfo.setTag("editUserInfo");
        mDialog.show();
        CbbConfig.requestQueue.add(modifyUserInfo);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Page start and end are paired with onPause under the same page name for the analytics
    	// library.
    	MobclickAgent.onPageStart("设置包包号/手机号");
    	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("设置包包号/手机号");
    	MobclickAgent.onPause(this);
    }
}
