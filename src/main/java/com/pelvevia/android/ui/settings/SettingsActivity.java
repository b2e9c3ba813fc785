/*
 * Settings menu: every row and button sends its tap to one onClick, which dispatches by view id to
 * navigation, cache clearing, Umeng feedback and update checks, the app-market rating page, or
 * logout. Cache size is the sum of three directories measured through FileSizeUtil, divided by
 * 1024 and shown with an "M" suffix, at startup and again after clearing. Logout posts the user id
 * through Volley on the shared CbbConfig queue; only a statusCode of 1 wipes the session on a
 * background thread and opens the login screen. While the logout dialog shows, the back key does
 * nothing.
 */
package com.pelvevia.android.ui.settings;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.DataCleanManager;
import com.pelvevia.android.utils.FileSizeUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener{

	private RelativeLayout aboutBtn = null;
	private RelativeLayout messageNotification = null;
	private RelativeLayout adviceBtn = null;
	private RelativeLayout clearCacheBtn = null;
	private RelativeLayout judgeBtn = null;
	private Button logoutBtn = null;
	private Dialog mDialog =null;
	private TextView cacheSize = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		
		init();
	}
	
	private void init(){
		// One dialog instance serves the logout request; onKeyDown checks whether it is showing to
		// decide if back may leave the screen.
		mDialog = CustomAlertDialogFactory.createProgressDialog(SettingsActivity.this, "请稍候…");;
		
		aboutBtn = (RelativeLayout)findViewById(R.id.aboutBtn);
		aboutBtn.setOnClickListener(this);
		
		clearCacheBtn = (RelativeLayout)findViewById(R.id.clearCacheBtn);
		clearCacheBtn.setOnClickListener(this);
		
		judgeBtn = (RelativeLayout)findViewById(R.id.judgeBtn);
		judgeBtn.setOnClickListener(this);
		
		messageNotification = (RelativeLayout)findViewById(R.id.messageNotification);
		messageNotification.setOnClickListener(this);
		
		adviceBtn = (RelativeLayout)findViewById(R.id.adviceBtn);
		adviceBtn.setOnClickListener(this);
		
		logoutBtn = (Button)findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(this);
		
		cacheSize = (TextView)findViewById(R.id.cacheSize);
		// Measured once at startup; afterwards the label only changes when the clear-cache row is
		// tapped.
		cacheSize.setText(getCacheSize() + "M");
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.checkUpdate).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			ActivityUtil.goBack(this);
			break;
		case R.id.messageNotification:
			ActivityUtil.next(this, MessageNotificationActivity.class);
			break;
		case R.id.clearCacheBtn:
			// Clearing and re-measuring share one try, so an exception in either leaves the old
			// size label in place and logs the error.
			try {
				clearCache();
				Double s = getCacheSize();
				// A zero result is written as "0M" instead of the Double's own text "0.0M".
				if(s==0){
					cacheSize.setText("0M");
				}else{
					cacheSize.setText(s + "M");
				}
				sPrint("##clear cache suc");
			} catch (Exception e) {
				e.printStackTrace();
				sPrint("##clear cache err");
			}
			break;
		case R.id.adviceBtn:
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		case R.id.checkUpdate:			
			UmengUpdateAgent.forceUpdate(this);
			break;
		case R.id.judgeBtn:
			judge();
			break;
		case R.id.aboutBtn:
			ActivityUtil.next(this, AboutPelveviaActivity.class);
			break;
		case R.id.logoutBtn:
			doLogout();
			break;
		}
	}
	
	private void doLogout(){
		// The Volley queue lives in CbbConfig and is created lazily by whichever screen sends a
		// request first.
		if(CbbConfig.requestQueue == null){
			CbbConfig.requestQueue = Volley.newRequestQueue(SettingsActivity.this);
		}
		
		JSONObject jsonParam = new JSONObject();
		
		try{
			jsonParam.put("userId", CbbConfig.user.getUserId());
			
			sPrint("logout:" + CbbConfig.BASE_URL + "/userLoginOut");
			
			// The user id is sent twice, once in the uId query parameter and once in the JSON
			// body.
			JsonObjectRequest logoutReq = new JsonObjectRequest(Request.Method.POST, CbbConfig.BASE_URL + "/userLoginOut"+"?uId="+CbbConfig.user.getUserId(), jsonParam, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					// Any other status, including a missing field which defaults to 0, only
					// dismisses the dialog and leaves the user logged in.
					int statusCode = response.optInt("statusCode", 0);
					if(statusCode==1){
						sPrint("###"+"log out suc:"+response.toString());
						
						clearUserInfo();
						
						Bundle bd = new Bundle();
						bd.putBoolean("logout",true);
						// Passes a logout=true extra to the login screen, and finish() removes
						// settings so back from login cannot return here.
						ActivityUtil.next(SettingsActivity.this, LoginActivity.class,bd,-1);
						finish();
					}
					
				}
			}, new Response.ErrorListener(){

				@Override
				public void onErrorResponse(VolleyError arg0) {
					mDialog.dismiss();
					sPrint("##err:" + arg0.toString());
					toast("网络连接失败");
				}
				
			}){
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = Utility.setCookie();
		            return params;
		        }
								
			};
			
			logoutReq.setRetryPolicy(CbbConstants.retryPolicy);
			mDialog.show();
			CbbConfig.requestQueue.add(logoutReq);
		}catch(Exception e){
			e.printStackTrace();
			mDialog.dismiss();
		}
	}
	
	private void clearUserInfo(){
		// Runs on a new thread and nothing waits for it, so the login screen may open before the
		// fields are nulled and the preferences rewritten.
		new Thread(new Runnable(){
			@Override
			public void run() {
				CbbConfig.user = null;
				CbbConfig.userObj = null;
				CbbConfig.COOKIE = null;
				CbbConfig.article = null;
				CbbConfig.cover = null;
				CbbConfig.car = null;
				
				XGPushManager.unregisterPush(SettingsActivity.this);//退出登录解除绑定
				
				try {
					// Saves after the user fields are nulled; the stored keys below are then
					// overwritten with empty strings.
					CbbConfig.saveUserInfo(preferencesManager);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				preferencesManager.write("cbbUser", "");
				preferencesManager.write("carInfo", "");
				preferencesManager.write("coverInfo", "");
				preferencesManager.write("articleInfo", "");
				preferencesManager.write("loginCookie","");
				
				//退出qq登陆
				if (CbbConfig.globalTencentObj != null) {
					if (CbbConfig.globalTencentObj.isSessionValid()) {
						CbbConfig.globalTencentObj.logout(SettingsActivity.this);
					}
				}
			}
		}).start();
	}
	
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Handles only the first back event, not auto-repeats, and always consumes it; it
        // navigates back only while no request dialog is showing, so back cannot interrupt logout.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) {  
            if(!mDialog.isShowing()){
            	ActivityUtil.goBack(this);
            }
            return true;  
        } else {  
            return super.onKeyDown(keyCode, event);  
        }  
    }
	
	private Double getCacheSize(){
		// Starts at 0.0 and adds each directory in turn; if one lookup throws, sizes already added
		// are kept and the later directories are skipped.
		Double s = 0.0;
		try{
			s = s + FileSizeUtil.getFileOrFilesSize(CbbConfig.databaseDir, 2);//数据库本地缓存大小
			sPrint("##s2:"+s);
			
			
			s = s + FileSizeUtil.getFileOrFilesSize(CbbConfig.filesDir, 2);//图片本地缓存大小
			sPrint("##s3:"+s);
			s = s + FileSizeUtil.getFileOrFilesSize(CbbConfig.shareDir, 2);//分享图片本地缓存大小
			sPrint("##s4:"+s);
	 		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The sum is divided by 1024 before Utility.getDouble; for example, a sum of 2048 becomes
		// 2.0 before that call.
		return Utility.getDouble(s/1024.0);
	}
	
	private void clearCache(){
		// Deletes from the same three directories that getCacheSize measures, so the refreshed
		// label reflects what was removed.
		DataCleanManager.deleteFilesByDirectory(CbbConfig.databaseDir);//清楚数据库本地缓存
		DataCleanManager.deleteFilesByDirectory(CbbConfig.filesDir);//清除图片本地缓存
		DataCleanManager.deleteFilesByDirectory(CbbConfig.shareDir);//清楚分享本地缓存
	}
	
	private void judge(){
		try {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
	        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			toast("未找到APP应用市场");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so Umeng pairs the two
		// calls.
		MobclickAgent.onPageStart("设置主界面"); 
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("设置主界面");
		MobclickAgent.onPause(this);	
	}
	
}
