/*
 * Listens for connectivity broadcasts and turns each one into either onNetWorkOn or onNetWorkOff,
 * depending on whether an active network is connected. It fires on every matching broadcast, even
 * when the state has not changed, so listeners must tolerate repeated calls.
 */
package com.pelvevia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接变化监听 (ConnectivityManager.CONNECTIVITY_ACTION)
 */
public class NetWorkReceiver extends BroadcastReceiver {

	private NetWorkChanged listener;

	public NetWorkReceiver(NetWorkChanged listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With no listener there is nothing to notify, and other actions are ignored.
		if (listener == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network has to be connected, not just present, to count as on.
		if (info != null && info.isConnected()) {
			listener.onNetWorkOn();
		} else {
			listener.onNetWorkOff();
		}
	}

	public interface NetWorkChanged {
		void onNetWorkOff();

		void onNetWorkOn();
	}
}
