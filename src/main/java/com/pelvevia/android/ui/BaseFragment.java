/*
 * Base fragment whose onCreate builds helpers that subclasses share: a progress dialog, one
 * reusable centred toast, a PreferencesManager, and a Jackson ObjectMapper that ignores unknown
 * JSON fields. onCreate also registers a connectivity receiver on the host activity, and onDestroy
 * unregisters it. The network callbacks keep the static CbbConfig.netStats flag up to date and
 * call the subclass's onEmptyClick hook when the network comes back after being recorded as off.
 * Pause and resume are reported to an analytics service.
 */
package com.pelvevia.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvevia.android.receiver.NetWorkReceiver;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.Logger;
import com.pelvevia.android.utils.PreferencesManager;
import com.pelvevia.android.utils.view.CustomAlertDialogFactory;
import com.pelvevia.android.utils.view.MyListView;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.stat.StatService;

/**
 * <p>
 * 基本fragment编写, 可以扩展一些自定义想法, 如extends SherlockFragment或者其他
 * </p>
 */
public abstract class BaseFragment extends SherlockFragment implements MyListView.EmptyOnClickListener ,NetWorkReceiver.NetWorkChanged{
    /**
     * Set in onCreate and null before it runs.
     */
    public ObjectMapper _mapper = null;  // json解析部分
    public Dialog mDialog;		// 加载框,,通用一个,若有特殊根据具体的activity写成员变量.
    public NetWorkReceiver receiver;
    public PreferencesManager preferencesManager=null;
    
	/**
	 * Created once in onCreate, so each toast call only changes the text and duration of this same
	 * Toast.
	 */
	private Toast toast;	// toast提示
	
	/**
	 * 执行onCreate回调.
	 * @param savedInstanceState
	 * 设置软键盘默认隐藏
	 * 
	 */
	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// 根据activity, 定制加载progressBar样式
		mDialog = CustomAlertDialogFactory.createProgressDialog(getActivity(), "\u8bf7\u7a0d\u5019\u2026", true);

		// 软键盘显示方式
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// toast
		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL,
				0, 0);// 居中显示
		preferencesManager=new PreferencesManager(getActivity());
		
        // json解析部分
        _mapper = new ObjectMapper();
        // 忽略未知字段
        _mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
		initNetWork();	
	}

	/**
	 * 网络监测
	 */

	private void initNetWork() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver gets this fragment as its NetWorkChanged callback.
		receiver = new NetWorkReceiver(this);
		// The receiver is registered on the host activity, not the fragment, so onDestroy must
		// unregister it from that same activity.
		getActivity().registerReceiver(receiver, filter);
	}
	/**
	 * 自定义Toast提示信息样式
	 * @param msg
	 */
	public void toast(String msg) {
		// Always short, even after the two-argument overload has set a longer duration.
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setText(msg);
		toast.show();
	}

	
	@Override
    public void onDestroy() {
        //注销广播
		getActivity().unregisterReceiver(receiver);
        // Only a hint to the VM to collect garbage.
        System.gc();
        super.onDestroy();
    }	
	
	@Override
	public void onPause() {
		super.onPause();

		// Paired with StatService.onResume in onResume.
		StatService.onPause(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		StatService.onResume(getActivity());
	}

	/**
	 * 自定义Toast提示信息样式
	 * @param msg
	 * @param duration
	 *   1表示toast时间长，0表示toast时间短。
	 */
	public void toast(String msg, int duration) {
		// The value goes straight to Toast, where LENGTH_SHORT is 0 and LENGTH_LONG is 1.
		toast.setDuration(duration);
		toast.setText(msg);
		toast.show();
	}
	
	/**
	 * 根据控制开关来打印信息
	 */
	public void sPrint(String print){
		// Logging is off unless CbbConfig.logEnable is set.
		if (CbbConfig.logEnable) {
			Logger.d(print);
		}
	}
	
	/**
	 * Empty by default; subclasses override it to reload, and onNetWorkOn calls it.
	 */
	@Override
	public void onEmptyClick() {
	}

	@Override
	public void onNetWorkOff() {
		// The flag is static, so every user of CbbConfig sees the network as down.
		CbbConfig.netStats = false;
	}

	@Override
	public void onNetWorkOn() {
		// 网络恢复时重新加载
		if (!CbbConfig.netStats) {
			// Reloads only on a change from off to on: the first on event after an off event calls
			// onEmptyClick, and a repeated on event finds netStats already true and skips it.
			onEmptyClick();
		}
		CbbConfig.netStats = true;
	}
	
	
}
