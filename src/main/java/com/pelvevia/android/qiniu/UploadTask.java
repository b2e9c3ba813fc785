/*
 * Uploads one local image to a storage bucket off the main thread and reports the result through
 * UploadBack. The caller constructs the task with a bucket and an optional file name, calls
 * setImagePath, and then calls updateTack. upload() builds the save key, signs a policy with that
 * bucket's secret and hands the file to Uploader. A null return means that nothing was uploaded:
 * either a required input was empty or UpYunException was thrown.
 */
package com.pelvevia.android.qiniu;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvevia.android.upyun.UpYunException;
import com.pelvevia.android.upyun.UpYunUtils;
import com.pelvevia.android.upyun.Uploader;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.Utility;

/**
 * 上传一张图片到指定空间, 与 upyun.UploadTask 共用表单上传 (upyun.Uploader).
 * 成功时回调保存路径, 如 "/cover/42_20150101120000_123456.png_800x600".
 */
public class UploadTask {

	/**
	 * Called without a null check in onPostExecute, so a task must be given a non-null callback.
	 */
	private UploadBack uploadBackListener;
	private String bucket;
	private String fileName;
	private String imagePath;
	private String prefix = "";

	/**
	 * @param bucket 空间名, CbbConstants.UPYUN_*_BUCKET
	 * @param fileName 保存的文件名, 为 null 时按用户 id, 时间, 随机数和图片宽高生成
	 */
	public UploadTask(Context context, UploadBack back, String bucket, String fileName) {
		// The Context argument is not stored; only the callback, the bucket and the name are kept.
		this.uploadBackListener = back;
		this.bucket = bucket;
		this.fileName = fileName;
	}

	/** 本地图片, 保存在空间根目录 */
	public void setImagePath(String file) {
		// An empty prefix puts the file directly under "/".
		setImagePath(file, "");
	}

	/**
	 * @param prefix 保存路径前缀: 目录 ("cover/") 或文件名前缀 ("qn_")
	 */
	public void setImagePath(String file, String prefix) {
		this.imagePath = file;
		// Null is normalised to "" so that the save key never contains the text "null".
		this.prefix = prefix == null ? "" : prefix;
	}

	/** 开始上传 */
	public void updateTack() {
		// Each call starts a new AsyncTask, so calling this twice uploads the image twice and
		// fires two callbacks.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs on a background thread, because Uploader.upload does network I/O.
				return upload();
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread and fires exactly one callback; a null result is the
				// failure signal.
				if (result != null) {
					uploadBackListener.handleOnUploadSuccess(result);
				} else {
					uploadBackListener.handleOnUploadError();
				}
			}
		}.execute();
	}

	/**
	 * Returns the save key on success and null otherwise.
	 */
	private String upload() {
		// A missing path or bucket fails at once, without any network call.
		if (TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(bucket)) {
			return null;
		}
		String name = fileName;
		if (TextUtils.isEmpty(name)) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, decodeFile reads only the image size into opts and
			// loads no pixels.
			BitmapFactory.decodeFile(imagePath, opts);
			// No logged-in user gives 0 as the user part of the name.
			long userId = CbbConfig.user == null ? 0 : CbbConfig.user.getUserId();
			// Random value from 0 to 999999, not zero-padded. Example: no user, ran 7, a 640x480
			// image and no prefix give "/0_" + date + "_7.png_640x480".
			int ran = (int) (Math.random() * 1000000);
			name = userId + "_" + Utility.getStringDate1() + "_" + ran + ".png" + "_"
					+ opts.outWidth + "x" + opts.outHeight;
		}
		// The prefix is placed before the name with no separator, so a directory prefix must end
		// in "/".
		String saveKey = "/" + prefix + name;
		// Expiry in Unix seconds, 50000 s (about 13.9 hours) from now.
		long expiration = (System.currentTimeMillis() / 1000) + 50000;
		try {
			String policy = UpYunUtils.makePolicy(saveKey, expiration, bucket);
			// The signature covers the policy joined to the secret of this bucket by "&".
			String signature = UpYunUtils.signature(policy + "&" + secretOf(bucket));
			Uploader.upload(policy, signature, bucket, imagePath);
			// Returns the key path itself; no host is added here.
			return saveKey;
		} catch (UpYunException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Picks the form-API secret constant that matches the bucket. Any unrecognised bucket falls
	 * through to the BBS secret.
	 */
	private static String secretOf(String bucket) {
		if (CbbConstants.UPYUN_USER_BUCKET.equals(bucket)) {
			return CbbConstants.UpYun_UserBucket_secret;
		} else if (CbbConstants.UPYUN_CAR_BUCKET.equals(bucket)) {
			return CbbConstants.UpYun_CarBucket_secret;
		} else if (CbbConstants.UPYUN_CARD_BUCKET.equals(bucket)) {
			return CbbConstants.UpYun_CardBucket_secret;
		}
		return CbbConstants.UpYun_BBSBucket_secret;
	}

	/**
	 * Both methods are called on the main thread after the upload ends.
	 */
	public interface UploadBack {
		void handleOnUploadSuccess(String resultUrl);

		void handleOnUploadError();
	}
}
