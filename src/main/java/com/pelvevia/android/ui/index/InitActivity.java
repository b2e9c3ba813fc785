/*
 * Runs the launch screen and decides where the app goes next. onCreate prepares a temporary folder
 * and posts message 1 to initComplete, which calls init(). init() reads push extras, then a worker
 * thread restores saved settings, refreshes the car and region databases, reads the cached user
 * and posts message 0. Message 0 then opens the guide, logs the cached user into the chat SDK
 * before opening the home screen, or opens the home screen directly. The activity fields and the
 * static CbbConfig fields carry the state between these steps.
 */
package com.pelvevia.android.ui.index;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelvevia.android.PelveviaApplication;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.DemoHXSDKHelper;
import com.pelvevia.android.ease.chatui.activity.ChatActivity;
import com.pelvevia.android.entity.ImUser;
import com.pelvevia.android.entity.Region;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CarDBManager;
import com.pelvevia.android.utils.CarSQLOperateImpl;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.DBManager;
import com.pelvevia.android.utils.DataCleanManager;
import com.pelvevia.android.utils.SQLOperateImpl;
import com.pelvevia.android.utils.Utility;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.util.EMLog;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.tencent.stat.StatService;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;

/**
 * 启动页
 * 判断是否第一次启动,是->引导页;否-主页面 || tab页
 */
public class InitActivity extends BaseActivity {

	/**
	 * Set from the launch extras; a non-null value marks a push launch, and goHome forwards it to
	 * the next screen.
	 */
	private ImUser user;
	/**
	 * Written by the worker thread in init() and read on the main thread only after message 0, so
	 * it is set before use.
	 */
	private String userStr = null;
	private boolean isPush = false;
	/**
	 * External storage when a card is present, otherwise the system root directory.
	 */
	private String Save_Path;
	/**
	 * Appended to Save_Path; on each launch the folder is emptied if present, and created if it
	 * does not exist.
	 */
	private String dirName = "/pelvevia/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		
		// Tapping the splash icon opens the fixed web address with ACTION_VIEW.
		findViewById(R.id.initIcon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://openbox.mobilem.360.cn/channel/getUrl?src=cp&app=360box ");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		DisplayMetrics dm = new DisplayMetrics();
		String appId = "YOUR_TENCENT_APP_ID";
		Tencent.createInstance(appId, this.getApplicationContext());
		StatService.trackCustomEvent(this, "onCreate", "");
		MobclickAgent.openActivityDurationTrack(false);
		// 设置为调试模式
		Log.LOG = true;

		// Message 1 is queued instead of calling init() directly, so the folder work below runs
		// first and init() runs after onCreate returns.
		initComplete.sendEmptyMessage(1);
		if (Utility.isHasSdcard()) {
			Save_Path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			Save_Path = Environment.getRootDirectory().getAbsolutePath();
		}
		File mTempFile = new File(Save_Path + dirName);
		if (mTempFile.exists()) {
			DataCleanManager.deleteFilesByDirectory(mTempFile);
		}
		// mkdir is tried only when the path is missing; if creation fails, a toast warns that
		// posting may not work.
		if (!mTempFile.exists() && !mTempFile.isDirectory()) {
			boolean result = mTempFile.mkdir();
			//用户没权限......提示
			if(!result){
				toast("无法创建临时文件夹,请检查车车包包是否有相应的权限(会影响到发帖功能)");
			}
		}
	}

	private void init() {
		// A serializable "user" extra is present when the launch comes from a push; without extras
		// isPush stays false.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			user = (ImUser) bd.getSerializable("user");
			if (user != null) {
				isPush = true;
			}
		}

