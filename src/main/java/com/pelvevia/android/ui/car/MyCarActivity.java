/*
 * Shows the user's car and lets them change it or record a new odometer reading. The car name is
 * fetched from the server on create, and again when ChoseCarActivity returns result 10, which is
 * then passed on to this activity's own caller. A new mileage is checked against the shared
 * CbbConfig.nowMileage and then posted. On success it updates that shared value and returns result
 * 50 with the distance driven since the previous reading.
 */
package com.pelvevia.android.ui.car;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的爱车: the car model and the current mileage. Changing the model (ChoseCarActivity) returns
 * 10; saving a new mileage returns 50 with the distance driven since the last one ("diff").
 */
public class MyCarActivity extends BaseActivity implements View.OnClickListener {
	private TextView carName;
	private EditText mileageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_car);
		initActionBar();
		carName = (TextView) findViewById(R.id.mycar_name);
		mileageText = (EditText) findViewById(R.id.mycar_mileage);
		// The hint shows the last recorded mileage, read once at create time.
		mileageText.setHint("当前里程 " + CbbConfig.nowMileage + " km");
		findViewById(R.id.mycar_change).setOnClickListener(this);
		findViewById(R.id.mycar_save).setOnClickListener(this);
		getMyCar();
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
		mainActionBarView.findViewById(R.id.title_textsRight1).setVisibility(View.GONE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("我的爱车");
	}

	/**
	 * GET /userCar/{userId}: data.userCar {brandName, serieName, specsName}
	 */
	private void getMyCar() {
		// Without a logged-in user no request is made and the name keeps its layout text.
		if (CbbConfig.user == null) {
			return;
		}
		String reqUrl = CbbConfig.BASE_URL + "/userCar/" + CbbConfig.user.getUserId();
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				if (response.optInt("statusCode", 0) == 1) {
					JSONObject data = response.optJSONObject("data");
					// A missing data or userCar object leaves the car name unchanged.
					JSONObject userCar = data == null ? null : data.optJSONObject("userCar");
					if (userCar != null) {
						carName.setText(Utility.checkString(userCar.optString("brandName")) + " "
								+ Utility.checkString(userCar.optString("serieName")) + " "
								+ Utility.checkString(userCar.optString("specsName")));
					}
				} else {
					String errMsg = response.optString("errorDesp", "");
					toast(!TextUtils.isEmpty(errMsg.trim()) ? errMsg : "网络错误");
				}
			}

			@Override
			public void onError(VolleyError ve) {
			}
		};
		HttpUtil.newJsonRequest(this, Method.GET, reqUrl, new JSONObject(), onBack, "GetMyCar");
	}

	/**
	 * POST /mileage/save/3.1 {userId, metre, upperMileage}, as the home screen does.
	 */
	private void saveMileage() {
		final int mileage;
		try {
			// Empty or non-numeric input, or a value beyond int range, fails the parse and only
			// shows a prompt.
			mileage = Integer.parseInt(mileageText.getText().toString().trim());
		} catch (NumberFormatException e) {
			toast("请输入里程");
			return;
		}
		// A reading below the last one is refused; an equal reading is accepted and gives diff 0.
		if (mileage < CbbConfig.nowMileage) {
			toast("里程不能小于上次记录的" + CbbConfig.nowMileage + "km");
			return;
		}
		mDialog.show();
		// The previous reading is captured before the request so diff uses the same value that is
		// sent as upperMileage.
		final int upper = CbbConfig.nowMileage;
		JSONObject params = new JSONObject();
		try {
			params.put("userId", CbbConfig.user.getUserId());
			params.put("metre", mileage);
			params.put("upperMileage", upper);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				mDialog.dismiss();
				if (response.optInt("statusCode", 0) == 1) {
					// The shared reading advances only after the server accepts; with upper 12000
					// and input 12350, nowMileage becomes 12350 and diff 350.
					CbbConfig.nowMileage = mileage;
					Intent intent = new Intent();
					intent.putExtra("diff", mileage - upper);
					setResult(50, intent);
					finish();
				} else {
					String errMsg = response.optString("errorDesp", "");
					toast(!TextUtils.isEmpty(errMsg.trim()) ? errMsg : "网络错误");
				}
			}

			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
				toast("网络连接失败");
			}
		};
		HttpUtil.newJsonRequest(this, Method.POST, CbbConfig.BASE_URL + "/mileage/save/3.1", params,
				onBack, "saveMileage");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mycar_change:
			Intent intent = new Intent(this, ChoseCarActivity.class);
			intent.putExtra("update", true);
			// Request code 10; onActivityResult checks only the result code.
			startActivityForResult(intent, 10);
			break;
		case R.id.mycar_save:
			saveMileage();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 10) {
			// Forwards result 10 so this screen's caller also learns the car changed, then reloads
			// the name.
			setResult(10);
			getMyCar();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("我的爱车页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的爱车页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void cancleRequest() {
		// These tags match the ones given to newJsonRequest in getMyCar and saveMileage.
		CbbConfig.requestQueue.cancelAll("GetMyCar");
		CbbConfig.requestQueue.cancelAll("saveMileage");
	}
}
