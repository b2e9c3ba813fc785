/*
 * ProgressDialog with its own theme and a layout whose content TextView shows the message given at
 * construction. The view is inflated in onCreate, so content only exists once the dialog has been
 * created.
 */
package com.pelvevia.android.utils.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvevia.android.R;

/**
 * 旋转式的等待框
 */
public class LoadingDialog extends ProgressDialog {
	private TextView content;
	private Context mContext;
	private String msg;

	public LoadingDialog(Context context, String message) {
		super(context, R.style.Theme_dialog_with_parent);
		this.mContext = context;
		this.msg = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.progress_dialog, null);
		content = (TextView) view.findViewById(R.id.content);
		content.setText(msg);
		// Touches outside the dialog do not dismiss it.
		setCanceledOnTouchOutside(false);
		setContentView(view);
	}

	@Override
	public void setMessage(CharSequence message) {
		// Usable only after onCreate has run, because content is assigned there.
		content.setText(message);
	}
}
