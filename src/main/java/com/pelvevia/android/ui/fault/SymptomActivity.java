/*
 * Shows one symptom tip for the user's car and lets the user report whether the symptom appeared.
 * In onCreate, the "flag" extra chooses the mode. A value of 2 reveals a static notice. Any other
 * value posts the user id to the symptom endpoint and fills the title, the time and two WebViews
 * from the reply. When the returned state is blank, a bottom popup offers two buttons, and each
 * click posts a state together with the id saved from the fetch. MyEmptyView carries the loading,
 * fault and retry display between these steps.
 */
package com.pelvevia.android.ui.fault;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SymptomActivity extends BaseActivity implements View.OnClickListener {

	private WebView content;
	private WebView answer;
	private TextView time;
	private TextView title;
	private MyEmptyView myEmptyView;
	private PopupWindow popupWindow;
	private View topView;// 底层view
	/**
	 * Filled from userZhishiku02Id in a successful fetch and sent back with every state update.
	 */
	private int userZhiShiKuId;// 用户知识标号，更新用户选择状态
	/**
	 * flag = 2 显示提醒说明，其他值请求症状数据
	 */
	private int flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fault);
		// An absent extra yields 0, which takes the fetch branch below.
		flag = getIntent().getIntExtra("flag", 0);
		initActionBar();
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);

		title = (TextView) findViewById(R.id.fault_title);
		time = (TextView) findViewById(R.id.fault_time);
		content = (WebView) findViewById(R.id.fault_content);
		answer = (WebView) findViewById(R.id.fault_answer);

		// A fully transparent background lets the layout show behind the HTML; answer gets the
		// same setup below.
		content.setBackgroundColor(Color.parseColor("#00000000"));
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to a
		// browser.
		content.setWebViewClient(new WebViewClient());
		content.getSettings().setDefaultTextEncodingName("utf-8");
		// TEXT_AUTOSIZING is only available from API 19, so older devices fall back to NORMAL.
		if (Build.VERSION.SDK_INT >= 19) {
			content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}

		answer.setBackgroundColor(Color.parseColor("#00000000"));
		answer.setWebViewClient(new WebViewClient());
		answer.getSettings().setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT >= 19) {
			answer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			answer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}

		topView = findViewById(R.id.fault_top);
		// Inflated without a parent because it only ever lives inside the popup window.
		View bottomView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.fault_bottom, null);
		bottomView.findViewById(R.id.fault_appear).setOnClickListener(this);
		bottomView.findViewById(R.id.fault_notAppear).setOnClickListener(this);
		popupWindow = new PopupWindow(bottomView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		// The popup is neither focusable nor closed by outside touches, so it stays until an
		// update succeeds or the activity is destroyed.
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.update();

		TextView text1 = (TextView) findViewById(R.id.fault_text);
		// Only flag 2 skips the network request and shows the static explanation instead.
		switch (flag) {
		case 2:
			text1.setText("提前知道爱车在不同里程阶段可能出现的症状，以便安心用车、避免冤枉养车");
			findViewById(R.id.fault_notice).setVisibility(View.VISIBLE);
			break;
		default:
			getFault();
			break;
		}

	}

	/**
	 * Wraps a server HTML fragment in a page whose viewport and CSS keep images within screen
	 * width and break long words; "<p>x</p>" becomes
	 * "<html><head>…</head><body><p>x</p></body></html>".
	 */
	private String getHtmlData(String bodyHTML) {
		String head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}*{word-wrap:break-word;}</style></head>";
		return "<html>" + head + "<body>" + bodyHTML + "</body></html>";
	}

	// 查询症状提示
	private void getFault() {
		// The loading view stays up until the success path stops it or an error swaps in a fault
		// view.
		myEmptyView.showLoadingView();
		String reqUrl = CbbConfig.BASE_URL + "/symptom/getSymptom";
		JSONObject object = new JSONObject();
		try {
			object.put("userId", CbbConfig.user.getUserId());
		} catch (JSONException e1) {
			// The exception is only printed, so the request is still sent with whatever was put.
			e1.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				// Only statusCode 1 counts as success; a missing code defaults to 0 and takes the
				// error branch.
				if (response.optInt("statusCode", 0) == 1) {
					JSONObject data = response.optJSONObject("data");
					JSONObject zhishi = data.optJSONObject("userZhishiku02");
					title.setText(zhishi.optString("title"));
					time.setText(Utility.formatStringDate5(zhishi.optString("pushTime")));

					String brandName = data.optString("brandName");
					String factoryName = data.optString("factoryName");
					String serieName = data.optString("serieName");
					String specsName = data.optString("specsName");
					String str = factoryName.replace(brandName, "");
					String str1 = serieName.replace(str, "").replace(brandName, "");
					String str2 = specsName.replace(str1, "").replace(str, "").replace(brandName, "");

					userZhiShiKuId = zhishi.optInt("userZhishiku02Id");
					// The null base URL means the HTML is loaded with no origin, and its declared
					// utf-8 matches the default encoding set in initView.
					content.loadDataWithBaseURL(null, getHtmlData(zhishi.optString("content")), "text/html", "utf-8", null);
					answer.loadDataWithBaseURL(null, getHtmlData(zhishi.optString("content1")), "text/html", "utf-8", null);

					String state = zhishi.optString("state");
					// Both a missing state and the literal text "null" mean the user has not
					// answered yet, so the popup asks; any other state leaves it hidden.
					if (TextUtils.isEmpty(state) || state.equals("null")) {
						popupWindow.showAtLocation(topView, Gravity.BOTTOM, 0, 0);
					}

					// Result code 2 reports back to the calling activity that the symptom was
					// loaded.
					setResult(2);
					myEmptyView.stopLoadingView();

				} else {
					// A non-blank errorDesp is toasted and loading stops; a blank one switches to
					// the server fault view.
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
				// A networkResponse means the server replied with an error status; without one,
				// the request never got an answer, so the connection fault view is shown.
				if (ve.networkResponse != null) {
					myEmptyView.showServerFaultView();
				} else {
					myEmptyView.showFaultView();
				}
			}

		};

		HttpUtil.newJsonRequest(SymptomActivity.this, Request.Method.POST, reqUrl, object, onBack, "SympTomActivity");

	}

	@Override
	public void onEmptyClick() {
		// The retry only fires while CbbConfig.netStats is true; otherwise tapping the empty view
		// does nothing.
		if (CbbConfig.netStats) {
			getFault();
		}
	}

	// 更新症状状态
	private void updateFault(int state) {
		// The progress dialog is dismissed in both the success and error callbacks.
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/symptom/update";
		JSONObject object = new JSONObject();
		try {
			object.put("state", state);
			object.put("userZhishiku02Id", userZhiShiKuId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(object.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				if (response.optInt("statusCode", 0) == 1) {
					// The popup is dismissed only on success, so after a failure the user can tap
					// again.
					popupWindow.dismiss();
				} else {
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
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

		// This request uses a different tag from the fetch, so cancleRequest does not cancel
		// updates.
		HttpUtil.newJsonRequest(SymptomActivity.this, Request.Method.POST, reqUrl, object, onBack, "SympTomUpdate");

	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(SymptomActivity.this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);

		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);

		TextView titleTexts = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.GONE);

		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("症状提示");

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("症状提醒页面"); //统计页面
		MobclickAgent.onResume(this); // 基础指标统计
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("症状提醒页面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the popup window from outliving the activity.
		popupWindow.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fault_appear:
			// State 1 means the symptom appeared; state 2 means it did not.
			updateFault(1);
			break;
		case R.id.fault_notAppear:
			updateFault(2);
			break;

		default:
			break;
		}

	}

	@Override
	public void cancleRequest() {
		// Cancels only queued or running requests tagged by getFault.
		CbbConfig.requestQueue.cancelAll("SympTomActivity");

	}

}
