/*
 * Gives every screen shared tools, set up in onCreate. These include a cancelable progress dialog
 * whose cancel calls cancleRequest, one reused centred Toast, a Jackson mapper that ignores
 * unknown JSON fields, the global Volley queue and a connectivity receiver. Network changes come
 * in through onNetWorkOff and onNetWorkOn, which update both netWorkStates and CbbConfig.netStats.
 * A return from offline calls onEmptyClick so that a subclass can reload. onDestroy unregisters
 * the receiver, cancels requests and dismisses the dialog before calling super.
 */
package com.pelvevia.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvevia.android.receiver.NetWorkReceiver;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.Logger;
import com.pelvevia.android.utils.PreferencesManager;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.MyListView;
import com.tencent.stat.StatService;

/**
 * 基本 activity: json 解析, 加载框, toast, 网络监测. 与 BaseFragment 相同. 基于 SherlockFragmentActivity, 可带 fragment.
 */
public class BaseActivity extends SherlockFragmentActivity implements MyListView.EmptyOnClickListener,
		NetWorkReceiver.NetWorkChanged {
	/** json 解析, 忽略未知字段 */
	public ObjectMapper _mapper = null;
	/** 加载框, 通用一个; 用户取消时调用 cancleRequest() */
	public Dialog mDialog;
	/**
	 * Created in onCreate, so it is null before that point.
	 */
	public PreferencesManager preferencesManager = null;
	/** 当前是否有网络 */
	public boolean netWorkStates = true;
	/**
	 * Registered in initNetWork and set to null in onDestroy, so it is unregistered only once.
	 */
	public NetWorkReceiver receiver;

	/**
	 * One instance is reused for every message instead of creating a Toast per call.
	 */
	private Toast toast;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDialog = CustomAlertDialogFactory.createProgressDialog(this, "\u8bf7\u7a0d\u5019\u2026", true);
		// When the user cancels the dialog, the screen's in-flight requests are cancelled through
		// the subclass override.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancleRequest();
			}
		});

		// 软键盘默认隐藏
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Created once with empty text; toast(msg, duration) changes the text and duration before
		// each show.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);

		preferencesManager = new PreferencesManager(this);

		_mapper = new ObjectMapper();
		// Unknown JSON fields are skipped instead of failing, so the server can add fields without
		// breaking readValue.
		_mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// 子类在 cancleRequest 中按 tag 取消请求, 队列需存在
		if (CbbConfig.requestQueue == null) {
			// Created lazily with the application context, so the shared queue does not keep this
			// activity alive.
			CbbConfig.requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		// Runs last so that every other member exists before a broadcast can arrive.
		initNetWork();
	}

	/**
	 * 网络监测
	 */
	private void initNetWork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// The state is seeded before registering, so a first broadcast that reports an
		// already-connected network does not count as a recovery.
		netWorkStates = info != null && info.isConnected();
		receiver = new NetWorkReceiver(this);
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * 居中 toast, 短时
	 */
	public void toast(String msg) {
		toast(msg, Toast.LENGTH_SHORT);
	}

	/**
	 * @param duration Toast.LENGTH_SHORT(0) 为短时, 其他为长时
	 */
	public void toast(String msg, int duration) {
		// Any value other than LENGTH_SHORT becomes LENGTH_LONG; for example, 5 shows a long
		// toast.
		toast.setDuration(duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		toast.setText(msg);
		toast.show();
	}

	/**
	 * 根据控制开关来打印信息
	 */
	public void sPrint(String print) {
		// Logs only while CbbConfig.logEnable is true.
		if (CbbConfig.logEnable) {
			Logger.d(print);
		}
	}

	/**
	 * 取消本界面的请求, 子类按 tag 取消
	 */
	public void cancleRequest() {
	}

	/**
	 * 标题栏返回 (main_action_bar return_main 的 onClick)
	 */
	public void onBack(View view) {
		finish();
	}

	/**
	 * Does nothing here. A subclass overrides it to reload, and onNetWorkOn also calls it when the
	 * network comes back.
	 */
	@Override
	public void onEmptyClick() {
	}

	@Override
	public void onNetWorkOff() {
		// Clears both the per-screen flag and the app-wide flag.
		netWorkStates = false;
		CbbConfig.netStats = false;
	}

	@Override
	public void onNetWorkOn() {
		// 网络恢复时重新加载
		boolean wasOff = !netWorkStates;
		// wasOff is captured before this line overwrites the flag. Off then on reloads once, while
		// repeated on broadcasts do not reload.
		netWorkStates = true;
		CbbConfig.netStats = true;
		if (wasOff) {
			onEmptyClick();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause, so each visible period is reported.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The null check stops a second unregister; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		// Requests are cancelled before super.onDestroy, so their callbacks do not reach a
		// destroyed screen.
		cancleRequest();
		// Dismissing the dialog here keeps it from outliving its window.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}
}
