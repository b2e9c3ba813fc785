/*
 * Reminder hub showing maintenance status and today's mileage-update progress. onCreate reads
 * baoyangOper and mileageOper from the intent to show two tips. getRemind then posts the user id
 * to /mileage/remind and turns the reply, plus the CbbConfig mileage values that PromptActivity
 * fills from its car load, into two notice texts. The buttons open MileageRemindActivity and
 * BaoYangRemindActivity for a result. onActivityResult hides tips or reloads depending on the
 * result code.
 */
package com.pelvevia.android.ui.fault;

import android.content.Intent;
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

public class RemindActivity extends BaseActivity implements OnClickListener {

	private TextView notice2, notice1;
	private int mileageNext;
	private int timeNext;
	private int updateNum;
	private int totalNum;
	private int score;
	private boolean receive;
	private View baoyangTip, mileageTip;
	/**
	 * Both flags come from intent extras, and a missing extra counts as false. When true, initView
	 * shows the matching tip.
	 */
	private boolean baoyangOper = false, mileageOper = false;
	private MyEmptyView myEmptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind);
		baoyangOper = getIntent().getBooleanExtra("baoyangOper", false);
		mileageOper = getIntent().getBooleanExtra("mileageOper", false);
		initActionBar();
		initView();
		getRemind();
	}

	private void initView() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		baoyangTip = findViewById(R.id.baoyang_Tip);
		mileageTip = findViewById(R.id.mileage_Tip);
		notice1 = (TextView) findViewById(R.id.baoyang_notice);
		notice2 = (TextView) findViewById(R.id.mileage_notice);
		findViewById(R.id.baoyang_Btn).setOnClickListener(this);
		findViewById(R.id.mileage_Btn).setOnClickListener(this);
		if (baoyangOper) {
			baoyangTip.setVisibility(View.VISIBLE);
		}
		if (mileageOper) {
			mileageTip.setVisibility(View.VISIBLE);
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
		titleText.setText("提醒");
	}

	private void getRemind() {
		myEmptyView.showLoadingView();
		String reqUrl = CbbConfig.BASE_URL + "/mileage/remind";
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
				if (response.optInt("statusCode", 0) == 1) {
					JSONObject data = response.optJSONObject("data");
					updateNum = data.optInt("updateNum");
					totalNum = data.optInt("totalNum");
					mileageNext = data.optInt("mileageNext");
					timeNext = data.optInt("timeNext");
					score = data.optInt("score");
					receive = data.optBoolean("receive");
					String baoyang = "";
					// Both bounds at 0 means no maintenance range is known. The text then shows
					// only the current mileage, or the never-updated message when nowMileage is
					// also 0.
					if (CbbConfig.minMileage == 0 && CbbConfig.maxMileage == 0) {
						if (CbbConfig.nowMileage == 0) {
							baoyang = "你从未更新里程,无法获取保养项目";
						} else {
							baoyang = "当前里程为:" + Math.abs(CbbConfig.nowMileage) + "km";
						}
					} else if (mileageNext < 0) {
						baoyang = "该保养了,已超过" + Math.abs(mileageNext) + "km";
					} else if (mileageNext == 0) {
						baoyang = "该保养了";
					} else if (timeNext < 0) {
						baoyang = "该保养了,已超过" + Math.abs(timeNext) + "天";
					} else if (timeNext == 0) {
						baoyang = "该保养了";
					} else if (timeNext != 9999) {
						baoyang = "距离下次保养还有" + mileageNext + "km或" + timeNext + "天";
					} else if (CbbConfig.nowMileage > 0) {
						baoyang = "距离下次保养还有" + mileageNext + "km";
					} else if (CbbConfig.nowMileage == 0) {
						baoyang = "你从未更新里程,无法获取保养项目";
					}
					notice1.setText(baoyang);
					String text = "今日更新" + updateNum + "次";
					// With updateNum 2 and totalNum 3, diff is 1 and the text becomes
					// 今日更新2次,还需1次即可领取包币. Once updates reach the total, the suffix is dropped.
					int diff = totalNum - updateNum;
					if (diff > 0)
						text += ",还需" + diff + "次即可领取包币";
					notice2.setText(text);
					myEmptyView.stopLoadingView();
				} else {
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
				// An error status from the server shows the server-fault view; a failure with no
				// response shows the plain fault view.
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

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("提醒页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("提醒页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// One Intent is shared by both branches, and only the chosen branch sets its target, so
		// the default case starts nothing.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.mileage_Btn:
			intent.setClass(RemindActivity.this, MileageRemindActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.baoyang_Btn:
			// The maintenance page requires a non-zero nowMileage, while the mileage page opens
			// regardless.
			if (CbbConfig.nowMileage == 0) {
				toast("请先更新里程");
			} else {
				intent.setClass(RemindActivity.this, BaoYangRemindActivity.class);
				startActivityForResult(intent, 2);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is keyed on resultCode, not requestCode. MileageRemindActivity returns 1
		// after a successful load, which hides the mileage tip. 2 hides the maintenance tip, and 3
		// also refetches both notices.
		if (resultCode == 1) {
			mileageTip.setVisibility(View.GONE);
		}
		if (resultCode == 2) {
			baoyangTip.setVisibility(View.GONE);
		}
		if (resultCode == 3) {
			getRemind();
			baoyangTip.setVisibility(View.GONE);
		}
	}

	@Override
	public void cancleRequest() {
		// MileageRemindActivity passes the same "getRemint" string for its load, so a rename must
		// be made in both places.
		CbbConfig.requestQueue.cancelAll("getRemint");
	}

}
