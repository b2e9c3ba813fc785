/*
 * Fetches the question categories from the server with one GET request and lists them. Tapping a
 * category opens GetQListActivity with that category's id and title. A progress dialog is shown
 * before the request is queued and is dismissed in every callback. The parsed list replaces
 * listData and is handed to the adapter, so click positions index the same list the adapter shows.
 */
package com.pelvevia.android.ui.commonQuestion;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.QClassAdapter;
import com.pelvevia.android.entity.QClass;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 常见问题分类
 */
public class GetQClassActivity extends BaseActivity implements View.OnClickListener {

	private ListView questionList = null;
	
	private List<QClass> listData = null;
	private QClassAdapter mAdapter = null;
	private Dialog mDialog = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_question);
		init();
		getQClass();
	}

	/**
	 * Must run before getQClass, which shows the dialog created here; the adapter starts on an
	 * empty list.
	 */
	private void init(){
		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "请稍候…");
		
		questionList = (ListView) findViewById(R.id.questionList);
		listData = new ArrayList<QClass>();
		
		mAdapter = new QClassAdapter(listData,this,ic);
		questionList.setAdapter(mAdapter);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.searchBtn).setOnClickListener(this);
	}
	
	private void getQClass(){
		String reqUrl = CbbConfig.BASE_URL + "/getQClass";
		JsonObjectRequest getMsgRequest = new JsonObjectRequest(Request.Method.GET, reqUrl, new JSONObject(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				sPrint("get qclass back:" + response.toString());
				// Only statusCode 1 counts as success; a missing code defaults to 0 and takes the
				// error branch.
				if(response.optInt("statusCode", 0) == 1){
					JSONArray dataList = response.optJSONArray("data");
					/* 处理列表相关 */
					try {
					// If parsing throws, listData keeps its previous value (the empty initial list
					// on first load), and that is what the adapter receives.
					listData = _mapper.readValue(dataList.toString(), new TypeReference<List<QClass>>(){});
					} catch (JsonParseException e) {
					e.printStackTrace();
					} catch (JsonMappingException e) {
					e.printStackTrace();
					} catch (IOException e) {
					e.printStackTrace();
					}
					
					mAdapter.setListData(listData);
					mAdapter.notifyDataSetInvalidated();
					mAdapter.notifyDataSetChanged();
				}else{
					// Shows the server's error text when it is not blank, otherwise a generic
					// failure message.
					String errMsg = response.optString("errorDesp", "");
					if(!TextUtils.isEmpty(errMsg.trim())){
						toast(errMsg);
					}else{
						toast("获取问题列表失败");
					}
				}
				// Dismissed on both the success and server-error paths; the network-error callback
				// dismisses it too.
				mDialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				sPrint("##err:" + arg0.toString());
				toast("网络连接失败");
				mDialog.dismiss();
			}
		}){

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return Utility.setCookie();
			}
			
		};
		getMsgRequest.setRetryPolicy(CbbConstants.retryPolicy);
		// The tag identifies this request in the shared queue, for example for cancelAll by tag.
		getMsgRequest.setTag("getQClass");
		// Shown before the request is queued, so that any callback's dismiss follows it.
		mDialog.show();
		CbbConfig.requestQueue.add(getMsgRequest);	
	}
	
	QClassAdapter.ItemClick ic = new QClassAdapter.ItemClick() {

		@Override
		public void handleOnClickItem(int index) {
			Bundle bd = new Bundle();
			// The index is a position in listData, the same list given to the adapter in
			// onResponse.
			QClass qc = listData.get(index);
			bd.putInt("qId", qc.getqClassId());
			bd.putString("title", qc.getText());
			ActivityUtil.next(GetQClassActivity.this, GetQListActivity.class, bd, 0);
		}
		
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the back button has a case here.
		switch(id){
		case R.id.back:
			ActivityUtil.goBack(this);
			break;
		}
	}

	
	/**
	 * Page tracking for analytics, with onPause ending the same page name.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("常见问题分类");
		MobclickAgent.onResume(this);
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("常见问题分类");
		MobclickAgent.onPause(this);
	}
	
}
