/*
 * Lets the user rate the helper whose profile was opened in UserInfoActivity, either as good or as
 * one of three complaint kinds, and posts that rating to the server. Tapping a row calls choose(),
 * which keeps only one check mark visible and sets evaluate. The complaint rows also set evaType.
 * The "完成" button only calls submit() once a row has been picked. submit() reads the static
 * UserInfoActivity.qUserId, so the profile screen must have set it first. A progress dialog covers
 * the request, and both the reply and an error close the screen.
 */
package com.pelvevia.android.ui.callHelp;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JudgeDRActivity extends BaseActivity implements View.OnClickListener{

	private TextView check1 = null;
	private TextView check2 = null;
	private TextView check3 = null;
	private TextView check4 = null;
	private TextView preCheck = null;
	
	private final int judge_good = 1;
	private final int judge_complain = 0;
	/**
	 * The starting value 2 means no row has been picked yet; choose() is the only place that
	 * changes it to 1 or 0.
	 */
	private int evaluate = 2; //1为非常满意，0为投诉
	private final int UNPROFESSIONAL = 0;
	private final int UNREPLY = 1;
	private final int DONT_UNDERSTAND = 2;
	/**
	 * Keeps the last complaint row tapped; it is left alone when "good" is tapped and is only sent
	 * when evaluate is judge_complain.
	 */
	private int evaType; //投诉的类型
	
	private Dialog mDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.judge_daren_activity);
		init();
	}
	private void init(){
		//初始化事件监听
		findViewById(R.id.good).setOnClickListener(this);
		findViewById(R.id.notProfessional).setOnClickListener(this);
		findViewById(R.id.noTalk).setOnClickListener(this);
		findViewById(R.id.noUnderstand).setOnClickListener(this);
		TextView rightBtn = ((TextView)findViewById(R.id.c_txt_btn));
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("完成");
		rightBtn.setOnClickListener(this);
		findViewById(R.id.c_back).setOnClickListener(this);
		((TextView)findViewById(R.id.c_title)).setText("评价");
		
		check1 = (TextView)findViewById(R.id.check1);
		check2 = (TextView)findViewById(R.id.check2);
		check3 = (TextView)findViewById(R.id.check3);
		check4 = (TextView)findViewById(R.id.check4);

		//初始化进度框
		mDialog = CustomAlertDialogFactory.createProgressDialog(JudgeDRActivity.this, "请稍候…");
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.c_back:
			ActivityUtil.goBack(JudgeDRActivity.this);
			break;
		case R.id.c_txt_btn:
			// While evaluate is still 2, the finish button does nothing.
			if(evaluate != 2)
				submit();//评价提交
			break;
		case R.id.good:
			choose(check1);
			break;
		case R.id.notProfessional:
			choose(check2);
			evaType = UNPROFESSIONAL;
			break;
		case R.id.noTalk:
			choose(check3);
			evaType = UNREPLY;
			break;
		case R.id.noUnderstand:
			choose(check4);
			evaType = DONT_UNDERSTAND;
			break;
		}
		
	}
	/**
	 * Hides the previous check mark and shows the new one, so at most one is visible. For example,
	 * tapping noTalk and then good hides check3, shows check1 and gives evaluate 1, while evaType
	 * stays UNREPLY.
	 */
	private void choose(TextView curCheck) {
		if(preCheck != null)
			preCheck.setVisibility(View.GONE);
		if(curCheck == check1)
			evaluate = judge_good;
		else evaluate = judge_complain;
		curCheck.setVisibility(View.VISIBLE);
		preCheck = curCheck;
	}
	private void submit(){
		String reqUrl = CbbConfig.BASE_URL+"/evaluateDarenReply";
		reqUrl += ("?uId=" + CbbConfig.user.getUserId());
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("evaluateUserId", CbbConfig.user.getUserId());
			jParam.put("darenUserId", UserInfoActivity.qUserId);
			jParam.put("evaluate", evaluate);
			// A good rating sends an empty string here; a complaint sends the int code 0, 1 or 2.
			jParam.put("evaluateType", evaluate == judge_good ? "" : evaType);
			jParam.put("customText", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint("url:"+reqUrl+"\nparam:"+jParam.toString());
		JsonObjectRequest evaDrRequest = new JsonObjectRequest(Method.POST, reqUrl, jParam, 
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The response body is only logged, so any reply counts as done and the screen
				// closes.
				mDialog.dismiss();
				sPrint("judge dr back:"+response.toString());
				ActivityUtil.goBack(JudgeDRActivity.this);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError ve) {
				sPrint("judge dr err:"+ve.toString());
				mDialog.dismiss();
				ActivityUtil.goBack(JudgeDRActivity.this);
			}
		}){
			// Sends the cookie headers from Utility.setCookie with the POST.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		evaDrRequest.setRetryPolicy(CbbConstants.retryPolicy);
		// This tag must match the one passed to cancelAll in onKeyDown.
		evaDrRequest.setTag("judgeDr");
		mDialog.show();
		CbbConfig.requestQueue.add(evaDrRequest);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, and only while the dialog is up, cancels the pending request;
		// super still runs, so back navigation goes ahead either way.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && mDialog.isShowing()){
			mDialog.dismiss();
			CbbConfig.requestQueue.cancelAll("judgeDr");
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd/onPause in onPause so the analytics page and its time span are
		// closed.
		MobclickAgent.onPageStart("评价达人"); //统计页面
		MobclickAgent.onResume(JudgeDRActivity.this); //统计时长
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("评价达人");
		MobclickAgent.onPause(JudgeDRActivity.this);
	}
}
