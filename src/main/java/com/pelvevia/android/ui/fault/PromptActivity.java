/*
 * Warning page that shows the user's car name and opens the fault, symptom and feedback pages.
 * onCreate reads faultToday and symptomToday from the intent to show two tips. initData then
 * fetches /userCar/<userId>, maps userCar into a UserCar, writes the display name and stores the
 * car's mileage values in CbbConfig. The fault and symptom buttons need a non-zero
 * CbbConfig.nowMileage, and returning from either page hides the matching tip.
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
import com.pelvevia.android.entity.UserCar;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.HttpUtil.RequestBack;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONObject;

/** 警示 */
public class PromptActivity extends BaseActivity implements OnClickListener {

	/**
	 * Counts come from the intent, and a missing extra reads as 0. A value above 0 shows the
	 * matching tip in initView.
	 */
	private int faultToday, symptomToday;
	private View promptTip, warningTip;
	private TextView textView;
	private MyEmptyView myEmptyView;
	private UserCar userCar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faultmain);
		faultToday = getIntent().getIntExtra("faultToday", 0);
		symptomToday = getIntent().getIntExtra("symptomToday", 0);
		initActionBar();
		initView();
		initData();
	}

	private void initView() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		findViewById(R.id.warning_btn).setOnClickListener(this);
		findViewById(R.id.prompt_btn).setOnClickListener(this);
		findViewById(R.id.feedback_btn).setOnClickListener(this);
		
		promptTip = findViewById(R.id.fault_promptTip);
		warningTip = findViewById(R.id.fault_warningTip);
		textView = (TextView) findViewById(R.id.prompt_carText);
		if (faultToday > 0) {
			warningTip.setVisibility(View.VISIBLE);
		}
		if(symptomToday > 0){
			promptTip.setVisibility(View.VISIBLE);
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
		titleText.setText("警示");
	}

	/** 从服务器获取数据 */
	private void initData() {
		myEmptyView.showLoadingView();
		// The user id is part of the path, so the GET carries an empty parameter object.
		String reqUrl = CbbConfig.BASE_URL + "/userCar/" + CbbConfig.user.getUserId();
		JSONObject param = new JSONObject();
		RequestBack onBack = new RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				if (response.optInt("statusCode", 0) == 1) {
					JSONObject data = response.optJSONObject("data");
					JSONObject userObject = data.optJSONObject("userCar");
					try {
						// If mapping throws IOException, the rest of the block is skipped. The
						// name text and the CbbConfig mileage values then keep their previous
						// state, yet loading still stops.
						userCar = _mapper.readValue(userObject.toString(), UserCar.class);
						String brandName = data.optString("brandName");
						String factoryName = data.optString("factoryName");
						String serieName = data.optString("serieName");
						String specsName = data.optString("specsName");
						// Each level drops the names of the levels above it, so no part is shown
						// twice. Brand B, factory BF, series BFS1 and specs BFS1 2.0 become F, S1
						// and " 2.0", and the joined text is BFS1 2.0. replace removes every
						// occurrence, not only a leading one.
						factoryName = factoryName.replace(brandName, "");
						serieName = serieName.replace(factoryName, "").replace(brandName, "");
						specsName = specsName.replace(serieName, "").replace(factoryName, "").replace(brandName, "");
						textView.setText(Utility.checkString(brandName) + Utility.checkString(factoryName)
								+ Utility.checkString(serieName) + Utility.checkString(specsName));
						// RemindActivity and onClick here read these shared values. optInt gives 0
						// for a missing key, and a nowMileage of 0 blocks the fault and symptom
						// pages.
						CbbConfig.maxMileage = data.optInt("mileageMax");
						CbbConfig.minMileage = data.optInt("mileageMin");
						CbbConfig.nowMileage = data.optInt("mileage");
					} catch (IOException e) {
						e.printStackTrace();
					}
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
				// A server reply with an error status shows the server-fault view; a failure with
				// no response shows the plain fault view.
				if (ve.networkResponse != null) {
					myEmptyView.showServerFaultView();
				} else {
					myEmptyView.showFaultView();
				}
			}
		};
		HttpUtil.newJsonRequest(this, Method.GET, reqUrl, param, onBack, "GetMyCar");

	}

	@Override
	public void onEmptyClick() {
		if (CbbConfig.netStats) {
			initData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("警示页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("警示页面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is keyed on requestCode alone, so the tip is hidden however the child closes,
		// including back without a result. 1 is the fault page and 2 the symptom page.
		switch (requestCode) {
		case 1:
			warningTip.setVisibility(View.GONE);
			break;
		case 2:
			promptTip.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.warning_btn:
			// A nowMileage of 0 stops both the fault and the symptom page with a prompt to update
			// mileage first.
			if (CbbConfig.nowMileage == 0) {
				toast("请先更新里程");
			} else {
				Intent intent = new Intent(this, FaultActivity.class);
				Bundle bundle = new Bundle();
				// Both pages receive flag 0, and request codes 1 and 2 tell onActivityResult which
				// tip to hide.
				bundle.putInt("flag", 0);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.prompt_btn:
			if (CbbConfig.nowMileage == 0) {
				toast("请先更新里程");
			} else {
				Intent intent1 = new Intent(this, SymptomActivity.class);
				Bundle bundle1 = new Bundle();
				bundle1.putInt("flag", 0);
				intent1.putExtras(bundle1);
				startActivityForResult(intent1, 2);
			}
			break;
		case R.id.feedback_btn:
			// Feedback is started without a result, so returning from it never changes the tips.
			Intent intent2 = new Intent(this, FeedBackActivity.class);
			startActivity(intent2);
			break;

		default:
			break;
		}
	}

	@Override
	public void cancleRequest() {
		// The cancel tag must match the last argument of the newJsonRequest call in initData.
		CbbConfig.requestQueue.cancelAll("GetMyCar");
	}

}
