/*
 * Collects a feedback text and posts it to the server's addFeedBack endpoint for the logged-in
 * user. A tap on the title-bar submit button runs check, then either opens the login screen when
 * CbbConfig.user is null or calls addFeedBack. The progress dialog is shown before the request and
 * dismissed in both callbacks. On success a nearly transparent menu fades in, and its close button
 * leaves the screen. Touches outside the focused EditText hide the soft keyboard.
 */
package com.pelvevia.android.shared;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class AdviceActivity extends BaseActivity implements View.OnClickListener {
	
	// 界面标题
	private final String title = "给车包包提建议";
	// 按钮
	private final String btn = "提交";
	
	private EditText advice = null;
	private Dialog mDialog = null;
	private LinearLayout menu = null;
	private TextView closeMenu = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.advice_activity);
		
		init();
	}
	
	private void init() {
		findViewById(R.id.c_back).setOnClickListener(this);
		((TextView)findViewById(R.id.c_title)).setText(title);
		
		TextView rightBtn = (TextView) findViewById(R.id.c_txt_btn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(btn);
		rightBtn.setOnClickListener(this);
		
		advice = (EditText) findViewById(R.id.advice);
		
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "正在提交，请稍候…");
		
		menu = (LinearLayout) findViewById(R.id.menu);
		// Drawable alpha runs from 0 to 255, so 5 leaves the menu background almost fully
		// transparent.
		menu.getBackground().setAlpha(5); 
		closeMenu = (TextView) findViewById(R.id.closeMenu);
		closeMenu.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.c_back:	// 返回
			ActivityUtil.goBack(this);
			break;
		case R.id.c_txt_btn:	// 提交
			if(check()){
				// Without a logged-in user the feedback is not sent on this tap; the login screen
				// opens with request code 101 instead. addFeedBack reads
				// CbbConfig.user.getUserId(), so it is only reached when a user is present.
				if (CbbConfig.user == null) {	// 未登录先登录
					startActivityForResult(new Intent(this, LoginRegisterActivity.class), 101);
				} else {
					addFeedBack();
				}
			};
			break;
		case R.id.closeMenu:	// 关闭提交成功提示收藏菜单
			ActivityUtil.goBack(this);
			break;
		}
	}
	
	/**
	 * 输入检查
	 */
	private boolean check(){
		boolean canDo = true;
		
		String txt = String.valueOf(advice.getText());
		// Only an empty field is rejected; text made of spaces passes because nothing is trimmed.
		if(TextUtils.isEmpty(txt)){
			toast("请输入您的建议");
			canDo = false;
		}
		
		return canDo;
	}
	
	/**
	 * 添加意见反馈
	 */
	private void addFeedBack(){
		
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack(){
			@Override
			public void onSuccess(JSONObject response) {
				// Dismissing first clears the spinner before the success menu fades in over the
				// form.
				mDialog.dismiss();
				// 弹出提交成功提示收藏菜单
				menu.setVisibility(View.VISIBLE);
				Animation anima = AnimationUtils.loadAnimation(AdviceActivity.this, R.anim.abc_fade_in);
				menu.startAnimation(anima);
			}
			
			@Override
			public void onError() {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		
		// The user id goes both into the query string as uId and into the JSON body as userId.
		long userId = CbbConfig.user.getUserId();
		// 接口URL
		final String reqUrl = CbbConfig.BASE_URL+"/addFeedBack" + "?uId="+userId;
		// 参数
		JSONObject reqParam = new JSONObject();
		try {
			reqParam.put("userId", userId);
			reqParam.put("textContent", String.valueOf(advice.getText()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The dialog is shown before the request is queued so that either callback has something
		// to dismiss.
		mDialog.show();
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, reqParam, onBack, "addFeedBack");
	}
	
	/**
	 * 空白区域取消键盘显示
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {  
	    // Keyboard hiding is checked only on ACTION_DOWN, and the focused view is read before the
	    // event is passed on, so it is the field that had focus before this tap.
	    if(ev.getAction() == MotionEvent.ACTION_DOWN){  
	        View v = getCurrentFocus();  
	        if(isHideInput(v, ev)){  
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	            if(imm != null){  
	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
	            }  
	        }  
	        return super.dispatchTouchEvent(ev);  
	    }
	    // Other actions take the same route as the default activity dispatch: the window's view
	    // tree first, then onTouchEvent if no view consumed the event.
	    return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);  
	}  
	  
	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its box in
	 * the window. Example: a field at (20, 100) sized 300 by 50 spans x 20 to 320 and y 100 to
	 * 150, so a touch at (10, 120) returns true and one at (50, 120) returns false. The
	 * comparisons are strict, so a touch exactly on an edge counts as outside. A null or
	 * non-EditText focus returns false.
	 */
	public boolean isHideInput(View v, MotionEvent ev) {  
	    if (v != null && (v instanceof EditText)) {  
	        int[] leftTop = { 0, 0 };  
	        // get position of EditText
	        v.getLocationInWindow(leftTop);  
	        int left = leftTop[0], top = leftTop[1], bottom = top  
	                + v.getHeight(), right = left + v.getWidth();  
	        if (ev.getX() > left && ev.getX() < right && ev.getY() > top  
	                && ev.getY() < bottom) {  
	            return false;  
	        } else {  
	            return true;  
	        }  
	    }  
	    return false;  
	}  
}
