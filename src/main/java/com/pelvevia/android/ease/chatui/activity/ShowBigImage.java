/*
 * Shows one picture full screen in a zoomable PhotoView, and a single tap closes the screen.
 * showImage picks the source from the intent in a fixed order: the uri extra, then an existing
 * truePath file, then remotepath through ImageLoaderUtil, else the default drawable. With isCard
 * set, the title shows cardName and a right-hand action opens a confirm dialog.
 */
package com.pelvevia.android.ease.chatui.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvevia.android.R;
import com.pelvevia.android.ease.chatui.widget.photoview.PhotoView;
import com.pelvevia.android.ease.chatui.widget.photoview.PhotoViewAttacher;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.ImageLoaderUtil;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.CustomDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 查看大图. extras: uri (本地图片 Uri); 或证件: remotepath (图片地址), truePath, cardName, isCard, id.
 * 证件可删除: 确认后返回 resultCode 5, 由调用方删除该证件.
 */
public class ShowBigImage extends BaseActivity implements View.OnClickListener {

	private PhotoView image;
	private boolean isCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		// Read before intActionBar, which needs it for the title and the delete action.
		isCard = getIntent().getBooleanExtra("isCard", false);
		intActionBar();

		// The tap listener goes on the attacher PhotoView creates in its constructor, because the
		// attacher owns the view's touch handling.
		image = (PhotoView) findViewById(R.id.big_image);
		// 单击图片关闭
		image.getmAttacher().setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
			}
		});
		showImage();
	}

	public void intActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);

		mainActionBarView.findViewById(R.id.return_main).setVisibility(View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(View.GONE);

		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(View.VISIBLE);
		String name = getIntent().getStringExtra("cardName");
		// Falls back to the generic title when the screen is not for a card or cardName is
		// missing.
		titleText.setText(isCard && name != null ? name : "查看大图");

		if (isCard) {
			TextView delete = (TextView) mainActionBarView.findViewById(R.id.title_textsRight2);
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(this);
		}
	}

	private void showImage() {
		Uri uri = getIntent().getParcelableExtra("uri");
		String truePath = getIntent().getStringExtra("truePath");
		String remotePath = getIntent().getStringExtra("remotepath");
		String localPath = null;
		// uri takes priority over truePath, and only its path part is used, so it must be a file
		// uri like the one ChatActivity builds with Uri.fromFile. truePath counts only if that
		// file exists.
		if (uri != null) {
			localPath = uri.getPath();
		} else if (!TextUtils.isEmpty(truePath) && new File(truePath).exists()) {
			localPath = truePath;
		}
		if (localPath != null) {
			// A null decode falls back to the default picture.
			Bitmap bmp = Utility.getImage(localPath, true, 0);
			if (bmp != null) {
				image.setImageBitmap(bmp);
			} else {
				image.setImageResource(R.drawable.ic_default);
			}
		} else if (!TextUtils.isEmpty(remotePath)) {
			// The remote path is used only when there is no usable local path.
			ImageLoaderUtil.getUrlImage(remotePath, image, ImageLoaderUtil.OTHEROPTIONTYPE,
					R.drawable.loading_grey, R.drawable.ic_default, R.drawable.ic_default);
		} else {
			image.setImageResource(R.drawable.ic_default);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_textsRight2:
			// The negative button carries the confirm label and the positive button the cancel
			// label. Only confirm sets a result.
			new CustomDialog.Builder(this).setMessage("确定删除该证件?")
					.setNegativeButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Result code 5 is the only result this screen sets. Closing by tap or
							// back leaves the default.
							setResult(5);
							finish();
						}
					}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("查看大图页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("查看大图页面");
		MobclickAgent.onResume(this);
	}
}
