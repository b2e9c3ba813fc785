/*
 * Lets the user write a review of a brand passed in the intent, pick one of three ratings, and
 * submit it. Tapping a rating label turns it green, turns the previous one back to black, and
 * records the rating code. Tapping done checks that text was entered and a rating chosen before
 * addUserPraise posts the review with cookie headers. On success the activity returns to its
 * caller with result code 32 and the chosen rating. onResume and onPause report the page to Umeng
 * analytics.
 */
package com.pelvevia.android.ui.carPraise;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.Brand;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

public class AddPraiseActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText praiseInfo=null;
	
	private TextView goodPraise=null;
	private TextView sosoPraise=null;
	private TextView badPraise=null;
	
	/**
	 * Holds the last selected rating label so the next pick can restore its colour; it is null
	 * until the first pick.
	 */
	private TextView preView=null;
	private TextView done=null;
	
	/**
	 * "0" means no rating has been chosen, and done refuses to submit while it stays "0".
	 */
	private String praiseType="0";//2好评，3中评，4差评
	private int colorBlack=0;
	private int colorGreen=0;
	
	private Brand curBr=null;
	
	private Dialog mDialog=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_uer_praise);
		init();
	}
	
	private void init(){
		mDialog=CustomAlertDialogFactory.createProgressDialog(AddPraiseActivity.this, "请稍候…", true);
		findViewById(R.id.done).setOnClickListener(this);
		praiseInfo=(EditText) findViewById(R.id.praiseInfo);
		goodPraise=(TextView) findViewById(R.id.goodPraise);
		sosoPraise=(TextView) findViewById(R.id.sosoPraise);
		badPraise=(TextView) findViewById(R.id.badPraise);
		goodPraise.setOnClickListener(this);
		sosoPraise.setOnClickListener(this);
		badPraise.setOnClickListener(this);
		
		findViewById(R.id.back).setOnClickListener(this);
		colorBlack=getResources().getColor(R.color.black_);
		colorGreen=getResources().getColor(R.color.green);
		
		Bundle bd=getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so this screen expects a
		// Serializable "brand" extra; its id is sent as sId.
		curBr=(Brand) bd.getSerializable("brand");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			ActivityUtil.goBack(AddPraiseActivity.this);
			break;
		case R.id.done:
			String info=String.valueOf(praiseInfo.getText());
			// isEmpty does not trim, so text of only spaces passes this check.
			if(TextUtils.isEmpty(info)){
				toast("请输入内容");
				sPrint("info is empty");
			}else{
				if(praiseType.equals("0")){
					toast("请选择口碑类别");
				}else{
					addUserPraise();
				}
				
			}
			break;
		case R.id.goodPraise:
			// For example, tapping good and then bad turns good back to black, turns bad green,
			// and leaves praiseType as "4".
			if(preView!=null){
				preView.setTextColor(colorBlack);
			}
			goodPraise.setTextColor(colorGreen);
			preView=goodPraise;
			praiseType="2";
			break;
		case R.id.sosoPraise:
			if(preView!=null){
				preView.setTextColor(colorBlack);
			}
			sosoPraise.setTextColor(colorGreen);
			preView=sosoPraise;
			praiseType="3";
			break;
		case R.id.badPraise:
			if(preView!=null){
				preView.setTextColor(colorBlack);
			}
			badPraise.setTextColor(colorGreen);
			preView=badPraise;
			praiseType="4";
			break;
		default:
			break;
		}
		
	}
	
	/**添加口碑*/
	private void addUserPraise(){
		
		// Needs CbbConfig.user to be set; its id goes both in the query string and in the body.
		String reqUrl=CbbConfig.BASE_URL+"/addPublicPrraise"+"?uId="+CbbConfig.user.getUserId();
		JSONObject addPraiseParam=new JSONObject();
		try {
			addPraiseParam.put("author", CbbConfig.user.getUserName());
			addPraiseParam.put("userId", CbbConfig.user.getUserId());
			addPraiseParam.put("content", String.valueOf(praiseInfo.getText()));
			addPraiseParam.put("title", "");
			addPraiseParam.put("praiseType", praiseType);
			addPraiseParam.put("sId", curBr.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sPrint("add praise url"+reqUrl);
		sPrint("param:"+addPraiseParam.toString());
		
		JsonObjectRequest getPraiseRequest=new JsonObjectRequest(Request.Method.POST, reqUrl,addPraiseParam,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Dismissed before the status check; a status other than 1 leaves the screen
					// open without a message.
					mDialog.dismiss();
					if(response.optInt("statusCode",0)==1){
						sPrint("###add use praise suc:"+response.toString());
						Bundle bd=new Bundle();
						bd.putString("praiseType", praiseType);
						// The caller receives result code 32 with the rating code in the bundle
						// under "praiseType".
						ActivityUtil.goBackWithResult(AddPraiseActivity.this, 32, bd);
					}
				}	
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					sPrint("##err:"+arg0.toString());
					toast("网络连接失败");
					mDialog.dismiss();
				}
			}){
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// The request's headers are exactly the map returned by Utility.setCookie.
					return Utility.setCookie();
					};};
				
		getPraiseRequest.setRetryPolicy(CbbConstants.retryPolicy);
		getPraiseRequest.setTag("addPraise");
		mDialog.show();
		// Uses the shared queue without creating it, so it must already exist when this runs.
		CbbConfig.requestQueue.add(getPraiseRequest);	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so the two calls pair
		// up.
		MobclickAgent.onPageStart("添加口碑");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("添加口碑");
		MobclickAgent.onPause(this);
	}

}
