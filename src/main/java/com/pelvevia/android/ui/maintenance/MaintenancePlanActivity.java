/*
 * Shows a maintenance plan for the user's car: a summary line built from the mileage values in
 * CbbConfig, and a pull-to-refresh list of plan entries from the server. onCreate sets up the
 * action bar, works out the summary text, then calls initPlan, which posts userId and the mileage
 * bounds to the content list endpoint. Each call to initPlan builds a new empty list and adapter
 * before the request, so a pull-to-refresh replaces the rows instead of adding to them. Loading
 * more is turned off, so only refresh fetches again.
 */
package com.pelvevia.android.ui.maintenance;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.adapter.PlanAdapter;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CbbListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenancePlanActivity extends BaseActivity implements CbbListView.IXListViewListener {

	private CbbListView listView;
	private List<String> list;
	private PlanAdapter adapter;

	private TextView maxMileage;

	private View mainActionBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan);
		initActionBar();
		initView();
		initPlan();
	}

	private void initView() {
		listView = (CbbListView) findViewById(R.id.plan_list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setEmptyView(findViewById(R.id.list_emptyView));
		maxMileage = (TextView) findViewById(R.id.mainten_max);
		// This text is overwritten at the end of the method by the remaining or exceeded message.
		maxMileage.setText(String.valueOf(CbbConfig.maxMileage));
		String detail = "";
		// temp is 1.2 times the gap between max and min mileage. With max 10000 and min 5000, temp
		// is 6000: a current 7000 takes the first branch and reports 3000 km remaining, while a
		// current 5500 takes the second and reports 500 km past min.
		float temp = (float) ((CbbConfig.maxMileage - CbbConfig.minMileage) * 1.2);
		if (CbbConfig.nowMileage - temp > 0) {
			int num = CbbConfig.maxMileage - CbbConfig.nowMileage;
			detail = "根据厂家规定，距离下次保养还有" + Math.abs(num) + "km";
		} else {
			int num = CbbConfig.nowMileage - CbbConfig.minMileage;
			detail = "根据厂家规定，本次保养已超过" + Math.abs(num) + "km";
		}
		// When min mileage is 0, this overrides the branch result and always shows the
		// remaining-distance message.
		if (CbbConfig.minMileage == 0) {
			int num = CbbConfig.maxMileage - CbbConfig.nowMileage;
			detail = "根据厂家规定，距离下次保养还有" + Math.abs(num) + "km";
		}
		maxMileage.setText(String.valueOf(detail));
		// If max or current mileage is 0, the whole summary block is hidden, whatever text was set
		// above.
		if (CbbConfig.maxMileage == 0 || CbbConfig.nowMileage == 0) {
			findViewById(R.id.plan_top).setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the adapter to the list object that exists at call time, so it must run after list is
	 * replaced in initPlan.
	 */
	private void initDate() {
		adapter = new PlanAdapter(getApplicationContext(), list);
		listView.setAdapter(adapter);
	}

	private void initPlan() {
		// Both callbacks dismiss this dialog, including the early return for a "null" error text.
		mDialog.show();
		list = new ArrayList<String>();
		initDate();
		String reqUrl = CbbConfig.BASE_URL + "/userCarBaoYangContent/list";
		JSONObject param = new JSONObject();
		try {
			// userId is sent only when a user is set; the mileage bounds are always sent.
			if (CbbConfig.user != null)
				param.put("userId", CbbConfig.user.getUserId());
			param.put("mileageMax", CbbConfig.maxMileage);
			param.put("mileageMin", CbbConfig.minMileage);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		System.out.println("##" + param.toString());

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject dataObject = response.optJSONObject("data");
					// Each element of contents is added as a string. If the array is missing the
					// list stays empty, and the empty view set in initView is shown.
					JSONArray contentArray = dataObject.optJSONArray("contents");
					if (contentArray != null) {
						for (int i = 0; i < contentArray.length(); i++) {
							list.add(contentArray.optString(i));
						}
					}
					adapter.notifyDataSetChanged();
					listView.stopLoadMore();
					listView.stopRefresh();
					listView.setRefreshTime(Utility.getStringDate());
				} else {
					listView.stopRefresh();
					String errMsg = response.optString("errorDesp", "");
					// An errorDesp holding the literal text "null" closes the dialog without a
					// toast.
					if (errMsg == null || errMsg.equals("null")) {
						mDialog.dismiss();
						return;
					}
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("网络错误");
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError() {
				listView.stopRefresh();
				mDialog.dismiss();
			}
		};
		HttpUtil.newJsonRequest(this, 1, reqUrl, param,
				onBack, "getPlan");
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_bar));
		mainActionBarView = LayoutInflater.from(this).inflate(
				R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(
				View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu).setVisibility(
				View.GONE);
		TextView titleTexts = (TextView) mainActionBarView
				.findViewById(R.id.title_textsRight);
		titleTexts.setVisibility(View.GONE);
		TextView titleText = (TextView) mainActionBarView
				.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("保养方案");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("保养方案页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("保养方案页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reruns the full request, which clears the list first.
		initPlan();
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onClickItem(int position) {

	}

}
