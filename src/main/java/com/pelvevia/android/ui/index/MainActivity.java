/*
 * Hosts the app's main screen: a five-page tab pager with an icon indicator, a title bar that
 * changes with the page, and a drop-down menu opened from the title button or the menu key.
 * onCreate checks the server for a newer version, starts network location, builds the menu,
 * registers push for the current user, stores the screen size in CbbConfig, and listens for
 * "android.intent.action.fragmentMain" broadcasts. The first location fix that has a city stops
 * location and broadcasts "fragmentHome". A "conflict" intent logs the user out on the server,
 * then clears the shared CbbConfig state and preferences on a worker thread, and the handler
 * refreshes the menu label and badge on the main thread. Back needs two presses within two seconds
 * to send the app to the home screen.
 */
package com.pelvevia.android.ui.index;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.PelveviaApplication;
import com.pelvevia.android.R;
import com.pelvevia.android.shared.AdviceActivity;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.BaseFragment;
import com.pelvevia.android.ui.BaseFragmentActivity;
import com.pelvevia.android.ui.index.fragment.FragmentBbs;
import com.pelvevia.android.ui.index.fragment.FragmentHome;
import com.pelvevia.android.ui.index.fragment.FragmentMessage;
import com.pelvevia.android.ui.index.fragment.FragmentMine;
import com.pelvevia.android.ui.index.fragment.FragmentNews;
import com.pelvevia.android.ui.setting.SettingActivity;
import com.pelvevia.android.ui.update.DownloadService;
import com.pelvevia.android.ui.update.ICallbackResult;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.BadgeUtil;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomViewPager;
import com.pelvevia.android.utils.view.IconPagerAdapter;
import com.pelvevia.android.utils.view.IconTabPageIndicator;
import com.pelvevia.android.utils.view.MyViewPager;
import com.pelvevia.android.xg.receiver.ChatMsgReceiver;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FragmentBbs.BackHandlerInterface so a community fragment can register itself through
 * setSelectedFragment, and the back key then asks that fragment first.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, AMapLocationListener,
		FragmentBbs.BackHandlerInterface {
	private FragmentAdapter adapter;
	private MyViewPager pager;
	/**
	 * Last accepted fix. It stays null until a fix with a non-empty city arrives, and onResume
	 * restarts location while it is null.
	 */
	private AMapLocation location;
	private IconTabPageIndicator indicator;
	private PopupWindow popupWindow;
	private TextView menu_myboboo, titleText;
	private ImageView titleMenu;
	private MyBroadCastReceiver receiver;
	private View customView;
	/**
	 * Only consulted when the pager shows page 1. While it is null, back does nothing on that
	 * page.
	 */
	private FragmentBbs selectedFragment;
	/**
	 * Page to show. It comes from the "index" extra and defaults to 2, the home page in
	 * FragmentAdapter order.
	 */
	private int index;
	private LocationManagerProxy mLocationManagerProxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// The flag stays true for this activity's lifetime and is cleared in onDestroy.
		ChatMsgReceiver.homePageRunning = true;

		index = getIntent().getIntExtra("index", 2);
		// Order matters: initView must create pager and indicator before anything uses them, and
		// intPopWindow must run before initUser, which writes the label inside the popup.
		checkUpdate();
		initView();
		initLoc();
		intPopWindow();
		initUser();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Kept in static CbbConfig fields so other code can read the screen size without a window.
		CbbConfig.screenWidth = metric.widthPixels;
		CbbConfig.screenHeight = metric.heightPixels;

		// Registered here and unregistered in onDestroy.
		receiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.fragmentMain");
		registerReceiver(receiver, filter);
	}

	/**
	 * Runs from onCreate and again from onResume while no fix is held. Because stopLocation
	 * destroys the proxy, each call fetches a fresh instance, with GPS turned off so only the
	 * network provider is used.
	 */
	private void initLoc() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.setGpsEnable(false);
		// 网络定位，每15米回调一次
		mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
	}

	/**
	 * 移除定位请求
	 */
	private void stopLocation() {
		// 移除定位请求
		mLocationManagerProxy.removeUpdates(this);
		// 销毁定位
		mLocationManagerProxy.destroy();
	}

	/**
	 * A "conflict" extra forces a logout. The page changes only when the new "index" differs from
	 * 2. An intent with index 4 opens the mine page, but one with no index leaves the current page
	 * as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("conflict", false)) {
			showConflictDialog();
		}
		index = intent.getIntExtra("index", 2);
		if (index != 2) {
			pager.setCurrentItem(index);
		}

	}

	private void showConflictDialog() {
		toast("你的账户在其他地方登录,请重新登录");
		doLogout();
	}

	/**
	 * Posts the userId to /user/logOut with the session cookie headers. Only statusCode 1 goes on
	 * to log out of chat through the application. Only a successful chat logout calls
	 * clearUserInfo, and any other status just closes the dialog.
	 */
	private void doLogout() {
		if (CbbConfig.requestQueue == null)
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		JSONObject jsonParam = new JSONObject();
		try {
			// A null CbbConfig.user throws here. The catch below then closes the dialog and no
			// request is sent.
			jsonParam.put("userId", CbbConfig.user.getUserId());
			sPrint("logout:" + CbbConfig.BASE_URL + "/user/logOut");
			JsonObjectRequest logoutReq = new JsonObjectRequest(Method.POST, CbbConfig.BASE_URL + "/user/logOut", jsonParam,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							mDialog.dismiss();
							if (response.optInt("statusCode", 0) == 1) {
								sPrint("###log out suc:" + response.toString());
								PelveviaApplication.getInstance().logout(new EMCallBack() {

									@Override
									public void onSuccess() {
										clearUserInfo();
										Bundle result = new Bundle();
										result.putBoolean("logout", true);
									}

									@Override
									public void onProgress(int progress, String status) {
									}

									@Override
									public void onError(int code, String message) {
										sPrint(message);
									}
								});
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError ve) {
							// A present networkResponse means the server answered with an error. A
							// missing one means the request never got a reply.
							mDialog.dismiss();
							if (ve.networkResponse != null)
								toast("服务器正在保养");
							else
								toast("咦?网络连接失败,请检查网络");
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return Utility.setCookie();
				};
			};
			logoutReq.setRetryPolicy(CbbConstants.retryPolicy);
			// Shown just before enqueueing. Both listeners dismiss it.
			mDialog.show();
			CbbConfig.requestQueue.add(logoutReq);

		} catch (Exception e) {
			e.printStackTrace();
			mDialog.dismiss();
		}
	}

	/**
	 * Clears the user on the calling thread at once, then resets the rest of the shared state on a
	 * worker thread. Umeng OAuth is removed only for loginType 2 (Sina) and 4 (WeChat), and other
	 * types skip that step.
	 */
	private void clearUserInfo() {
		CbbConfig.user = null;
		new Thread(new Runnable() {

			@Override
			public void run() {
				CbbConfig.user = null;
				CbbConfig.userObj = null;
				CbbConfig.COOKIE = null;
				CbbConfig.isLock = false;
				CbbConfig.nowMileage = 0;
				CbbConfig.maxMileage = 0;
				CbbConfig.upperMileage = 0;
				CbbConfig.minMileage = 0;
				SocializeListeners.SocializeClientListener sharedListener = new SocializeListeners.SocializeClientListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status, SocializeEntity entity) {
					}
				};
				// The Umeng controller is created lazily if nothing made it yet.
				if (CbbConfig.mController == null)
					CbbConfig.mController = UMServiceFactory.getUMSocialService("com.umeng.login");
				switch (CbbConfig.loginType) {
				case 2:
					CbbConfig.mController.deleteOauth(getApplicationContext(), SHARE_MEDIA.SINA, sharedListener);
					break;
				case 4:
					CbbConfig.mController.deleteOauth(getApplicationContext(), SHARE_MEDIA.WEIXIN, sharedListener);
					break;
				}
				try {
					// Runs after the fields above are reset, so the stored copy holds the cleared
					// values. The following writes then blank the cached user, car, cover, article
					// and cookie entries and zero the time.
					CbbConfig.saveUserInfo(preferencesManager);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				preferencesManager.write("cbbUser", "");
				preferencesManager.write("carInfo", "");
				preferencesManager.write("coverInfo", "");
				preferencesManager.write("articleInfo", "");
				preferencesManager.write("loginCookie", "");
				preferencesManager.write("time", 0l);
				if (CbbConfig.globalTencentObj != null)
					if (CbbConfig.globalTencentObj.isSessionValid())
						CbbConfig.globalTencentObj.logout(getApplicationContext());

				// The handler was created on the main thread, so initUser, which sets popup text,
				// runs there rather than on this worker thread.
				handler.sendEmptyMessage(0);
				ActivityUtil.next(MainActivity.this, MainActivity.class);
			}
		}).start();
	}

	/**
	 * Any message refreshes the menu label and push registration, then sets the launcher badge to
	 * the stored unReadMessage count.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			initUser();
			int unRead = preferencesManager.getInt("unReadMessage", 0);
			BadgeUtil.getInstance(getApplicationContext()).sendBadgeNumber(unRead);
		};
	};

	/**
	 * Posts the installed version name with deviceType 0 to /version/check under the tag
	 * "verifyupdate". On statusCode 1 it stores the download URL in CbbConfig.apkUrl and shows a
	 * dialog only when the server version is newer and type is nonzero. Errors are ignored.
	 */
	private void checkUpdate() {
		PackageManager manager = getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			final String appVersion = info.versionName;
			int currentVersionCode = info.versionCode;
			System.out.println(currentVersionCode + " " + appVersion);
			String reqUrl = CbbConfig.BASE_URL + "/version/check";
			JSONObject param = new JSONObject();
			param.put("version", appVersion);
			param.put("deviceType", 0);

			sPrint(param.toString());
			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					if (response.optInt("statusCode", 0) == 1) {
						JSONObject data = response.optJSONObject("data");
						if (data != null) {
							String code = data.optString("version");
							CbbConfig.apkUrl = data.optString("downloadUrl");
							// The versions are compared part by part, a missing part counting as 0,
							// so "3.1.9" is older than "3.2". A non-numeric part throws
							// NumberFormatException inside the callback.
							String[] codes = code.split("\\."), noCodes = appVersion.split("\\.");
							// Holds the difference at the first unequal part. For server "2.0" and
							// app "2.0.1" the steps give 0, then 0, then 0-1 = -1, so no dialog
							// appears.
							int newer = 0;
							for (int i = 0; newer == 0 && i < Math.max(codes.length, noCodes.length); i++)
								newer = (i < codes.length ? Integer.parseInt(codes[i]) : 0)
										- (i < noCodes.length ? Integer.parseInt(noCodes[i]) : 0);
							// Type 1 is an optional update and 2 a forced one. Any other nonzero
							// type shows a cancelable dialog with just the title and the download
							// button.
							int type = data.optInt("type");
							if (newer > 0)
								if (type != 0)
									showUpdateDialog(type);
						}
					}
				}

				@Override
				public void onError(VolleyError ve) {
				}
			};

			HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack, "verifyupdate");

		} catch (PackageManager.NameNotFoundException | JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Set once the service connects. The progress dialog's cancel button uses it.
	 */
	private DownloadService.DownloadBinder binder;
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		// Attaches the progress callback to the binder, then starts the download.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (DownloadService.DownloadBinder) service;
			sPrint("服务启动!!!");
			binder.addCallback(callback);
			binder.start();
		}
	};
	private ProgressDialog dialog;

	/**
	 * Type 1 adds a cancel button. Type 2 makes the dialog non-cancelable with no cancel button,
	 * so only download remains.
	 */
	private void showUpdateDialog(int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("检测到新版本");
		boolean isQiangzhi = false;
		switch (type) {
		case 1:
			builder.setMessage("立即更新?");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			isQiangzhi = false;
			break;
		case 2:
			builder.setCancelable(false);
			builder.setMessage("立即更新!");
			isQiangzhi = true;
			break;
		}

		final boolean finalIsQiangzhi = isQiangzhi;

		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Starting the service before binding keeps it running on its own, and binding
				// delivers the binder to conn.
				Intent it = new Intent(MainActivity.this, DownloadService.class);
				startService(it);
				bindService(it, conn, Context.BIND_AUTO_CREATE);
				showProgressDialog(finalIsQiangzhi);
			}
		});

		builder.show();
	}

	/**
	 * Max is 100, so the integers passed to the callback are shown against 100. The dialog cannot
	 * be dismissed by back or outside touches, only by its cancel button.
	 */
	private void showProgressDialog(final boolean isQiangzhi) {
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("提示");
		dialog.setMax(100);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stops the notification and the download, then unbinds. For a forced update it
				// also finishes this activity, so the app cannot go on with the old version.
				binder.cancelNotification();
				binder.cancel(true);
				unbindService(conn);
				if(isQiangzhi)
					finish();
			}
		});
		dialog.setMessage("正在下载安装包,请稍等!");
		dialog.show();
	}

	/**
	 * The string "finish" ends the whole process. Any other result is cast to Integer as a
	 * progress value, and a non-Integer would throw ClassCastException.
	 */
	private ICallbackResult callback = new ICallbackResult() {

		@Override
		public void OnBackResult(Object result) {
			if ("finish".equals(result))
				System.exit(0);
			else {
				int progress = (Integer) result;
				dialog.setProgress(progress);
			}
		}
	};

	private void initView() {
		titleText = (TextView) findViewById(R.id.title_text);
		titleMenu = (ImageView) findViewById(R.id.title_menu1);
		titleMenu.setOnClickListener(this);
		customView = (View) findViewById(R.id.home_customView);
		adapter = new FragmentAdapter(getSupportFragmentManager(), this);
		pager = (MyViewPager) findViewById(R.id.main_viewPager);
		pager.setAdapter(adapter);
		indicator = (IconTabPageIndicator) findViewById(R.id.main_indicator);
		indicator.setViewPager(pager);

		pager.setOffscreenPageLimit(0);
		indicator.setOnPageChangeListener(new CustomViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Each page sets the title text, the background and the menu button's visibility,
				// which shows only on page 2. Page 4 hides the whole action bar and changes
				// nothing else.
				switch (position) {
				case 0:
					findViewById(R.id.actionbarLayout).setVisibility(View.VISIBLE);
					titleMenu.setVisibility(View.GONE);
					titleText.setText("每日资讯");
					customView.setBackgroundResource(R.drawable.main_bg);
					break;

				case 1:
					findViewById(R.id.actionbarLayout).setVisibility(View.VISIBLE);
					titleMenu.setVisibility(View.GONE);
					titleText.setText("社区");
					customView.setBackgroundResource(R.drawable.main_bg);
					break;

				case 2:
					findViewById(R.id.actionbarLayout).setVisibility(View.VISIBLE);
					titleMenu.setVisibility(View.VISIBLE);
					titleText.setText("车包包");
					customView.setBackgroundResource(R.drawable.home_default);
					break;

				case 3:
					findViewById(R.id.actionbarLayout).setVisibility(View.VISIBLE);
					titleMenu.setVisibility(View.GONE);
					titleText.setText("消息");
					customView.setBackgroundResource(R.drawable.main_bg);
					break;

				case 4:
					findViewById(R.id.actionbarLayout).setVisibility(View.GONE);
					break;

				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Opens the page taken from the intent, which is 2 when no extra was given.
		pager.setCurrentItem(index);
		indicator.setItemClickListener(new IconTabPageIndicator.OnItemClickListener() {

			@Override
			public void onItemClick(int position) {
				// Tab taps jump straight to the page without the scrolling animation.
				pager.setCurrentItem(position, false);
			}
		});
	}

	/**
	 * A background drawable, here a transparent color, is needed for a focusable,
	 * outside-touchable PopupWindow to close on touches outside it.
	 */
	private void intPopWindow() {
		View popView = LayoutInflater.from(this).inflate(R.layout.home_menudialog, null);
		popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();

		// Kept as a field because initUser relabels it as login or the user's own entry.
		menu_myboboo = (TextView) popView.findViewById(R.id.menu_myboboo);
		popView.findViewById(R.id.menu_my).setOnClickListener(this);
		popView.findViewById(R.id.menu_suggestion).setOnClickListener(this);
		popView.findViewById(R.id.menu_shared).setOnClickListener(this);
		popView.findViewById(R.id.menu_option).setOnClickListener(this);
	}

	/**
	 * Re-registers push each time. When logged out it labels the menu entry for login and clears
	 * the isDarenUser flag.
	 */
	private void initUser() {
		initPush();
		if (CbbConfig.user == null) {
			menu_myboboo.setText("登录");
			CbbConfig.isDarenUser = false;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.setMargins(0, 0, 5, 0);
		} else {
			menu_myboboo.setText("我的包包");
		}
	}

	/**
	 * Unregisters first, then registers with the user id as the account when logged in, or
	 * anonymously otherwise, so the push binding follows the current user.
	 */
	private void initPush() {
		XGPushManager.unregisterPush(getApplicationContext());

		XGIOperateCallback callback = new XGIOperateCallback() {
			@Override
			public void onSuccess(Object data, int flag) {
				sPrint("成功" + data + "-" + flag);
			}

			@Override
			public void onFail(Object data, int errCode, String msg) {
				sPrint("失败" + data + "-" + errCode + "--" + msg);
			}
		};

		if (CbbConfig.user != null)
			XGPushManager.registerPush(getApplicationContext(), String.valueOf(CbbConfig.user.getUserId()), callback);

		else
			XGPushManager.registerPush(getApplicationContext(), callback);
	}

	/**
	 * Cancels pending requests tagged "getMessageList" on the shared queue, which must already
	 * exist.
	 */
	@Override
	public void cancleRequest() {
		CbbConfig.requestQueue.cancelAll("getMessageList");
	}

	/**
	 * Five pages. icon and titleStr are parallel arrays, and getCount uses titleStr's length, so a
	 * new page needs an entry in both arrays and a case in getItem.
	 */
	class FragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		private int[] icon = { R.drawable.tab_msg_selector, R.drawable.tab_bbs_selector, R.drawable.tab_home_selector,
				R.drawable.tab_news_selector, R.drawable.tab_mine_selector };
		private String[] titleStr = { "资讯", "社区", "", "消息", "我的" };

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The context argument is unused.
		 */
		public FragmentAdapter(FragmentManager fm, Context context) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			switch (position) {
			case 0:
				fragment = FragmentMessage.newInstance();
				break;

			case 1:
				fragment = FragmentBbs.newInstance();
				break;

			case 2:
				fragment = FragmentHome.newInstance();
				break;

			case 3:
				fragment = FragmentNews.newInstance();
				break;
			case 4:
				fragment = FragmentMine.newInstance();
				break;
			}

			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// With POSITION_NONE, a notifyDataSetChanged makes the pager rebuild every page
			// instead of keeping its fragments.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return titleStr.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titleStr[position];
		}

		@Override
		public int getIconResId(int index) {
			return icon[index];
		}
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing flag counts as 1. Flag 0 refreshes the user, 1 shows the tip on tab 0, 3
			// shows the tip on tab 3, and other values are ignored.
			int flag = intent.getIntExtra("flag", 1);
			switch (flag) {
			case 0:
				initUser();
				break;
			case 1:
				indicator.setTipState(0, View.VISIBLE);
				break;
			case 3:// 刷新未读消息
				indicator.setTipState(3, View.VISIBLE);
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The title button toggles the popup 10 px below itself. "My" opens login with request 101
		// when logged out, else page 4. Share opens SharedActivity with request 601 and a fade.
		// Options opens settings with request 1, which onActivityResult checks.
		switch (v.getId()) {

		case R.id.title_menu1:
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAsDropDown(findViewById(R.id.title_menu1), 0, 10);
			}
			break;

		case R.id.menu_my:
			if (CbbConfig.user == null) {

				Intent intent = new Intent(this, LoginRegisterActivity.class);
				startActivityForResult(intent, 101);
			} else {
				pager.setCurrentItem(4);
			}
			popupWindow.dismiss();
			break;

		case R.id.menu_suggestion:
			ActivityUtil.next(this, AdviceActivity.class);
			popupWindow.dismiss();
			break;

		case R.id.menu_shared:
			popupWindow.dismiss();
			Bundle bundle = new Bundle();
			bundle.putString("content",
					"一款全免费的智能化移动养车与社交平台，车友的养车神器，简单得只需一键输入里程，即可获得爱车在相应里程阶段可能发生的故障以及解决方法，提醒最科学的保养周期，建议最合理的维修方案。紧急情况下还可以在线求助包包大神，帮助车友：预防安全隐患、拒绝小病大修、杜绝过度保养。最终实现阳光下的车生活！\n");
			bundle.putString("title", "车包包，砍掉一切冤枉开支！");
			bundle.putInt("picId", R.drawable.shared);
			bundle.putString("type", "recommendToFriends");
			ActivityUtil.next(this, SharedActivity.class, bundle, 601, R.anim.abc_fade_in,
					R.anim.abc_fade_out);
			break;

		case R.id.menu_option:
			Intent intent = new Intent();
			intent.setClass(this, SettingActivity.class);
			startActivityForResult(intent, 1);
			popupWindow.dismiss();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login screen result is recognised by resultCode 101, not by the request code, so any
		// screen returning 101 refreshes the user. Settings (request 1) returns 1 after a login and 0
		// after a logout, so its return refreshes the user too.
		if (resultCode == 101 || requestCode == 1) {
			initUser();
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// The null check comes first, so getAMapException is only called on a real fix. The city
		// is written to CbbConfig even when empty, but an empty city still rejects the fix.
		if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
			location = aMapLocation;
			CbbConfig.location = location.getCity();
			if (TextUtils.isEmpty(CbbConfig.location))
				location = null;
		} else
			location = null;
		// The first usable fix ends location updates, and the broadcast lets the home page use the
		// new city.
		if (location != null) {
			// 停止定位
			stopLocation();
			// 发送广播
			Intent intent = new Intent();
			intent.setAction("fragmentHome");
			sendBroadcast(intent);
		}

	}

	/**
	 * These LocationListener callbacks are required by the interface and left empty.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate is released here.
		super.onDestroy();
		ChatMsgReceiver.homePageRunning = false;
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	@Override
	protected void onPause() {
		// Destroys the location proxy whenever the screen leaves the foreground.
		super.onPause();
		if (mLocationManagerProxy != null) {
			stopLocation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts location only while no usable fix has arrived.
		if (location == null) {
			initLoc();
		}

		int unReadChat = EMChatManager.getInstance().getUnreadMsgsCount();
		int unReadMessage = preferencesManager.getInt("unReadMessage", 0);

		// The launcher badge counts only unread chat messages, while the stored message count only
		// decides the tip on tab 0.
		int unRead = unReadChat;
		BadgeUtil.getInstance(getApplicationContext()).sendBadgeNumber(unRead);

		if (unReadMessage > 0) {
			indicator.setTipState(0, View.VISIBLE);
		} else {
			indicator.setTipState(0, View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the popup like the title button. Both it and back return false.
		boolean isDown;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAsDropDown(findViewById(R.id.title_menu1), 0, 10);
			}
			isDown = false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Outside page 1, back always leads to exitBy2Click. On page 1 it does so only when a
			// fragment is registered and its onBackPressed returns true, so with none registered
			// back does nothing there.
			if (pager.getCurrentItem() != 1 || selectedFragment != null && selectedFragment.onBackPressed()) {
				exitBy2Click();
			}
			isDown = false;
		} else {
			isDown = super.onKeyDown(keyCode, event);
		}
		return isDown;
	}

	@Override
	public void onBackPressed() {

		// Same rule as the back branch in onKeyDown.
		if (pager.getCurrentItem() != 1 || selectedFragment != null && selectedFragment.onBackPressed()) {
			exitBy2Click();
		}
	}

	/**
	 * Static, so it is shared by every instance. A Timer thread resets it two seconds after it is
	 * set.
	 */
	private static Boolean isExit = false;

	/**
	 * The first press shows a toast and arms the flag. A second press before the reset sends the
	 * home intent. Presses at 0 ms and 1500 ms go home, while presses at 0 ms and 2500 ms show the
	 * toast again.
	 */
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			// 回到桌面而不结束进程
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
	}

	/**
	 * Records the fragment that back handling asks while page 1 is shown.
	 */
	@Override
	public void setSelectedFragment(FragmentBbs backHandledFragment) {
		this.selectedFragment = backHandledFragment;
	}

}
