/*
 * Home screen fragment: it shows the user's car, its mileage as an animated progress ring, and
 * weather and driving-restriction info for the current city, and it starts the app's car features.
 * Each onResume rebuilds the views, reads the first-use flag, calls initUser to load user data
 * from the server, and requests weather for CbbConfig.location. Server results go into the shared
 * static CbbConfig fields (user, mileage range, location), which startProgress, onClick and
 * updateMileage then read. Tapping the car image either opens the car chooser or picks a photo,
 * which is uploaded and then saved through saveUserCar. Two broadcast receivers are registered
 * here and unregistered in onDestroy: one reacts to new chat messages, the other refetches the
 * weather.
 */
package com.pelvevia.android.ui.index.fragment;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.activity.ChatActivity;
import com.pelvevia.android.ease.chatui.utils.CommonUtils;
import com.pelvevia.android.entity.ItemVos;
import com.pelvevia.android.qiniu.UploadTask;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.car.ChoseCarActivity;
import com.pelvevia.android.ui.fault.BaoYangRemindActivity;
import com.pelvevia.android.ui.image.ChoseImageActivity;
import com.pelvevia.android.ui.index.LoginRegisterActivity;
import com.pelvevia.android.ui.index.guide.HomeGuideActivity;
import com.pelvevia.android.ui.oil.OilDetailActivity;
import com.pelvevia.android.ui.question.HelpMainActivity;
import com.pelvevia.android.ui.symptom.SymptomActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.BadgeUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.HoloCircularProgressBar;
import com.pelvevia.android.utils.view.IconTabPageIndicator;
import com.pelvevia.android.utils.view.flipView.FlipViewController;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.NotificationCompat;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EasyUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends BaseFragment implements View.OnClickListener{

	/**
	 * Set by newInstance, so it holds the last instance created; each call replaces it.
	 */
	public static FragmentHome fragment;
	public static FragmentHome newInstance() {
		fragment = new FragmentHome();
		return fragment;
	}
	/**
	 * Null until initUser runs for a logged-in user; regesitService replaces it each time.
	 */
	private MessageBroadcastReceiver msgReceiver;
	private View contentView;
	private IconTabPageIndicator indicator;
	private FlipViewController flipView;
	private boolean userCar = false;
	private List<ItemVos> vosList = new ArrayList<ItemVos>();
	private ActivityMsgReceiver activityMsgReceiver;
	private TextView weatherNumber,weatherNotice,xianxinLimit,xianxingNotice;
	private HoloCircularProgressBar homeProgressBar;
	/**
	 * Decoded copy of the picked photo; it is kept until saveUserCar succeeds and puts it on
	 * carImage.
	 */
	private Bitmap curImage = null;
	private ImageView brandPic;
	private ImageView weatherIcon,carImage,symptomTip,baoyangTip,helpTip;
	private TextView carMil,carNotice;
	/**
	 * Dialog for entering mileage; its OK callback passes the entered value to updateMileage. The
	 * home_addMileage click replaces it with a fresh instance.
	 */
	private Dialog progressDialog;
	/**
	 * Reloaded from preferences on every resume; getUserInfo writes false once it has shown the
	 * guide.
	 */
	private boolean isFirstUse = false;
	private boolean isResume = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		progressDialog = new ProgressDialog.Builder(getSherlockActivity()).setOnOkClickLintener(new ProgressDialog.OnProgressClickLinterer() {
			@Override
			public void onClick(int which,int mileage) {
				updateMileage(which,mileage);
			}
		}).create();
		contentView = inflater.inflate(R.layout.fragment_home, null);
		// This receiver listens for the "fragmentHome" action and pairs with the unregister call
		// in onDestroy.
		activityMsgReceiver = new ActivityMsgReceiver();
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("fragmentHome"); 
		getSherlockActivity().registerReceiver(activityMsgReceiver, intentFilter2);
		return contentView;
	}


	/**
	 * Runs on every onResume, so listeners, the flip adapter and the progress ring are reset each
	 * time. The indicator is looked up on the host activity, not on contentView.
	 */
	private void initView() {
		indicator = (IconTabPageIndicator) getSherlockActivity().findViewById(R.id.main_indicator);

		// Clearing first keeps repeated resumes from appending the two entries again.
		vosList.clear();
		ItemVos itemVos;

		itemVos = new ItemVos();
		itemVos.setMethodName("拍照");
		vosList.add(itemVos);

		itemVos = new ItemVos();
		itemVos.setMethodName("相册");
		vosList.add(itemVos);

		contentView.findViewById(R.id.home_helpBtn).setOnClickListener(this);
		contentView.findViewById(R.id.home_baoyangBtn).setOnClickListener(this);
		contentView.findViewById(R.id.home_addMileage).setOnClickListener(this);
		contentView.findViewById(R.id.home_symptomBtn).setOnClickListener(this);
		contentView.findViewById(R.id.home_oilBtn).setOnClickListener(this);
		symptomTip = (ImageView) contentView.findViewById(R.id.home_symptomTip);
		baoyangTip = (ImageView) contentView.findViewById(R.id.home_baoyangTip);
		helpTip = (ImageView) contentView.findViewById(R.id.home_helpTip);
		// The tips stay hidden until getUserInfo or the chat receiver reports something to show.
		symptomTip.setVisibility(View.GONE);
		baoyangTip.setVisibility(View.GONE);
		helpTip.setVisibility(View.GONE);
		brandPic = (ImageView) contentView.findViewById(R.id.home_brandPic);
		carMil = (TextView) contentView.findViewById(R.id.home_mil);

		flipView = (FlipViewController) contentView.findViewById(R.id.jazzy_pager);
		List<View> travelData = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());
		View pageOne = inflater.inflate(R.layout.home_page1, null);
		travelData.add(pageOne);
		View pageTwo = inflater.inflate(R.layout.home_page2, null);
		travelData.add(pageTwo);
		View pageThree = inflater.inflate(R.layout.home_page3, null);
		travelData.add(pageThree);
		flipView.setAdapter(new TravelAdapter(getSherlockActivity(), travelData));

		// These views are looked up on the inflated page that contains them, since they belong to
		// the pages given to the flip adapter.
		carImage = (ImageView) pageOne.findViewById(R.id.home_carImage);
		carNotice = (TextView) pageOne.findViewById(R.id.home_carNotice);

		weatherIcon = (ImageView) pageTwo.findViewById(R.id.weather_icon);
		weatherNumber = (TextView) pageTwo.findViewById(R.id.weather_number);
		weatherNotice = (TextView) pageTwo.findViewById(R.id.weather_notice);

		xianxinLimit = (TextView) pageThree.findViewById(R.id.xianxin_limit);
		xianxingNotice = (TextView) pageThree.findViewById(R.id.xianxin_notice);
		
		carImage.setOnClickListener(this);
		homeProgressBar = (HoloCircularProgressBar) pageOne.findViewById(R.id.holoCircularProgressBar);
		// The ring starts empty; startProgress later animates it to the mileage ratio.
		homeProgressBar.setMarkerEnabled(false);
		homeProgressBar.setProgressColor(getResources().getColor(R.color.green));
		homeProgressBar.setProgressBackgroundColor(getResources().getColor(R.color.white));
		homeProgressBar.setProgress(0.0f);
	}

	/**
	 * Resets the mileage label and car image to defaults first, then fills them in by login state.
	 * A logged-in user gets the chat receiver, a server refresh (getUserInfo sets the final
	 * visibility) and the help tip when unread chat exists. A guest sees the prompts with mileage
	 * hidden.
	 */
	private void initUser() {
		carMil.setText("0KM");
		carImage.setImageResource(R.drawable.home_defautcar);
		if(CbbConfig.user != null) {
			regesitService();//注册聊天监听
			getUserInfo();
			if(EMChatManager.getInstance().getUnreadMsgsCount() > 0) {
				helpTip.setVisibility(View.VISIBLE);
				
			} else {
				helpTip.setVisibility(View.GONE);
			}
		} else {
			carImage.setImageResource(R.drawable.home_defautcar);
			carNotice.setVisibility(View.VISIBLE);
			carMil.setVisibility(View.GONE);
			brandPic.setVisibility(View.GONE);
			contentView.findViewById(R.id.home_milnotice).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.home_addMileage).setVisibility(View.GONE);
		}
	}

	//注册聊天监听
	private void regesitService() {
		// Unregistering the old receiver stops repeated initUser calls (each resume, each mileage
		// save) from stacking duplicate registrations.
		if(msgReceiver != null) {
			getSherlockActivity().unregisterReceiver(msgReceiver);
		}
		msgReceiver = new MessageBroadcastReceiver(getSherlockActivity());
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		// Chat messages arrive as an ordered broadcast; onReceive calls abortBroadcast, so
		// receivers with lower priority than 3 stop getting the message.
		intentFilter.setPriority(3);
		getSherlockActivity().registerReceiver(msgReceiver, intentFilter);
	}

	/**
	 * Removes the city-suffix character from the name and URL-encodes it as UTF-8, which Java
	 * always supports, so the catch is not expected to run. It then issues a GET and fills the
	 * weather and restriction views from the reply.
	 */
	private void getWeather(final String cithName) {
		String city = cithName.replace("市", "");
		try {
			city = URLEncoder.encode(city,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String reqUrl =	CbbConfig.BASE_URL + "/carlimit/city?cityName="+city;
		JSONObject params = new JSONObject();

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				sPrint(response.toString());
				// A missing statusCode counts as 0, so only an explicit 1 is handled as success.
				int statusCode = response.optInt("statusCode", 0);
				JSONObject data;
				if (statusCode == 1) {
					data = response.optJSONObject("data");
					if(data != null) {
						String weather = data.optString("weather");
						String travelIndex = data.optString("travelIndex");//指数
						String limitNumber = data.optString("limitNumber");//车尾号
						String weatherImgUrl = data.optString("weatherImgUrl");
						String temperature = data.optString("temperature");//温度

						if (!TextUtils.isEmpty("weather")) {
							// Each field is applied only when non-empty, so a missing field leaves
							// that view's previous text in place.
							if(!TextUtils.isEmpty(weatherImgUrl))
								ImageUtility.getImage(weatherImgUrl, weatherIcon);
							if(!TextUtils.isEmpty(temperature))
								weatherNumber.setText(temperature + "°C");
							if(!TextUtils.isEmpty(travelIndex))
								weatherNotice.setText(travelIndex + "洗车");
							if(!TextUtils.isEmpty(limitNumber)) {
								xianxinLimit.setText(limitNumber );
								// Built from the raw city name with the suffix removed, not from
								// the URL-encoded form.
								xianxingNotice.setText("今日" + cithName.replace("市","") + "限行");
							}
						}
					}
				}
			}

			// Failures are ignored, so the weather views keep whatever they last showed.
			@Override
			public void onError(VolleyError ve) {
			}
		};

		HttpUtil.newJsonRequest(getSherlockActivity(), Request.Method.GET, reqUrl, params, onBack,"getWeather");
	}

	// 获取用户信息
	private void getUserInfo() {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/statistics/homePage?userId="+CbbConfig.user.getUserId();
		JSONObject params = new JSONObject();

		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				sPrint(response.toString());
				int statusCode = response.optInt("statusCode", 0);
				JSONObject data;
				if (statusCode == 1) {
					data = response.optJSONObject("data");
					if(data != null) {
						// Missing keys read as 0, which startProgress treats as an empty ring.
						CbbConfig.nowMileage = data.optInt("mileage");
						CbbConfig.minMileage = data.optInt("minMileage");
						CbbConfig.maxMileage = data.optInt("maxMileage");
						CbbConfig.mileageTime = data.optInt("mileageTime");

						String carBrandImage = data.optString("carBrandImage");
						JSONArray carImages = data.optJSONArray("carImages");
						int upperMileage = data.optInt("upperMileage");
						boolean message = data.optBoolean("message");
						boolean symptom = data.optBoolean("symptom");
						boolean baoyangContent = data.optBoolean("baoyangContent");
						CbbConfig.user.setUserCar(data.optBoolean("userCar"));

						//将里程数进行格式话
						DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
						df.setGroupingSize(3);  
						carMil.setText(df.format(CbbConfig.nowMileage)+ "KM");
						if(!TextUtils.isEmpty(carBrandImage))
							ImageUtility.getBrandImage(carBrandImage, brandPic);

						// The userCar flag has just been refreshed from the server. A bound car
						// shows mileage, the add button, the brand logo and the first car image
						// URL; otherwise the choose-a-car prompts are shown.
						if(CbbConfig.user.isUserCar()) {
							carNotice.setVisibility(View.GONE);
							carMil.setVisibility(View.VISIBLE);
							carImage.setImageResource(R.drawable.home_defautnotcar);
							contentView.findViewById(R.id.home_addMileage).setVisibility(View.VISIBLE);
							contentView.findViewById(R.id.home_milnotice).setVisibility(View.GONE);
							brandPic.setVisibility(View.VISIBLE);
							if(carImages != null && carImages.length() > 0) {
								ImageUtility.getHomeCarImage(carImages.optString(0),carImage); 
							}
						}  else {
							carImage.setImageResource(R.drawable.home_defautcar);
							carNotice.setVisibility(View.VISIBLE);
							carMil.setVisibility(View.GONE);
							brandPic.setVisibility(View.GONE);
							contentView.findViewById(R.id.home_milnotice).setVisibility(View.VISIBLE);
							contentView.findViewById(R.id.home_addMileage).setVisibility(View.GONE);
						}
						symptomTip.setVisibility(symptom ? View.VISIBLE : View.GONE);
						baoyangTip.setVisibility(baoyangContent ? View.VISIBLE : View.GONE);
						// Tab index 3 gets the message dot; INVISIBLE hides it but keeps its
						// layout space.
						indicator.setTipState(3, message ? View.VISIBLE : View.INVISIBLE);
						
						// Runs only after the CbbConfig mileage fields above are set, because the
						// ratio is computed from them.
						startProgress();
						// The guide is shown once, and only for users with a bound car; a user
						// without a car sees it on a later resume after binding one.
						if(isFirstUse && CbbConfig.user.isUserCar()) {
							Intent intent = new Intent(getSherlockActivity(), HomeGuideActivity.class);
							startActivity(intent);
							preferencesManager.write("isFirstUseHome3.2", false);
						}
					}
				}
				// Reached on both success and non-1 status, so the loading dialog always closes.
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				// A non-null networkResponse means the server replied with an error; null means no
				// reply arrived at all.
				if (ve.networkResponse != null) {
					toast("服务器正在保养");
				} else {
					toast("咦?网络连接失败,请检查网络");
				}
				mDialog.dismiss();
			}
		};

		HttpUtil.newJsonRequest(getSherlockActivity(), Request.Method.GET, reqUrl, params, onBack,"getUserInfo");
	}

	/**
	 * Retry hook from the base fragment: reloads home data, and the weather when a location is
	 * known.
	 */
	@Override
	public void onEmptyClick() {
		super.onEmptyClick();
		getUserInfo();
		if(!TextUtils.isEmpty(CbbConfig.location)) {
			getWeather(CbbConfig.location);
		}
	}


	/**
	 * Progress is the position of nowMileage within minMileage..maxMileage. For example, min 5000,
	 * max 10000 and now 7500 give (7500-5000)/(10000-5000) = 0.5. A max of 0 leaves 0, and values
	 * above 1 are capped at 1.
	 */
	private void startProgress() {
		if(CbbConfig.nowMileage == 0) {
			homeProgressBar.setProgress(0.0f);
		}
		float procress = 0.0f;
		if(CbbConfig.maxMileage != 0)
			procress = (float)(CbbConfig.nowMileage - CbbConfig.minMileage) / (float)(CbbConfig.maxMileage - CbbConfig.minMileage);
		if(procress > 1.0f)
			procress = 1.0f;
		animate(procress, 1000);
	}

	/**
	 * Animates the ring's "progress" property toward the target over the given milliseconds. The
	 * update listener also pushes each frame's value into setProgress.
	 */
	private void animate(final float progress, final int duration) {
		final ObjectAnimator mProgressBarAnimator = ObjectAnimator.ofFloat(homeProgressBar, "progress", progress); 
		mProgressBarAnimator.setDuration(duration);
		mProgressBarAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// Forces the exact target at the end so the ring never rests on an in-between
				// frame value.
				homeProgressBar.setProgress(progress);
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
		mProgressBarAnimator.reverse();
		mProgressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator animation) {
				homeProgressBar.setProgress((Float) animation.getAnimatedValue());
			}
		});
		mProgressBarAnimator.start();
	}

	/**
	 * Pairs with onPageStart in onResume so the analytics library times this page's visible span.
	 */
	@Override
	public void onPause() {
		super.onPause();
		//在最后执行onPageEnd
		MobclickAgent.onPageEnd("首页页面"); 
	}

	/**
	 * The order matters: initView must build the views that initUser and getWeather write to, and
	 * isFirstUse must be read before initUser starts the request whose callback checks it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("首页页面"); 
		initView();
		isFirstUse = preferencesManager.getBoolean("isFirstUseHome3.2", true);
		initUser();
		if(!TextUtils.isEmpty(CbbConfig.location)) {
			getWeather(CbbConfig.location);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	//存公里数
	private void updateMileage(final int flag,final int mileage) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/mileage/save/3.1";
		JSONObject params = new JSONObject();
		try {
			params.put("userId", CbbConfig.user.getUserId());
			params.put("metre", mileage);
			params.put("upperMileage", CbbConfig.nowMileage);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sPrint(params.toString());
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data = response.optJSONObject("data");
					initUser();
					// The mileage dialog closes only on success, so after an error the user can
					// correct the value and submit again.
					progressDialog.dismiss();
				} else {
					// A blank or whitespace-only errorDesp falls back to the generic message.
					String errMsg = response.optString("errorDesp", "");
					if (!TextUtils.isEmpty(errMsg.trim())) {
						toast(errMsg);
					} else {
						toast("服务器正在保养");
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				if (ve.networkResponse != null) {
					toast("服务器正在保养");
				} else {
					toast("咦?网络连接失败,请检查网络");
				}
				mDialog.dismiss();
			}
		};

		HttpUtil.newJsonRequest(getSherlockActivity(), Request.Method.POST, reqUrl, params, onBack,"updateMileage");
	}

	/**
	 * Car features (mileage, symptoms, oil, maintenance) send guests to login and users without a
	 * bound car to a toast. Help is open to everyone.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		if(v.getId() == R.id.home_addMileage) {
			if(CbbConfig.user == null) {
				ActivityUtil.next(getSherlockActivity(), LoginRegisterActivity.class);
			} else if(!CbbConfig.user.isUserCar()) {
				toast("请先选择车型");
			} else {
				progressDialog = new ProgressDialog.Builder(getSherlockActivity()).setOnOkClickLintener(new ProgressDialog.OnProgressClickLinterer() {
					@Override
					public void onClick(int which,int mileage) {
						updateMileage(which,mileage);
					}
				}).create();
				progressDialog.show();
			}
		} else if(v.getId() == R.id.home_symptomBtn) {
			if(CbbConfig.user == null) {
				ActivityUtil.next(getSherlockActivity(), LoginRegisterActivity.class);
			} else if(!CbbConfig.user.isUserCar()) {
				toast("请先选择车型");
			} else {
				ActivityUtil.next(getSherlockActivity(), SymptomActivity.class);
			}
		} else if(v.getId() == R.id.home_oilBtn) {
			if(CbbConfig.user == null) {
				ActivityUtil.next(getSherlockActivity(), LoginRegisterActivity.class);
			} else if(!CbbConfig.user.isUserCar()) {
				toast("请先选择车型");
			} else {
				ActivityUtil.next(getSherlockActivity(), OilDetailActivity.class);
			}
		} else if(v.getId() == R.id.home_baoyangBtn) {
			if(CbbConfig.user == null) {
				ActivityUtil.next(getSherlockActivity(), LoginRegisterActivity.class);
			} else if(!CbbConfig.user.isUserCar()) {
				toast("请先选择车型");
			} else {
				// The maintenance reminder needs a recorded mileage above zero; its result comes
				// back with request code 2.
				if(CbbConfig.nowMileage > 0) {
					intent.setClass(getSherlockActivity(), BaoYangRemindActivity.class);
					startActivityForResult(intent, 2);
				} else {
					toast("请先更新里程");
				}
			}
		} else if(v.getId() == R.id.home_helpBtn) {
			ActivityUtil.next(getSherlockActivity(), HelpMainActivity.class);
		} else if (v.getId() == R.id.home_carImage) {
				if(CbbConfig.user == null) {
					ActivityUtil.next(getSherlockActivity(), LoginRegisterActivity.class);
				} else if(!CbbConfig.user.isUserCar()) {
					// This branch runs only when isUserCar() is false, so the "update" extra is
					// always false here.
					Intent intent2 = new Intent(getSherlockActivity(), ChoseCarActivity.class);
					Bundle bd = new Bundle();
					bd.putBoolean("update", CbbConfig.user.isUserCar());
					intent2.putExtras(bd);
					startActivityForResult(intent2, 10);
				} else {
					// A user with a bound car picks a new car photo, cropped to 150x150; the
					// result returns with request code 9999.
					Bundle bundle = new Bundle();
					bundle.putInt("width", 150);
					bundle.putInt("height", 150);
					bundle.putBoolean("isCrop", true);
					Intent intent2 = new Intent(getSherlockActivity(), ChoseImageActivity.class);
					intent2.putExtras(bundle);
					startActivityForResult(intent2, 9999);
					getSherlockActivity().overridePendingTransition(R.anim.abc_fade_in,
							R.anim.abc_fade_out);
				}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This tests resultCode, not requestCode, so any started activity that returns 10 triggers
		// a refresh.
		if(resultCode == 10) {
			getUserInfo();
		}
		// The picker returns the local path in "file". The bitmap is decoded now so it can be
		// shown once the server accepts the upload.
		if (requestCode == 9999 && resultCode == 9999) {
			String file=data.getStringExtra("file");
			curImage = Utility.getImage(file, false, 0);
			doUpload(file);
		} 
	}

	/**
	 * Uploads the file to the car image bucket; uplaodSucListener receives the resulting URL or
	 * the failure.
	 */
	private void doUpload(String file) {
		mDialog.show();
		UploadTask ut = new UploadTask(getSherlockActivity(), uplaodSucListener,
				CbbConstants.UPYUN_CAR_BUCKET, null);
		ut.setImagePath(file);
		ut.updateTack();
	}
	/**
	 * 上传图片成功回调方法
	 */
	private UploadTask.UploadBack uplaodSucListener = new UploadTask.UploadBack() {

		@Override
		public void handleOnUploadSuccess(String url) {
			saveUserCar(url);
			mDialog.dismiss();
		}

		@Override
		public void handleOnUploadError() {
			toast("图片添加失败");
			mDialog.dismiss();
		}
	};
	
	/**
	 * Sends one image entry {url, bucketImage} plus the userId. On success carImage shows the
	 * locally decoded curImage, not an image loaded back from the URL.
	 */
	private void saveUserCar(final String url) {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/userCar/updateUserCarOther";
		JSONObject params = new JSONObject();
		JSONArray image = new JSONArray();
		try {
			JSONObject temp = new JSONObject();
			temp.put("url", url);
			temp.put("bucketImage", CbbConstants.UPYUN_CAR_BUCKET);
			image.put(temp);
			params.put("images", image);
			params.put("userId", CbbConfig.user.getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
			@Override
			public void onSuccess(JSONObject response) {
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					carImage.setImageBitmap(curImage);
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

		HttpUtil.newJsonRequest(getSherlockActivity(), Request.Method.POST, reqUrl, params,
				onBack, "saveCarImage");
	}

	/**
	 * msgReceiver is registered only for logged-in users, hence the null check;
	 * activityMsgReceiver is always registered in onCreateView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(msgReceiver != null) {
			getSherlockActivity().unregisterReceiver(msgReceiver);
		}
		getSherlockActivity().unregisterReceiver(activityMsgReceiver);
	}

	/**
	 * Handles new chat message broadcasts. It updates the launcher badge, shows the help tip and
	 * raises a notification when the message matters to this user.
	 */
	class MessageBroadcastReceiver extends BroadcastReceiver {
		private Context mContext;
		protected NotificationManager notificationManager;
		
		public MessageBroadcastReceiver(Context context) {
			mContext = context;
			notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		
		/**
		 * Does nothing while the app is in the background. The ticker text depends on the message
		 * type and on isDarenUser, and the notification is posted and cancelled right away under
		 * id 11.
		 */
		protected void notifyNewMessage(EMMessage message) {
			
			// 只在app处于前台时提示
			if (!EasyUtils.isAppRunningForeground(mContext)) {
				return;
			}
			NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(mContext)
			  .setSmallIcon(R.drawable.ic_launcher)
			  .setWhen(System.currentTimeMillis())
			  .setAutoCancel(true)
			  .setDefaults(Notification.DEFAULT_ALL);
			
			String ticker = CommonUtils.getMessageDigest(message, mContext);
			if(message.getType() == EMMessage.Type.TXT){
				// Bracketed tokens of two or three characters are replaced with a placeholder; for
				// example, "hi[ab]" becomes "hi[表情]", while "[abcd]" stays unchanged.
				ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
			}
			if(message.getType() == EMMessage.Type.LOCATION){
				ticker = ((LocationMessageBody)message.getBody()).getAddress();
			}
			String nickName = message.getFrom();
			// If the nickname attribute is missing, the exception leaves nickName as the sender
			// id.
			try {
				nickName = message.getStringAttribute("imNickname");
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
			if(!CbbConfig.isDarenUser)
				mBuilder.setTicker("车包包发来了一条消息: " + ticker);
			else {
				mBuilder.setTicker(nickName + ": " + ticker);
			}
			
			Notification notification = mBuilder.build();
			notificationManager.notify(11, notification);
			notificationManager.cancel(11);
	}


		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			if (ChatActivity.activityInstance != null) {
				if(message.getChatType() == EMMessage.ChatType.GroupChat){
					if (message.getTo().equals(ChatActivity.activityInstance.getToChatUsername())){
						// 正在该群聊中，不显示通知栏
						return;
					}
				}else{
					if (from.equals(ChatActivity.activityInstance.getToChatUsername())){
						// 正在和这个人聊天，不显示通知栏
						return;
					}
				}
			}
			// Badge count is the stored "unReadMessage" value plus the chat SDK's unread count;
			// for example, 2 stored and 3 unread show 5.
			int unReadChat = EMChatManager.getInstance().getUnreadMsgsCount();
			int unRead = preferencesManager.getInt("unReadMessage", 0);
			unRead += unReadChat;
			BadgeUtil.getInstance(getSherlockActivity()).sendBadgeNumber(unRead);
			abortBroadcast();
			// This kind of user reacts to every message and also tells the chat history list to
			// refresh; any other user reacts only to messages from the configured drImUser.
			if(CbbConfig.isDarenUser) {
				Intent intent2 = new Intent("android.intent.action.ChatAllHistoryFragment");  
				intent2.putExtra("msg", "newMsg");
				//发送广播  
				mContext.sendBroadcast(intent2);  

				helpTip.setVisibility(View.VISIBLE);
				notifyNewMessage(message);
			} else if(CbbConfig.drImUser != null && message.getFrom().equals(CbbConfig.drImUser.getImUserName())) {
				helpTip.setVisibility(View.VISIBLE);
				notifyNewMessage(message);
			}
		}
	}

	/**
	 * Refetches the weather for the current CbbConfig.location whenever the "fragmentHome" action
	 * is broadcast.
	 */
	class ActivityMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			getWeather(CbbConfig.location);
		}
	};
}
