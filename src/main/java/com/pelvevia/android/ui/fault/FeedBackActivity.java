/*
 * Collects a text description and photos and posts them as a feedback entry. Photos come back from
 * a picker in onActivityResult and are kept in images, which the grid adapter shows. Pressing
 * submit runs doUploadTask, which re-encodes each photo not yet uploaded into a JPEG copy, starts
 * one upload per such photo and counts the pending ones in uploads. Each successful upload adds
 * its URL to postImages, and when the count reaches 0 postFeedBack sends the description with the
 * URL list. The progress dialog's dismiss listener ends an attempt by cancelling the post,
 * clearing postImages and re-enabling submit.
 */
package com.pelvevia.android.ui.fault;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelvevia.android.R;
import com.pelvevia.android.adapter.FeedBackGridAdapter;
import com.pelvevia.android.chose.imageloader.ChoseAcvivity;
import com.pelvevia.android.entity.Images;
import com.pelvevia.android.qiniu.UploadTask;
import com.pelvevia.android.ui.BaseActivity;
import com.pelvevia.android.utils.CbbConfig;
import com.pelvevia.android.utils.CbbConstants;
import com.pelvevia.android.utils.HttpUtil;
import com.pelvevia.android.utils.ImageItem;
import com.pelvevia.android.utils.Utility;
import com.pelvevia.android.utils.view.MyGridView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 故障反馈
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener,FeedBackGridAdapter.FeedBackOnItemClickListener{
	/**
	 * Photos chosen so far, shared with the grid adapter; for an item with isUpdate set,
	 * sourcePath is sent directly as its url.
	 */
	private List<ImageItem> images;
	/**
	 * URLs for the current submit attempt: a fresh list per attempt and null after the dialog is
	 * dismissed, which is how uploadBackFor recognises stale callbacks.
	 */
	private List<Images> postImages;
	private EditText postText;
	private FeedBackGridAdapter adapter;
	private String curTime = null;
	private String SOURCE_FILE = null;
	private String Save_Path = null;
	private String curImgName = null;
	private Bitmap curImage = null;
	private File mTempFile = null;
	/**
	 * Uploads still outstanding in the current attempt; the post is sent when it reaches 0.
	 */
	private int uploads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_feedback);
		initActionBar();
		initView();
	}

	private void initView() {
		// 获得SD卡路径
		if (Utility.isHasSdcard()) {
			Save_Path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			Save_Path = Environment.getRootDirectory().getAbsolutePath();
		}
		images = new ArrayList<ImageItem>();
		MyGridView gridView =(MyGridView)findViewById(R.id.feedback_posts_picGrid);
		adapter = new FeedBackGridAdapter(this, images);
		adapter.setClickListener(this);
		gridView.setAdapter(adapter);
		postText = (EditText)findViewById(R.id.feedback_posts_text);
		// Dismissing the progress dialog also cancels the feedback post, drops the uploads still
		// running and re-enables the submit button, so closing the dialog by hand aborts the request.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				CbbConfig.requestQueue.cancelAll("postFeedBack");
				postImages = null;
				findViewById(R.id.title_textsRight1).setClickable(true);
			}
		});
	}

	private void initActionBar() {
		// 使Action Bar显示返回键
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar));
		View mainActionBarView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);
		getSupportActionBar().setCustomView(mainActionBarView);
		mainActionBarView.findViewById(R.id.return_main).setVisibility(android.view.View.VISIBLE);
		mainActionBarView.findViewById(R.id.title_menu1).setVisibility(android.view.View.GONE);
		TextView titleTexts = (TextView) mainActionBarView.findViewById(R.id.title_textsRight1);
		titleTexts.setText("提交");
		titleTexts.setOnClickListener(this);
		titleTexts.setVisibility(android.view.View.VISIBLE);
		TextView titleText = (TextView) mainActionBarView.findViewById(R.id.title_text);
		titleText.setVisibility(android.view.View.VISIBLE);
		titleText.setText("我的反馈");
	}
	
	/**
	 * Sends the user id, the text and one object per entry of postImages holding its url and the
	 * bucket; it expects postImages to be non-null, so it runs only from doUploadTask or an upload
	 * callback during an attempt.
	 */
	private void postFeedBack(){
		mDialog.show();
		String reqUrl = CbbConfig.BASE_URL + "/abnormal/add";
	    JSONObject param = new JSONObject();
		try {
			param.put("userId", CbbConfig.user.getUserId());
			param.put("description", postText.getText().toString());
			 JSONArray images = new JSONArray();
			 for (Images ima : postImages) {
				 JSONObject url = new JSONObject();
				 url.put("url", ima.getUrl());
				 // The bucket is the same constant the uploads in doUploadTask use.
				 url.put("bucketImage", CbbConstants.UPYUN_BBS_BUCKET);
				 images.put(url);
			 }
			 param.put("images", images);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			HttpUtil.RequestBack onBack = new HttpUtil.RequestBack() {
				
				@Override
				public void onSuccess(JSONObject response) {
					int statusCode = response.optInt("statusCode", 0);
					if (statusCode == 1) {
						String toastString = "提交成功";
						try {
							JSONObject data = response.optJSONObject("data");
							// A score above 0 is appended to the toast, e.g. score 5 gives
							// "提交成功:+5包币"; a missing or null score leaves the plain text.
							if(data != null && !data.isNull("score")) {
								int score = data.getInt("score");
								if (score > 0) {
									toastString += (":+" + score + "包币");
								}
							}
							toast(toastString);
							// On success the page closes right after the toast.
							FeedBackActivity.this.finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
							String errMsg = response.optString("errorDesp", "");
							if (!TextUtils.isEmpty(errMsg.trim())) {
								toast(errMsg);
							} else {
								toast("网络错误");
							}
					}
					// Dismissing also fires the dismiss listener, so postImages becomes null and
					// the tagged request is cancelled once its reply has been handled.
					mDialog.dismiss();
					findViewById(R.id.title_textsRight1).setClickable(true);
				}
	
				@Override
				public void onError(VolleyError ve) {
					// A network error only closes the dialog and re-enables submit, with no
					// message shown.
					mDialog.dismiss();
					findViewById(R.id.title_textsRight1).setClickable(true);
				}
			};
			HttpUtil.newJsonRequest(this,
						Method.POST, reqUrl, param, onBack, "postFeedBack");
		}
		
	/**
	 * Handles upload results of the live attempt; it is reached only through the wrapper built by
	 * uploadBackFor.
	 */
	private UploadTask.UploadBack uploadSucListener=new UploadTask.UploadBack() {
			
			@Override
			public void handleOnUploadSuccess(String imgUrl) {
				// With three photos of which one is already a URL, uploads starts at 3 and
				// doUploadTask lowers it to 2; the second upload success brings it to 0 and sends
				// the post.
				uploads--;
				Images img = new Images();
				img.setUrl(imgUrl);
				postImages.add(img);
				if (uploads == 0) {
					postFeedBack();
				} 
			}

			@Override
			public void handleOnUploadError() {
				// Closing the dialog runs its dismiss listener, which nulls postImages, so the
				// results of this attempt's other uploads are then dropped by uploadBackFor.
				toast("图片添加失败");
				mDialog.dismiss();
				findViewById(R.id.title_textsRight1).setClickable(true);
			}
		};
	/** Passes on the callbacks of the current attempt only; a dismissed or newer one drops them. */
	private UploadTask.UploadBack uploadBackFor(final List<Images> batch) {
		return new UploadTask.UploadBack() {
			@Override
			public void handleOnUploadSuccess(String imgUrl) {
				// Compares list identity, not contents: a new attempt or a dismissal replaces
				// postImages, so only callbacks built for the current list pass through.
				if (batch == postImages) {
					uploadSucListener.handleOnUploadSuccess(imgUrl);
				}
			}

			@Override
			public void handleOnUploadError() {
				if (batch == postImages) {
					uploadSucListener.handleOnUploadError();
				}
			}
		};
	}

	/**
	 * Runs one submit attempt. All copies are written before any upload starts, and the upload
	 * count is set before any callback can lower it.
	 */
	private void doUploadTask() {
		uploads = images.size();
		postImages = new ArrayList<Images>();
		// Empty text stops here with a toast; no dialog is shown and nothing is uploaded.
		if (TextUtils.isEmpty(postText.getText().toString())) {
			toast("内容不能为空!!");
		}else {
			mDialog.show();
			// Submit stays disabled until the attempt ends, so a second tap cannot start a
			// parallel attempt.
			findViewById(R.id.title_textsRight1).setClickable(false);
			uploads = images.size();
			for (ImageItem item:images) {
				// Only items not yet uploaded get a copy, written into a pelvevia folder under
				// Save_Path that is created if missing.
				if (!item.isUpdate) {
					String curTime = Utility.getStringDate1();
					String curImgName = images.indexOf(item) + curTime + ".jpg";
					String dirName = "/pelvevia/";
					new File(Save_Path + dirName).mkdirs();
					// 缓存图片的文件 声明文件对象
					File mTempFile = new File(Save_Path + dirName, curImgName);
					curImage = Utility.getImage(item.sourcePath, true, 0);
					sPrint(Save_Path + dirName + curImgName);
					FileOutputStream out = null;
					try {
						// If the copy cannot be opened, the whole attempt is aborted: the dialog
						// closes, its listener clears postImages and submit works again.
						out = new FileOutputStream(mTempFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						toast("图片添加失败");
						mDialog.dismiss();
						findViewById(R.id.title_textsRight1).setClickable(true);
						return;
					}
					// Each image is re-encoded as JPEG at quality 90 into a file named by its place
					// in the list plus a timestamp, and the item then points at that copy for upload.
					curImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
					 item.sourcePath = mTempFile.getAbsolutePath();
				} 
			}
			postImages.clear();
			 // Second pass: items with isUpdate add their URL at once and lower the count, and
			 // every other item starts an upload whose callback is bound to this attempt's list.
			 for (ImageItem item:images) {
				if (item.isUpdate) {
					 Images img = new Images();
					 img.setUrl(item.sourcePath);
					 postImages.add(img);
					 uploads--;
				}else {
					String file = item.sourcePath;
					UploadTask ut = new UploadTask(this, uploadBackFor(postImages), CbbConstants.UPYUN_BBS_BUCKET, null);
					// Uploads go into the feedback directory of the bucket, with a trailing
					// separator.
					ut.setImagePath(file,CbbConstants.UPYUN_DIR_FEEDBACK + File.separator);
					ut.updateTack();
				}
			}
			// When nothing needed uploading, e.g. no photos or only URL items, the count is
			// already 0 and the post goes out right away.
			if (uploads==0){
				postFeedBack();
			} 
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Page statistics begin here and end in onPause.
		MobclickAgent.onPageStart("我的反馈页面"); // 统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的反馈页面"); // 统计页面
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// Only the action bar's submit text is handled, and it starts doUploadTask.
		switch (v.getId()) {
		case R.id.title_textsRight1:
			doUploadTask();
			break;	
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code, not the request code, picks the branch: 2001 carries one file path in
		// "SOURCE_FILE" and 2002 an array of paths in "image".
		if (resultCode == 2001) {
			String SOURCE_FILE = data.getStringExtra("SOURCE_FILE");
			curImage = Utility.getImage(SOURCE_FILE, true, 0);
			// The photo is turned upright by its stored rotation and written back over the same
			// file at JPEG quality 100, so the later copy in doUploadTask starts from the rotated
			// image.
			int degree = Utility.readPicDegree(SOURCE_FILE);
			if (degree != 0)
				curImage = Utility.mRotaingImageView(degree, curImage);

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(new File(SOURCE_FILE));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				toast("图片添加失败");
				return;
			}
			curImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
			// 声明图片对象 并赋值
			ImageItem image = new ImageItem();
			image.sourcePath = SOURCE_FILE;
			image.thumbnailPath = SOURCE_FILE;
			images.add(image);
			adapter.notifyDataSetChanged();
		}
		if (resultCode == 2002) {
			// Paths from the multi-select result are added unchanged, each serving as both source
			// and thumbnail.
			List<String> temp = Arrays.asList(data.getStringArrayExtra("image"));
			for (String path : temp) {
				ImageItem image = new ImageItem();
				image.sourcePath = path;
				image.thumbnailPath = path;
				images.add(image);
		}
		adapter.notifyDataSetChanged();
		}
  }

	@Override
	public void onGridItemClick(int position) {
		// Only position 0 opens the picker, passing "max" as 3 and "now" as the current photo
		// count.
		if (position == 0) {
			Intent intent = new Intent();
			intent.putExtra("max", 3);
			intent.putExtra("now", images.size());
			intent.setClass(this, ChoseAcvivity.class);
			startActivityForResult(intent, 1001);
		}
	}

	@Override
	public void cancleRequest() {
		// Cancels only the tagged feedback post; uploads that were already started are not
		// cancelled here.
		CbbConfig.requestQueue.cancelAll("postFeedBack");
	}
}
