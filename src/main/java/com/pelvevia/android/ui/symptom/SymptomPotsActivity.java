package com.pelvevia.android.ui.symptom;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 非故障-发表评论. extras: id (zhishiku02Id), position (列表中的位置).
 * 成功后广播 android.intent.action.SymptomActivity (position) 使列表回复数+1, 并返回 resultCode 1.
 */
public class SymptomPotsActivity extends BaseActivity implements View.OnClickListener {

	private EditText postText;
	private TextView submitBtn;
	/**
	 * Both default to 0 when the extras are missing. position is only passed back to the list,
	 * never used here.
	 */
	private int id, position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_symptom_posts);
		id = getIntent().getIntExtra("id", 0);
		position = getIntent().getIntExtra("position", 0);
		initActionBar();
		postText = (EditText) findViewById(R.id.symptom_posts_text);
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		submitBtn = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
		submitBtn.setText("发表");
		submitBtn.setOnClickListener(this);
		submitBtn.setVisibility(View.VISIBLE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("发表评论");
	}

	/**
	 * 发表评论
	 */
	private void postReply() {
		// Trimmed text is both checked and sent, so surrounding spaces are dropped.
		String content = postText.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			toast("内容不能为空!!");
			return;
		}
		mDialog.show();
		// Disabled while the request is in flight so repeated taps cannot post twice. Success and
		// error both enable it again.
		submitBtn.setClickable(false);
		String reqUrl = CbbConfig.BASE_URL + "/symptom/addReply";
		JSONObject param = new JSONObject();
		try {
			// No login check here; CbbConfig.user must be set before this screen opens.
			param.put("userId", CbbConfig.user.getUserId());
			param.put("zhishiku02Id", id);
			param.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				mDialog.dismiss();
				submitBtn.setClickable(true);
				if (response.optInt("statusCode", 0) == 1) {
					toast("评论成功");
					// 通知列表页该条回复数+1
					Intent broadcast = new Intent("android.intent.action.SymptomActivity");
					broadcast.putExtra("position", position);
					sendBroadcast(broadcast);
					// The position is returned as a result as well as broadcast, so a caller can
					// update from either.
					Intent intent = new Intent();
					intent.putExtra("position", position);
					setResult(1, intent);
					finish();
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						// An empty errorDesp falls back to a generic message.
						toast("网络错误");
					}
				}
			}

			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
				submitBtn.setClickable(true);
				toast("网络连接失败");
			}
		};
		HttpUtil.newJsonRequest(this, Request.Method.POST, reqUrl, param, onBack, "addSymptomReply");
	}

	@Override
	public void onClick(View v) {
		// Only the "发表" button in the action bar is wired to this listener.
		switch (v.getId()) {
		case R.id.title_textsRight1:
			postReply();
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("假故障发表评论页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("假故障发表评论页面");
		MobclickAgent.onResume(this);
	}

	@Override
	public void cancleRequest() {
		// The tag must match the one used in postReply.
		CbbConfig.requestQueue.cancelAll("addSymptomReply");
	}
}
