/*
 * Shows one common question with its answer and lets the user save it as a favorite. The question
 * arrives as the "item" extra from the list screen; init shows its text, then getAnswer fetches
 * the answer text and whether this user already collected it. The collect label's text doubles as
 * state: "收藏" means not collected and lets a tap call addUserCollect, which posts a JSON body to
 * addCollect and switches the label on success. Both requests share one progress dialog, shown
 * before queueing and dismissed in each listener.
 */
package com.pelvevia.android.ui.commonQuestion;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvevia.android.R;
import com.pelvevia.android.entity.QListItem;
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

public class QDetailActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView problemTitle = null;
	private TextView collect = null;

	// the content of the answer
	private TextView proContent = null;
	
	private QListItem curItem = null;
	
	private Dialog mDialog = null;
	
	/**
	 * Holds the last answer text fetched by getAnswer; it is only set there.
	 */
	private String curContent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.problem_detail);
		init();
		getAnswer();
	}
	
	private void init() {
		curItem = (QListItem)getIntent().getExtras().getSerializable("item");
		
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");
		
		problemTitle = (TextView)findViewById(R.id.problemTitle);
		collect = (TextView)findViewById(R.id.collect);
		collect.setOnClickListener(this);
		proContent = (TextView)findViewById(R.id.proContent);
		
		problemTitle.setText(curItem.getqText());
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			ActivityUtil.goBack(this);
			break;
		case R.id.collect:
			// The check compares the label text, so once it reads "已收藏" later taps send nothing.
			if (String.valueOf(collect.getText()).equals("收藏")) {
				addUserCollect();
			}
			break;
		}
	}
	
	private void getAnswer() {
		String reqUrl = CbbConfig.BASE_URL + "/getAnswer";
		// CbbConfig.user must be set, or building the URL throws.
		reqUrl += "?uId=" + CbbConfig.user.getUserId() + "&qId=" + curItem.getqId();
		
		sPrint("url:" + reqUrl);
		
		JsonObjectRequest mRequst = new JsonObjectRequest(Method.GET, reqUrl, new JSONObject(),
				new Response.Listener<JSONObject>() {
					
					@Override
					public void onResponse(JSONObject response) {
						sPrint("get answer back:" + response.toString());
						int	statusCode = response.optInt("statusCode", 0);
						
						if (statusCode == 1) {
							try {
								JSONObject data = response.optJSONObject("data");

								// optBoolean returns false when "bCollect" is missing, so the
								// label then shows the uncollected, underlined state.
								if (data.optBoolean("bCollect")) {
									collect.setText("已收藏");
								} else {
									collect.setText("收藏");
									collect.getPaint().setUnderlineText(true);
								}
								
								// optString gives an empty string when "aText" is absent; a null
								// data object throws above and is only logged.
								curContent = data.optString("aText");
								
								proContent.setText(curContent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							String errMsg = response.optString("errorDesp", "");
							if (!TextUtils.isEmpty(errMsg.trim())) {
								toast(errMsg);
							} else
								toast("获取详情失败");
						}
						mDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						sPrint("##err:" + error.toString());
						toast("网络连接失败");
						mDialog.dismiss();
					}
				}) {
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
	
	// add user collection
	private void addUserCollect() {
		JSONObject addColParam = new JSONObject();
		try {
			// addCollect?uId=$uId
			addColParam.put("id", 0);
			addColParam.put("collectContextId", curItem.getqId());
			addColParam.put("collectorId", CbbConfig.user.getUserId());
			addColParam.put("collectType", 0);
			addColParam.put("collectDate", Utility.getStringDate());
			// Uses the static title set by GetQListActivity.init, which is null if that screen has
			// not run in this process.
			addColParam.put("title", GetQListActivity.title);
			addColParam.put("content", curItem.getqText());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String reqUrl = CbbConfig.BASE_URL + "/addCollect" + "?uId=" + CbbConfig.user.getUserId();

		sPrint("url:" + reqUrl);
		
		sPrint("param:" + addColParam.toString());
		JsonObjectRequest addUserColReq = new JsonObjectRequest(Method.POST, reqUrl, addColParam,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						int statusCode = response.optInt("statusCode", 0);
						sPrint("add user collection back:" + response.toString());

						if (statusCode == 1) {
							toast("收藏成功");
							collect.setText("已收藏");
							// Removes the underline that getAnswer added for the uncollected
							// state.
							collect.getPaint().setUnderlineText(false);
							
						} else {
							String errMsg = response.optString("errorDesp", "");
							if (!TextUtils.isEmpty(errMsg.trim())) {
								toast(errMsg);
							} else
								toast("收藏失败");
						}
						mDialog.dismiss();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						sPrint("err:" + error.toString());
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
		
		// The dialog is shown before queueing; every listener dismisses it.
		mDialog.show();
		CbbConfig.requestQueue.add(addUserColReq);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("问题详情界面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("问题详情界面");
		MobclickAgent.onPause(this);
	}
	
	
}
