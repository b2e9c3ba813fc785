/*
 * Shows one fault-warning entry for the current user and records whether the user saw that fault
 * happen. onCreate reads the "flag" extra: flag 2 shows only a fixed introduction and notice, and
 * any other value runs getFault. getFault posts the user id and fills the title, push time and two
 * WebViews from the reply. When the entry's state is empty or the text "null", a bottom popup with
 * two buttons appears, and onClick sends state 1 or 2 through updateFault with the entry id that
 * getFault saved, so updateFault relies on a prior successful getFault. Both requests carry tags,
 * which cancleRequest uses to cancel them.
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

import com.android.volley.Request.Method;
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

public class FaultActivity extends BaseActivity implements View.OnClickListener{
	private TextView title,time;
	private WebView content,answer;
	/**
	 * Value of the "flag" intent extra, 0 when absent; 2 selects the static introduction and any
	 * other value loads the entry from the server.
	 */
	private int flag;
	private MyEmptyView myEmptyView;
	/**
	 * Bottom popup holding the appear and not-appear buttons; it is shown only for an unanswered
	 * entry.
	 */
	private PopupWindow popupWindow;
	private View topView;
	/**
	 * Id of the loaded entry, set in getFault's success path and sent by updateFault; it stays 0
	 * until an entry has loaded.
	 */
	private int userZhiShiKuId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fault);
		flag = this.getIntent().getIntExtra("flag", 0);
		initActionBar();
		initView();
	}

	@SuppressLint("NewApi")
	private void initView(){
		myEmptyView = (MyEmptyView)findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		title = (TextView)findViewById(R.id.fault_title);
		time = (TextView)findViewById(R.id.fault_time);
		content = (WebView)findViewById(R.id.fault_content);
		answer = (WebView)findViewById(R.id.fault_answer);
		// 适应字体大小
		content.setBackgroundColor(Color.parseColor("#00000000"));
		// A plain WebViewClient makes the WebView load followed links itself instead of handing
		// them to another app.
		content.setWebViewClient(new  WebViewClient());
		content.getSettings().setDefaultTextEncodingName("utf-8");
		// TEXT_AUTOSIZING exists only from API 19, so older devices fall back to NORMAL; the
		// NewApi suppression on initView covers this branch.
		if (Build.VERSION.SDK_INT >= 19) {
			content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}else {
			content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}
		// The answer view gets the same transparent background, UTF-8 encoding and layout setup as
		// the content view.
		answer.setBackgroundColor(Color.parseColor("#00000000"));
		answer.setWebViewClient(new  WebViewClient());
		answer.getSettings().setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT >= 19) {
			answer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}else {
			answer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}
		topView = findViewById(R.id.fault_top);
		View bottomView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.fault_bottom, null);
		bottomView.findViewById(R.id.fault_appear).setOnClickListener(this);
		bottomView.findViewById(R.id.fault_notAppear).setOnClickListener(this);
		// Full width and as tall as its content; because it is neither focusable nor
		// outside-touchable, touches outside it still reach the page, and it stays up until
		// updateFault succeeds or the activity is destroyed.
		popupWindow = new PopupWindow(bottomView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
	    popupWindow.setBackgroundDrawable(new ColorDrawable(0));  
	    popupWindow.setFocusable(false);  
	    popupWindow.setOutsideTouchable(false);  
	    popupWindow.update();
	    TextView text1 = (TextView)findViewById(R.id.fault_text);
		// Flag 2 shows the static introduction and the notice without any request; every other
		// flag fetches the entry.
		switch (flag) {
		case 2:
			text1.setText("提前知道爱车在不同里程阶段可能出现的故障，以便安心用车、避免冤枉养车");
			findViewById(R.id.fault_notice).setVisibility(View.VISIBLE);
			break;
		default:
			getFault();
			break;
		}
	}
	/**
	 * Wraps a server HTML fragment in a full page whose viewport matches the device width with
	 * zoom disabled, whose images shrink to at most the view width and whose long words wrap, so
	 * the text fits the narrow WebView.
	 */
	private String getHtmlData(String bodyHTML) { 
        String head = "<head>" + 
                "<meta name=\"viewport\" content=\"width=device-width, " + 
                "initial-scale=1.0, user-scalable=no\"> " + 
                "<style>img{max-width: 100%; width:auto; height:auto;}*{word-wrap:break-word;}</style>" +
                "</head>"; 
        return "<html>" + head + "<body>" + bodyHTML + "</body></html>"; 
    } 
	
	private void getFault(){
		// The loading view stays up until the success branch stops it or an error branch replaces
		// it with a fault view.
		myEmptyView.showLoadingView();
		String reqUrl = CbbConfig.BASE_URL + "/fault/getFault";
	    JSONObject object = new JSONObject();
		try {
			object.put("userId", CbbConfig.user.getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				// A missing statusCode reads as 0 and so takes the error branch; only 1 counts as
				// success.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data = response.optJSONObject("data");
					JSONObject zhishi = data.optJSONObject("userZhishiku01");
					title.setText(zhishi.optString("title"));
					time.setText(Utility.formatStringDate5(zhishi.optString("pushTime")));//2015-04-10T12:18:44.000Z
					String brandName = data.optString("brandName");
					String factoryName = data.optString("factoryName");
					String serieName = data.optString("serieName");
					String specsName = data.optString("specsName");
					factoryName = factoryName.replace(brandName, "");
					serieName = serieName.replace(factoryName, "").replace(brandName, "");
					specsName.replace(serieName, "").replace(factoryName, "").replace(brandName, "");
					// Saved for updateFault, which reports the user's answer against this id.
					userZhiShiKuId = zhishi.optInt("userZhishiku01Id");
					// With a null base URL, each fragment is loaded as UTF-8 HTML: "content" fills
					// the upper view and "content1" the answer view.
					content.loadDataWithBaseURL(null, getHtmlData(zhishi.optString("content")), "text/html", "utf-8", null);
					answer.loadDataWithBaseURL(null, getHtmlData(zhishi.optString("content1")), "text/html", "utf-8", null);
					String state = zhishi.optString("state");//null\1\2
					// Only an unanswered entry, with an empty state or the literal text "null",
					// brings up the popup asking whether the fault appeared.
					if (TextUtils.isEmpty(state)|| state.equals("null")) {
						 popupWindow.showAtLocation(topView, Gravity.BOTTOM, 0, 0);
					}
					// Result code 1 tells the launching activity that the entry was loaded.
					setResult(1);
					myEmptyView.stopLoadingView();
				} else {
					// A non-blank errorDesp is shown as a toast and loading simply stops; a blank
					// one shows the server fault view instead.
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
				// A response on the error means the server answered with a failure status, so the
				// server fault view is shown; without one the request got no reply and the network
				// fault view appears.
				if (ve.networkResponse != null) {
					myEmptyView.showServerFaultView();
				} else {
					myEmptyView.showFaultView();
				}
			}
		};
		HttpUtil.newJsonRequest(this,
				Method.POST, reqUrl, object, onBack, "faultActivity");
	}
	@Override
	public void onEmptyClick() {
		// A tap on the empty view retries only while the network flag is set; otherwise the fault
		// view stays.
		if (CbbConfig.netStats) {
			getFault();
		}
	}
	
	/**
	 * Reports the answer for the loaded entry, 1 from the appear button and 2 from not-appear. The
	 * popup closes only on statusCode 1, so after a failure it stays up for another try, while the
	 * progress dialog closes in every outcome.
	 */
	private void updateFault(int state){
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/fault/update";
	    JSONObject object = new JSONObject();
		try {
			object.put("state", state);
			object.put("userZhishiku01Id", userZhiShiKuId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sPrint(object.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					popupWindow.dismiss();
				}else {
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
		HttpUtil.newJsonRequest(this,
				Method.POST, reqUrl, object, onBack, "updateFault");
	}
	
	/**
	 * Builds the custom action bar with the back control and the title text visible and the
	 * right-hand menu and text hidden.
	 */
	private void initActionBar() {
		// 使Action Bar显示返回键
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);

		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(android.view.View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(android.view.View.GONE);
		TextView titleTexts = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(android.view.View.GONE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(android.view.View.VISIBLE);
		titleText.setText("故障警示");

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page statistics begin here and end in onPause, so each visible period is counted once.
		MobclickAgent.onPageStart("故障警示页面"); // 统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("故障警示页面"); // 统计页面
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here detaches the popup window, which may still be showing when the entry was
		// never answered.
		popupWindow.dismiss();
	}
	@Override
	public void onClick(View v) {
		// The popup's two buttons map to states 1 and 2; other ids do nothing.
		switch (v.getId()) {
		case R.id.fault_appear:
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
		// Cancels both the entry fetch and the answer update by their request tags.
		CbbConfig.requestQueue.cancelAll("faultActivity");
		CbbConfig.requestQueue.cancelAll("updateFault");
	}
	
}
