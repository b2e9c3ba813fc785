/*
 * Shows one saved collection entry: the title comes from the Collection passed in the intent
 * extras under col, and the answer text is fetched from /getAnswer. The collect button flips the
 * collected flag and sends an add or delete POST, and each request reverts the flag on failure.
 * Leaving by the back view or the back key cancels a pending toggle request while the dialog
 * shows. It then returns result code 98 with the flag under collected. Every request goes on the
 * shared Volley queue with headers from Utility.setCookie and the shared retry policy.
 */
package com.pelvevia.android.ui.myCollections;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.Collection;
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

public class CollectionDetailActivity extends BaseActivity {

	private TextView problemTitle = null;
	private TextView proContent   = null;
	private TextView collectBtn   = null;

	/**
	 * Read once in init; the intent must carry extras holding a Collection under col, or init
	 * fails before any view is set up.
	 */
	private Collection coll = null;
	/**
	 * Starts true because the entry shown is already saved; each click flips it, and a failed
	 * request flips it back.
	 */
	private boolean collected = true;
	
	private int COLLECT_QA = 0;
	private int COLLECT_PUBLIC_PRAISE = 1;
	
	/**
	 * Created at the end of init, and onCreate calls getAnswer, which shows it, only after init.
	 */
	private Dialog mDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.problem_detail);

		init();
		getAnswer();
	}

	private void init(){
		coll = (Collection) getIntent().getExtras().getSerializable("col");
		
		problemTitle = (TextView) findViewById(R.id.problemTitle);
		proContent = (TextView) findViewById(R.id.proContent);
		collectBtn    = (TextView) findViewById(R.id.collect);
		// The button starts as already collected, matching the initial value of collected.
		collectBtn.setText("已收藏");
		collectBtn.getPaint().setUnderlineText(true);
		collectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag flips before the server answers, and the matching add or delete request
				// follows. A failed request flips it back, and the button text changes
				// only on success.
				collected = !collected;
				sPrint("collected:"+collected);
				if(collected){
					addUserCollect();
				}else{
					deleteUserCollect();
				}
			}
		});
		
		problemTitle.setText(coll.getContent());
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag was flipped before the request went out, so true means an add is
				// pending and false a delete; only that tag is cancelled.
				if(mDialog.isShowing()){
					if(collected)
						CbbConfig.requestQueue.cancelAll("addUserColl");
					else
						CbbConfig.requestQueue.cancelAll("deleteUserColl");
				}
				Bundle bd = new Bundle();
				// The caller receives result code 98 and reads the collected flag from this
				// bundle.
				bd.putBoolean("collected", collected);
				ActivityUtil.goBackWithResult(CollectionDetailActivity.this,98,bd);
			}
		});
		
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…", true);
	}
	
	/**
	 * GET with the user id and the collection's context id as qId. On status 1, aText from the
	 * data object fills the content view, and every outcome dismisses the dialog.
	 */
	private void getAnswer() {
		String reqUrl = CbbConfig.BASE_URL + "/getAnswer";
		reqUrl += "?uId=" + CbbConfig.user.getUserId()+"&qId="+coll.getCollectContextId();
		sPrint("url:" + reqUrl);
		JsonObjectRequest mRequst = new JsonObjectRequest(JsonObjectRequest.Method.GET, reqUrl,
				new JSONObject(), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						sPrint("get answer back(..):" + response.toString());
						if (response.optInt("statusCode", 0) == 1) {
							try {
								JSONObject data = response.optJSONObject("data");
								proContent.setText(data.optString("aText"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// An empty or blank errorDesp falls back to the fixed failure message.
							String errMsg = response.optString("errorDesp", "");
							if (!TextUtils.isEmpty(errMsg.trim())) {
								toast(errMsg);
							} else {
								toast("获取详情失败");
							}
						}
						mDialog.dismiss();
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						sPrint("##err:" + arg0.toString());
						toast("网络连接失败");
						mDialog.dismiss();
					}
				}) {
			// Anonymous subclass whose only change is attaching the cookie headers to the request.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		mRequst.setRetryPolicy(CbbConstants.retryPolicy);
		mRequst.setTag("getAnswer");
		mDialog.show();
		CbbConfig.requestQueue.add(mRequst);
	}
	/**
	 * Copies all seven Collection fields into the body. A JSONException is only logged, and the
	 * request still goes out with the fields put so far.
	 */
	private void addUserCollect(){
		JSONObject addColParam = new JSONObject();
		try {
			addColParam.put("id", coll.getId());
			addColParam.put("collectContextId", coll.getCollectContextId());
			addColParam.put("collectorId", coll.getCollectorId());
			addColParam.put("collectType", coll.getCollectType());
			addColParam.put("collectDate", coll.getCollectDate());
			addColParam.put("title", coll.getTitle());
			addColParam.put("content", coll.getContent());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String reqUrl = CbbConfig.BASE_URL+"/addCollect"+"?uId=" + CbbConfig.user.getUserId();
		sPrint("url:"+reqUrl);
		sPrint("param:"+addColParam.toString());
		JsonObjectRequest addUserColReq = new JsonObjectRequest(JsonObjectRequest.Method.POST, 
				reqUrl, addColParam, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				int statusCode = response.optInt("statusCode",0);
				sPrint("###add user collection back:"+response.toString());
				if(statusCode == 1){
					toast("添加收藏成功");
					// The text is changed only on statusCode 1. Other codes reset the flag and
					// dismiss the dialog silently.
					collectBtn.setText("已收藏");
				}else{
					collected = false;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				sPrint("##err:"+arg0.toString());
				// A network failure sets the flag back to not collected, so the next click tries
				// the add again.
				collected = false;
				toast("网络连接失败");
				mDialog.dismiss();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		addUserColReq.setRetryPolicy(CbbConstants.retryPolicy);
		addUserColReq.setTag("addUserColl");
		mDialog.show();
		CbbConfig.requestQueue.add(addUserColReq);
	}
	
	/**
	 * Sends only the user id and the collection's own id; the flow follows addUserCollect, but
	 * success sets the text to the uncollected label.
	 */
	private void deleteUserCollect(){
		JSONObject deleteColParam = new JSONObject();
		try {
			deleteColParam.put("userId",CbbConfig.user.getUserId());
			deleteColParam.put("collectId", coll.getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String reqUrl = CbbConfig.BASE_URL+"/deleteUserCollect"+"?uId=" + CbbConfig.user.getUserId();
		sPrint("url:"+reqUrl);
		sPrint("param:"+deleteColParam.toString());
		JsonObjectRequest deleteUserColReq = new JsonObjectRequest(JsonObjectRequest.Method.POST, 
				reqUrl, deleteColParam, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				int statusCode = response.optInt("statusCode",0);
				sPrint("###add user collection back:"+response.toString());
				if(statusCode == 1){
					toast("取消收藏成功");
					collectBtn.setText("点击收藏");
				}else{
					// A status other than 1 sets collected back to true and leaves the button text
					// unchanged.
					collected = true;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				sPrint("##err:"+arg0.toString());
				// A network failure also restores the flag, so a later click retries the delete.
				collected = true;
				toast("网络连接失败");
				mDialog.dismiss();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
		};
		deleteUserColReq.setRetryPolicy(CbbConstants.retryPolicy);
		deleteUserColReq.setTag("deleteUserColl");
		mDialog.show();
		CbbConfig.requestQueue.add(deleteUserColReq);
	}
	/**
	 * The first back press is always handled here with the same cancel-and-return steps as the
	 * back view; repeated presses and other keys take the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(mDialog.isShowing()){
				if(collected)
					CbbConfig.requestQueue.cancelAll("addUserColl");
				else
					CbbConfig.requestQueue.cancelAll("deleteUserColl");
			}
			Bundle bd = new Bundle();
			bd.putBoolean("collected", collected);
			ActivityUtil.goBackWithResult(this,98,bd);
			handled = true;
		}else{
			handled = super.onKeyDown(keyCode, event);	
		}
		return handled;
	}
	/**
	 * Umeng page timing under this screen's page name, ended in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("收藏详情界面");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("收藏详情界面");
		MobclickAgent.onPause(this);
	}
}
