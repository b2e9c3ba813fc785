/*
 * Builds LoadingDialog instances and uses a fixed default message when none is given. The
 * three-argument form also sets whether the dialog can be cancelled and takes over the back key. A
 * first back press is always consumed. Only when cancelable is true does it cancel all requests on
 * the shared HttpUtil client and dismiss the dialog.
 */
package com.pelvevia.android.utils.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.pelvevia.android.utils.HttpUtil;

public class CustomAlertDialogFactory {
	
	/**
	 * 创建等待框
	 * @param context
	 * @param message
	 * @param cancelable 是否可取消
	 */
	public static ProgressDialog createProgressDialog(Context context, String message, final boolean cancelable) {
		if (TextUtils.isEmpty(message)) {
			message = "\u8bf7\u7a0d\u5019...";
		}
		LoadingDialog dialog = new LoadingDialog(context, message);
		dialog.setCancelable(cancelable);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Requiring repeat count 0 makes a held back key act once.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
					if (cancelable) {
						HttpUtil.getClient().cancelAllRequests(true);
						dialog.dismiss();
					}
					// Returning true even when not cancelable stops the back key from closing the
					// dialog.
					return true;
				}
				return false;
			}
		});
		return dialog;
	}
	
	/**
	 * Installs no key listener, so cancelling is left to the dialog's defaults.
	 */
	public static ProgressDialog createProgressDialog(Context context, String message) {
		if (TextUtils.isEmpty(message)) {
			message = "\u8bf7\u7a0d\u5019...";
		}
		LoadingDialog dialog = new LoadingDialog(context, message);
		return dialog;
	}
}
