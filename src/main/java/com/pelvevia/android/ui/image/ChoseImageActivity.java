/*
 * Lets the user take a photo or pick one from the gallery, crops it to the requested size when
 * asked, and returns the picture's local file path to the caller. onClick launches the camera or
 * the gallery through start(). onActivityResult sorts each answer by request code, and copyToFile
 * first turns gallery content into a temp file. cropOrReturn then either launches the crop screen
 * or calls returnFile directly. photoFile and cropFile are set before their requests start, so the
 * result handler can find the files written for them.
 */
package com.pelvevia.android.ui.image;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.pelvevia.android.R;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.Utility;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择图片: camera or gallery, then (isCrop) a crop to width × height. Returns 9999 with the local
 * file path under "file".
 */
public class ChoseImageActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes sent to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int USE_PHOTO = 2;
	private static final int CROP_PHOTO = 3;

	/**
	 * Width and height are 0 when the caller sends no extras, and cropOrReturn skips cropping
	 * whenever either is 0 or less.
	 */
	private int width;
	private int height;
	private boolean isCrop;
	/**
	 * The camera writes its photo to this file, so it must be set before the capture intent
	 * starts.
	 */
	private File photoFile;
	/**
	 * The crop screen writes its output here; onActivityResult returns it once it exists.
	 */
	private File cropFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chose_image);
		// A launch without extras gives 0, 0 and false, so the picture comes back uncropped.
		width = getIntent().getIntExtra("width", 0);
		height = getIntent().getIntExtra("height", 0);
		isCrop = getIntent().getBooleanExtra("isCrop", false);
		findViewById(R.id.chose_takePhotoBtn).setOnClickListener(this);
		findViewById(R.id.chose_usePhotoBtn).setOnClickListener(this);
		findViewById(R.id.chose_cancelBtn).setOnClickListener(this);
		findViewById(R.id.chose_menuLayout).setOnClickListener(this);
	}

	/** <sdcard or cache>/pelvevia/tempfiles/ */
	private File newTempFile(String prefix) {
		// Uses external storage when Utility.isHasSdcard reports a card, otherwise the app's
		// private cache folder.
		String root = Utility.isHasSdcard() ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() : getCacheDir().getAbsolutePath();
		File dir = new File(root + "/pelvevia/tempfiles/");
		// Creates any missing folders in the chain; an existing folder is left as it is.
		dir.mkdirs();
		return new File(dir, prefix + Utility.getStringDate1() + ".jpg");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chose_takePhotoBtn:
			// Each camera press makes a new target file, so an earlier photo is not overwritten.
			photoFile = newTempFile("IMG");
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			start(camera, TAKE_PHOTO);
			break;
		case R.id.chose_usePhotoBtn:
			// Any picker app may answer; its result arrives as a content Uri in data.getData().
			Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
			gallery.setType("image/*");
			start(gallery, USE_PHOTO);
			break;
		case R.id.chose_cancelBtn:
		// A tap on the background outside the buttons closes the screen just like cancel.
		case R.id.chose_menuLayout:
			close();
			break;
		default:
			break;
		}
	}

	private void start(Intent intent, int requestCode) {
		// When no app handles the intent, the exception is caught and a toast is shown, and this
		// screen stays open.
		try {
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
			toast("无法打开相机或相册");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed answers do nothing, so the user can choose again.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case TAKE_PHOTO:
			if (photoFile != null && photoFile.exists()) {
				cropOrReturn(photoFile);
			}
			break;
		case USE_PHOTO:
			// The gallery's content Uri is copied to a file because both the crop intent and the
			// caller take a file path.
			if (data != null && data.getData() != null) {
				File file = copyToFile(data.getData());
				if (file != null) {
					cropOrReturn(file);
				} else {
					toast("图片读取失败");
				}
			}
			break;
		case CROP_PHOTO:
			// With return-data false the crop result arrives only in cropFile, not in data.
			if (cropFile != null && cropFile.exists()) {
				returnFile(cropFile);
			}
			break;
		default:
			break;
		}
	}

	/** The gallery answers with a content Uri; the picture is copied to a temp file. */
	private File copyToFile(Uri uri) {
		File file = newTempFile("PIC");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			// A null stream makes the caller show 图片读取失败.
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at the end of the stream, which stops the loop.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			// The finally block still runs, so the streams are closed before the caller reads the
			// file.
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void cropOrReturn(File file) {
		// Example: isCrop true with a width of 300 and a height of 200 gives a crop box in a 3:2
		// ratio that is scaled to a 300×200 output.
		if (!isCrop || width <= 0 || height <= 0) {
			returnFile(file);
			return;
		}
		cropFile = newTempFile("CROP");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		// The crop is written to cropFile through EXTRA_OUTPUT rather than returned as a bitmap in
		// the result intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		intent.putExtra("outputFormat", "JPEG");
		try {
			startActivityForResult(intent, CROP_PHOTO);
		} catch (ActivityNotFoundException e) {
			// No crop screen on this phone: the picture goes back as it is.
			returnFile(file);
		}
	}

	private void returnFile(File file) {
		Intent intent = new Intent();
		// The caller reads the path under "file" and must test for result code 9999 rather than
		// RESULT_OK.
		intent.putExtra("file", file.getAbsolutePath());
		setResult(9999, intent);
		close();
	}

	private void close() {
		finish();
		// Replaces the default exit animation with a fade; it must follow finish().
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so that it also leaves through the fade in close().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Overrides the base class's hook; this screen sends no network requests to cancel.
	 */
	@Override
	public void cancleRequest() {
	}
}
