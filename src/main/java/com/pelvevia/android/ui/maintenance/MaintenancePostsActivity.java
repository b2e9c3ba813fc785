/*
 * Posts one new text entry to /userCarBaoYangRecord/add when the action-bar save text is tapped.
 * saveRecord rejects blank input and blocks the button while the request is in flight. On status 1
 * it sets result 2004 and finishes; otherwise it shows the server's message or a generic one. The
 * request is tagged so that cancleRequest can drop it.
 */
package com.pelvevia.android.ui.maintenance;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建一条保养记录 (文字内容; 图片在记录详情页添加). MaintenanceActivity 以 2003 打开, 成功返回 2004 使列表重新加载.
 */
public class MaintenancePostsActivity extends BaseActivity implements View.OnClickListener {

	private EditText postText;
	/**
	 * Save text in the custom action bar. It is made non-clickable while a request is pending.
	 */
	private TextView submitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintenance_posts);
		initActionBar();
		postText = (EditText) findViewById(R.id.mainten_posts_text);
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
		submitBtn.setText("保存");
		submitBtn.setOnClickListener(this);
		submitBtn.setVisibility(View.VISIBLE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("添加保养记录");
	}

	/**
	 * 保存保养记录
	 */
	private void saveRecord() {
		// The text is trimmed, so whitespace-only input is rejected and the trimmed text is what
		// gets sent.
		String content = postText.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			toast("内容不能为空!!");
			return;
		}
		mDialog.show();
		// Blocks a second tap from posting a duplicate. Both callbacks make the button clickable
		// again.
		submitBtn.setClickable(false);
		String reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangRecord/add";
		JSONObject param = new JSONObject();
		try {
			// Needs a logged-in user, because CbbConfig.user is read with no null check.
			param.put("userId", CbbConfig.user.getUserId());
			param.put("content", content);
			// 图片在详情页通过 addImages 添加
			param.put("images", new JSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint(param.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				mDialog.dismiss();
				submitBtn.setClickable(true);
				// Only a statusCode of 1 counts as success. A missing code defaults to 0 and is
				// treated as failure.
				if (response.optInt("statusCode", 0) == 1) {
					toast("保存成功");
					setResult(2004);
					finish();
				} else {
					String errMsg = response.optString("errorDesp", "");
					// A blank errorDesp falls back to the generic network message.
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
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
		// The tag addMaintenance must match the one cancelled in cancleRequest.
		HttpUtil.newJsonRequest(this, Request.Method.POST, reqUrl, param, onBack, "addMaintenance");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_textsRight1:
			saveRecord();
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("添加保养记录页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("添加保养记录页面");
		MobclickAgent.onResume(this);
	}

	@Override
	public void cancleRequest() {
		CbbConfig.requestQueue.cancelAll("addMaintenance");
	}
}
