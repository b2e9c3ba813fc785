/*
 * Drives the home screen. On creation it reads the car database version and wires the views,
 * receivers and popup menu. It then fetches the home counters, the news title and the background
 * picture, builds the six-digit mileage picker and checks for a newer app version. Most server
 * calls go through HttpUtil.newJsonRequest with a tag, so cancleRequest can cancel them by tag,
 * and their callbacks write static state in CbbConfig (user, mileage range, request queue) that
 * other methods read back. The flags firstEnter, isRestart and isResume decide whether a getNumber
 * response replays the progress ring and the fading notice, while logout resets CbbConfig on a
 * worker thread and rebuilds the screen through a Handler.
 */
package com.pelvevia.android.ui.index;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvevia.android.PelveviaApplication;
import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.activity.ChatActivity;
import com.pelvevia.android.ease.chatui.activity.ChatAllHistoryFragment;
import com.pelvevia.android.ease.chatui.utils.CommonUtils;
import com.pelvevia.android.entity.BroadcastMsg;
import com.pelvevia.android.entity.ImUser;
import com.pelvevia.android.shared.AdviceActivity;
import com.pelvevia.android.shared.SharedActivity;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.ui.car.ChoseCarActivity;
import com.pelvevia.android.ui.car.MyCarActivity;
import com.pelvevia.android.ui.fault.PromptActivity;
import com.pelvevia.android.ui.fault.RemindActivity;
import com.pelvevia.android.ui.message.MessageActivity;
import com.pelvevia.android.ui.question.HelpMainActivity;
import com.pelvevia.android.ui.setting.SettingActivity;
import com.pelvevia.android.ui.update.DownloadService;
import com.pelvevia.android.ui.update.ICallbackResult;
import com.pelvevia.android.ui.user.MyBobooActivity;
import com.pelvevia.android.utils.ActivityUtil;
import com.pelvevia.android.utils.BadgeUtil;
import com.pelvevia.android.utils.CarDBManager;
import com.pelvevia.android.utils.CarSQLOperateImpl;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.HttpUtil.RequestBack;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.image.ImageUtility;
import com.pelvevia.android.utils.view.CircleProgressBar;
import com.pelvevia.android.utils.view.CustomDialog;
import com.pelvevia.android.utils.view.spinnerwheel.AbstractWheel;
import com.pelvevia.android.utils.view.spinnerwheel.OnWheelChangedListener;
import com.pelvevia.android.utils.view.spinnerwheel.adapters.NumericWheelAdapter;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.NotificationCompat;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EasyUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomepageActivity extends BaseActivity implements OnClickListener {

	/**
	 * Ring filled by startProgress to show where the current mileage sits between the minimum and
	 * maximum of the maintenance range.
	 */
	private CircleProgressBar circleProgressBar;
	public static final int MESSAGE_QUESTION = 1001;

	private List<SherlockFragment> mFragmentList;
	private MyFragmentBroadCastReceiver fragmentBroadCastReceiver;
	private PopupWindow popupWindow;
	/**
	 * When hasMessage is true, getMessage opens MessageActivity directly instead of requesting;
	 * when isMessage is true, a successful list request also opens it. init and
	 * MyBroadCastReceiver reset both to false, so in those paths getMessage only refreshes the
	 * title.
	 */
	private boolean isMessage = false;
	private boolean hasMessage = false;

	/**
	 * Static, so it is shared by every instance. The first back press sets it and a timer clears
	 * it 2000 ms later; a second press while it is still true leaves for the home screen.
	 */
	private static Boolean isExit = false; // 点击退出时使用
	// 异常提示
	private ImageView warningTip;
	// 提醒提示
	private ImageView promptTip;
	// 消息提示
	private ImageView messageTip;
	// 新增消息对话提示
	private ImageView newMsgTip;
	private ImageView titleSelf;
	private TextView menu_myboboo;
	// 抬头消息
	private TextView notice;
	private TextView dialogNoticeL;
	private TextView dialogNoticeR;
	// 小贴士 对话指导
	private Dialog guideDialog;
	private View guideView;
	private ImageView selfTip;
	private ImageView menuTip;
	// 是否已经车辆数据
	private boolean userCar = false;

	private LayoutInflater inflate;
	/**
	 * firstEnter or isRestart makes the next successful getNumber replay the ring and the weekday
	 * picture; isResume or isRestart makes it show the notice. getNumber then clears isRestart and
	 * sets isResume.
	 */
	private boolean firstEnter = true;
	private boolean isRestart = true;
	private boolean isResume = true;

	/**
	 * Shared fade objects; each new fade cancels the previous one of the same kind before
	 * starting.
	 */
	private AlphaAnimation mHideAnimation = null;
	private AlphaAnimation mShowAnimation = null;

	private ProgressDialog dialog;
	/**
	 * Set when the download service connects; the progress dialog's cancel button uses it.
	 */
	private DownloadService.DownloadBinder binder;
	// 今日故障数 和 症状数
	private int faultToday, symptomToday;
	private boolean isFaultRead, isSymptomRead;
	/**
	 * Copied from the getNumber response and forwarded to RemindActivity as extras; if either one
	 * is true, the prompt badge is shown.
	 */
	private boolean baoyangOper, mileageOper;
	// 局部软键盘选择里程
	private ImageView homePic;
	/**
	 * ge holds the units digit and each following wheel the next power of ten, up to shiwan for
	 * hundred-thousands, as setProess and updateMileage use them. Each wheel runs 0 to 9, so the
	 * picker covers 0 to 999999.
	 */
	private AbstractWheel ge, shi, bai, qian, wan, shiwan;
	/**
	 * Click sound played on wheel changes while isResume is true; music is the id returned by
	 * load.
	 */
	private SoundPool sp;
	private int music;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Configuration config = getResources().getConfiguration();
		int smallestScreenWidth = config.smallestScreenWidthDp;
		System.out.println("##" + smallestScreenWidth);

		// Set before any request so that the first getNumber response shows the notice.
		isResume = true;
		setContentView(R.layout.activity_main);
		inflate = LayoutInflater.from(getApplicationContext());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		WindowManager systemService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Screen size is kept in static CbbConfig fields for other screens to read.
		CbbConfig.screenWidth = metric.widthPixels;
		CbbConfig.screenHeight = metric.heightPixels;

		// init registers the receivers and issues the first requests, initNext binds the mileage
		// dialog views, and checkUpdate runs last.
		initCarDb();
		// 初始化三方插件
		init();
		// 初始化里程选择器
		initNext();
		// 检测是否有新的版本
		checkUpdate();
	}

	/**
	 * Opens the car database through CarDBManager only long enough to read its version into
	 * CbbConfig.carVersion, then closes it.
	 */
	private void initCarDb() {
		CarDBManager dbm = new CarDBManager(this);
		dbm.openDatabase();
		SQLiteDatabase sql = dbm.getDatabase();
		CarSQLOperateImpl sqlo = new CarSQLOperateImpl();
		CbbConfig.carVersion = sqlo.getVersionn(sql);
		dbm.closeDatabase();
	}

	/**
	 * Posts the installed versionName with deviceType 0 to /version/check under the tag
	 * verifyupdate. The download URL is stored in CbbConfig.apkUrl whenever data is present, for
	 * the download service to use. Network errors are ignored, and a missing package or a JSON
	 * error only prints a stack trace.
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
			RequestBack onBack = new RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode", 0);
					if (statusCode == 1) {
						JSONObject data = response.optJSONObject("data");
						if (data != null) {
							String code = data.optString("version");
							CbbConfig.apkUrl = data.optString("downloadUrl");
							int type = data.optInt("type");
							// A dialog appears only when the version strings differ and type is
							// not 0. This is a string comparison, so any difference counts; for
							// example, installed 3.1 with server 3.2 and type 1 gives the optional
							// dialog.
							if (!appVersion.equals(code) && type != 0) {
								showUpdateDialog(type);
							}
						}
					}
				}

				@Override
				public void onError(VolleyError ve) {

				}
			};
			HttpUtil.newJsonRequest(this, Method.POST, reqUrl, param, onBack, "verifyupdate");

		} catch (NameNotFoundException | JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Type 1 gives a dismissable prompt with a cancel button. Type 2 makes the dialog
	 * non-cancelable, with only the download button, and marks the update as forced. Any other
	 * type falls through with neither setting.
	 */
	private void showUpdateDialog(int type) {
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("检测到新版本");
		boolean isQiangzhi = false;
		switch (type) {
			case 1:
				builder.setMessage("立即更新?");
				isQiangzhi = false;
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
				break;
			case 2:
				builder.setCancelable(false);
				builder.setMessage("立即更新!");
				isQiangzhi = true;
				break;
			default:
				break;
		}
		// Copied to a final local so that the anonymous listener can read it.
		final boolean finalIsQiangzhi = isQiangzhi;
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// Starts the service so it runs on its own, then binds to it; the download itself
				// begins in conn.onServiceConnected.
				Intent it = new Intent(HomepageActivity.this, DownloadService.class);
				startService(it);
				bindService(it, conn, BIND_AUTO_CREATE);
				showProgressDialog(finalIsQiangzhi);
			}

		});
		builder.show();
	}

	/**
	 * 下载进度提示框
	 */
	private void showProgressDialog(final boolean isQiangzhi) {
		// A non-cancelable 0–100 bar that callback moves. Its cancel button stops the notification
		// and the download through binder and unbinds; on a forced update it also finishes this
		// activity.
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("提示");
		dialog.setMax(100);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				binder.cancelNotification();
				binder.cancel(true);
				unbindService(conn);
				if (isQiangzhi) {
					finish();
				}

			}
		});
		dialog.setMessage("正在下载安装包,请稍等!");
		dialog.show();
	}

	/**
	 * On connection it keeps the binder, registers callback for progress and starts the download,
	 * so the download begins only after binding completes.
	 */
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName arg0) {

		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			binder = (DownloadService.DownloadBinder) arg1;
			sPrint("服务启动!!!");
			binder.addCallback(callback);
			binder.start();
		}
	};

	/**
	 * Receives either the string "finish", which ends the whole process with System.exit(0), or an
	 * Integer percentage that moves the progress bar.
	 */
	private ICallbackResult callback = new ICallbackResult() {

		@Override
		public void OnBackResult(Object i) {
			if ("finish".equals(i)) {
				System.exit(0);
			} else {
				int s = (Integer) i;
				dialog.setProgress(s);
			}
		}
	};

	/**
	 * Binds the mileage dialog's buttons and labels, then builds six non-cyclic 0–9 wheels showing
	 * five rows each; setSound attaches MyWheelChangedListener to each.
	 */
	private void initNext() {
		findViewById(R.id.add_mileage).setOnClickListener(this);

		findViewById(R.id.home_dialog).setOnClickListener(this);
		findViewById(R.id.dialog_content).setOnClickListener(this);
		findViewById(R.id.home_dilogOk).setOnClickListener(this);
		findViewById(R.id.home_dilogCen).setOnClickListener(this);
		findViewById(R.id.home_dilogOk1).setOnClickListener(this);
		findViewById(R.id.home_dilogCen1).setOnClickListener(this);
		findViewById(R.id.home_pic).setOnClickListener(this);
		notice = (TextView) findViewById(R.id.home_notice);
		dialogNoticeL = (TextView) findViewById(R.id.dialog_noticeL);
		dialogNoticeR = (TextView) findViewById(R.id.dialog_noticeR);

		// Up to 10 streams on the system stream. The sound is loaded once here and played by its
		// id from MyWheelChangedListener.
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		music = sp.load(this, R.raw.sound, 1);
		ge = (AbstractWheel) findViewById(R.id.s1);
		ge.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
		ge.setCyclic(false);
		ge.setVisibleItems(5);

		shi = (AbstractWheel) findViewById(R.id.s2);
		shi.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
		shi.setCyclic(false);
		shi.setVisibleItems(5);
	
		bai = (AbstractWheel) findViewById(R.id.s3);
		bai.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
		bai.setCyclic(false);
		bai.setVisibleItems(5);

		qian = (AbstractWheel) findViewById(R.id.s4);
		qian.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
		qian.setCyclic(false);
		qian.setVisibleItems(5);

		wan = (AbstractWheel) findViewById(R.id.s5);
		wan.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
		wan.setCyclic(false);
		wan.setVisibleItems(5);
	
		shiwan = (AbstractWheel) findViewById(R.id.s6);
		shiwan.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
		shiwan.setCyclic(false);
		shiwan.setVisibleItems(5);
		
		
		setSound(ge);
		setSound(shi);
		setSound(bai);
		setSound(qian);
		setSound(wan);
		setSound(shiwan);

	}

	/**
	 * Fades the notice out over one second when the delayed message posted from showNotice
	 * arrives. Because it is created with the activity, the fade runs on the thread that owns the
	 * views.
	 */
	@SuppressLint("HandlerLeak")
	Handler noticeHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			setHideAnimation(notice, 1000);

		}
	};

	// 退出登录后重新初始化首页
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs after clearUserInfo's worker thread posts to this handler. Resetting firstEnter
			// makes the following getNumber replay the ring, and the badge is set from the stored
			// unReadMessage count alone.
			firstEnter = true;
			initUser();
			initViews();
			getNumber();
			int unRead = preferencesManager.getInt("unReadMessage", 0);
			BadgeUtil.getInstance(getApplicationContext()).sendBadgeNumber(unRead);
		}
	};

	/**
	 * Shows the notice only when it has text, a user is logged in and userCar is true. A running
	 * fade is cancelled first. The show fade then takes 1 s, a worker thread waits 5 s and posts
	 * to noticeHandler, and that handler fades the notice out over 1 s, about 7 s in all.
	 */
	private void showNotice() {
		if (!TextUtils.isEmpty(notice.getText()) && CbbConfig.user != null && userCar) {
			if (notice.getAnimation() != null) {
				notice.getAnimation().cancel();
				notice.setVisibility(View.GONE);
			}
			notice.setVisibility(View.VISIBLE);
			setShowAnimation(notice, 1000, new AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					new Thread() {
						public void run() {
							super.run();
							try {
								sleep(5000);
								noticeHandler.sendEmptyMessage(0);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();

				}

			});
		}

	}

	/**
	 * Attaches a fresh listener to each wheel; every listener recomputes the whole mileage, not
	 * just its own digit.
	 */
	private void setSound(AbstractWheel view) {
		MyWheelChangedListener listener = new MyWheelChangedListener();
		view.addChangingListener(listener);

	}


	/**
	 * Loads CbbConfig.nowMileage into the wheels digit by digit: 123456 gives ge 6, shi 5, bai 4,
	 * qian 3, wan 2 and shiwan 1, and values of one million or more lose their top digits. Callers
	 * clear isResume around this call so that any listener calls it causes stay silent.
	 */
	private void setProess() {
	
		ge.setCurrentItem(CbbConfig.nowMileage % 10);
		shi.setCurrentItem(CbbConfig.nowMileage / 10  % 10);
		bai.setCurrentItem(CbbConfig.nowMileage / 100 % 10);
		qian.setCurrentItem(CbbConfig.nowMileage / 1000 % 10);
		wan.setCurrentItem(CbbConfig.nowMileage / 10000 % 10);
		shiwan.setCurrentItem(CbbConfig.nowMileage / 100000 % 10);
		
		// Zero means no mileage has been recorded yet, so a prompt replaces the last-update text.
		if (CbbConfig.nowMileage != 0) {
			dialogNoticeL.setText("上次更新:" + CbbConfig.nowMileage + "km.");
			dialogNoticeR.setVisibility(View.GONE);
		} else {
			dialogNoticeL.setText("请参照爱车真实里程表,录入总里程数");
			dialogNoticeR.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the value from the wheels: ge 5, shi 4, bai 3, qian 2, wan 1 and shiwan 0 give
	 * 12345. Flag 1 comes from the main OK button, and a value below CbbConfig.nowMileage opens
	 * the second confirmation overlay instead of saving. Flag 2 comes from that overlay's OK
	 * button and always saves.
	 */
	private void updateMileage(int flag) {
		int one = ge.getCurrentItem();
		int two = shi.getCurrentItem();
		int three = bai.getCurrentItem();
		int four = qian.getCurrentItem();
		int five = wan.getCurrentItem();
		int six = shiwan.getCurrentItem();
		int mileage = (two  * 10 + one) + (three * 100) + (four * 1000) + (five * 10000)+(six*100000);

	
		if (flag == 1 && mileage < CbbConfig.nowMileage) {
			View content = findViewById(R.id.dialog_content);
			View content1 = findViewById(R.id.dialog_content1);
			// The overlay takes the main dialog's current height so that it covers the same area.
			LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, content.getHeight());
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			content1.setLayoutParams(layoutParams);
			findViewById(R.id.dialog_content1).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.home_dialog_notice)).//
					setText("请再次确认当前输入里程为" + mileage + "km,"//
							+ "系统将为你自动清除大于当前里程值的历史记录!!!");
		} else {
			// Posts the userId, the new value as metre and the old nowMileage as upperMileage
			// under the tag updateMileage. This path dereferences CbbConfig.user, so a logged-in
			// user is required.
			mDialog.show();
			String reqUrl = CbbConfig.BASE_URL + "/mileage/save/3.1";
			JSONObject params = new JSONObject();
			try {
				params.put("userId", CbbConfig.user.getUserId());
				params.put("metre", mileage);
				params.put("upperMileage", CbbConfig.nowMileage);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sPrint(params.toString());

			RequestBack onBack = new RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode", 0);
					if (statusCode == 1) {
						response.optJSONObject("data");
						String errorDesp = response.optString("errorDesp");
						if (!TextUtils.isEmpty(errorDesp) && !errorDesp.equals("null")) {
							toast(errorDesp);
						}

						findViewById(R.id.home_dialog).setVisibility(View.GONE);
						findViewById(R.id.dialog_content1).setVisibility(View.GONE);

						// On success both dialogs close and isResume is set, so the refreshed
						// getNumber shows the notice, and the ring replays.
						isResume = true;
						getNumber();
						startProgress();
					} else {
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
					// A non-null networkResponse means the server answered with an error status,
					// while null means no response arrived, so each case gets its own toast.
					if (ve.networkResponse != null) {
						toast("服务器正在保养");
					} else {
						toast("咦?网络连接失败,请检查网络");
					}
					mDialog.dismiss();
				}
			};

			HttpUtil.newJsonRequest(this, Method.POST, reqUrl, params, onBack, "updateMileage");
		}
	}

	/**
	 * 初始化相关
	 */
	private MyBroadCastReceiver broadCastReceiver;

	/**
	 * Order matters: intPopWindow must run before initUser, which writes the popup's menu_myboboo
	 * label. The unread-chat tip and getNumber run only when a user is logged in, but getMessage
	 * runs either way.
	 */
	private void init() {
		initViews();
		if (CbbConfig.user != null) {
			if (EMChatManager.getInstance().getUnreadMsgsCount() > 0) {
				newMsgTip.setVisibility(View.VISIBLE);
			}
			getNumber();
			userCar = CbbConfig.user.isUserCar();
		}
		isMessage = false;
		hasMessage = false;
		getMessage();

		// Listens for the fragmentMain action; MyBroadCastReceiver decides what each flag does.
		broadCastReceiver = new MyBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.fragmentMain");
		registerReceiver(broadCastReceiver, filter);

		intPopWindow();
		initUser();
		// 路径
		setPath();
		getHomePic();
	}

	/**
	 * Also runs from handler after logout, so it unregisters any earlier fragment receiver before
	 * registering a new one. It also creates the static Volley queue if missing, binds the home
	 * buttons and restores the news title that getMessage cached.
	 */
	private void initViews() {
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		if (fragmentBroadCastReceiver != null) {
			unregisterReceiver(fragmentBroadCastReceiver);
		}
		fragmentBroadCastReceiver = new MyFragmentBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HomepageActivity");

		registerReceiver(fragmentBroadCastReceiver, filter);

		circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);
		newMsgTip = (ImageView) findViewById(R.id.main_tip);
		warningTip = (ImageView) findViewById(R.id.home_warningTip);
		promptTip = (ImageView) findViewById(R.id.home_promptTip);
		messageTip = (ImageView) findViewById(R.id.home_messageTip);
		selfTip = (ImageView) findViewById(R.id.home_selfTip);
		homePic = (ImageView) findViewById(R.id.home_pic);

		findViewById(R.id.home_bbsBtn).setOnClickListener(this);
		findViewById(R.id.home_selfHelpBtn).setOnClickListener(this);
		findViewById(R.id.home_messageBtn).setOnClickListener(this);
		findViewById(R.id.home_promptBtn).setOnClickListener(this);
		findViewById(R.id.home_myCarBtn).setOnClickListener(this);
		findViewById(R.id.home_warningBtn).setOnClickListener(this);
		findViewById(R.id.title_selfBtn).setOnClickListener(this);

		((TextView) findViewById(R.id.title_text)).setText("车包包");
		String picText = preferencesManager.getString("messageText", "");
		if (!TextUtils.isEmpty(picText)) {
			((TextView) findViewById(R.id.home_message_title)).setText(picText);
		}

		getMessagePic();
	}

	/**
	 * One picture per weekday, indexed 0–6 by getMessagePic.
	 */
	private int[] messagePic = { R.drawable.message_1, R.drawable.message_2, R.drawable.message_3,
			R.drawable.message_4, R.drawable.message_5, R.drawable.message_6, R.drawable.message_7 };

	/**
	 * Picks the picture from today's DAY_OF_WEEK (Sunday 1 through Saturday 7). When the locale's
	 * week starts on Sunday the value drops by one and 0 becomes 7, so Monday maps to index 0 and
	 * Sunday to index 6. Otherwise Monday (2) maps to index 1 and Sunday (1) to index 0.
	 */
	private void getMessagePic() {
		Calendar calendar = Calendar.getInstance();
		Date trialTime = new Date();
		calendar.setTime(trialTime);
		Calendar now = Calendar.getInstance();
		boolean flag = (now.getFirstDayOfWeek() == Calendar.SUNDAY);
		int week_of_year = now.get(Calendar.DAY_OF_WEEK);
		if (flag)
			week_of_year--;
		if (week_of_year == 0)
			week_of_year = 7;
		((ImageView) findViewById(R.id.message_pic)).setImageResource(messagePic[week_of_year - 1]);
	}

	/**
	 * Reloads the home picture only when the server's backgroundImageId differs from the stored
	 * id. It prefers qiNiuImage and falls back to image when that is empty or the text "null". It
	 * shares the getMessageList tag, so cancelling that tag cancels this request too.
	 */
	private void getHomePic() {
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/background/detail";

		RequestBack onBack = new RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				sPrint(response.toString());
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					JSONObject data = response.optJSONObject("data");
					if (data != null) {
						int nowPicId = preferencesManager.getInt("imageId", 0);
						int serverPicId = data.optInt("backgroundImageId");
						// 如果ID不相同
						if (nowPicId != serverPicId) {
							String qiNiuImage = data.optString("qiNiuImage");
							if (!TextUtils.isEmpty(qiNiuImage) && !qiNiuImage.equals("null")) {
								ImageUtility.getHomeImage(qiNiuImage, homePic);
							} else {
								String qiNiuImage2 = data.optString("image");
								ImageUtility.getHomeImage(qiNiuImage2, homePic);
							}
							preferencesManager.write("iamgeID", serverPicId);
							preferencesManager.write("homeImg", data.optString("image"));
						}
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {

			}
		};

		HttpUtil
				.newJsonRequest(this, Method.POST, reqUrl, new JSONObject(), onBack,
						"getMessageList");
	}

	/**
	 * 循环播放
	 */
	private void runProgress(final CircleProgressBar progressView, final int max) {
		// Steps the bar up from 0 by 0.1 every 100 ms on a worker thread until it passes max, so
		// max 10 takes about 101 steps, roughly ten seconds.
		new Thread(new Runnable() {

			@Override
			public void run() {
				float progress = 0f;
				while (progress <= max) {
					progress += 0.1;
					progressView.setProgress(progress);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * 注册服务消息
	 */
	private MessageBroadcastReceiver msgReceiver;

	/**
	 * Registers for the chat library's new-message broadcast with priority 3, which lets this
	 * receiver consume it. Because initUser calls this each time it runs with a user, an earlier
	 * receiver is unregistered first.
	 */
	private void regesitService() {
		// 注册消息监听
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}
		msgReceiver = new MessageBroadcastReceiver(this);
		IntentFilter intentFilter = new IntentFilter(
				EMChatManager.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);
	}

	/**
	 * 获取信息列表
	 */
	private void getMessage() {
		// If hasMessage is set, it goes straight to the list screen. Otherwise it requests
		// /broadcastMsg/list with direction=1 and both ids 0, prefixed with uId when a user is
		// logged in, for example ?uId=42&direction=1&maxId=0&minId=0.
		if (hasMessage) {
			ActivityUtil.next(this, MessageActivity.class);
		} else {
			mDialog.show();
			String reqUrl = CbbConfig.BASE_URL + "/broadcastMsg/list";
			int maxId = 0;
			int minId = 0;
			String arg = "direction=1" + "&maxId=" + maxId + "&minId=" + minId;
			reqUrl += "?";
			if (CbbConfig.user != null) {
				reqUrl += ("uId=" + CbbConfig.user.getUserId() + "&");
			}
			reqUrl += arg;
			sPrint("Get msg list url:" + reqUrl);

			RequestBack onBack = new RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					sPrint(response.toString());
					int statusCode = response.optInt("statusCode", 0);
					if (statusCode == 1) {
						try {
							JSONObject data = response.optJSONObject("data");
							JSONArray newData = data.optJSONArray("broadcastMsgList");
							// An empty list keeps the current title. Otherwise the first entry's
							// cover title, passed through Utility.ToDBC and stringFilter, becomes
							// the title and is cached under messageText for initViews.
							if (newData.length() > 0) {
								List<BroadcastMsg> temp = _mapper.readValue(newData.toString(),
										new TypeReference<List<BroadcastMsg>>() {
										});

								if (temp == null || temp.size() < 0) {
									toast("暂无资讯");
									return;
								}
								String picText = temp.get(0).getCoverTitle();
								picText = Utility.stringFilter(Utility.ToDBC(picText));

								((TextView) findViewById(R.id.home_message_title))
										.setText(picText);
								preferencesManager.write("messageText", picText);
								if (isMessage) {
									ActivityUtil.next(HomepageActivity.this,
											MessageActivity.class);
								}
							}
						} catch (IOException e) {

							e.printStackTrace();
						}
					} else {
						String errMsg = response.optString("errorDesp", "");
						if (!TextUtils.isEmpty(errMsg.trim())) {
							toast(errMsg);
						} else {
							toast("服务器正在保养");
						}
						// Failure clears hasMessage so that the next call requests the list again.
						hasMessage = false;
					}
					mDialog.dismiss();
				}

				@Override
				public void onError(VolleyError ve) {
					hasMessage = false;
					if (ve.networkResponse != null) {
						toast("服务器正在保养");
					} else {
						toast("咦?网络连接失败,请检查网络");
					}
					mDialog.dismiss();
				}
			};

			HttpUtil.newJsonRequest(this, Method.GET, reqUrl, new JSONObject(), onBack,
					"getMessageList");
		}
	}

	/**
	 * 获取提示相关的数据
	 */
	private void getNumber() {
		// Refreshes the home counters for the current user under the tag getNumber, sending an
		// empty body when no one is logged in. Both badges are hidden up front so stale values do
		// not stay on screen while the request runs.
		mDialog.show();
		warningTip.setVisibility(View.INVISIBLE);
		promptTip.setVisibility(View.INVISIBLE);
		String reqUrl = CbbConfig.BASE_URL + "/statistics/getNumber/3.1";
		JSONObject params = new JSONObject();
		if (CbbConfig.user != null) {
			try {
				params.put("userId", CbbConfig.user.getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		RequestBack onBack = new RequestBack() {

			@Override
			public void onSuccess(JSONObject response) {
				sPrint(response.toString());
				int statusCode = response.optInt("statusCode", 0);
				if (statusCode == 1) {
					try {
						JSONObject data = response.optJSONObject("data");
						// Missing fields read as 0 or false through optInt and optBoolean. A
						// missing data object throws inside the try, and the catch leaves the
						// earlier state in place.
						faultToday = data.optInt("faultToday");
						symptomToday = data.optInt("symptomToday");
						int userCarMileage = data.optInt("userCarMileage");
						int userCarMileageMin = data.optInt("userCarMileageMin");
						int userCarMileageMax = data.optInt("userCarMileageMax");
						int upperMileage = data.optInt("upperMileage");
						int userCarMileageTime = data.optInt("userCarMileageTime");
						baoyangOper = data.optBoolean("baoyangOper");
						mileageOper = data.optBoolean("mileageOper");
						boolean messageOper = data.optBoolean("messageOper");
						userCar = data.optBoolean("userCar");
						boolean isFaultRead = data.optBoolean("faultRead");
						boolean isSymptomRead = data.optBoolean("symptomRead");

						dialogNoticeL.setText("上次更新:" + CbbConfig.nowMileage + "km.");
						// The new userCar value is written into both the user object and userObj,
						// and saveUserInfo persists it.
						if (CbbConfig.user != null) {
							CbbConfig.userObj.put("userCar", userCar);
							CbbConfig.user.setUserCar(userCar);
							CbbConfig.saveUserInfo(preferencesManager);
						}
						// The mileage range is static state that startProgress, setProess and the
						// wheel listener read.
						CbbConfig.maxMileage = userCarMileageMax;
						CbbConfig.minMileage = userCarMileageMin;
						CbbConfig.nowMileage = userCarMileage;
						CbbConfig.upperMileage = upperMileage;

						warningTip.setVisibility(View.INVISIBLE);
						promptTip.setVisibility(View.INVISIBLE);
						selfTip.setVisibility(View.GONE);
						menuTip.setVisibility(View.GONE);
						// 故障提示
						if (faultToday > 0 || symptomToday > 0) {
							warningTip.setVisibility(View.VISIBLE);
						}
						if (baoyangOper || mileageOper) {
							promptTip.setVisibility(View.VISIBLE);
						}
						if (messageOper) {
							selfTip.setVisibility(View.VISIBLE);
							menuTip.setVisibility(View.VISIBLE);
						}
						// upper is the distance driven since the previous recorded update; the
						// notice text is rebuilt only when it is not negative.
						int upper = CbbConfig.nowMileage - CbbConfig.upperMileage;
						float f = CbbConfig.maxMileage - CbbConfig.minMileage;

						if (upper >= 0) {
							String baoyang;
							if (CbbConfig.upperMileage > 0) {
								baoyang = "距离上次更新行驶" + upper + "km,";
							} else {
								baoyang = "输入里程" + upper + "km,";
							}
							// mileageNext is the distance left to the range maximum. Example: now
							// 12000, previous 10000, range 5000–15000 and days 9999 give the
							// since-update text for 2000 km followed by 3000 km remaining. A range
							// of 0–0 means there is no interval, so only the current mileage or
							// the never-updated message is shown.
							int mileageNext = CbbConfig.maxMileage - CbbConfig.nowMileage;
							// 没有保养区间
							if (CbbConfig.minMileage == 0 && CbbConfig.maxMileage == 0) {
								if (CbbConfig.nowMileage == 0) {
									baoyang = "你从未更新里程,无法获取保养项目";
								} else {

									baoyang = "当前里程为:" + Math.abs(CbbConfig.nowMileage) + "km";
								}
							} else// 已超过保养里程
							if (mileageNext < 0) {
								baoyang += ("该保养了,已超过" + Math.abs(mileageNext) + "km");
							} else if (mileageNext == 0) {
								baoyang += "该保养了";
							} else if (userCarMileageTime < 0) {
								baoyang += ("该保养了,已超过" + Math.abs(userCarMileageTime) + "天");
							} else if (userCarMileageTime == 0) {
								baoyang += "该保养了";
							} else if (userCarMileageTime != 9999) {
								baoyang += "保养剩余" + mileageNext + "km" + "或" + userCarMileageTime + "天";
							} else if (CbbConfig.nowMileage > 0) {
								baoyang += "保养剩余" + mileageNext + "km";
							} else if (CbbConfig.nowMileage == 0) {
								baoyang += "你从未更新里程,无法获取保养项目";
							}
							notice.setText(baoyang);
						}
						// Only the first response after entry, logout, a receiver refresh or a
						// restart replays the ring and picture; firstEnter is then cleared so
						// later refreshes leave the ring still.
						if (firstEnter || isRestart) {
							startProgress();
							firstEnter = false;
							getMessagePic();
						}
						// onResume clears isResume before calling, so returning to this screen
						// does not show the notice again; the flag is set afterwards for the next
						// caller.
						if (isResume || isRestart) {
							showNotice();
						}
						isResume = true;
						isRestart = false;

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mDialog.dismiss();
			}

			@Override
			public void onError(VolleyError ve) {
				mDialog.dismiss();
			}
		};

		HttpUtil.newJsonRequest(this, Method.POST, reqUrl, params, onBack, "getNumber");
	}

	/**
	 * 初始化信鸽服务
	 */
	private void initPush() {
		// Unregisters first and then registers again, binding the user id as the account when a
		// user is logged in and registering without one otherwise. Both outcomes are only logged.
		XGPushManager.unregisterPush(getApplicationContext());
		XGIOperateCallback callback = new XGIOperateCallback() {

			@Override
			public void onSuccess(Object arg0, int arg1) {
				sPrint("成功" + arg0 + "-" + arg1);

			}

			@Override
			public void onFail(Object arg0, int arg1, String arg2) {

				sPrint("失败" + arg0 + "-" + arg1 + "--" + arg2);
			}

		};
		if (CbbConfig.user != null) {
			XGPushManager.registerPush(getApplicationContext(),
					String.valueOf(CbbConfig.user.getUserId()), callback);
		} else {
			XGPushManager.registerPush(getApplicationContext(), callback);
		}
	}

	@SuppressLint("SdCardPath")
	private void setPath() {
		// Stores the app's cache, database, files and shared-preferences directories in CbbConfig
		// for other code to read.
		Context cont = getApplicationContext();
		CbbConfig.cacheDir = cont.getCacheDir();
		CbbConfig.databaseDir = cont.getDatabasePath("database");
		CbbConfig.filesDir = cont.getFilesDir();
		CbbConfig.shareDir = new File("/data/data/" + getPackageName() + "/shared_prefs");
	}

	/**
	 * 新点击消息
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent carrying conflict=true signals that the account is signed in elsewhere, which
		// forces a logout.
		if (intent.getBooleanExtra("conflict", false)) showConflictDialog();

	}

	/**
	 * 登出
	 */
	private void doLogout() {
		// Reads CbbConfig.user's id; if that throws, the catch only closes the progress dialog.
		// The request sends the cookie headers from Utility.setCookie and uses the shared retry
		// policy. On statusCode 1 it logs out of chat through the application and then calls
		// clearUserInfo; any other status leaves the user signed in.
		if (CbbConfig.requestQueue == null) {
			CbbConfig.requestQueue = Volley.newRequestQueue(this);
		}
		JSONObject jsonParam = new JSONObject();
		try {

			jsonParam.put("userId", CbbConfig.user.getUserId());
			sPrint("logout:" + CbbConfig.BASE_URL + "/user/logOut");
			JsonObjectRequest logoutReq = new JsonObjectRequest(Request.Method.POST,
					CbbConfig.BASE_URL + "/user/logOut", jsonParam,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							mDialog.dismiss();
							int statusCode = response.optInt("statusCode", 0);
							if (statusCode == 1) {
								sPrint("###log out suc:" + response.toString());
								PelveviaApplication.getInstance().logout(new EMCallBack() {

									@Override
									public void onSuccess() {
										clearUserInfo();
										Bundle bd = new Bundle();
										bd.putBoolean("logout", true);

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
							mDialog.dismiss();
							if (ve.networkResponse != null) {
								toast("服务器正在保养");
							} else {
								toast("咦?网络连接失败,请检查网络");
							}

						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return Utility.setCookie();
				}
			};

			logoutReq.setRetryPolicy(CbbConstants.retryPolicy);
			mDialog.show();
			CbbConfig.requestQueue.add(logoutReq);
		} catch (Exception e) {
			e.printStackTrace();
			mDialog.dismiss();
		}
	}

	/**
	 * 清除之前用户登录信息
	 */
	private void clearUserInfo() {
		// The user is set to null at once on the calling thread so that code running meanwhile
		// sees the logged-out state. The rest, including the third-party sign-outs and the wiped
		// preference keys, runs on a worker thread that finally posts to handler, so the screen is
		// rebuilt on the main thread.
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
				firstEnter = true;
				// 第三方退出
				SocializeClientListener listener = new SocializeClientListener() {

					@Override
					public void onStart() {

					}

					@Override
					public void onComplete(int arg0, SocializeEntity arg1) {

					}
				};

				if (CbbConfig.mController == null) {
					CbbConfig.mController = UMServiceFactory
							.getUMSocialService("com.umeng.login");
				}
				// Only login types 2 and 4 have an OAuth grant to delete here; every other type
				// skips this step.
				switch (CbbConfig.loginType) {
					case 2:
						CbbConfig.mController.deleteOauth(getApplicationContext(),SHARE_MEDIA.SINA , listener);
						break;
					case 4:
						CbbConfig.mController.deleteOauth(getApplicationContext(), SHARE_MEDIA.WEIXIN,
								listener);
						break;
				}
				try {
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
				if (CbbConfig.globalTencentObj != null
						&& CbbConfig.globalTencentObj.isSessionValid()) {
					CbbConfig.globalTencentObj.logout(getApplicationContext());
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * 显示帐号在别处登录dialog
	 */
	private void showConflictDialog() {
		// Despite the name, shows only a toast before logging out.
		toast("你的账户在其他地方登录,请重新登录");
		doLogout();

	}

	/**
	 * 初始化用户信息
	 */
	private void initUser() {
		// Re-registers push on every call. Logged out, it shows the default head image, labels the
		// popup entry for login and clears isDarenUser. Logged in, it loads the head image from
		// its URL unless the URL is empty or contains the default image path, then registers the
		// chat receiver.
		initPush();
		titleSelf = (ImageView) findViewById(R.id.title_self);
		if (CbbConfig.user == null) {

			titleSelf.setImageResource(R.drawable.home_self);
			menu_myboboo.setText("登录");
			CbbConfig.isDarenUser = false;
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.setMargins(0, 0, 5, 0);
		} else {
			String curPicUrl = CbbConfig.user.getHeadImage();
			if (TextUtils.isEmpty(curPicUrl)) {
				titleSelf.setImageResource(R.drawable.user_default);
			} else {
				if (curPicUrl.contains("/headImage/defaultHeadImage_97x97.png")) {
					titleSelf.setImageResource(R.drawable.user_default);
				} else {
					ImageUtility.getHeadImage(curPicUrl, titleSelf);
				}
			}
			menu_myboboo.setText("我的包包");
			// 注册监听
			regesitService();

		}

	}

	/**
	 * Result回调地址
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 101 refreshes the user header and closes the popup. Result 50 reports, through
		// the diff extra, the distance driven since the last update. Result 10 reopens the guide
		// at its second step and replays the ring unless the request code was 20, the car picker
		// started from guide_oneNext.
		if (resultCode == 101) {
			initUser();
			popupWindow.dismiss();

		} else if (resultCode == 50) {
			// data must be non-null for result 50, since getIntExtra is called on it directly.
			int diff = data.getIntExtra("diff", 0);
			toast("距离上次更新，行驶" + diff + "km.");
			startProgress();
		} else if (resultCode == 10) {
			if (guideDialog == null) {
				guideView = inflate.inflate(R.layout.guide_layout, null);
				guideDialog = new Dialog(this, R.style.Transparent);
				guideDialog.setCancelable(false);
				guideView.findViewById(R.id.guide_oneNext).setOnClickListener(this);
				guideView.findViewById(R.id.guide_twoNext).setOnClickListener(this);
				guideView.findViewById(R.id.guide_done).setOnClickListener(this);
				guideView.getBackground().setAlpha(180);
				guideDialog.setContentView(guideView);
			}

			guideView.findViewById(R.id.guide_one).setVisibility(View.GONE);
			guideView.findViewById(R.id.guide_two).setVisibility(View.VISIBLE);
			guideDialog.show();
			if (requestCode != 20) {
				startProgress();
			}

		}
	}

	/**
	 * 启动动画
	 */
	private void startProgress() {
		// A two-stage animation. It first runs from the current value up to 100 over 1 s, then
		// from there to where nowMileage sits in the min–max range: now 7500 with range 5000–10000
		// gives 50. A value below the minimum is clamped to 0, a zero maximum leaves 0, and the
		// ring resets to 0 first when no mileage is recorded.
		if (CbbConfig.nowMileage == 0) {
			circleProgressBar.setProgress(0);
		}
		float progress = circleProgressBar.getProgress();
		ObjectAnimator animator = ObjectAnimator.ofFloat(circleProgressBar, "progress", progress, 100);
		animator.setDuration(1000);
		animator.start();

		animator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				float progress = 0;

				if (CbbConfig.maxMileage != 0)
					progress = (float) (CbbConfig.nowMileage - CbbConfig.minMileage)
							/ (float) (CbbConfig.maxMileage - CbbConfig.minMileage) * 100;

				float progress2 = circleProgressBar.getProgress();

				if (progress < 0)
					progress = 0;

				ObjectAnimator animator = ObjectAnimator.ofFloat(circleProgressBar, "progress",
						progress2, progress);
				animator.setDuration(1000);

				animator.start();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
	}

	/**
	 * After a guide step fades out, flag 1 swaps step one for step two and flag 2 swaps step two
	 * for step three, each new step fading in over 1 s.
	 */
	private class MyAnimationListener implements AnimationListener {
		int flag;

		public MyAnimationListener(int flag) {
			this.flag = flag;
		}

		// 当动画开始时回调
		@Override
		public void onAnimationStart(Animation animation) {
		}

		// 当动画重复执行时回调
		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		// 当动画结束时回调
		@Override
		public void onAnimationEnd(Animation animation) {

			switch (flag) {
				case 1:
					// 清除动画效果
					guideView.findViewById(R.id.guide_one).clearAnimation();
					// 隐藏第一个提示框
					guideView.findViewById(R.id.guide_one).setVisibility(View.GONE);
					// 显示第二个提示框
					guideView.findViewById(R.id.guide_two).setVisibility(View.VISIBLE);
					setShowAnimation(guideView.findViewById(R.id.guide_two), 1000);
					break;
				case 2:
					// 清除动画效果
					guideView.findViewById(R.id.guide_two).clearAnimation();
					// 隐藏第二个提示框
					guideView.findViewById(R.id.guide_two).setVisibility(View.GONE);
					// 显示第三个提示框
					guideView.findViewById(R.id.guide_three).setVisibility(View.VISIBLE);
					setShowAnimation(guideView.findViewById(R.id.guide_three), 1000);
					break;

			}
		}
	}

	/**
	 * content视图change
	 */
	class MyFragmentBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Flag 0, also the default, reloads the user header and the counters; flag 1 reloads
			// only the counters. Both set firstEnter so the ring replays.
			int flag = arg1.getIntExtra("flag", 0);
			switch (flag) {
				case 0:
					firstEnter = true;
					initUser();
					getNumber();
					break;
				case 1:
					firstEnter = true;
					getNumber();
					break;

			}
		}

	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Flag 1, also the default, refreshes the news title and shows the message badge; flag
			// 2 only sets isRestart for the next getNumber.
			int flag = intent.getIntExtra("flag", 1);
			switch (flag) {
				case 1:
					isMessage = false;
					hasMessage = false;
					getMessage();
					messageTip.setVisibility(View.VISIBLE);
					break;
				case 2:
					isRestart = true;
					break;

			}
		}

	}

	private void showGuideDialog(int page) {
		// Page 0 always rebuilds the dialog and shows it from step one. Pages 1 and 2 reuse it and
		// fade the current step out, handing over to MyAnimationListener; if no dialog exists yet,
		// it is built and shown first.
		if (guideDialog == null || page == 0) {
			guideView = inflate.inflate(R.layout.guide_layout, null);
			guideDialog = new Dialog(this, R.style.Transparent);
			guideDialog.setCancelable(false);
			guideView.findViewById(R.id.guide_oneNext).setOnClickListener(this);
			guideView.findViewById(R.id.guide_twoNext).setOnClickListener(this);
			guideView.findViewById(R.id.guide_done).setOnClickListener(this);
			guideView.getBackground().setAlpha(180);
			guideDialog.setContentView(guideView);

			guideDialog.show();
		}
		if (page == 1) {
			setHideAnimation(guideView.findViewById(R.id.guide_one), 1000, new MyAnimationListener(1));
		}
		if (page == 2) {
			setHideAnimation(guideView.findViewById(R.id.guide_two), 1000, new MyAnimationListener(2));
		}

	}

	private void intPopWindow() {
		// Builds the title-bar menu once. The background drawable is set so that outside touches
		// can dismiss the window, and menu_myboboo and menuTip are kept for initUser and getNumber
		// to update.
		View popView = inflate.inflate(R.layout.home_menudialog, null);
		popupWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();

		menu_myboboo = (TextView) popView.findViewById(R.id.menu_myboboo);
		popView.findViewById(R.id.menu_my).setOnClickListener(this);
		popView.findViewById(R.id.menu_suggestion).setOnClickListener(this);
		popView.findViewById(R.id.menu_shared).setOnClickListener(this);
		popView.findViewById(R.id.menu_option).setOnClickListener(this);

		menuTip = (ImageView) popView.findViewById(R.id.menu_selfTip);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// init always registers these two receivers, so they are unregistered unconditionally;
		// msgReceiver exists only after initUser has run with a user.
		unregisterReceiver(fragmentBroadCastReceiver);
		unregisterReceiver(broadCastReceiver);
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// After the first entry, each return sets the app badge from the chat unread count alone,
		// hides the notice, and shows the message badge when the stored unReadMessage count is
		// positive.
		if (!firstEnter) {
			int unReadChat = EMChatManager.getInstance().getUnreadMsgsCount();
			int unReadMessage = preferencesManager.getInt("unReadMessage", 0);
			int unRead = unReadChat;
			BadgeUtil.getInstance(getApplicationContext()).sendBadgeNumber(unRead);
			notice.clearAnimation();
			notice.setVisibility(View.GONE);
			if (unReadMessage > 0) {
				messageTip.setVisibility(View.VISIBLE);
			} else {
				messageTip.setVisibility(View.INVISIBLE);
			}
		}
		if (CbbConfig.user != null) {
			if (EMChatManager.getInstance().getUnreadMsgsCount() > 0) {
				newMsgTip.setVisibility(View.VISIBLE);
			} else {
				newMsgTip.setVisibility(View.GONE);
			}
			// With a user, getNumber runs with isResume false so the notice stays hidden on a
			// plain return.
			isResume = false;
			getNumber();

		}
		// Page and session tracking, paired with the calls in onPause.
		MobclickAgent.onPageStart("主页");

		MobclickAgent.onResume(this);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop's worker thread writes this flag. False means the app had left the foreground, so
		// the ring restarts from 0 and the version check runs again.
		boolean isCurrentRunningForeground = preferencesManager.getBoolean(
				"isCurrentRunningForeground", false);
		if (!isCurrentRunningForeground) {
			isRestart = true;
			circleProgressBar.setProgress(0);
			checkUpdate();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Sleeps for 1 s before checking, then records on a separate thread whether the app is
		// still in the foreground, for onRestart to read.
		try {
			Thread.sleep(1000);
			new Thread() {
				public void run() {
					boolean isCurrentRunningForeground = Utility
							.isRunningForeground(getApplicationContext());
					preferencesManager.write("isCurrentRunningForeground",
							isCurrentRunningForeground);
				}
			}.start();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("主页");
		MobclickAgent.onPause(this);
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View view) {
		// Most feature buttons share one gate: with no user they open login with request 101, with
		// a user but no car they show the guide dialog, and only otherwise do they open the
		// feature.
		Intent intent = null;
		switch (view.getId()) {
			case R.id.home_myCarBtn:
				if (CbbConfig.user == null) {
					intent = new Intent(this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				} else {
					// 判断用户是否已经有成车
					if (userCar) {
						intent = new Intent(this, MyCarActivity.class);
						startActivityForResult(intent, 10);
					} else {// 没有则提示
						showGuideDialog(0);
					}
				}
				break;
			case R.id.home_pic:
				if (CbbConfig.user == null) {
					intent = new Intent(this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				} else {
					if (!userCar) {// 没有则提示
						showGuideDialog(0);
					} else {
						showNotice();
					}
				}

				break;
			case R.id.title_selfBtn:
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					initUser();
					popupWindow.showAsDropDown(findViewById(R.id.title_self), 0, 20);
				}
				break;
			case R.id.home_warningBtn:
				if (CbbConfig.user == null) {
					intent = new Intent(this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				} else {
					if (!userCar) {
						showGuideDialog(0);
					} else {
						intent = new Intent(this, PromptActivity.class);
						intent.putExtra("faultToday", faultToday);
						intent.putExtra("symptomToday", symptomToday);
						startActivity(intent);
					}
				}
				break;
			case R.id.home_promptBtn:
				if (CbbConfig.user == null) {
					intent = new Intent(this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				} else {
					if (!userCar) {// 没有则提示
						showGuideDialog(0);
					} else {
						intent = new Intent(this, RemindActivity.class);
						intent.putExtra("baoyangOper", baoyangOper);
						intent.putExtra("mileageOper", mileageOper);
						startActivity(intent);
					}
				}
				break;
			case R.id.add_mileage:// 添加里程
				if (CbbConfig.user == null) {
					intent = new Intent(this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				} else {
					if (!userCar) {// 没有则提示
						showGuideDialog(0);
					} else {
						// isResume is cleared while setProess moves the wheels so they make no
						// sound, and OK stays disabled and grey until a wheel changes.
						isResume = false;
						setProess();

							findViewById(R.id.home_dilogOk).setEnabled(false);
							((TextView) findViewById(R.id.home_dilogOk)).
									setTextColor(getResources().getColor(R.color.grey_E5E5E5));
							findViewById(R.id.home_dialog).setVisibility(View.VISIBLE);
							isResume = true;

					}
				}
				break;
			case R.id.home_messageBtn:
				ActivityUtil.next(this, MessageActivity.class);
				break;
			case R.id.home_selfHelpBtn:

				// Daren users go to the chat history list; other users with unread chat go to the
				// chat with CbbConfig.drImUser through getDrChat, and everyone else goes to the
				// help screen.
				if (CbbConfig.isDarenUser) {
					ActivityUtil.next(this, ChatAllHistoryFragment.class);
				} else {
					// 有消息提示
					if (EMChatManager.getInstance().getUnreadMsgsCount() > 0) {
						getDrChat();

					} else {
						ActivityUtil.next(this, HelpMainActivity.class);
					}
				}
				break;

			case R.id.guide_oneNext:
				intent = new Intent(this, ChoseCarActivity.class);
				// Request 20 marks the car picker, so the result-10 branch of onActivityResult
				// skips startProgress.
				startActivityForResult(intent, 20);
				guideDialog.dismiss();
				break;
			case R.id.guide_done:
				guideDialog.dismiss();

				break;
			case R.id.guide_twoNext:
				guideDialog.dismiss();
				isResume = false;
				setProess();
				findViewById(R.id.home_dilogOk).setEnabled(false);
				((TextView) findViewById(R.id.home_dilogOk)).setTextColor(getResources().getColor(R.color.grey_E5E5E5));
				findViewById(R.id.home_dialog).setVisibility(View.VISIBLE);
				isResume = true;

				break;
			case R.id.menu_my:
				if (CbbConfig.user == null) {
					intent = new Intent(this, LoginRegisterActivity.class);
					startActivityForResult(intent, 101);
				} else {
					ActivityUtil.next(this, MyBobooActivity.class);// 我的包包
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
				String content = "一款全免费的智能化移动养车与社交平台，车友的养车神器，简单得只需一键输入里程，即可获得爱车在相应里程阶段可能发生的故障以及解决方法，提醒最科学的保养周期，建议最合理的维修方案。紧急情况下还可以在线求助包包大神，帮助车友：预防安全隐患、拒绝小病大修、杜绝过度保养。最终实现阳光下的车生活！\n";
				bundle.putString("content", content);
				String title = "车包包，砍掉一切冤枉开支！";
				bundle.putString("title", title);
				bundle.putInt("picId", R.drawable.shared);
				bundle.putString("type", "recommendToFriends");
				// Opens the share screen with the recommendation text and picture, using request
				// code 601 and fade transitions.
				ActivityUtil.next(this, SharedActivity.class, bundle, 601, R.anim.abc_fade_in,
						R.anim.abc_fade_out);
				break;
			case R.id.menu_option:
				ActivityUtil.next(this, SettingActivity.class);
				popupWindow.dismiss();
				break;

			case R.id.home_dilogCen:
				findViewById(R.id.home_dialog).setVisibility(View.GONE);

				break;
			case R.id.home_dilogOk:
				// The first confirmation may divert to the second overlay when the value is lower;
				// see updateMileage.
				updateMileage(1);
				break;
			case R.id.home_dilogOk1:
				updateMileage(2);
				break;
			case R.id.home_dilogCen1:
				findViewById(R.id.dialog_content1).setVisibility(View.GONE);

				break;
		}
	}

	/**
	 * Opens chat with the cached CbbConfig.drImUser under request code 21 and hides the
	 * new-message tip.
	 */
	private void toCharIntent() {
		Bundle bd = new Bundle();
		bd.putSerializable("user", CbbConfig.drImUser);
		ActivityUtil.next(this, ChatActivity.class, bd, 21);
		newMsgTip.setVisibility(View.GONE);
	}

	/**
	 * 获取达人聊天
	 */
	private void getDrChat() {
		// Reuses CbbConfig.drImUser once it has been chosen. Otherwise it fetches the daren list
		// and keeps the users with the lowest offlineMsgCount, so counts 3, 1, 1 keep the last
		// two. One of them is picked at random and cached with its ids and the current time in
		// preferences, and then the chat opens.
		if (CbbConfig.drImUser != null) {
			toCharIntent();
		} else {
			mDialog.show();
			String reqUrl = CbbConfig.BASE_URL + "/user/darenList";
			sPrint(reqUrl);
			RequestBack onBack = new RequestBack() {

				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode", 0);
					if (statusCode == 1) {
						try {
							JSONArray data = response.optJSONArray("data");
							List<ImUser> temp = _mapper.readValue(data.toString(),
									new TypeReference<List<ImUser>>() {
									});
							List<ImUser> userList = new ArrayList<ImUser>();
							for (int i = 0; i < temp.size(); i++) {
								ImUser user = temp.get(i);
								if (i == 0) {
									userList.add(user);
								} else {
									// Counts arrive as strings and are parsed with
									// Integer.parseInt before comparing.
									int tempCount = Integer.parseInt(user.getOfflineMsgCount());
									int userCount = Integer.parseInt(userList.get(0)
											.getOfflineMsgCount());
									if (userCount == tempCount) {
										userList.add(user);
									} else if (userCount > tempCount) {
										userList.clear();
										userList.add(user);
									}
								}
							}
							mDialog.dismiss();
							if (userList.size() != 0) {
								int count = userList.size() - 1;
								if (count == 0) {
									CbbConfig.drImUser = userList.get(0);
								} else {
									Random random = new Random();
									// Math.abs of the remainder keeps the index within 0 to size-1
									// even when nextInt is negative.
									CbbConfig.drImUser = userList.get(Math.abs(random.nextInt()
											% userList.size()));
								}
								preferencesManager.write("imUserName", CbbConfig.drImUser
										.getImUserName());
								preferencesManager.write("imNickName", CbbConfig.drImUser
										.getImNickname());
								preferencesManager.write("imUserId", CbbConfig.drImUser.getUserId());
								preferencesManager.write("time", System.currentTimeMillis());
								toCharIntent();
							} else {
								toast("服务器正在保养");
							}

						} catch (IOException e) {

							e.printStackTrace();
						}
					} else {
						mDialog.dismiss();
						toast("服务器正在保养");
					}
				}

				@Override
				public void onError(VolleyError ve) {
					mDialog.dismiss();
					if (ve.networkResponse != null) {
						toast("服务器正在保养");
					} else {
						toast("咦?网络连接失败,请检查网络");
					}

				}
			};
			HttpUtil.newJsonRequest(this, Method.GET, reqUrl, new JSONObject(), onBack,
					"getDaRenList");
		}
	}

	private void showLoginDialog() {
		// Confirming dismisses the dialog and opens login with request 101, the same code as the
		// other login paths.
		new CustomDialog.Builder(this).setMessage("此功能需要登录").setNegativeButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						Intent intent = new Intent(HomepageActivity.this, LoginRegisterActivity.class);
						startActivityForResult(intent, 101);
					}
				}).setPositiveButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		}).create().show();
	}

	/**
	 * 新消息广播接收
	 */
	class MessageBroadcastReceiver extends BroadcastReceiver {
		private Context mContext;
		protected NotificationManager notificationManager;

		/**
		 * Keeps the context for the foreground check and the notification manager that
		 * notifyNewMessage uses.
		 */
		public MessageBroadcastReceiver(Context context) {
			this.mContext = context;
			notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		/**
		 * Acts only while the app is in the foreground. Daren users see the sender's imNickname,
		 * falling back to the sender id if reading the attribute throws; other users see a fixed
		 * app prefix. Posting id 11 and cancelling it at once lets the default sound, vibration
		 * and ticker fire without leaving an entry.
		 */
		protected void notifyNewMessage(EMMessage message) {
			// 程序在前台运行时
			if (EasyUtils.isAppRunningForeground(mContext)) {
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
						.setSmallIcon(R.drawable.ic_launcher)// 设置状态栏的通知图标
						.setWhen(System.currentTimeMillis())// 设置时间发生时间
						.setAutoCancel(true)// 设置可以清除
						.setDefaults(Notification.DEFAULT_ALL);// 设置传递参数

				String ticker = CommonUtils.getMessageDigest(message, mContext);
				if (message.getType() == EMMessage.Type.TXT) {
					// Bracketed tokens of two or three characters become a fixed tag: "hi [abc]"
					// becomes "hi [表情]".
					ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
				}
				if (message.getType() == EMMessage.Type.LOCATION) {
					ticker = ((LocationMessageBody) message.getBody()).getAddress();
				}
				String nickName = message.getFrom();
				try {
					nickName = message.getStringAttribute("imNickname");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				if (!CbbConfig.isDarenUser) {
					mBuilder.setTicker("车包包发来了一条消息: " + ticker);
				}else {
					mBuilder.setTicker(nickName+ ": " +ticker);
				}

				Notification notification = mBuilder.build();
				notificationManager.notify(11, notification);
				notificationManager.cancel(11);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Returns without consuming the broadcast when the message belongs to the conversation
			// open in ChatActivity, judged by the group for group chats and by the sender
			// otherwise. That leaves the message to lower-priority receivers.
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			if (ChatActivity.activityInstance == null) {
			} else {
				// 群聊消息判断是否为当前聊天群组，否则判断是否来自当前聊天联系人，是则不处理
				if (message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo().equals(
						ChatActivity.activityInstance.getToChatUsername())
						: from.equals(ChatActivity.activityInstance.getToChatUsername())) { return; }
			}
			// 获取未读信息(聊天)+
			int unReadChat = EMChatManager.getInstance().getUnreadMsgsCount();
			// The app badge counts chat unread plus the stored unReadMessage value.
			int unRead = unReadChat//
					+ preferencesManager.getInt("unReadMessage", 0);
			BadgeUtil.getInstance(getApplicationContext()).sendBadgeNumber(unRead);
			// Stops lower-priority receivers from handling this message as well; this happens
			// before the isDarenUser and drImUser checks below.
			abortBroadcast();
			if (CbbConfig.isDarenUser) {
				Intent intent1 = new Intent("android.intent.action.ChatAllHistoryFragment");
				intent1.putExtra("msg", "newMsg");
				mContext.sendBroadcast(intent1);
				newMsgTip.setVisibility(View.VISIBLE);
				notifyNewMessage(message);
			} else {

				if (CbbConfig.drImUser != null
						&& message.getFrom().equals(CbbConfig.drImUser.getImUserName())) {
					newMsgTip.setVisibility(View.VISIBLE);
					notifyNewMessage(message);
				}
			}
		}
	}

	class MyWheelChangedListener implements OnWheelChangedListener {

		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			int one = ge.getCurrentItem();
			int two = shi.getCurrentItem();
			int three = bai.getCurrentItem();
			int four = qian.getCurrentItem();
			int five = wan.getCurrentItem();
			int six = shiwan.getCurrentItem();
			int mileage = (two * 10 + one) + (three * 100) + (four * 1000) + (five * 10000)+(six*100000);
			
			findViewById(R.id.home_dilogOk).setEnabled(true);
			((TextView) findViewById(R.id.home_dilogOk)).//
					setTextColor(getResources().getColor(R.color.green));
			if (mileage < CbbConfig.nowMileage && mileage != 0) {
				dialogNoticeR.setVisibility(View.VISIBLE);
			} else if (mileage == CbbConfig.nowMileage || mileage == 0) {
				findViewById(R.id.home_dilogOk).setEnabled(false);
				((TextView) findViewById(R.id.home_dilogOk))
						.setTextColor(getResources().getColor(R.color.grey_E5E5E5));
			} else {
				dialogNoticeR.setVisibility(View.GONE);
			}
			// Silent while setProess moves the wheels, because its callers clear isResume around
			// it.
			if (isResume) {
				sp.play(music, 1, 1, 0, 0, 1);
			}

		}

	}

	/**
	 * 再按一次退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Menu toggles the popup and back goes to exitBy2Click, both returning false after
		// handling; every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAsDropDown(findViewById(R.id.title_self), 0, 10);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			exitBy2Click();
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		exitBy2Click();
	}

	private void exitBy2Click() {
		// Back first closes the mileage dialog if it is open. A second press within the 2000 ms
		// window sends the user to the home screen instead of finishing this activity, and
		// isRestart makes the next counter response replay the ring and show the notice.
		if (findViewById(R.id.home_dialog).getVisibility() == View.VISIBLE) {
			findViewById(R.id.home_dialog).setVisibility(View.GONE);
		} else {
			if (isExit == false) {
				isExit = true; // 准备退出
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				Timer tExit = new Timer();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false; // 取消退出
					}
				}, 2000); // 2秒后取消退出状态

			} else {
				isRestart = true;

				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);

			}
		}

	}

	/*********************** 动画工具 *************************/
	/**
	 * 渐消动画(透明度)
	 * 
	 * @param view动画控件
	 * @param duration动画时间
	 */
	private void setHideAnimation(View view, int duration,
			android.view.animation.Animation.AnimationListener animationListener) {
		// 当View存在，且动画时间>=0
		if (null == view || duration < 0) { return; }
		// 隐藏动画效果
		if (null != mHideAnimation) {
			// The earlier fade is cancelled before a new one replaces it. fillAfter keeps the view
			// at alpha 0 afterwards without changing its visibility, which is why showNotice
			// cancels the fade and resets visibility before showing the notice again.
			mHideAnimation.cancel();
		}
		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(duration);
		mHideAnimation.setFillAfter(true);
		if (null != animationListener) {
			mHideAnimation.setAnimationListener(animationListener);
		}
		view.startAnimation(mHideAnimation);
	}

	private void setHideAnimation(View view, int duration) {
		setHideAnimation(view, duration, null);
	}

	/**
	 * 渐现动画(透明度)
	 * 
	 * @param view动画控件
	 * @param duration动画时间
	 */
	private void setShowAnimation(View view, int duration,
			android.view.animation.Animation.AnimationListener animationListener) {
		// 当View存在，且动画时间>=0
		if (null == view || duration < 0) { return; }

		// 显示动画效果
		if (null != mShowAnimation) {
			// Mirrors setHideAnimation with a 0-to-1 fade; here the listener is attached after
			// startAnimation is called.
			mShowAnimation.cancel();
		}
		mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		mShowAnimation.setDuration(duration);
		mShowAnimation.setFillAfter(true);
		view.startAnimation(mShowAnimation);
		if (animationListener != null) {
			mShowAnimation.setAnimationListener(animationListener);
		}
	}

	private void setShowAnimation(View view, int duration) {
		setShowAnimation(view, duration, null);
	}

	/**
	 * 删除进度框之后取消所有请求
	 */
	@Override
	public void cancleRequest() {
		// Cancels every tagged request this screen issues; getHomePic shares the getMessageList
		// tag, so it is cancelled too.
		CbbConfig.requestQueue.cancelAll("verifyupdate");
		CbbConfig.requestQueue.cancelAll("getDaRenList");
		CbbConfig.requestQueue.cancelAll("getMessageList");
		CbbConfig.requestQueue.cancelAll("updateMileage");
		CbbConfig.requestQueue.cancelAll("getNumber");

	}

	@Override
	public void onEmptyClick() {
		// Retries the three content requests: the counters, the news title and the background
		// picture.
		getNumber();
		getMessage();
		getHomePic();
	}
}
