package com.pelvevia.android.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message hub with four entries; the forum and check-in entries show a red dot and the latest
 * reply, loaded once in onCreate and again from the empty view.
 */
public class NewMsgActivity extends BaseActivity implements View.OnClickListener {
	private MyEmptyView myEmptyView;
	private View bbsTip,recordTip;//论坛消息小圆点,打卡消息小圆点
	private TextView bbsNotice,recordNotice;//论坛消息，打卡消息通知语
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newmsg);
		initActionBar();
		initView();
		initData();
	}
	private void initView() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		bbsNotice= (TextView) findViewById(R.id.msg_bbsNotice);
		recordNotice= (TextView) findViewById(R.id.msg_recordNotice);
		findViewById(R.id.msg_recordBtn).setOnClickListener(this);
		findViewById(R.id.msg_bbsBtn).setOnClickListener(this);
		findViewById(R.id.msg_zanBtn).setOnClickListener(this);
		findViewById(R.id.msg_systemBtn).setOnClickListener(this);
		bbsTip=findViewById(R.id.msg_bbsTip);
		recordTip=findViewById(R.id.msg_recordTip);
	}
	private void initData() {
		// With no logged-in user no request is sent and the loading view is never shown.
		if(CbbConfig.user == null) {
			return;
		}
		myEmptyView.showLoadingView();
		String reqUrl = CbbConfig.BASE_URL + "/userMessage/message";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				sPrint(response.toString());
				int statusCode = response.optInt("statusCode", 0);
				if(statusCode == 1) {
					JSONObject result=response.optJSONObject("data");
					// Both dots are cleared before the flags are read, so a dot only stays visible
					// while the server still reports it.
					bbsTip.setVisibility(View.GONE);
					recordTip.setVisibility(View.GONE);
					if(result!=null){
						if(result.optBoolean("recordRed")){
							recordTip.setVisibility(View.VISIBLE);
						}						
						if(result.optBoolean("bbsTopicRed")){
							bbsTip.setVisibility(View.VISIBLE);								
						}
						JSONObject recordMessage=result.optJSONObject("recordMessage");
						JSONObject bbsTopicMessage=result.optJSONObject("bbsTopicMessage");
						Spannable span;
						if(recordMessage!=null){
							JSONObject recordReply=recordMessage.optJSONObject("recordReply");
							if(recordReply==null) recordReply=new JSONObject();
							String operName=recordMessage.optString("operName");
							// A recordMessage lacking recordReply is read as a reply with no text
							// and no images.
							String reply=recordReply.optString("content");
							JSONArray images=recordReply.optJSONArray("images");
							// A reply with no text but at least one image is shown as the image
							// placeholder; with neither, only "operName:" is shown.
							if(TextUtils.isEmpty(reply)&&images!=null&&images.length()>0){
								reply="[图片]";
							}
							// SmileUtils turns emoji codes in the text into images, so the notice
							// is set as a Spannable instead of plain text.
							span = SmileUtils.getSmiledText(
									getApplicationContext(),operName+":"+reply);
							recordNotice.setText(span);	
						}
						if(bbsTopicMessage!=null){
							JSONObject bbsReply=bbsTopicMessage.optJSONObject("bbsReply");
							if(bbsReply==null) bbsReply=new JSONObject();
							String operName=bbsTopicMessage.optString("operName");
							String reply=bbsReply.optString("content");
							JSONArray images=bbsReply.optJSONArray("images");
							if(TextUtils.isEmpty(reply)&&images!=null&&images.length()>0){
								reply="[图片]";
							}
							span = SmileUtils.getSmiledText(
									getApplicationContext(),operName+":"+reply);
							bbsNotice.setText(span);
						}
					}
					myEmptyView.stopLoadingView();
				} else {
					String errMsg = response.optString("errorDesp", "");
					if(!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						// When the server gives an error text, the toast replaces the fault view
						// and the page content stays as it was.
						myEmptyView.stopLoadingView();
					} else {
						myEmptyView.showServerFaultView();
					}
				}
			}
			
			@Override
			public void onError(VolleyError ve) {
				// A networkResponse means the server answered with an error status; without one
				// the request never reached it.
				if(ve.networkResponse != null) {
					myEmptyView.showServerFaultView();
				} else {
					myEmptyView.showFaultView();
				}
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack,
				"getNewMsg");
	}
	
	@Override
	public void onEmptyClick() {
		// A retry is only started while CbbConfig.netStats reports a connection.
		if(CbbConfig.netStats) {
			initData();
		}
	}
	
	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		
		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("消息");
	}

	// 友盟
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("消息页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("消息页面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The forum screen returns 0 and the check-in screen 1, which hides the matching dot.
		// Results 2 and 3 from the praise and system screens change nothing here. A child left
		// without setResult returns RESULT_CANCELED (0), so only a result equal to its request
		// counts.
		if (resultCode != requestCode) {
			return;
		}
		switch (resultCode) {
		case 0:
			bbsTip.setVisibility(View.GONE);
			break;
		case 1:
			recordTip.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.msg_systemBtn:
			intent.setClass(this, SystemMessageActivity.class);
			startActivityForResult(intent, 3);
			break;
		case R.id.msg_zanBtn:			
			intent.setClass(this, PraiseMessageActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.msg_bbsBtn:
			// The forum and check-in lists share NewMessageActivity and are told apart by the
			// isRecord extra.
			intent.setClass(this, NewMessageActivity.class);
			intent.putExtra("isRecord", false);
			startActivityForResult(intent, 0);
			break;
		case R.id.msg_recordBtn:
			intent.setClass(this, NewMessageActivity.class);
			intent.putExtra("isRecord", true);
			startActivityForResult(intent, 1);
			break;
		}
	}

	
	@Override
	public void cancleRequest() {
		// The tag must match the one passed to newJsonRequest in initData.
		CbbConfig.requestQueue.cancelAll("getNewMsg");
	}
}
