/*
 * Shows another user's profile page for the id in the "userId" intent extra, and lets the
 * signed-in user follow or unfollow that user. onCreate attaches header, zoom and content views to
 * the zoomable scroll view before any widget inside them is looked up. It then posts one request
 * whose success callback fills in the name, counts, car text, latest diary and topic previews,
 * follow label and gender icon. The follow flag and fan count kept in fields are set by that load,
 * and each successful follow toggle flips them locally and reports the new state through the
 * activity result. Tapping the empty view, or any child activity returning result 101, reloads the
 * page.
 */
package com.pelvevia.android.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.utils.SmileUtils;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.entity.UserCar;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.ui.record.RecordActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.MyEmptyView;
import com.pelvevia.android.utils.view.PullToZoomScrollViewEx;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	private ImageView headPic;
	private TextView carView;
	private TextView fansView;
	private TextView attentionView;
	private ImageView carPic;
	private TextView attentionBtn;
	private MyEmptyView myEmptyView;
	private PullToZoomScrollViewEx scrollView;
	private TextView titleText;
	private TextView bbsCount, recordCount, recordContent, bbsContent;
	private ImageView recordPic, bbsPic;
	private ImageView carBrand;

	private User user;
	/**
	 * Whether the signed-in user follows this profile; it picks the follow or defriending endpoint
	 * and is inverted after each successful toggle.
	 */
	private boolean isAttention;
	/**
	 * Stays -1 until a load succeeds and copies the response's fansId.
	 */
	private long fansId = -1;
	/**
	 * Fan count on screen: taken from the server on load, then moved by one on each successful
	 * follow toggle without a refetch.
	 */
	private int fens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		user = new User();
		// With no extra the id is 0, and 0 is still sent as toUserId.
		user.setUserId(getIntent().getLongExtra("userId", 0));
		// Must run before initView, because initView finds its widgets inside the header, zoom and
		// content views that this call attaches.
		loadViewForCode();// 加载其他的view
		initActionBar();
		initView();
		getUserInfo();
	}

	private void initView() {
		myEmptyView = (MyEmptyView) findViewById(R.id.myEmptyView);
		myEmptyView.setEmptyOnClickListener(this);
		attentionBtn = (TextView) findViewById(R.id.attention_Btn);
		headPic = (ImageView) scrollView.getHeaderView().findViewById(R.id.myboboo_headPic);
		carView = (TextView) scrollView.getHeaderView().findViewById(R.id.myboboo_car);
		attentionView = (TextView) scrollView.getHeaderView().findViewById(R.id.myboboo_attentionNum);
		carPic = (ImageView) scrollView.getZoomView().findViewById(R.id.myboboo_pic);
		fansView = (TextView) scrollView.getHeaderView().findViewById(R.id.myboboo_fansNum);
		// Content widgets are found through the pull root view, while the counts and avatar come
		// from the header view and the cover image from the zoom view.
		bbsCount = (TextView) scrollView.getPullRootView().findViewById(R.id.userinfo_bbscount);
		recordCount = (TextView) scrollView.getPullRootView().findViewById(R.id.userinfo_recordcount);
		bbsContent = (TextView) scrollView.getPullRootView().findViewById(R.id.userinfo_bbscontent);
		recordContent = (TextView) scrollView.getPullRootView().findViewById(R.id.userinfo_recordcontent);
		bbsPic = (ImageView) scrollView.getPullRootView().findViewById(R.id.userinfo_bbspic);
		recordPic = (ImageView) scrollView.getPullRootView().findViewById(R.id.userinfo_recordpic);
		carBrand = (ImageView) scrollView.getHeaderView().findViewById(R.id.myboboo_carBrandImage);
		fansView.setOnClickListener(this);
		attentionView.setOnClickListener(this);
		attentionBtn.setOnClickListener(this);
		// These two buttons are looked up from the activity layout directly, not through the
		// scroll view.
		findViewById(R.id.userinfo_bbsBtn).setOnClickListener(this);
		findViewById(R.id.userinfo_recordBtn).setOnClickListener(this);
	}

	private void loadViewForCode() {
		PullToZoomScrollViewEx scrollView = (PullToZoomScrollViewEx) findViewById(R.id.userinfo_scroll);
		this.scrollView = scrollView;
		// Inflated with no parent, so each layout's own root params are not applied; the header
		// size is set explicitly below instead.
		View headView = LayoutInflater.from(this).inflate(R.layout.myboboo_headerview, null, false);
		View zoomView = LayoutInflater.from(this).inflate(R.layout.myboboo_zoomview, null, false);
		View centerview = LayoutInflater.from(this).inflate(R.layout.userinfo_centerview, null, false);
		scrollView.setHeaderView(headView);
		scrollView.setZoomView(zoomView);
		scrollView.setScrollContentView(centerview);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int mScreenHeight = metrics.heightPixels;
		int mScreenWidth = metrics.widthPixels;
		// The header spans the full width and two fifths of the screen height; a 1920 px tall
		// screen gives 2 * 1920 / 5 = 768 px.
		LinearLayout.LayoutParams localObject = new LinearLayout.LayoutParams(mScreenWidth, 2 * mScreenHeight / 5);
		scrollView.setHeaderLayoutParams(localObject);
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));// 设置背景图片
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);
		TextView titleTexts = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
		titleTexts.setVisibility(View.GONE);
		// 朋友的title
		titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		// getUserInfo later fills this with the user's name and a gender icon.
		titleText.setVisibility(View.VISIBLE);
	}

	// 获取用户的各种信息
	private void getUserInfo() {
		// Each call shows the loading view, including retries; it is cleared on success or on an
		// error message, and otherwise replaced by a fault view.
		myEmptyView.showLoadingView();
		String reqUrl = CbbConfig.BASE_URL + "/fans/otherPage";
		JSONObject object = new JSONObject();
		try {
			object.put("toUserId", user.getUserId());
			// When nobody is signed in, only toUserId is sent.
			if (null != CbbConfig.user) {
				object.put("fromUserId", CbbConfig.user.getUserId());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(object.toString());

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				sPrint(response.toString());
				// Only statusCode 1 counts as success; a missing code defaults to 0 and goes to
				// the error branch.
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data;
					try {
						data = response.optJSONObject("data");
						JSONObject msObject = data.optJSONObject("myStaResVo");
						user.setUserName(data.optString("userName"));
						// The parsed gender value later picks the title icon in the switch below.
						user.setGender(Short.parseShort(data.optString("gender")));
						user.setHeadImage(data.optString("headImage"));
						ImageUtility.getHeadImage(user.getHeadImage(), headPic);// 获取头像
						fansId = data.optLong("fansId");
						fens = msObject.optInt("fansNum");
						fansView.setText("粉丝 " + fens);
						attentionView.setText("关注 " + msObject.optString("attentionNum"));
						String url = msObject.optString("carBrandImage");
						// An empty brand image URL hides the brand logo instead of leaving a stale
						// one.
						if (!TextUtils.isEmpty(url)) {
							ImageUtility.getBrandImageSmall(url, carBrand);
							carBrand.setVisibility(View.VISIBLE);
						} else {
							carBrand.setVisibility(View.GONE);
						}

						JSONObject userCar = msObject.optJSONObject("userCarDetailVo");
						// The cover is only loaded when a URL is present; otherwise the zoom view
						// keeps what its layout shows.
						if (!TextUtils.isEmpty(data.optString("userCover"))) {
							ImageUtility.getUserCoverImage(data.optString("userCover"), carPic);
						}
						if (null != userCar) {
							// Only the nested "userCar" object is mapped, and the result is never
							// read afterwards. If that nested object is absent, it is skipped.
							UserCar car = userCar.optJSONObject("userCar") == null ? null : _mapper.readValue(userCar.optJSONObject("userCar").toString(), UserCar.class);

							String brandName = userCar.optString("brandName");
							String factoryName = userCar.optString("factoryName");
							String serieName = userCar.optString("serieName");
							String specsName = userCar.optString("specsName");
							// Each name drops the parts already shown by the shorter names before
							// it. With brand "Kai", factory "Kai Motors", series "Kai Motors Z1"
							// and spec "Kai Motors Z1 Sport", the steps give " Motors", " Z1" and
							// " Sport". replace removes every occurrence, and later names are
							// stripped of the already shortened earlier ones, so this order
							// matters.
							factoryName = factoryName.replace(brandName, "");
							serieName = serieName.replace(factoryName, "").replace(brandName, "");
							specsName = specsName.replace(serieName, "").replace(factoryName, "")
									.replace(brandName, "");

							carView.setText(Utility.checkString(brandName) + Utility.checkString(factoryName)
									+ Utility.checkString(serieName) + Utility.checkString(specsName));

						}
						// Both counts are shown as the raw strings from the response.
						bbsCount.setText(data.optString("bbsTopicNum"));
						recordCount.setText(data.optString("recordNum"));
						
						JSONObject record = data.optJSONObject("record");
						if(null != record){
							String content = record.optString("content");
							// Diary text goes through SmileUtils.getSmiledText before display.
							Spannable span = SmileUtils.getSmiledText(getApplicationContext(), content);
							recordContent.setText(span);

							JSONArray images = record.optJSONArray("images");
							// Only the first image's url becomes the thumbnail. With no images,
							// empty text shows the placeholder and leaves the picture view alone,
							// while non-empty text hides the picture.
							if (null != images && images.length() > 0) {
								ImageUtility.getRecordImageSmaill(images.optJSONObject(0).optString("url"), recordPic);
							} else {
								if(TextUtils.isEmpty(content))
									recordContent.setText("还未发送日记");
								else
									recordPic.setVisibility(View.GONE);
							}
						}else{
							// With no diary object at all, the picture is hidden and the
							// placeholder is shown.
							recordPic.setVisibility(View.GONE);
							recordContent.setText("还未发送日记");
						}
						
						
						JSONObject bbsTopic = data.optJSONObject("bbsTopic");
						// The topic preview follows the same image and placeholder rules as the
						// diary preview above.
						if(null != bbsTopic){
							String content = bbsTopic.optString("content");
							Spannable span = SmileUtils.getSmiledText(getApplicationContext(), content);
							bbsContent.setText(span);

							JSONArray images = bbsTopic.optJSONArray("images");
							if (null != images && images.length() > 0) {
								ImageUtility.getBBsImageSmaill(images.optJSONObject(0).optString("url"), bbsPic);
							} else {
								if(TextUtils.isEmpty(content))
									bbsContent.setText("还未发送话题");
								else
									bbsPic.setVisibility(View.GONE);
							}
							
						}else{
							bbsPic.setVisibility(View.GONE);
							bbsContent.setText("还未发送话题");
						}
						
						// A missing "attention" field reads as false, so the button offers to
						// follow.
						isAttention = data.optBoolean("attention");
						if (isAttention) {
							attentionBtn.setText("取消关注");
						} else {
							attentionBtn.setText("关注");
						}
						String username = user.getUserName();
						// Names longer than 10 characters are cut: a 14-character name shows its
						// first 10 characters plus "...".
						if (username.length() > 10) {
							username = username.substring(0, 10) + "...";
						}
						titleText.setText(username);
						Drawable man = getResources().getDrawable(R.drawable.title_man);
						// setCompoundDrawables draws with the bounds already set on the drawable,
						// so bounds are set to each drawable's minimum size first.
						man.setBounds(0, 0, man.getMinimumWidth(), man.getMinimumHeight());
						Drawable woman = getResources().getDrawable(R.drawable.title_woman);
						woman.setBounds(0, 0, woman.getMinimumWidth(), woman.getMinimumHeight());
						// 0 shows the woman icon and 1 the man icon; -1 and any other value clear
						// the icon.
						switch (user.getGender()) {
						case -1:
							titleText.setCompoundDrawables(null, null, null, null);
							break;
						case 0:
							titleText.setCompoundDrawables(null, null, woman, null);
							break;
						case 1:
							titleText.setCompoundDrawables(null, null, man, null);
							break;
						default:
							titleText.setCompoundDrawables(null, null, null, null);
							break;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					myEmptyView.stopLoadingView();
				} else {
					// A non-blank errorDesp is toasted and the loading view is cleared; a blank
					// one shows the server fault view.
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
				// A non-null networkResponse means the server answered with an error, which shows
				// the server fault view; no response at all shows the general fault view.
				if (ve.networkResponse != null) {
					myEmptyView.showServerFaultView();
				} else {
					myEmptyView.showFaultView();
				}
			}
		};

		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, object, onBack, "getOtherInfo");
	}

	@Override
	public void onEmptyClick() {
		// When CbbConfig.netStats is false, tapping the empty view does nothing.
		if (CbbConfig.netStats) {
			getUserInfo();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page start here pairs with the page end in onPause, both under the same page name.
		MobclickAgent.onPageStart("车友个人空间页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("车友个人空间页面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The switch is on resultCode, not requestCode, so any child returning 101 reloads the
		// page, including the login screen opened by addAttention.
		switch (resultCode) {
		case 101:// 登录成功后重新获取信息
			getUserInfo();
			break;
		default:
			break;
		}

	}

	private void addAttention() {
		// With nobody signed in, a dialog offers login: its negative button opens the login screen
		// for result 101, and its positive button only closes the dialog.
		if (null == CbbConfig.user) {
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setMessage("关注功能需要登录").setNegativeButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(UserInfoActivity.this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				}
			}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			customBuilder.create().show();
		} else {
			// The progress dialog stays up until either callback dismisses it.
			mDialog.show();
			String reqUrl = CbbConfig.BASE_URL + "/fans/attention";
			// The endpoint depends on the current flag: follow when not following, defriending
			// when already following.
			if (isAttention) {
				reqUrl = CbbConfig.BASE_URL + "/fans/defriending";
			}

			JSONObject param = new JSONObject();
			try {
				param.put("toUserId", user.getUserId());
				param.put("fromUserId", CbbConfig.user.getUserId());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			sPrint(reqUrl);
			sPrint(param.toString());
			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode", 0);
					if (statusCode == 1) {
						if (isAttention) {// 如果用户关注的有该用户，表示取消关注这个用户成功
							attentionBtn.setText("关注");
							toast("取消关注成功");
							// For example, unfollowing at 12 fans shows 11.
							fens--;
							fansView.setText("粉丝 " + fens);

						} else {
							attentionBtn.setText("取消关注");
							toast("关注成功");
							fens++;
							fansView.setText("粉丝 " + fens);
						}
						// The flag is inverted only after the branch above has read its old value.
						isAttention = isAttention ? false : true;
						// Result 10001 tells the caller the follow state the user leaves.
						setResult(10001, new Intent().putExtra("isAttention", isAttention));
					} else {
						String errMsg = response.optString("errorDesp", "");
						if (!TextUtils.isEmpty(errMsg.trim())) {
							toast(errMsg);
						} else {
							toast("网络错误");
						}
					}
					mDialog.dismiss();
				}

				@Override
				public void onError(VolleyError ve) {
					// A network error only closes the dialog, with no message, and leaves the flag
					// and count unchanged.
					mDialog.dismiss();
				}

			};
			HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack, "addFans/attention");
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks on the fan and follow counts also reach this method but match no case.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.attention_Btn:
			addAttention();
			break;
		case R.id.userinfo_bbsBtn:
			intent.setClass(this, UserBbsActivity.class);
			intent.putExtra("userId", user.getUserId());
			startActivity(intent);
			break;
		case R.id.userinfo_recordBtn:
			intent.setClass(this, RecordActivity.class);
			intent.putExtra("userId", user.getUserId());
			startActivity(intent);
			break;
		}
	}

	@Override
	public void cancleRequest() {
		// These tags match the ones passed to newJsonRequest in getUserInfo and addAttention.
		CbbConfig.requestQueue.cancelAll("getOtherInfo");
		CbbConfig.requestQueue.cancelAll("addFans/attention");
	}
}