		// Asset and database work runs off the main thread; message 0 hands control back to
		// initComplete on the main thread.
		new Thread(new Runnable() {
			public void run() {
				// The region JSON is copied from assets into preferences only once; later launches
				// keep the stored copy.
				if (!preferencesManager.contains("region")) {
					String str = getJson("region.txt");
					preferencesManager.write("region", str);
				} else {
					String str = preferencesManager.getString("region", "");
				}

				// Each flag is overwritten only when its key exists; otherwise the CbbConfig value
				// stays as it is.
				if (preferencesManager.contains("isFirstUse3.0")) {
					CbbConfig.isFirstUsing = preferencesManager.getBoolean("isFirstUse3.0", true);
				}
				if (preferencesManager.contains("isFirstUsingHelp")) {
					CbbConfig.isFirstUsingHelp = preferencesManager.getBoolean("isFirstUsingHelp", true);
				}
				if (preferencesManager.contains("loginType")) {
					CbbConfig.loginType = preferencesManager.getInt("loginType", 0);
				}

				initCarDb();
				initRegions();

				// An empty string means no cached login; case 0 treats that as a guest.
				userStr = preferencesManager.getString("cbbUser", "");
				initComplete.sendEmptyMessage(0);
			}
		}).start();
	}

	// 初始化本地车型数据库
	private void initCarDb() {
		// Asks the open database for its version and replaces it with the bundled copy when it is
		// older; e.g. version 2 with nowAppVersion 3 triggers a copy, and 3 with 3 does not.
		CarDBManager dbm = new CarDBManager(InitActivity.this);
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();

		CarSQLOperateImpl sqlo = new CarSQLOperateImpl();
		int version = sqlo.getVersionn(sql);
		if (version < CbbConfig.nowAppVersion) {
			dbm.copyDataBase();
		}

		dbm.closeDatabase();
	}

	/**
	 * Loads regions whose parent id is "0" as the top level and caches them under "0"; nothing is
	 * loaded when no database is returned.
	 */
	private void initRegions() {
		DBManager dbm = new DBManager(InitActivity.this);
		dbm.openDatabase();
		// 获取数据库
		SQLiteDatabase sql = dbm.getDatabase();
		if (sql != null) {
			SQLOperateImpl sqlo = new SQLOperateImpl();
			List<Region> parentList = sqlo.findByParentId(sql, "0");
			CbbConfig.regionListData.put("0", parentList);
			// 省, 市, 区县的平铺列表只填一次, 供地址显示与 ChooseAreaActivity 使用
			if (CbbConfig.provinces.isEmpty()) {
				CbbConfig.provinces.addAll(parentList);
				for (Region p : parentList) {
					// Counties are read from the finished cities list, so the cities loop must
					// complete first.
					CbbConfig.cities.addAll(sqlo.findByParentId(sql, p.getRegionId()));
				}
				for (Region c : CbbConfig.cities) {
					CbbConfig.counties.addAll(sqlo.findByParentId(sql, c.getRegionId()));
				}
			}
			dbm.closeDatabase();
		}
	}

	/**
	 * Clears the in-memory user at once, so checks made right after see no user, then wipes the
	 * saved login keys on a worker thread.
	 */
	private void clearUserInfo() {
		CbbConfig.user = null;
		new Thread(new Runnable() {
			public void run() {
				CbbConfig.user = null;
				CbbConfig.userObj = null;
				CbbConfig.COOKIE = null;
				CbbConfig.isLock = false;
				preferencesManager.write("cbbUser", "");
				preferencesManager.write("carInfo", "");
				preferencesManager.write("coverInfo", "");
				preferencesManager.write("articleInfo", "");
				preferencesManager.write("loginCookie", "");
				preferencesManager.write("time", 0L);
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	Handler initComplete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 starts init(); message 0 arrives when init()'s worker thread has finished.
			switch (msg.what) {
			// 初始化线程结束，后续操作
			case 0:
				// 设置Handler 定时器 跳转
				final int SPLASH_DISPLAY_LENGTH = 10;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							// The first-use flag takes priority over any cached user.
							if (CbbConfig.isFirstUsing) {
								goGuide();
							} else if (!TextUtils.isEmpty(userStr) && !userStr.equals("")) {

								// Extra fields in the cached JSON are ignored instead of failing;
								// other parse errors reach the catch and lead to the guide.
								_mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
								CbbConfig.user = _mapper.readValue(userStr, User.class);
								// 缓存用户无环信账号,清除后进入引导页
								if (TextUtils.isEmpty(CbbConfig.user.getImUserName())) {
									CbbConfig.isFirstUsing = true;
									CbbConfig.isFirstUsingHelp = true;
									clearUserInfo();
									goGuide();
									return;
								}

								// User type 2 sets isDarenUser, which goHome uses to pick the push
								// target.
								if (CbbConfig.user.getUserType() == 2) {
									CbbConfig.isDarenUser = true;
								}

								// The raw JSON is kept as well, next to the mapped User object.
								CbbConfig.userObj = new JSONObject(userStr);
								CbbConfig.COOKIE = preferencesManager.getString("loginCookie", "");
								sPrint("##init param");

								// 更新使用环信登陆的用户信息
								loginEase();
							} else {
								goHome();
							}
						} catch (Exception e) {
							// Any exception here, such as malformed cached JSON, opens the guide.
							sPrint("###get user cache error");
							e.printStackTrace();
							goGuide();
						}
					}
				}, SPLASH_DISPLAY_LENGTH);
				break;
			case 1:
				init();
				break;

			}
		}
	};

	@Override
	public void cancleRequest() {
		// 暂无请求
	}

	/**
	 * If the chat SDK is already logged in, goes home at once. Missing credentials or a failed
	 * login clear only the in-memory session, not the saved preferences, and still go home.
	 */
	private void loginEase() {
		// 调用sdk登录方法
		if (DemoHXSDKHelper.getInstance().isLogined()) {
			sPrint("环信已经登录成功");
			goHome();
		} else {
			final String username = CbbConfig.user.getImUserName();
			final String password = CbbConfig.user.getImUserPassword();
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				toast("自动登录失败");
				CbbConfig.user = null;
				CbbConfig.userObj = null;
				CbbConfig.COOKIE = null;
				CbbConfig.isLock = false;
				goHome();
				return;
			}
			EMChatManager.getInstance().login(username, password, new EMCallBack() {
				@Override
				public void onSuccess() {
					// The application keeps the chat credentials after a successful login.
					PelveviaApplication.getInstance().setUserName(username);
					PelveviaApplication.getInstance().setPassword(password);
					try {
						// A failure to load conversations is only printed and does not stop the
						// move to the home screen.
						EMChatManager.getInstance().loadAllConversations();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 更新当前用户的nickname 此方法的作用是在ios离线推送时能够显示用户nick
					boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(PelveviaApplication.currentUserNick);
					if (!updatenick) {
						EMLog.e("LoginActivity", "update current user nick fail");
					}

					sPrint("环信登录成功");
					goHome();
				}

				@Override
				public void onProgress(int progress, String status) {
				}

				@Override
				public void onError(int code, final String message) {
					// The error callback shows a toast and switches screens, so it runs that work
					// on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							toast("自动登录失败");
							sPrint("环信登录失败");
							CbbConfig.user = null;
							CbbConfig.userObj = null;
							CbbConfig.COOKIE = null;
							CbbConfig.isLock = false;
							goHome();
						}
					});
				}
			});
		}
	}

	/**
	 * 获取Asset下文件内容
	 * @param fileName
	 * @return
	 */
	private String getJson(String fileName) {

		// Lines are joined without separators. An IOException returns whatever was read so far,
		// possibly an empty string, and init() stores that.
		StringBuilder stringBuilder = new StringBuilder();
		try {
			BufferedReader bf = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));
			String line;
			while ((line = bf.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}

	/**
	 * finish() removes the launch screen, so Back does not return to it.
	 */
	private void goGuide() {
		Intent it = new Intent(InitActivity.this, UserGuideActivity.class);
		startActivity(it);
		overridePendingTransition(R.anim.appear, R.anim.disappear);
		finish();
	}

	private void goHome() {
		Intent it = new Intent();
		// For a push, the default target is MainActivity. A non-daren user goes to the chat screen
		// only when the push user's id matches drImUser's id, e.g. ids "5" and "7" stay on
		// MainActivity. Otherwise, with no drImUser set or for a daren user, the chat screen
		// opens.
		if (isPush) {
			it.setClass(InitActivity.this, MainActivity.class);
			// 非达人用户仅在推送来自达人客服时跳转至聊天页面,其余情况直接跳转至聊天页面
			if (CbbConfig.drImUser != null && !CbbConfig.isDarenUser) {
				if (CbbConfig.drImUser.getUserId().equals(user.getUserId())) {
					it.setClass(InitActivity.this, ChatActivity.class);
				}
			} else {
				it.setClass(InitActivity.this, ChatActivity.class);
			}

			Bundle bd = new Bundle();
			bd.putSerializable("user", user);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtras(bd);
		} else {
			it = new Intent(InitActivity.this, MainActivity.class);
		}
		startActivity(it);
		overridePendingTransition(R.anim.appear, R.anim.disappear);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pages are tracked by hand with paired start and end calls, because onCreate turns off
		// automatic activity tracking.
		MobclickAgent.onPageStart("引导页面"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("引导页面");
		MobclickAgent.onPause(this);
	}
}
