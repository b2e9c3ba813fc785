/*
 * Shows how many mileage updates a day earn how many points, and lets the user claim them.
 * onCreate builds the bar and views, then getRemind posts the user id to /mileage/receive. Its
 * reply fills the notice, decides whether the submit button is enabled and sets result code 1,
 * which RemindActivity reads to hide its mileage tip. Tapping submit calls postScore, which posts
 * to /user/updateScore and disables the button after a successful claim.
 */
package com.pelvevia.android.ui.fault;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.HttpUtil.RequestBack;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MileageRemindActivity extends BaseActivity implements OnClickListener {

	private MyEmptyView myEmptyView;
	private TextView notice, sumbitBtn;
	/**
	 * totalNum, score and receive hold the last /mileage/receive reply, and the notice and button
	 * state are built from them.
	 */
	private int totalNum;
	private int score;
	private boolean receive;
	public static final String MILEAGEADD = "MileageAdd";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mileage_remind);
		initActionBar();
		initView();
		getRemind();
	}

	private void initView() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		notice = (TextView) findViewById(R.id.mileage_remind_notice);
		sumbitBtn = (TextView) findViewById(R.id.mileage_remind_submit);
		sumbitBtn.setOnClickListener(this);
		// The button stays disabled until a reply says receive is true, so no claim can be posted
		// before the server has answered.
		sumbitBtn.setEnabled(false);
	}

	private void getRemind() {
		myEmptyView.showLoadingView();
		String reqUrl = CbbConfig.BASE_URL + "/mileage/receive";
		JSONObject object = new JSONObject();
		try {
			if (CbbConfig.user != null) {
				object.put("userId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(object.toString());
		RequestBack onBack = new RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				sPrint(response.toString());
				// A missing statusCode reads as 0 and takes the failure branch; only 1 counts as
				// success.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data = response.optJSONObject("data");
					totalNum = data.optInt("totalNum");
					score = data.optInt("score");
					receive = data.optBoolean("receive");
					if (receive) {
						sumbitBtn.setEnabled(true);
					} else {
						sumbitBtn.setEnabled(false);
					}
					// With totalNum 3 and score 10, the notice reads 每日更新3次,即可领取包币+10.
					notice.setText("每日更新" + totalNum + "次,即可领取包币+" + score);
					// Result code 1 is set only after a successful load; RemindActivity hides its
					// mileage tip when it receives it.
					setResult(1);
					myEmptyView.stopLoadingView();
				} else {
					// A non-blank errorDesp is toasted and loading stops, while a blank one
					// switches to the server-fault view.
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						myEmptyView.stopLoadingView();
					} else {
						myEmptyView.showServerFaultView();
					}
				}
			}

			@Override
			public void onError(VolleyError ve) {
				// Volley fills networkResponse only when the server replied, so an error status
				// shows the server-fault view and a connection failure shows the plain fault view.
				if (ve.networkResponse != null) {
					myEmptyView.showServerFaultView();
				} else {
					myEmptyView.showFaultView();
				}
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, object, onBack, "getRemint");
	}

	@Override
	public void onEmptyClick() {
		// Reloads only when CbbConfig.netStats is true; otherwise the tap does nothing.
		if (CbbConfig.netStats) {
			getRemind();
		}
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		// 加载自定义的ActionBar
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		// 设置按钮
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		TextView titleTexts = ((TextView) mainActionBarView.findViewById(R.id.title_textsRight1));
		titleTexts.setVisibility(View.GONE);
		// 设置标题
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("里程关爱");
	}

	private void postScore() {
		// The dialog is dismissed after the try/catch in onSuccess and again in onError, so every
		// reply path closes it.
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/user/updateScore";
		JSONObject object = new JSONObject();
		try {
			object.put("userId", CbbConfig.user.getUserId());
			object.put("type", MILEAGEADD);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		RequestBack onBack = new RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				if (response.optInt("statusCode", 0) == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						// This local score, from the claim reply, shadows the field. If data lacks
						// score, getInt throws, the catch skips the disable, and the button stays
						// enabled.
						int score = data.getInt("score");
						if (score > 0)
							toast("领取成功:+" + score + "包币");
						sumbitBtn.setEnabled(false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					String errMsg = response.optString("errorDesp", "");
					// A generic network-failure toast appears only when errorDesp is blank.
					if (TextUtils.isEmpty(errMsg.trim())) {
						toast("网络连接失败");
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				toast("网络连接失败");
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, object, onBack, "updateMyGold");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("里程关爱页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("里程关爱页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mileage_remind_submit:
			postScore();
			break;

		default:
			break;
		}
	}

	@Override
	public void cancleRequest() {
		// These strings must stay equal to the last argument of each newJsonRequest call, because
		// cancelAll matches by tag.
		CbbConfig.requestQueue.cancelAll("getRemint");
		CbbConfig.requestQueue.cancelAll("updateMyGold");
	}

}
