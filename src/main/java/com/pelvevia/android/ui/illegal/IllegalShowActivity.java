/*
 * Queries a traffic-violation service for one car and lists its violations with totals for count,
 * fines and points. The car's plate, engine number, vehicle id and city come from the intent
 * extras and are sent as form parameters by queryIllegal. A successful reply fills the list
 * through showResult. An error with a reason shows that reason over an empty result. Other
 * failures switch the empty view to a fault state, and a tap there calls onEmptyClick to query
 * again.
 */
package com.pelvevia.android.ui.illegal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.adapter.BreakLawAdapter;
import com.pelvevia.android.entity.BreakLawItem;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 违章查询结果: 向违章查询服务 (与 IllegalQueryActivity 取城市列表的同一服务) 查询, 列出违章并显示次数/罚款/扣分合计.
 * extras: plateNumber, engineNumber, vehicleIdNumber, city (city_code), cityName
 */
public class IllegalShowActivity extends BaseActivity {

	/**
	 * 违章查询服务的 key, 与 IllegalQueryActivity 取城市列表时相同
	 */
	public static String WEIZHANG_KEY = "YOUR_API_KEY";

	private MyEmptyView myEmptyView;
	private TextView breakTimes, punishMoney, decreasePoint;
	private List<BreakLawItem> dataList;
	private BreakLawAdapter adapter;

	/**
	 * Read once from the extras; all stay null when the intent carries none.
	 */
	private String plateNumber, engineNumber, vehicleIdNumber, city, cityName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_illegal_show);
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			plateNumber = bd.getString("plateNumber");
			engineNumber = bd.getString("engineNumber");
			vehicleIdNumber = bd.getString("vehicleIdNumber");
			city = bd.getString("city");
			cityName = bd.getString("cityName");
		}
		intActionBar();
		initView();
		queryIllegal();
	}

	public void intActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);

		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);

		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("查询结果");
	}

	private void initView() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		// The activity handles taps on the empty view, and they arrive at onEmptyClick.
		myEmptyView.setEmptyOnClickListener(this);
		((TextView) findViewById(R.id.illegal_car)).setText(plateNumber + "  " + (cityName == null ? "" : cityName));
		breakTimes = (TextView) findViewById(R.id.breakTimes);
		punishMoney = (TextView) findViewById(R.id.punishMoney);
		decreasePoint = (TextView) findViewById(R.id.decreasePoint);
		dataList = new ArrayList<BreakLawItem>();
		adapter = new BreakLawAdapter(this, dataList);
		ListView breakLawList = (ListView) findViewById(R.id.breakLawList);
		// While the adapter is empty the list shows the illegal_none view instead.
		breakLawList.setEmptyView(findViewById(R.id.illegal_none));
		breakLawList.setAdapter(adapter);
	}

	/**
	 * 查询违章
	 */
	private void queryIllegal() {
		// The loading view is stopped on each success path and replaced by a fault view on
		// failure.
		myEmptyView.showLoadingView();
		String url = CbbConfig.WEIZHANG_URL + "/query";
		RequestParams params = new RequestParams();
		params.put("key", WEIZHANG_KEY);
		params.put("city", city);
		params.put("hphm", plateNumber);
		// 02: 小型汽车
		params.put("hpzl", "02");
		params.put("engineno", engineNumber);
		params.put("classno", vehicleIdNumber);
		sPrint(url);
		HttpUtil.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// Two overloads cover error replies parsed as JSON and those received as plain
				// text; both use the same fault mapping.
				super.onFailure(statusCode, headers, throwable, errorResponse);
				showFault(statusCode);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				showFault(statusCode);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// A missing error_code counts as 0, which is success.
				int error_code = response.optInt("error_code", 0);
				if (error_code == 0) {// 请求成功
					JSONObject result = response.optJSONObject("result");
					// A missing result or lists array is treated as no violations, so all totals
					// show zero.
					JSONArray lists = result == null ? null : result.optJSONArray("lists");
					showResult(lists);
					myEmptyView.stopLoadingView();
				} else {
					String errMsg = response.optString("reason", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
						myEmptyView.stopLoadingView();
						// A reason from the service is shown as a toast, and the screen shows an
						// empty result with zero totals.
						showResult(null);
					} else {
						// Without a reason, the server fault view replaces the loading view.
						myEmptyView.showServerFaultView();
					}
				}
			}
		});
	}

	private void showFault(int statusCode) {
		// 有响应码为服务器错误, 否则为网络错误
		if (statusCode > 0) {
			myEmptyView.showServerFaultView();
		} else {
			myEmptyView.showFaultView();
		}
	}

	/**
	 * 填充违章列表与合计 (次数, 罚款, 扣分)
	 */
	private void showResult(JSONArray lists) {
		// Rebuilt from scratch each time, so a retry never duplicates rows.
		dataList.clear();
		int money = 0, points = 0;
		if (lists != null) {
			for (int i = 0; i < lists.length(); i++) {
				JSONObject obj = lists.optJSONObject(i);
				// Entries that are not objects are skipped and not counted.
				if (obj == null) {
					continue;
				}
				BreakLawItem item = new BreakLawItem();
				item.setViolationTime(obj.optString("date", ""));
				item.setCityViolationRoad(obj.optString("area", ""));
				item.setRegulationName(obj.optString("act", ""));
				item.setFineAmount(obj.optString("money", "0"));
				item.setPorint(obj.optString("fen", "0"));
				// Amounts arrive as strings and are parsed for the totals; money "200" and "100"
				// with fen "3" and "" add up to 300 yuan and 3 points.
				money += toInt(item.getFineAmount());
				points += toInt(item.getPorint());
				dataList.add(item);
			}
		}
		adapter.notifyDataSetChanged();
		// The count is the number of rows added, not the array length.
		breakTimes.setText("违章" + dataList.size() + "次");
		punishMoney.setText("罚款" + money + "元");
		decreasePoint.setText("扣分" + points + "分");
	}

	private int toInt(String s) {
		// Non-numeric or out-of-range text counts as 0; callers pass optString results, which are
		// never null.
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void onEmptyClick() {
		// A retry from the fault view runs the whole query again.
		queryIllegal();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Analytics page end here pairs with page start in onResume.
		MobclickAgent.onPageEnd("违章查询结果页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("违章查询结果页面");
		MobclickAgent.onResume(this);
	}
}
