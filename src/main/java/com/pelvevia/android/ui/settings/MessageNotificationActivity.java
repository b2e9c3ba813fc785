/*
 * Notification settings screen: it wires the back control and the hideDetail switch, and reports
 * page start/end and resume/pause to Umeng analytics from onResume and onPause. The switch's
 * change listener is set three times in init, and the last call registers the activity itself.
 * That listener, onChange, routes by view id and for hideDetail logs an on or off label through
 * sPrint. A progress dialog is created once in init.
 */
package com.pelvevia.android.ui.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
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
import com.pelvevia.android.utils.view.SwitchButton;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class MessageNotificationActivity extends BaseActivity implements SwitchButton.OnChangeListener{

	private final String NOTIFICATION_SHOW_STATE = "notification_show_state"; //手机锁屏时通知是否隐藏具体信息
	private final String NOT_RECEIVE_STRANGERS_STATE = "not_receive_strangers_state"; //不接收陌生人消息
	private final String SOUND_ENABLE = "sound_enable"; //通知声音
	private final String SHOCK_ENABLE = "shock_enable"; //通知震动
	private final String ICAR_NOTIFICATION_ENABLE = "iCar_notification_enable"; //车圈通知
	
	private boolean notificationShowState = false; //默认不隐藏具体信息
	private boolean notReceiveStrangersState = false; //默认接收陌生人信件直接到收件箱
	private boolean soundEnable = false; //默认无声音提示
	private boolean shockEnable = false; //默认无震动提示
	private boolean iCarNotificationEnable = false; //默认车圈通知关闭
	
	private Dialog mDialog = null;
	private SwitchButton hideDetail = null;
	private SwitchButton noStrangerMsg = null;
	private SwitchButton soundEnableSw = null;
	private SwitchButton shockEnableSw = null;
	private SwitchButton carCircleNotice = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_notification);
		
		// init looks views up by id, so it must run after setContentView has inflated the layout.
		init();
	}
	
	private void init(){
		// Created once per activity and kept in a field, so the same dialog instance is shown and
		// dismissed rather than a new one per use.
		mDialog = CustomAlertDialogFactory.createProgressDialog(MessageNotificationActivity.this, "请稍候…");
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityUtil.goBack(MessageNotificationActivity.this);
			}
		});
		
		hideDetail = (SwitchButton)findViewById(R.id.hideDetail);
		hideDetail.setOnChangeListener(new SwitchButton.OnChangeListener(){
			@Override
			public void onChange(SwitchButton sb, boolean state) {
				sPrint(state ? "开" : "关");
			}
			
		});
		
		hideDetail = (SwitchButton)findViewById(R.id.hideDetail);
		hideDetail.setOnChangeListener(new SwitchButton.OnChangeListener(){

			@Override
			public void onChange(SwitchButton sb, boolean state) {
				Log.d("switchButton", state ? "开" : "关");
				sPrint(state ? "开" : "关");
			}
			
		});
		
		hideDetail = (SwitchButton)findViewById(R.id.hideDetail);
		// The activity itself becomes the listener here, so switch changes arrive in onChange
		// below, which dispatches on the switch's view id.
		hideDetail.setOnChangeListener(this);
	}

	private void modifyUserInfo(String modifyFlag){
		if(CbbConfig.requestQueue == null){
			CbbConfig.requestQueue = Volley.newRequestQueue(MessageNotificationActivity.this);
		}
		
		JSONObject head = new JSONObject();
		JSONObject user = new JSONObject();
		
		try{
			head.put("commandCode", "user_update_info");
			head.put("serialNo", "261176198");
			head.put("dfp", "1219nh121android");
			head.put("deviceType", 3);
			
			user.put("userId", CbbConfig.user.getUserId());
			user.put(modifyFlag, "");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		String userStr = user.toString();
		try {
			userStr = URLEncoder.encode(userStr,"Utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String url = CbbConfig.O_BaseUrl + "?messageHead=" + head.toString() + "&parameter=" + userStr;
		sPrint("url:"+CbbConfig.O_BaseUrl + "?messageHead=" + head.toString() + "&parameter=" + userStr);
		sPrint("encodeUrl:"+CbbConfig.O_BaseUrl + "?messageHead=" + head.toString() + "&parameter=" + URLDecoder.decode(userStr));
		
		JsonObjectRequest modifyUserInfoReq = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(), new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				int statusCode = response.optJSONObject("result").optInt("statusCode",0);
				if(statusCode == 1){
					sPrint("modify userinfo suc:"+response.toString());
					
					try {
						CbbConfig.userObj.put(modifyFlag, "");
						CbbConfig.saveUserInfo(preferencesManager);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
				}
			} 
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError ve) {
				sPrint("modify userinfo err:"+ve.toString());
				mDialog.dismiss();
			}			
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = Utility.setCookie();
	            return params;
	        }
			
		};
		
		modifyUserInfoReq.setRetryPolicy(CbbConstants.retryPolicy);
		modifyUserInfoReq.setTag("modifyUserSetting");
		mDialog.show();
		CbbConfig.requestQueue.add(modifyUserInfoReq);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so Umeng pairs the two
		// calls.
		MobclickAgent.onPageStart("通知设置界面"); 
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("通知设置界面");
		MobclickAgent.onPause(this);	
	}

	@Override
	public void onChange(SwitchButton sb, boolean state) {
		// Dispatching on the view id lets one listener serve several switches; an id without a
		// case is ignored.
		switch(sb.getId()){
		case R.id.hideDetail:
			// Only logs the new state as an on/off label; nothing is saved or sent from this
			// branch.
			sPrint(state ? "开" : "关");
			break;			
		}
	}
}
